/*
 * Checks what the app loads from the local web service: remote settings into MainActivity's
 * config, a splash image saved for the next SplashActivity, ads in the search suggestions, a
 * pushed title and URL shown on the next start, and the add-ons catalogue. Most tests start from
 * the splash through splashRuns(), which returns the intent the splash starts MainActivity with.
 * started() searches the app-wide queue of started activities, passing over ones that don't match.
 * tearDown clears the provider's static ads and stops any extra server, so no state is left for
 * later tests.
 */
package com.selmeza.navigator.ui;

import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.push.PushMessagingService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.WebServices;

/** The maker's remote settings, splash, ads and add-ons, fetched from the local web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteContentTest {

    private AppRun run;
    private WebServices other;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        Navigator.setModelName(""); // no watch known: the galaxy-store ad is offered with its page
    }

    @After
    public void tearDown() throws Exception {
        // The ads are held statically on the provider and would otherwise remain for the next
        // test.
        RemoteLocationSuggestionsProvider.setAds(null);
        if (other != null) {
            other.stop();
        }
        run.close();
    }

    /** The launcher's splash runs; returns the intent it starts MainActivity with. */
    private Intent splashRuns() {
        Activity splash = run.start(new Intent(run.app, SplashActivity.class));
        // The 3.5 s idle lets the splash finish its delay and start MainActivity.
        run.idle(3500);
        return shadowOf(splash).getNextStartedActivity();
    }

    private byte[] served(String path) throws Exception {
        // Fetches the same bytes the app downloads, to compare with the saved file.
        try (InputStream in = new URL(run.web.baseUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The next activity started anywhere in the app that matches, or null. */
    private Intent started(Predicate<Intent> match) {
        Intent intent;
        do {
            // Each call takes one intent off the queue. Non-matching intents are dropped, and null
            // means the queue ran out.
            intent = shadowOf(run.app).getNextStartedActivity();
        } while (intent != null && !match.test(intent));
        return intent;
    }

    @Test
    public void startAppliesRemoteSettingsAndSavesTheSplashTheNextStartShows() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, splashRuns()).setup();
        File splashFile = new File(run.app.getFilesDir(), SplashActivity.remoteSplashFileName);
        byte[] image = served("/gearnavigator/splash/splash.9.png");
        // Waiting for the full length first keeps the content check from running against a file
        // that is still being written.
        assertTrue("timed out", until(() -> splashFile.length() == image.length, 10000));
        assertArrayEquals(image, Files.readAllBytes(splashFile.toPath()));

        MainActivity.RemoteConfig config = getField(main.get(), "config");
        assertTrue(config.showPlaceDetails);
        assertEquals(2, config.ads.length);
        // The ad heads the search suggestions; picking it opens its page and logs the click.
        RemoteLocationSuggestionsProvider.setHandleSuggestions(true);
        String[] ad = new String[4];
        // The query is run on its own thread. join has a timeout, so a hung query leaves the array
        // null and the asserts fail.
        Thread search = new Thread(() -> { // as the search box asks, off the main thread
            try (Cursor c = run.app.getContentResolver().query(Uri.parse(
                    "content://com.selmeza.navigator.RemoteLocationSuggestionsProvider/search_suggest_query"),
                    null, null, new String[] {"caf"}, null)) {
                String[] columns = {SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};
                // moveToFirst runs on each pass and the first row's four columns are read. An
                // empty cursor stops the loop and leaves every entry null.
                for (int i = 0; i < 4 && c.moveToFirst(); i++) {
                    ad[i] = c.getString(c.getColumnIndex(columns[i]));
                }
            }
        });
        search.start();
        search.join(10000);
        assertEquals("Watch Routes", ad[0]);
        // The ad's action, data and extra data are sent to MainActivity, as picking the suggestion
        // would do.
        run.newIntent(main.get(), new Intent(ad[1], Uri.parse(ad[2])).putExtra(SearchManager.EXTRA_DATA_KEY, ad[3]));
        assertNotNull(started(i -> Intent.ACTION_VIEW.equals(i.getAction()) && (run.web.baseUrl() + "/").equals(i.getDataString())));
        // The click is checked through the analytics log lines that Robolectric's log capture
        // keeps.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("ad_clicked=Watch Routes")));

        Activity nextSplash = run.start(new Intent(run.app, SplashActivity.class));
        ImageView remote = nextSplash.findViewById(R.id.splash_remote_image);
        assertEquals(View.VISIBLE, remote.getVisibility());
        // The next splash shows the saved image instead of its own, at the served width of 360 px.
        assertEquals(360, ((BitmapDrawable) remote.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pushedTitleAndUrlAreShownByTheNextStart() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, splashRuns()).setup();
        run.settle(300);
        String url = run.web.baseUrl() + "/";
        Intent push = new Intent(run.app, PushMessagingService.class).putExtra("title", "Watch apps").putExtra("url", url);
        // The push is delivered by creating the service and giving it a start command with the
        // title and URL extras.
        Robolectric.buildService(PushMessagingService.class, push).create().startCommand(0, 1);

        run.newIntent(main.get(), splashRuns()); // MainActivity is singleTask: the running one gets the intent
        Intent info = started(i -> InfoActivity.class.getName().equals(i.getComponent().getClassName()));
        assertNotNull("InfoActivity not started", info);
        Activity shown = run.start(info);
        assertEquals("Watch apps", ((Toolbar) shown.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(url, shadowOf((WebView) shown.findViewById(R.id.web_view)).getLastLoadedUrl());
        // After InfoActivity opens, the saved URL is cleared to an empty string, so the next start
        // won't show it again.
        assertEquals("", Utils.getStringPreference(run.app, "adUrlPreference")); // shown once
    }

    @Test
    public void bodiesThatAreNotJsonLeaveTheDefaults() throws Exception {
        Path dir = Files.createTempDirectory("standin");
        // The settings body is HTML, so parsing fails. splash.json is copied unchanged, so the
        // splash fetch still works.
        Files.writeString(dir.resolve("settings_v3.json"), "<html>Service unavailable</html>");
        Files.copy(Path.of("stubs/standin/splash.json"), dir.resolve("splash.json"));
        other = WebServices.start(dir.toFile(), 0);
        // Sends the app's settings requests to this second server instead of run.web.
        other.pointSettingsHere();
        Activity main = run.launch();
        // The splash is fetched from the settings callback, so its image shows that callback ran.
        assertTrue("timed out", until(() -> new File(run.app.getFilesDir(), SplashActivity.remoteSplashFileName).length() > 0, 10000));

        MainActivity.RemoteConfig config = getField(main, "config");
        // These are the values the config keeps when the settings body can't be parsed.
        assertTrue(config.routeRecalculation);
        assertFalse(config.showPlaceDetails);
        assertNull(config.ads);
    }

    @Test
    public void addonsListIsFilledFromTheCatalogue() throws Exception {
        Activity addons = run.start(new Intent(run.app, AddonsActivity.class));
        ListView list = addons.findViewById(R.id.addons_list);
        // The adapter is only set once the catalogue has loaded. The second entry's icon must be
        // decoded.
        assertTrue("timed out", until(() -> list.getAdapter() != null, 10000));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Watch Routes for Fit", ((AddonsActivity.Addons) list.getAdapter().getItem(0)).name);
        assertNotNull(((AddonsActivity.Addons) list.getAdapter().getItem(1)).decodedIcon);
    }
}
