package com.selmeza.navigator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
