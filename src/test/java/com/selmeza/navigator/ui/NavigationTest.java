/*
 * Runs a whole navigation under Robolectric, with a launched MainActivity, a created
 * AccessoryProviderService and a simulated watch that has already started its app. setUp sets a
 * destination from a link intent, adds a stop through a search intent into an added waypoint
 * field, and asks for a walking route, waiting until the script pager has its adapter. Each test
 * then starts navigation, feeds location fixes through fix(), and checks the phone's panel texts
 * against the JSON commands the watch received, which sent() reads back. start() and fix() both
 * pump the provider after acting, so the service's queued work has run before anything is
 * asserted.
 */
package com.selmeza.navigator.ui;

import static com.selmeza.navigator.AppRun.text;
import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Notification;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SAWatch;
import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Settings;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.service.AccessoryProviderService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Navigation along a route found to the app's own link, as the watch and the phone see it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * The accessory channel that the watch's start message goes out on and that sent() reads from;
     * if they differed, every command list would come back empty.
     */
    private static final int CHANNEL = 38666;
    /**
     * Equals the stop's longitude in setUp, so fixes at this longitude run up the north leg toward
     * the stop, which is also where the route turns right.
     */
    private static final double LNG = 17.1077;
    private AppRun run;
    private MainActivity main;
    private ServiceController<AccessoryProviderService> provider;
    private SAPeerAgent watch;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        main = (MainActivity) run.launch();
        // The accessory framework starts the provider agent; the watch connects and its app starts.
        provider = Robolectric.buildService(AccessoryProviderService.class).create();
        watch = SAWatch.attach("Navigator", "w1", 4096, "SM-R800");
        // The watch's start message has to arrive before the route is made and navigation starts,
        // or the later commands would have no running watch app to go to.
        SAWatch.send(SAWatch.connect(watch, AccessoryProviderService.class), CHANNEL,
                "{\"id\":\"startApplicationCommand\",\"data\":\"360\",\"data2\":\"360\",\"data3\":\"false\"}".getBytes());
        // A destination by the app's link, a stop on the way picked from the suggestions of an added
        // waypoint field, and a walking route (instructions show from 50 m; the stand-in's lines
        // have a point every 10 m): 267 m north, a right turn, 245 m east.
        run.newIntent(main, new Intent(Intent.ACTION_VIEW, Uri.parse("gearnavigator:{\"lat\":48.151,\"lng\":17.111,\"name\":\"Dest\"}")));
        // The added field only exists after the menu action and an idle; the focus call below then
        // makes the search intent fill that field and not the destination.
        shadowOf(main).clickMenuItem(R.id.action_add);
        run.idle(1000);
        main.findViewById(R.id.way_point_search_view_1).requestFocus();
        run.newIntent(main, new Intent(Intent.ACTION_SEARCH).setData(Uri.parse("Via"))
                .putExtra(SearchManager.EXTRA_DATA_KEY, "{\"latLng\":\"48.151,17.1077\"}"));
        main.findViewById(R.id.directions_walking_button).performClick();
        // Waiting here means a routing failure fails setUp at once, rather than showing up as
        // confusing results in every test.
        assertTrue(until(() -> ((ViewPager) main.findViewById(R.id.script_pager)).getAdapter() != null, 5000));
    }

    @After
    public void tearDown() {
        // The service is destroyed first, while the run it was pumped through is still open.
        provider.destroy();
        run.close();
    }

    @Test
    public void guidesAlongTheRouteWithTheWatchThenPausesAndStopsFromTheNotification() throws Exception {
        start();
        assertTrue(until(() -> sent("startCommand").size() == 1, 5000));
        TextView total = panel(R.id.total_distance_left);
        // 0.002° of latitude is about 222 m south of the turn, which leaves about 467 m to walk in
        // all. The panel shows this as "400 m", the same figure as the "turn-right 400 m 200 m"
        // maneuver below.
        fix(48.1490, LNG);
        assertEquals("400 m", text(total));
        // With k from 3 down to 0 the fixes go to 48.1501, 48.1504, 48.1507 and 48.151, about 33 m
        // apart. The last one lands on the turn and the stop, leaving the 245 m east leg, which
        // shows as "250 m".
        for (int k = 3; k >= 0; k--) {
            fix(48.151 - 0.0003 * k, LNG);
        }
        assertEquals("250 m", text(total));
        assertNotEquals("", text(panel(R.id.arrival_time)));
        // 0.0007° of longitude at this latitude is about 52 m. The fixes go to 17.1089, 17.1096,
        // 17.1103 and 17.111, the last one on the destination.
        for (int k = 3; k >= 0; k--) {
            fix(48.151, 17.111 - 0.0007 * k);
        }
        // The turn, the stop and the destination give exactly three instructions, in that order.
        assertTrue(until(() -> sent("instructionCommand").size() == 3, 5000));
        assertEquals(Arrays.asList(
                "{\"id\":\"instructionCommand\",\"status\":\"0\",\"data\":\"Turn \\u003cb\\u003eright\\u003c/b\\u003e\",\"data2\":\"turn-right\",\"data3\":\"1\"}",
                "{\"id\":\"instructionCommand\",\"status\":\"0\",\"data\":\"Waypoint reached\",\"data2\":\"waypoint\",\"data3\":\"\"}",
                "{\"id\":\"instructionCommand\",\"status\":\"0\",\"data\":\"Destination reached\",\"data2\":\"destination\",\"data3\":\"2\"}"),
                sent("instructionCommand"));
        // The next maneuver with the distances left to the end and to it, and map images for its screen.
        Set<String> maneuvers = new LinkedHashSet<>();
        // Maneuver commands repeat on every fix, so the set keeps each (type, distance to the end,
        // distance to the maneuver) triple once. containsAll checks only that each triple is
        // present, not their order or that no others appear. At the start, data4 is empty, which
        // gives "home 500 m ".
        for (String m : sent("maneuverCommand")) {
            JSONObject o = new JSONObject(m);
            maneuvers.add(o.getString("data2") + " " + o.getString("data3") + " " + o.getString("data4"));
        }
        assertTrue(maneuvers.toString(), maneuvers.containsAll(Arrays.asList("home 500 m ", "turn-right 400 m 200 m",
                "turn-right 300 m ~50 m", "destination 150 m 150 m", "destination ~50 m ~50 m")));
        // Only the first map message is checked. Its data is Base64 JPEG text, and it must decode
        // to a bitmap 360 px wide.
        JSONObject map = new JSONObject(sent("mapDataCommand").get(0));
        byte[] jpeg = Base64.decode(map.getString("data"), Base64.DEFAULT);
        assertEquals("mapView", map.getString("data2"));
        assertEquals(360, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        main.findViewById(R.id.pause_navigation_button).performClick();
        assertTrue(until(() -> sent("pauseCommand").size() == 1, 5000));
        // The pause leaves the provider in the foreground. Its notification's first action is a
        // PendingIntent that starts an activity, and that started intent is handed on to
        // MainActivity as a new intent.
        Notification notification = shadowOf(provider.get()).getLastForegroundNotification();
        notification.actions[0].actionIntent.send();
        run.newIntent(main, shadowOf(run.app).getNextStartedActivity());
        run.idle(1000);
        assertTrue(until(() -> sent("stopCommand").size() == 1, 5000));
        // Stopping sends one stopCommand with data "false" and shows the start button again.
        assertEquals("{\"id\":\"stopCommand\",\"status\":\"0\",\"data\":\"false\"}", sent("stopCommand").get(0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.start_navigation_button).getVisibility());

        // The watch zooms while stopped (which draws the position arrow), then a second trip: its
        // arrow stays on the watch's map.
        SAWatch.send(SAWatch.connections(watch).get(0), CHANNEL, "{\"id\":\"mapZoomInCommand\"}".getBytes());
        run.idle(500);
        start();
        fix(48.1490, LNG);
        List<?> gearMarkers = getField(getField(main, "gearMap"), "markers");
        assertTrue(gearMarkers.contains(getField(main, "myPositionMarker")));
    }

    @Test
    public void leavingTheRouteTellsTheWatchAndRoutesAgainFromThereOnlyWhenOnline() throws Exception {
        start();
        // Two fixes on the north leg come before the off-route ones.
        fix(48.1490, LNG);
        fix(48.1495, LNG);
        // 170 m east of the way north; the route is checked every third fix.
        Settings.connectivityProbeUrl = run.web.baseUrl() + "/offline";
        for (int i = 0; i < 3; i++) {
            fix(48.15, 17.11);
        }
        assertTrue(until(() -> sent("noInternetCommand").size() == 1, 5000));
        assertTrue(sent("outOfRouteCommand").isEmpty());
        // After this the same three off-route fixes are reported to the watch once and routed
        // again, which shows up as a second startCommand.
        run.web.pointSettingsHere();
        for (int i = 0; i < 3; i++) {
            fix(48.15, 17.11);
        }
        assertTrue(until(() -> sent("startCommand").size() == 2, 5000));
        assertEquals(1, sent("outOfRouteCommand").size());
        // The new route runs from there, by the stop still ahead: 449 m, not 512 m.
        assertTrue(sent("maneuverCommand").contains("{\"id\":\"maneuverCommand\",\"status\":\"0\",\"data\":\"Navigation started\","
                + "\"data2\":\"home\",\"data3\":\"400 m\",\"data4\":\"\",\"data5\":\"\",\"data6\":\"\",\"data7\":\"\"}"));
        // A fix on the new route; the panel gives what is left of it.
        fix(48.1505, 17.1089);
        assertEquals("300 m", text(panel(R.id.total_distance_left)));
    }

    @Test
    public void voiceOnTheWatchGoesAsTheMp3OfTheSpokenInstruction() throws Exception {
        // With voice output set to the watch, speech is written to a file and sent as a file
        // rather than spoken on the phone.
        Utils.putStringPreference(main, SettingsActivity.voiceOutputPreference, "watch");
        // The last TextToSpeech instance made is the app's. Calling its init listener with SUCCESS
        // makes the engine ready before navigation starts.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        start();
        fix(48.1490, LNG);
        // The engine writes the WAV of the turn ahead (utterance 1) and reports it done.
        File wav = new File(shadowOf(tts).getLastSynthesizeToFile().getParentFile(), "1.wav");
        assertTrue(wav.exists());
        Files.write(wav.toPath(), wav());
        shadowOf(tts).getUtteranceProgressListener().onDone("1");
        assertTrue(until(() -> !SAWatch.files(watch).isEmpty(), 5000));
        Map.Entry<String, byte[]> file = SAWatch.files(watch).entrySet().iterator().next();
        assertEquals(new File(wav.getParentFile(), "1.mp3").getPath(), file.getKey());
        // An MPEG audio frame header begins with a sync byte of all ones, so the sent file must
        // start with 0xFF.
        assertEquals((byte) 0xFF, file.getValue()[0]);
    }

    private void start() {
        main.findViewById(R.id.start_navigation_button).performClick();
        run.pump(provider);
    }

    private void fix(double lat, double lng) {
        run.setLocation(lat, lng);
        run.pump(provider);
    }

    private TextView panel(int id) {
        // Looks only inside the maneuver sheet, so the id is resolved there and nowhere else on
        // the screen.
        return main.findViewById(R.id.maneuver_sheet).findViewById(id);
    }

    /** The watch's messages of one command, oldest first. */
    private List<String> sent(String command) {
        List<String> list = new ArrayList<>();
        for (byte[] m : SAWatch.received(watch, CHANNEL)) {
            String s = new String(m);
            if (s.startsWith("{\"id\":\"" + command + "\"")) {
                list.add(s);
            }
        }
        return list;
    }

    /** 0.2 s of a 440 Hz tone, 16-bit mono at 22050 Hz. */
    private static byte[] wav() {
        // 0.2 s × 22050 samples per second gives 4410 samples.
        int n = 4410;
        // A 44-byte header plus 2 bytes per sample makes 8864 bytes. WAV stores its numbers
        // little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + 2n). Then come fmt size 16, PCM format 1,
        // one channel, 22050 Hz, a byte rate of 44100 (22050 × 2), a block align of 2, 16 bits,
        // and a data size of 2n.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // An amplitude of 8000 stays well inside the 16-bit range, so the samples never clip.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050)));
        }
        return b.array();
    }
}
