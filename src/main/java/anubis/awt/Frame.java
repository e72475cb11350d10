package anubis.awt;

/**
 * Top-level window type (desktop compatibility shim); used only as a window owner.
 */
public class Frame extends Window
{
    /**
     * The cast selects the owner-taking constructor; a frame has no owner.
     */
    public Frame() { super((Frame) null); }
}
