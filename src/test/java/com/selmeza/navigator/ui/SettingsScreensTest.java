/*
 * Drives the app's screens that hang off the map's bottom navigation under Robolectric, and checks
 * what each one hands on: help, about and ad pages, the add-ons catalogue, and the settings whose
 * choices reach route requests, the connected watch and the voice output. setUp launches the app
 * through AppRun and keeps the map activity's controller, so every test moves the map to the
 * background with open and back to the front with backToMap, in the order Android itself would.
 * Tests that need a controlled HTTP answer start their own local server, which tearDown stops. The
 * add-ons tests depend on the static Settings.addonsCatalogUrl, which serveCatalogue and the
 * second add-ons test overwrite.
 */
package com.selmeza.navigator.ui;

import static com.selmeza.navigator.AppRun.text;
import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SAWatch;
import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Settings;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.service.AccessoryData;
import com.selmeza.navigator.service.AccessoryProviderService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Settings, info pages and the add-ons catalogue, reached from the map's bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private AppRun run;
    private Activity main;
    /**
     * Controller of the map activity, read out of its shadow's private controller field so the
     * helpers can pause, stop, restart and resume the same instance that main refers to.
     */
    private ActivityController<?> map;
    /**
     * Created only by the route test and only by serveCatalogue, so both stay null elsewhere and
     * tearDown checks before stopping them.
     */
    private HttpServer google;
    private HttpServer catalogue;
    /**
     * Every MediaPlayer shadow created during a test, in creation order; the route test takes
     * index 0 as the first player the app made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Registered before launch so that players created while the app starts up are recorded as
        // well.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        run = new AppRun();
        main = run.launch();
        map = ReflectionHelpers.getField(Shadow.extract(main), "controller");
    }

    @After
    public void tearDown() {
        run.close();
        if (google != null) {
            // A delay of 0 closes the server at once without waiting for open exchanges to finish.
            google.stop(0);
        }
        if (catalogue != null) {
            catalogue.stop(0);
        }
    }

    /** Serves the add-ons catalogue as body, the first answer only after firstDelay ms; counts the requests. */
    private AtomicInteger serveCatalogue(String body, long firstDelay) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when the URL is built below.
        catalogue = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        catalogue.createContext("/", ex -> {
            try {
                // getAndIncrement returns the old count, so only the first request (0) sleeps;
                // with firstDelay 1500 the first answer comes after about 1.5 s and later ones at
                // once. The count rises before the sleep, so a caller sees 1 as soon as the first
                // request arrives, not when it is answered.
                Thread.sleep(asked.getAndIncrement() == 0 ? firstDelay : 0);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the request is still answered.
                Thread.currentThread().interrupt();
            }
            ex.getRequestBody().readAllBytes();
            // The length is taken in bytes, not characters, so the declared content length matches
            // a body with non-ASCII text.
            byte[] bytes = body.getBytes("UTF-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        catalogue.start();
        // The context is bound to "/", so any path gets the same body; the path here only shapes
        // the URL the app requests.
        Settings.addonsCatalogUrl = "http://127.0.0.1:" + catalogue.getAddress().getPort() + "/catalog/addons_v3.json";
        return asked;
    }

    /**
     * Returns the intent the click started and removes it from the shadow's queue; null when the
     * item started nothing.
     */
    private static Intent tap(Activity screen, int item) {
        screen.findViewById(R.id.bottom_navigation).findViewById(item).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Opens a screen from the map's bottom navigation; the map goes to the background. */
    private Activity open(int item) {
        // The new screen is started before the map is paused and stopped, matching Android's order
        // when one activity covers another.
        Activity screen = run.start(tap(main, item));
        map.pause().stop();
        return screen;
    }

    /** The map item brings the map screen (single task) back to the front. */
    private void backToMap(Activity screen) {
        Intent intent = tap(screen, R.id.bottom_menu_main);
        // Also confirms that the map item of every screen targets MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // restart, then newIntent, then resume: a task-reusing activity gets the intent before it
        // comes back to the front.
        map.restart().newIntent(intent).resume();
        run.idle(500);
    }

    private static boolean sent(SAPeerAgent watch, String part) {
        // Searches every message the watch received on channel 38666, the channel the route test
        // also sends on. It is a plain substring match, so the JSON given must match key order and
        // spacing exactly.
        return SAWatch.received(watch, 38666).stream().anyMatch(m -> new String(m).contains(part));
    }

    @Test
    public void helpAboutAndAdPagesHandStoreAndMailLinksToOtherApps() throws Exception {
        Activity help = open(R.id.bottom_menu_help);
        assertEquals("Help", help.getTitle().toString());
        // The help page is loaded as HTML data, not from a URL, so it is checked through the last
        // loadDataWithBaseURL call.
        assertTrue(shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("Navigator help"));
        assertEquals(View.VISIBLE, help.findViewById(R.id.bottom_navigation).getVisibility());
        backToMap(help);

        Activity settings = open(R.id.bottom_menu_settings);
        shadowOf(settings).clickMenuItem(R.id.action_settings_about);
        Activity about = run.start(shadowOf(settings).getNextStartedActivity());
        assertEquals("About", about.getTitle().toString());
        // Reached from the settings menu rather than the bottom navigation, the about page hides
        // the navigation bar that help shows.
        assertEquals(View.GONE, about.findViewById(R.id.bottom_navigation).getVisibility());
        WebView page = about.findViewById(R.id.web_view);
        // (?s) lets .* cross the line breaks between the heading and the version paragraph.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.matches("(?s)<h3>Navigator</h3>.*<p>Version 5.0.1-c-g</p>"));
        for (String link : new String[] {"mailto:support@example.com", "market://details?id=com.selmeza.navigator"}) {
            // true means the WebView does not load the link itself, and an ACTION_VIEW intent for
            // it is started instead.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
            Intent other = shadowOf(about).getNextStartedActivity();
            // Action and data are joined so that one failure message shows both.
            assertEquals(Intent.ACTION_VIEW + " " + link, other.getAction() + " " + other.getData());
        }

        // A push has left an ad: back on the map it opens by its URL.
        Utils.putStringPreference(main, SettingsActivity.adTitlePreference, "Watch faces");
        // The ad preferences are written while settings is in front; returning to the map is what
        // makes it start the ad screen.
        Utils.putStringPreference(main, SettingsActivity.adUrlPreference, run.web.baseUrl() + "/");
        backToMap(settings);
        // The ad screen's intent is the next one started by the map after it resumes.
        Activity ad = run.start(shadowOf(main).getNextStartedActivity());
        assertEquals("Watch faces", ad.getTitle().toString());
        assertEquals(run.web.baseUrl() + "/", shadowOf((WebView) ad.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void addonsOpenStoreOrBrowserAndNoCatalogueShowsTheEmptyView() throws Exception {
        Activity addons = open(R.id.bottom_menu_shop);
        ListView list = addons.findViewById(R.id.addons_list);
        // The list adapter is null until the catalogue has loaded, so this waits up to 5000 ms for
        // it.
        assertTrue(until(() -> list.getAdapter() != null, 5000));
        assertEquals(View.GONE, addons.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, addons.findViewById(R.id.empty_view).getVisibility());
        // Lays out the list's rows, so getChildCount and getChildAt see the items.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("Watch Routes for Fit", text(list.getChildAt(0).findViewById(R.id.addon_name)));
        shadowOf(list).performItemClick(0);
        // The first entry opens a store page by market URI and the second the web server's page by
        // its URL, so the entry's type picks between store and browser.
        assertEquals(Uri.parse("market://details?id=com.example.watchroutes.fit"), shadowOf(addons).getNextStartedActivity().getData());
        shadowOf(list).performItemClick(1);
        assertEquals(Uri.parse(run.web.baseUrl() + "/"), shadowOf(addons).getNextStartedActivity().getData());
        backToMap(addons);

        // A catalogue path that gives no entries; the screen must end with the progress hidden,
        // the empty view shown and the list gone.
        Settings.addonsCatalogUrl = run.web.baseUrl() + "/catalog/none.json";
        Activity none = open(R.id.bottom_menu_shop);
        assertTrue(until(() -> none.findViewById(R.id.progress).getVisibility() == View.GONE, 5000));
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.addons_list).getVisibility());
    }

    @Test
    public void addonsLeftDuringASlowDownloadAreFetchedOnReturn() throws Exception {
        // The first catalogue request is held for 1500 ms, long enough to leave and come back
        // before it is answered.
        AtomicInteger asked = serveCatalogue(new String(Files.readAllBytes(Paths.get("stubs/standin/addons_v3.json")), "UTF-8"), 1500);
        Activity addons = open(R.id.bottom_menu_shop);
        // Met once the first request reaches the server, which is still within its delay.
        assertTrue(until(() -> asked.get() == 1, 5000));
        // The user leaves while the catalogue is on its way, and comes back before it arrives.
        ActivityController<?> screen = ReflectionHelpers.getField(Shadow.extract(addons), "controller");
        // Pause and stop, then restart and resume, on the same add-ons activity while its download
        // is pending.
        screen.pause().stop();
        screen.restart().resume();
        ListView list = addons.findViewById(R.id.addons_list);
        // 8000 ms covers the 1500 ms delay and any request made on return.
        assertTrue(until(() -> list.getAdapter() != null, 8000));
        // Both entries of the add-ons file reach the list, and the progress indicator is hidden
        // again.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, addons.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void addonsWithoutIconOrTypeAndNullEntriesLeaveTheRestOfTheCatalogue() throws Exception {
        // A null entry, one without an icon, one whose icon is not valid Base64 and one with a URL
        // but no type.
        serveCatalogue("[null, {\"name\": \"No icon\", \"id\": \"com.example.a\", \"type\": \"play\"},"
                + " {\"name\": \"Bad icon\", \"id\": \"com.example.b\", \"icon\": \"not Base64!\", \"type\": \"play\"},"
                + " {\"name\": \"No type\", \"id\": \"com.example.c\", \"url\": \"https://example.com/c\"}]", 0);
        Activity addons = open(R.id.bottom_menu_shop);
        ListView list = addons.findViewById(R.id.addons_list);
        assertTrue(until(() -> list.getAdapter() != null, 5000));
        shadowOf(list).populateItems();
        // Three rows from four entries: the null entry is dropped and the rest keep their order.
        assertEquals(3, list.getChildCount());
        assertEquals("No icon", text(list.getChildAt(0).findViewById(R.id.addon_name)));
        // The second row is the one with a bad icon; it shows no image instead of failing the
        // whole list.
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.addon_icon)).getDrawable());
        // Without a type the entry is a web page.
        shadowOf(list).performItemClick(2);
        assertEquals(Uri.parse("https://example.com/c"), shadowOf(addons).getNextStartedActivity().getData());
    }

    @Test
    public void unitsAvoidRouteTypeZoomNorthLockAndVoiceShapeRouteWatchAndVoice() throws Exception {
        // A recorder of the route requests before the stand-in's directions service.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Keeps the directions URL used so far, so the recorder can pass each request on to it and
        // answer with the real reply.
        String directions = Settings.googleApisUrl;
        google = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        google.createContext("/", ex -> {
            // Decoded so the check below can match the avoid list with a plain "|".
            asked.add(URLDecoder.decode(ex.getRequestURI().toString(), "UTF-8"));
            // Proxy.NO_PROXY keeps the forwarded request off any system proxy.
            byte[] body = new URL(directions + ex.getRequestURI()).openConnection(Proxy.NO_PROXY).getInputStream().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        google.start();
        Settings.googleApisUrl = "http://127.0.0.1:" + google.getAddress().getPort();
        // The accessory framework starts the provider agent; a watch connects and its app starts.
        ServiceController<AccessoryProviderService> provider = Robolectric.buildService(AccessoryProviderService.class).create();
        SAPeerAgent watch = SAWatch.attach("Navigator", "watch", 65536, "SM-R800");
        // The watch's start command, sent on channel 38666, to which the app answers on the same
        // channel.
        SAWatch.send(SAWatch.connect(watch, AccessoryProviderService.class), 38666, new AccessoryData(
                "startApplicationCommand", "0", "360", "360", "false", "SM-R800", "4.0.0").toJson().getBytes());
        run.idle(500);

        Activity settings = open(R.id.bottom_menu_settings);
        // Each click toggles one choice: imperial units, avoid tolls, highways and ferries,
        // driving routes, output via the phone and the north lock.
        for (int id : new int[] {R.id.unit_toggle, R.id.avoid_tolls, R.id.avoid_highways, R.id.avoid_ferries,
                R.id.route_driving, R.id.via_phone, R.id.north_toggle}) {
            settings.findViewById(id).performClick();
        }
        ((SeekBar) settings.findViewById(R.id.zoom_seek_bar)).setProgress(3);
        assertEquals("Imperial", text(settings.findViewById(R.id.unit_text)));
        // The unit change reaches the watch at once as a configCommand, before navigation starts.
        assertTrue(sent(watch, "{\"id\":\"configCommand\",\"status\":\"0\",\"data\":\"imperial\"}"));
        backToMap(settings);

        // A destination 600 m north by the app's link, then start.
        run.newIntent(main, new Intent(Intent.ACTION_VIEW, Uri.parse("gearnavigator:{\"lat\":48.154,\"lng\":17.1077,\"name\":\"Castle\"}")));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports its own initialisation, so success is reported by hand
        // before navigation starts.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        main.findViewById(R.id.start_navigation_button).performClick();
        assertTrue(until(() -> sent(watch, "\"Navigation started\",\"data2\":\"home\",\"data3\":\"0.3 mi\""), 5000));
        // The regex needs "|" escaped; asked.toString() as the message lists every recorded
        // request when nothing matches.
        assertTrue(asked.toString(), asked.stream().anyMatch(q -> q.matches("/maps/api/directions/xml\\?.*&mode=driving&avoid=tolls\\|highways\\|ferries&.*&units=imperial.*")));
        // The map is read from main's private map field.
        GoogleMap phoneMap = ReflectionHelpers.getField(main, "map");
        run.idle(100);
        assertEquals(19, phoneMap.getCameraPosition().zoom, 0);
        assertEquals(0, phoneMap.getCameraPosition().tilt, 0);

        // Steps north by 0.0005° from 48.1490 to 48.1540, eleven positions; the bound 48.15405
        // keeps the last step in despite floating-point drift in the running sum.
        for (double lat = 48.1490; lat <= 48.15405; lat += 0.0005) {
            run.setLocation(lat, 17.1077);
            run.pump(provider);
            // Only the first position, 48.1490, which is 0.005° (about 556 m, or 0.35 mi) south of
            // the destination, is shown as 0.3 mi.
            if (lat < 48.1491) {
                assertEquals("0.3 mi", text(main.findViewById(R.id.maneuver_sheet).findViewById(R.id.total_distance_left)));
            }
        }
        // The destination instruction is played on the phone, from the file the engine wrote.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The player's source is the file the engine was last asked to synthesise to, so the phone
        // plays the recorded speech rather than speaking through TextToSpeech.
        assertEquals(DataSource.toDataSource(shadowOf(tts).getLastSynthesizeToFile().getPath()), players.get(0).getDataSource());
        provider.destroy();
    }

    @Test
    public void favouritesClearWithUndoAnalyticsNotificationsAndTtsEngineAreKept() throws Exception {
        // A favourite is stored first, so clearing has something to remove and undo has something
        // to bring back.
        RemoteLocationSuggestionsProvider.storeFavouriteLocation(main, "Castle", "Bratislava", "place", new LatLng(48.14, 17.1));
        Activity settings = open(R.id.bottom_menu_settings);
        ArrayList<View> found = new ArrayList<>();
        // The clear button is found by its text, as the test uses no id for it.
        settings.getWindow().getDecorView().findViewsWithText(found, "Clear favourites", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        run.idle(500);
        assertTrue(RemoteLocationSuggestionsProvider.getFavouriteLocations(main).isEmpty());
        // The snackbar's action undoes the clear and brings back the one stored favourite.
        settings.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(1, RemoteLocationSuggestionsProvider.getFavouriteLocations(main).size());

        settings.findViewById(R.id.gdpr_toggle).performClick();
        settings.findViewById(R.id.notifications_toggle).performClick();
        // Switching notifications off unsubscribes from all topics, seen here through the
        // service's log.
        assertTrue(ShadowLog.getLogsForTag("PushMessagingService").stream().anyMatch(l -> l.msg.equals("Unsubscribed from all topics")));
        settings.findViewById(R.id.via_both).performClick();
        settings.findViewById(R.id.tts_samsung).performClick();
        backToMap(settings);
        // The analytics flag is off once the settings screen has been left.
        assertFalse(Settings.enableGoogleAnal);

        // A new settings screen shows the stored choices, not the values of the first instance.
        View again = open(R.id.bottom_menu_settings).getWindow().getDecorView();
        assertEquals("Not allowed", text(again.findViewById(R.id.gdpr_text)));
        assertEquals("Off", text(again.findViewById(R.id.notifications_text)));
        // The Samsung engine speaks on the watch: the voice output choice is hidden and reset.
        assertTrue(((RadioButton) again.findViewById(R.id.tts_samsung)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.voice_output).getVisibility());
        // Choosing the Samsung engine stores "watch" as the voice output, even though both had
        // been chosen just before.
        assertEquals("watch", Utils.getStringPreference(main, SettingsActivity.voiceOutputPreference));
    }
}
