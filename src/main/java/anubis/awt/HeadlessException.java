/*
 * Unchecked exception, an IllegalStateException, carrying an optional message.
 */
package anubis.awt;

public class HeadlessException extends IllegalStateException
{
    public HeadlessException() { super(); }
    public HeadlessException(String msg) { super(msg); }
}
