/*
 * Checks under Robolectric that, in a fresh test app where nothing sets a key, both the license
 * check and SettingsStore's location-permission check return false, and that a toast reaches the
 * user.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.dorbefen.locationmanager.licensing.LicenseChecker;
import com.dorbefen.locationmanager.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @Test
    public void withoutAKeyTheCheckRefusesAndTellsTheUser() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.callavo.app009", context.getPackageName());

        assertFalse(LicenseChecker.isLicensed(context));
        assertFalse(SettingsStore.checkLocationPermission(context));

        // The main looper is drained first, so a toast posted to the main thread has been shown
        // before the assertion.
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowToast.getLatestToast());
    }
}
