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

    public static final String remoteSettingsUrl = "http://www.navsettings.example/gearnavigator/settings_v3.json";
    public static final String remoteSplashUrl = "http://www.navsettings.example/gearnavigator/splash/splash.json";

    /**
     * Unlike the other settings, this one is not final and can be changed at runtime.
     */
    public static boolean enableGoogleAnal = true;

    public static final int mp3EncoderBitrate = 24;
    public static final int mp3EncoderChannels = 1;
    /**
     * Mono at 22050 Hz.
     */
    public static final int mp3EncoderSampleRate = 22050;
}
