package com.selmeza.navigator.app;

public class Settings {

    public static final boolean debugMode = false;
    public static final boolean placesViaWebService = false;
    public static final boolean useFallbackGpsPosition = true;
    public static final boolean locationTestMode = false;
    public static final boolean useTimeBomb = false;

    public static final int httpRequestTimeOut = 5;
    public static final int fetchPhotoRequestTimeOut = 3;
    public static final int locationAddressSearchTimeOutInSec = 10;

    public static final double outOfRouteToleranceInMeters = 30;
    public static final float locationGeoFenceRadius = 20.0f;
    public static final double instructionShowDistanceInMeters = 50;
    /**
     * At 200 ms the map refreshes 5 times per second; the background interval of 2000 ms refreshes
     * it every 2 seconds.
     */
    public static final int mapRefreshTimerIntervalInMs = 200;
    public static final int mapBgRefreshTimerIntervalInMs = 2000;
    public static final int consumerMapMaxZoomLevel = 10;
    /**
     * 25 * 1000 = 25000 meters, which is 25 km.
     */
    public static final int placesSearchRadius = 25 * 1000;	//in meters

    public static final int refreshRateInSeconds = 3;

    /**
     * The addresses of the web services are not final, so a run or test can point the app at a
     * server on this machine. googleApisUrl is the scheme and host the Google web service paths
     * are appended to.
     */
    public static String remoteSettingsUrl = "https://www.app-vendor.example/gearnavigator/settings_v3.json";
    public static String remoteSplashUrl = "https://www.app-vendor.example/gearnavigator/splash/splash.json";
    public static String googleApisUrl = "https://maps.googleapis.com";
    public static String addonsCatalogUrl = "https://www.addons-host.example/catalog/addons_v3.json";
    public static String connectivityProbeUrl = "http://www.google.com/";

    /**
     * Unlike the other settings apart from the addresses above, this one is not final and can be
     * changed at runtime.
     */
    public static boolean enableGoogleAnal = true;

    public static final int mp3EncoderBitrate = 24;
    public static final int mp3EncoderChannels = 1;
    /**
     * Mono at 22050 Hz.
     */
    public static final int mp3EncoderSampleRate = 22050;
}
