/*
 * Prints what LicenseVerifier's instance Check and static verify give for a key read from the
 * license.key system property, which defaults to ABCD-1234.
 */
package com.selvorix;

import com.selvorix.core.system.api.LicenseVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The example: mvn -q test -Dtest=LicenseExample -Dlicense.key=ABCD-1234 [-Dselvorix.license.url=...] */
@RunWith(RobolectricTestRunner.class)
public class LicenseExample {
    @Test
    public void run() {
        String key = System.getProperty("license.key", "ABCD-1234");
        System.out.println("Check(" + key + "): " + new LicenseVerifier().Check(SelvoRixCore.getContext(), key));
        // verify throws SecurityException under Robolectric (see LicenseVerifierTest), so the
        // exception is caught and printed and the run still finishes.
        try {
            LicenseVerifier.verify(key, (success, message) -> System.out.println("verify: " + success + ", " + message));
        } catch (SecurityException e) {
            System.out.println("verify: " + e);
        }
    }
}
