package com.selmeza.navigator.ui;

import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.MapFragment;
import com.google.gson.Gson;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Mp3Encoder;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.RemoteDataDownloader;
import com.selmeza.navigator.app.RemoteFileDownloader;
import com.selmeza.navigator.app.RouteLogger;
import com.selmeza.navigator.app.Settings;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.push.PushMessagingService;
import com.selmeza.navigator.service.AccessoryConsumerService;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;
import org.apache.log4j.Logger;

public class MainActivity extends AppCompatActivity implements LocationServiceObserver, MainActivityObserver, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    private Logger log;

    private GoogleApiClient apiClient;
    private LocationService locationService;

    private boolean isAccessoryConsumerServiceBound;
    private ServiceConnection consumerServiceConnection;
    private AccessoryConsumerService consumerService;

    private boolean isResolvingGooglePlayError;
    private boolean isLocationServiceAvailable;
    private boolean isMetric;
    private boolean isInMultiWindowMode;

    private boolean isRouteRecalcEnabled;
    private RouteLogger routeXmlLogger;
    private NavigationState navigationState;
    private boolean isMapViewOpened;
    private boolean isUserLeaveHint;
    private boolean hideHint = false;

    private AsyncTask<Object, Void, Void> saveRouteAsyncTask;
    private RemoteConfig config;
    private Mp3Encoder mp3Encoder;

    private Handler mapRefreshHandler;
    private Runnable mapRefreshCallback;
    private Handler mapDelayedRefreshHandler;
    private Runnable mapDelayedRefreshCallback;
    private MapFragment mapView;
    private MapFragment mapViewGear;
    private TextToSpeech ttsEngine;

    public static class RemoteSplash
    {
        RemoteSplash() {}

        public String url;
        public String md5;
    }

    /**
     * Gson builds this from the settings JSON through the no-arg constructor. Fields missing from
     * the JSON keep false, 0 or null.
     */
    public static class RemoteConfig
    {
        RemoteConfig() {}

        public boolean routeRecalculation;
        public RemoteAd[] ads;
        public int streetViewKeyIndex;
        public int googleMapsKeyIndex;
        public boolean showPlaceDetails;
    }

    /**
     * Paused counts as navigating for the exit confirmation but not for the leave hint.
     */
    private enum NavigationState
    {
        stopped,
        started,
        paused
    }

    @Override
    public void onResume()
    {
        super.onResume();

        log.info("onResume");

        //Restore view mode when returning after user leave hint
        if (isUserLeaveHint)
        {
            // The flag is cleared before the view mode is restored, so each leave restores it
            // once. Nothing is restored when navigation is stopped.
            isUserLeaveHint = false;
            if (navigationState != NavigationState.stopped)
            {
                onViewModeChanged(null);
            }
        }

        //Reschedule delayed map refresh
        mapDelayedRefreshHandler.removeCallbacks(mapDelayedRefreshCallback);
        // Removing the pending callback first means repeated resumes leave one refresh queued, 500
        // ms after the latest resume.
        mapDelayedRefreshHandler.postDelayed(mapDelayedRefreshCallback, 500);

        //Read re-calculation state from preference
        isRouteRecalcEnabled = Utils.getBoolPreference(this, "routeRecalcPreference", true);

        //Read unit type from preference
        isMetric = Utils.getBoolPreference(this, "unitTypePreference", true);

        // The analytics flag is reread on every resume and defaults to on.
        Settings.enableGoogleAnal = Utils.getBoolPreference(this, "analyticsPreference", true);

        //Allow notifications
        if (Utils.getBoolPreference(this, "notificationsPreference", true))
        {
            // The general channel is enabled whenever notifications are on. Gear Fit models also
            // get "fit", the listed watch models get "galaxy", and other models get no extra
            // channel.
            PushMessagingService.enable();

            String modelName = Navigator.getModelName();

            if (Utils.isGearFit(modelName))
            {
                PushMessagingService.enable("fit");
            }
            else if (Utils.isGalaxyWatch(modelName)
                    || Utils.isGearSport(modelName)
                    || Utils.isGearS3(modelName)
                    || Utils.isGearS2(modelName))
            {
                PushMessagingService.enable("galaxy");
            }
        }
        else
        {
            // Turning the preference off drops every channel, including the model ones.
            PushMessagingService.disableAll();
        }


        //Load remote options
        String url = "https://www.app-vendor.example/gearnavigator/settings_v3.json";
        RemoteDataDownloader.getRemoteData(url, new RemoteDataDownloader.RemoteDataCallback()
        {
            @Override
            public void onDataReceived(String remoteConfig)
            {
                log.info("onSettingsReceived: " + remoteConfig);

                Gson gson = new Gson();

                try
                {
                    config = gson.fromJson(remoteConfig, RemoteConfig.class);

                    if (locationService != null && config != null)
                    {
                        locationService.setKeyIndexes(config.googleMapsKeyIndex, config.streetViewKeyIndex);
                    }

                    RemoteLocationSuggestionsProvider.setAds(config.ads);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (config == null)
                {
                    // Defaults apply only when no config is held: route recalculation on, place
                    // details off, both key indexes 0 and no ads. A failed parse on a later resume
                    // keeps the config from the earlier resume instead.
                    config = new RemoteConfig();
                    config.routeRecalculation = true;
                    config.showPlaceDetails = false;
                    config.streetViewKeyIndex = 0;
                    config.googleMapsKeyIndex = 0;
                    config.ads = null;
                }

                //Load splash
                final MainActivity self = MainActivity.this;

                // The splash request is queued on this thread's Looper, so it starts only after
                // this settings callback has returned.
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RemoteDataDownloader.getRemoteData("https://www.app-vendor.example/gearnavigator/splash/splash.json", new RemoteDataDownloader.RemoteDataCallback()
                        {
                            @Override
                            public void onDataReceived(String remoteConfig)
                            {
                                // A null or empty splash body still calls loadRemoteSplash(null).
                                // A body that fails to parse calls nothing.
                                if (remoteConfig != null && remoteConfig.length() != 0)
                                {
                                    self.log.info("Splash config: " + remoteConfig);

                                    Gson gson = new Gson();

                                    try
                                    {
                                        final RemoteSplash splash = gson.fromJson(remoteConfig, RemoteSplash.class);

                                        new Handler().post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                loadRemoteSplash(splash);
                                            }
                                        });
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                {
                                    self.log.info("No config for splash file");

                                    loadRemoteSplash(null);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onStart()
    {
        log.info("onStart");

        super.onStart();

        // The name stays set until onDestroy resets it to an empty string.
        Navigator.setCurrentActivity(MainActivity.class.getName());
    }

    @Override
    public void onStop()
    {
        super.onStop();

        log.info("onStop");

        try
        {
            mapView.onStart();

            mapViewGear.onStart();

            mapView.setUserVisibleHint(true);

            mapViewGear.setUserVisibleHint(true);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        log.info("onPause");

        try
        {
            mapView.onResume();

            mapViewGear.onResume();

            mapView.setUserVisibleHint(true);

            mapViewGear.setUserVisibleHint(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        log.info("onDestroy");

        stopMapRefreshTimer();

        if (mapRefreshHandler != null)
        {
            mapRefreshHandler.removeCallbacks(mapRefreshCallback);
        }

        Navigator application = (Navigator) getApplication();

        // The observer is removed first so teardown raises no location callbacks into this
        // activity. Geofences are cleared and the last location is saved before updates stop and
        // the API client disconnects.
        if (locationService != null)
        {
            locationService.removeObserver(this);
            clearGeoFences();
            saveLastLocation();
            stopUpdates();

            apiClient.disconnect();

            isLocationServiceAvailable = false;
        }

        removeVoices();

        stopVoice();

        if (ttsEngine != null)
        {
            ttsEngine.shutdown();
        }

        if (mp3Encoder != null)
        {
            mp3Encoder.close();
        }

        Navigator.setCurrentActivity("");

        boolean canProcessBeKilled = true;

        // Any registered accessory observer keeps the process alive. Each one is told that
        // navigation stopped and then that the app closed.
        if (application.getAccessoryProviderServiceObserver() != null && application.getAccessoryProviderServiceObserver().size() > 0)
        {
            for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver())
            {
                observer.onNavigationStopped(false);
                observer.onClosed();
                canProcessBeKilled = false;
            }
        }

        application.setMainActivityObserver(null);

        // The flag is cleared and the consumer closed before unbinding. The consumer is told
        // whether the process may be killed.
        if (isAccessoryConsumerServiceBound)
        {
            if (consumerService != null)
                consumerService.close(canProcessBeKilled);

            isAccessoryConsumerServiceBound = false;

            if (consumerServiceConnection != null)
                unbindService(consumerServiceConnection);
        }
        else if (!isInMultiWindowMode)
        {
            log.warn("killing process...");

            // This ends the whole process, not just the activity. It is reached only when no
            // consumer service is bound and the activity is not in multi-window mode.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();

        log.info("onUserLeaveHint");

        // While hideHint is set, leaving the app is neither marked nor toasted.
        if (hideHint)
        {
            return;
        }

        // Only started navigation, not paused, marks the leave, so onResume restores the view mode
        // afterwards.
        if (navigationState == NavigationState.started)
        {
            isUserLeaveHint = true;

            Utils.showToast(this, R.string.map_view_not_available, 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        log.info("onSaveInstanceState");

        try
        {
            mapView.onSaveInstanceState(outState);

            mapViewGear.onSaveInstanceState(outState);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The resolution flag is put into the bundle under this key so it is there when the
        // activity is recreated.
        outState.putBoolean("googleApiResolvingState", isResolvingGooglePlayError);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        log.info("onBackPressed");

        // Back closes the first open layer in this order: suggestions, directions menu, map view.
        // After that it cancels a running route save, then asks before leaving active navigation.
        // Only otherwise does it fall through to the default back.
        if (closeSuggestionsList(false))
        {
            //Suggestions list is visible - and go back therein
        }
        else if (closeDirectionsMenu())
        {
            //Directions are visible - and go back therein
        }
        else if (isMapViewOpened)
        {
            closeMapView(true);
            return;
        }
        else if (saveRouteAsyncTask != null && saveRouteAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            // Cancelling consumes this back press; the activity stays open.
            saveRouteAsyncTask.cancel(true);
        }
        else if (navigationState == NavigationState.started || navigationState == NavigationState.paused)
        {
            // Paused navigation also asks for confirmation. Confirming notifies observers, stops
            // the route logger, tears down location and downloads, then finishes.
            showConfirmation(R.string.exit_confirmation, R.string.dialog_exit, R.string.dialog_stay, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Navigator application = (Navigator) getApplication();

                    if (application.getAccessoryProviderServiceObserver() != null)
                    {
                        for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver())
                        {
                            observer.onNavigationStopped(false);
                        }
                    }

                    if (routeXmlLogger != null)
                    {
                        routeXmlLogger.stop();
                    }

                    clearGeoFences();

                    saveLastLocation();

                    stopUpdates();

                    locationService.streetViewImageDownloadCancel();

                    apiClient.disconnect();

                    RemoteDataDownloader.getRemoteFileCancel();

                    RemoteFileDownloader.getRemoteFileCancel();

                    finish();
                }
            }, null);
        }
        else
        {
            // Pending downloads are cancelled before the default back, which may finish the
            // activity.
            if (locationService != null)
            {
                locationService.routeDownloadCancel();
                locationService.placeLocationDownloadCancel();
                locationService.placeDetailsDownloadCancel();
                locationService.placesNearbyDownloadCancel();
            }

            RemoteDataDownloader.getRemoteFileCancel();

            RemoteFileDownloader.getRemoteFileCancel();

            super.onBackPressed();
        }
    }
}
