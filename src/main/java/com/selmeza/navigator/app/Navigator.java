/*
 * Application subclass that holds process-wide state. Static values are set by other components:
 * gear screen size, TTS support, model name, client version, autocomplete session token and
 * current activity name. Instance state is reached through the application object: a lazily built
 * LocationService, accessory provider observers, one main activity observer, and closed and
 * multi-window flags. attachBaseContext installs MultiDex before onCreate runs. onCreate must run
 * before the location and analytics methods, since it stores the static context they read, and
 * before the observer methods, since it creates their list.
 */
package com.selmeza.navigator.app;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;
import com.selmeza.navigator.ui.MainActivityObserver;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;

public class Navigator extends Application {

    private static final String logTag = "Navigator";

    /**
     * Null until setCurrentActivity is first called.
     */
    private static String currentActivity;

    // Log stuff
    private LogConfigurator logConfigurator;

    // Current samsung gear screen witdh/height (in px)
    private static int gearScreenWidth = 320;
    /**
     * Width and height both start at 320 px until the static setters replace them.
     */
    private static int gearScreenHeight = 320;

    // Samsung gear TTS init status
    private static boolean isSamsungTtsSupported = false;

    // Application location object
    private LocationService locationService;

    // Registered accessory provider service observers
    private List<AccessoryProviderServiceObserver> accessoryProviderServiceObserverList;
    /**
     * Holds a single observer; each call to setMainActivityObserver replaces the previous one.
     */
    private MainActivityObserver mainActivityObserver;

    private static String modelName = "";
    private static String clientVersion = "";
    /**
     * Null until setSessionToken stores a token.
     */
    private static AutocompleteSessionToken sessionToken;

    /**
     * Application context captured in onCreate; getLocationService and logSessionAnalyticsData
     * read it.
     */
    private static Context context;

    private boolean accessoryProviderClosed;
    private boolean accessoryConsumerClosed;
    private boolean isInMultiWindowMode;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        accessoryProviderServiceObserverList = new ArrayList<>();
        // Analytics stays on when the preference was never saved, because true is the default.
        // logSessionAnalyticsData checks this flag on every call.
        Settings.enableGoogleAnal = Utils.getBoolPreference(this, "analyticsPreference", true);
        configureLogger();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs before onCreate so that classes in secondary dex files can load; an exception here
        // is printed and startup continues.
        try {
            MultiDex.install(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the location service, creates if needed
     * @return location service
     */
    public LocationService getLocationService() {
        // Built on first request with the application context and reused afterwards. After
        // releaseLocationService clears it, the next call builds a new instance.
        if(locationService == null) {
            locationService = new LocationService(context);
        }
        return locationService;
    }

    /**
     * Releases location service handler
     */
    public void releaseLocationService() {
        // Only drops the reference; this method stops or closes nothing on the service.
        locationService = null;
    }


    /**
     * Registers an accessory provider service observer if it is not registered yet
     * @param accessoryProviderServiceObserver observer to register
     */
    public void addAccessoryProviderServiceObserver(AccessoryProviderServiceObserver accessoryProviderServiceObserver) {

        // indexOf compares with equals, so an observer already present is not added a second time;
        // the list keeps registration order.
        if(accessoryProviderServiceObserverList.indexOf(accessoryProviderServiceObserver) == -1)
            accessoryProviderServiceObserverList.add(accessoryProviderServiceObserver);
    }

    public void removeAccessoryProviderServiceObserver(AccessoryProviderServiceObserver accessoryProviderServiceObserver) {

        // The presence check makes removing an unregistered observer a no-op.
        if (accessoryProviderServiceObserverList.indexOf(accessoryProviderServiceObserver) != -1)
            accessoryProviderServiceObserverList.remove(accessoryProviderServiceObserver);
    }

    /**
     * Get list of all registered services
     * @return list
     */
    public List<AccessoryProviderServiceObserver> getAccessoryProviderServiceObserver() {
        // Returns the live list itself, so any change the caller makes alters the registry.
        return accessoryProviderServiceObserverList;
    }

    public void setMainActivityObserver(MainActivityObserver mainActivityObserver) {

        this.mainActivityObserver = mainActivityObserver;
    }

    public MainActivityObserver getMainActivityObserver() {
        return this.mainActivityObserver;
    }

    public static void setCurrentActivity(String className) {

        currentActivity = className;

    }

    public static String getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Get and set method for gear screen width
     * @return gearScreenWidth
     */

    public static int getGearScreenWidth() {
        return gearScreenWidth;
    }



    public static void setGearScreenWidth(int width) {
        gearScreenWidth = width;
    }

    /**
     * get and set method for height
     * @return gearScreenHeight
     */
    public static int getGearScreenHeight() {
        return gearScreenHeight;
    }

    public static void setGearScreenHeight(int height) {
        gearScreenHeight = height;

    }

    public static void setSamsungTtsGearSupport(boolean isSupported) {
        isSamsungTtsSupported = isSupported;
    }

    public static boolean getSamsungTtsGearSupport() {
        return isSamsungTtsSupported;
    }

    public static void setModelName(String model) {
        modelName = model;
    }

    public static String getModelName() {
        return modelName;
    }

    public static void setClientVersion(String version) {
        clientVersion = version;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static void setSessionToken(AutocompleteSessionToken token) {
        sessionToken = token;
    }

    public static AutocompleteSessionToken getSessionToken() {
        return sessionToken;
    }

    public static void logSessionAnalyticsData(String tokenName, String tokenValue, long tokenCreationTimestamp) {

        // Returns without touching Firebase when analytics was turned off by the preference read
        // in onCreate.
        if (!Settings.enableGoogleAnal) {
            return;
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        if (firebaseAnalytics != null) {
            // get formatted timestamp
            DateFormat df = DateFormat.getDateTimeInstance();
            // The timestamp is read as milliseconds since the epoch, as Date expects, and
            // formatted in the default locale's date-time style.
            Date tsDate = new Date(tokenCreationTimestamp);

            String tsStr = df.format(tsDate);

            // Sends the token name, value and formatted time as string parameters under these
            // keys.
            Bundle params = new Bundle();
            params.putString("token_name", tokenName);
            params.putString("token_value", tokenValue);
            params.putString("token_timestamp", tsStr);

            firebaseAnalytics.logEvent("navigator_companion_cost", params);
        }
    }

    /**
     * Plain flags with no logic; both are false until a setter changes them.
     */
    public boolean isAccessoryProviderClosed() { return accessoryProviderClosed; }
    public boolean isAccessoryConsumerClosed() { return accessoryConsumerClosed; }

    public void setAccessoryProviderClosed(boolean accessoryProviderClosed) { this.accessoryProviderClosed = accessoryProviderClosed; }
    public void setAccessoryConsumerClosed(boolean accessoryConsumerClosed) { this.accessoryConsumerClosed = accessoryConsumerClosed; }

    public void setInMultiWindowMode(boolean isInMultiWindowMode) {
        this.isInMultiWindowMode = isInMultiWindowMode;
    }

    public boolean isInMultiWindowMode() {
        return isInMultiWindowMode;
    }

    /**
     * Configures basic logger
     */
    private void configureLogger() {
        // setup log4j
        logConfigurator = new LogConfigurator();
        // Logs at DEBUG level and above go only to logcat, since the file appender is switched
        // off.
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setUseFileAppender(false);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.configure();
    }
}
