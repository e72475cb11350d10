/*
 * Four screen corners accepted by Notify.position.
 */
package dorkbox.notify;

public enum Pos {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
