package anubis.awt;

/**
 * Base of the events an EventQueue holds (desktop compatibility shim).
 */
public class AWTEvent
{
}
