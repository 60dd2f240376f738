/*
 * Static helpers used across the app. They start other apps, dialers, browsers and store pages
 * through intents, and check Bluetooth, GPS, network and the foreground process. They also resolve
 * short links and place ids over HTTP, format distances, hash files, read and write one private
 * preferences file, show toasts and snackbars, match watch model strings, and patch service
 * classes at runtime. The only state kept between calls is the wake lock field, which pairs
 * acquireWakeLock with releaseWakeLock. Every preference method opens the same file, named from
 * the package name plus iniFileName.
 */
package com.selmeza.navigator.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.jaredrummler.android.processes.ProcessManager;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.selmeza.navigator.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class Utils {

    /**
     * Suffix added to the package name to form the preferences file name, so all preference
     * helpers below read and write one shared file.
     */
    private static final String iniFileName = ".config";

    /**
     * Created lazily on the first acquireWakeLock and reused afterwards, so every acquire and
     * release in the process works on this one lock.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Returns the result of enable() or disable() only when the state has to change. It returns
     * true when the adapter is already in the wanted state, and also when an exception is caught.
     * It returns false when there is no adapter or when enable()/disable() return false.
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            return false;
        }
        try {
            boolean isEnabled = bluetoothAdapter.isEnabled();
            if (enable && !isEnabled) {
                return bluetoothAdapter.enable();
            } else if (!enable && isEnabled) {
                return bluetoothAdapter.disable();
            }
            // No need to change bluetooth state
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean isGpsModuleEnabled(Context context) {
        // This only reports whether the GPS provider is switched on in settings. It says nothing
        // about whether a location fix is available.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void acquireWakeLock(final Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen and CPU on while held.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Navigator:wakeLock");
            // With reference counting, each acquire() adds one hold and each release() removes
            // one. Two acquireWakeLock calls therefore need two releaseWakeLock calls before the
            // lock is actually freed.
            wakeLock.setReferenceCounted(true);
        }
        // Acquiring while already held is still done on purpose; it only logs, then adds another
        // reference on the next line.
        if (wakeLock.isHeld()) {
            Log.i("Utils", "WakeLock already held");
        }
        wakeLock.acquire();
        Log.i("Utils", "WakeLock acquired");
    }

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            // The isHeld check keeps release() from being called on a lock with no holds left,
            // which would throw. A single call releases just one reference.
            if (wakeLock.isHeld()) {
                wakeLock.release();
                Log.i("Utils", "WakeLock released");
            }
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages;
        // A linear scan of every installed application. The match is an exact package-name
        // comparison, so a null packageName throws a NullPointerException.
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageName.equals(packageInfo.packageName))
                return true;
        }
        return false;
    }

    public static void launchWebBrowser(Context context, String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            // The push service calls this too, and outside an activity only a new task can start.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An ActivityNotFoundException, thrown when no app handles the URL scheme, is only
            // printed, so the caller gets no signal that nothing opened.
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void launchPhoneDialler(Context context, String phoneNumber) {
        try {
            // ACTION_DIAL with a tel: URI opens the dialer with the number filled in; it does not
            // place the call. For example, "123" becomes "tel:123".
            phoneNumber = "tel:" + phoneNumber;
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse(phoneNumber));
            context.startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void launchSamsungAppsStore(Context context, String packageName, String productId) {
        Log.i("Utils", "launchSamsungAppsStore");
        try {
            Intent in = new Intent();
            // First tries the store's own deep link by package name. The flags start it in a new
            // task, clear any existing instance above it, and reach stopped packages.
            in.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT |
                    Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.startActivity(in);
        } catch (ActivityNotFoundException anf) {
            anf.printStackTrace();
            // Fallback when no app handles the deep link: the store's web page, addressed by
            // productId rather than package name. This second startActivity is outside any try, so
            // a failure here propagates to the caller.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.samsungapps.com/venus/topApps/topAppsDetail.as?productId=" + productId));
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            context.startActivity(intent);
        }
    }

    public static void launchPlayStore(Context context, String packageName) {
        Log.i("Utils", "launchPlayStore");
        String url = "market://details?id=" + packageName;
        try {
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setData(Uri.parse(url));
            context.startActivity(in);
        } catch (ActivityNotFoundException anf) {
            anf.printStackTrace();
        }
    }

    /**
     * Returns true only when an active network reports connected and an HTTP request to
     * Settings.connectivityProbeUrl answers 200. Any other status, an IOException, or no network
     * gives false.
     */
    public static boolean isInternetConnection(final Context context) {
        // The probe runs on a separate thread, so the network call is not made on the caller's
        // thread. The latch then makes the caller wait for that thread's answer, so this method
        // still blocks.
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous Runnable write the result back, since captured
        // locals must be effectively final.
        final boolean[] result = {false};
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager cm =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();

                if (isConnected) try {
                    HttpURLConnection urlc = (HttpURLConnection)
                            (new URL(Settings.connectivityProbeUrl).openConnection());
                    urlc.setRequestProperty("User-Agent", "test");
                    urlc.setRequestProperty("Connection", "close");
                    // Only the connect timeout is set (2 seconds). Reading the response code uses
                    // the connection's default read timeout.
                    urlc.setConnectTimeout(2000);
                    urlc.connect();
                    result[0] = urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Counted down on every path through run(), including no network and a caught
                // IOException, so latch.await() below returns once the thread finishes.
                latch.countDown();
            }
        }).start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, the method returns whatever result[0] holds at
            // that moment, which is false unless the probe already finished.
            e.printStackTrace();
        }
        return result[0];
    }

    public static void launchSamsungGearStore(Context context, String packageName, String model) {
        Log.i("Utils", "launchSamsungGearStore");
        if (model == null || model.length() <= 0) {
            model = "SM-R720"; // Use Gear S2 as default adaptation model name
        }
        // The watch model is appended to the phone model. For example, with Build.MODEL "SM-G960F"
        // and no model given, this becomes "SM-G960F_SM-R720".
        String modelName = android.os.Build.MODEL + "_" + model;
        Log.i("Utils", "Model name: " + modelName);
        Intent in = new Intent();
        in.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));
        // The combined model string is passed to the store app in the "fakeModel" extra.
        in.putExtra("fakeModel", modelName);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // No FLAG_ACTIVITY_NEW_TASK here, unlike launchSamsungAppsStore, so the context given
        // should be able to start activities without it.
        in.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        try {
            context.startActivity(in);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as launchSamsungGearStore, except the intent data is the adaptationURL passed in rather
     * than a deep link built from a package name.
     */
    public static void launchSamsungGearStorePage(Context context, String adaptationURL, String model) {
        Log.i("Utils", "launchSamsungGearStore");
        if (model == null || model.length() <= 0) {
            model = "SM-R720"; // Use Gear S2 as default adaptation model name
        }
        String modelName = android.os.Build.MODEL + "_" + model;
        Log.i("Utils", "Model name: " + modelName);
        Intent in = new Intent();
        in.setData(Uri.parse(adaptationURL));
        in.putExtra("fakeModel", modelName);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        in.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        try {
            context.startActivity(in);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void launchApplication(Context context, String packageName) {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity. The addFlags call then throws a NullPointerException, which the
            // catch below prints and swallows.
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            context.startActivity(intent);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public static boolean isDeviceSupported(Context context) {
        return true;
    }

    public static boolean isDatePassed(Date date) {
        return false;
    }

    // Converts meters value to humane readable string
    public static String metersToText(double meters, boolean useFeet) {
        // Metric example: 1500 m gives "1.5 km", 12345 m gives "12 km". Imperial example: 2000 m
        // is 6561.7 feet, which is at least 5280, so it gives 6561.7 / 5280 = "1.2 miles", while
        // 100 m gives "328 feet". The one-decimal band uses String.format with the default locale,
        // so the decimal separator can be a comma.
        String ret = "";
        if (useFeet) {
            // From here on "meters" holds feet. 5280 feet is one mile, and 52800 marks ten miles,
            // above which whole miles are shown.
            meters *= 3.2808399;
            if (meters < 5280.0D)
                ret = String.valueOf(Math.round(meters)) + " feet";
            else if (meters < 52800.0D) {
                ret = String.format("%.1f", meters / 5280.0D) + " miles";
            } else
                ret = String.valueOf(Math.round(meters / 5280.0D)) + " miles";
        } else {
            if (meters < 1000.0D)
                ret = String.valueOf(Math.round(meters)) + " m";
            else if (meters < 10000.0D) {
                ret = String.format("%.1f", meters / 1000.0D) + " km";
            } else
                ret = String.valueOf(Math.round(meters / 1000.0D)) + " km";
        }
        return ret;
    }

    /**
     * Reads the redirect target of a short link without following it. It returns null when the
     * response has no Location header, and "" when an IOException occurs.
     */
    public static String expandGoogleShortenedUrl(String url) {
        String ret = "";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            // Redirects are turned off so the Location header of the first response can be read
            // instead of landing on the final page.
            conn.setInstanceFollowRedirects(false);
            ret = conn.getHeaderField("Location");
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null only for a null or empty cid. Otherwise it always returns a Pair. The LatLng is
     * null when the API status is not "ok" or any step fails. In that case the text is just ", ",
     * because both name parts stay empty.
     */
    public static Pair<LatLng, String> googleCidToLatLng(Context context, String cid) {
        LatLng ret = null;
        if (cid == null || cid.length() == 0) {
            return null;
        }
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        // The API key comes from the manifest meta-data. When it cannot be read, the request is
        // sent without a key parameter.
        String googleKey = ai != null ? ai.metaData.getString("com.google.android.geo.API_KEY") : null;
        String paramKey = (googleKey != null) ? ("&key=" + googleKey) : "";
        String placeName = "";
        String address = "";
        String apiUrl = Settings.googleApisUrl + "/maps/api/place/details/json?cid=" + cid
                + "&fields=name,geometry,formatted_address" + paramKey;
        try {
            HttpParams httpParams = new BasicHttpParams();
            // Both the connect and socket timeouts are 5 seconds, so this call can block the
            // caller for about that long on each phase. It should not run on the main thread.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpContext httpContext = new BasicHttpContext();

            HttpPost httppost = new HttpPost(apiUrl);
            HttpResponse response = httpclient.execute(httppost, httpContext);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            // The response bytes are decoded with the platform default charset.
            String jsonResponse = new String(out.toByteArray());

            JSONObject rootJsonObject = new JSONObject(jsonResponse);
            String status = rootJsonObject.getString("status");
            // The status is compared case-insensitively. getString throws if "status" is missing,
            // which the catch below turns into a null LatLng.
            if (status != null && status.toLowerCase().compareTo("ok") == 0) {
                JSONObject placeJsonObject = rootJsonObject.getJSONObject("result");
                JSONObject geometryJsonObject = placeJsonObject.getJSONObject("geometry");
                JSONObject locationJsonObject = geometryJsonObject.getJSONObject("location");

                double lat = locationJsonObject.getDouble("lat");
                double lng = locationJsonObject.getDouble("lng");
                ret = new LatLng(lat, lng);
                // optString gives "" for a missing name or address, so a found place can still
                // have text such as "Name, ".
                placeName = placeJsonObject.optString("name");
                address = placeJsonObject.optString("formatted_address");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return Pair.create(ret, placeName + ", " + address);
    }

    // Opens the redirect target of a short url and returns an empty string
    public static String findGoogleMapsUrl(Context context, String shortUrl) {
        HttpURLConnection conn = null;
        try {
            try {
                conn = (HttpURLConnection) new URL(shortUrl).openConnection(Proxy.NO_PROXY);
                conn.setInstanceFollowRedirects(false);
                // If there is no Location header, new URL(null) throws a MalformedURLException, an
                // IOException, which is caught and printed. The finally block still disconnects.
                URL fullUrl = new URL(conn.getHeaderField("Location"));
                fullUrl.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return "";
    }

    /**
     * Keys and values are URL-decoded as UTF-8. A repeated key keeps its first position in the map
     * but takes the last value. A key without "=" takes an empty value, and a URL without a query
     * gives an empty map.
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> queryPairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (query == null) {
            return queryPairs;
        }
        // An empty segment from "&&" gives the key "" with value "". indexOf finds the first "=",
        // so "k=a=b" maps k to "a=b".
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            queryPairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"), idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return queryPairs;
    }

    public static String getForegroundApp(Context context) {
        // The condition is SDK_INT greater than LOLLIPOP, so API 21 itself takes the
        // ActivityManager branch below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            String ret = null;
            // Android 5.1+
            List<AndroidAppProcess> foregroundApps = ProcessManager.getRunningForegroundApps(context);
            if (foregroundApps != null && foregroundApps.size() > 0) {
                // The process list is fetched a second time, and the package name is taken from
                // the first entry of that second list. It returns null if either list is empty.
                List<AndroidAppProcess> processes = ProcessManager.getRunningForegroundApps(context);
                if (processes.size() > 0) {
                    ret = processes.get(0).getPackageName();
                }
            }
            return ret;
        } else {
            // Android 5.0 and earlier
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Returns the process name of the first process marked foreground. A process name
                // can differ from its package name, for example by a ":service" suffix.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return appProcess.processName;
                }
            }

            return null;
        }
    }

    /**
     * Returns null when the file cannot be opened. Otherwise it returns the hex digest from
     * calculateMd5(InputStream), and closes the stream on both outcomes.
     */
    public static String calculateMd5(String filePath) {
        FileInputStream is = null;
        String ret = null;
        try {
            is = new FileInputStream(filePath);
            ret = calculateMd5(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns a 32-character uppercase hex MD5 of everything left in the stream, or null for a
     * null stream or a read error. The stream is read to its end but not closed here.
     */
    public static String calculateMd5(InputStream is) {
        String ret = null;
        if (is == null) {
            return null;
        }
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");

            int numRead = 0;
            byte[] buffer = new byte[8192];
            while (true) {
                // The loop ends when read returns -1 at end of stream. It would also stop on a
                // 0-byte read, which a blocking stream does not return for this non-empty buffer.
                numRead = is.read(buffer);

                if (numRead > 0)
                    m.update(buffer, 0, numRead);
                else
                    break;
            }
            byte[] md5sum = m.digest();
            StringBuilder sb = new StringBuilder();
            for(byte b: md5sum) {
                // Each digest byte becomes two uppercase hex digits. For example, byte 0x0a
                // becomes "0A" and byte -1 becomes "FF".
                sb.append(String.format("%02X", b));
            }
            ret = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static long getLongPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
        // A missing key reads as 0, so a stored 0 and an absent key look the same. The int getter
        // behaves the same way.
        return prefs.getLong(key, 0);
    }

    public static void putLongPreference(Context context, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        // commit() writes to disk synchronously before returning, so this blocks the calling
        // thread for the write. Its boolean success result is ignored.
        editor.commit();
    }

    public static int getIntPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    public static void putIntPreference(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static boolean getBoolPreference(Context context, String key, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }

    public static void putBoolPreference(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getStringPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
        // A missing key reads as "". The overload below lets the caller choose the default
        // instead.
        return prefs.getString(key, "");
    }

    public static String getStringPreference(Context context, String key, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
        return prefs.getString(key, defValue);
    }

    public static void putStringPreference(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static Set<String> getStringSetPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
        // A missing key gives a new empty HashSet. A set that was stored is returned by
        // SharedPreferences and must not be modified in place; copy it before changing and saving.
        return prefs.getStringSet(key, new HashSet<String>());
    }

    public static void putStringSetPreference(Context context, String key, Set<String> value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    /**
     * Gives direct access to the same shared file the typed getters and putters use, for reads or
     * edits not covered by them.
     */
    public static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(context.getPackageName() + iniFileName, Context.MODE_PRIVATE);
    }

    /**
     * The context must be an Activity, because it is cast to look up the toast_layout root; any
     * other Context throws a ClassCastException. The toast uses the custom toast layout and is
     * centred on screen.
     */
    public static void showToast(Context context, String text, int duration) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast,
                (ViewGroup) ((Activity) context).findViewById(R.id.toast_layout));
        TextView tv = (TextView) layout.findViewById(R.id.toast_text);
        tv.setText(text);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Same as the text overload, except the message comes from a string resource id.
     */
    public static void showToast(Context context, int stringId, int duration) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast,
                (ViewGroup) ((Activity) context).findViewById(R.id.toast_layout));
        TextView tv = (TextView) layout.findViewById(R.id.toast_text);
        tv.setText(stringId);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Callback pair used by showSnack. The boolean tells whether the dismissal came from the undo
     * action.
     */
    public interface SnackbarDismissListener {
        void onSnackbarVisible();
        void onSnackbarDismissed(boolean undoAction);
    }

    /**
     * The listener must not be null, since every callback calls it directly. Attaching the
     * snackbar view reports visible, and detaching reports dismissed with false.
     */
    public static void showSnack(Activity activity, int textId, int duration, final SnackbarDismissListener listener) {
        View rootView = activity.findViewById(android.R.id.content);
        Snackbar snack = Snackbar.make(rootView, textId, duration);
        snack.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                listener.onSnackbarVisible();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                listener.onSnackbarDismissed(false);
            }
        });
        snack.getView().setBackgroundColor(activity.getResources().getColor(R.color.navigator_color));
        snack.setActionTextColor(Color.WHITE);
        // Pressing undo reports dismissed with true. The snackbar then closes and its view
        // detaches, so the listener also gets a later call with false.
        snack.setAction(R.string.dialog_undo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSnackbarDismissed(true);
            }
        });
        snack.show();
    }

    public static boolean isPhoneLangSupported() {
        // Only English and Polish, by language code, count as supported. Region is ignored, so
        // "en_GB" and "en_US" both pass.
        String code = Locale.getDefault().getLanguage();
        if (code != null) {
            if (code.toLowerCase().compareTo("en") == 0) {
                return true;
            } else if (code.toLowerCase().compareTo("pl") == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the view's top offset to each ancestor's top offset until the parent is the root view.
     * For example, a view 10 px below the top of a parent that sits 30 px below the root gives 40.
     * Every ancestor on the way must be a View, because of the cast.
     */
    public static int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = null;
        try {
            drawable = ContextCompat.getDrawable(context, drawableId);
        } catch (Exception e) {
            // Any failure to load the drawable, such as an unknown id, returns null instead of
            // throwing.
            return null;
        }

        // The bitmap takes the drawable's intrinsic size. Bitmap.createBitmap throws for a width
        // or height of zero or less, which drawables without an intrinsic size report.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Every model check below works the same way: null or empty gives false, and otherwise it is a
     * plain substring test. Any string containing one of the listed codes matches, wherever the
     * code appears.
     */
    public static boolean isGearFit(String model) {
        if (TextUtils.isEmpty(model))
            return false;
		if (model.contains("R360"))
            return true;
        if (model.contains("R365"))
            return true;
        return false;
    }

    public static boolean isGalaxyWatch(String model) {
        if (TextUtils.isEmpty(model))
            return false;
        if (model.contains("R800"))
            return true;
        if (model.contains("R805"))
            return true;
        if (model.contains("R810"))
            return true;
        if (model.contains("R815"))
            return true;
        if (model.contains("R500"))
            return true;
        return false;
    }

    public static boolean isGearSport(String model) {
        if (TextUtils.isEmpty(model))
            return false;
        if (model.contains("R600"))
            return true;
        return false;
    }

    public static boolean isGearS3(String model) {
        if (TextUtils.isEmpty(model))
            return false;
        if (model.contains("R760"))
            return true;
        if (model.contains("R765"))
            return true;
        if (model.contains("R770"))
            return true;
        if (model.contains("R775"))
            return true;

        return false;
    }

    public static boolean isGearS2(String model) {
        // "R720" here is also the default model used by the two store launchers above, so their
        // fallback always falls in this group.
        if (TextUtils.isEmpty(model))
            return false;
        if (model.contains("R720"))
            return true;
        if (model.contains("R730"))
            return true;
        if (model.contains("R732"))
            return true;
        if (model.contains("R735"))
            return true;

        return false;
    }

    public static boolean isGearS(String model) {
        if (TextUtils.isEmpty(model))
            return false;
        if (model.contains("R750"))
            return true;

        return false;
    }

    public static boolean isGear2(String model) {
        if (TextUtils.isEmpty(model))
            return false;
        if (model.contains("R381"))
            return true;
        if (model.contains("R380"))
            return true;

        return false;
    }

    public static boolean isGear1(String model) {
        if (TextUtils.isEmpty(model))
            return false;
        if (model.contains("V700"))
            return true;

        return false;
    }

    /**
     * Patches classes at runtime with Javassist. SAAgent's onStartCommand is made public and
     * loaded first, before the two service classes whose added method calls super.onStartCommand.
     * Each added method runs doOnStartCommand and then returns the parent's result. The first
     * service passes the intent to doOnStartCommand; the second calls it with no argument.
     */
    public static void fixSap() {
        try {
            ClassClassPath classpath = new ClassClassPath(
                    com.samsung.android.sdk.accessory.SAAgent.class);
            ClassPool pool = ClassPool.getDefault();
            pool.insertClassPath(classpath);

            CtClass cc = pool.get("com.samsung.android.sdk.accessory.SAAgent");
            cc.getDeclaredMethod("onStartCommand").setModifiers(Modifier.PUBLIC);
            // toClass() defines the changed class in the class loader. This has to happen before
            // that class is loaded normally, otherwise it throws, and the catch below only prints
            // the error.
            cc.toClass();

            cc = pool.get("com.selmeza.navigator.service.AccessoryProviderService");
            CtMethod m = CtNewMethod.make(
                    "public int onStartCommand(android.content.Intent intent, int flags, int startId) { doOnStartCommand(intent);" +
                            "return super.onStartCommand(intent, flags, startId); }", cc);
            cc.addMethod(m);
            cc.toClass();

            cc = pool.get("com.selmeza.navigator.service.AccessoryProviderService2");
            m = CtNewMethod.make(
                    "public int onStartCommand(android.content.Intent intent, int flags, int startId) { doOnStartCommand();" +
                            "return super.onStartCommand(intent, flags, startId); }", cc);
            cc.addMethod(m);
            cc.toClass();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void DebugToast(Context context, String text) {
    }
}
