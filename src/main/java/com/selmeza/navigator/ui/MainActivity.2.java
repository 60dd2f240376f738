package com.selmeza.navigator.ui;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.SearchRecentSuggestions;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.SparseArray;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Map3rdPartyEngine;
import com.selmeza.navigator.app.Mp3Encoder;
import com.selmeza.navigator.app.Mp3EncoderListener;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.RouteLogger;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.service.AccessoryConsumerService;
import com.selmeza.navigator.service.AccessoryProviderService;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Main screen. Receives location updates, main-activity events from the application and
 * GoogleApiClient connection callbacks. Most setup runs in onCreate, and later callbacks check
 * navigationState before doing work.
 */
public class MainActivity extends AppCompatActivity implements LocationServiceObserver, MainActivityObserver, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private Logger log;

    private boolean isInMultiWindowMode;
    private boolean isResolvingGooglePlayError;

    // Workflow
    private boolean areOpeningHours;
    private boolean isTtsReady;
    private boolean isDirectionsMenuOpened;

    private float routeAverageSpeed;
    private float routeCurrentSpeed;
    private float routeLastCurrentSpeed;

    private int consumerAppZoomLevel;

    private int currentMapMode; // Street, hybrid
    private Intent startIntent;
    private Intent startIntentCopy;
    private RouteLogger routeXmlLogger;

    private SimpleDateFormat timeFormat12;
    private SimpleDateFormat timeFormat24;

    private Typeface robotoBoldCondTypeface;
    private Typeface robotoNormalCondTypeface;
    private Typeface robotoLightCondTypeface;
    private Typeface robotoLightTypeface;

    private RemoteConfig config;

    private SearchRecentSuggestions searchRecentSuggestions;
    private Handler mapDelayedRefreshHandler;
    private Runnable mapDelayedRefreshCallback;

    private Handler mapRefreshHandler;
    private Runnable mapRefreshCallback;

    private Handler backgroundTimerHandler;
    private Runnable backgroundTimerCallback;

    private Handler mapTimerHandler;
    private Runnable mapTimerCallback;

    // RouteV2 point id and text value map
    private Map<Integer, RouteV2.TextValue> wayPointsMap;

    private TextToSpeech ttsEngine;
    private SparseArray<String> utteranceIds;

    private File speechDirectory;
    private MediaPlayer mp3Player;
    private Mp3Encoder mp3Encoder;

    private PendingIntent pendingIntent;

    private boolean isAccessoryConsumerServiceBound;
    private AccessoryConsumerService consumerService;
    private ServiceConnection consumerServiceConnection;

    private boolean isConsumerApplicationStarted;

    private WebView webView;

    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

    private PowerManager powerManager;

    // UI events observers
    private CustomSearchView.CustomSearchViewActionObserver searchViewActionObserver;

    // ####################
    // Google API
    // ####################

    private GoogleApiClient apiClient;
    private PlacesClient placesClient;

    // ####################
    // Maps
    // ####################
    private GoogleMap.SnapshotReadyCallback snapshotListener;
    private Map3rdPartyEngine mapEngine;
    private MapFragment mapView;
    private int mapZoomLevel;
    private int routeVariantIndex;
    private boolean northLock;
    private Marker myPositionMarker;
    private int myPositionIcon;
    private List<Marker> routeMarkers;
    private CustomLocationSource mapLocationSource;
    private CustomLocationSource gearMapLocationSource; // Gear S map location source
    private NavigationState navigationState;

    /**
     * The initial value is stopped. The timers act in both started and paused, but the snapshot
     * and delayed-refresh callbacks act only in started.
     */
    private enum NavigationState {
        stopped,
        started,
        paused
    }

    /**
     * Defaults are assigned in onCreate. showPlaceDetails is not assigned there, so it keeps the
     * field default of false.
     */
    public static class RemoteConfig {
        public RemoteAd[] ads;
        public int googleMapsKeyIndex;
        public boolean routeRecalculation;
        public boolean showPlaceDetails;
        public int streetViewKeyIndex;

        RemoteConfig() {
        }
    }

    public class SoftInputResultReceiver extends ResultReceiver {
        public SoftInputResultReceiver() {
            super(new Handler());
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 3 moves focus to the anchor view. Every other code is ignored.
            if (resultCode == 3) {
                focusableAnchor.requestFocus();
            }
        }
    }

    private SoftInputResultReceiver softInputResultReceiver;

    /**
     * The listener is non-null only between activate and deactivate. Callers of getListener must
     * handle null. The tag is used only in log lines.
     */
    public class CustomLocationSource implements LocationSource {
        private OnLocationChangedListener listener;
        private String tag;

        public CustomLocationSource(String tag) {
            this.tag = tag;
        }

        public OnLocationChangedListener getListener() {
            return listener;
        }

        @Override
        public void activate(OnLocationChangedListener listener) {
            log.info("LocationSource activated for: " + tag);
            this.listener = listener;
        }

        @Override
        public void deactivate() {
            log.info("LocationSource deactivated for: " + tag);
            this.listener = null;
        }
    }

    // ####################
    // Location
    // ####################

    private LocationService locationService;
    private Location lastLocation;
    private boolean isMapViewOpened;

    // Other
    private boolean showTraffic;
    private boolean showStreetView;
    private boolean isStreetViewImageAcquiring;
    private boolean nightMode;
    private boolean isFloatingSubmenuVisible;
    private int detectedActivity;
    private String routeType;
    private String voiceOutput;
    private boolean isGearMapUpdateEnabled;
    private Uri gpxUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content.
        // Requesting them later makes Android throw.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));

        super.onCreate(savedInstanceState);

        // Carries the resolving flag across activity recreation. On a first launch there is no
        // bundle, so it starts false.
        isResolvingGooglePlayError = (savedInstanceState != null) && savedInstanceState.getBoolean("googleApiResolvingState", false);
        log = Logger.getLogger(MainActivity.class);
        log.info("onCreate");

        areOpeningHours = false;
        isFloatingSubmenuVisible = false;
        isConsumerApplicationStarted = false;
        isGearMapUpdateEnabled = true;
        isMapViewOpened = false;
        showTraffic = false;
        showStreetView = false;
        nightMode = false;
        isInMultiWindowMode = false;
        isDirectionsMenuOpened = false;
        routeVariantIndex = 0;
        routeAverageSpeed = 0;
        routeCurrentSpeed = 0;
        routeLastCurrentSpeed = 0;
        voiceOutput = "watch";
        gpxUri = null;
        detectedActivity = DetectedActivity.UNKNOWN;
        currentMapMode = GoogleMap.MAP_TYPE_NORMAL;
        navigationState = NavigationState.stopped;
        myPositionMarker = null;
        myPositionIcon = -1;
        // 10 is only the initial capacity, not a limit on the number of markers.
        routeMarkers = new ArrayList<>(10);

        startIntent = getIntent();
        startIntentCopy = getIntent();

        routeXmlLogger = RouteLogger.getInstance(this);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        Utils.setBluetooth(true);

        timeFormat12 = new SimpleDateFormat("hh:mm a");
        timeFormat24 = new SimpleDateFormat("HH:mm");

        robotoBoldCondTypeface = ResourcesCompat.getFont(this, R.font.roboto_condensed_bold);
        robotoNormalCondTypeface = ResourcesCompat.getFont(this, R.font.roboto_condensed_regular);
        robotoLightCondTypeface = ResourcesCompat.getFont(this, R.font.roboto_condensed_light);
        robotoLightTypeface = ResourcesCompat.getFont(this, R.font.roboto_light);

        config = new RemoteConfig();
        config.routeRecalculation = true;
        config.streetViewKeyIndex = 0;
        config.googleMapsKeyIndex = 0;
        config.ads = null;

        final Navigator application = (Navigator)getApplication();
        application.setMainActivityObserver(this);

        // Initialize the SDK

        ApplicationInfo applicationInfo;
        // If the metadata lookup throws NameNotFoundException, apiKey keeps this initial value and
        // is still passed to Places.initialize.
        String apiKey = "";
        try {
            applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            apiKey = applicationInfo.metaData.getString("com.google.android.geo.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Places.initialize must run before Places.createClient, or the client cannot be created.
        Places.initialize(getApplicationContext(), apiKey);

        // Create a new PlacesClient instance
        placesClient = Places.createClient(this);

        locationService = application.getLocationService();
        locationService.addObserver(this);

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // connect is asynchronous. Results arrive later through onConnected or onConnectionFailed
        // on this activity.
        apiClient.connect();

        mapEngine = Map3rdPartyEngine.getInstance(this);

        routeType = "walking";

        // Responsible for search suggestions storing
        searchRecentSuggestions = new SearchRecentSuggestions(this,
                "com.selmeza.LocationSuggestionsProvider", 1);

        setContentView(R.layout.activity_main);
        mapZoomLevel = Utils.getIntPreference(this, "zoomLevelPreference");
        northLock = Utils.getBoolPreference(this, "northLockPreference", false);

        softInputResultReceiver = new SoftInputResultReceiver();

        searchViewActionObserver = new CustomSearchView.CustomSearchViewActionObserver() {

            @Override
            public void onKeyboardBackKeyPressed() {
            }
        };

        // SharedPreferences holds change listeners weakly, so this field is what keeps the
        // listener alive. Only the zoom and north-lock keys are reloaded; other keys are only
        // logged.
        sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                log.info("onSharedPreferenceChanged: " + key);
                if (key.compareTo("zoomLevelPreference") == 0) {
                    mapZoomLevel = Utils.getIntPreference(MainActivity.this, "zoomLevelPreference");
                    log.info("New zoom level: " + mapZoomLevel);
                } else if (key.compareTo("northLockPreference") == 0) {
                    northLock = Utils.getBoolPreference(MainActivity.this, "northLockPreference", false);
                    log.info("North lock: " + northLock);
                }
            }
        };

        mapLocationSource = new CustomLocationSource("map");
        gearMapLocationSource = new CustomLocationSource("gear");

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        if (analytics != null) {
            analytics.setAnalyticsCollectionEnabled(true);
        }
        // initView runs before the handlers, runnables, TTS engine, WebView and encoder below are
        // created. Those fields are still null while it runs.
        initView(savedInstanceState);

        mapDelayedRefreshHandler = new Handler();
        // Re-applies the last location only while navigation is started. Paused and stopped states
        // ignore the refresh.
        mapDelayedRefreshCallback = new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (navigationState == NavigationState.started) {
                            onLocationUpdated(lastLocation, true);
                        }
                    }
                });
            }
        };

        mapRefreshHandler = new Handler();
        // Clears map state and then replays the connection setup by calling onConnected directly
        // with a null hint.
        mapRefreshCallback = new Runnable() {
            @Override
            public void run() {
                clear(true, true);
                onConnected(null);
            }
        };

        // Background timer to update gear maps image or StreetView bitmap
        backgroundTimerHandler = new Handler();
        // Reschedules itself every 2000 ms even when navigation is stopped. It keeps running until
        // its callbacks are removed from the handler.
        backgroundTimerCallback = new Runnable() {
            @Override
            public void run() {
                log.info("Background timer callback");

                if (navigationState != NavigationState.stopped) {

                    if (showStreetView) {
                        // No new Street View request is made while one is still being acquired or
                        // before any location is known.
                        if (!isStreetViewImageAcquiring && (lastLocation != null)) {
                            // Each consumer zoom step lowers the value by 3. For example, level 10
                            // gives 90 - 30 = 60, and level 0 gives 90.
                            final double zoom = 90 - consumerAppZoomLevel * 3;
                            locationService.getStreetViewImage(new LatLng(lastLocation.
                                    getLatitude(), lastLocation.getLongitude()), lastLocation.
                                    getBearing(), zoom, Navigator.getGearScreenWidth(), Navigator.getGearScreenHeight());
                        }
                        updateDistances();
                    } else {
                        getGearMap(false);
                        updateDistances();
                    }
                }

                backgroundTimerHandler.postDelayed(backgroundTimerCallback, 2000);
            }
        };

        mapTimerHandler = new Handler();

        // Runs every 200 ms, ten times as often as the background timer. With Street View off,
        // both timers call getGearMap and updateDistances.
        mapTimerCallback = new Runnable() {
            @Override
            public void run() {
                log.info("Map timer callback");

                if (navigationState != NavigationState.stopped) {
                    if (!showStreetView) {
                        getGearMap(false);
                        updateDistances();
                    }
                }
                mapTimerHandler.postDelayed(mapTimerCallback, 200);
            }
        };

        wayPointsMap = new HashMap<>();

        utteranceIds = new SparseArray<>();
        // speechDirectory stays null when no external files directory is returned.
        File[] dirs = getExternalFilesDirs(Environment.DIRECTORY_ALARMS);
        if ((dirs != null) && (dirs.length > 0)) {
            speechDirectory = dirs[0];
        }

        String engine = "com.google.android.tts";
        // Initialisation is asynchronous. isTtsReady becomes true only when onInit reports
        // SUCCESS, and nothing here resets it.
        ttsEngine = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                log.info("Tts engine init: " + status);
                if (status == TextToSpeech.SUCCESS) {
                    isTtsReady = true;
                }
            }
        }, engine);

        // Reports the system default engine, which can differ from the engine requested in the
        // constructor.
        String defaultEngine = ttsEngine.getDefaultEngine();
        log.info("Tts engine: " + defaultEngine);

        ttsEngine.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                log.info("onUtteranceCompleted: " + utteranceId);
                // After navigation stops, or when the stored preference selects the samsung
                // engine, finished utterances are not converted.
                if (navigationState == NavigationState.stopped) {
                    return;
                }

                final String storedTtsEngine = Utils.getStringPreference(MainActivity.this, "ttsTypePreference");
                log.info("Stored TTS engine: " + storedTtsEngine);
                if (storedTtsEngine.compareTo("samsung") == 0) {
                    return;
                }

                // If the utterance id is not numeric, -1 is passed to the encoder as the id.
                int id = -1;
                try {
                    id = Integer.valueOf(utteranceId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // The .wav and .mp3 files are named after the utterance id, so the id must be
                // usable as a file name.
                final String fileNameWav = speechDirectory.getAbsolutePath() + "/" + utteranceId + ".wav";
                final String fileNameMp3 = speechDirectory.getAbsolutePath() + "/" + utteranceId + ".mp3";
                if (mp3Encoder != null) {
                    mp3Encoder.encodeToFile(fileNameWav, fileNameMp3, 1, 24, 22050, id);
                }
            }
        });

        try {
            webView = new WebView(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // WebView construction can throw, for example when no WebView provider is available. In
        // that case webView stays null and this setup is skipped.
        if (webView != null) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.clearCache(true);

            // Exposed to page scripts as HtmlViewer. processHtml only logs the HTML it receives.
            class JavaScriptInterface {

                public JavaScriptInterface() {}

                @JavascriptInterface
                @SuppressWarnings("unused")
                public void processHtml(String html) {
                    log.info("js processHtml: " + html);
                }
            }
            webView.addJavascriptInterface(new JavaScriptInterface(), "HtmlViewer");

            final String desktopUserAgentString = "Mozilla/5.0 (Windows NT 6.1; rv:10.0) Gecko/20100101 Firefox/10.0";
            webView.getSettings().setUserAgentString(desktopUserAgentString);
        }

        mp3Player = new MediaPlayer();
        mp3Encoder = new Mp3Encoder();

        mp3Encoder.setEventListener(new Mp3EncoderListener() {
            @Override
            public void onEncodingStarted() {
                log.info("onEncodingStarted:mp3");
            }

            @Override
            public void onEncodingFinished(int id, String resultFile) {
                log.info("onEncodingFinished:mp3");
                // A null or empty result path means nothing is forwarded or recorded.
                if ((resultFile == null) || (resultFile.length() == 0)) {
                    return;
                }
                utteranceIds.put(id, "mp3");

                // Instructions go to accessory observers only when voiceOutput is neither "phone"
                // nor "none". The default set above is "watch".
                if ((voiceOutput.compareTo("phone") != 0) && (voiceOutput.compareTo("none") != 0)) {
                    final Navigator application = (Navigator)getApplication();
                    if (application.getAccessoryProviderServiceObserver() != null) {
                        for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {
                            observer.onNavigationVoiceInstructionReady(resultFile);
                        }
                        // The voice event is logged only when an observer list exists, even if
                        // that list is empty.
                        if (routeXmlLogger != null) {
                            routeXmlLogger.addVoiceEvent(resultFile, String.valueOf(id));
                        }
                    }
                }
            }

            @Override
            public void onEncodingProgress(int progress) {
                log.info("onEncodingProgress:mp3: " + progress);
            }
        });

        snapshotListener = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                log.info("onSnapshotReady");
                // Snapshots are dropped unless navigation is started, including while it is
                // paused.
                if (navigationState != NavigationState.started) {
                    return;
                }

                if (bitmap == null) {
                    return;
                }

                final int width = Navigator.getGearScreenWidth();
                final int height = Navigator.getGearScreenHeight();
                // Scaled to the Gear screen size and sent as JPEG at quality 40. Base64 NO_WRAP
                // keeps the payload on a single line.
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                log.info("width: " + width + ", height: " + height);

                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 40, outStream);
                final byte[] bytes = outStream.toByteArray();
                final String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);

                try {
                    outStream.flush();
                    final Navigator application = (Navigator)getApplication();
                    if (application.getAccessoryProviderServiceObserver() != null) {
                        for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {
                            observer.onMapImageReady(encoded, AccessoryProviderServiceObserver.MapType.mapView);
                        }
                    }
                    outStream.close();
                    scaledBitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(getBaseContext(), AccessoryProviderService.class);

        // From API 26 on, a service started from a pending intent has to be a foreground service.
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and updates its
        // extras.
        if (Build.VERSION.SDK_INT >= 26) {
            pendingIntent = PendingIntent.getForegroundService(getBaseContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(getBaseContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }

        final SharedPreferences sharedPreferences = Utils.getPreference(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        // Connect to the consumer application
        if (getPackageName().contains("com.selmeza.navigator")) {
            consumerServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    AccessoryConsumerService.LocalBinder binder = (AccessoryConsumerService.LocalBinder) service;
                    consumerService = binder.getService();
                    // Peer discovery starts as soon as the binder arrives.
                    consumerService.findPeers();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // After a disconnect consumerService is null, and callers must check before
                    // using it.
                    consumerService = null;
                }
            };
            // Records whether bindService succeeded, not whether the service is connected yet.
            isAccessoryConsumerServiceBound = bindService(new Intent(this, AccessoryConsumerService.class), consumerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A listener registered with an Activity is removed when that activity stops. The token
        // value itself is never logged.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(this, new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        // New FCM registration token received
                        log.info("New token received");
                    }
                });

        log.info("Build flavor: companionTizenGoogleApi");
    }
}
