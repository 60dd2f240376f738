/*
 * Drives AccessoryProviderService the way the accessory framework would, with SAWatch acting for
 * the watch side. setUp creates the service and attaches one watch peer; each test connects it,
 * exchanges JSON on CHANNEL and checks the effects. Watch commands are checked where they land:
 * Navigator's static fields, started activities and a recording MainActivityObserver. App events
 * are checked as JSON the watch receives. The foreground notification's text tracks the link state
 * throughout.
 */
package com.selmeza.navigator.service;

import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessory.SAWatch;
import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.ui.MainActivity;
import com.selmeza.navigator.ui.MainActivityObserver;
import com.selmeza.navigator.ui.SettingsActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The watch link through AccessoryProviderService as the accessory framework starts it. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryProviderServiceTest {

    private static final int CHANNEL = 38666;
    private AppRun run;
    private Navigator app;
    private ServiceController<AccessoryProviderService> provider;
    private SAPeerAgent watch;
    /** Calls that reached the MainActivityObserver: name[args]. */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        app = (Navigator) run.app;
        provider = Robolectric.buildService(AccessoryProviderService.class).create();
        // The last argument is the device name that later appears in observer calls and the
        // notification text.
        watch = SAWatch.attach("NavigatorWatch", "peer-1", 4096, "Galaxy Watch4");
    }

    @After
    public void tearDown() {
        provider.destroy();
        run.close();
    }

    private void observeMainActivity() {
        // The proxy answers every observer method. It logs the name plus its arguments in list
        // form, e.g. onViewModeChanged[viewModeMap], or the bare name when there are none. It
        // returns null.
        app.setMainActivityObserver((MainActivityObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MainActivityObserver.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.asList(args)));
                    return null;
                }));
    }

    private void fromWatch(SASocket socket, String json) {
        SAWatch.send(socket, CHANNEL, json.getBytes());
    }

    /** Whether the watch gets this message within 5 s. */
    private boolean watchGets(String json) throws InterruptedException {
        return until(() -> SAWatch.received(watch, CHANNEL).stream().anyMatch(m -> json.equals(new String(m))), 5000);
    }

    private CharSequence notificationText() {
        // Reads the text of the last foreground notification and assumes the service has already
        // posted one.
        Notification n = shadowOf(provider.get()).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void watchConnectsAndItsCommandsReachNavigatorAndObserver() {
        observeMainActivity();
        SASocket socket = SAWatch.connect(watch, AccessoryProviderService.class);
        assertNotNull(socket);
        assertEquals("onWearableDeviceConnected[Galaxy Watch4]", calls.get(0));
        assertEquals("Connected to \u2022 Galaxy Watch4", notificationText());

        // In the start message, data and data2 become the screen width and height, data3 the voice
        // support flag and data4 the model name, as the asserts below check.
        String appStarted = "{\"id\":\"startApplicationCommand\",\"status\":\"0\",\"data\":\"360\",\"data2\":\"360\","
                + "\"data3\":\"true\",\"data4\":\"SM-R860\",\"data5\":\"4.0.0\"}";
        fromWatch(socket, appStarted);
        assertEquals(360, Navigator.getGearScreenWidth());
        assertEquals(360, Navigator.getGearScreenHeight());
        assertEquals("SM-R860", Navigator.getModelName());
        assertTrue(Navigator.getSamsungTtsGearSupport());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        fromWatch(socket, "{\"id\":\"mapZoomInCommand\",\"status\":\"0\"}");
        fromWatch(socket, "{\"id\":\"streetViewCommand\",\"status\":\"0\"}");
        fromWatch(socket, "{\"id\":\"mapCommand\",\"status\":\"0\"}");
        // Each command maps to one observer call in arrival order; argument-free commands log a
        // bare name.
        assertEquals("[onWearableDeviceConnected[Galaxy Watch4], onMapZoomIn, "
                + "onViewModeChanged[viewModeStreetView], onViewModeChanged[viewModeMap]]", calls.toString());

        // With Settings on the screen, the watch app's start brings it to the front instead.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        fromWatch(socket, appStarted);
        // With Settings showing, nothing is launched this time; the observer hears of the start
        // instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(calls.contains("onConsumerApplicationStarted"));

        SAWatch.detach(watch);
        // Detaching the peer reports the disconnect under the same name, and the notification
        // returns to waiting.
        assertTrue(calls.contains("onWearableDeviceDisconnected[Galaxy Watch4]"));
        assertEquals("Waiting for the watch", notificationText());
    }

    @Test
    public void appEventsGoToTheWatchAsJsonAndVoiceFilesTransferOnce() throws Exception {
        SAWatch.connect(watch, AccessoryProviderService.class);
        // The connected service registers itself in Navigator's observer list, and index 0 is
        // taken to be it.
        AccessoryProviderServiceObserver service = app.getAccessoryProviderServiceObserver().get(0);
        service.onInstructionReady("Turn left", "200 m", "Main St");
        assertTrue(watchGets("{\"id\":\"instructionCommand\",\"status\":\"0\",\"data\":\"Turn left\",\"data2\":\"200 m\",\"data3\":\"Main St\"}"));

        File a = File.createTempFile("voice", ".mp3");
        File b = File.createTempFile("voice", ".mp3");
        Files.write(a.toPath(), new byte[] {1, 2, 3});
        // Sending returns true when a transfer starts. The request for b comes while a is still in
        // flight and, as the single received file shows, is dropped rather than queued.
        assertTrue(service.onNavigationVoiceInstructionReady(a.getPath()));
        service.onNavigationVoiceInstructionReady(b.getPath()); // skipped: a is still being sent
        run.idle(100);
        service.onNavigationVoiceInstructionReady(a.getPath()); // skipped: a was sent
        run.idle(100);
        // Received files are keyed by the sender's path; three bytes match what was written to a.
        assertEquals(1, SAWatch.files(watch).size());
        assertEquals(3, SAWatch.files(watch).get(a.getPath()).length);
        // With a finished, b is accepted, so only a busy link or an already sent path is refused.
        service.onNavigationVoiceInstructionReady(b.getPath());
        run.idle(100);
        assertTrue(SAWatch.files(watch).containsKey(b.getPath()));
        a.delete();
        b.delete();
    }

    @Test
    public void twoWatchesWhoseConnectTimesShareTheLowBitsBothGetEvents() throws Exception {
        SAPeerAgent second = SAWatch.attach("NavigatorWatch", "peer-2", 4096, "Galaxy Watch5");
        // The first watch's connectionId is read by reflection so the second connect can be timed
        // against it.
        int id = getField(SAWatch.connect(watch, AccessoryProviderService.class), "connectionId");
        // The second watch connects just as the clock's low 8 bits come round to the first one's id.
        while ((System.currentTimeMillis() & 255) != ((id - 1) & 255)) ;
        while ((System.currentTimeMillis() & 255) != id) ;
        // Waiting first for id - 1 and then for id makes the connect start just as the low bits
        // turn over, e.g. with id 7 it waits for a reading ending in 6, then 7. It then lands
        // early in a matching millisecond, not late in one.
        SAWatch.connect(second, AccessoryProviderService.class);
        // A single event through the first registered observer must reach both watches, so the two
        // connections must stay distinct despite the shared low bits.
        app.getAccessoryProviderServiceObserver().get(0).onInstructionReady("Turn left", "200 m", "Main St");
        String instruction = "{\"id\":\"instructionCommand\",\"status\":\"0\",\"data\":\"Turn left\",\"data2\":\"200 m\",\"data3\":\"Main St\"}";
        assertTrue(watchGets(instruction));
        assertTrue(until(() -> SAWatch.received(second, CHANNEL).stream().anyMatch(m -> instruction.equals(new String(m))), 5000));
    }

    @Test
    public void navigationFromMainActivityReachesTheWatchAndTheNotificationStopsIt() throws Exception {
        SAWatch.connect(watch, AccessoryProviderService.class);
        Activity main = run.launch();
        // Launching MainActivity adds a second connection to the watch, through the consumer
        // service.
        assertTrue(SAWatch.connections(watch).get(1) instanceof AccessoryConsumerService.AccessoryConsumerServiceConnection);

        main.findViewById(R.id.start_navigation_button).performClick();
        run.idle(1000);
        // Starting navigation sends the start command, and the notification switches to preview
        // mode with a Stop action.
        assertTrue(watchGets("{\"id\":\"startCommand\",\"status\":\"0\",\"data\":\"google\"}"));
        Notification ongoing = shadowOf(provider.get()).getLastForegroundNotification();
        assertEquals("Preview mode", notificationText());
        assertEquals("Stop", ongoing.actions[0].title.toString());

        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Earlier started activities are drained first so the next one read is the one the Stop
        // action produces.
        ongoing.actions[0].actionIntent.send();
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, stop.getAction());
        // Handing the stop intent to MainActivity as a new intent is what stops navigation and
        // tells the watch.
        run.newIntent(main, stop);
        run.idle(500);
        assertTrue(watchGets("{\"id\":\"stopCommand\",\"status\":\"0\",\"data\":\"false\"}"));
        assertEquals("Connected to \u2022 Galaxy Watch4", notificationText());
        assertNull(shadowOf(provider.get()).getLastForegroundNotification().actions);
    }
}
