package com.selmeza.navigator.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.service.AccessoryProviderService;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Fixes and geofences go, as in MainActivity, through its PendingIntent to AccessoryProviderService,
 * which hands them to the LocationService of the Navigator application and on to its observers.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private AppRun run;
    private ServiceController<AccessoryProviderService> provider;
    private LocationService service;
    private PendingIntent pendingIntent;
    private GoogleApiClient client;
    /** Last call per observer method: its arguments. */
    private final Map<String, Object[]> calls = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        Navigator app = (Navigator) run.app; // the manifest's application, its onCreate run
        provider = Robolectric.buildService(AccessoryProviderService.class).create();
        service = app.getLocationService();
        service.addObserver((LocationServiceObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LocationServiceObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("equals")) return proxy == args[0];
                    calls.put(method.getName(), args);
                    return null;
                }));
        client = new GoogleApiClient.Builder(app).addApi(LocationServices.API).build();
        client.connect();
        run.idle(100);
        service.setGoogleApiClient(client, null);
        pendingIntent = PendingIntent.getForegroundService(app, 0, new Intent(app, AccessoryProviderService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @After
    public void tearDown() {
        provider.destroy();
        run.close();
    }

    /** A new fix, and each start of the provider service it caused, as the framework makes it. */
    private void feed(double lat, double lng) {
        calls.clear();
        run.setLocation(lat, lng);
        run.idle(100);
        for (Intent i; (i = shadowOf(run.app).getNextStartedService()) != null; )
            provider.withIntent(i).startCommand(0, 1);
    }

    @Test
    public void navigatorFromManifestGivesFedFixesToObservers() {
        service.startUpdates(pendingIntent);
        feed(48.2, 17.2);
        Location location = (Location) calls.get("onLocationUpdated")[0];
        assertEquals(48.2, location.getLatitude(), 1e-9);
        assertEquals(17.2, location.getLongitude(), 1e-9);

        service.stopUpdates(pendingIntent);
        feed(48.3, 17.3);
        assertFalse(calls.containsKey("onLocationUpdated"));
    }

    @Test
    public void geofenceOfAStepFiresOnEnterAndExit() {
        RouteV2.Step turn = new RouteV2.Step(new LatLng(48.15, 17.11));
        RouteV2.Step waypoint = new RouteV2.Step(new LatLng(48.16, 17.12));
        waypoint.maneuver = "waypoint";
        RouteV2.Step end = new RouteV2.Step(new LatLng(48.17, 17.13));
        Map<String, android.util.Pair<RouteV2.Step, RouteV2.Step>> fences =
                service.createGeoFences(pendingIntent, Arrays.asList(turn, waypoint, end), null);
        assertEquals(waypoint, fences.get("48.15:17.11").second);
        assertNull(fences.get("w:48.16:17.12").second);
        assertNull(fences.get("48.17:17.13").second);

        feed(48.1501, 17.1101);
        List<?> triggered = (List<?>) calls.get("onNewInstructions")[0];
        assertEquals("48.15:17.11", ((Geofence) triggered.get(0)).getRequestId());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, calls.get("onNewInstructions")[1]);
        feed(48.1486, 17.1077);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, calls.get("onNewInstructions")[1]);

        service.removeGeoFences(Arrays.asList("48.15:17.11"), null);
        feed(48.15, 17.11);
        assertFalse(calls.containsKey("onNewInstructions"));
    }

    /** Lookups still answer while Play services are disconnected or unavailable, as a caller waits for them. */
    @Test
    public void lookupsAnswerWithoutPlayServices() {
        Location[] got = new Location[1];
        service.getCurrentLocation(location -> got[0] = location);
        run.idle(100);
        FusedLocationProviderClient.servicesStatus = ConnectionResult.SERVICE_UPDATING;
        try {
            got[0] = null;
            service.getCurrentLocation(location -> got[0] = location);
            run.idle(100);
        } finally {
            FusedLocationProviderClient.servicesStatus = ConnectionResult.SUCCESS;
        }
        assertEquals(48.1486, got[0].getLatitude(), 1e-9); // the last fix
        assertEquals(17.1077, got[0].getLongitude(), 1e-9);

        client.disconnect();
        service.getPlaceDetails("id", "Castle", "Bratislava", "tourist_attraction", "", false);
        assertTrue(calls.containsKey("onPlaceLocationReceivingFinished"));
        assertNull(calls.get("onPlaceLocationReceivingFinished")[0]);
    }
}
