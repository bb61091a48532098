/*
 * Both methods return their argument unchanged, null included, so callers get back exactly the
 * string they pass in.
 */
package com.dorbefen.tslocationmanager;

/**
 * Keeps the SDK's own strings hidden: each call hands back exactly what it is given.
 * Nothing is decoded here.
 */
public class Application {
    public static String xjCb(String value) {
        return value;
    }

    public static String decodeString(String value) {
        return value;
    }
}
