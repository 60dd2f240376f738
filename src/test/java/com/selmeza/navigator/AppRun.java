package com.selmeza.navigator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.samsung.android.sdk.accessory.SAWatch;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.service.AccessoryConsumerService;
import com.selmeza.navigator.service.AccessoryProviderService;
import com.selmeza.navigator.service.NotificationsManager;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.WebServices;

/**
 * Plays Android's part for a run of the app under Robolectric: the local web stand-in with the
 * settings pointed at it, granted permissions, a GPS fix, the binding of the watch consumer
 * service, and the start from the launcher entry.
 */
public class AppRun {

    public final Application app = RuntimeEnvironment.getApplication();
    public final WebServices web;

    public AppRun() throws IOException {
        web = WebServices.start();
        web.pointSettingsHere();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setLocation(48.1486, 17.1077);
        AccessoryConsumerService consumer = Robolectric.buildService(AccessoryConsumerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AccessoryConsumerService.class), consumer.onBind(new Intent()));
    }

    /** A new GPS fix, as the location provider would report it. */
    public void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).simulateLocation(location);
    }

    /** Starts the launcher activity, lets the splash run, and follows to the activity it opens. */
    public Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity splash = start(launcher);
        idle(3500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? splash : start(next);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle(500);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run for the given time, and work posted by other threads arrive. */
    public void idle(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < millis; t += 100) {
            main.idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits, the clock running, until work of other threads (downloads, route searches) is in. */
    public void settle(long millis) throws InterruptedException {
        until(() -> false, millis);
    }

    /**
     * Waits in real time, the main looper idling, until done holds, at most millis; whether it holds.
     * done is asked before each 50 ms and once after the last.
     */
    public static boolean until(BooleanSupplier done, long millis) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean(); t += 50) {
            if (t >= millis) {
                return false;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** Hands the intent to the running activity, as Android does to a single-task one, then idles 500 ms. */
    public void newIntent(Activity activity, Intent intent) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        idle(500);
    }

    /** Idles 300 ms, handing each start of the provider service (by location and geofence PendingIntents) to it. */
    public void pump(ServiceController<AccessoryProviderService> provider) {
        for (int i = 0; i < 3; i++) {
            idle(100);
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                if (s.getComponent().getClassName().equals(AccessoryProviderService.class.getName())) {
                    provider.withIntent(s).startCommand(0, 0);
                }
            }
        }
    }

    /** The text a TextView shows. */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text of the latest toast (the app's layout), or null if none was shown. */
    public static String toast() {
        return ShadowToast.getLatestToast() == null ? null : text(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text));
    }

    public void close() {
        // The app's downloaders run one at a time: one left running would refuse the next test's,
        // so the background work ends first.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 4 && i < 200; i++) {
            try {
                settle(50);
            } catch (InterruptedException e) {
                break;
            }
            quiet = pool.getActiveCount() == 0 ? quiet + 1 : 0;
        }
        web.stop();
        SAWatch.reset();
        // What a watch and the provider service leave in the process's statics, as a new process has it.
        NotificationsManager.destroyNotification(app);
        Navigator.setGearScreenWidth(320);
        Navigator.setGearScreenHeight(320);
        Navigator.setSamsungTtsGearSupport(false);
        Navigator.setModelName("");
        Navigator.setClientVersion("");
        Navigator.setCurrentActivity(null);
    }
}
