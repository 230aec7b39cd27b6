package com.facebook.ads;

/**
 * Stand-in for a Facebook ad error: a() is the code, b() the message.
 */
public class c {
    private final int code;
    private final String message;

    public c(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
