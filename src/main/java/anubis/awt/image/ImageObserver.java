package anubis.awt.image;

/**
 * Receives image loading updates (desktop compatibility shim); images here load at once, so
 * nothing calls it.
 */
public interface ImageObserver {
}
