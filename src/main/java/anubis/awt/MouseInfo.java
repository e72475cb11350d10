package anubis.awt;

public class MouseInfo
{
    // Minimal pointer info helper (desktop compatibility shim).
    public static PointerInfo getPointerInfo() { return new PointerInfo(); }
}
