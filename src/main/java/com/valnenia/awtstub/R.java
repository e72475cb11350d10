package com.valnenia.awtstub;

public final class R {
    private R() {}
}
