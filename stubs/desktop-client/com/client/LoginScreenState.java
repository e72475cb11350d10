package com.client;

/** Stand-in for the desktop game client's login screen states. */
public enum LoginScreenState {
    LOGIN,
    CAPTCHA
}
