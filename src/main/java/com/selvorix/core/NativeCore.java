/*
 * Loads the native library when the class initialises; ActivateSdkLog is implemented there.
 */
package com.selvorix.core;

import p3.a_2;

public class NativeCore {
    static {System.loadLibrary(b2.a_2.z0(6050931558788100114L, a_2.a));}

    // آدرس سرور لایسنس
    public static native String ActivateSdkLog();
}
