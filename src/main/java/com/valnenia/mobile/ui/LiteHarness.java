/*
 * Holds no members, and its private constructor blocks any instance.
 */
package com.valnenia.mobile.ui;

public final class LiteHarness {
    private LiteHarness() {}
}
