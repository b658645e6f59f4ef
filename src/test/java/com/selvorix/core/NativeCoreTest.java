package com.selvorix.core;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest {
    /**
     * Clearing the property after each test keeps a value set here from reaching other tests in
     * the same JVM.
     */
    @After
    public void clearSetting() {
        System.clearProperty("selvorix.license.url");
    }

    @Test
    public void activateSdkLogGivesTheSettingElseLocalhost() {
        assertEquals("http://localhost:8080/", NativeCore.ActivateSdkLog());
        System.setProperty("selvorix.license.url", "http://127.0.0.1:9090/licence");
        assertEquals("http://127.0.0.1:9090/licence", NativeCore.ActivateSdkLog());
    }
}
