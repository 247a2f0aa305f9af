/*
 * Pauses, resumes and pauses the main activity again, checking that each pause sets the secure
 * flag and the cover and each resume clears both, so the change happens on every pause, not only
 * once.
 */
package com.brivatec.screenprivacy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivatec.myportfollio.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenPrivacyTest {

    @Test
    public void pauseSecuresAndCoversTheWindowAndResumeClearsBoth() {
        AppHost host = new AppHost();

        host.main.pause();
        assertTrue(host.isSecure());
        assertTrue(host.isCovered());

        host.main.resume();
        assertFalse(host.isSecure());
        assertFalse(host.isCovered());

        host.main.pause();
        assertTrue(host.isSecure());
        assertTrue(host.isCovered());
    }
}
