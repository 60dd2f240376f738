/*
 * Feeds MainActivity the intents other apps send and checks where each ends up. geo: and
 * gearnavigator: links set the destination, shared map links are expanded and followed, and GPX
 * files become a drawn route. A running activity gets intents through hand(), which first checks
 * that the manifest resolves them to MainActivity; run.start covers an app started by the intent.
 * StationGeocoder replaces geocoding, shorten() serves redirects from a local HTTP or HTTPS
 * server, and selfSigned() supplies its TLS. Activity and map fields are read by reflection.
 */
package com.selmeza.navigator.ui;

import static com.selmeza.navigator.AppRun.text;
import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.RouteV2;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What other apps hand the main screen: geo: and gearnavigator: links, shared map links and GPX files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingLinksTest.StationGeocoder.class)
public class IncomingLinksTest {
    /**
     * A three-point track named Loop, used by both GPX tests.
     */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Loop</name><trkseg>"
            + "<trkpt lat=\"48.1486\" lon=\"17.1077\"/><trkpt lat=\"48.15\" lon=\"17.11\"/><trkpt lat=\"48.152\" lon=\"17.115\"/>"
            + "</trkseg></trk></gpx>";

    /** Geocoding for every Geocoder (the app makes one per search): one place by name, no reverse. */
    @Implements(Geocoder.class)
    public static class StationGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Reverse lookup returns nothing, so no coordinate is ever turned into an address.
            return List.of();
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // The listener form answers at once with the blocking form's result.
            listener.onGeocode(getFromLocationName(name, max));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address a = new Address(Locale.UK);
            a.setAddressLine(0, "Hlavna stanica, Predstanicne namestie, Bratislava");
            a.setLatitude(48.1589);
            a.setLongitude(17.1067);
            // Only this exact name finds the place. The geo test's query holds a line break, so
            // its marker lands only if the app turns that break into a comma before geocoding.
            return name.equals("Hlavna stanica,Bratislava") ? List.of(a) : List.of();
        }
    }

    private AppRun run;
    /**
     * Kept in a field so tearDown can stop it; null when a test starts no shortener.
     */
    private HttpServer shortener;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        if (shortener != null) {
            shortener.stop(0);
        }
        run.close();
    }

    MainActivity launched() throws InterruptedException {
        MainActivity a = (MainActivity) run.launch();
        // Settling for a second lets start-up work finish before a test hands the activity
        // intents.
        run.settle(1000);
        return a;
    }

    static String query(Activity a, int id) {
        return ((CustomSearchView) a.findViewById(id)).getQuery().toString();
    }

    static List<?> drawn(Activity a, String what) {
        // Reads the activity's map field reflectively, then the named list field on it, such as
        // markers or polylines.
        return getField(getField(a, "map"), what);
    }

    /** Android's part for a running singleTask activity: resolve the intent to it, then onNewIntent. */
    void hand(MainActivity a, Intent intent) throws InterruptedException {
        // Resolving first makes the test fail when the manifest has no matching filter, even
        // though newIntent would deliver the intent anyway.
        assertEquals(MainActivity.class.getName(),
                run.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        run.newIntent(a, intent);
        run.settle(500);
    }

    /** A link shortener on 127.0.0.1 (HTTPS with a TLS context) sending every link to target. */
    String shorten(String target, SSLContext tls) throws Exception {
        // Port 0 lets the system choose a free port, read back below to build the returned link.
        InetSocketAddress local = new InetSocketAddress("127.0.0.1", 0);
        shortener = tls == null ? HttpServer.create(local, 0) : HttpsServer.create(local, 0);
        if (tls != null) {
            ((HttpsServer) shortener).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        shortener.createContext("/", x -> {
            x.getResponseHeaders().add("Location", target);
            // Every path answers 302 with target as Location and, with length -1, no body, so
            // following the link lands on target.
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        shortener.start();
        // The /s1 path is arbitrary since the handler is registered at the root.
        return (tls == null ? "http" : "https") + "://127.0.0.1:" + shortener.getAddress().getPort() + "/s1";
    }

    /** A TLS context serving and trusting its own self-signed certificate for 127.0.0.1. */
    static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("tls", ".p12");
        // Deleting the temp file leaves a fresh name at which keytool creates the keystore.
        store.delete();
        // The IP subject alternative name lets the certificate pass hostname checks for the
        // loopback address. The process gets up to 60 s to finish.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storepass", "secret", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
                .inheritIO().start().waitFor(60, TimeUnit.SECONDS);
        KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // One key store serves as both key and trust source, so a client using this context trusts
        // the server's own certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    @Test
    public void geoSearchAndNavigatorLinkSetDestination_pendingAdShownOnce() throws Exception {
        MainActivity a = launched();
        Utils.putStringPreference(a, "adUrlPreference", "http://127.0.0.1:1/ad.html");

        hand(a, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode("Hlavna stanica\nBratislava"))));
        // Geocoding completes asynchronously, so the test polls up to 15 s for the end marker.
        until(() -> getField(a, "endMarker") != null, 15000);
        assertEquals("Hlavna stanica, Predstanicne namestie, Bratislava", query(a, R.id.to_search_view));
        assertEquals(new LatLng(48.1589, 17.1067), ((Marker) getField(a, "endMarker")).getPosition());

        // The ad a push stored is shown with the next intent, once.
        Intent ad = shadowOf(a).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/ad.html", ad.getStringExtra("infoUrlIntent"));
        assertEquals(a.getString(R.string.menu_apps_for_you), ad.getStringExtra("infoTitleIntent"));
        hand(a, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Hlavna")));
        assertNull(shadowOf(a).getNextStartedActivity());

        // The JSON's lat, lng and name set the destination directly, since StationGeocoder would
        // find nothing for that name.
        hand(a, new Intent(Intent.ACTION_VIEW,
                Uri.parse("gearnavigator:" + Uri.encode("{\"lat\":48.1683,\"lng\":17.0858,\"name\":\"Kamzik\"}"))));
        assertEquals("Kamzik", query(a, R.id.to_search_view));
        assertEquals(new LatLng(48.1683, 17.0858), ((Marker) getField(a, "endMarker")).getPosition());
    }

    @Test
    public void sharedPlaceLinkIsExpandedAndItsPlaceBecomesDestination() throws Exception {
        MainActivity a = launched();
        String place = "https://www.google.com/maps/place/Bratislavsky+hrad/@48.1423,17.0999,17z/data=!4m5!3m4!1s0x0:0x1!8m2!3d48.1423!4d17.1";
        SSLContext tls = selfSigned();
        WebView web = (WebView) getField(a, "webView");
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Swapping the default socket factory lets HttpsURLConnection trust the self-signed
        // shortener; finally restores it for later tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            hand(a, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                    "Bratislavsky hrad\nBratislava\n" + shorten(place, tls)));
            until(() -> shadowOf(web).getLastLoadedUrl() != null, 15000);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
        // The page opens in the hidden WebView, which loads nothing here: play the page's end.
        assertEquals(place, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, place);
        // The destination text joins the shared lines before the link with a comma. The marker
        // takes the link's 3d and 4d values, 17.1, rather than the @ map centre, 17.0999.
        assertEquals("Bratislavsky hrad, Bratislava", query(a, R.id.to_search_view));
        assertEquals(new LatLng(48.1423, 17.1), ((Marker) getField(a, "endMarker")).getPosition());
    }

    @Test
    public void openedGpxFileBecomesRouteWithItsScript() throws Exception {
        MainActivity a = launched();
        File gpx = new File(a.getFilesDir(), "loop.gpx");
        Files.writeString(gpx.toPath(), GPX);
        hand(a, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml"));
        assertEquals("gpx", getField(a, "routeType"));
        assertEquals(3, ((RouteV2) getField(a, "route")).getRouteVariant(0).getGeoPoints().size());
        assertFalse(drawn(a, "polylines").isEmpty());
        // With no waypoints the ends are labelled by the first and last coordinates at four
        // decimals.
        assertEquals("(48.1486, 17.1077)", query(a, R.id.from_search_view));
        assertEquals("(48.1520, 17.1150)", query(a, R.id.to_search_view));
        // The script shows the track's name and its length in the metric units set.
        assertEquals("Loop", text(a.findViewById(R.id.destination_text)));
        // Two legs of about 230 m and 430 m add up to the 663 m shown.
        assertEquals("663 m", text(a.findViewById(R.id.distance_text)));
    }

    @Test
    public void appStartedBySharedDirectionsLinkFindsTheRoute() throws Exception {
        // The start path takes http links too (onNewIntent only https).
        String link = shorten("https://www.google.com/maps/dir/48.1486,17.1077/48.16,17.13/data=!4m2!4m1!3e1", null);
        // setClassName makes the share explicit, and run.start starts the app with it instead of
        // handing it to a running activity.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Route\n" + link).setClassName(run.app, MainActivity.class.getName());
        MainActivity a = (MainActivity) run.start(share);
        until(() -> getField(a, "route") != null, 15000);
        assertEquals("48.1486,17.1077", query(a, R.id.from_search_view));
        assertEquals("48.16,17.13", query(a, R.id.to_search_view));
        // Both ends keep the link's raw lat,lng text, and this link gives the route type
        // bicycling.
        assertEquals("bicycling", getField(a, "routeType"));
        assertFalse(drawn(a, "polylines").isEmpty());
    }

    @Test
    public void appStartedBySharedGpxFileReadsIt() throws Exception {
        File gpx = new File(run.app.getFilesDir(), "loop.gpx");
        Files.writeString(gpx.toPath(), GPX);
        // Here the file arrives as a share stream with the GPX type rather than as a view intent's
        // data.
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gpx)).setClassName(run.app, MainActivity.class.getName());
        MainActivity a = (MainActivity) run.start(share);
        run.settle(1000);
        assertEquals("gpx", getField(a, "routeType"));
        assertFalse(drawn(a, "polylines").isEmpty());
    }

    @Test
    public void malformedLinksChangeNothing() throws Exception {
        MainActivity a = launched();
        // The marker count after start-up is the baseline, so only markers added by the links
        // would change it.
        int markers = drawn(a, "markers").size();
        hand(a, new Intent(Intent.ACTION_VIEW, Uri.parse("gearnavigator:{lat:48.1")));
        hand(a, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q")));
        // Shared text without a link (only links are taken), and an explicit share without a type.
        hand(a, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hlavna stanica"));
        // The untyped share goes straight to run.newIntent, because hand() would fail its resolve
        // check for an intent with no type.
        run.newIntent(a, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://127.0.0.1:1/x"));
        run.settle(500);
        assertEquals("", query(a, R.id.to_search_view));
        assertEquals(markers, drawn(a, "markers").size());
        assertEquals(0, drawn(a, "polylines").size());
    }
}
