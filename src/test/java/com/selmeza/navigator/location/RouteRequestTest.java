package com.selmeza.navigator.location;

import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.selmeza.navigator.AppRun;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Route requests of LocationService answered by the local web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RouteRequestTest {

    private static final LatLng FROM = new LatLng(48.1486, 17.1077);
    private static final LatLng TO = new LatLng(48.1586, 17.1277);

    private AppRun run;
    private LocationService service;
    private final AtomicReference<RouteV2> received = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        service = new LocationService(run.app);
        service.addObserver((LocationServiceObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LocationServiceObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRouteReceivingFinished")) {
                        received.set((RouteV2) args[0]);
                    }
                    return null;
                }));
    }

    @After
    public void tearDown() {
        run.close();
    }

    @SuppressWarnings("unchecked")
    private RouteV2 route(LatLng from, LatLng to, LatLng via, String mode, boolean alternatives) throws Exception {
        received.set(null);
        Pair<LatLng, String>[] vias = new Pair[] {via == null ? null : Pair.create(via, "Via")};
        service.getRoute(Pair.create(from, "Start"), Pair.create(to, "End"), vias, mode, true,
                false, false, false, alternatives);
        until(() -> received.get() != null, 10000);
        assertNotNull("no route received", received.get());
        return received.get();
    }

    @Test
    public void walkingAndDrivingRequestsGiveRoutesWithSteps() throws Exception {
        LatLng via = new LatLng(48.1586, 17.1077);
        RouteV2 walk = route(FROM, TO, via, "walking", false);
        assertEquals("OK", walk.getStatus());
        assertEquals("walking", walk.getRouteType());
        assertEquals(1, walk.getRouteVariants().size());
        List<RouteV2.Step> steps = walk.getInstructions(0);
        assertEquals(2, steps.size());
        assertEquals(FROM, steps.get(0).point);
        assertEquals(via, steps.get(1).point);
        assertEquals("walking", steps.get(1).mode);
        assertEquals("turn-right", steps.get(1).maneuver);
        assertTrue(steps.get(0).distanceValue > 1000 && steps.get(0).durationValue > 0);
        assertEquals(1, walk.getWayPoints().size());
        assertNotNull(walk.getWarnings());

        RouteV2 drive = route(FROM, TO, null, "driving", true);
        assertEquals("OK", drive.getStatus());
        assertEquals(2, drive.getRouteVariants().size());
        for (int v = 0; v < 2; v++) {
            assertFalse(drive.getInstructions(v).isEmpty());
            assertEquals("driving", drive.getInstructions(v).get(0).mode);
            assertFalse(drive.getGeoPoints(v).isEmpty());
        }
    }

    @Test
    public void requestTheServiceCannotRouteGivesItsErrorStatus() throws Exception {
        RouteV2 route = route(new LatLng(Double.NaN, Double.NaN), TO, null, "driving", false);
        assertEquals("NOT_FOUND", route.getStatus());
        assertTrue(route.getRouteVariants().isEmpty());
    }
}
