/*
 * Launching with no stored setup must end on the provisioning screen, and that screen must show
 * the provisioning hint.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshInstallOpensProvisioning() {
        Activity screen = AppStart.launch();
        assertEquals(ProvisioningActivity.class, screen.getClass());
        assertTrue(AppStart.texts(screen).contains(screen.getString(R.string.provisioning_hint)));
    }
}
