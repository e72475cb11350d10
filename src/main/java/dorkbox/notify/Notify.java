/*
 * Fluent notification builder: create returns a new instance, and every configuration method
 * returns that same instance without storing its argument, so calls chain. The show methods have
 * empty bodies, so a chain ending in one produces no visible output.
 */
package dorkbox.notify;

import dorkbox.util.ActionHandler;

public class Notify {

    public static Notify create() {
        return new Notify();
    }

    public Notify title(String title) {
        return this;
    }

    public Notify text(String text) {
        return this;
    }

    public Notify darkStyle() {
        return this;
    }

    public Notify position(Pos position) {
        return this;
    }

    public Notify onAction(ActionHandler<Notify> handler) {
        return this;
    }

    public Notify hideAfter(int ms) {
        return this;
    }

    public Notify shake(int times, int distance) {
        return this;
    }

    public void showInformation() {
    }

    public void showWarning() {
    }

    public void showError() {
    }

    public void showConfirm() {
    }

    public void show() {
    }
}
