package com.selmeza.navigator.ui;

/**
 * Callbacks for a wearable device link: connection state, the remote application's start, stop and
 * visibility, zoom requests, screen info, and view and theme changes.
 */
public interface MainActivityObserver
{
    public enum ViewMode
    {
        viewModeMap,
        viewModeStreetView,
    }

    public enum ThemeMode
    {
        themeModeYellow,
        themeModeNight,     // night mode
    }

    // these commands are from/should be in sync with the device application
    public enum Commands
    {
        streetViewCommand,              // sent to switch the view mode
        startApplicationCommand,        // sent when the application is started
        stopApplicationCommand,         // sent when the application is stopped
        screenInfoCommand,              // screen parameters
        themeInfoCommand,               // sent when the theme changes, with parameters
        mapZoomInCommand,               // sent when zooming in
        mapZoomOutCommand,              // sent when zooming out
        appVisibilityCommand,           // sent when the visibility of the application changes
        mapCommand,                     // for moving to the map view mode
        mapDataSentCommand              // for sending whole map data json
    }

    /**
     * name identifies the device whose connection changed.
     */
    void onWearableDeviceConnected(String name);
    void onWearableDeviceDisconnected(String name);

    void onConsumerApplicationStarted();
    void onConsumerApplicationStopped();
    void onConsumerApplicationVisibilityChanged(boolean visible);

    void onMapZoomIn();
    void onMapZoomOut();
    /**
     * shape and size are passed on as plain ints, without conversion here.
     */
    void onScreenInfoReceived(int shape, int size);

    void onViewModeChanged(ViewMode mode);
    void onThemeModeChanged(ThemeMode mode);
}
