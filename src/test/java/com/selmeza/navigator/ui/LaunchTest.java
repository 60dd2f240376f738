/*
 * Checks the launch path through SplashActivity. A normal launch ends on MainActivity with its
 * search fields, navigation bar, location button and map showing. A recommended accessory library
 * update shows as a toast without stopping the launch. Leaving the splash with back opens nothing.
 */
package com.selmeza.navigator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAWatch;

import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void launcherShowsSplashThenMainMapScreen() {
        Activity activity = run.launch();
        assertEquals(MainActivity.class, activity.getClass());
        for (int id : new int[] {R.id.from_search_view, R.id.to_search_view, R.id.bottom_navigation, R.id.my_location_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertNotNull(activity.findViewById(R.id.map_view));
    }

    @Test
    public void aRecommendedUpdateIsShownAndTheMainScreenStillOpens() {
        // Set before launching, so it is in force from the app's first use of the accessory
        // library.
        SAWatch.setUnsupported(SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED);
        Activity activity = run.launch();
        assertEquals(activity.getString(R.string.library_update_recommended), AppRun.toast());
        assertEquals(MainActivity.class, activity.getClass());
    }

    @Test
    public void backDuringTheSplashOpensNoMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(run.app, SplashActivity.class);
        // The splash runs under its own controller so back can be pressed before it hands over.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Idling 3.5 s after destroy gives any delayed start the splash scheduled time to fire;
        // none may start an activity.
        run.idle(3500);
        assertNull(shadowOf(run.app).getNextStartedActivity());
    }
}
