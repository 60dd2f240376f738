/*
 * Checks how PushMessagingService stores an ad from a push. Each delivery starts the service with
 * the message data as extras. Title and URL go to separate preferences, so a later push with only
 * a URL replaces the URL and keeps the earlier title.
 */
package com.selmeza.navigator.push;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.selmeza.navigator.app.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A push is delivered by starting the service with the message's data as extras. */
    private void deliver(String... keyValues) {
        Intent intent = new Intent(app, PushMessagingService.class).putExtra("from", "/topics/navigator");
        // Arguments are read as key, value pairs; an odd count would push the last value index
        // past the array's end.
        for (int i = 0; i < keyValues.length; i += 2)
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(PushMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void storesTitleAndUrlEachOnItsOwn() {
        deliver("title", "New watch faces", "url", "http://127.0.0.1/apps");
        assertEquals("New watch faces", Utils.getStringPreference(app, "adTitlePreference"));
        assertEquals("http://127.0.0.1/apps", Utils.getStringPreference(app, "adUrlPreference"));

        deliver("url", "http://127.0.0.1/other");
        assertEquals("New watch faces", Utils.getStringPreference(app, "adTitlePreference"));
        assertEquals("http://127.0.0.1/other", Utils.getStringPreference(app, "adUrlPreference"));
    }
}
