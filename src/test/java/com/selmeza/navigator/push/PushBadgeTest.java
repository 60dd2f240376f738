/*
 * Checks that a push carrying a badge link is handled by opening it. Starting PushMessagingService
 * with badge and title extras must launch a view intent for that URL, flagged for a new task since
 * a service has no task of its own. It must also leave the stored ad title empty.
 */
package com.selmeza.navigator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.selmeza.navigator.app.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushBadgeTest {

    @Test
    public void pushedBadgeUrlOpensInTheBrowserFromTheService() {
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:8080/offer";
        Intent push = new Intent(app, PushMessagingService.class).putExtra("badge", url).putExtra("title", "Offer");
        // startCommand(0, 1) runs onStartCommand with the push intent, no flags and start id 1,
        // before the assertions read its effects.
        Robolectric.buildService(PushMessagingService.class, push).create().startCommand(0, 1);

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        assertTrue("a service must start it in a new task", (browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("", Utils.getStringPreference(app, "adTitlePreference")); // a badge stores nothing
    }
}
