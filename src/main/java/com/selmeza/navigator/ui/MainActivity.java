package com.selmeza.navigator.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.SearchRecentSuggestions;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;
import com.codebutchery.androidgpx.data.GPXDocument;
import com.codebutchery.androidgpx.xml.GpxParser;
import com.easyandroidanimations.library.ShakeAnimation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Map3rdPartyEngine;
import com.selmeza.navigator.app.Mp3Encoder;
import com.selmeza.navigator.app.Mp3EncoderListener;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.RemoteDataDownloader;
import com.selmeza.navigator.app.RemoteFileDownloader;
import com.selmeza.navigator.app.RouteLogger;
import com.selmeza.navigator.app.Settings;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2.Step;
import com.selmeza.navigator.location.RouteV2.TextValue;
import com.selmeza.navigator.location.RouteV2.Transit;
import com.selmeza.navigator.location.RouteV2.Variant;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.push.PushMessagingService;
import com.selmeza.navigator.service.AccessoryConsumerService;
import com.selmeza.navigator.service.AccessoryProviderService;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;
import com.selmeza.navigator.service.NotificationsManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Main screen: a map with route search fields, navigation buttons, bottom sheets for maneuvers and
 * place details, and a second map for the gear screen. It receives location-service and activity
 * events through the interfaces it implements.
 */
public class MainActivity extends AppCompatActivity implements LocationServiceObserver, MainActivityObserver,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{

	/**
	 * Permission request codes; each must stay unique so a result can be matched to the request
	 * that raised it.
	 */
	private static final int permissionLocationUpdates = 7700;
	private static final int permissionLocationSet = 7701;
	private static final int permissionPhone = 7800;
	private static final int permissionStorage = 7900;
	private static final int permissionStorageOnStart = 7901;
	private static final int permissionStorageOnGpx = 7902;
	private static final int permissionLocationSetAndStorage = 7999;

    private static final int ACT_MAP_ACTIVITY_REQUEST_CODE = 9905;

    private static final int LOC_UPDATE_PERMISSION_REQUEST_CODE = 7700;
    private static final int NEARBY_PERMISSION_REQUEST_CODE = 7701;

    private static final String[] appPackageNames = new String[]{"com.skype.raider"};
    private static final String googleApiResolvingState = "googleApiResolvingState";
    /**
     * Kept in the 99xx range, apart from the 77xx to 79xx permission codes, so the two sets never
     * collide.
     */
    private static final int googlePlayErrorRequest = 9900;
    private static final int locationErrorRequest = 9901;
    private static final int gpsModuleErrorRequest = 9902;
    private static final int favouriteRouteRequest = 9904;
    private static final int mapViewRequest = 9905;
    private static final int scriptViewRequest = 9906;

    /**
     * Applied to the search bar background when the view loses focus, so the drawable drops back
     * to its default state.
     */
    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] FOCUSED_STATE_SET = {android.R.attr.state_focused};
	private static final int mapViewZoomLevel = 13;

	/**
	 * Map zoom is on a power-of-two scale, so level 16 shows the map 2^3 = 8 times larger than the
	 * level 13 used for the main map.
	 */
	private static final int mapViewGearZoomLevel = 16;


	/**
	 * Which input a search result fills: the start, one of three waypoints, or the end.
	 *
	 * The constant names double as view tags on the search fields and as the request key passed to
	 * locationService, so renaming one changes both.
	 *
	 * Selects which point field a location result fills. Constant names must match the strings
	 * passed as the "mode" extra.
	 *
	 * Each search view's tag must be exactly one of these names: the voice button handler calls
	 * SearchFor.valueOf on the tag, which throws on any other string or on null.
	 */
	private enum SearchFor {
        startPoint,
        wayPoint1,
        wayPoint2,
        wayPoint3,
        endPoint
        }

        /**
         * The initial value is stopped. The timers act in both started and paused, but the snapshot
         * and delayed-refresh callbacks act only in started.
         *
         * Navigation state decides which options menu is inflated and whether an activity result
         * restores the start intent.
         *
         * Paused counts as navigating for the exit confirmation but not for the leave hint.
         *
         * Navigation state decides whether a location permission grant restarts updates.
         *
         * Only started lets location updates through. Stopped and paused both drop them.
         *
         * Both started and paused count as active navigation when a route result arrives.
         */
        private enum NavigationState {
        stopped,
        started,
        paused
    }

	/**
	 * Fields keep Java defaults until filled: indexes 0, flags false and ads null, so readers must
	 * allow for a null ads array.
	 *
	 * Gson builds this from the settings JSON through the no-arg constructor. Fields missing from
	 * the JSON keep false, 0 or null.
	 *
	 * Defaults are assigned in onCreate. showPlaceDetails is not assigned there, so it keeps the
	 * field default of false.
	 *
	 * Settings read as a whole. While config is null, route recalculation stays off, because the
	 * recalculation branch requires config to be non-null.
	 */
	public static class RemoteConfig {
		public int googleMapsKeyIndex;
		public int streetViewKeyIndex;
		public boolean routeRecalculation;
		public boolean showPlaceDetails;
		public RemoteAd[] ads;

		/**
		 * Package-private, so instances are only created inside this package.
		 */
		RemoteConfig() {}
	}


	/**
	 * Plain first-in, first-out queue of pending tasks. ArrayDeque has no locking, so the queue
	 * must only be touched from one thread.
	 */
	public static class TaskQueue {

		private Queue<Runnable> tasks = new ArrayDeque<>();

		/**
		 * ArrayDeque is unbounded, so this returns true for any non-null task; a null task throws
		 * NullPointerException.
		 */
		public boolean add(Runnable runnable) {
			return tasks.offer(runnable);
		}

		/**
		 * Takes the head task without running it and returns null when the queue is empty.
		 */
		public Runnable remove() {
			return tasks.poll();
		}

		/**
		 * Runs at most one task per call, the oldest, and does nothing on an empty queue. The task
		 * is taken off before it runs, so one that throws is not run again.
		 */
		public void run() {
			final Runnable runnable = tasks.poll();
			if (runnable != null) {
				runnable.run();
			}
		}

		public void cancel() {
			tasks.clear();
		}

		private boolean isEmpty() {
			return tasks.isEmpty();
		}

		private int size() {
			return tasks.size();
		}
	}

	public class SoftInputResultReceiver extends ResultReceiver {

		public SoftInputResultReceiver() {
			// new Handler() binds to the looper of the thread that builds this receiver, so it
			// must be created on a thread with a Looper, normally the main thread, and results
			// arrive on that thread.
			super(new Handler());
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// once the soft keyboard is hidden, move focus back to the anchor view
			if (resultCode == InputMethodManager.RESULT_HIDDEN) {
				focusableAnchor.requestFocus();
			}
		}
	}

	/**
	 * Map location source whose listener exists only between activate and deactivate; the tag only
	 * labels the log lines.
	 */
	public class CustomLocationSource implements LocationSource
	{
		private String tag;
		private OnLocationChangedListener listener;

		public CustomLocationSource (String aTag) {
			this.tag = aTag;
		}

		/**
		 * Null before activate and after deactivate, so callers must check it before passing on a
		 * location.
		 */
		public OnLocationChangedListener getListener() {
			return listener;
		}

		@Override
		public void activate(OnLocationChangedListener aListener) {
			log.info("LocationSource activated for: " + tag);
			this.listener = aListener;
		}

		@Override
		public void deactivate() {
			log.info("LocationSource deactivated for: " + tag);
			this.listener = null;
		}

	}
	
	/**
	 * Result of calculateDistanceLeft. -1 in any field means it was not computed. -2 in the
	 * distances means the location is off the path or the index is outside the route.
	 *
	 * A value of -1 in any field means "unknown". Callers copy only non-negative values into their
	 * running state, so the last known value stays in place when a calculation fails.
	 */
	public static class Distance {
    	public double stepDistanceLeft;
    	public double totalDistanceLeft;
    	public int stepPathIndex;
    	public int totalPathIndex;
    	public int stepNumber;

		public Distance() {
			stepDistanceLeft = -1;
			totalDistanceLeft = -1;
			stepPathIndex = -1;
			totalPathIndex = -1;
			stepNumber = -1;
		}
	}

    /**
     * Filled by Gson from the JSON carried in a navigator-scheme link.
     */
    public static class NavigatorSchemeConfig {
        public double lat;
        public double lng;
        public String name;

        NavigatorSchemeConfig() {}
    }

    /**
     * Entry of config.ads. type ("fit" or "galaxy") selects which watch models see the ad. store
     * ("play" or "galaxy") decides the installed-app check and whether url is used.
     */
    public static class RemoteAd {
        public String icon;
        public String id;
        public String name;
        public String store;
        public String text;
        public String type;
        public String url;

        RemoteAd() {
        }
    }

    /**
     * The splash image is downloaded again only when the stored file's MD5 differs from `md5`.
     */
    public static class RemoteSplash {
        public String url;
        public String md5;

        RemoteSplash() {}
    }

    /**
     * Called once the text field's translation animation ends.
     */
    public interface SearchViewAnimationObserver {
        void onAnimationFinished();
    }



	private int routePreviousStepNumber;
	private int bottomSheetPlaceLastState;
	private float bottomSheetPlaceSlideValue;
	private float animationFraction;
	private boolean showTraffic;
	private boolean showStreetView;
	private Mp3Encoder mp3Encoder;
	private MediaPlayer voicePlayer;
	private CameraPosition defaultCameraPosition;
	private File speechDirectory;
	private TextToSpeech ttsEngine;
	private boolean isTtsReady;
	private ImageButton bottomSheetPlacePhoneButton;
	private ImageButton bottomSheetPlaceWebButton;
	private boolean hideHint;
	private String maneuver;
	private String instruction;
	private String voiceOutput;
	private String arriveTime;
	private String mapTappedAddress;
	private int instructionStepNumber;
	private int routeStepNumber;
	private int myPositionIcon;
	private List<List<Polyline>> routePolylines;
	private List<Polyline> gearRoutePolylines;
	private List<Marker> routeMarkers;
	private Marker startMarker;
	private Marker endMarker;
	private Marker waypoint1Marker;
	private Marker waypoint2Marker;
	private Marker waypoint3Marker;
	private Marker mapTappedMarker;
	private LatLng mapTappedLatLng;
	/**
	 * Keyed by waypoint index. An index with no entry causes one waypoint marker to be cleared
	 * when a new route is sought.
	 */
	private Map<Integer, RouteV2.TextValue> wayPointsMap;
	private Uri gpxUri;
	private SearchRecentSuggestions searchRecentSuggestions;
	private ViewPager scriptPager;
	private AccessoryConsumerService consumerService;
	private ServiceConnection consumerServiceConnection;
	private float sumSpeed;
	/**
	 * "gpx" is the only route type that clearing a route switches back to "walking".
	 */
	private String routeType = "walking";
	private double routeTotalDistanceLeftPrev;
	private double geoFenceLatitude;
	private Map<String, Pair<RouteV2.Step, RouteV2.Step>> geoFencesMap;
	private boolean isStreetViewImageAcquiring;
	private boolean isInGeofence;
	/**
	 * Selects which route variant is measured, drawn and logged.
	 */
	private int routeVariantIndex;
	private long durationCalculationCounter;
	private long locationUpdatesCounter;
	/**
	 * Maps a step number to the file extension of its synthesized utterance.
	 */
	private SparseArray<String> utteranceIds;
	private boolean isPausedByPhoneCall;
	private boolean areOpeningHours;
	private boolean isGettingAddressForStartPoint;

	private boolean isResolvingGooglePlayError;
	private boolean isLocationServiceAvailable;
	private boolean isBgRefreshTimerStarted;
	private boolean isUserLeaveHint;
	private boolean isMapRefreshTimerStarted;
	private boolean northLock;
	private int currentMapMode;
	private int consumerAppZoomLevel;
	private int detectedActivity;

	private boolean isMapViewOpened;
	private boolean isGearMapUpdateEnabled;

	private float routeCurrentSpeed;
	private float routeAverageSpeed;
	private double routeTotalDistanceLeft;
	private double routeStepDistanceLeft;
	private float previousBearing;
	private float routeLastCurrentSpeed;

    private double geoFenceLongitude;

    private RouteV2 route;
	private RouteLogger routeXmlLogger;

	private boolean isInMultiWindowMode;
    /**
     * Chooses between metric and imperial units in formatDistance and formatSpeed.
     */
    private boolean isMetric;

    private double routeStepDistance;
	private double routeTotalDistance;

	private boolean isConsumerApplicationStarted;
    private boolean isRouteSaved;
	/**
	 * SimpleDateFormat keeps parsing and formatting state in the instance, so each formatter must
	 * be used from one thread at a time.
	 */
	private SimpleDateFormat timeFormat12;
	private SimpleDateFormat timeFormat24;
	private Typeface robotoLightCondTypeface;
	private Typeface robotoBoldCondTypeface;
	private Typeface robotoNormalCondTypeface;
	private Typeface robotoLightTypeface;

	private GoogleMap map;
    private GoogleMap gearMap;
    private Map3rdPartyEngine mapEngine;
    private GoogleApiClient apiClient;
    private LocationService locationService;
    private Location oldLocation;
    private Location lastLocation;
    private PlacesClient placesClient;
	private TaskQueue taskQueue;

	private SearchFor searchFor = SearchFor.startPoint;

	private boolean isAccessoryConsumerServiceBound;

	private int mapZoomLevel;
	private boolean isRouteRecalculation;
    private Intent startIntent;
    private Intent startIntentCopy;
    private PendingIntent pendingIntent;
    private boolean isFreePreview;

    private BottomSheetBehavior bottomSheetPlaceDetailsBehavior;
    private BottomSheetBehavior bottomSheetScriptBehavior;
    private CustomLocationSource mapLocationSource;
    private CustomLocationSource gearMapLocationSource;
    private MapFragment mapView;
	private MapFragment mapViewGear;
    private SoftInputResultReceiver softInputResultReceiver;
    private View focusableAnchor;
	private NavigationState navigationState = NavigationState.stopped;

    private Logger log;
    private RemoteConfig config;

    private WebView webView;
    private GoogleMap.SnapshotReadyCallback snapshotListener;
    /**
     * The Runnable is kept next to its Handler because removeCallbacks matches by instance; a new
     * Runnable would not cancel one already posted.
     */
    private Handler mapRefreshHandler;
    private Runnable mapRefreshCallback;
    private Handler mapDelayedRefreshHandler;
    private Runnable mapDelayedRefreshCallback;
    private boolean isRouteRecalcEnabled;
    private boolean nightMode;
    private Handler backgroundTimerHandler;
    private Runnable backgroundTimerCallback;
    private PowerManager powerManager;

    private boolean isDirectionsMenuOpened;
    private boolean isFloatingSubmenuVisible;

    private Handler mapTimerHandler;
    private Runnable mapTimerCallback;

    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;
    private CustomSearchView.CustomSearchViewActionObserver searchViewActionObserver;

    private RelativeLayout mapViewContainer;
	private CustomSearchView toSearchView;
	private CustomSearchView focusedSearchView;
	private BottomNavigationView bottomNavigationView;
	private FloatingActionButton startButton;
	private SearchManager searchManager;
	private RelativeLayout maneuverPanel;
	private boolean maneuverPanelToShow;
	private BottomSheetBehavior bottomSheetManeuversBehavior;
	private CircularProgressIndicator progressBar;

	private FloatingActionButton myLocationButton;
	private FloatingActionButton trafficButton;
	private Marker myPositionMarker;
	private FloatingActionButton directionsButton;
	private FloatingActionButton directionsBikeButton;
	private FloatingActionButton directionsDrivingButton;
	private FloatingActionButton directionsTransitButton;
	private FloatingActionButton mapTypeButton;
	private FloatingActionButton directionsWalkingButton;
	private FloatingActionButton resumeButton;

	private FloatingActionButton pauseButton;

	private FloatingActionButton stopButton;
	private boolean isUrlFound;

    private CustomSearchView fromSearchView;
    private CustomSearchView wayPoint1SearchView;
    private CustomSearchView wayPoint2SearchView;
    private CustomSearchView wayPoint3SearchView;

    private AsyncTask<Object, Void, Void> saveRouteAsyncTask;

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
        isResolvingGooglePlayError = (savedInstanceState != null) && savedInstanceState.getBoolean(googleApiResolvingState, false);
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
                LocationSuggestionsProvider.authority, LocationSuggestionsProvider.mode);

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

                backgroundTimerHandler.postDelayed(backgroundTimerCallback, Settings.mapBgRefreshTimerIntervalInMs);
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
                mapTimerHandler.postDelayed(mapTimerCallback, Settings.mapRefreshTimerIntervalInMs);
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
                    mp3Encoder.encodeToFile(fileNameWav, fileNameMp3, Settings.mp3EncoderChannels, Settings.mp3EncoderBitrate, Settings.mp3EncoderSampleRate, id);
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

        voicePlayer = new MediaPlayer();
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

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        log.info("onActivityResult: " + requestCode + ", " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result clears hideHint, whichever request it answers.
        hideHint = false;
        if (requestCode == googlePlayErrorRequest) {
            finish();
        } else if (requestCode == locationErrorRequest) {
            // This result clears isResolvingGooglePlayError; on success the client connects only
            // if it is neither connecting nor connected, and any other result ends the activity.
            isResolvingGooglePlayError = false;
            if (resultCode == RESULT_OK) {
                if (!apiClient.isConnecting() && !apiClient.isConnected()) {
                    apiClient.connect();
                }
            } else {
                finish();
            }
        } else if (requestCode == gpsModuleErrorRequest) {
            if (resultCode == RESULT_CANCELED) {
                Utils.showToast(this, R.string.gps_not_enabled, Toast.LENGTH_LONG);
                View view = findViewById(android.R.id.content);
                new ShakeAnimation(view).setNumOfShakes(1).setDuration(25).animate();
            }

            // Only when navigation is stopped is the saved start intent restored and a map refresh
            // scheduled 2000 ms later; the copy is nulled so it is used once.
            if (navigationState == NavigationState.stopped) {
                startIntent = startIntentCopy;
                startIntentCopy = null;
                mapRefreshHandler.postDelayed(mapRefreshCallback, 2000);
            }
        } else if (requestCode == favouriteRouteRequest) {
            if (resultCode == RESULT_OK) {
                final String selectedRoute = data.getStringExtra("selectedRouteExtraIntent");
                log.info("Selected route: " + selectedRoute);

                if (selectedRoute != null && selectedRoute.length() > 0) {
                    showConfirmation(R.string.clear_route, R.string.dialog_clear, R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    // Posting lets the progress indicator appear before the
                                    // clearing and deserialization run on the main thread; the
                                    // indicator is hidden even when deserialization returns null.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            clear(true, true);
                                            RouteV2 storedRoute = RouteV2.deserialize(MainActivity.this, selectedRoute);
                                            if (storedRoute != null) {
                                                doHandleStoredRoute(storedRoute);
                                                onRouteReceivingFinished(storedRoute);
                                            }
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }, null);
                }
            }
        } else if (requestCode == ACT_MAP_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getBundleExtra("selectedPlaceExtraIntent");
                if (bundle != null) {
                    LocationService.PlaceDetails place = bundle.getParcelable("selectedPlaceBundle");
                    if (place != null) {
                        // A single picked place goes through the same path as a nearby search,
                        // wrapped in a one-element list.
                        ArrayList<LocationService.PlaceDetails> places = new ArrayList<>(1);
                        places.add(place);
                        onPlacesNearbyReceivingFinished(places, "");
                    }
                }
            }
        } else if (requestCode == scriptViewRequest) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getBundleExtra("selectedRoutePointExtraIntent");
                if (bundle != null) {
                    RouteV2.Step step = bundle.getParcelable("selectedRoutePointBundle");
                    int selectedRouteIndex = bundle.getInt("selectedRouteIndexBundle");

                    if (step != null && step.point != null) {
                        // The pager adapter is built lazily from the current route and variant the
                        // first time a route point is picked.
                        if (scriptPager.getAdapter() == null) {
                            PagerScriptListAdapter adapter = new PagerScriptListAdapter(this, route, routeVariantIndex);
                            scriptPager.setAdapter(adapter);
                        }
                        int count = scriptPager.getAdapter().getCount();
                        if (count > 0) {
                            hidePlaceDetails();
                            showPagerScript();
                            // Bundle.getInt yields 0 when the key is missing; the page only
                            // changes for an index inside [0, count).
                            if (selectedRouteIndex >= 0 && selectedRouteIndex < count) {
                                scriptPager.setCurrentItem(selectedRouteIndex, true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        // The map view menu takes priority; otherwise the navigation menu shows while started or
        // paused, and the main menu while stopped.
        if (!isMapViewOpened) {
            if (navigationState == NavigationState.started || navigationState == NavigationState.paused) {
                inflater.inflate(R.menu.navi, menu);
                menu.findItem(R.id.action_new_route).setVisible(!isFreePreview);
            } else {
                inflater.inflate(R.menu.main, menu);
                // Saving is offered only when a route exists, and swapping is hidden for "gpx"
                // routes.
                menu.findItem(R.id.action_save_route).setVisible(route != null);
                menu.findItem(R.id.action_swap).setVisible(routeType.compareTo("gpx") != 0);
            }
        } else {
            inflater.inflate(R.menu.map, menu);
        }
        return true;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration configuration) {
        // The two-argument super overload only exists from API 26, so older devices skip it while
        // the state is still recorded.
        if (Build.VERSION.SDK_INT >= 26) {
            super.onMultiWindowModeChanged(isInMultiWindowMode, configuration);
        }
        log.info("onMultiWindowModeChanged: " + isInMultiWindowMode);
        this.isInMultiWindowMode = isInMultiWindowMode;
        Navigator app = (Navigator) this.getApplication();
        // The application object mirrors the multi-window state for code outside this activity.
        if (app != null) {
            app.setInMultiWindowMode(isInMultiWindowMode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the progress indicator is visible every menu item is swallowed, so no second
        // action starts during running work.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return true;
        }

        int id = item.getItemId();

        switch (id) {
            case R.id.action_my_location: {
                if (isLocationServiceAvailable) {
                    showConfirmation(R.string.clear_route, R.string.dialog_clear, R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clear(true, true);
                                    // After clearing, the route restarts from the current location
                                    // through the connection callback; a null hint is passed.
                                    onConnected(null);
                                }
                            }, null);
                }
                return true;
            }
            case R.id.action_new_route: {
                showConfirmation(R.string.new_route, 0, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doFindNewRoute();
                            }
                        }, null);
                return true;
            }
            case R.id.action_swap: {
                if (!isLocationServiceAvailable) {
                    return true;
                }
                hidePlaceDetails();
                boolean anyRoadRemoved = false;
                // Removing a drawn route also nulls route and hides the script pager, so the menu
                // is rebuilt to hide the save item.
                if (routePolylines != null) {
                    // Remove any drawn route polylines
                    for (List<Polyline> polylines : routePolylines) {
                        for (Polyline polyline : polylines) {
                            if (polyline != null) {
                                polyline.remove();
                            }
                        }
                    }
                    routePolylines.clear();
                    routePolylines = null;
                    route = null;
                    hidePagerScript();
                    // Update menu
                    invalidateOptionsMenu();
                    anyRoadRemoved = true;
                }
                for (Marker m : routeMarkers) {
                    m.remove();
                }
                routeMarkers.clear();
                // Swap points
                swapPoints(anyRoadRemoved);
                return true;
            }
            case R.id.action_save_route: {
                if (route != null) {
                    if (isRouteSaved) {
                        Utils.showToast(this, R.string.route_already_saved, Toast.LENGTH_LONG);
                    } else if (saveRouteAsyncTask == null || saveRouteAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

                        // The file name follows the locale's day, month and year order; any other
                        // order, or a result not three long, keeps "yyyy-MM-dd HH-mm-ss". The time
                        // uses hyphens, so the name holds no colons.
                        char[] formats = DateFormat.getDateFormatOrder(this);
                        if (formats.length == 3) {
                            String format = new String(formats).toLowerCase();
                            if (format.charAt(0) == 'd' && format.charAt(1) == 'm' && format.charAt(2) == 'y') {
                                formatter = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss");
                            } else if (format.charAt(0) == 'm' && format.charAt(1) == 'd' && format.charAt(2) == 'y') {
                                formatter = new SimpleDateFormat("MM-dd-yyyy HH-mm-ss");
                            } else if (format.charAt(0) == 'y' && format.charAt(1) == 'm' && format.charAt(2) == 'd') {
                                formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                            }
                        }

                        String fileName = formatter.format(new Date());
                        saveRouteAsyncTask = null;
                        saveRouteAsyncTask = new AsyncTask<Object, Void, Void>() {
                            @Override
                            protected Void doInBackground(Object... params) {
                                // The route is cloned on the background thread and nothing is
                                // written when the clone is null.
                                RouteV2 selectedRoute = cloneCurrentRoute(false, false, true);
                                if (selectedRoute != null) {
                                    String fileName = (String) params[0];
                                    RouteV2.serialize(MainActivity.this, fileName, selectedRoute);
                                }
                                return null;
                            }

                            @Override
                            protected void onPreExecute() {
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            protected void onPostExecute(Void v) {
                                // isRouteSaved makes later save requests show a toast instead of
                                // writing again.
                                isRouteSaved = true;
                                progressBar.setVisibility(View.GONE);
                                Utils.showToast(MainActivity.this, R.string.route_saved, Toast.LENGTH_LONG);
                            }

                            @Override
                            protected void onCancelled(Void v) {
                                isRouteSaved = true;
                                progressBar.setVisibility(View.GONE);
                                Utils.showToast(MainActivity.this, R.string.route_saved, Toast.LENGTH_LONG);
                            }
                        };
                        saveRouteAsyncTask.execute(fileName);
                    }
                } else {
                    Utils.showToast(this, R.string.route_not_saved, Toast.LENGTH_LONG);
                }
                return true;
            }
            case R.id.action_map_point_cancel: {
                closeMapView(true);
                return true;
            }
            case R.id.action_map_point_accept: {
                // Accepting the map point requires a tapped marker; without one a toast asks for
                // waypoints and the map view stays open.
                if (mapTappedMarker == null) {
                    Utils.showToast(this, R.string.select_waypoints, Toast.LENGTH_LONG);
                } else {
                    closeMapView(false);
                }
                return true;
            }
            case R.id.action_add: {
                addWayPointSearchView();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        log.info("onNewIntent");

        // Show an ad if available
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAdIfAvailable();
            }
        }, 300);

        // Check for new location or geofence transition
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A location update delivered in the intent is handled as a regular update, the same
            // as one from the location service.
            Location locationExtra = (Location) intent.getExtras().get("com.google.android.location.LOCATION");
            if (locationExtra != null) {
                onLocationUpdated(locationExtra, false);
            }
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {
            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
            if (geofences != null) {
                onNewInstructions(geofences, geofencingEvent.getGeofenceTransition());
            }
        }

        if (Intent.ACTION_SEARCH.equalsIgnoreCase(intent.getAction())
                || Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())
        ) {
            // The scheme picks the parser: "geo" uses the URI query part, "gearnavigator" the
            // scheme-specific part, and "file" or "content" is read as a GPX file whose URI is
            // kept in gpxUri.
            if (intent.getScheme() != null && intent.getScheme().compareTo("geo") == 0) {
                String query = intent.getData().getQuery();
                parseGeoSchemeQuery(query);
            } else if (intent.getScheme() != null && intent.getScheme().compareTo("gearnavigator") == 0) {
                String query = intent.getData().getSchemeSpecificPart();
                parseGearNavigatorSchemeQuery(query);
            } else if (intent.getScheme() != null && (intent.getScheme().compareTo("file") == 0 || intent.getScheme().compareTo("content") == 0)) {
                Uri uri = intent.getData();
                gpxUri = uri;
                parseGpxFile(uri);
            } else {
                hideHint = false;

                String extra = null;
                String query = intent.getStringExtra(SearchManager.QUERY);
                // With no SearchManager.QUERY, the query comes from the intent's data string; when
                // both are empty there is nothing to search and the intent is ignored.
                if (query == null || query.length() == 0) {
                    query = intent.getDataString();
                    if (query == null || query.length() == 0) {
                        return;
                    }

                    if (intent.getExtras() != null) {
                        extra = intent.getExtras().getString(SearchManager.EXTRA_DATA_KEY);
                    }
                    // parseExtraQueryString is only tried when the suggestion carried extra data;
                    // if it handles the query, the method returns below after closing suggestions
                    // and hiding the keyboard, without filling any search view.
                    boolean isExtra = extra != null && extra.length() > 0 ? parseExtraQueryString(query, extra) : false;

                    // Posted rather than called directly, so the suggestions list closes after
                    // this intent has been handled.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            closeSuggestionsList(true);
                        }
                    });

                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    if (isExtra) {
                        return;
                    }
                }

                // The query is only submitted when it came without suggestion extra data and not
                // from voice results; otherwise the text is only placed in the field.
                boolean conditionToSearch = extra == null || extra.length() == 0;
                ArrayList<String> voiceResults = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (voiceResults != null && voiceResults.size() > 0) {
                    conditionToSearch = false;
                }

                if (searchFor == SearchFor.startPoint) {
                    // The start point field always submits, whatever conditionToSearch says.
                    fromSearchView.setQuery(query, true);
                    setCursorPosition(fromSearchView, 0);
                } else if (searchFor == SearchFor.endPoint) {
                    toSearchView.setQuery(query, conditionToSearch);
                    setCursorPosition(toSearchView, 0);
                } else if (searchFor == SearchFor.wayPoint1) {
                    wayPoint1SearchView.setQuery(query, conditionToSearch);
                    setCursorPosition(wayPoint1SearchView, 0);
                } else if (searchFor == SearchFor.wayPoint2) {
                    wayPoint2SearchView.setQuery(query, conditionToSearch);
                    setCursorPosition(wayPoint2SearchView, 0);
                } else if (searchFor == SearchFor.wayPoint3) {
                    wayPoint3SearchView.setQuery(query, conditionToSearch);
                    setCursorPosition(wayPoint3SearchView, 0);
                }

            }
        } else if (Intent.ACTION_SEND.equalsIgnoreCase(intent.getAction())) {
            // Shared text or GPX file
            if (intent.getType() != null && intent.getType().equalsIgnoreCase("text/plain")) {
                String place = "";
                String url = null;

                Bundle sendExtras = intent.getExtras();
                if (sendExtras != null) {
                    String text = sendExtras.getString(Intent.EXTRA_TEXT);
                    if (text != null) {
                        log.info("Extra text [Action Send]: " + text);
                        try {
                            // lastIndexOf returns -1 when the text holds no "https", and
                            // substring(-1) then throws; the catch below leaves url null and place
                            // empty, so nothing further happens.
                            url = text.substring(text.lastIndexOf("https"));
                            // The place label joins at most the first two lines with ", ", so
                            // "A\nB\nC" gives "A, B" and a single line stays as it is.
                            String[] parts = text.split("\n");
                            if (parts != null && parts.length > 0) {
                                int n = parts.length > 2 ? 2 : parts.length;
                                for (int i = 0; i < n; i++) {
                                    place += parts[i];
                                    if (i < n - 1) {
                                        place += ", ";
                                    }
                                }
                            }
                        } catch (IndexOutOfBoundsException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if (url != null) {
                    final String fUrl = url;
                    final String fPlace = place;

                    // URL expansion and parsing run on a separate thread, off the main thread, so
                    // any exception is only printed and the intent is otherwise dropped.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String longUrl = Utils.expandGoogleShortenedUrl(fUrl);
                                log.info("Expanded Google Url: " + longUrl);
                                parseGoogleUrl(fPlace, longUrl);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
            } else if (intent.getType() != null
                    && (intent.getType().equalsIgnoreCase("application/*")
                    || intent.getType().equalsIgnoreCase("application/gpx+xml")
                    || intent.getType().equalsIgnoreCase("application/gpx")
                    || intent.getType().equalsIgnoreCase("application/xml"))) {
                // A shared GPX file arrives as EXTRA_STREAM; a missing or wrongly typed extra is
                // caught and only printed.
                Bundle streamExtras = intent.getExtras();
                if (streamExtras != null) {
                    try {
                        gpxUri = (Uri) streamExtras.get(Intent.EXTRA_STREAM);
                        parseGpxFile(gpxUri);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (Intent.ACTION_DELETE.equalsIgnoreCase(intent.getAction())) {
            String data = intent.getStringExtra(NotificationsManager.notificationIntentExtra);

            // Only the "stop" notification action is handled; the view mode is reset first and the
            // stop runs 750 ms later on the UI thread.
            if (data != null && data.compareTo("stop") == 0) {
                onViewModeChanged(null);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onNavigationStopClicked(startButton);
                            }
                        });
                    }
                }, 750);
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        log.info("onRestart");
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
        String url = Settings.remoteSettingsUrl;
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
                        RemoteDataDownloader.getRemoteData(Settings.remoteSplashUrl, new RemoteDataDownloader.RemoteDataCallback()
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

            Utils.showToast(this, R.string.map_view_not_available, Toast.LENGTH_LONG);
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
        outState.putBoolean(googleApiResolvingState, isResolvingGooglePlayError);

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

    /**
     * Wires up every view and listener and starts both map fragments. searchViewActionObserver and
     * log must be set before this runs: setObserver stores the reference it gets now, and the
     * listeners call log as soon as they fire.
     */
    private void initView(Bundle savedInstanceState)
    {
        startButton = findViewById(R.id.start_navigation_button);
        stopButton = findViewById(R.id.stop_navigation_button);
        pauseButton = findViewById(R.id.pause_navigation_button);
        resumeButton = findViewById(R.id.resume_navigation_button);

        myLocationButton = findViewById(R.id.my_location_button);
        mapTypeButton = findViewById(R.id.map_type_button);
        trafficButton = findViewById(R.id.traffic_button);

        directionsButton = findViewById(R.id.directions_button);
        directionsWalkingButton = findViewById(R.id.directions_walking_button);
        directionsBikeButton = findViewById(R.id.directions_bike_button);
        directionsDrivingButton = findViewById(R.id.directions_drive_button);
        directionsTransitButton = findViewById(R.id.directions_transit_button);

        bottomSheetPlacePhoneButton = findViewById(R.id.place_details_phone);
        bottomSheetPlaceWebButton = findViewById(R.id.place_details_web);

        // Hiding all four buttons and then showing only start leaves the screen in its stopped
        // state.
        startButton.hide();
        stopButton.hide();
        pauseButton.hide();
        resumeButton.hide();

        startButton.show();

        maneuverPanel = findViewById(R.id.maneuver_container);
        progressBar = findViewById(R.id.progress);

        focusableAnchor = findViewById(R.id.center_anchor);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setSelectedItemId(R.id.bottom_menu_main);
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item)
            {

                // Every branch sets hideHint before leaving the screen.
                if (item.getItemId() == R.id.bottom_menu_my_routes)
                {
                    hideHint = true;
                    isRouteSaved = false;

                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, RoutesActivity.class);
                    // The result comes back through onActivityResult with request code
                    // favouriteRouteRequest. isRouteSaved is cleared first so that result starts
                    // from a known state.
                    startActivityForResult(intent, favouriteRouteRequest);
                    // Zero animation ids switch off the activity transition.
                    overridePendingTransition(0, 0);
                }
                else if (item.getItemId() == R.id.bottom_menu_shop)
                {
                    hideHint = true;
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, AddonsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                else if (item.getItemId() == R.id.bottom_menu_settings)
                {
                    hideHint = true;
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                else if (item.getItemId() == R.id.bottom_menu_help)
                {
                    hideHint = true;

                    String content = getString(R.string.help_html);
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, InfoActivity.class);
                    intent.putExtra("infoContentIntent", content);
                    intent.putExtra("infoTitleIntent", getString(R.string.help_name));
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }

                // Returning false keeps the tapped item from being shown as selected, so the main
                // item set above stays highlighted.
                return false;
            }
        });

        FrameLayout script_pager_sheet = findViewById(R.id.script_pager_sheet);
        bottomSheetScriptBehavior = BottomSheetBehavior.from(script_pager_sheet);
        // All three sheets start hidden. The place-sheet tracking fields below are set to match
        // that.
        bottomSheetScriptBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetScriptBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                log.info("Bottom sheet state: " + newState);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {
                log.info("Bottom sheet offset: " + slideOffset);
            }
        });

        bottomSheetPlaceLastState = BottomSheetBehavior.STATE_HIDDEN;
        bottomSheetPlaceSlideValue = 0.0f;

        FrameLayout maneuver_sheet = findViewById(R.id.maneuver_sheet);
        bottomSheetManeuversBehavior = BottomSheetBehavior.from(maneuver_sheet);
        bottomSheetManeuversBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        FrameLayout place_details_sheet = findViewById(R.id.place_details_sheet);
        bottomSheetPlaceDetailsBehavior = BottomSheetBehavior.from(place_details_sheet);
        bottomSheetPlaceDetailsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetPlaceDetailsBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                log.info("Bottom sheet state: " + newState);

                // The last state is stored because onSlide only gets an offset. The button
                // animation there depends on whether the user is dragging.
                bottomSheetPlaceLastState = newState;

                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetPlaceSlideValue = 0.0f;

                    // The map buttons come back only when no navigation is running. During
                    // navigation they stay as they were.
                    if (navigationState == NavigationState.stopped) {
                        myLocationButton.show();
                        mapTypeButton.show();
                        trafficButton.show();
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {
                log.info("Bottom sheet offset: " + slideOffset);

                // Runs only while dragging or settling, and only for offsets from 0 (collapsed) to
                // 1 (expanded). Negative offsets, between collapsed and hidden, leave the buttons
                // alone.
                if ((bottomSheetPlaceLastState == BottomSheetBehavior.STATE_DRAGGING
                     ||
                     bottomSheetPlaceLastState == BottomSheetBehavior.STATE_SETTLING) && slideOffset >= 0.0f) {
                    int distanceToAnimate = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_button_anim_distance);
                    // At slideOffset 1 the shift is 0. At 0 it is the full distance upward. For
                    // example, with a 40 px distance and offset 0.5, deltaY = -(1 - 0.5) * 40 =
                    // -20 px.
                    float deltaY = -1.0f * (1.0f - slideOffset) * distanceToAnimate;
                    // Scale runs linearly from 0.8 at offset 0 to 1.0 at offset 1. Offset 0.5
                    // gives 1 - 0.5 * 0.2 = 0.9.
                    float deltaScale = 1.0f - (1.0f - slideOffset) * 0.2f;
                    log.info("Bottom sheet delta: " + deltaY);
                    bottomSheetPlacePhoneButton.setTranslationY(deltaY);
                    bottomSheetPlacePhoneButton.setScaleX(deltaScale);
                    bottomSheetPlacePhoneButton.setScaleY(deltaScale);
                    bottomSheetPlaceWebButton.setTranslationY(deltaY);
                    bottomSheetPlaceWebButton.setScaleX(deltaScale);
                    bottomSheetPlaceWebButton.setScaleY(deltaScale);
                    bottomSheetPlaceSlideValue = slideOffset;
                } else if (bottomSheetPlaceLastState == BottomSheetBehavior.STATE_COLLAPSED ||
                           bottomSheetPlaceLastState == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetPlaceSlideValue = 0.0f;
                } else if (bottomSheetPlaceLastState == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetPlaceSlideValue = 1.0f;
                }
            }
        });

        // Maneuver pager
        scriptPager = findViewById(R.id.script_pager);
        scriptPager.setClipToOutline(true);
        // onPageScrolled fires many times during a single swipe, so the camera may be retargeted
        // repeatedly.
        scriptPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                log.info("onPageScrolled");

                PagerScriptListAdapter scriptAdapter = (PagerScriptListAdapter) scriptPager.getAdapter();
                if (scriptAdapter != null) {
                    // A null step for a position means the page has no step. The camera then zooms
                    // out to the whole route instead.
                    RouteV2.Step step = scriptAdapter.getItem(position);

                    if (step != null) {
                        if (step.point != null) {
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(step.point)     // Sets the center of the map to the step point
                                    .zoom(18f)              // Sets the zoom
                                    .build();
                            CameraUpdate centerCameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                            // Stops the running animation so each new page target replaces the
                            // previous one rather than queueing behind it.
                            map.stopAnimation();
                            map.animateCamera(centerCameraUpdate);
                        }
                    } else if (route != null) {
                        // Fits the route's bounding box with 50 px of padding on every side.
                        CameraUpdate zoomOutCameraUpdate = CameraUpdateFactory
                                .newLatLngBounds(new LatLngBounds(route.getSouthWestBound(), route.getNorthEastBound()), 50);

                        // Route markers are restored after the zoom-out whether it finishes or is
                        // interrupted by a new camera move. Each path waits 300 ms and skips the
                        // restore if navigation has started in the meantime.
                        map.animateCamera(zoomOutCameraUpdate, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish()
                            {
                                log.info("Anim finished");

                                // The no-argument Handler binds to the looper of the current
                                // thread, which is the main thread for map callbacks.
                                new Handler().postDelayed(new Runnable() {
                                    public void run()
                                    {
                                        if (navigationState == NavigationState.stopped) {
                                            int count = setRouteMarkers(true);
                                            log.info("Number of route markers: " + count);
                                        }
                                    }
                                }, 300);
                            }

                            @Override
                            public void onCancel()
                            {
                                log.info("Anim cancelled");

                                new Handler().postDelayed(new Runnable() {
                                    public void run()
                                    {
                                        if (navigationState == NavigationState.stopped) {
                                            int count = setRouteMarkers(true);
                                            log.info("Number of route markers: " + count);
                                        }
                                    }
                                }, 300);
                            }
                        });
                    }
                }
            }
        });

        searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // From search
        fromSearchView = findViewById(R.id.from_search_view);
        fromSearchView.setObserver(searchViewActionObserver);
        // The tag is the enum constant's name, the same string passed as the search key on submit.
        fromSearchView.setTag(SearchFor.startPoint.toString());
        fromSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        fromSearchView.setSubmitButtonEnabled(false);
        fromSearchView.setQueryRefinementEnabled(true);
        fromSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose()
            {
                // Returning false lets SearchView run its default close handling.
                return false;
            }
        });
        fromSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                log.info("from onFocusChange: " + hasFocus);
                if (hasFocus) {
                    searchFor = SearchFor.startPoint;
                    log.info("Focus for: " + String.valueOf(searchFor));
                }
            }
        });
        fromSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Empty queries are ignored, and so are all submits while the location service is
                // unavailable. The method returns true either way, so SearchView never launches
                // its own search intent.
                if (query != null && query.length() > 0 && isLocationServiceAvailable) {

                    // Hide soft input
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    // searchFor is set again here because a submit can arrive without a focus
                    // change having set it first.
                    searchFor = SearchFor.startPoint;
                    locationService.getAddressLocation(query, searchFor.name());
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                log.info("onQueryTextChange: " + newText);

                // Query cleared
                if (newText == null || newText.length() == 0) {
                    hidePlaceDetails();

                    if (startMarker != null) {
                        startMarker.remove();
                        startMarker = null;
                    }

                    if (routePolylines != null) {
                        for (List<Polyline> routePolylineList : routePolylines) {
                            for (Polyline polyline : routePolylineList) {
                                if (polyline != null) {
                                    polyline.remove();
                                }
                            }
                        }

                        routePolylines.clear();
                        routePolylines = null;
                        route = null;

                        // routeType must be non-null whenever routePolylines is non-null. A gpx
                        // route falls back to walking with refresh rate 3 and geofence radius
                        // 20.0.
                        if (routeType.compareTo("gpx") == 0) {
                            routeType = "walking";

                            // Update location service
                            if (locationService != null) {
                                locationService.setRefreshRate(3);
                                locationService.setGeofenceRadius(20.0f);
                            }
                        }

                        hidePagerScript();
                        invalidateOptionsMenu();
                    }

                    // routeMarkers must already be non-null here. The loop runs even when no route
                    // was drawn.
                    for (Marker marker : routeMarkers) {
                        marker.remove();
                    }
                    routeMarkers.clear();
                }
                // Returning false leaves suggestion handling to SearchView.
                return false;
            }
        });
        fromSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position)
            {
                // Returning false from both callbacks lets SearchView apply its default handling
                // for a chosen suggestion.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position)
            {
                return false;
            }
        });
        // The start field is styled after its listeners are attached. The way-point fields below
        // get the same steps through setupWayPointSearchView.
        styleSearchView(fromSearchView, false);

        // To search
        toSearchView = findViewById(R.id.to_search_view);
        toSearchView.setObserver(searchViewActionObserver);
        toSearchView.setTag(SearchFor.endPoint.toString());
        toSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        toSearchView.setSubmitButtonEnabled(false);
        toSearchView.setQueryRefinementEnabled(true);
        toSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose()
            {
                return false;
            }
        });
        toSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                log.info("to onFocusChange: " + hasFocus);
                if (hasFocus) {
                    searchFor = SearchFor.endPoint;
                    log.info("Focus for: " + String.valueOf(searchFor));
                }
            }
        });
        toSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                if (query != null && query.length() > 0 && isLocationServiceAvailable) {

                    // Hide soft input
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    searchFor = SearchFor.endPoint;
                    locationService.getAddressLocation(query, searchFor.name());
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                log.info("onQueryTextChange: " + newText);

                // Query cleared
                if (newText == null || newText.length() == 0) {
                    hidePlaceDetails();

                    if (endMarker != null) {
                        endMarker.remove();
                        endMarker = null;
                    }

                    if (routePolylines != null) {
                        for (List<Polyline> routePolylineList : routePolylines) {
                            for (Polyline polyline : routePolylineList) {
                                if (polyline != null) {
                                    polyline.remove();
                                }
                            }
                        }

                        routePolylines.clear();
                        routePolylines = null;
                        route = null;

                        if (routeType.compareTo("gpx") == 0) {
                            routeType = "walking";

                            // Update location service
                            if (locationService != null) {
                                locationService.setRefreshRate(3);
                                locationService.setGeofenceRadius(20.0f);
                            }
                        }

                        hidePagerScript();
                        invalidateOptionsMenu();
                    }

                    for (Marker marker : routeMarkers) {
                        marker.remove();
                    }
                    routeMarkers.clear();
                }
                return false;
            }
        });
        toSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position)
            {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position)
            {
                return false;
            }
        });
        styleSearchView(toSearchView, false);

        // Way points
        wayPoint1SearchView = findViewById(R.id.way_point_search_view_1);
        wayPoint1SearchView.setObserver(searchViewActionObserver);
        wayPoint1SearchView.setTag(SearchFor.wayPoint1.toString());
        setupWayPointSearchView(wayPoint1SearchView);

        wayPoint2SearchView = findViewById(R.id.way_point_search_view_2);
        wayPoint2SearchView.setObserver(searchViewActionObserver);
        wayPoint2SearchView.setTag(SearchFor.wayPoint2.toString());
        setupWayPointSearchView(wayPoint2SearchView);

        wayPoint3SearchView = findViewById(R.id.way_point_search_view_3);
        wayPoint3SearchView.setObserver(searchViewActionObserver);
        wayPoint3SearchView.setTag(SearchFor.wayPoint3.toString());
        setupWayPointSearchView(wayPoint3SearchView);

        // Map
        mapViewContainer = findViewById(R.id.map_view_container);
        mapViewContainer.setTransitionName("map_transition");

        mapView = (MapFragment) getFragmentManager().findFragmentById(R.id.map_view);
        mapView.setUserVisibleHint(true);
        try {
            // Forwards the saved state to the fragment. Any failure is only printed, and setup
            // continues.
            mapView.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fallback camera at zoom 1, which shows nearly the whole world.
        defaultCameraPosition = new CameraPosition.Builder()
                .target(new LatLng(LocationService.fallbackLatitude, LocationService.fallbackLongitude))
                .zoom(1).build();

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                log.info("Map ready!");

                // Setup map object reference
                map = googleMap;

                if (map != null) {

                    // Check location permission before accessing location data
                    if (requestLocationAndStoragePermission(permissionLocationSet, permissionStorage, permissionLocationSetAndStorage, true)) {
                        try {
                            map.setMyLocationEnabled(true);
                            if (mapEngine != null) {
                                mapEngine.init();
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // These settings apply whether or not permission was granted.
                    map.setBuildingsEnabled(true);
                    map.setTrafficEnabled(false);
                    map.setIndoorEnabled(true);

                    // Bottom margin
                    map.setPadding(0, 0, 0, 16);

                    UiSettings uiSettings = map.getUiSettings();
                    uiSettings.setCompassEnabled(true);
                    // Only the map's built-in button is disabled. myLocationButton is a separate
                    // view.
                    uiSettings.setMyLocationButtonEnabled(false);

                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker)
                        {
                            Object markerTag = marker.getTag();

                            if (markerTag != null)
                            {
                                try {
                                    // Route markers carry a tag of the form "route:<index>", for
                                    // example "route:2". Other String tags are ignored. A
                                    // non-String tag, such as the ArrayList used for info windows,
                                    // ends in the caught ClassCastException.
                                    String tag = (String) markerTag;

                                    String[] parts = tag.split(":");
                                    if (parts.length == 2 && parts[0].compareTo("route") == 0) {
                                        // A non-numeric index ends in the caught
                                        // NumberFormatException, and the click is ignored.
                                        int routeMarkerIndex = Integer.valueOf(parts[1]);
                                        handleRouteClick(routeMarkerIndex);
                                    }
                                } catch (ClassCastException e) {
                                    e.printStackTrace();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Consume the click so the default marker behaviour is skipped
                            return true;
                        }
                    });

                    map.setOnPoiClickListener(new GoogleMap.OnPoiClickListener() {
                        @Override
                        public void onPoiClick(PointOfInterest pointOfInterest)
                        {
                            if (pointOfInterest != null) {
                                log.info("onPoiClick: " + pointOfInterest.name);

                                // POI taps are ignored until the service is available and the map
                                // view is open.
                                if (isLocationServiceAvailable && isMapViewOpened) {
                                    locationService.getPlaceDetails(pointOfInterest.placeId, pointOfInterest.latLng, pointOfInterest.name, false);
                                }
                            }
                        }
                    });

                    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng)
                        {
                            log.info("onMapClick");

                            if (isLocationServiceAvailable && isMapViewOpened) {
                                // The provider name only labels the Location; the lookup uses just
                                // its coordinates.
                                Location location = new Location("Navigator");
                                location.setLatitude(latLng.latitude);
                                location.setLongitude(latLng.longitude);
                                locationService.getLocationAddress(location);
                            }
                        }
                    });

                    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoContents(Marker marker)
                        {
                            // Inflate the layouts for the info window, title and snippet.
                            LinearLayout infoWindow = (LinearLayout) getLayoutInflater().inflate(
                                    R.layout.info_window_view, null, false);

                            if (infoWindow != null) {
                                // Title
                                TextView windowTitle = infoWindow.findViewById(R.id.info_window_title);
                                windowTitle.setText(marker.getTitle());

                                // Snippet
                                TextView windowText = infoWindow.findViewById(R.id.info_window_text);
                                windowText.setText(marker.getSnippet());

                                // Subtitle, subtext and rating
                                Object tag = marker.getTag();
                                if (tag != null) {
                                    // Marker tag layout: [0] subtitle as an HTML String, [1]
                                    // Integer open flag, [2] Double rating. Shorter lists show
                                    // only the fields present. When this method runs, a tag that
                                    // is set must be an ArrayList.
                                    @SuppressWarnings("unchecked")
                                    ArrayList<Object> extraInfo = (ArrayList<Object>) tag;
                                    if (extraInfo.size() > 0) {
                                        TextView windowSubtitle = infoWindow.findViewById(R.id.info_window_subtitle);
                                        windowSubtitle.setVisibility(View.VISIBLE);
                                        windowSubtitle.setText(Html.fromHtml((String) extraInfo.get(0)));
                                    }
                                    if (extraInfo.size() > 1) {
                                        TextView windowSubtext = infoWindow.findViewById(R.id.info_window_subtext);
                                        Integer openHours = (Integer) extraInfo.get(1);
                                        // 1 shows "open", 0 shows "closed", and any other value
                                        // hides the line.
                                        if (openHours == 1) {
                                            windowSubtext.setVisibility(View.VISIBLE);
                                            windowSubtext.setText(R.string.now_opened);
                                        } else if (openHours == 0) {
                                            windowSubtext.setVisibility(View.VISIBLE);
                                            windowSubtext.setText(R.string.now_closed);
                                        } else {
                                            windowSubtext.setVisibility(View.GONE);
                                        }
                                    }
                                    if (extraInfo.size() > 2) {
                                        LinearLayout windowRating = infoWindow.findViewById(R.id.info_window_rating);
                                        ImageView windowRatingStar1 = infoWindow.findViewById(R.id.info_window_review_rating_1);
                                        ImageView windowRatingStar2 = infoWindow.findViewById(R.id.info_window_review_rating_2);
                                        ImageView windowRatingStar3 = infoWindow.findViewById(R.id.info_window_review_rating_3);
                                        ImageView windowRatingStar4 = infoWindow.findViewById(R.id.info_window_review_rating_4);
                                        ImageView windowRatingStar5 = infoWindow.findViewById(R.id.info_window_review_rating_5);
                                        double rating = (Double) extraInfo.get(2);
                                        PlacesListAdapter.setRatingStars(windowRatingStar1, windowRatingStar2, windowRatingStar3, windowRatingStar4, windowRatingStar5, rating);
                                        // A rating of NaN or -1.0 hides the whole star row. The
                                        // stars are set first either way.
                                        windowRating.setVisibility(Double.isNaN(rating) || rating == -1.0d ? View.GONE : View.VISIBLE);
                                    }
                                }
                            }

                            return infoWindow;
                        }

                        @Override
                        public View getInfoWindow(Marker marker)
                        {
                            // Return null here, so that getInfoContents() is called next.
                            return null;
                        }
                    });

                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker)
                        {
                        }
                    });

                    map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
                        @Override
                        public void onPolylineClick(Polyline polyline)
                        {
                            // Route switching is blocked while navigation runs but allowed while
                            // paused.
                            if (navigationState == NavigationState.started) return;

                            log.info("onPolylineClick: " + polyline.getId());

                            // Select route
                            boolean foundRoute = false;
                            int routeIndex = 0;
                            // When the loop breaks, routeIndex is the position in routePolylines
                            // of the group holding the clicked polyline. A route may be drawn as
                            // several polylines, so any segment selects it. routePolylines must be
                            // non-null when a polyline is clicked.
                            for (; routeIndex < routePolylines.size(); routeIndex++) {

                                List<Polyline> routePolylineList = routePolylines.get(routeIndex);

                                for (Polyline routePolyline : routePolylineList) {

                                    if (polyline.getId().compareTo(routePolyline.getId()) == 0) {
                                        foundRoute = true;
                                        break;
                                    }
                                }

                                if (foundRoute) {
                                    break;
                                }
                            }

                            if (foundRoute) {
                                handleRouteClick(routeIndex);
                            }
                        }
                    });
                }
            }
        });

        // Gear map
        mapViewGear = (MapFragment) getFragmentManager().findFragmentById(R.id.gear_map_view);
        try {
            // Same handling as the main map: any failure is printed and ignored.
            mapViewGear.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapViewGear.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                log.info("Gear map ready!");

                // Setup gear map object reference
                gearMap = googleMap;

                if (gearMap != null) {

                    // Buildings enabled
                    gearMap.setBuildingsEnabled(true);

                    // Disable traffic on car gear screen
                    gearMap.setTrafficEnabled(false);

                    UiSettings uiSettings = gearMap.getUiSettings();
                    uiSettings.setZoomControlsEnabled(false);
                    uiSettings.setMyLocationButtonEnabled(false);
                    uiSettings.setCompassEnabled(true);

                    // Set map size
                    setGearMapSize();

                    // Camera changes only matter while navigation is started. In the stopped and
                    // paused states this listener does nothing.
                    gearMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition)
                        {
                            log.info("onCameraChange");

                            if (navigationState == NavigationState.started) {
                                // Stop refresh timer
                                stopMapRefreshTimer();

                                // Street view on gear
                                if(showStreetView) {
                                    // A new image is requested only when no request is already in
                                    // flight.
                                    if (!isStreetViewImageAcquiring) {
                                        // Higher app zoom levels give a smaller value. Level 10
                                        // gives 90 - 30 = 60, and level 30 gives 0. Levels above
                                        // 30 go negative.
                                        double zoom = 90 - consumerAppZoomLevel * 3;
                                        locationService.getStreetViewImage(cameraPosition.target, cameraPosition.bearing, zoom, Navigator.getGearScreenWidth(), Navigator.getGearScreenHeight());
                                    }

                                    // Update distance to maneuver
                                    updateDistances();
                                } else {
                                    // With street view off, the gear screen uses the map instead.
                                    // Distances are updated on both paths.
                                    getGearMap(false);

                                    // Update distance to maneuver
                                    updateDistances();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Permission check results
     * @param requestCode Code of permission check request
     * @param permissions List of permissions asked
     * @param grantResults Grant results for entries listed in permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case permissionLocationUpdates:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (map != null) {
                        try {
                            map.setMyLocationEnabled(true);
                        } catch (SecurityException e) {
                            // User hasn't granted needed permissions
                            e.printStackTrace();
                        }
                    }
                    // Updates restart only if navigation was started, so a grant while stopped or
                    // paused does not begin them.
                    if (navigationState == NavigationState.started) {
                        startUpdates();
                    }
                    checkLocationSettings();
                }
                break;
            case permissionLocationSet:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (map != null) {
                        try {
                            map.setMyLocationEnabled(true);
                        } catch (SecurityException e) {
                            // User hasn't granted needed permissions
                            e.printStackTrace();
                        }
                        // Reconnect and settings check run only when the map exists, unlike the
                        // permissionLocationUpdates case, which runs them regardless.
                        onConnected(null);
                        checkLocationSettings();
                    }
                }
                break;
            case permissionStorage:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mapEngine != null) {
                        try {
                            mapEngine.init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case permissionStorageOnStart:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mapEngine != null) {
                        try {
                            mapEngine.init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Launch onNavigationStartClicked callback after onRequestPermissionsResult
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The null argument stands in for the clicked view.
                            onNavigationStartClicked(null);
                        }
                    });

                }
                break;
            case permissionStorageOnGpx:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mapEngine != null) {
                        try {
                            mapEngine.init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Parses the Uri saved when the launch intent was handled.
                    parseGpxFile(gpxUri);
                }
                break;
            case permissionLocationSetAndStorage:
                // Both results are needed. Index 0 gates the map's location layer and reconnect,
                // index 1 gates the map engine; each is handled on its own.
                if (grantResults.length > 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (map != null) {
                            try {
                                map.setMyLocationEnabled(true);
                            } catch (SecurityException e) {
                                // User hasn't granted needed permissions
                                e.printStackTrace();
                            }
                            onConnected(null);
                            checkLocationSettings();
                        }
                    }
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        if (mapEngine != null) {
                            mapEngine.init();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Google API client connection callback.
     * @param connectionHint Connection hint
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        log.info("onLocationServiceConnected");
        if (locationService == null) {
            isLocationServiceAvailable = false;
            // Returns before touching startIntent, so a pending launch intent is kept for the next
            // connection.
            return;
        }
        isLocationServiceAvailable = true;

        locationService.setGoogleApiClient(apiClient, placesClient);
        RemoteLocationSuggestionsProvider.setGoogleApiClient(apiClient, placesClient);

        boolean intentHandled = false;
        if (startIntent != null) {
            if (Intent.ACTION_VIEW.equalsIgnoreCase(startIntent.getAction())) {
                // Scheme checks are case-sensitive; only lowercase "geo", "gearnavigator", "file"
                // or "content" are handled.
                if (startIntent.getScheme() != null && startIntent.getScheme().compareTo("geo") == 0) {
                    Uri data = startIntent.getData();
                    String query = data.getQuery();
                    parseGeoSchemeQuery(query);
                    intentHandled = true;
                } else if (startIntent.getScheme() != null && startIntent.getScheme().compareTo("gearnavigator") == 0) {
                    Uri data = startIntent.getData();
                    String query = data.getSchemeSpecificPart();
                    parseGearNavigatorSchemeQuery(query);
                    intentHandled = true;
                } else if (startIntent.getScheme() != null && (startIntent.getScheme().compareTo("file") == 0
                        || startIntent.getScheme().compareTo("content") == 0)) {
                    Uri data = startIntent.getData();
                    // Kept so the GPX file can be parsed again after the matching permission
                    // result.
                    gpxUri = data;
                    parseGpxFile(data);
                    intentHandled = true;
                }
            } else if (Intent.ACTION_SEND.equalsIgnoreCase(startIntent.getAction())) {
                if (startIntent.getType() != null && startIntent.getType().equalsIgnoreCase("text/plain")) {
                    Bundle bundle = startIntent.getExtras();
                    if (bundle != null) {
                        String text = bundle.getString(Intent.EXTRA_TEXT);
                        if (text != null) {
                            String url = null;
                            String name = null;
                            try {
                                // lastIndexOf returns -1 when the text holds no "http", so
                                // substring throws; that is caught below, leaving url and name
                                // null and the share ignored. The link runs from the last "http"
                                // to the end of the text.
                                url = text.substring(text.lastIndexOf("http"));
                                String[] lines = text.split("\n");
                                if (lines != null && lines.length > 0) {
                                    int max = lines.length;
                                    if (max > 2) {
                                        max = 2;
                                    }
                                    name = "";
                                    for (int i = 0; i < max; i++) {
                                        name += lines[i];
                                        if (i < max - 1) {
                                            name += ", ";
                                        }
                                    }
                                }
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                            if (url != null) {
                                final String urlToExpand = url;
                                final String placeNameToParse = name;
                                // Expanding the shared link runs on its own thread, so this
                                // callback does not wait for it. Failures there are only logged.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String resolvedUrl = Utils.expandGoogleShortenedUrl(urlToExpand);
                                            log.info("Expanded Google Url: " + resolvedUrl);
                                            parseGoogleUrl(placeNameToParse, resolvedUrl);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                t.start();
                                // intentHandled is set as soon as the thread starts, before the URL
                                // is expanded or parsed.
                                intentHandled = true;
                            }
                        }
                    }
                } else if (startIntent.getType() != null && (startIntent.getType().equalsIgnoreCase("application/*")
                        || startIntent.getType().equalsIgnoreCase("application/gpx+xml")
                        || startIntent.getType().equalsIgnoreCase("application/gpx")
                        || startIntent.getType().equalsIgnoreCase("application/xml"))) {
                    Bundle bundle = startIntent.getExtras();
                    if (bundle != null) {
                        try {
                            // The cast fails if EXTRA_STREAM is not a Uri; the exception is caught
                            // and intentHandled stays false.
                            Uri data = (Uri) bundle.get(Intent.EXTRA_STREAM);
                            gpxUri = data;
                            parseGpxFile(data);
                            intentHandled = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The launch intent is consumed once. Later reconnections skip intent handling and
            // only reload the last location.
            startIntent = null;
        }
        loadLastLocation();
        final boolean finalIntentHandled = intentHandled;
        locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
            @Override
            public void onCurrentLocationReceived(Location location) {
                if (location != null) {
                    // When a launch intent was handled, the map is not reset to the current
                    // location, so the intent's result stays on screen.
                    if (!finalIntentHandled) {
                        if (locationService != null) {
                            // A second lookup feeds the suggestions provider, separate from the
                            // location that centers the map.
                            locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
                                @Override
                                public void onCurrentLocationReceived(Location location) {
                                    if (location != null) {
                                        RemoteLocationSuggestionsProvider.setLocation(location);
                                    }
                                }
                            });
                        }

                        // Both maps must exist, and both are cleared before the start marker goes
                        // on the main map only.
                        if (map != null && gearMap != null) {
                            map.clear();
                            gearMap.clear();
                            LatLng mapAddress = new LatLng(location.getLatitude(), location.getLongitude());
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(mapAddress);
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_home));
                            startMarker = map.addMarker(markerOptions);

                            // The outOfRoute hint drops the position marker and resets its icon to
                            // -1. Callers passing null, such as the permission results, never take
                            // this branch.
                            if (connectionHint != null && connectionHint.getBoolean("outOfRoute")) {
                                if (myPositionMarker != null) {
                                    myPositionMarker.remove();
                                    myPositionMarker = null;
                                    myPositionIcon = -1;
                                }
                            }

                            CameraUpdate cameraPosition = CameraUpdateFactory.newCameraPosition(
                                    new CameraPosition.Builder().target(mapAddress).zoom(mapViewZoomLevel).build()
                            );
                            map.animateCamera(cameraPosition);
                        }
                        locationService.getLocationAddress(location);
                    }
                }
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        log.info("onLocationServiceFailed");
        isLocationServiceAvailable = true;
        Location location = new Location("Navigator");
        location.setLatitude(LocationService.fallbackLatitude);
        location.setLongitude(LocationService.fallbackLongitude);

        // Runs on every failure, before the resolution guard, so an address lookup happens for
        // these fixed coordinates even while a resolution is pending.
        locationService.getLocationAddress(location);

        if (isResolvingGooglePlayError) {
            // Already in the progress of resolving error
            return;
        }

        if (connectionResult.hasResolution()) {
            try {
                // The flag is set before the resolution starts, so later failures do not open a
                // second resolution or dialog.
                isResolvingGooglePlayError = true;
                connectionResult.startResolutionForResult(this, locationErrorRequest);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                e.printStackTrace();
                // If the resolution intent cannot be sent, the client reconnects; the flag stays
                // set, so later failures return early.
                apiClient.connect();
            }
        } else {
            // Google Play services wasn't able to provide an error resolution.
            isResolvingGooglePlayError = true;
            // Show dialog using GoogleApiAvailability.getErrorDialog()
            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), locationErrorRequest);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        log.info("onConnectionSuspended: " + cause);
    }

    /**
     * Activity observer class interface implementation
     * @param bearing Bearing qualifier
     */
    @Override
    public void onBearingUpdated(float bearing) {
        log.info("onBearingUpdated: " + bearing);
    }

    @Override
    public void onActivityUpdated(DetectedActivity activity) {
        log.info("onActivityUpdated: " + activity.getType());
        // Set detected activity to global member var if type is not DetectedActivity.UNKNOWN
        if (activity.getType() != DetectedActivity.UNKNOWN) {
            detectedActivity = activity.getType();
        }
    }

    /**
     * Handles one location update. The route type picks the path: transit, gpx, or turn-by-turn.
     * Turn-by-turn has a recalculating branch and a plain branch, and falls back to preview when
     * there is no route. routeType must be non-null. voiceOutput must be non-null once an
     * instruction is due.
     */
    @Override
    public void onLocationUpdated(Location location, boolean isLocalGenerated)
    {
        log.info("onLocationUpdated: " + (location != null ? location.toString() : "null"));

        // This returns before locationUpdatesCounter is incremented, so the every-3rd and
        // every-5th checks below count only updates received while navigation is started.
        if (navigationState == NavigationState.stopped || navigationState == NavigationState.paused)
            return;

        if (location == null)
            return;

        // Each source field is read once into a local variable, so the null check and the call use
        // the same object.
        CustomLocationSource mapLocationSource = this.mapLocationSource;
        if (mapLocationSource != null && mapLocationSource.getListener() != null)
            mapLocationSource.getListener().onLocationChanged(location);

        CustomLocationSource gearMapLocationSource = this.gearMapLocationSource;
        if (gearMapLocationSource != null && gearMapLocationSource.getListener() != null)
            gearMapLocationSource.getListener().onLocationChanged(location);

        locationUpdatesCounter++;

        // With no start marker this stays 0. Then the recalculation branch is closed unless
        // onPathTolerance is negative.
        float metersFromStart = 0;
        Marker startMarker = this.startMarker;
        if (startMarker != null && location != null)
        {
            LatLng latLng = startMarker.getPosition();
            Location startLocation = new Location("Navigator");
            startLocation.setLatitude(latLng.latitude);
            startLocation.setLongitude(latLng.longitude);
            metersFromStart = startLocation.distanceTo(location);
        }

        log.info("moved from start: " + metersFromStart + " meters");
        log.info("speed: " + location.getSpeed() + " m/s");

        double onPathTolerance = getOnPathTolerance();
        double distanceTolerance = getDistanceTolerance();

        oldLocation = this.lastLocation;
        this.lastLocation = location;

        // Transit mode start
        if (routeType.compareTo("transit") == 0)
        {
            if (this.lastLocation != null)
            {
                calculateDurationLeft(this.lastLocation, null, -1.0, -1);
                // The arrival time comes from the first duration entry of the selected variant.
                // Nothing is set if that list is empty.
                if (route != null && route.getRouteVariant(routeVariantIndex) != null && route.getRouteVariant(routeVariantIndex).getDurations().size() > 0)
                    arriveTime = durationLeftToArriveTime(route.getRouteVariant(routeVariantIndex).getDurations().get(0).value.intValue());

                this.maneuver = "transit";
                this.instruction = getString(R.string.transit_mode);

                this.updateLocation(this.lastLocation);
            }
        }
        // Transit mode end
        // GPX Map Start
        else if (routeType.compareTo("gpx") == 0)
        {
            if (this.lastLocation != null)
            {
                calculateDurationLeft(this.lastLocation, null, -1.0, -1);
                this.maneuver = "gpx";

                if (route != null && route.getRouteAddresses() != null && route.getRouteAddresses().size() > 0 && route.getRouteAddresses().get(0) != null)
                    this.instruction = route.getRouteAddresses().get(0);
                else
                    this.instruction = getString(R.string.preview_mode);

                // The off-track check runs only on every 5th counted update. It always tests
                // variant 0, whatever routeVariantIndex is.
                if (route != null && route.getRouteVariants().size() > 0 && (locationUpdatesCounter % 5 == 0))
                {
                    boolean isOnPath = PolyUtil.isLocationOnPath(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), route.getRouteVariant(0).getGeoPoints(), false, onPathTolerance).first;
                    if (!isOnPath)
                    {
                        log.info("GPX off the track!");

                        Navigator app = (Navigator)getApplication();
                        if (app.getAccessoryProviderServiceObserver() != null)
                            for (AccessoryProviderServiceObserver observer : app.getAccessoryProviderServiceObserver())
                                observer.onGpxOutOfRoute();
                    }
                }

                this.updateLocation(this.lastLocation);
            }
        }
        // GPX Map End
        else
        {
            // Recalculation is considered only when all switches are on, no recalculation is
            // already running, the update is every 3rd, and the user has moved farther from the
            // start marker than the on-path tolerance. On any other update the else-if below does
            // the same step tracking without the off-route test.
            if (route != null && route.getRouteVariant(routeVariantIndex) != null && this.lastLocation != null && config != null && config.routeRecalculation && isRouteRecalcEnabled && !isRouteRecalculation &&
                    (locationUpdatesCounter % 3 == 0) && (metersFromStart > onPathTolerance))
            {
                // The tolerance is in meters. Passing geodesic false means segments are treated as
                // straight lines in Mercator projection.
                boolean isOnPath = PolyUtil.isLocationOnPath(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), route.getRouteVariant(routeVariantIndex).getGeoPoints(), false, onPathTolerance).first;
                if (!isOnPath)
                {
                    if (routeXmlLogger != null)
                        routeXmlLogger.addLocationEvent(location, true, true, -1, -1, -1);
                    Utils.showToast(this, R.string.route_recalculating, Toast.LENGTH_SHORT);
                    doFindNewRoute();
                }
                else
                {
                    Distance distanceLeft = calculateDistanceLeft(this.lastLocation, route.getRouteVariant(routeVariantIndex).getGeoPoints(), distanceTolerance, -1);
                    int currentStepNumber = distanceLeft.stepNumber;
                    double currentTotalDistance = distanceLeft.totalDistanceLeft;

                    if (currentStepNumber >= 0)
                        routeStepNumber = currentStepNumber;

                    if (currentTotalDistance >= 0)
                        routeTotalDistanceLeft = currentTotalDistance;

                    if (distanceLeft.stepDistanceLeft >= 0)
                        routeStepDistanceLeft = distanceLeft.stepDistanceLeft;

                    if (routeStepNumber != routePreviousStepNumber)
                        routeStepDistance = routeStepDistanceLeft;

                    log.info("Prev distance left: " + routeTotalDistanceLeftPrev + ", current: " + routeTotalDistanceLeft);
                    log.info("Prev step index: " + routePreviousStepNumber + ", current: " + routeStepNumber);
                    log.info("Current step total distance: " + routeStepDistance);

                    boolean isForward = true;

                    // routeTotalDistanceLeftPrev only ever decreases here, so it holds the
                    // smallest distance left so far. Movement counts as backward only when the
                    // distance grows past that minimum by more than the tolerance. For example,
                    // with prev 500 and tolerance 25, a current value of 520 is still forward and
                    // 530 is backward.
                    if ((routeTotalDistanceLeft >= 0) && (routeTotalDistanceLeft < routeTotalDistanceLeftPrev))
                    {
                        isForward = true;
                        routeTotalDistanceLeftPrev = routeTotalDistanceLeft;
                    }
                    else
                    {
                        if (((routeTotalDistanceLeftPrev - routeTotalDistanceLeft) < 0) && (Math.abs(routeTotalDistanceLeftPrev - routeTotalDistanceLeft) > onPathTolerance))
                            isForward = false;
                    }

                    log.info("Forward: " + isForward);

                    if (routeXmlLogger != null && this.lastLocation != null)
                        routeXmlLogger.addLocationEvent(location, false, isForward, distanceLeft.totalDistanceLeft, distanceLeft.stepDistanceLeft, distanceLeft.stepNumber);

                    String stepNo = "";

                    // The assignment inside the condition records the step as "previous" for the
                    // next update, and does so on every update, before any checks.
                    if ((routePreviousStepNumber = routeStepNumber) >= 0 && distanceLeft.stepDistanceLeft >= 0)
                    {
                        // The instruction shown is the one for the next step (index
                        // routeStepNumber + 1). The bounds check skips it when the user is on the
                        // last step.
                        if (routeStepNumber + 1 < route.getRouteVariant(routeVariantIndex).getInstructions().size())
                        {
                            RouteV2.Step step = route.getRouteVariant(routeVariantIndex).getInstructions().get(routeStepNumber + 1);

                            instruction = step.instruction;
                            maneuver = step.maneuver;
                            stepNo = String.valueOf(step.number);

                            // Voice is prepared for the upcoming step and for the step after it,
                            // when that exists.
                            generateVoice(step);

                            if (routeStepNumber + 2 < route.getRouteVariant(routeVariantIndex).getInstructions().size())
                            {
                                RouteV2.Step nextStep = route.getRouteVariant(routeVariantIndex).getInstructions().get(routeStepNumber + 2);
                                generateVoice(nextStep);
                            }
                        }
                    }

                    log.info("Step: " + routeStepNumber + ", Instruction: " + instruction + ", Maneuver: " + maneuver);

                    double currentDuration = calculateDurationLeft(this.lastLocation, route.getRouteVariant(routeVariantIndex).getInstructions(), distanceLeft.stepDistanceLeft, distanceLeft.stepNumber);
                    if (currentDuration >= 0)
                    {
                        arriveTime = this.durationLeftToArriveTime(currentDuration);

                        if (routeXmlLogger != null)
                            routeXmlLogger.addArriveTimeEvent(arriveTime);

                        log.info("Arrive time: " + arriveTime);
                    }

                    // The distance at which an instruction appears depends on the current speed in
                    // m/s.
                    double visibleDistance = getInstructionShowDistance(location.getSpeed());
                    // An instruction fires once per step, because instructionStepNumber trails
                    // routeStepNumber. Instructions are never pushed for the home and destination
                    // maneuvers.
                    if (distanceLeft.stepDistanceLeft >= 0 && distanceLeft.stepDistanceLeft <= visibleDistance && routeStepNumber > instructionStepNumber && (this.maneuver == null || (this.maneuver.compareTo("home") != 0 && this.maneuver.compareTo("destination") != 0)))
                    {
                        log.info("Instruction to show, distance less than: " + visibleDistance);

                        Navigator app = (Navigator)getApplication();
                        if (app.getAccessoryProviderServiceObserver() != null)
                        {
                            if (routeXmlLogger != null)
                                routeXmlLogger.addGeoFenceEvent(stepNo, instruction);

                            for (AccessoryProviderServiceObserver observer : app.getAccessoryProviderServiceObserver())
                                observer.onInstructionReady(instruction, maneuver != null ? maneuver : "", stepNo);

                            // instructionStepNumber advances only when there are observers.
                            // Without observers, voice can play again on later updates of the same
                            // step.
                            instructionStepNumber = routeStepNumber;
                            log.info("Instruction step: " + instructionStepNumber);
                        }

                        // Voice plays on the phone only for the phone or both output modes, and
                        // only while the consumer application has started. stepNo is "" when no
                        // next step was found.
                        if ((voiceOutput.compareTo("phone") == 0 || voiceOutput.compareTo("both") == 0) && isConsumerApplicationStarted)
                            playVoice(stepNo);
                    }

                    // A successful on-path update ends any recalculation in progress, which allows
                    // the off-route test to run again.
                    isRouteRecalculation = false;
                    this.updateLocation(location);
                }
            }
            else if (route != null && route.getRouteVariant(routeVariantIndex) != null && this.lastLocation != null)
            {
                Distance distanceLeft = calculateDistanceLeft(this.lastLocation, route.getRouteVariant(routeVariantIndex).getGeoPoints(), distanceTolerance, -1);

                int currentStepNumber = distanceLeft.stepNumber;
                double currentTotalDistance = distanceLeft.totalDistanceLeft;

                if (currentStepNumber >= 0)
                    routeStepNumber = currentStepNumber;

                if (currentTotalDistance >= 0)
                    routeTotalDistanceLeft = currentTotalDistance;

                if (distanceLeft.stepDistanceLeft >= 0)
                    routeStepDistanceLeft = distanceLeft.stepDistanceLeft;

                if (routeStepNumber != routePreviousStepNumber)
                    routeStepDistance = routeStepDistanceLeft;

                log.info("Prev distance left: " + routeTotalDistanceLeftPrev + ", current: " + routeTotalDistanceLeft);
                log.info("Prev step index: " + routePreviousStepNumber + ", current: " + routeStepNumber);
                log.info("Current step total distance: " + routeStepDistance);

                boolean isForward = true;

                if ((routeTotalDistanceLeft >= 0) && (routeTotalDistanceLeft < routeTotalDistanceLeftPrev))
                {
                    isForward = true;
                    routeTotalDistanceLeftPrev = routeTotalDistanceLeft;
                }
                else
                {
                    if (((routeTotalDistanceLeftPrev - routeTotalDistanceLeft) < 0) && (Math.abs(routeTotalDistanceLeftPrev - routeTotalDistanceLeft) > onPathTolerance))
                        isForward = false;
                }

                log.info("Forward: " + isForward);

                if (routeXmlLogger != null && this.lastLocation != null)
                    routeXmlLogger.addLocationEvent(location, false, isForward, distanceLeft.totalDistanceLeft, distanceLeft.stepDistanceLeft, distanceLeft.stepNumber);

                String stepNo = "";

                if ((routePreviousStepNumber = routeStepNumber) >= 0 && distanceLeft.stepDistanceLeft >= 0)
                {
                    if (routeStepNumber + 1 < route.getRouteVariant(routeVariantIndex).getInstructions().size())
                    {
                        RouteV2.Step step = route.getRouteVariant(routeVariantIndex).getInstructions().get(routeStepNumber + 1);

                        instruction = step.instruction;
                        maneuver = step.maneuver;
                        stepNo = String.valueOf(step.number);

                        generateVoice(step);

                        if (routeStepNumber + 2 < route.getRouteVariant(routeVariantIndex).getInstructions().size())
                        {
                            RouteV2.Step nextStep = route.getRouteVariant(routeVariantIndex).getInstructions().get(routeStepNumber + 2);
                            generateVoice(nextStep);
                        }
                    }
                }

                log.info("Step: " + routeStepNumber + ", Instruction: " + instruction + ", Maneuver: " + maneuver);

                double currentDuration = calculateDurationLeft(this.lastLocation, route.getRouteVariant(routeVariantIndex).getInstructions(), distanceLeft.stepDistanceLeft, distanceLeft.stepNumber);
                if (currentDuration >= 0)
                {
                    arriveTime = this.durationLeftToArriveTime(currentDuration);

                    if (routeXmlLogger != null)
                        routeXmlLogger.addArriveTimeEvent(arriveTime);

                    log.info("Arrive time: " + arriveTime);
                }

                double visibleDistance = getInstructionShowDistance(location.getSpeed());
                if (distanceLeft.stepDistanceLeft >= 0 && distanceLeft.stepDistanceLeft <= visibleDistance && routeStepNumber > instructionStepNumber && (this.maneuver == null || (this.maneuver.compareTo("home") != 0 && this.maneuver.compareTo("destination") != 0)))
                {
                    log.info("Instruction to show, distance less than: " + visibleDistance);

                    Navigator app = (Navigator)getApplication();
                    if (app.getAccessoryProviderServiceObserver() != null)
                    {
                        if (routeXmlLogger != null)
                            routeXmlLogger.addGeoFenceEvent(stepNo, instruction);

                        for (AccessoryProviderServiceObserver observer : app.getAccessoryProviderServiceObserver())
                            observer.onInstructionReady(instruction, maneuver != null ? maneuver : "", stepNo);

                        instructionStepNumber = routeStepNumber;
                    }

                    if ((voiceOutput.compareTo("phone") == 0 || voiceOutput.compareTo("both") == 0) && isConsumerApplicationStarted)
                        playVoice(stepNo);
                }

                if (this.lastLocation != null)
                    this.updateLocation(this.lastLocation);
            }
            else
            {
                // With no usable route, preview mode is shown and only the duration estimate is
                // updated.
                if (this.lastLocation != null)
                {
                    calculateDurationLeft(this.lastLocation, null, -1.0, -1);
                    this.maneuver = "preview";
                    this.instruction = getString(R.string.preview_mode);
                    this.updateLocation(this.lastLocation);
                }
            }
        }

        oldLocation = this.lastLocation;
    }

	@Override
	public void onNewInstructions(List<Geofence> list, int transitionType) {
		// Nothing is announced until a route has registered its geofences; an empty map means no
		// navigation is in progress.
		if(geoFencesMap == null || geoFencesMap.size() == 0) return;
		final Navigator application = (Navigator)getApplication();
		if(list != null && list.size() != 0) {
			log.info("onNewInstructions: " + list.size());
			if(transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
				log.info("Enter geozone: " + list.size());
				double speed;
				// Without a fix the speed counts as 0, so the instruction distance falls back to
				// its stationary value.
				if(lastLocation != null) {
					speed = lastLocation.getSpeed();
				}
				else speed = 0;
				double instructionShowDistance = getInstructionShowDistance(speed);
				// While the step end is still farther than the show distance, any entered
				// non-waypoint fence makes the whole event be ignored; waypoint fences pass
				// through.
				if(routeStepDistanceLeft > instructionShowDistance) {
					// Still too far from the step end to show its instruction
					for(Geofence gf : list) {
						String id = gf.getRequestId();
						Pair<Step, Step> fenceSteps = geoFencesMap.get(id);
						if(fenceSteps != null && fenceSteps.first != null) {
							if(fenceSteps.first.maneuver != null && fenceSteps.first.maneuver.compareTo("waypoint") != 0) {
								// We are not on waypoint, do not go to next step.
								if(routeXmlLogger != null)
									routeXmlLogger.addLocationEvent(lastLocation, false, true, 
										routeTotalDistanceLeft, routeStepDistanceLeft, -666);
								return;
							}
						}
					}
				}
				// The flag keeps repeated enter events from raising the zoom more than once; every
				// +2 here is undone by exactly one -2 on exit or on transition 1000.
				if(!isInGeofence) {
					isInGeofence = true;
					mapZoomLevel += 2;
					if(routeType.compareTo("transit") == 0 && application.getAccessoryProviderServiceObserver() != null) {
						for(AccessoryProviderServiceObserver obs : application.getAccessoryProviderServiceObserver()) {
							obs.onInstructionReady(getString(R.string.transit_mode), "transit", "");
						}
					}
					if(routeType.compareTo("gpx") == 0 && application.getAccessoryProviderServiceObserver() != null) {
						for(AccessoryProviderServiceObserver obs : application.getAccessoryProviderServiceObserver()) {
							obs.onInstructionReady(getString(R.string.transit_mode), "gpx", "");
						}
					}
					updateLocation(lastLocation);
				}
			}
			else if(transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
				log.info("Exit geozone: " + list.size());
				if(isInGeofence) {
					isInGeofence = false;
					mapZoomLevel -= 2;
					// Fences that were left are unregistered so they cannot fire again for this
					// route.
					List<String> requestIds = new ArrayList<>();
					for(Geofence gf : list) {
						String id = gf.getRequestId();
						requestIds.add(id);
					}
					locationService.removeGeoFences(requestIds, new OnCompleteListener<Void>() {
							@Override
							public void onComplete(Task<Void> task) {
								log.info("removeGeoFences finished");
							}
						});
					updateLocation(lastLocation);
				}
				return;
			}
			// The copy starts index-aligned with list, and walking list backwards keeps that
			// alignment after each remove(i).
			List<Geofence> waypoints = new ArrayList<>(list);
			for(int i = list.size()-1; i >= 0; i--) {
				Geofence gf = list.get(i);
				String id = gf.getRequestId();
				Pair<Step, Step> fenceSteps = geoFencesMap.get(id);
				if(fenceSteps != null && fenceSteps.first != null) {
					if(fenceSteps.first.maneuver != null && fenceSteps.first.maneuver.compareTo("waypoint") == 0) {
						int number = fenceSteps.first.number;
						// A waypoint is dropped from the pending set only when its number is a
						// valid index into the route's waypoints, but its instruction is still
						// sent either way.
						if(number >= 0 && route != null && number < route.getWayPoints().size()) {
							waypoints.remove(i);
							TextValue name = wayPointsMap.remove(number);
							log.info("Waypoint: " + number + " passed, removed: " + (name != null));
						}
						String instruction = fenceSteps.first.instruction;
						if(application.getAccessoryProviderServiceObserver() != null) {
							if(routeXmlLogger != null)
							routeXmlLogger.addGeoFenceEvent(id, instruction);
							for(AccessoryProviderServiceObserver obs : application.getAccessoryProviderServiceObserver()) {
								obs.onInstructionReady(instruction, "waypoint", "");
							}
						}
					}
				}
			}
			// All entered fences were waypoints, so there is no step instruction left to choose.
			if(waypoints.size() == 0) return;
			List<Pair<String, Pair<Step, Step>>> steps = new ArrayList<>(10);
			for(Geofence gf : waypoints) {
				String id = gf.getRequestId();
				steps.add(Pair.create(id, geoFencesMap.get(id)));
			}
			// Order the entered geofences by step number, the last one is the farthest step
			Collections.sort(steps, new Comparator<Pair<String, Pair<Step, Step>>>() {
				@Override
				public int compare(Pair<String, Pair<Step, Step>> left, Pair<String, Pair<Step, Step>> right) {
					// Pairs with a missing step compare as equal, so they keep no defined position
					// in the order.
					if(left.second != null && left.second.first != null && right.second != null && right.second.first != null) {
						if(left.second.first.number < right.second.first.number) return -1;
						if(left.second.first.number > right.second.first.number) return 1;
					}
					return 0;
				}
			});
			// The highest step number wins when several fences are entered at once; steps is
			// non-empty here because waypoints was.
			Pair<String, Pair<Step, Step>> pair = steps.get(steps.size() - 1);
			String id = pair.first != null ? pair.first : "";
			String maneuver = pair.second != null && pair.second.first != null ? pair.second.first.maneuver : "";
			String instruction = pair.second != null && pair.second.first != null ? pair.second.first.instruction : "";
			String stepNumber = "";
			if(pair.second != null && pair.second.first != null) {
				stepNumber = String.valueOf(pair.second.first.number);
			}
			// Only "home" and "destination" maneuvers are announced from this point on; other step
			// instructions are not sent here.
			if(maneuver != null && (maneuver.compareTo("home") == 0 || maneuver.compareTo("destination") == 0)) {
				if(route != null && route.getRouteVariant(routeVariantIndex) != null) {
					try {
						int size = route.getRouteVariant(routeVariantIndex).getGeoPoints().size();
						// An empty point list makes size - 1 equal -1 and throws, which lands in
						// the catch below.
						LatLng lastPoint = route.getRouteVariant(routeVariantIndex).getGeoPoints().get(size - 1);
						// Geofence id holds "latitude:longitude" of its point
						String[] coordinates = id.split(":");
						// The match uses exact double equality against the parsed id, so the toast
						// appears only when the id was built from this very point.
						if(coordinates.length == 2 && lastPoint.latitude == Double.valueOf(coordinates[0]).doubleValue()
								&& lastPoint.longitude == Double.valueOf(coordinates[1]).doubleValue()) {
							Utils.showToast(this, R.string.destination_reached, Toast.LENGTH_LONG);
							if(routeXmlLogger != null)
								routeXmlLogger.addLocationEvent(lastLocation, false, true, 0.0, 0.0, 0);
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					if(application.getAccessoryProviderServiceObserver() != null) {
						if(routeXmlLogger != null)
						routeXmlLogger.addGeoFenceEvent(id, instruction);
						for(AccessoryProviderServiceObserver obs : application.getAccessoryProviderServiceObserver()) {
							obs.onInstructionReady(instruction, maneuver, stepNumber);
						}
					}
					// The voice plays on the phone only for the "phone" or "both" setting, and
					// only while the consumer application is started.
					if((voiceOutput.compareTo("phone") == 0 || voiceOutput.compareTo("both") == 0) && isConsumerApplicationStarted) {
						playVoice(stepNumber);
					}
				}
			}
		}
		else if(transitionType == 1000) {
			// Unlike the exit branch, this leaves the registered geofences in place and only
			// restores the zoom level.
			if(isInGeofence) {
				isInGeofence = false;
				mapZoomLevel -= 2;
				updateLocation(lastLocation);
			}
		}
	}
	
	@Override
	public void onAddressReceivingStarted() {
		log.info("onAddressReceivingStarted");
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAddressReceivingFinished(String address, Location location, Exception error) {
		log.info("onAddressReceivingFinished " + address + ", error: " + (error != null ? error.getMessage() : "Success"));
		progressBar.setVisibility(View.GONE);
		// With the map view closed the result fills the start field; with it open the result
		// becomes a tapped-point marker instead.
		if(!isMapViewOpened) {
        if(address != null && address.length() > 0) {
			// We have an address here, display it
			fromSearchView.setQuery(address, false);
			setCursorPosition(fromSearchView, 0);
        }
        else if(location != null) {
			// We have location here but no address, display lat, lng
			String latLng = String.format(Locale.UK, "(%.4f, %.4f)", location.getLatitude(), location.getLongitude());
			fromSearchView.setQuery(latLng, false);
        }
		else {
			// Neither location nor address here, display some message in the text box
			fromSearchView.setQuery("", false);
			fromSearchView.setQueryHint(getString(R.string.location_error));
		}
		focusableAnchor.requestFocus();
		// Re-add the route markers and rebuild the route from the new start point
		if((navigationState == NavigationState.started || navigationState == NavigationState.paused)
				&& !isGettingAddressForStartPoint) {
			// The flag is cleared on this path as well, so the next address result is handled
			// normally.
			if(map == null) {
				isGettingAddressForStartPoint = false;
				return;
			}
			// The destination pin is removed before it is re-added so that only one copy stays on
			// the map.
			if(endMarker != null) {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(endMarker.getPosition());
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_destination));
				endMarker.remove(); endMarker = null;
				endMarker = map.addMarker(markerOptions);
			}
			if(waypoint1Marker != null) {
				LatLng waypoint1Position = waypoint1Marker.getPosition();
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(waypoint1Position);
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
				waypoint1Marker = map.addMarker(markerOptions);
			}
			if(waypoint2Marker != null) {
				LatLng waypoint2Position = waypoint2Marker.getPosition();
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(waypoint2Position);
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
				waypoint2Marker = map.addMarker(markerOptions);
			}
			if(waypoint3Marker != null) {
				LatLng waypoint3Position = waypoint3Marker.getPosition();
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(waypoint3Position);
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
				waypoint3Marker = map.addMarker(markerOptions);
			}
			findRoute();
		}
		// Cleared on every path out of this branch, so one start-point lookup never suppresses a
		// later rebuild.
		isGettingAddressForStartPoint = false;
		return;
		}
        if(location != null && map != null) {
		String poiID = null;
		if(location.getExtras() != null) {
			poiID = location.getExtras().getString("poi");
		}
		mapTappedLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_map));
		if(address != null && address.length() > 0) {
			mapTappedAddress = address;
			markerOptions.position(mapTappedLatLng).title(getString(R.string.found_here)).snippet(mapTappedAddress);
		}
		// We have location here but not address, use lat, lng
		else {
			// Same fixed four-decimal format as the start field, e.g. "(51.5074, -0.1278)".
			mapTappedAddress = String.format(Locale.UK, "(%.4f, %.4f)", location.getLatitude(), location.getLongitude());
			markerOptions.position(mapTappedLatLng).title(getString(R.string.not_found_here)).snippet(mapTappedAddress); 
		}
		// Only one tapped-point marker exists at a time.
		if(mapTappedMarker != null) mapTappedMarker.remove();
		mapTappedMarker = map.addMarker(markerOptions);
		// The tag is set only for a non-empty POI id, so markers without one keep no tag.
		if(poiID != null && poiID.length() > 0) mapTappedMarker.setTag(poiID);
		mapTappedMarker.showInfoWindow();
		}
	}
	
	@Override
	public void onLocationReceivingStarted() {
		log.info("onLocationReceivingStarted");
		progressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onLocationReceivingFinished(Location location, Exception error) {
		log.info("onLocationReceivingFinished " + location + ", error: " + (error != null ? error.getMessage() : "Success"));
		progressBar.setVisibility(View.GONE);

		if (location != null) {
			if (map != null) {
				LatLng point = new LatLng(location.getLatitude(), location.getLongitude());

				// A true "notmove" extra keeps the camera still. A missing key reads as false.
				boolean notmove = location.getExtras().getBoolean("notmove");
				if (!notmove) {
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(point)
							.zoom(mapViewZoomLevel)
							.build();
					CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
					map.animateCamera(cameraUpdate);
				}
				
				String address = location.getExtras().getString("address");
				if (address != null && address.length() > 0) {
					String primary = location.getExtras().getString("primary");
					String secondary = location.getExtras().getString("secondary");
					String type = location.getExtras().getString("type");
				
					searchRecentSuggestions.saveRecentQuery(address, null);
					// The location is stored as a favourite only when both primary and secondary
					// text exist. The current location is then refreshed for the suggestions
					// provider.
					if (!TextUtils.isEmpty(primary) && !TextUtils.isEmpty(secondary)) {
						RemoteLocationSuggestionsProvider.storeFavouriteLocation(this, primary, secondary, type, point);
						if (locationService != null) {
							locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
								@Override
								public void onCurrentLocationReceived(Location location) {
									if (location != null) {
										RemoteLocationSuggestionsProvider.setLocation(location);
									}
								}
							});
						}
					}
					
					// A "mode" extra overrides the field that is being searched for.
					// SearchFor.valueOf needs the exact constant name and throws
					// IllegalArgumentException on any other string.
					SearchFor searchFor = this.searchFor;
					String mode = location.getExtras().getString("mode");
					if (mode != null) {
						searchFor = SearchFor.valueOf(mode); 
					}
					
					// Each field's marker is created once and then moved on later results.
					if (searchFor == SearchFor.startPoint) {
						if (startMarker == null) {
							MarkerOptions options = new MarkerOptions();
							options.position(point);
							options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_home));
							startMarker = map.addMarker(options);
						} else {
							startMarker.setPosition(point);
						}
						fromSearchView.setQuery(address, false);
						// The cursor goes to 0 so the start of a long address stays visible.
						setCursorPosition(fromSearchView, 0);
					} else if (searchFor == SearchFor.endPoint) {
						if (endMarker == null) {
							MarkerOptions options = new MarkerOptions();
							options.position(point);
							options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_destination));
							endMarker = map.addMarker(options);
						} else {
							endMarker.setPosition(point);
						}
						toSearchView.setQuery(address, false);
						setCursorPosition(toSearchView, 0);
					} else if (searchFor == SearchFor.wayPoint1) {
						if (waypoint1Marker == null) {
							MarkerOptions options = new MarkerOptions();
							options.position(point);
							options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
							waypoint1Marker = map.addMarker(options);
						} else {
							waypoint1Marker.setPosition(point);
						}
						wayPoint1SearchView.setQuery(address, false);
						setCursorPosition(wayPoint1SearchView, 0);
					} else if (searchFor == SearchFor.wayPoint2) {
						if (waypoint2Marker == null) {
							MarkerOptions options = new MarkerOptions();
							options.position(point);
							options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
							waypoint2Marker = map.addMarker(options);
						} else {
							waypoint2Marker.setPosition(point);
						}
						wayPoint2SearchView.setQuery(address, false);
						setCursorPosition(wayPoint2SearchView, 0);
					} else if (searchFor == SearchFor.wayPoint3) {
						if (waypoint3Marker == null) {
							MarkerOptions options = new MarkerOptions();
							options.position(point);
							options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
							waypoint3Marker = map.addMarker(options);
						} else {
							waypoint3Marker.setPosition(point);
						}
						wayPoint3SearchView.setQuery(address, false);
						setCursorPosition(wayPoint3SearchView, 0);
					}
				}
			}

			// Each successful location result runs at most one queued task, posted so that it runs
			// after this callback returns. Any remaining tasks wait for the next successful
			// result.
			if (taskQueue != null && !taskQueue.isEmpty()) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// A failed lookup may have dropped the chain since this was posted.
						if (taskQueue == null) return;
						log.info("TaskQueue: #" + taskQueue.size()); 
						taskQueue.run();
					}
				});
			}
		} else {
			// A failed lookup drops the whole pending chain. A null queue then counts as empty in
			// both checks above. An empty queue is kept.
			if (taskQueue != null && !taskQueue.isEmpty()) {
				taskQueue = null;
			}
			
			Utils.showToast(MainActivity.this, R.string.location_error, Toast.LENGTH_LONG);

	        View view = findViewById(android.R.id.content);
	    	new ShakeAnimation(view)
	    			.setNumOfShakes(1)
					.setDuration(25L)
					.animate();
		}
	}

	@Override
	public void onRouteReceivingStarted() {
		log.info("onRouteReceivingStarted");
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRouteReceivingFinished(RouteV2 route) {
		log.info("onRouteReceivingFinished");
		progressBar.setVisibility(View.GONE);
		
		// The soft keyboard is hidden before any route result or error is shown.
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
		// A route is accepted only with at least one variant, a status equal to "ok" ignoring
		// case, and both start and end markers placed. On rejection, any running or paused
		// navigation is stopped.
		if (map == null || route == null || route.getRouteVariants().size() <= 0 ||
				route.getStatus() == null || route.getStatus().toLowerCase().compareTo("ok") != 0 ||
				startMarker == null || endMarker == null) {
			hidePagerScript();
			hidePlaceDetails();

	        Utils.showToast(this, R.string.route_error, Toast.LENGTH_LONG);

	        View view = findViewById(android.R.id.content);
	    	new ShakeAnimation(view)
	    			.setNumOfShakes(1)
					.setDuration(25L)
					.animate();

			removeVoices();
			isRouteRecalculation = false;
			if (navigationState == NavigationState.started ||
				navigationState == NavigationState.paused) {
				onNavigationStopClicked(null);
			}
			
			return;
		}
		
		// This logs the size from the previous route, because the map is only refilled below.
		log.info("Not passed waypoints: " + wayPointsMap.size());
		removeVoices();
	    routeVariantIndex = 0;
		isRouteSaved = false;
		this.route = route;
		invalidateOptionsMenu();
		
		wayPointsMap.clear();
		// Keys are the waypoint positions in the route, starting at 0.
		for (int i = 0; i < route.getWayPoints().size(); ++i) {
			RouteV2.TextValue wayPoint = route.getWayPoints().get(i);
			wayPointsMap.put(i, wayPoint);
		}
		
		drawRoute(route);

		log.info("Route variants: " + route.getRouteVariants().size());
		// Each variant gets an extra final step at its last geo point, numbered with the previous
		// instruction count. For example, a variant with 12 instructions gets a final step
		// numbered 12. A variant with no geo points would index -1 and throw.
		for (int i = 0; i < route.getRouteVariants().size(); ++i) {
			int finalIndex = route.getRouteVariant(i).getGeoPoints().size() - 1;
			RouteV2.Step finalStep = new RouteV2.Step(route.getRouteVariant(i).getGeoPoints().get(finalIndex));
			finalStep.instruction = getString(R.string.destination_reached);
			finalStep.maneuver = "destination";
			finalStep.number = route.getRouteVariant(i).getInstructions().size(); 
			this.route.getRouteVariant(i).getInstructions().add(finalStep);
		}

		// This is the geodesic length of the first variant in meters. It seeds the previous
		// distance-left value.
		routeTotalDistanceLeftPrev = SphericalUtil.computeLength(route.getRouteVariant(routeVariantIndex).getGeoPoints());
		log.info("Route total length = " + routeTotalDistanceLeftPrev);

		// Bounds with the southwest latitude above the northeast latitude, or a map that is not
		// laid out yet, throw here. The camera then stays where it was. Padding is 50 pixels.
		try {
	        LatLngBounds viewBounds = new LatLngBounds(route.getSouthWestBound(), route.getNorthEastBound());
	        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(viewBounds, 50);
	        map.animateCamera(cameraUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A route that arrives during navigation replaces the active one and navigation restarts
		// with its markers. Otherwise the route is shown as a script in the pager.
		if (navigationState == NavigationState.started ||
			navigationState == NavigationState.paused) {
			Utils.showToast(this, R.string.new_route_created, Toast.LENGTH_LONG);
			int count = setRouteMarkers(false);
			log.info("Number of route markers: " + count);
			doStart();
		} else {
			PagerScriptListAdapter adapter = new PagerScriptListAdapter(this, route, routeVariantIndex);
			scriptPager.setAdapter(adapter);
			
            // The panel swap is posted so that it runs after the new adapter has been set.
            new Handler().post(new Runnable() {
            	@Override
            	public void run() {
        			hidePlaceDetails();
     				showPagerScript();
            	}
            });
		}
	}

	@Override
	public void onStreetViewImageReceivingStarted() {
		log.info("onStreetViewImageReceivingStarted");
		isStreetViewImageAcquiring = true;
	}

	@Override
	public void onStreetViewImageReceivingFinished(String imageData) {
		log.info("onStreetViewImageReceivingFinished: " + (imageData != null ? imageData.length() : 0));
		// Images are passed to accessory observers only while navigation is started.
		if (navigationState != NavigationState.started) {
			return;
		}
		
		Navigator navigator = (Navigator)getApplication();
		if (navigator.getAccessoryProviderServiceObserver() != null) {
			if (imageData != null) {
				for (AccessoryProviderServiceObserver observer : navigator.getAccessoryProviderServiceObserver()) {
					observer.onMapImageReady(imageData, AccessoryProviderServiceObserver.MapType.streetView); 
				}
			}
		}
		
		isStreetViewImageAcquiring = false;
	}
	
	@Override
	public void onPlaceImageReceivingStarted() {
		log.info("onPlaceImageReceivingStarted");
	}
	
	@Override
	public void onPlaceImageReceivingFinished(Bitmap bitmap, List<String> info) {
		log.info("onPlaceImageReceivingFinished");
		// Index layout of info: 0 name, 1 address, 2 phone, 3 web, 4 rating, 5 rating count, 6
		// newline-separated opening hours, 7 open-now flag, 8 attribution HTML. All nine entries
		// must be present, and name and address must be non-empty.
		if (bitmap == null || info == null || info.size() < 9 ||
			info.get(0) == null || info.get(0).length() == 0 ||  // Place name
			info.get(1) == null || info.get(1).length() == 0) {  // Place address
			return;
		}
		
		TextView placeName = findViewById(R.id.place_details_name);
		placeName.setText(info.get(0));
		TextView placeAddress = findViewById(R.id.place_details_address);
		placeAddress.setText(info.get(1));
		ImageButton phoneButton = findViewById(R.id.place_details_phone);
		phoneButton.setTag(info.get(2));
		phoneButton.setVisibility(info.get(2) == null || info.get(2).length() <= 0 ? View.INVISIBLE : View.VISIBLE);
		ImageButton webButton = findViewById(R.id.place_details_web);
		webButton.setTag(info.get(3));
		webButton.setVisibility(info.get(3) == null || info.get(3).length() <= 0 ? View.INVISIBLE : View.VISIBLE);
		TextView placeRating = findViewById(R.id.place_details_rate);
		placeRating.setText(info.get(4));
		areOpeningHours = info.get(6) != null && info.get(6).length() > 0;
		TextView openingDayMon = findViewById(R.id.place_details_opening_day_mon);
		TextView openingHoursMon = findViewById(R.id.place_details_opening_hours_mon);
		TextView openingDayTue = findViewById(R.id.place_details_opening_day_tue);
		TextView openingHoursTue = findViewById(R.id.place_details_opening_hours_tue);
		TextView openingDayWed = findViewById(R.id.place_details_opening_day_wed);
		TextView openingHoursWed = findViewById(R.id.place_details_opening_hours_wed);
		openingHoursWed.setTypeface(robotoNormalCondTypeface);
		TextView openingDayThu = findViewById(R.id.place_details_opening_day_thu);
		TextView openingHoursThu = findViewById(R.id.place_details_opening_hours_thu);
		openingHoursThu.setTypeface(robotoNormalCondTypeface);
		TextView openingDayFri = findViewById(R.id.place_details_opening_day_fri);
		TextView openingHoursFri = findViewById(R.id.place_details_opening_hours_fri);
		TextView openingDaySat = findViewById(R.id.place_details_opening_day_sat);
		TextView openingHoursSat = findViewById(R.id.place_details_opening_hours_sat);
		TextView openingDaySun = findViewById(R.id.place_details_opening_day_sun);
		TextView openingHoursSun = findViewById(R.id.place_details_opening_hours_sun);
		TextView[] openingDays = new TextView[] {
			openingDayMon, openingDayTue, openingDayWed, openingDayThu,
			openingDayFri, openingDaySat, openingDaySun};
		TextView[] openingHours = new TextView[] {
				openingHoursMon, openingHoursTue, openingHoursWed, openingHoursThu,
				openingHoursFri, openingHoursSat, openingHoursSun};
		// All seven rows are blanked first, so a shorter hours list or a place without hours
		// leaves no text from the previous place.
		for (int i = 0; i < 7; ++i) {
			TextView day = openingDays[i];
			day.setText(" ");
			day.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
		for (int i = 0; i < 7; ++i) {
			TextView hours = openingHours[i];
			hours.setText(" ");
			hours.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
		if (areOpeningHours) {
			String[] hours = info.get(6).split("\n");
			// More than seven lines leaves the table blank. Each line is split on ": ", so
			// "Monday: 9:00 AM" gives "Monday" and "9:00 AM", because "9:00" has no space after
			// its colon. A line that does not split into exactly two parts goes whole into the day
			// column.
			if (hours != null && hours.length > 0 && hours.length <= 7) {
				for (int i = 0; i < hours.length; ++i) {
					String[] dayAndHours = hours[i].split(": ");
					if (dayAndHours != null && dayAndHours.length == 2) {
						openingDays[i].setText(dayAndHours[0]);
						openingHours[i].setText(dayAndHours[1]);
						// Even rows (Mon, Wed, Fri, Sun) get the divider background, which shades
						// alternate rows.
						if (i % 2 == 0) {
							openingDays[i].setBackgroundColor(getResources().getColor(R.color.navigator_list_divider_color));
							openingHours[i].setBackgroundColor(getResources().getColor(R.color.navigator_list_divider_color));
						}
					} else {
						openingDays[i].setText(hours[i]);
					}
				}
			}
		}
		TextView placeOpened = findViewById(R.id.place_details_opened);
		// -1 means the open state is unknown. A null or non-numeric entry fails the parse and
		// keeps -1, which hides the open label and both icons.
		int isOpenedNow = -1;
		try {
			isOpenedNow = Integer.valueOf(info.get(7));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		ImageView timeIcon = findViewById(R.id.place_details_time_icon);
		ImageView expandIcon = findViewById(R.id.place_details_expand_icon);
		if (isOpenedNow == 1) {
			placeOpened.setText(R.string.now_opened);
			placeOpened.setTextColor(getResources().getColor(R.color.fab_start_color));
			placeOpened.setVisibility(View.VISIBLE);
			ColorStateList colors = AppCompatResources.getColorStateList(MainActivity.this, R.color.fab_start_color);
			ImageViewCompat.setImageTintList(timeIcon, colors);
			timeIcon.setVisibility(View.VISIBLE);
			for (int i = 0; i < 7; ++i) {
				openingDays[i].setTextColor(getResources().getColor(R.color.fab_start_color));
			}
			for (int i = 0; i < 7; ++i) {
				openingHours[i].setTextColor(getResources().getColor(R.color.fab_start_color));
			}
			ImageViewCompat.setImageTintList(expandIcon, colors);
			expandIcon.setVisibility(areOpeningHours ? View.VISIBLE : View.GONE);
		}
		else if (isOpenedNow == 0) {
			placeOpened.setText(R.string.now_closed);
			placeOpened.setTextColor(getResources().getColor(R.color.fab_stop_color));
			placeOpened.setVisibility(View.VISIBLE);
			timeIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_stop_color)));
			timeIcon.setVisibility(View.VISIBLE);
			for (int i = 0; i < 7; ++i) {
				openingDays[i].setTextColor(getResources().getColor(R.color.fab_stop_color));
			}
			for (int i = 0; i < 7; ++i) {
				openingHours[i].setTextColor(getResources().getColor(R.color.fab_stop_color));
			}
			expandIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_stop_color)));
			expandIcon.setVisibility(areOpeningHours ? View.VISIBLE : View.GONE);
		}
		else {
			placeOpened.setVisibility(View.GONE);
			timeIcon.setVisibility(View.GONE);
			expandIcon.setVisibility(View.GONE);
		}
		double rate = -1;
		if (info.get(4) != null && info.get(4).length() > 0) {
			try {
				rate = Double.valueOf(info.get(4));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		PlacesListAdapter.setRatingStars(
				findViewById(R.id.place_details_rating_star_1),
				findViewById(R.id.place_details_rating_star_2),
				findViewById(R.id.place_details_rating_star_3),
				findViewById(R.id.place_details_rating_star_4),
				findViewById(R.id.place_details_rating_star_5),
				rate);
		TextView placeRatingNum = findViewById(R.id.place_details_rating_num);  
		// The count is wrapped in parentheses, e.g. "128" shows as "(128)".
		placeRatingNum.setText("(" + info.get(5) + ")");
		placeRatingNum.setVisibility(info.get(5) != null && info.get(5).length() > 0 ? View.VISIBLE : View.GONE);
		LinearLayout ratingContainer = findViewById(R.id.place_details_rating);
		// -1 marks a missing or unparsable rating, NaN one given as "NaN". In both cases the rating
		// row stays in the layout but is hidden.
		ratingContainer.setVisibility(!Double.isNaN(rate) && rate != -1 ? View.VISIBLE : View.INVISIBLE);
		TextView placeAttributions = findViewById(R.id.place_details_attributions);
		if (info.get(8) != null && info.get(8).length() > 0) {
			placeAttributions.setText(Html.fromHtml(info.get(8)), TextView.BufferType.SPANNABLE);
			Spannable attributionText = (Spannable)placeAttributions.getText();
			// The whole attribution text is coloured white, over the colours of any HTML links.
			attributionText.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.white)), 0, attributionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			placeAttributions.setVisibility(View.VISIBLE);
		} else {
			placeAttributions.setText(" ");
			placeAttributions.setVisibility(View.GONE);
		}
		ImageView placeImage = findViewById(R.id.place_details_image);
		placeImage.setImageBitmap(bitmap);
		
		showPlaceDetails();
	}

    @Override
    public void onPlaceLocationReceivingStarted() {
        log.info("onPlaceLocationReceivingStarted");
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaceLocationReceivingFinished(final Location feature) {
        log.info("onPlaceLocationReceivingFinished: " + feature);
        progressBar.setVisibility(View.GONE);
        if (feature != null) {
            feature.getExtras().getString("address");
            onLocationReceivingFinished(feature, null);
        }
    }

    @Override
    public void onPlaceDetailsReceivingStarted() {
        log.info("onPlaceDetailsReceivingStarted");
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaceDetailsReceivingFinished(LocationService.PlaceDetails feature, LatLng latLng, String name) {
        log.info("onPlaceDetailsReceivingFinished");
        progressBar.setVisibility(View.GONE);
        // Results that arrive after the map view was closed are dropped.
        if (!isMapViewOpened) return;

        if (feature != null && map != null) {
            mapTappedLatLng = new LatLng(latLng.latitude, latLng.longitude);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_map));
            if (feature.address != null && feature.address.length() > 0) {
                mapTappedAddress = name + ", " + feature.address;
                markerOptions
                        .position(mapTappedLatLng)
                        .title(getString(R.string.found_here))
                        .snippet(feature.address);
            } else {
                // Locale.UK keeps '.' as the decimal separator whatever the device locale, so
                // 51.50735, -0.12776 always reads "(51.5074, -0.1278)".
                mapTappedAddress = String.format(Locale.UK, "(%.4f, %.4f)", latLng.latitude, latLng.longitude);
                markerOptions
                        .position(mapTappedLatLng)
                        .title(getString(R.string.not_found_here))
                        .snippet(mapTappedAddress);
            }
            // Only one tapped marker is kept on the map; the previous one is removed before
            // adding.
            if (mapTappedMarker != null) mapTappedMarker.remove();
            mapTappedMarker = map.addMarker(markerOptions);
            // Tag order is name, opened, rating; anything reading the tag relies on these
            // positions.
            ArrayList<Object> tagData = new ArrayList<Object>();
            tagData.add(name);
            tagData.add(feature.opened);
            tagData.add(feature.rating);
            mapTappedMarker.setTag(tagData);
            mapTappedMarker.showInfoWindow();
        }
    }

    @Override
    public void onPlacesNearbyReceivingStarted() {
        log.info("onPlacesNearbyReceivingStarted");
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlacesNearbyReceivingFinished(final ArrayList<LocationService.PlaceDetails> features, String name) {
        log.info("onPlacesNearbyReceivingFinished");
        progressBar.setVisibility(View.GONE);
        if (features != null && features.size() != 0) {
            if (features.size() == 1) {
                // Locale.UK gives '.' decimals. Coordinates stay under 1000 in magnitude, so no
                // grouping separator ever appears. Up to 8 digits turns 51.5073509 into
                // "51.5073509" and 2.0 into "2".
                NumberFormat decimalFormat = NumberFormat.getInstance(Locale.UK);
                decimalFormat.setMaximumFractionDigits(8);
                String latLng = decimalFormat.format(features.get(0).position.latitude) + "," +
                                decimalFormat.format(features.get(0).position.longitude);
                String searchQuery = features.get(0).name;
                if (features.get(0).address != null && features.get(0).address.length() > 0) {
                    searchQuery += ", " + features.get(0).address;
                }
                // Only empty when the name is empty and no address was appended. The query then
                // falls back to the coordinates, e.g. "(51.5,-0.12)".
                if (TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "(" + latLng + ")";
                }

                RemoteLocationSuggestionsProvider.AddressLocation location =
                        new RemoteLocationSuggestionsProvider.AddressLocation();
                location.name = features.get(0).name;
                location.address = features.get(0).address;
                location.type = PlacesListAdapter.placeToIconAsText(this, features.get(0).type);
                location.latLng = latLng;

                Gson gson = new Gson();
                String data = null;
                try {
                    data = gson.toJson(location);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent searchIntent = new Intent();
                searchIntent.setAction(Intent.ACTION_SEARCH);
                // The query is put into the URI path without escaping, so commas and spaces are
                // carried as-is.
                Uri uri = new Uri.Builder().encodedPath(searchQuery).build();
                searchIntent.setData(uri);
                searchIntent.putExtra(SearchManager.EXTRA_DATA_KEY, data);
                // A single result is handed to the normal search-intent handling instead of
                // opening the map list.
                onNewIntent(searchIntent);

            } else {
                if (requestLocationPermission(NEARBY_PERMISSION_REQUEST_CODE, true)) {
                    if (locationService != null) {

                        // Insert an advertised watch app at the top of the list
                        if (config.ads != null && config.ads.length > 0) {
                            String modelName = Navigator.getModelName();
                            for (RemoteAd ad : config.ads) {
                                if (ad.type.compareTo("fit") == 0) {
                                    if (Utils.isGearFit(modelName)) {
                                        if (ad.store.compareTo("play") == 0 && Utils.isAppInstalled(this, ad.id)) {
                                            break;
                                        }
                                        LocationService.PlaceDetails adItem = new LocationService.PlaceDetails();
                                        adItem.name = ad.name;
                                        adItem.address = ad.text;
                                        // -1 for opened and rating marks these items as ads rather
                                        // than places.
                                        adItem.opened = -1;
                                        adItem.rating = -1.0;
                                        adItem.type = "";
                                        // extra always holds four comma-separated fields: icon,
                                        // id, store, then the url or a single space.
                                        adItem.extra = ad.icon + "," + ad.id + "," + ad.store + "," + " ";
                                        features.add(0, adItem);
                                        break;
                                    }
                                } else if (ad.type.compareTo("galaxy") == 0) {
                                    if (Utils.isGalaxyWatch(modelName) || Utils.isGearSport(modelName) ||
                                            Utils.isGearS3(modelName) || Utils.isGearS2(modelName)) {
                                        if (ad.store.compareTo("play") == 0 && Utils.isAppInstalled(this, ad.id)) {
                                            break;
                                        }
                                        LocationService.PlaceDetails adItem = new LocationService.PlaceDetails();
                                        adItem.name = ad.name;
                                        adItem.address = ad.text;
                                        adItem.opened = -1;
                                        adItem.rating = -1.0;
                                        adItem.type = "";
                                        adItem.extra = ad.icon + "," + ad.id + "," + ad.store + "," + " ";
                                        features.add(0, adItem);
                                        break;
                                    } else if (ad.store.compareTo("galaxy") == 0) {
                                        LocationService.PlaceDetails adItem = new LocationService.PlaceDetails();
                                        adItem.name = ad.name;
                                        adItem.address = ad.text;
                                        adItem.opened = -1;
                                        adItem.rating = -1.0;
                                        adItem.type = "";
                                        adItem.extra = ad.icon + "," + ad.id + "," + ad.store + "," + ad.url;
                                        features.add(0, adItem);
                                    }
                                }
                            }
                        }

                        final Intent intent = new Intent();
                        intent.setClass(MainActivity.this, MapActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("placesDataBundle", features);

                        // The map screen opens even when no current location comes back.
                        // "locationDataBundle" is then simply absent.
                        locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
                            @Override
                            public void onCurrentLocationReceived(Location location) {
                                if (location != null) {
                                    LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                                    bundle.putParcelable("locationDataBundle", currentLocation);
                                }

                                intent.putExtra("placesDataIntent", bundle);
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        MainActivity.this, mapViewContainer, "map_transition");
                                startActivityForResult(intent, ACT_MAP_ACTIVITY_REQUEST_CODE, options.toBundle());
                            }
                        });
                    }
                }
            }
        } else {
            // No places found: fall back to a plain text search on the original name.
            Intent searchIntent = new Intent();
            searchIntent.setAction(Intent.ACTION_SEARCH);
            searchIntent.putExtra(SearchManager.QUERY, name);
            onNewIntent(searchIntent);
        }
    }

    @Override
    public void onWearableDeviceConnected(String manufacturer) {
        log.info("onWearableDeviceConnected: " + manufacturer);
        FirebaseCrashlytics.getInstance().setCustomKey("wearable", manufacturer);
    }

    @Override
    public void onWearableDeviceDisconnected(String manufacturer) {
        log.info("onWearableDeviceDisconnected: " + manufacturer);
        // Cleared to an empty value rather than removed, so crash reports show no wearable after a
        // disconnect.
        FirebaseCrashlytics.getInstance().setCustomKey("wearable", "");
    }

    @Override
    public void onScreenInfoReceived(int width, int height) {
        log.info("onScreenInfoReceived: " + width + "," + height);
    }

    @Override
    public void onConsumerApplicationStarted() {
        log.info("onConsumerApplicationStarted");
        // Set on the calling thread at once; the map work below is queued to the UI thread.
        isConsumerApplicationStarted = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isGearMapUpdateEnabled = true;
                setGearMapSize();
                // Removing any pending refresh first keeps repeated starts from stacking
                // callbacks; only one refresh runs, 500 ms later.
                mapDelayedRefreshHandler.removeCallbacks(mapDelayedRefreshCallback);
                mapDelayedRefreshHandler.postDelayed(mapDelayedRefreshCallback, 500);
                showAdIfAvailable();
            }
        });

        // Send default config to consumer app
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Navigator application = (Navigator) getApplication();
                if (application.getAccessoryProviderServiceObserver() != null) {
                    // Defaults to metric when the preference has never been set.
                    boolean isMetricUnits = Utils.getBoolPreference(MainActivity.this, "unitTypePreference", true);
                    Map<String, String> config = new HashMap<>(5);
                    config.put("units", isMetricUnits ? "metric" : "imperial");
                    for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {
                        observer.onConfigChanged(config);
                    }
                }
            }
        });
    }

    @Override
    public void onConsumerApplicationStopped() {
        log.info("onConsumerApplicationStopped");
        isConsumerApplicationStarted = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onConsumerApplicationVisibilityChanged(boolean isVisible) {
        log.info("onConsumerApplicationVisibilityChanged");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Map pushes stop while the watch app is hidden; a refresh is scheduled only when
                // it becomes visible again.
                isGearMapUpdateEnabled = isVisible;
                if (isVisible) {
                    mapDelayedRefreshHandler.removeCallbacks(mapDelayedRefreshCallback);
                    mapDelayedRefreshHandler.postDelayed(mapDelayedRefreshCallback, 500);
                }
            }
        });

    }

    @Override
    public void onMapZoomOut() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Watch zoom offset is clamped to -10..10.
                if (consumerAppZoomLevel > -Settings.consumerMapMaxZoomLevel) {
                    --consumerAppZoomLevel;
                }
                log.info("onMapZoomOut: " + consumerAppZoomLevel);
                updateLocation(lastLocation);
            }
        });
    }

    @Override
    public void onMapZoomIn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (consumerAppZoomLevel < Settings.consumerMapMaxZoomLevel) {
                    ++consumerAppZoomLevel;
                }
                log.info("onMapZoomIn: " + consumerAppZoomLevel);
                updateLocation(lastLocation);
            }
        });
    }

    @Override
    public void onViewModeChanged(ViewMode mode) {
        log.info("onViewModeChanged: " + mode);
        // A null mode is treated like any mode other than street view.
        if (mode == null) {
            showStreetView = false;
        } else if (mode == ViewMode.viewModeStreetView) {
            showStreetView = true;
        } else {
            showStreetView = false;
        }
        if (navigationState != NavigationState.stopped) {
            if (showStreetView) {
                // A street view image is requested only when no acquisition is running and no last
                // location exists.
                if (!isStreetViewImageAcquiring && lastLocation == null) {
                    if (locationService != null) {
                        locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
                            @Override
                            public void onCurrentLocationReceived(Location location) {
                                if (location != null) {
                                    // Each zoom step tilts by 3 degrees: offset 10 gives pitch 60,
                                    // 0 gives 90, -10 gives 120.
                                    double zoomLevel = 3.0 * consumerAppZoomLevel;
                                    double pitch = 90.0 - zoomLevel;
                                    locationService.getStreetViewImage(
                                            new LatLng(location.getLatitude(), location.getLongitude()),
                                            location.getBearing(),
                                            pitch, Navigator.getGearScreenWidth(),
                                            Navigator.getGearScreenHeight());
                                }
                            }
                        });
                    }
                }
            } else {
                getGearMap(false);
            }
        }
    }

    @Override
    public void onThemeModeChanged(ThemeMode mode) {
        log.info("onThemeModeChanged");
        if (mode == ThemeMode.themeModeNight) {
            nightMode = true;
        } else {
            nightMode = false;
        }
    }

    /**
     * Also called with a null view. observer.onNavigationStopped then receives true, meaning the
     * stop did not come from the button.
     */
    public void onNavigationStopClicked(View view) {
        log.info("onNavigationStopClicked");
        // Stop and pause are ignored while a route is being recalculated.
        if (isRouteRecalculation) {
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (navigationState == NavigationState.started ||
            navigationState == NavigationState.paused) {

            // Captured before the state changes, so the right button (pause or resume) is hidden
            // below.
            boolean buttonsPaused = false;
            if (navigationState == NavigationState.paused) {
                buttonsPaused = true;
            }

            navigationState = NavigationState.stopped;
            stopMapRefreshTimer();

            // Stop route logging
            if (routeXmlLogger != null) {
                routeXmlLogger.stop();
            }

            if (isInGeofence) {
                // Takes 2 off mapZoomLevel only when isInGeofence is set. Clearing the flag next
                // keeps a second stop from subtracting again.
                mapZoomLevel -= 2;
            }
            isInGeofence = false;
            consumerAppZoomLevel = 0;
            routeCurrentSpeed = 0;
            routeAverageSpeed = 0;
            routeLastCurrentSpeed = 0;
            detectedActivity = DetectedActivity.UNKNOWN;
            oldLocation = null;
            if (myPositionMarker != null) {
                myPositionMarker.remove();
                myPositionMarker = null;
                // -1 means no position icon is currently shown.
                myPositionIcon = -1;
            }
            removeVoices();
            stopVoice();

            Navigator application = (Navigator) getApplication();
            if (application.getAccessoryProviderServiceObserver() != null) {
                for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {
                    observer.onNavigationStopped(view == null);
                }
            }

            clearGeoFences();
            stopUpdates();

            enableControls();
            stopButton.hide();
            if (buttonsPaused) {
                resumeButton.hide();
            } else {
                pauseButton.hide();
            }

            // The idle buttons appear 500 ms after the hide calls above, so they do not show while
            // those are still animating out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startButton.show();
                    myLocationButton.show();
                    mapTypeButton.show();
                    trafficButton.show();

                    showDirectionsMenu();
                }
            }, 500);

            // Re-center to updated position
            if (map != null && gearMap != null) {
                CameraPosition currentPosition = map.getCameraPosition();
                CameraPosition newPositionMap = new CameraPosition.Builder()
                        .target(currentPosition.target)
                        .zoom(mapZoomLevel + mapViewZoomLevel)
                        .bearing(currentPosition.bearing)
                        .tilt(0).build();
                CameraPosition newPositionGear = new CameraPosition.Builder()
                        .target(gearMap.getCameraPosition().target)
                        .zoom(mapZoomLevel + 16 + consumerAppZoomLevel)
                        .bearing(gearMap.getCameraPosition().bearing)
                        .tilt(0).build();

                CameraUpdate mapUpdate = CameraUpdateFactory.newCameraPosition(newPositionMap);
                CameraUpdate gearUpdate = CameraUpdateFactory.newCameraPosition(newPositionGear);
                map.animateCamera(mapUpdate);
                gearMap.moveCamera(gearUpdate);
            }

            isFreePreview = false;
        }
    }

    public void onNavigationPauseClicked(View view) {
        log.info("onNavigationPauseClicked");
        if (isRouteRecalculation) {
            return;
        }

        // Acts as a toggle: started becomes paused, and paused resumes to started. The new state
        // is assigned last, after the observers are notified.
        if (navigationState == NavigationState.started) {
            stopMapRefreshTimer();

            pauseButton.hide();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resumeButton.show();
                    myLocationButton.show();
                }
            }, 500);

            // Remove position marker
            if (myPositionMarker != null) {
                myPositionMarker.remove();
                myPositionMarker = null;
                myPositionIcon = -1;
            }

            Navigator application = (Navigator) getApplication();
            if (application.getAccessoryProviderServiceObserver() != null) {
                for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {
                    observer.onNavigationPaused();
                }
            }

            stopUpdates();

            navigationState = NavigationState.paused;
        } else if (navigationState == NavigationState.paused) {

            hidePagerScript();
            hidePlaceDetails();

            resumeButton.hide();
            myLocationButton.hide();
            mapTypeButton.hide();
            trafficButton.hide();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pauseButton.show();
                }
            }, 500);

            Navigator application = (Navigator) getApplication();
            if (application.getAccessoryProviderServiceObserver() != null) {
                for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {
                    // An empty stored engine falls back to "google".
                    String engine = Utils.getStringPreference(this, "ttsTypePreference");
                    log.info("Stored TTS engine: " + engine);
                    if (engine.length() == 0) engine = "google";
                    observer.onNavigationStarted(engine);
                }
            }

            // Output goes to the watch when the preference was never set.
            voiceOutput = Utils.getStringPreference(this, "voiceOutputPreference", "watch");
            // Updates start only if permission is already granted. The state still becomes started
            // either way.
            boolean isPermitted = requestLocationPermission(LOC_UPDATE_PERMISSION_REQUEST_CODE, true);
            if (isPermitted) {
                startUpdates();
            }

            navigationState = NavigationState.started;
        }
    }

    public void onNavigationStartClicked(View view) {
        log.info("onNavigationStartClicked");
        // Taps while navigation is running or paused are ignored, so navigation cannot be started
        // twice.
        if ((navigationState == NavigationState.started) || (navigationState == NavigationState.paused)) {
            return;
        }

        if (map == null || gearMap == null) {
            return;
        }

        // A denied or pending permission returns before any state changes. The user can tap again
        // once it is granted.
        if (!requestStoragePermission(permissionStorageOnStart)) {
            return;
        }

        if (!requestLocationPermission(permissionLocationUpdates, true)) {
            return;
        }

        try {
            // Without location permission this throws SecurityException. The exception is only
            // logged so that starting goes on.
            gearMap.setMyLocationEnabled(false);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        try {
            // A cancelled intent is only logged and does not stop navigation from starting.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // No destination means free preview with no route. A loaded "gpx" route keeps its type;
        // any other type falls back to walking.
        if (endMarker == null) {
            if (routeType.compareTo("gpx") != 0) {
                routeType = "walking";
            }
            // Refresh rate and geofence radius pairs used on start and restore are: walking and
            // transit 3 and 20, bicycling 2 and 40, driving 1 and 100. The directions menu uses 30
            // and 50 for bicycling and driving instead.
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            isFreePreview = true;
            navigationState = NavigationState.started;

            // The dialog keeps appearing until its checkbox is ticked. When it is shown, the toast
            // appears only after OK is pressed; otherwise it appears straight away.
            if (!Utils.getBoolPreference(this,
                    "neverShowPowerSavingPreference", false)) {
                showWarning(R.string.warning, R.string.power_saving_mode,
                        R.string.never_show_again, R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.showToast(MainActivity.this, R.string.no_routes_preview, Toast.LENGTH_LONG);
                            }
                        }, new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Utils.putBoolPreference(MainActivity.this,
                                        "neverShowPowerSavingPreference", isChecked);
                            }
                        });
            } else {
                Utils.showToast(this, R.string.no_routes_preview, Toast.LENGTH_LONG);
            }

            // This runs right after the dialog is shown and does not wait for it to be closed.
            MainActivity.this.doFreeStart();

            return;
        }

        // Defaults to metric when the preference has never been set.
        isMetric = Utils.getBoolPreference(this,
                "unitTypePreference", true);

        // Walking is the default profile. Any preference value other than "transit", "driving" or
        // "cycling" keeps walking. The "cycling" preference maps to route type "bicycling".
        if (routePolylines == null) {
            routeType = "walking";
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            String routeProfile = getString(R.string.walking);
            String routeTypePreference = Utils.getStringPreference(this,
                    "routeTypePreference");
            if (routeTypePreference.compareTo("transit") == 0) {
                routeProfile = getString(R.string.transit);
                routeType = "transit";
                locationService.setRefreshRate(3);
                locationService.setGeofenceRadius(20.0F);
            } else if (routeTypePreference.compareTo("driving") == 0) {
                routeProfile = getString(R.string.driving);
                routeType = "driving";
                locationService.setRefreshRate(1);
                locationService.setGeofenceRadius(100.0F);
            } else if (routeTypePreference.compareTo("cycling") == 0) {
                routeProfile = getString(R.string.bicycling);
                routeType = "bicycling";
                locationService.setRefreshRate(2);
                locationService.setGeofenceRadius(40.0F);
            }


            // The profile name is lower-cased before it goes into the start message, so a
            // "Walking" label reads as "walking" in the sentence.
            final String text = String.format(getString(R.string.start_default),
                    routeProfile.toLowerCase());
            if (!Utils.getBoolPreference(this,
                    "neverShowPowerSavingPreference", false)) {
                showWarning(R.string.warning, R.string.power_saving_mode,
                        R.string.never_show_again, R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.showToast(MainActivity.this, text, Toast.LENGTH_LONG);
                            }
                        }, new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Utils.putBoolPreference(MainActivity.this,
                                        "neverShowPowerSavingPreference", isChecked);
                            }
                        });
            } else {
                Utils.showToast(this, text, Toast.LENGTH_LONG);
            }
            progressBar.setVisibility(View.VISIBLE);
            // The state becomes started before the route result arrives. Another tap therefore
            // returns early rather than starting a second search.
            navigationState = NavigationState.started;
            findRoute();

            // `doStart` is not called on this path.
            return;
        }

        String warningMessage = "";

        if (route != null) {
            if (route.getWarnings() != null) {
                warningMessage = route.getWarnings() + "\n";
            }
            if (route.getCopyright() != null) {
                warningMessage += route.getCopyright();
            }
        }

        if (!Utils.getBoolPreference(this,
                "neverShowPowerSavingPreference", false)) {
            final String toastText = warningMessage;
            showWarning(R.string.warning, R.string.power_saving_mode,
                    R.string.never_show_again, R.string.dialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.showToast(MainActivity.this, toastText, Toast.LENGTH_LONG);
                        }
                    }, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Utils.putBoolPreference(MainActivity.this,
                                    "neverShowPowerSavingPreference", isChecked);
                        }
                    });
        } else {
            // When the dialog is suppressed, an empty message shows no toast. The dialog path
            // shows the toast even when it is empty.
            if (warningMessage.length() > 0) {
                Utils.showToast(MainActivity.this, warningMessage, Toast.LENGTH_LONG);
            }
        }
        // Navigation starts without waiting for the dialog to be closed.
        MainActivity.this.doStart();
    }

    /**
     * One handler serves both the menu toggle and the four mode buttons. Each mode button closes
     * the menu, sets rate and radius, routes again and gives focus back to the toggle.
     */
    public void onDirectionsClicked(View view) {
        if (view.getId() == R.id.directions_button) {
            if (isDirectionsMenuOpened) {
                MainActivity.this.closeDirectionsMenu();
            } else {
                MainActivity.this.openDirectionsMenu();
            }
        } else if (view.getId() == R.id.directions_walking_button) {
            closeDirectionsMenu();
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            routeType = "walking";
            findRoute();
            directionsButton.requestFocus();
        } else if (view.getId() == R.id.directions_bike_button) {
            closeDirectionsMenu();
            locationService.setRefreshRate(2);
            locationService.setGeofenceRadius(30.0F);
            routeType = "bicycling";
            findRoute();
            directionsButton.requestFocus();
        } else if (view.getId() == R.id.directions_drive_button) {
            closeDirectionsMenu();
            locationService.setRefreshRate(1);
            locationService.setGeofenceRadius(50.0F);
            routeType = "driving";
            findRoute();
            directionsButton.requestFocus();
        } else if (view.getId() == R.id.directions_transit_button) {
            closeDirectionsMenu();
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            routeType = "transit";
            findRoute();
            directionsButton.requestFocus();
        }
    }


    /**
     * Any map type other than normal, not only hybrid, switches to normal. Both maps always get
     * the same type.
     */
    public void onMapTypeClicked(View view) {
        if (map == null || gearMap == null) {
            return;
        }

        if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            currentMapMode = GoogleMap.MAP_TYPE_HYBRID;
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            gearMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            mapTypeButton.setImageResource(R.drawable.ic_action_map);
        } else {
            currentMapMode = GoogleMap.MAP_TYPE_NORMAL;
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            gearMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapTypeButton.setImageResource(R.drawable.ic_action_satellite);
        }
    }

    /**
     * The flag is flipped once and applied to both maps, so they cannot drift apart.
     */
    public void onTrafficClicked(View view) {
        if (map == null || gearMap == null) {
            return;
        }

        showTraffic = !showTraffic;
        map.setTrafficEnabled(showTraffic);
        gearMap.setTrafficEnabled(showTraffic);
    }

    /**
     * The camera keeps its current zoom. A null location is treated as missing permission and asks
     * again.
     */
    public void onMyLocationClicked(View view) {
        locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
            @Override
            public void onCurrentLocationReceived(Location location) {
                if (location != null) {
                    if (map != null) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                                CameraPosition.fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                                        map.getCameraPosition().zoom));
                        map.animateCamera(cameraUpdate);
                    }
                } else {
                    requestLocationPermission(permissionLocationSet, true);
                }
            }
        });
    }

    /**
     * The view's tag must hold a String phone number. A view without a tag does nothing.
     */
    public void onPlaceDetailsPhoneClicked(View view) {
        Object tag = view.getTag();
        if (tag != null){
            Utils.launchPhoneDialler(this, (String)tag);
        }
    }

    /**
     * The view's tag must hold a String URL. A view without a tag does nothing.
     */
    public void onPlaceDetailsWebClicked(View view) {
        Object tag = view.getTag();
        if (tag != null){
            Utils.launchWebBrowser(this, (String)tag);
        }
    }

    /**
     * Does nothing when the place has no opening hours. A second tap while the hours are visible
     * collapses them again.
     */
    public void onPlaceDetailsOpenedClicked(View view) {
        if (!areOpeningHours){
            return;
        }
        ConstraintLayout openingHours = findViewById(R.id.place_details_opening_hours);
        if (openingHours.getVisibility() == View.VISIBLE){
            onPlaceDetailsOpeningHoursClicked(view);
            return;
        }
        openingHours.setVisibility(View.VISIBLE);

        ImageView image = findViewById(R.id.place_details_image);
        image.setVisibility(View.INVISIBLE);

        TextView attributions = findViewById(R.id.place_details_attributions);
        attributions.setVisibility(View.INVISIBLE);

        ImageView expand = findViewById(R.id.place_details_expand_icon);
        expand.animate()
                .setDuration(100)
                .setStartDelay(0)
                .setInterpolator(new LinearInterpolator())
                .rotation(180)
                .start();
    }

    /**
     * The hours panel is set to GONE rather than INVISIBLE, so it stops taking layout space. The
     * expand icon turns back to 0 degrees over 100 ms.
     */
    public void onPlaceDetailsOpeningHoursClicked(View view) {
        ImageView image = findViewById(R.id.place_details_image);
        image.setVisibility(View.VISIBLE);

        TextView attributions = findViewById(R.id.place_details_attributions);
        attributions.setVisibility(View.VISIBLE);

        ConstraintLayout openingHours = findViewById(R.id.place_details_opening_hours);
        openingHours.setVisibility(View.GONE);

        ImageView expand = findViewById(R.id.place_details_expand_icon);
        expand.animate()
                .setDuration(100)
                .setStartDelay(0)
                .setInterpolator(new LinearInterpolator())
                .rotation(0)
                .start();
    }


    /**
     * The variant index is reset to 0 because a stored route is always shown from its first
     * variant. An unknown route type leaves the previous type, rate and radius in place.
     */
    private void doHandleStoredRoute(RouteV2 route) {
        routeVariantIndex = 0;
        if (route.getRouteType().compareTo("walking") == 0) {
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            routeType = "walking";
        } else if (route.getRouteType().compareTo("transit") == 0) {
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            routeType = "transit";
        } else if (route.getRouteType().compareTo("gpx") == 0) {
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            routeType = "gpx";
        } else if (route.getRouteType().compareTo("bicycling") == 0) {
            locationService.setRefreshRate(2);
            locationService.setGeofenceRadius(40.0F);
            routeType = "bicycling";
        } else if (route.getRouteType().compareTo("driving") == 0) {
            locationService.setRefreshRate(1);
            locationService.setGeofenceRadius(100.0F);
            routeType = "driving";
        }

        // Fixed slots are used: 0 start, 1 destination, 2 to 4 waypoints, each read with value2 as
        // latitude and value3 as longitude. The array must have at least five entries. A slot with
        // null or empty text is skipped.
        RouteV2.TextValue[] addressPoints = route.getAddressPoints();

        // Without a map no markers or search fields are restored at all.
        if (addressPoints != null && map != null) {
            if ((addressPoints[0] != null) && (addressPoints[0].text != null)
                    && (addressPoints[0].text.length() > 0)) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(addressPoints[0].value2, addressPoints[0].value3));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_home));
                startMarker = map.addMarker(markerOptions);
                fromSearchView.setQuery(addressPoints[0].text, false);
                setCursorPosition(fromSearchView, 0);
            }

            if ((addressPoints[1] != null) && (addressPoints[1].text != null)
                    && (addressPoints[1].text.length() > 0)) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(addressPoints[1].value2, addressPoints[1].value3));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_destination));
                endMarker = map.addMarker(markerOptions);
                toSearchView.setQuery(addressPoints[1].text, false);
                setCursorPosition(toSearchView, 0);
            }

            if ((addressPoints[2] != null) && (addressPoints[2].text != null)
                    && (addressPoints[2].text.length() > 0)) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(addressPoints[2].value2, addressPoints[2].value3));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                waypoint1Marker = map.addMarker(markerOptions);
                // Waypoint fields are made visible only for the slots that hold a point.
                wayPoint1SearchView.setVisibility(View.VISIBLE);
                wayPoint1SearchView.setQuery(addressPoints[2].text, false);
                setCursorPosition(wayPoint1SearchView, 0);
            }

            if ((addressPoints[3] != null) && (addressPoints[3].text != null)
                    && (addressPoints[3].text.length() > 0)) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(addressPoints[3].value2, addressPoints[3].value3));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                waypoint2Marker = map.addMarker(markerOptions);
                wayPoint2SearchView.setVisibility(View.VISIBLE);
                wayPoint2SearchView.setQuery(addressPoints[3].text, false);
                setCursorPosition(wayPoint2SearchView, 0);
            }

            if ((addressPoints[4] != null) && (addressPoints[4].text != null)
                    && (addressPoints[4].text.length() > 0)) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(addressPoints[4].value2, addressPoints[4].value3));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                waypoint3Marker = map.addMarker(markerOptions);
                wayPoint3SearchView.setVisibility(View.VISIBLE);
                wayPoint3SearchView.setQuery(addressPoints[4].text, false);
                setCursorPosition(wayPoint3SearchView, 0);
            }
        }
    }

    /**
     * A null config deletes the cached splash and returns.
     */
    private void loadRemoteSplash(RemoteSplash remoteSplash) {
        log.info("loadRemoteSplash");

        if (remoteSplash == null) {
            boolean deleted = deleteFile("splash.9.png");
            log.info("Splash file deleted: " + deleted);
            return;
        }

        FileInputStream splashInputStream = null;

        try {
            // A missing file leaves the stream null. The MD5 is then worked out from a null
            // stream.
            splashInputStream = openFileInput("splash.9.png");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        String currentMD5 = Utils.calculateMd5(splashInputStream);

        if (splashInputStream != null) {
            try {
                splashInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        boolean downloadNewSplash = true;

        // The comparison is case-sensitive, so the remote MD5 must use the same letter case as
        // `Utils.calculateMd5`. A null local MD5 always leads to a download.
        if (currentMD5 != null && currentMD5.compareTo(remoteSplash.md5) == 0) {
            downloadNewSplash = false;
        }

        if (!downloadNewSplash) {
            log.info("No need to download new splash file");
            return;
        }
        log.info("Downloading new splash file");

        FileOutputStream splashOutputStream = null;

        try {
            // Opening without MODE_APPEND truncates the old splash right away, before the download
            // has finished.
            splashOutputStream =
                    openFileOutput("splash.9.png", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (splashOutputStream == null) {
            return;
        }

        RemoteFileDownloader.getRemoteData(remoteSplash.url,
                splashOutputStream, new RemoteFileDownloader.RemoteFileCallback() {
                    @Override
                    public void onDataReceived(OutputStream outputStream, Exception error) {
                        // The stream is closed whether or not `error` is set; a failed download
                        // leaves no partial splash behind.
                        log.info(error == null ? "New splash file downloaded" : "Splash file download failed");
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (error != null) {
                            deleteFile("splash.9.png");
                        }
                    }
                });
    }

    // isCurrent copies only the selected variant and leaves out its geometry
    private RouteV2 cloneCurrentRoute(boolean isCurrent,
                                      boolean isWithHome, boolean isWithFinishRemoved) {

        // Returns null when there is no route. `isWithHome` puts a start step built from the
        // current location first. `isWithFinishRemoved` drops the last step if it is the
        // destination.
        RouteV2 clone = new RouteV2();

        if (route == null) {
            return null;
        }

        for (int i = 0; i < route.getRouteVariants().size(); i++) {

            Variant variant = new Variant();

            // With `isCurrent` only the selected variant is copied, so in the clone it ends up at
            // index 0.
            if ((route == null) || (route.getRouteVariant(i) == null)
                    || (isCurrent && (i != routeVariantIndex))) {
                continue;
            }

            Variant sourceVariant = route.getRouteVariant(i);

            if (!isCurrent) {
                if (sourceVariant.getGeoPoints() != null) {
                    variant.getGeoPoints().addAll(sourceVariant.getGeoPoints());
                }
            }

            if (sourceVariant.getDistances() != null) {
                variant.getDistances().addAll(sourceVariant.getDistances());
            }
            if (sourceVariant.getDurations() != null) {
                variant.getDurations().addAll(sourceVariant.getDurations());
            }
            if (sourceVariant.getInstructions() != null) {
                List<Step> lSteps =
                        new ArrayList<Step>(100);
                for (Step step : sourceVariant.getInstructions()) {
                    Step st = new Step();

                    // Step polylines are left out along with the variant geometry when only the
                    // current variant is copied.
                    if (!isCurrent) {
                        st.polyline.addAll(step.polyline);
                    }
                    st.distance = step.distance;
                    st.distanceValue = step.distanceValue;
                    st.duration = step.duration;
                    st.durationValue = step.durationValue;
                    st.instruction = step.instruction;
                    st.maneuver = step.maneuver;
                    st.number = step.number;
                    st.point = step.point;
                    st.mode = step.mode;
                    st.isSubStep = step.isSubStep;

                    if (step.transit != null) {
                        // Transit details are copied field by field into a new object, so editing
                        // the clone's transit does not touch the source step.
                        st.transit = new Transit();
                        st.transit.lineName = step.transit.lineName;
                        st.transit.numStops = step.transit.numStops;
                        st.transit.arrivalStopName = step.transit.arrivalStopName;
                        st.transit.departureStopName = step.transit.departureStopName;
                        st.transit.vehicleType = step.transit.vehicleType;
                    }

                    lSteps.add(st);
                }

                // Needs a known current location; its coordinates are read without a null check.
                if (isWithHome) {
                    Location lastLocationAtMapStart =
                            locationService.getCurrentLocation();
                    Step stStart = new Step();
                    stStart.instruction = MainActivity.this.getString(R.string.start);
                    stStart.maneuver = "home";
                    stStart.point = new LatLng(
                            lastLocationAtMapStart.getLatitude(),
                            lastLocationAtMapStart.getLongitude());
                    lSteps.add(0, stStart);
                }
                if (isWithFinishRemoved) {
                    // Needs at least one step, and the last step must have a non-null maneuver.
                    if (lSteps.get(lSteps.size() - 1).maneuver.compareTo(
                            "destination") == 0) {
                        lSteps.remove(lSteps.size() - 1);
                    }
                }
                variant.setInstructions(lSteps);
                // A variant with null instructions is never added, so the clone can hold fewer
                // variants than the source.
                clone.addRouteVariant(variant);
            }
        }

        clone.setAddressPoints(route.getAddressPoints());
        clone.setRouteType(route.getRouteType());
        clone.setStatus(route.getStatus());
        clone.setCopyright(route.getCopyright());
        clone.setWarnings(route.getWarnings());
        clone.setSouthWestBound(route.getSouthWestBound());
        clone.setNorthEastBound(route.getNorthEastBound());

        // The clone gets its own lists, but their elements are the same objects as in the source.
        clone.getWayPoints().addAll(route.getWayPoints());
        clone.getRouteAddresses().addAll(route.getRouteAddresses());

        return clone;
    }

    /**
     * Drops the current route and its map objects, then restarts the route search from the current
     * position. It notifies accessory observers that navigation left the route.
     */
    private void doFindNewRoute() {
        log.info("doFindNewRoute");

        Navigator navigator = (Navigator) getApplication();

        // Without a connection, observers get onNoInternet and the current route, markers and
        // updates are left untouched.
        if (!Utils.isInternetConnection(this)) {
            Utils.showToast(this, R.string.no_internet, Toast.LENGTH_SHORT);
            if (navigator.getAccessoryProviderServiceObserver() != null) {
                for (AccessoryProviderServiceObserver accessoryProviderServiceObserver : navigator.getAccessoryProviderServiceObserver())
                    accessoryProviderServiceObserver.onNoInternet();
            }
            return;
        }

        // Set before teardown and reset to false only at the end of doStart, so it stays true for
        // the whole search-and-restart cycle.
        isRouteRecalculation = true;

        if (navigator.getAccessoryProviderServiceObserver() != null) {
            for (AccessoryProviderServiceObserver accessoryProviderServiceObserver : navigator.getAccessoryProviderServiceObserver())
                accessoryProviderServiceObserver.onNavigationOutOfRoute();
        }

        stopUpdates();

        if (myPositionMarker != null) {
            myPositionMarker.remove();
            myPositionMarker = null;
            // -1 marks that no position icon is shown, so the next one is drawn fresh.
            myPositionIcon = -1;
        }

        // With waypoints present, each index that has no entry in wayPointsMap clears one waypoint
        // marker, lowest-numbered first. For example, three waypoints with only index 0 mapped
        // make two calls, which clear waypoint 1 and then waypoint 2.
        if (route != null && route.getWayPoints().size() > 0) {
            for (int i = 0, size = route.getWayPoints().size(); i < size; i++) {
                if (null == wayPointsMap.get(i))
                    doClearWayPoint();
            }
            // Each polyline is removed from the map before its list is dropped. Clearing the list
            // alone would leave the lines drawn. Null entries are skipped.
            if (routePolylines != null) {
                ListIterator<List<Polyline>> routePolylinesIterator = routePolylines.listIterator();
                List<Polyline> routePolyline;
                while (routePolylinesIterator.hasNext()) {
                    routePolyline = routePolylinesIterator.next();
                    ListIterator<Polyline> routePolylineIterator = routePolyline.listIterator();
                    Polyline polyline;
                    while (routePolylineIterator.hasNext()) {
                        polyline = routePolylineIterator.next();
                        if (polyline != null) {
                            polyline.remove();
                        }
                    }
                }

                routePolylines.clear();
                routePolylines = null;
            }

            if (gearRoutePolylines != null) {
                for (Polyline polyline : gearRoutePolylines)
                    polyline.remove();

                gearRoutePolylines.clear();
                gearRoutePolylines = null;
            }

            if (startMarker != null) {
                startMarker.remove();
                startMarker = null;
            }

            for (Marker marker : routeMarkers)
                marker.remove();

            routeMarkers.clear();

        } else {
            clear(true, false);
        }

        route = null;
        clearGeoFences();

        Bundle bundle = new Bundle();
        bundle.putBoolean("outOfRoute", true);
        onConnected(bundle);
    }

    // Clears only the first waypoint that is currently set.
    private void doClearWayPoint() {
        log.info("doClearWayPoint");

        if (waypoint1Marker != null) {
            waypoint1Marker.remove();
            waypoint1Marker = null;
            if (wayPoint1SearchView != null)
                wayPoint1SearchView.setQuery("", false);
            return;
        }

        if (waypoint2Marker != null) {
            waypoint2Marker.remove();
            waypoint2Marker = null;
            if (wayPoint2SearchView != null)
                wayPoint2SearchView.setQuery("", false);
            return;
        }

        if (waypoint3Marker != null) {
            waypoint3Marker.remove();
            waypoint3Marker = null;
            if (wayPoint3SearchView != null)
                wayPoint3SearchView.setQuery("", false);
        }
    }

    /**
     * Returns true only when fine location is already granted. Only location is ever requested
     * here. storageGranted, storageRequestCode and combinedRequestCode do not change the result.
     */
    private boolean requestLocationAndStoragePermission(final int locationRequestCode,
                                                        final int storageRequestCode,
                                                        final int combinedRequestCode,
                                                        boolean checkSettings)
    {
        boolean res = false;
        boolean locationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (locationGranted) {
            res = true;
            if (checkSettings) {
                checkLocationSettings();
            }
        }

        if (!locationGranted) {
            // When a rationale is due, the permission request waits until the user presses OK in
            // the dialog, so false is returned while the request is still pending.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showInformation(
                        R.string.permission_location_title,
                        R.string.permission_location,
                        R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
            }
        }
        return res;
    }

    /**
     * Returns true only if fine location is already granted, optionally checking device location
     * settings as well. Otherwise it requests the permission, after a rationale dialog when
     * Android asks for one, and returns false.
     */
    private boolean requestLocationPermission(final int requestCode, boolean checkSettings) {
        boolean res = false;
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (granted) {
            res = true;
            if (checkSettings)
                checkLocationSettings();
        }

        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showInformation(
                        R.string.permission_location_title,
                        R.string.permission_location,
                        R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            }
        }
        return res;
    }

    /**
     * Checks that device settings can satisfy the location service's request type. Does nothing
     * before locationService exists.
     */
    private void checkLocationSettings() {
        if (locationService == null)
            return;

        LocationRequest locationRequest = locationService.getLocationRequestType();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        if (result != null) {
            result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override public void onComplete(Task<LocationSettingsResponse> task) {
                    try {
                        task.getResult(ApiException.class);
                    } catch (ApiException exception) {
                        // Only a resolvable failure starts the system dialog, and its result comes
                        // back with request code gpsModuleErrorRequest. Any other failure is
                        // ignored.
                        if (exception.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(MainActivity.this, gpsModuleErrorRequest);
                            } catch (IntentSender.SendIntentException | ClassCastException e) {
                                /* Unable to do anything. */
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Resets per-trip counters and draws the selected route variant on the second map. It then
     * moves both cameras, swaps the buttons and notifies observers before starting updates and
     * geofences. It needs route, routeType, startMarker and endMarker to be non-null.
     */
    private void doStart() {
        locationUpdatesCounter = 0L;
        durationCalculationCounter = 0L;

        sumSpeed = 0;

        // -1 marks a distance, step or bearing that has not been computed yet for this trip.
        routeTotalDistanceLeft = -1;
        routeStepDistanceLeft = -1;

        routeStepNumber = -1;
        routePreviousStepNumber = -1;
        instructionStepNumber = -1;

        arriveTime = "";
        routeCurrentSpeed = 0;
        routeAverageSpeed = 0;
        routeLastCurrentSpeed = 0;

        previousBearing = -1;
        detectedActivity = DetectedActivity.UNKNOWN;

        oldLocation = null;

        // The clear takes the position marker too; the next location adds a new one.
        gearMap.clear();
        myPositionMarker = null;

        // Length of the selected variant's path in meters, measured over the sphere. It is also
        // the distance left that this trip starts from.
        routeTotalDistance = SphericalUtil.computeLength(route.getRouteVariant(routeVariantIndex).getGeoPoints());
        routeTotalDistanceLeftPrev = routeTotalDistance;

        if (gearRoutePolylines != null) {
            gearRoutePolylines.clear();
            gearRoutePolylines = null;
        }
        gearRoutePolylines = new ArrayList<>();

        log.info("Route total distance: " + routeTotalDistance);

        // Transit routes draw the whole path dotted at zIndex 0. Every step whose mode is set and
        // is not walking is then drawn solid at zIndex 1, above the dotted path. Steps with a null
        // mode get no solid segment.
        if (routeType.compareTo("transit") == 0) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(route.getRouteVariant(routeVariantIndex).getGeoPoints())
                    .width(20).zIndex(0).color(getResources().getColor(R.color.navigator_route_color))
                    .startCap(new RoundCap()).endCap(new RoundCap()).pattern(Arrays.asList(new Gap(10), new Dot()));
            Polyline polyline = gearMap.addPolyline(polylineOptions);
            gearRoutePolylines.add(polyline);

            for (int i = 0; i < route.getRouteVariant(routeVariantIndex).getInstructions().size(); i++) {
                RouteV2.Step step = route.getRouteVariant(routeVariantIndex).getInstructions().get(i);
                if (step.mode != null && step.mode.compareTo("walking") != 0) {
                    polylineOptions = new PolylineOptions();
                    polylineOptions
                            .addAll(step.polyline)
                            .width(20)
                            .zIndex(1)
                            .startCap(new RoundCap())
                            .endCap(new RoundCap())
                            .color(getResources().getColor(R.color.navigator_route_transit_color));
                    polyline = gearMap.addPolyline(polylineOptions);
                    gearRoutePolylines.add(polyline);
                }
            }
        } else {
            PolylineOptions polylineOptions = new PolylineOptions();
            for (int i = 0; i < route.getRouteVariant(routeVariantIndex).getGeoPoints().size(); i++) {
                polylineOptions.add(route.getRouteVariant(routeVariantIndex).getGeoPoints().get(i))
                        .width(20)
                        .color(getResources().getColor(R.color.navigator_route_color))
                        .startCap(new RoundCap())
                        .endCap(new RoundCap());
            }
            Polyline polyline = gearMap.addPolyline(polylineOptions);
            gearRoutePolylines.add(polyline);
        }

        // Undo the +2 from an earlier start that left isInGeofence set, so the +2 below is not
        // applied twice. For example, base 0 gives 2, and a second start gives 0 and then 2 again.
        if (isInGeofence) {
            mapZoomLevel = mapZoomLevel - 2;
        }
        isInGeofence = true;
        mapZoomLevel = mapZoomLevel + 2;

        removeVoices();

        MarkerOptions homeMarkerOptions = new MarkerOptions();
        homeMarkerOptions.position(startMarker.getPosition());
        homeMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_home));
        gearMap.addMarker(homeMarkerOptions);

        MarkerOptions destinationMarkerOptions = new MarkerOptions();
        destinationMarkerOptions.position(endMarker.getPosition());
        destinationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_destination));
        gearMap.addMarker(destinationMarkerOptions);

        if (waypoint1Marker != null) {
            MarkerOptions waypointMarkerOptions = new MarkerOptions();
            waypointMarkerOptions.position(waypoint1Marker.getPosition());
            waypointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
            gearMap.addMarker(waypointMarkerOptions);
        }
        if (waypoint2Marker != null) {
            MarkerOptions waypointMarkerOptions = new MarkerOptions();
            waypointMarkerOptions.position(waypoint2Marker.getPosition());
            waypointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
            gearMap.addMarker(waypointMarkerOptions);
        }
        if (waypoint3Marker != null) {
            MarkerOptions waypointMarkerOptions = new MarkerOptions();
            waypointMarkerOptions.position(waypoint3Marker.getPosition());
            waypointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
            gearMap.addMarker(waypointMarkerOptions);
        }

        // The phone map zooms to mapZoomLevel + 16, for example 18 after the +2 above. The second
        // map adds consumerAppZoomLevel on top of that. Both maps tilt 45 degrees unless northLock
        // is set.
        CameraUpdate homeCam = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(startMarker.getPosition()).zoom(mapZoomLevel + 16).tilt(northLock ? 0 : 45f).build());
        CameraUpdate startCam = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(startMarker.getPosition()).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(!northLock ? 45f : 0).build());

        // The phone map animates to the start, while the second map jumps there at once.
        map.animateCamera(homeCam);
        gearMap.moveCamera(startCam);

        startButton.hide();
        myLocationButton.hide();
        mapTypeButton.hide();
        trafficButton.hide();

        hideDirectionsMenu();

        // new Handler() binds to the looper of the calling thread. Stop and pause therefore appear
        // there half a second after the other buttons are hidden.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                stopButton.show();
                pauseButton.show();
            }
        }, 500);

        disableControls();

        Navigator navigator = (Navigator) getApplication();

        if (navigator.getAccessoryProviderServiceObserver() != null) {
            for (AccessoryProviderServiceObserver accessoryProviderServiceObserver : navigator.getAccessoryProviderServiceObserver()) {
                // The TTS preference is read for each observer. An empty value falls back to
                // "google".
                String ttsType = Utils.getStringPreference(this, "ttsTypePreference");
                log.info("Stored TTS engine: " + ttsType);
                if (ttsType.length() == 0)
                    ttsType = "google";
                accessoryProviderServiceObserver.onNavigationStarted(ttsType);
            }
        }

        // Voice output goes to "watch" when no preference is stored.
        voiceOutput = Utils.getStringPreference(this, "voiceOutputPreference", "watch");

        if (routeXmlLogger != null) {
            routeXmlLogger.start();
            // With no remote config, route recalculation is logged as false.
            routeXmlLogger.addConfig(fromSearchView.getQuery().toString(), startMarker.getPosition(),
                    toSearchView.getQuery().toString(), endMarker.getPosition(),
                    config != null ? config.routeRecalculation : false,
                    isRouteRecalcEnabled);
            routeXmlLogger.addRoute(route.getRouteVariant(routeVariantIndex).getGeoPoints());
        }

        instruction = getString(R.string.navigation_started);
        maneuver = "home";

        if (navigator.getAccessoryProviderServiceObserver() != null) {
            for (AccessoryProviderServiceObserver accessoryProviderServiceObserver : navigator.getAccessoryProviderServiceObserver())
                accessoryProviderServiceObserver.onNewManeuverAndDistancesReady(instruction, maneuver, formatDistance(routeTotalDistanceLeftPrev), "", "", "", "");
        }

        // Updates start here only when fine location is already granted. Otherwise a request with
        // code permissionLocationUpdates is issued and nothing starts in this call.
        if (requestLocationPermission(permissionLocationUpdates, false))
            startUpdates();

        // Geofences are created after updates are requested. The navigation state becomes started
        // only as the last step.
        createGeoFences(route);

        isRouteRecalculation = false;
        navigationState = NavigationState.started;
    }

	private void doFreeStart() {

		// Counters and sums are reset so that average speed and durations start fresh for this
		// run. -1 marks distances and steps as not yet known.
		locationUpdatesCounter = 0;
		durationCalculationCounter = 0;
		sumSpeed = 0;
		routeTotalDistanceLeft = -1;
		routeStepDistanceLeft = -1;
		routeStepNumber = -1;
		routePreviousStepNumber = -1;
		instructionStepNumber = -1;
		arriveTime = "";
		routeCurrentSpeed = 0;
		routeAverageSpeed = 0;
		routeLastCurrentSpeed = 0;
		detectedActivity = DetectedActivity.UNKNOWN;
		oldLocation = null;

		gearMap.clear();
		myPositionMarker = null;

		if (gearRoutePolylines != null) {
			gearRoutePolylines.clear();
			gearRoutePolylines = null;
		}

		// Only gpx routes are drawn on the mirror map, as one polyline through every geo point of
		// the chosen variant.
		if ((routeType.compareTo("gpx") == 0) && (route != null)) {
			gearRoutePolylines = new ArrayList<>();
			PolylineOptions gearLineOptions = new PolylineOptions();
			for (int i = 0; i < route.getRouteVariant(routeVariantIndex).getGeoPoints().size(); i++) {
				gearLineOptions.add(route.getRouteVariant(routeVariantIndex).getGeoPoints().get(i))
						.width(20).color(getResources().getColor(R.color.navigator_route_color))
						.startCap(new RoundCap()).endCap(new RoundCap());
			}
			Polyline gearRoutePolyline = gearMap.addPolyline(gearLineOptions);
			gearRoutePolylines.add(gearRoutePolyline);
		}
				
		locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
            @Override
            public void onCurrentLocationReceived(Location location) {

                if (location != null) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraUpdate cameraUpdateMain = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(mapZoomLevel + 16).tilt(northLock ? 0 : 45).build());
                    CameraUpdate cameraUpdateMirror = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(northLock ? 0 : 45).build());

                    map.animateCamera(cameraUpdateMain);
                    // The mirror map jumps to the position while the main map animates there.
                    gearMap.moveCamera(cameraUpdateMirror);
                }
            }
        });
		
		disableControls();

		startButton.hide();
		myLocationButton.hide();
		mapTypeButton.hide();
		trafficButton.hide();

		hideDirectionsMenu();

		// Stop and pause appear 500 ms after the other buttons are hidden.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				stopButton.show();
				pauseButton.show();
			}
		}, 500);

		Navigator app = (Navigator) getApplication();
		if (app.getAccessoryProviderServiceObserver() != null) {
			for (AccessoryProviderServiceObserver observer : app.getAccessoryProviderServiceObserver()) {

				String engine;

				// The preference is read once per observer. An empty stored value falls back to
				// "google".
				engine = Utils.getStringPreference(this, "ttsTypePreference");
				log.info("Stored TTS engine: " + engine);
				if (engine.length() == 0)
					engine = "google";

				observer.onNavigationStarted(engine);
			}
		}

		voiceOutput = Utils.getStringPreference(this, "voiceOutputPreference", "watch");

		if (routeType.compareTo("gpx") == 0) {
			// For gpx, the first route address is the opening instruction when present. Otherwise
			// the preview text is used.
			instruction = route != null &&
					route.getRouteAddresses() != null &&
					route.getRouteAddresses().size() > 0 &&
					route.getRouteAddresses().get(0) != null ?
					route.getRouteAddresses().get(0) : getString(R.string.preview_mode);
			maneuver = "gpx";
		} else {
			maneuver = "preview";
			instruction = getString(R.string.preview_mode);
		}
		if (app.getAccessoryProviderServiceObserver() != null) {
			for (AccessoryProviderServiceObserver observer : app.getAccessoryProviderServiceObserver()) {
				// Empty distance and time fields send the initial state before any location
				// arrives.
				observer.onNewManeuverAndDistancesReady(instruction, maneuver, "", "", "", "", "");
			}
		}

		// Updates start here only when requestLocationPermission returns true.
		if (requestLocationPermission(permissionLocationUpdates, false)) {
			startUpdates();
		}

		// The state switches to started last, after all setup above.
		isRouteRecalculation = false;
		navigationState = NavigationState.started;
	}
    
    private String durationLeftToArriveTime(double seconds) {

    	SimpleDateFormat timeFormat;
    	long currentTime = new Date().getTime();
    	// The cast drops fractional seconds before converting to milliseconds. Example: 90.7 s
    	// adds 90000 ms.
    	currentTime += (long)seconds * 1000;
    	String arriveTime = "";

    	try {
			// The 24-hour or 12-hour format follows the device setting. An empty string is
			// returned if formatting throws.
			if (DateFormat.is24HourFormat(this))
				timeFormat = timeFormat24;
			else
				timeFormat = timeFormat12;
			arriveTime = timeFormat.format(new Date(currentTime));
    	} catch (Exception e) {
			e.printStackTrace();
		}

    	return arriveTime;
    }

	private float calculateSpeed(Location oldLocation, Location newLocation) {

		float speed;
		float distance[] = new float[3];
		float duration;
		float computedSpeed;

		if (newLocation == null)
			return routeLastCurrentSpeed;

		if (newLocation.hasSpeed()) {
			log.info("Location has speed: " + newLocation.getSpeed() + " m/s");
			speed = newLocation.getSpeed();
			// 0.5555556 m/s is 2 km/h (0.5555556 × 3.6 = 2.0). Reported speeds at or below it
			// count as standing still, so GPS jitter does not show as movement.
			if (speed <= 0.5555556)
				speed = 0;
			routeLastCurrentSpeed = speed;

			return speed;
		} else {
			log.info("Location hasn't speed, detected activity: " + detectedActivity);

			// Default return last speed
			speed = routeLastCurrentSpeed;

			if (oldLocation != null) {
				// Seconds between the two fixes. Speed is derived from their distance over this
				// time only when the fix carries no speed of its own.
				duration = (float) (newLocation.getTime() - oldLocation.getTime()) / 1000;
				Location.distanceBetween(newLocation.getLatitude(), newLocation.getLongitude(), oldLocation.getLatitude(), oldLocation.getLongitude(), distance);
				computedSpeed = distance[0] / duration;
				if (computedSpeed <= 0.5555556)
					computedSpeed = 0;

				// Get speed depending on the detected activity code
				switch (detectedActivity) {
					case 2:
						if (computedSpeed > 3)
							speed = routeLastCurrentSpeed;
						else
							speed = computedSpeed;
						break;

					case 3:
						speed = 0;
						break;

					case 4:
						if (computedSpeed <= 0.5555556)
							speed = 0;
						else
							speed = computedSpeed;
						break;

					default:
						speed = computedSpeed;
				}

				routeLastCurrentSpeed = speed;

				log.info("Distance: " + distance[0]);
				log.info("Duration: " + duration);
				log.info("Deducted speed: " + speed + " m/s");
			}
		}

		return speed;
	}

	private double calculateDurationLeft(Location location, List<RouteV2.Step> steps, double distanceLeft, int pathIndex) {
        
		double durationLeft = -1;
		double stepDurationLeft;
		double nextStepsDuration = 0;
		float averageSpeed = 0;
		float speed;		

		log.info("calculateDurationLeft, step: " + pathIndex + ", step dist. left: " + distanceLeft);
		
		if (location == null)
			return -1;

		speed = calculateSpeed(oldLocation, location);
		sumSpeed += speed;
		durationCalculationCounter++;

		// With no usable step, -1 is returned, but the current and average speeds are still stored
		// for display.
		if ((steps == null) || (pathIndex < 0) || (pathIndex >= steps.size())) {
			if (durationCalculationCounter > 0) {
				averageSpeed = sumSpeed / durationCalculationCounter;
			}
				
			routeCurrentSpeed = speed;
			routeAverageSpeed = averageSpeed;
				
			return durationLeft;
		} 

		// Remaining duration is the current step's estimate plus the planned durations of all
		// later steps. Example: later steps of 120 s and 60 s give 180 s.
		if ((pathIndex + 1) < steps.size()) {
			for (int i = pathIndex + 1; i < steps.size(); i++) {
				nextStepsDuration += steps.get(i).durationValue;
			}
		}			
		stepDurationLeft = steps.get(pathIndex).durationValue;

		// When a positive average speed and a known distance exist, the step's planned duration is
		// replaced by distance over average speed. Example: 300 m at 10 m/s gives 30 s, so the
		// total is 30 + 180 = 210 s. The average covers every call since start, including zero
		// speeds.
		if (durationCalculationCounter > 0) {
			averageSpeed = sumSpeed / durationCalculationCounter; 
			if ((averageSpeed > 0) && (distanceLeft >= 0)) {
				stepDurationLeft = distanceLeft / averageSpeed;	
			}
		} 
		 
		log.info("Current speed: " + speed + " Average speed: " + averageSpeed + ", Total duration: " + nextStepsDuration + ", " + "Left step duration: " + stepDurationLeft);
		 
		if (routeXmlLogger != null)
			routeXmlLogger.addDurationEvent(averageSpeed, nextStepsDuration, stepDurationLeft);
		  
		durationLeft = stepDurationLeft + nextStepsDuration;			
		 
		routeCurrentSpeed = speed;
		routeAverageSpeed = averageSpeed;
		
		return durationLeft;
    }
    
    private Distance calculateDistanceLeft(Location location, List<LatLng> path, double precision, int gpxPathIndex) {
    
    	Distance distance = new Distance();
    
    	if ((location != null) && (path != null) && (route != null) &&  (route.getRouteVariant(routeVariantIndex) != null)) {    	
    	         	
    		Pair<Boolean, Integer> locationOnPath;
    		LatLng currentPoint = new LatLng(location.getLatitude(), location.getLongitude());
    		locationOnPath = PolyUtil.isLocationOnPath(currentPoint, path, false, precision);
    		int pathIndex = locationOnPath.second;   		
    		
    		// A negative gpxPathIndex means the caller has none, so the index matched on the path
    		// is used.
    		if (gpxPathIndex < 0) {
    			gpxPathIndex = pathIndex;
    		}
    		
    		distance.totalPathIndex = gpxPathIndex;
    		
    		if (!locationOnPath.first || (gpxPathIndex >= route.getRouteVariant(routeVariantIndex).getGeoPoints().size()) || (gpxPathIndex < 0)) {
    			distance.stepDistanceLeft = -2;
    			distance.totalDistanceLeft = -2;
    			
    			return distance;    			
    		}    		
    		   		
    		// Total distance left is the length of the route's geo points from the current index
    		// to the last point.
    		distance.totalDistanceLeft = SphericalUtil.computeLength(route.getRouteVariant(routeVariantIndex).getGeoPoints().subList(gpxPathIndex, route.getRouteVariant(routeVariantIndex).getGeoPoints().size()));

    		int passedLength = 0;
    		// Step polylines are laid end to end, so a running point count maps the whole-route
    		// index to its step. Example: steps of 10, 8 and 5 points with gpxPathIndex 12 give 10
    		// (not above 12), then 18, so the step is 1. Steps without a polyline add nothing to
    		// the count.
    		for (int i = 0; i < route.getRouteVariant(routeVariantIndex).getInstructions().size(); i++) {		    		
    			RouteV2.Step step = route.getRouteVariant(routeVariantIndex).getInstructions().get(i);     		
    			if (step.polyline == null)
    				continue;
    			    			
    			passedLength += step.polyline.size();
    			if (gpxPathIndex < passedLength) {
    				
    				distance.stepNumber = i;
		    		// The location is matched again against the single step's polyline to get an
		    		// index local to that step. stepDistanceLeft stays -1 when that index is out
		    		// of range.
		    		locationOnPath = PolyUtil.isLocationOnPath(currentPoint, step.polyline, false, precision);
		    		pathIndex = locationOnPath.second;
		    		distance.stepPathIndex = pathIndex;

		    		if (pathIndex < step.polyline.size() && pathIndex >= 0) {
		    			distance.stepDistanceLeft = SphericalUtil.computeLength(step.polyline.subList(pathIndex, step.polyline.size()));
		    		}		    		
		    		break;
    			}
    		}
    		log.info("Total path length: " + distance.totalDistanceLeft + ", Current path length: " + distance.stepDistanceLeft + ", " + distance.stepNumber);
    	}
    	
    	return distance;
    }
	
	private void updateLocation(Location location) {
	    
		if ((location == null) || (map == null) || (gearMap == null))
			return;

		log.info("updateLocation: (" + location.getLatitude() + "," + location.getLongitude() + ")");

		// The position marker is created lazily on the first location and only on the mirror map.
		if (myPositionMarker == null) {
			myPositionIcon = R.drawable.navigation_arrow;
			myPositionMarker = gearMap.addMarker(new MarkerOptions().flat(true).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_arrow)).position(new LatLng(location.getLatitude(), location.getLongitude())));
		}
		myPositionMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));

		// True when the fix has no speed or a non-zero speed. A fix standing still keeps the
		// previous bearing so the arrow does not swing to a meaningless heading.
		boolean bearingFlag = (!location.hasSpeed() || (location.hasSpeed() && location.getSpeed() != 0));
		if (bearingFlag) {
			log.info("updateBearing");
			// myPositionIcon tracks the shown icon. The marker is only removed and re-added when
			// the icon must change, not on every update.
			if (myPositionIcon != R.drawable.navigation_arrow) {
				myPositionIcon = R.drawable.navigation_arrow;
				myPositionMarker.remove();
				myPositionMarker = gearMap.addMarker(new MarkerOptions().flat(true).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_arrow)).position(new LatLng(location.getLatitude(), location.getLongitude())));
			}
			myPositionMarker.setRotation(location.getBearing());
		} else {
			log.info("not updateBearing");
			if (previousBearing != -1) {
				if (myPositionIcon != R.drawable.navigation_arrow) {
					myPositionIcon = R.drawable.navigation_arrow;
					myPositionMarker.remove();
					myPositionMarker = gearMap.addMarker(new MarkerOptions().flat(true).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_arrow)).position(new LatLng(location.getLatitude(), location.getLongitude())));
				}
				myPositionMarker.setRotation(previousBearing);
			} else {
				if (myPositionIcon != R.drawable.navigation_circle) {
					myPositionIcon = R.drawable.navigation_circle;
					myPositionMarker.remove();
					myPositionMarker = gearMap.addMarker(new MarkerOptions().flat(true).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_circle)).position(new LatLng(location.getLatitude(), location.getLongitude())));
				}
			}
		}

        CameraPosition cameraPositionMain;
        CameraPosition cameraPositionMirror;
		// North lock always shows bearing 0 with no tilt. Otherwise the camera follows the heading
		// at 45° tilt.
		if (northLock) {

            // The main map uses mapZoomLevel + 16. The mirror map adds consumerAppZoomLevel on top
            // of that.
            cameraPositionMain = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(0).zoom(mapZoomLevel + 16).tilt(0).build();
            cameraPositionMirror = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(0).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(0).build();

		} else {
			if (location.hasBearing() && bearingFlag) {
				log.info("Bearing updated: " + location.getBearing());
				previousBearing = location.getBearing();

                cameraPositionMain = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(location.getBearing()).zoom(mapZoomLevel + 16).tilt(45).build();
                cameraPositionMirror = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(location.getBearing()).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(45).build();

            } else {
				if (previousBearing != -1) {
					log.info("Last bearing updated: " + previousBearing);

                    cameraPositionMain = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(previousBearing).zoom(mapZoomLevel + 16).tilt(45).build();
                    cameraPositionMirror = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(previousBearing).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(45).build();

                } else {
					log.info("Bearing not updated");

                    cameraPositionMain = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(mapZoomLevel + 16).tilt(45).build();
                    cameraPositionMirror = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(45).build();

                }
			}
		}

        CameraUpdate cameraUpdateMain = CameraUpdateFactory.newCameraPosition(cameraPositionMain);
        CameraUpdate cameraUpdateMirror = CameraUpdateFactory.newCameraPosition(cameraPositionMirror);

		startMapRefreshTimer();

		map.animateCamera(cameraUpdateMain);
		gearMap.animateCamera(cameraUpdateMirror);
	}

	/**
	 * An existing start marker is used as origin. Otherwise the current location becomes the
	 * start. The destination may be null when there is no end marker.
	 */
	private void findRoute() {

		if (startMarker != null) {

			LatLng origin = startMarker.getPosition();
			LatLng dest = endMarker != null ? endMarker.getPosition() : null;

			doFindRoute(origin, dest);

		} else {

			locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
                @Override
                public void onCurrentLocationReceived(Location location) {
                    // Without a location or a map, no route is requested.
                    if ((location != null) && (map != null)) {

                        LatLng origin = new LatLng(location.getLatitude(), location.getLongitude());

                        MarkerOptions options = new MarkerOptions();
                        options.position(origin);
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_home));
                        startMarker = map.addMarker(options);

                        // This flag marks the coming address reply as belonging to the start
                        // point.
                        isGettingAddressForStartPoint = true;
                        Location originLocation = latLngToLocation(origin);
                        locationService.getLocationAddress(originLocation);

                        LatLng dest = endMarker != null ? endMarker.getPosition() : null;

                        doFindRoute(origin, dest);
                    }
                }
            });
		}
	}

    private void doFindRoute(LatLng startPosition, LatLng endPosition) {
        String startAddress = fromSearchView.getQuery().toString();
        String endAddress = toSearchView.getQuery().toString();

        // Each refused request shows a toast and one 25 ms shake of the whole content view, then
        // returns without asking for a route.
        if (startPosition == null) {
            Utils.showToast(this, R.string.from_location_error, Toast.LENGTH_LONG);
            View view = findViewById(android.R.id.content);
            ShakeAnimation animation = new ShakeAnimation(view);
            animation.setNumOfShakes(1);
            animation.setDuration(25);
            animation.animate();
            return;
        }
        if (endPosition == null) {
            Utils.showToast(this, R.string.to_location_error, Toast.LENGTH_LONG);
            View view = findViewById(android.R.id.content);
            ShakeAnimation animation = new ShakeAnimation(view);
            animation.setNumOfShakes(1);
            animation.setDuration(25);
            animation.animate();
            return;
        }

        // Slots are fixed: slot i holds waypoint i+1, or null when that marker is absent. Nulls
        // are passed on as they are.
        Pair<LatLng, String>[] waypoints = new Pair[3];

        if (waypoint1Marker != null) {
            waypoints[0] = Pair.create(waypoint1Marker.getPosition(), wayPoint1SearchView.getQuery().toString());
        }

        if (waypoint2Marker != null) {
            waypoints[1] = Pair.create(waypoint2Marker.getPosition(), wayPoint2SearchView.getQuery().toString());
        }

        if (waypoint3Marker != null) {
            waypoints[2] = Pair.create(waypoint3Marker.getPosition(), wayPoint3SearchView.getQuery().toString());
        }

        // A transit route with any waypoint is refused as a whole.
        if (routeType.compareTo("transit") == 0 &&
                (waypoints[0] != null || waypoints[1] != null || waypoints[2] != null)) {
            Utils.showToast(this, R.string.no_waypoints_in_transit, Toast.LENGTH_LONG);
            View view = findViewById(android.R.id.content);
            ShakeAnimation animation = new ShakeAnimation(view);
            animation.setNumOfShakes(1);
            animation.setDuration(25);
            animation.animate();
            return;
        }

        boolean avoidTolls = Utils.getBoolPreference(this, "avoidTollsPreference", false);
        boolean avoidHighways = Utils.getBoolPreference(this, "avoidHighwaysPreference", false);
        boolean avoidFerries = Utils.getBoolPreference(this, "avoidFerriesPreference", false);

        locationService.getRoute(
                Pair.create(startPosition, startAddress),
                Pair.create(endPosition, endAddress),
                waypoints,
                routeType, isMetric,
                avoidTolls, avoidHighways, avoidFerries, true
        );
    }

    private void getGearMap(boolean noMapView) {
        log.info("getGearMap");
        // Nothing is sent unless the gear map exists and updates are enabled.
        if (gearMap != null && isGearMapUpdateEnabled) {
            if (noMapView) {
                Navigator navigator = (Navigator) getApplication();
                if (navigator.getAccessoryProviderServiceObserver() != null) {
                    for (AccessoryProviderServiceObserver observer : navigator.getAccessoryProviderServiceObserver()) {
                        // Without a map view, observers get an empty image string with the
                        // noMapView type instead of a snapshot.
                        observer.onMapImageReady("", AccessoryProviderServiceObserver.MapType.noMapView);
                    }
                }
            } else {
                try {
                    // The image arrives later through snapshotListener. Exceptions here are only
                    // printed.
                    gearMap.snapshot(snapshotListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateDistances() {
        log.info("updateDistances");
        Navigator navigator = (Navigator) getApplication();

        if (navigator.getAccessoryProviderServiceObserver() != null) {
            log.info("Instruction: " + instruction + " Maneuver: " + maneuver);
            if (instruction != null) {
                // Percentages are plain doubles; 3000 m left of 12000 m gives "25.0". A zero total
                // or step distance gives "NaN" or "Infinity" in the text sent.
                double totalDistancePercentLeft = routeTotalDistanceLeft / routeTotalDistance * 100;
                double stepDistancePercentLeft = routeStepDistanceLeft / routeStepDistance * 100;
                for (AccessoryProviderServiceObserver observer : navigator.getAccessoryProviderServiceObserver()) {
                    observer.onNewManeuverAndDistancesReady(instruction, maneuver == null ? "" : maneuver, formatDistance(routeTotalDistanceLeft),
                            formatDistance(routeStepDistanceLeft), arriveTime, String.valueOf(totalDistancePercentLeft),
                            String.valueOf(stepDistancePercentLeft));
                }
            }
        }

        // Only the preview, transit and gpx maneuvers show the current instruction. Any other
        // value, including null, shows the destination query with "end" and no step distance.
        if (maneuver != null &&
                (maneuver.compareTo("preview") == 0 ||
                        maneuver.compareTo("transit") == 0 ||
                        maneuver.compareTo("gpx") == 0)
        ) {
            // The runnable reads the fields when it runs on the UI thread, not when it is posted,
            // so it shows whatever values are current then.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateManeuverPanel(instruction, maneuver == null ?
                            "" : maneuver, formatDistance(routeTotalDistanceLeft), formatDistance(routeStepDistanceLeft), arriveTime);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateManeuverPanel(toSearchView.getQuery().toString(),
                            "end",
                            formatDistance(routeTotalDistanceLeft),
                            null,
                            arriveTime);
                }
            });
        }
    }

    /**
     * Registers one geofence per route instruction plus one per parsable waypoint. It does nothing
     * unless location services are available and the selected variant exists.
     */
    private void createGeoFences(final RouteV2 route) {
        if (isLocationServiceAvailable && route != null && route.getRouteVariant(routeVariantIndex) != null) {
            // Coordinates go back to Double.MAX_VALUE, the same value clearGeoFences sets.
            geoFenceLongitude = Double.MAX_VALUE;
            geoFenceLatitude = Double.MAX_VALUE;
            // Route instructions come first and waypoint steps are appended after them. 50 is only
            // the starting capacity.
            final List<RouteV2.Step> geoFenceInstructions = new ArrayList<>(50);
            geoFenceInstructions.addAll(route.getRouteVariant(routeVariantIndex).getInstructions());
            for (int i = 0; i < route.getWayPoints().size(); i++) {
                RouteV2.TextValue wayPoint = route.getWayPoints().get(i);
                // Way point text holds "latitude:longitude"
                String[] wayPointLatLng = wayPoint.text.split(":");
                // Entries that don't split into exactly two parts, or whose parts don't parse as
                // numbers, get no fence. Each added step carries its index in the waypoint list,
                // so skipped entries leave gaps in the numbering.
                if (wayPointLatLng.length == 2) {
                    try {
                        double lat = Double.valueOf(wayPointLatLng[0]);
                        double lng = Double.valueOf(wayPointLatLng[1]);
                        LatLng latLng = new LatLng(lat, lng);
                        RouteV2.Step waypointInstruction = new RouteV2.Step(latLng);
                        waypointInstruction.instruction = getString(R.string.waypoint_reached);
                        waypointInstruction.maneuver = "waypoint";
                        waypointInstruction.number = i;
                        geoFenceInstructions.add(waypointInstruction);
                        log.info("Added waypoint geofence: " + i + ", " + wayPoint.text);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            OnSuccessListener<Void> onSuccessListener = new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    log.info("resetGeoFences success");
                    geoFencesMap = locationService.createGeoFences(pendingIntent, geoFenceInstructions, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            log.info("resetGeoFences completed");
                        }
                    });
                }
            };

            OnFailureListener onFailureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    log.info("resetGeoFences fail");
                }
            };

            // Existing fences are reset first, and new ones are created only in the success
            // callback. On failure nothing is registered and geoFencesMap keeps its previous
            // value.
            locationService.resetGeoFences(pendingIntent, onSuccessListener, onFailureListener);
        }
    }

    /**
     * This only resets the fences; no failure listener is passed.
     */
    private void clearGeoFences() {
        if (locationService == null) return;

        geoFenceLongitude = Double.MAX_VALUE;
        geoFenceLatitude = Double.MAX_VALUE;

        OnSuccessListener<Void> onSuccessListener = new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                log.info("resetGeoFences success");
            }
        };

        locationService.resetGeoFences(pendingIntent, onSuccessListener, null);
    }

    /**
     * Removes the previous route lines and markers, then draws every variant. Both maps must
     * exist, and routeType must be non-null because compareTo is called on it.
     */
    private void drawRoute(final RouteV2 route) {
        if (map == null || gearMap == null) return;

        if (route == null && routeType.compareTo("gpx") != 0) return;

        if (routePolylines != null) {
            for (List<Polyline> polylines : routePolylines) {
                for (Polyline polyline : polylines) {
                    if (polyline != null) {
                        polyline.remove();
                    }
                }
            }
            routePolylines.clear();
        } else {
            routePolylines = new ArrayList<>(10);
        }

        // routeMarkers is iterated without a null check, so it must be set before any route is
        // drawn or cleared.
        for (Marker marker : routeMarkers) {
            marker.remove();
        }
        routeMarkers.clear();

        // A gpx route type without a route only clears what was drawn.
        if (route == null) return;

        // The base width is 8dp in pixels. Alternatives get half of it (4dp) with an inner line at
        // 65% of that (2.6dp). A non-transit selected route gets the full 8dp border with a 5.2dp
        // inner line.
        float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        List<RouteV2.Variant> routeVariants = route.getRouteVariants();
        int zIndex = 0;
        // Alternatives are drawn first with rising z-indexes, so the selected variant, drawn after
        // them, always sits on top. Each alternative is a wide border line under a narrower
        // coloured line.
        for (int r = 0; r < routeVariants.size(); r++) {
            if (r != routeVariantIndex) {
                List<Polyline> alternativeRouteLinePolylines = new ArrayList<>();
                RouteV2.Variant routeVariant = routeVariants.get(r);
                PolylineOptions alternativeRouteLinePolylineOptions = new PolylineOptions();
                alternativeRouteLinePolylineOptions.addAll(routeVariant.getGeoPoints());
                Polyline alternativeRouteLinePolyline = map.addPolyline(alternativeRouteLinePolylineOptions);
                alternativeRouteLinePolyline.setWidth(lineWidth / 2f);
                alternativeRouteLinePolyline.setColor(getResources().getColor(R.color.navigator_route_border_color));
                alternativeRouteLinePolyline.setStartCap(new RoundCap());
                alternativeRouteLinePolyline.setEndCap(new RoundCap());
                alternativeRouteLinePolyline.setZIndex(zIndex++);
                // Only the inner line is clickable, so taps on a variant register on its coloured
                // line, not its border.
                alternativeRouteLinePolyline.setClickable(false);
                alternativeRouteLinePolylines.add(alternativeRouteLinePolyline);

                float innerWidth = alternativeRouteLinePolyline.getWidth() * 0.65f;
                // The same options are reused. Each addPolyline call creates a separate polyline,
                // and width, colour and z-index are then set on each one.
                Polyline innerLinePolyline = map.addPolyline(alternativeRouteLinePolylineOptions);
                innerLinePolyline.setWidth(innerWidth);
                innerLinePolyline.setColor(getResources().getColor(R.color.navigator_route_variant_color));
                innerLinePolyline.setStartCap(new RoundCap());
                innerLinePolyline.setEndCap(new RoundCap());
                innerLinePolyline.setZIndex(zIndex++);
                innerLinePolyline.setClickable(true);

                alternativeRouteLinePolylines.add(innerLinePolyline);
                routePolylines.add(alternativeRouteLinePolylines);
            }
        }

        RouteV2.Variant routeVariant = routeVariants.get(routeVariantIndex);
        if (routeType.compareTo("transit") == 0) {
            List<Polyline> routeLinePolylines = new ArrayList<>();
            PolylineOptions routeLineOptions = new PolylineOptions();
            routeLineOptions.addAll(routeVariant.getGeoPoints());
            Polyline routeLinePolyline = map.addPolyline(routeLineOptions);
            // This subtracts 4 pixels, not 4dp. The dots are spaced by half the base width.
            routeLinePolyline.setWidth(lineWidth - 4);
            routeLinePolyline.setColor(getResources().getColor(R.color.navigator_route_color));
            routeLinePolyline.setStartCap(new RoundCap());
            routeLinePolyline.setEndCap(new RoundCap());
            routeLinePolyline.setPattern(Arrays.<PatternItem>asList(new Gap(lineWidth / 2f), new Dot()));
            routeLinePolyline.setZIndex(zIndex++);
            routeLinePolyline.setClickable(true);
            routeLinePolylines.add(routeLinePolyline);

            for (int n = 0; n < routeVariant.getInstructions().size(); n++) {
                RouteV2.Step step = routeVariant.getInstructions().get(n);
                // Steps with no mode or with mode "walking" stay on the dotted line only. Every
                // other step gets a solid transit-coloured overlay, and all overlays share the
                // z-index one above the dotted line.
                if (step.mode != null && step.mode.compareTo("walking") != 0) {
                    PolylineOptions transitLineOptions = new PolylineOptions();
                    transitLineOptions.addAll(step.polyline);
                    Polyline transitLinePolyline = map.addPolyline(transitLineOptions);
                    transitLinePolyline.setWidth(lineWidth);
                    transitLinePolyline.setStartCap(new RoundCap());
                    transitLinePolyline.setEndCap(new RoundCap());
                    transitLinePolyline.setZIndex(zIndex);
                    transitLinePolyline.setClickable(true);
                    transitLinePolyline.setColor(getResources().getColor(R.color.navigator_route_transit_color));
                    routeLinePolylines.add(transitLinePolyline);
                }
            }
            // Alternatives were appended in variant order, skipping the selected one, so inserting
            // here puts each variant's lines at its own index. With three variants and index 1
            // selected, the list goes from [v0, v2] to [v0, v1, v2].
            routePolylines.add(routeVariantIndex, routeLinePolylines);
        } else {
            List<Polyline> routeLinePolylines = new ArrayList<>();
            PolylineOptions routeLineOptions = new PolylineOptions();
            routeLineOptions.addAll(routeVariant.getGeoPoints());
            Polyline routeLinePolyline = map.addPolyline(routeLineOptions);
            routeLinePolyline.setWidth(lineWidth);
            routeLinePolyline.setColor(getResources().getColor(R.color.navigator_route_border_color));
            routeLinePolyline.setStartCap(new RoundCap());
            routeLinePolyline.setEndCap(new RoundCap());
            routeLinePolyline.setZIndex(zIndex++);
            routeLinePolyline.setClickable(false);
            routeLinePolylines.add(routeLinePolyline);

            lineWidth = routeLinePolyline.getWidth() * 0.65f;
            Polyline innerPolyline = map.addPolyline(routeLineOptions);
            innerPolyline.setWidth(lineWidth);
            innerPolyline.setColor(getResources().getColor(R.color.navigator_route_color));
            innerPolyline.setStartCap(new RoundCap());
            innerPolyline.setEndCap(new RoundCap());
            // This uses the slot after the border's increment, so the inner line draws above its
            // border.
            innerPolyline.setZIndex(zIndex);
            innerPolyline.setClickable(true);
            routeLinePolylines.add(innerPolyline);

            routePolylines.add(routeVariantIndex, routeLinePolylines);
        }
    }

    private void clear(final boolean clearStart, final boolean clearEnd) {

        // Start and end markers go only when asked for. Waypoint markers, route lines and route
        // markers are always removed.
        if (startMarker != null && clearStart) {
            startMarker.remove();
            startMarker = null;
        }

        if (endMarker != null && clearEnd) {
            endMarker.remove();
            endMarker = null;
        }

        if (waypoint1Marker != null) {
            waypoint1Marker.remove();
            waypoint1Marker = null;
        }

        if (waypoint2Marker != null) {
            waypoint2Marker.remove();
            waypoint2Marker = null;
        }

        if (waypoint3Marker != null) {
            waypoint3Marker.remove();
            waypoint3Marker = null;
        }

        if (routePolylines != null) {
            for (List<Polyline> polylines : routePolylines) {
                for (Polyline polyline : polylines) {
                    if (polyline != null) {
                        polyline.remove();
                    }
                }
            }
            routePolylines.clear();
            routePolylines = null;
            // The gpx type reverts to walking, with refresh rate 3 and geofence radius 20, only
            // when route polylines existed. Otherwise routeType stays "gpx".
            if (routeType.compareTo("gpx") == 0) {
                routeType = "walking";
                if (locationService != null) {
                    locationService.setRefreshRate(3);
                    locationService.setGeofenceRadius(20.0f);
                }
            }
        }

        if (gearRoutePolylines != null) {
            for (Polyline polyline : gearRoutePolylines) {
                polyline.remove();
            }
            gearRoutePolylines.clear();
            gearRoutePolylines = null;
        }

        for (Marker marker : routeMarkers) {
            marker.remove();
        }
        routeMarkers.clear();

        // The start query is never cleared here, and the destination query only with clearEnd. The
        // waypoint views may be null.
        if (clearEnd) {
            toSearchView.setQuery("", false);
        }
        if (wayPoint1SearchView != null) wayPoint1SearchView.setQuery("", false);
        if (wayPoint2SearchView != null) wayPoint2SearchView.setQuery("", false);
        if (wayPoint3SearchView != null) wayPoint3SearchView.setQuery("", false);
        route = null;
        hidePagerScript();
        hidePlaceDetails();
        invalidateOptionsMenu();
    }

    private void handleRouteClick(final int index) {
        // Picking another variant selects it and resets the previous remaining distance to that
        // variant's full length in meters. It then redraws the route with a fresh script pager.
        if (index != routeVariantIndex) {
            routeVariantIndex = index;
            routeTotalDistanceLeftPrev = SphericalUtil.computeLength(
                    route.getRouteVariant(routeVariantIndex).getGeoPoints());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawRoute(route);
                    PagerScriptListAdapter adapter = new PagerScriptListAdapter(MainActivity.this, route, routeVariantIndex);
                    scriptPager.setAdapter(adapter);
                    scriptPager.setCurrentItem(0, true);
                    hidePlaceDetails();
                    showPagerScript();
                }
            });
        } else {
            // Tapping the already selected variant opens the script screen. The route is cloned
            // and bundled off the UI thread, and only the activity start goes back to it. The
            // result returns with request code scriptViewRequest.
            hideHint = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    RouteV2 clonedRoute = cloneCurrentRoute(true, true, false);
                    Bundle scriptBundle = new Bundle();
                    scriptBundle.putParcelable("routeDataBundle", clonedRoute);
                    final Intent scriptIntent = new Intent();
                    scriptIntent.setClass(MainActivity.this, ScriptActivity.class);
                    scriptIntent.putExtra("routeData", scriptBundle);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this);
                            startActivityForResult(scriptIntent, scriptViewRequest, options.toBundle());
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * Both maps take their location from the custom sources only while updates run. It does
     * nothing without a location service.
     */
    private void startUpdates() {
        if (locationService != null) {
            log.info("LocationSource set");
            locationService.startUpdates(pendingIntent);
            if (map != null) {
                map.setLocationSource(mapLocationSource);
            }
            if (gearMap != null) {
                gearMap.setLocationSource(gearMapLocationSource);
            }
        }
    }

    private void stopUpdates() {
        if (locationService != null) {
            log.info("LocationSource unset");
            locationService.stopUpdates(pendingIntent);
            if (map != null) {
                // Null returns the my-location layer to the map's built-in provider.
                map.setLocationSource(null);
            }
            if (gearMap != null) {
                gearMap.setLocationSource(null);
            }
        }
    }

    /**
     * Framework ids such as search_bar are not exposed through android.R, so they are looked up by
     * name. getIdentifier returns 0 when the name does not exist, hence the > 0 checks here and
     * below.
     */
    private void updateFocusedState(View view) {
        boolean hasFocus = view.hasFocus();
        int[] stateSet = hasFocus ? FOCUSED_STATE_SET : EMPTY_STATE_SET;

        log.info("updateFocusedState for: " + view.getTag() + ", focused: " + hasFocus);

        int searchBarIdentifier = getResources().getIdentifier("android:id/search_bar", null, null);
        if (searchBarIdentifier > 0) {
            LinearLayout searchBar = view.findViewById(searchBarIdentifier);
            if (searchBar != null) {
                Drawable background = searchBar.getBackground();
                if (background != null) {
                    // Sets the drawable state by hand so the bar's background shows focused or
                    // unfocused to match view.hasFocus().
                    background.setState(stateSet);
                }
                searchBar.invalidate();
            }
        }
    }

    /**
     * position must lie between 0 and the current text length, because EditText.setSelection
     * throws IndexOutOfBoundsException outside that range.
     */
    private void setCursorPosition(CustomSearchView view, int position) {
        int editTextIdentifier = getResources().getIdentifier("android:id/search_src_text", null, null);
        if (editTextIdentifier > 0) {
            AutoCompleteTextView editText = view.findViewById(editTextIdentifier);
            if (editText != null) {
                editText.setSelection(position);
            }
        }
    }

    /**
     * Swaps start with end, and the first visible waypoint with the last visible one, animating
     * each field that moves. A side only moves when it has both a marker and a non-empty address;
     * if its counterpart lacks either, the counterpart's text is cleared after the move.
     */
    private void swapPoints(final boolean executeFindRoute) {
        final String startAddr;
        final String endAddr;
        final LatLng startLatLng;
        final LatLng endLatLng;
        // Used as a counter of running swap animations. Every push happens synchronously in this
        // call, before any animation can end, and each finished animation pops once. The one that
        // empties the stack runs findRoute when executeFindRoute is set. If nothing was pushed,
        // findRoute is not called at all.
        final Stack<Boolean> animationsStack = new Stack<>();

        if (startMarker != null) {
            startAddr = fromSearchView.getQuery().toString();
            startLatLng = startMarker.getPosition();
        }
        else {
            startAddr = null;
            startLatLng = null;
        }

        if (endMarker != null) {
            endAddr = toSearchView.getQuery().toString();
            endLatLng = endMarker.getPosition();
        }
        else {
            endAddr = null;
            endLatLng = null;
        }

        if (endLatLng != null && !TextUtils.isEmpty(endAddr)) {
            animationsStack.push(true);
            // From slides down by +1 and to slides up by -1, so the texts look as if they trade
            // places. The new query is set at the far point and the field then returns to 0.
            animateSearchView(fromSearchView, 1, new SearchViewAnimationObserver() {
                @Override
                public void onAnimationFinished() {
                    setQuery(endAddr, endLatLng, SearchFor.startPoint.name());
                    if (startLatLng == null || TextUtils.isEmpty(startAddr)) {
                        // Only end had a location, so after it moves to start the end field is
                        // cleared rather than left holding the same address.
                        toSearchView.setQuery("", false);
                    }
                    animateSearchView(fromSearchView, 0, new SearchViewAnimationObserver() {
                        @Override
                        public void onAnimationFinished() {
                            if (animationsStack.size() > 0) {
                                animationsStack.pop();
                            }
                            log.info("Animation #1 finished: " + animationsStack.size());
                            if (animationsStack.size() == 0) {
                                if (executeFindRoute) {
                                    findRoute();
                                    focusableAnchor.requestFocus();
                                }
                            }
                        }
                    });
                }
            });
        }

        if (startLatLng != null && !TextUtils.isEmpty(startAddr)) {
            animationsStack.push(true);
            animateSearchView(toSearchView, -1, new SearchViewAnimationObserver() {
                @Override
                public void onAnimationFinished() {
                    setQuery(startAddr, startLatLng, SearchFor.endPoint.name());
                    if (endLatLng == null || TextUtils.isEmpty(endAddr)) {
                        fromSearchView.setQuery("", false);
                    }
                    animateSearchView(toSearchView, 0, new SearchViewAnimationObserver() {
                        @Override
                        public void onAnimationFinished() {
                            if (animationsStack.size() > 0) {
                                animationsStack.pop();
                            }
                            log.info("Animation #2 finished: " + animationsStack.size());
                            if (animationsStack.size() == 0) {
                                if (executeFindRoute) {
                                    findRoute();
                                    focusableAnchor.requestFocus();
                                }
                            }
                        }
                    });
                }
            });
        }

        // Only visible waypoint fields take part, in the order 1, 2, 3. A visible field may have
        // no marker yet, which gives a null LatLng.
        List<Pair<CustomSearchView, Marker>> waypoints = new ArrayList<>();

        if (wayPoint1SearchView.getVisibility() == View.VISIBLE) {
            waypoints.add(Pair.create(wayPoint1SearchView, waypoint1Marker));
        }
        if (wayPoint2SearchView.getVisibility() == View.VISIBLE) {
            waypoints.add(Pair.create(wayPoint2SearchView, waypoint2Marker));
        }
        if (wayPoint3SearchView.getVisibility() == View.VISIBLE) {
            waypoints.add(Pair.create(wayPoint3SearchView, waypoint3Marker));
        }
        // The first and last visible waypoints are swapped, and a middle one, when three are
        // visible, keeps its place. With fewer than two visible there is nothing to swap.
        if (waypoints.size() >= 2) {
            final Pair<CustomSearchView, Marker> from = waypoints.get(0);
            // The tag doubles as the SearchFor mode, so the address lands in the same slot the
            // field already represents.
            final String fromSearchForMode = (String) from.first.getTag();
            final String fromAddr = from.first.getQuery().toString();
            final LatLng fromLatLng = (from.second != null) ? from.second.getPosition() : null;
            final Pair<CustomSearchView, Marker> to = waypoints.get(waypoints.size() - 1);
            final String toSearchForMode = (String) to.first.getTag();
            final String toAddr = to.first.getQuery().toString();
            final LatLng toLatLng = (to.second != null) ? to.second.getPosition() : null;
            if (toLatLng != null && !TextUtils.isEmpty(toAddr)) {
                animationsStack.push(true);
                animateSearchView(from.first, 1, new SearchViewAnimationObserver() {
                    @Override
                    public void onAnimationFinished() {
                        setQuery(toAddr, toLatLng, fromSearchForMode);
                        if (fromLatLng == null || TextUtils.isEmpty(fromAddr)) {
                            to.first.setQuery("", false);
                        }
                        animateSearchView(from.first, 0, new SearchViewAnimationObserver() {
                            @Override
                            public void onAnimationFinished() {
                                if (animationsStack.size() > 0) {
                                    animationsStack.pop();
                                }
                                log.info("Animation #3 finished: " + animationsStack.size());
                                if (animationsStack.size() == 0) {
                                    if (executeFindRoute) {
                                        findRoute();
                                        focusableAnchor.requestFocus();
                                    }
                                }
                            }
                        });
                    }
                });
            }
            if (fromLatLng != null && !TextUtils.isEmpty(fromAddr)) {
                animationsStack.push(true);
                animateSearchView(to.first, -1, new SearchViewAnimationObserver() {
                    @Override
                    public void onAnimationFinished() {
                        setQuery(fromAddr, fromLatLng, toSearchForMode);
                        if (toLatLng == null || TextUtils.isEmpty(toAddr)) {
                            from.first.setQuery("", false);
                        }
                        animateSearchView(to.first, 0, new SearchViewAnimationObserver() {
                            @Override
                            public void onAnimationFinished() {
                                if (animationsStack.size() > 0) {
                                    animationsStack.pop();
                                }
                                log.info("Animation #4 finished: " + animationsStack.size());
                                if (animationsStack.size() == 0) {
                                    if (executeFindRoute) {
                                        findRoute();
                                        focusableAnchor.requestFocus();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Does nothing unless query, latLng and mode are all non-null. The address and mode travel as
     * Location extras, for example mode "endPoint", and "notmove" is set to true.
     */
    private void setQuery(String query, LatLng latLng, String mode) {
        if (query != null && latLng != null && mode != null) {
            Bundle extras = new Bundle();
            extras.putString("address", query);
            extras.putString("mode", mode);
            extras.putBoolean("notmove", true);
            Location location = new Location("Navigator");
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
            location.setExtras(extras);
            onLocationReceivingFinished(location, null);
        }
    }

    /**
     * direction is -1, 0 or 1, measured in units of twice the text size. With a 16 px text size, 1
     * moves the text to +32 px, -1 to -32 px, and 0 brings it back.
     */
    private void animateSearchView(CustomSearchView view, int direction, SearchViewAnimationObserver observer) {
        int editTextIdentifier = getResources().getIdentifier("android:id/search_src_text", null, null);
        if (editTextIdentifier > 0) {
            AutoCompleteTextView editText = view.findViewById(editTextIdentifier);
            if (editText != null) {
                float textSize = editText.getTextSize();
                Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // observer is called only from onAnimationEnd; onAnimationCancel just
                        // resets the translation.
                        if (observer != null) {
                            observer.onAnimationFinished();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        editText.setTranslationY(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                };
                // Each call replaces the listener on the text field's animator, so the inner call
                // to return the field to 0 swaps out the outer one's listener.
                editText.animate().setDuration(50).setStartDelay(0)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .setListener(animatorListener)
                        .translationY(direction * textSize * 2);
            }
        }
    }

    private void styleSearchView(final CustomSearchView searchView, final boolean searchViewWithCloseButton) {
        log.info("styleSearchView");
        searchView.setSuggestionsAdapter(new SuggestionsAdapter(this, searchView, searchManager.getSearchableInfo(getComponentName())));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);

        // Это для скрытия виртуальной клавиатуры
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Собственно дизайн
        int identifier = getResources().getIdentifier("android:id/search_bar", null, null);
        if (identifier > 0) {
            LinearLayout searchBar = searchView.findViewById(identifier);
            if (searchBar != null) {
                searchBar.setBackgroundResource(R.drawable.textfield_search_material);
            }
        }
        identifier = getResources().getIdentifier("android:id/search_close_btn", null, null);
        if (identifier > 0) {
            ImageView closeButton = searchView.findViewById(identifier);
        }
        int searchIconIdentifier = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        if (searchIconIdentifier > 0) {
            final ImageView searchIcon = searchView.findViewById(searchIconIdentifier);
            if (searchIcon != null) {
                // With a close button, the search icon becomes a dismiss control. The view slides
                // right by its own width while fading out over 300 ms.
                if (searchViewWithCloseButton) {
                    searchIcon.setImageResource(R.drawable.ic_action_cancel2);
                    searchIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // End and cancel do the same reset, so the view always ends up
                                    // hidden, at its original position, fully opaque and with an
                                    // empty query. That way it reappears correctly when made
                                    // visible again.
                                    searchView.setVisibility(View.GONE);
                                    searchView.setTranslationX(0);
                                    searchView.setAlpha(1.0f);
                                    searchView.setQuery("", false);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    searchView.setVisibility(View.GONE);
                                    searchView.setTranslationX(0);
                                    searchView.setAlpha(1.0f);
                                    searchView.setQuery("", false);
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            };

                            float translateXStop = searchView.getWidth();
                            searchView.animate().setDuration(300).setStartDelay(0)
                                    .setInterpolator(new FastOutSlowInInterpolator())
                                    .setListener(animatorListener)
                                    .translationX(translateXStop)
                                    .alpha(0.0f);
                        }
                    });
                } else {
                    // A 0×0 size hides the icon without removing it from the layout.
                    searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
            }
        }
        identifier = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        if (searchIconIdentifier > 0) {
            View searchPlate = searchView.findViewById(identifier);
            if (searchPlate != null) {
                searchPlate.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        }
        identifier = searchView.getContext().getResources().getIdentifier("android:id/submit_area", null, null);
        if (identifier > 0) {
            ImageView mapButton = (ImageView) getLayoutInflater().inflate(R.layout.search_view_map, null, false);
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records this field as focusedSearchView before opening the map.
                    searchView.requestFocus();
                    focusedSearchView = searchView;
                    openMapView();
                }
            });
            LinearLayout mapButtonContainer = searchView.findViewById(identifier);
            if (mapButtonContainer != null) {
                mapButtonContainer.addView(mapButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mapButtonContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        }
        identifier = getResources().getIdentifier("android:id/search_voice_btn", null, null);
        if (identifier > 0) {
            ImageView voiceSearchButton = searchView.findViewById(identifier);
            if (voiceSearchButton != null) {
                voiceSearchButton.setImageResource(R.drawable.ic_action_voice);
                // Reads the superclass's private mOnClickListener so the voice button can run
                // extra steps before the listener it already had. This assumes CustomSearchView
                // directly extends the class that declares the field. If the field is not found,
                // the button keeps its original listener.
                Field mOnClickListener = null;
                try {
                    mOnClickListener = searchView.getClass().getSuperclass().getDeclaredField("mOnClickListener");
                    mOnClickListener.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                if (mOnClickListener != null) {
                    View.OnClickListener onClickListener = null;
                    try {
                        onClickListener = (View.OnClickListener) mOnClickListener.get(searchView);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // May be null if reading the field failed. The wrapper then still updates
                    // focus and searchFor, but does not delegate.
                    final View.OnClickListener originalListener = onClickListener;
                    voiceSearchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideHint = true;
                            searchView.requestFocus();
                            focusedSearchView = searchView;
                            // searchFor is set from the tag before delegating, so it is already in
                            // place when the voice button's original listener runs.
                            String searchForName = (String) focusedSearchView.getTag();
                            searchFor = SearchFor.valueOf(searchForName);
                            if (originalListener != null) {
                                originalListener.onClick(v);
                            }
                        }
                    });
                }
            }
        }
        identifier = getResources().getIdentifier("android:id/search_src_text", null, null);
        if (identifier > 0) {
            final AutoCompleteTextView editText = searchView.findViewById(identifier);
            if (editText != null) {
                // The window token is read once, when styleSearchView runs, not when the search
                // action fires.
                final IBinder token = editText.getWindowToken();

                editText.setTextColor(getResources().getColor(android.R.color.black));
                editText.setDropDownAnchor(R.id.top_scroll_container);
                // The layout listener below overwrites this width once the anchor is laid out.
                editText.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                editText.setDropDownVerticalOffset(0);
                editText.setDropDownHorizontalOffset(0);
                editText.setTypeface(robotoLightTypeface);

                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the IME search action is consumed. Other actions return false and
                        // keep their default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            inputMethodManager.hideSoftInputFromWindow(token, 0);
                            // The keyboard is hidden even when no location service is bound or no
                            // current location is returned. In those cases no nearby search is
                            // made.
                            if (locationService != null) {
                                locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
                                    @Override
                                    public void onCurrentLocationReceived(Location location) {
                                        if (location != null) {
                                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                            locationService.getPlacesNearby(latLng, v.getText().toString());
                                        }
                                    }
                                });
                            }
                            return true;
                        }
                        return false;
                    }
                });
                final View dropDownAnchor = findViewById(R.id.anchor_dropdown);
                dropDownAnchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int[] screenPositionCoordinates = new int[2];
                        dropDownAnchor.getLocationOnScreen(screenPositionCoordinates);
                        // Runs on every layout change of the anchor. For example, with the anchor
                        // at x = 24 and a horizontal offset of 0, a 1080 px wide display gives a
                        // width of 1080 − 48 = 1032.
                        int offset = screenPositionCoordinates[0] + editText.getDropDownHorizontalOffset();

                        // Dropdown spans the display width minus the anchor's offset on both sides
                        Rect displayRect = new Rect();
                        getWindowManager().getDefaultDisplay().getRectSize(displayRect);
                        editText.setDropDownWidth(displayRect.width() - offset * 2);
                    }
                });
            }
        }
        // Forces the superclass's private mVoiceButtonEnabled flag to true. If the lookup or the
        // write fails, the flag keeps its value and only a stack trace is printed.
        Field mVoiceButtonEnabled = null;
        try {
            mVoiceButtonEnabled = searchView.getClass().getSuperclass().getDeclaredField("mVoiceButtonEnabled");
            mVoiceButtonEnabled.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (mVoiceButtonEnabled != null) {
            try {
                mVoiceButtonEnabled.set(searchView, true);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reveals the next hidden waypoint field with a slide, scale and fade, and scrolls the list
     * down by the same distance.
     */
    private void addWayPointSearchView(){
        View view = null;
        float multiplier = 1;
        int height = fromSearchView.getHeight();
        // Takes the first hidden slot in the order 1, 2, 3, and the multiplier equals that slot's
        // number.
        if (wayPoint1SearchView.getVisibility() == View.GONE){
            view = wayPoint1SearchView;
            multiplier = 1;
        } else if (wayPoint2SearchView.getVisibility() == View.GONE){
            view = wayPoint2SearchView;
            multiplier = 2;
        } else if (wayPoint3SearchView.getVisibility() == View.GONE){
            view = wayPoint3SearchView;
            multiplier = 3;
        }
        // All three waypoint fields are already visible, so nothing is added. Only a toast and one
        // short shake of the content view are shown.
        if (view == null) {
            Utils.showToast(this, R.string.max_waypoints_reached, Toast.LENGTH_LONG);
            // извещение-анимация
            View contentView = findViewById(android.R.id.content);
            new ShakeAnimation(contentView).setNumOfShakes(1).setDuration(25).animate();
            return;
        }
        final ScrollView scrollView = findViewById(R.id.scroll_view);
        final View finalView = view;
        final float finalMultiplier = multiplier;

        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The fraction field is shared by every run of this animation, so it is reset here
                // or the first delta would be measured from the previous run's end value.
                animationFraction = 0;
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                finalView.requestFocus();
            }
            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled run jumps to the final state so the field is never left invisible or
                // half scaled.
                finalView.setTranslationY(0);
                finalView.setAlpha(1);
                finalView.setScaleX(1);
                finalView.setScaleY(1);
                finalView.requestFocus();
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };
        ValueAnimator.AnimatorUpdateListener valueAnimatorListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Scrolls only by the change in fraction since the last frame, so the steps add up
                // to height × multiplier. For example, a 120 px field in slot 2 gives 240 px in
                // total, and a step from fraction 0.25 to 0.5 scrolls (int)(240 × 0.25) = 60 px.
                float fractionDelta = animator.getAnimatedFraction() - animationFraction;
                int scrollDelta = (int)(height * finalMultiplier * fractionDelta);
                animationFraction = animator.getAnimatedFraction();
                scrollView.scrollBy(0, scrollDelta);
            }
        };

        // The field starts shifted up by one field height per slot, so slot 3 begins three heights
        // higher and slides down into place.
        finalView.setTranslationY(-1 * height * finalMultiplier);
        finalView.setAlpha(0);
        finalView.setScaleX(0);
        finalView.setScaleY(0);
        // Scaling grows from the top edge, 90% of the way across the first field's width.
        finalView.setPivotX(0.9f * fromSearchView.getWidth());
        finalView.setPivotY(0);
        finalView.setVisibility(View.VISIBLE);

        // ViewPropertyAnimator.setUpdateListener exists only from API 19. Below that the field
        // still animates, but the scroll view does not follow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            finalView.animate().setDuration(300).setStartDelay(0)
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .setListener(animatorListener)
                    .setUpdateListener(valueAnimatorListener)
                    .translationY(0)
                    .alpha(1)
                    .scaleX(1)
                    .scaleY(1);
        } else {
            finalView.animate().setDuration(300).setStartDelay(0)
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .setListener(animatorListener)
                    .translationY(0)
                    .alpha(1)
                    .scaleX(1)
                    .scaleY(1);
        }
    }

    /**
     * Wires a waypoint field to the search manager. Its tag decides which SearchFor slot its
     * queries fill.
     */
    private void setupWayPointSearchView(final CustomSearchView searchView) {
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryRefinementEnabled(true);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the SearchView clear and close as usual.
                log.info("Close");
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    String tag = (String) searchView.getTag();
                    // The view's tag must exactly match a SearchFor constant name, or valueOf
                    // throws IllegalArgumentException.
                    searchFor = SearchFor.valueOf(tag);
                    log.info("Focus for: " + tag);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String text) {
                // Empty queries are ignored, and so are queries made while the location service is
                // unavailable. Returning true in every case keeps SearchView from running its
                // default search action.
                if (text != null && text.length() > 0) {
                    if (isLocationServiceAvailable) {
                        // убрать клавиатуру
                        if (getCurrentFocus() != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                        String tag = (String)searchView.getTag();
                        searchFor = SearchFor.valueOf(tag);
                        locationService.getAddressLocation(text, tag);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                log.info("onQueryTextChange: " + text);
                if (text == null || text.length() == 0) {
                    hidePlaceDetails();
                    String tag = (String)searchView.getTag();
                    // This local shadows the searchFor field, so clearing a field does not change
                    // which field is active.
                    SearchFor searchFor = SearchFor.valueOf(tag);
                    // startPoint and endPoint have no waypoint marker, so nothing is removed for
                    // them here.
                    switch (searchFor){
                        case wayPoint1:
                            if (waypoint1Marker != null) {
                                waypoint1Marker.remove();
                                waypoint1Marker = null;
                            }
                            break;
                        case wayPoint2:
                            if (waypoint2Marker != null) {
                                waypoint2Marker.remove();
                                waypoint2Marker = null;
                            }
                            break;
                        case wayPoint3:
                            if (waypoint3Marker != null) {
                                waypoint3Marker.remove();
                                waypoint3Marker = null;
                            }
                            break;
                    }
                    // Clearing any single field discards the whole route: its polylines, the
                    // route, and the pager script. A gpx route also reverts to walking, with a
                    // refresh rate of 3 and a 20 m geofence radius.
                    if (routePolylines != null){
                        for (List<Polyline> polyLines: routePolylines){
                            for (Polyline polyline: polyLines){
                                if (polyline != null){
                                    polyline.remove();
                                }
                            }
                        }
                        routePolylines.clear();
                        routePolylines = null;
                        route = null;
                        if (routeType.compareTo("gpx") == 0){
                            routeType = "walking";
                            if (locationService != null){
                                locationService.setRefreshRate(3);
                                locationService.setGeofenceRadius(20f);
                            }
                        }
                        hidePagerScript();
                        invalidateOptionsMenu();
                    }
                    // routeMarkers is iterated with no null check, so it must already exist before
                    // any field is cleared.
                    for (Marker marker: routeMarkers){
                        marker.remove();
                    }
                    routeMarkers.clear();
                }
                // Returning false leaves suggestion handling to the SearchView.
                return false;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false in both callbacks keeps SearchView's default suggestion
                // behaviour.
                return false;
            }
            @Override
            public boolean onSuggestionClick(int position) {
                return false;
            }
        });
        styleSearchView(searchView, true);
    }

    /**
     * Hides the search area and most controls so a point can be picked by tapping the map.
     */
    private void openMapView(){
        isMapViewOpened = true;
        invalidateOptionsMenu();
        RelativeLayout topContainer = findViewById(R.id.top_scroll_container);
        topContainer.setVisibility(View.GONE);
        bottomNavigationView.setVisibility(View.GONE);
        hideDirectionsMenu();
        startButton.setVisibility(View.GONE);
        mapTypeButton.setVisibility(View.GONE);
        trafficButton.setVisibility(View.GONE);
        Utils.showToast(this, R.string.select_waypoints, Toast.LENGTH_LONG);
    }

    private void closeMapView(boolean isForce){
        isMapViewOpened = false;
        invalidateOptionsMenu();
        RelativeLayout topContainer = findViewById(R.id.top_scroll_container);
        topContainer.setVisibility(View.VISIBLE);
        showDirectionsMenu();
        startButton.setVisibility(View.VISIBLE);
        directionsButton.setVisibility(View.VISIBLE);
        mapTypeButton.setVisibility(View.VISIBLE);
        trafficButton.setVisibility(View.VISIBLE);
        // The bottom navigation reappears half a second after the rest of the controls.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bottomNavigationView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 500);
        // Back or forced close drops the tapped-point marker and empties the active field.
        // Otherwise the marker is kept as the result of recognising the tap.
        if (isForce){
            // удалить маркер распознавания только если нажата кнопка назад, иначе он остается как
            // результат распознавания тапа на карте
            if (mapTappedMarker != null) {
                mapTappedMarker.remove();
                mapTappedMarker = null;
            }
            if (focusedSearchView != null){
                focusedSearchView.setQuery("", false);
            }
        } else {
            // A confirmed tap replaces the current route and feeds the tapped address into the
            // focused field. mapTappedLatLng must be set whenever mapTappedMarker is.
            if (mapTappedMarker != null){
                // передать распознанный адрес в активное поле поиска
                if (focusedSearchView != null){
                    hidePlaceDetails();
                    mapTappedMarker.remove();
                    mapTappedMarker = null;
                    if (routePolylines != null){
                        for (List<Polyline> polyLines: routePolylines){
                            for (Polyline polyline: polyLines){
                                if (polyline != null){
                                    polyline.remove();
                                }
                            }
                        }
                        routePolylines.clear();
                        routePolylines = null;
                        route = null;
                        if (routeType.compareTo("gpx") == 0){
                            routeType = "walking";
                            if (locationService != null){
                                locationService.setRefreshRate(3);
                                locationService.setGeofenceRadius(20f);
                            }
                        }
                        hidePagerScript();
                        invalidateOptionsMenu();
                    }
                    for (Marker marker: routeMarkers){
                        marker.remove();
                    }
                    routeMarkers.clear();
                    focusedSearchView.setQuery(mapTappedAddress, false);
                    setCursorPosition(focusedSearchView, 0);
                    String tag = (String)focusedSearchView.getTag();
                    searchFor = SearchFor.valueOf(tag);
                    Bundle bundle = new Bundle();
                    bundle.putString("address", mapTappedAddress);
                    Location location = new Location("Navigator");
                    location.setLatitude(mapTappedLatLng.latitude);
                    location.setLongitude(mapTappedLatLng.longitude);
                    location.setExtras(bundle);
                    // Passes the tapped point through the same handler as a geocoded address, with
                    // the address text in the "address" extra.
                    onLocationReceivingFinished(location, null);
                    // The marker is already removed, so a repeated close cannot reapply this
                    // address.
                    mapTappedAddress = "";
                }
            }
        }
    }

    private void disableControls(){
        // Marks navigation as started before any views change, so hidePlaceDetails will not bring
        // the floating buttons back.
        navigationState = NavigationState.started;
        bottomNavigationView.setVisibility(View.GONE);
        invalidateOptionsMenu();
        RelativeLayout topContainer = findViewById(R.id.top_scroll_container);
        topContainer.setVisibility(View.GONE);
        for (Marker marker: routeMarkers){
            marker.setVisible(false);
        }
        maneuverPanelToShow = true;
        // There are two 1 s steps: first the sheets are hidden, then the maneuver panel is shown.
        // Each step checks maneuverPanelToShow, and enableControls clears it. Stopping within
        // about 2 s therefore cancels whichever steps are still pending.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (maneuverPanelToShow){ // если "застрявшие" пальцы не успели нажать кнопку остановки
                    hidePagerScript();
                    hidePlaceDetails();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (maneuverPanelToShow){ // если "застрявшие" пальцы не успели нажать кнопку остановки
                                showManeuverPanel(true);
                                maneuverPanelToShow = false;
                            }
                        }
                    }, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Reverses disableControls and cancels any maneuver panel step that is still pending.
     */
    private void enableControls(){
        navigationState = NavigationState.stopped;
        bottomNavigationView.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
        RelativeLayout topContainer = findViewById(R.id.top_scroll_container);
        topContainer.setVisibility(View.VISIBLE);
        for (Marker marker: routeMarkers){
            marker.setVisible(true);
        }
        maneuverPanelToShow = false;
        hideManeuverPanel(true);
    }

    private void startBackgroundRefreshTimer(){
        log.info("startRefreshTimer");
        // The flag prevents posting the callback twice. The first run comes after 2 s.
        if (!isBgRefreshTimerStarted){
            backgroundTimerHandler.postDelayed(backgroundTimerCallback, Settings.mapBgRefreshTimerIntervalInMs);
            isBgRefreshTimerStarted = true;
        }
    }

    private void stopBackgroundRefreshTimer(){
        log.info("stopRefreshTimer");
        if (isBgRefreshTimerStarted) {
            backgroundTimerHandler.removeCallbacks(backgroundTimerCallback);
            isBgRefreshTimerStarted = false;
        }
    }

    private void startMapRefreshTimer(){
        log.info("startMapRefreshTimer");
        // The map timer is not started while the background timer is running. Its first run comes
        // after 200 ms.
        if (!isMapRefreshTimerStarted && !isBgRefreshTimerStarted){
            mapTimerHandler.postDelayed(mapTimerCallback, Settings.mapRefreshTimerIntervalInMs);
            isMapRefreshTimerStarted = true;
        }
    }

    private void stopMapRefreshTimer(){
        log.info("stopMapRefreshTimer");
        // removeCallbacks drops only a pending post of this callback. The flag is what lets the
        // timer be started again.
        if (isMapRefreshTimerStarted){
            mapTimerHandler.removeCallbacks(mapTimerCallback);
            isMapRefreshTimerStarted = false;
        }
    }

    private void showConfirmation(int messageId, int positiveId, int negativeId,
                                  DialogInterface.OnClickListener onPositiveClickListener,
                                  DialogInterface.OnClickListener onNegativeClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(messageId));
        // Non-cancelable dialogs can only be dismissed with one of their buttons.
        builder.setCancelable(false);
        // A non-positive resource id falls back to the default Yes/No labels.
        if (negativeId <= 0){
            negativeId = R.string.dialog_no;
        }
        builder.setNegativeButton(negativeId, onNegativeClickListener);
        if (positiveId <= 0){
            positiveId = R.string.dialog_yes;
        }
        builder.setPositiveButton(positiveId, onPositiveClickListener);
        AlertDialog dialog = builder.show();
        // getButton returns the buttons only after show(), so they are coloured after the dialog
        // is displayed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.accent_color));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.accent_color));
    }

    private void showInformation(int titleId, String textString, int okId,
                                 DialogInterface.OnClickListener onPositiveClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        // The text is parsed as HTML, so markup in the string is rendered rather than shown
        // literally.
        builder.setMessage(Html.fromHtml(textString));
        builder.setCancelable(false);
        if (okId <= 0){
            okId = R.string.dialog_ok;
        }
        builder.setPositiveButton(okId, onPositiveClickListener);
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.accent_color));
    }

    private void showInformation(int titleId, int messageId, int okId,
                                 DialogInterface.OnClickListener onPositiveClickListener){
        showInformation(titleId, getString(messageId), okId, onPositiveClickListener);
    }

    private void showWarning(int titleId, int messageId, int checkboxTextId, int okId,
                             DialogInterface.OnClickListener onPositiveClickListener,
                             CompoundButton.OnCheckedChangeListener onCheckedChangeListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setMessage(Html.fromHtml(getString(messageId)));
        builder.setCancelable(false);
        if (okId <= 0){
            okId = R.string.dialog_ok;
        }
        builder.setPositiveButton(okId, onPositiveClickListener);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the dialog supplies the container when setView is
        // called.
        View dialogLayout = inflater.inflate(R.layout.dialog_warning_checkbox, null);
        CheckBox checkbox = dialogLayout.findViewById(R.id.dialog_checkbox);
        checkbox.setText(checkboxTextId);
        checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
        builder.setView(dialogLayout);
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.accent_color));
    }

    private void showPagerScript() {
        log.info("showPagerScript");
        // The sheet is made non-hideable before expanding so it cannot be swiped away while a
        // route script is shown.
        bottomSheetScriptBehavior.setHideable(false);
        bottomSheetScriptBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        myLocationButton.animate().translationY(getResources().getDimension(R.dimen.map_type_button_anim_distance));
        mapTypeButton.animate().translationY(getResources().getDimension(R.dimen.map_type_button_anim_distance));
        trafficButton.animate().translationY(getResources().getDimension(R.dimen.traffic_button_anim_distance));
    }

    private void hidePagerScript() {
        log.info("hidePagerScript");
        // STATE_HIDDEN is only accepted when the sheet is hideable, so the flag is set first.
        bottomSheetScriptBehavior.setHideable(true);
        bottomSheetScriptBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        myLocationButton.animate().translationY(0);
        mapTypeButton.animate().translationY(0);
        trafficButton.animate().translationY(0);
    }

    /**
     * Collapses the directions menu and hides the floating buttons while the place details sheet
     * is expanded.
     */
    private void showPlaceDetails() {
        log.info("showPlaceDetails");
        closeDirectionsMenu();
        myLocationButton.hide();
        mapTypeButton.hide();
        trafficButton.hide();
        bottomSheetPlaceSlideValue = 1;
        bottomSheetPlaceDetailsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void hidePlaceDetails() {
        log.info("hidePlaceDetails");
        // The floating buttons come back only while navigation is stopped.
        if (navigationState == NavigationState.stopped) {
            myLocationButton.show();
            mapTypeButton.show();
            trafficButton.show();
        }
        // The stored state and slide value are reset even when the sheet is already hidden.
        bottomSheetPlaceLastState = BottomSheetBehavior.STATE_HIDDEN;
        bottomSheetPlaceSlideValue = 1;
        if (bottomSheetPlaceDetailsBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            return;
        }
        bottomSheetPlaceDetailsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void openDirectionsMenu() {

        // The early return keeps rotationBy from adding another 180 degrees to a menu that is
        // already open.
        if (isDirectionsMenuOpened) {

            return;

        }

        hidePlaceDetails();

        isDirectionsMenuOpened = true;

        directionsTransitButton.setVisibility(View.VISIBLE);
        directionsDrivingButton.setVisibility(View.VISIBLE);
        directionsBikeButton.setVisibility(View.VISIBLE);
        directionsWalkingButton.setVisibility(View.VISIBLE);

        directionsButton.animate()
                .rotationBy(180);

        // Negative translations move the buttons upward. Each button has its own distance
        // dimension, so the buttons fan out in a stack above the main button.
        directionsTransitButton.animate()
                .translationY(-getResources().getDimension(R.dimen.directions_transit_button_anim_distance));

        directionsDrivingButton.animate()
                .translationY(-getResources().getDimension(R.dimen.directions_driving_button_anim_distance));

        directionsBikeButton.animate()
                .translationY(-getResources().getDimension(R.dimen.directions_bike_button_anim_distance));

        directionsWalkingButton.animate()
                .translationY(-getResources().getDimension(R.dimen.directions_walking_button_anim_distance));

    }

    /**
     * Returns false when the menu was already closed, so the caller can tell whether anything was
     * closed.
     */
    private boolean closeDirectionsMenu() {

        if (!isDirectionsMenuOpened) {

            return false;

        }

        isDirectionsMenuOpened = false;

        // An absolute rotation of 0 undoes the relative 180-degree turn from opening, however many
        // times the menu has been opened.
        directionsButton.animate().rotation(0);

        directionsWalkingButton.animate().translationY(0);
        directionsBikeButton.animate().translationY(0);
        directionsDrivingButton.animate().translationY(0);
        directionsTransitButton.animate().translationY(0);

        // This listener stays attached to the main button's animator, so it also fires when the
        // open rotation ends. The flag check keeps the secondary buttons visible if the menu was
        // reopened before the close animation finished.
        directionsButton.animate()
                .translationY(0)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        if (!isDirectionsMenuOpened) {

                            directionsWalkingButton.setVisibility(View.GONE);
                            directionsBikeButton.setVisibility(View.GONE);
                            directionsDrivingButton.setVisibility(View.GONE);
                            directionsTransitButton.setVisibility(View.GONE);

                        }

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                });

        return true;

    }

    /**
     * Unlike closeDirectionsMenu, this removes the secondary buttons immediately instead of
     * waiting for the animation, and it also hides the main button.
     */
    private void hideDirectionsMenu() {

        isDirectionsMenuOpened = false;

        directionsWalkingButton.animate().translationY(0);
        directionsBikeButton.animate().translationY(0);
        directionsDrivingButton.animate().translationY(0);
        directionsTransitButton.animate().translationY(0);
        directionsButton.animate().translationY(0);

        directionsWalkingButton.setVisibility(View.GONE);
        directionsBikeButton.setVisibility(View.GONE);
        directionsDrivingButton.setVisibility(View.GONE);
        directionsTransitButton.setVisibility(View.GONE);

        directionsButton.hide();

    }

    /**
     * This does not change isDirectionsMenuOpened or any button translation.
     */
    private void showDirectionsMenu() {

        directionsWalkingButton.setVisibility(View.VISIBLE);
        directionsBikeButton.setVisibility(View.VISIBLE);
        directionsDrivingButton.setVisibility(View.VISIBLE);
        directionsTransitButton.setVisibility(View.VISIBLE);

        directionsButton.show();

    }

    private void updateManeuverPanel(
            String maneuverInstruction,
            String maneuverTypeString,
            String totalDistanceLeft,
            String distanceToNextPoint,
            String arrivalTime
    ) {

        log.info("updateManeuverPanel: " + maneuverInstruction + ", " + maneuverTypeString + ", "
                + totalDistanceLeft + ", " + distanceToNextPoint + ", " + arrivalTime);

        // Select icon
        ImageView maneuverSymbolIcon = findViewById(R.id.maneuver_symbol_icon);

        int maneuverIconId = maneuverTextToIconId(maneuverTypeString);

        if (maneuverIconId > 0) {

            try {

                maneuverSymbolIcon.setImageResource(maneuverIconId);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        // Update distance to next maneuver
        TextView distanceTextView = maneuverPanel.findViewById(R.id.maneuver_distance);

        if (distanceToNextPoint == null || distanceToNextPoint.length() == 0) {

            distanceTextView.setVisibility(View.GONE);
            distanceTextView.setText("");

        } else {

            // Spaces become line breaks, so "300 m" shows the number above the unit.
            String formattedDistance = distanceToNextPoint.trim().replace(
                    " ",
                    "<br>"
            );

            distanceTextView.setText(Html.fromHtml(formattedDistance));

            distanceTextView.setVisibility(View.VISIBLE);

        }

        // Update maneuver instructions text view
        TextView maneuverTextView = maneuverPanel.findViewById(R.id.maneuver_text);

        // Endpoint, preview, transit and gpx entries use larger bold text limited to two lines.
        // Destination always shows the fixed on-place string instead of the instruction.
        if (
                maneuverTypeString.compareTo("home") == 0 ||
                        maneuverTypeString.compareTo("destination") == 0 ||
                        maneuverTypeString.compareTo("preview") == 0 ||
                        maneuverTypeString.compareTo("transit") == 0 ||
                        maneuverTypeString.compareTo("gpx") == 0 ||
                        maneuverTypeString.compareTo("end") == 0

                ) {

            maneuverTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            maneuverTextView.setTypeface(robotoBoldCondTypeface);
            maneuverTextView.setMaxLines(2);

            if (maneuverTypeString.compareTo("destination") == 0) {

                maneuverTextView.setText(R.string.on_place);

            } else {

                // A null instruction leaves the previous text in place.
                if (maneuverInstruction != null) {

                    maneuverTextView.setText(Html.fromHtml(maneuverInstruction));

                }

            }

        } else {

            maneuverTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            maneuverTextView.setTypeface(robotoLightCondTypeface);
            maneuverTextView.setMaxLines(3);

            if (maneuverInstruction != null) {

                maneuverTextView.setText(Html.fromHtml(maneuverInstruction));

            }

        }

        // Update total distance left text view
        TextView totalDistanceTextView = maneuverPanel.findViewById(R.id.total_distance_left);

        if (totalDistanceLeft != null && totalDistanceLeft.length() > 0) {

            totalDistanceTextView.setText(totalDistanceLeft);

        } else {

            totalDistanceTextView.setText("");

        }

        // Update arrival time text view
        TextView arrivalTimeTextView = maneuverPanel.findViewById(R.id.arrival_time);

        if (arrivalTime != null && arrivalTime.length() > 0) {

            // Arrival time is shown only while a total distance is shown, so the statistics icon
            // effectively follows the total distance.
            if (totalDistanceTextView.getText().length() > 0) {

                arrivalTimeTextView.setText(arrivalTime);

            } else {

                arrivalTimeTextView.setText("");

            }

        } else {

            arrivalTimeTextView.setText("");

        }

        ImageView statIcon = findViewById(R.id.statistic_icon);

        if (arrivalTimeTextView.getText().length() > 0 || totalDistanceTextView.getText().length() > 0) {

            statIcon.setVisibility(View.VISIBLE);

        } else {

            statIcon.setVisibility(View.GONE);

        }

        // Observe
        Navigator app = (Navigator) getApplication();

        if (app.getAccessoryProviderServiceObserver() != null) {

            // Observers receive the raw strings, not the reformatted distance.
            for (AccessoryProviderServiceObserver observer : app.getAccessoryProviderServiceObserver()) {

                observer.onNotificationDataReady(
                        maneuverInstruction,
                        maneuverTypeString,
                        totalDistanceLeft,
                        distanceToNextPoint,
                        arrivalTime
                );

            }

        }

    }

    private void showManeuverPanel(boolean hideSearchPanel) {

        log.info("showManeuverPanel");

        // The sheet is made non-hideable before expanding so the user cannot swipe it away while
        // it is shown.
        bottomSheetManeuversBehavior.setHideable(false);
        bottomSheetManeuversBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    }

    private void hideManeuverPanel(boolean hideSearchPanel) {

        log.info("hideManeuverPanel");

        // Hideable must be true before STATE_HIDDEN is requested, because BottomSheetBehavior
        // hides only hideable sheets.
        bottomSheetManeuversBehavior.setHideable(true);
        bottomSheetManeuversBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

    }

    private int maneuverTextToIconId(String maneuverText) {

        // Select icon
        if (maneuverText != null && maneuverText.length() != 0) {

            // Resource names cannot contain '-', so a type such as "turn-left" is looked up as the
            // drawable "turn_left".
            maneuverText = maneuverText.replace("-", "_");

            int resourceId = getResources().getIdentifier(
                    maneuverText,
                    "drawable",
                    getPackageName()
            );

            // getIdentifier returns 0 when no drawable matches, so unknown types, like null or
            // empty ones, get the unknown icon.
            if (resourceId > 0) {

                return resourceId;

            } else {

                return R.drawable.unknown;

            }

        } else {

            return R.drawable.unknown;

        }


    }

    private boolean closeSuggestionsList(boolean forceClose) {

        log.info("closeSuggestionsList");

        boolean closed = false;

        for (CustomSearchView searchView : new CustomSearchView[] {fromSearchView, toSearchView}) if (searchView != null) {

            // This resolves the framework id of the text field inside a search view. All five
            // views are checked, none is skipped, and the result is true if any dropdown was
            // dismissed.
            int searchAutoCompleteTextViewId = getResources().getIdentifier("android:id/search_src_text", null, null);

            if (searchAutoCompleteTextViewId > 0) {

                AutoCompleteTextView searchAutoCompleteTextView = searchView.findViewById(searchAutoCompleteTextViewId);

                if (searchAutoCompleteTextView != null) {

                    // forceClose dismisses the dropdown even when no popup is reported as showing.
                    if (searchAutoCompleteTextView.isPopupShowing() || forceClose) {

                        searchAutoCompleteTextView.dismissDropDown();

                        log.info("closed");

                        closed = true;

                    }

                }

            }

        }

        if (wayPoint1SearchView != null) {

            int searchAutoCompleteTextViewId = getResources().getIdentifier("android:id/search_src_text", null, null);

            if (searchAutoCompleteTextViewId > 0) {

                AutoCompleteTextView searchAutoCompleteTextView = wayPoint1SearchView.findViewById(searchAutoCompleteTextViewId);

                if (searchAutoCompleteTextView != null) {

                    if (searchAutoCompleteTextView.isPopupShowing() || forceClose) {

                        searchAutoCompleteTextView.dismissDropDown();

                        log.info("closed");

                        closed = true;

                    }

                }

            }

        }

        if (wayPoint2SearchView != null) {

            int searchAutoCompleteTextViewId = getResources().getIdentifier("android:id/search_src_text", null, null);

            if (searchAutoCompleteTextViewId > 0) {

                AutoCompleteTextView searchAutoCompleteTextView = wayPoint2SearchView.findViewById(searchAutoCompleteTextViewId);

                if (searchAutoCompleteTextView != null) {

                    if (searchAutoCompleteTextView.isPopupShowing() || forceClose) {

                        searchAutoCompleteTextView.dismissDropDown();

                        log.info("closed");

                        closed = true;

                    }

                }

            }

        }

        if (wayPoint3SearchView != null) {

            int searchAutoCompleteTextViewId = getResources().getIdentifier("android:id/search_src_text", null, null);

            if (searchAutoCompleteTextViewId > 0) {

                AutoCompleteTextView searchAutoCompleteTextView = wayPoint3SearchView.findViewById(searchAutoCompleteTextViewId);

                if (searchAutoCompleteTextView != null) {

                    if (searchAutoCompleteTextView.isPopupShowing() || forceClose) {

                        searchAutoCompleteTextView.dismissDropDown();

                        log.info("closed");

                        closed = true;

                    }

                }

            }

        }

        return closed;

    }

    private void playVoice(String name) {

        String filename = speechDirectory.getAbsolutePath() + "/" + name + ".wav";

        log.info("playVoice: " + filename);

        // The player is stopped and reset first because setDataSource works only on a player in
        // its idle state. Any failure here is printed and the prompt is skipped.
        stopVoice();

        try {

            voicePlayer.setDataSource(filename);
            voicePlayer.prepare();

            voicePlayer.start();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    private void stopVoice() {

        log.info("stopVoice");

        // stop can throw on a player that was never started or failed to prepare. That exception
        // is caught here, and the reset still returns the player to idle.
        try {

            voicePlayer.stop();

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            voicePlayer.reset();

        }

    }

    private void generateVoice(RouteV2.Step step) {

        if (!isTtsReady) {

            return;

        }

        if (step.instruction == null || step.instruction.length() == 0) {

            return;

        }

        if (step.point == null) {

            return;

        }

        // Nothing is generated until the storage permission check passes. permissionStorage is the
        // request code passed along with it.
        if (!requestStoragePermission(permissionStorage)) {

            return;

        }

        log.info("generateVoice: " + step.number);

        // Prepare step utterance path
        int utteranceId = step.number;
        String utteranceIdString = String.valueOf(step.number);

        // utteranceIds marks step numbers whose audio was already synthesized, so each step is
        // synthesized at most once until removeVoices clears the array.
        if (utteranceIds.indexOfKey(utteranceId) < 0) {

            // Convert instruction to text
            String utteranceText = Html.fromHtml(step.instruction).toString();

            // Prepare path for generated utterance
            String utterancePath = speechDirectory.getAbsolutePath() + "/" + utteranceIdString + ".wav";

            // When an external files directory exists, the file is written to the first one, under
            // the alarms directory, instead of speechDirectory.
            File externalFilesDirs[] = getExternalFilesDirs(Environment.DIRECTORY_ALARMS);

            if (externalFilesDirs != null && externalFilesDirs.length > 0) {

                utterancePath = externalFilesDirs[0].getAbsolutePath() + "/" + utteranceIdString + ".wav";

            }

            log.info("Full path: " + utterancePath);

            // Home, destination and waypoint markers: system language if supported, otherwise English
            if (step.maneuver != null && (step.maneuver.compareTo("home") == 0 ||
                    step.maneuver.compareTo("destination") == 0 || step.maneuver.compareTo("waypoint") == 0)) {

                if (ttsEngine != null) {

                    if (Utils.isPhoneLangSupported()) {

                        ttsEngine.setLanguage(Locale.getDefault());

                    } else {

                        ttsEngine.setLanguage(Locale.ENGLISH);

                    }

                }

            } else {

                if (ttsEngine != null) {

                    // Set language for maneuvers
                    int langStatus = ttsEngine.setLanguage(Locale.getDefault());

                    log.info("Lang status: " + langStatus);

                }

            }

            // Generate maneuver utterance and store file
            int synthesizeStatus = -1;

            try {

                if (ttsEngine != null) {

                    log.info("Generating utterance from text: " + utteranceText);

                    if (utterancePath != null) {

                        synthesizeStatus = ttsEngine.synthesizeToFile(utteranceText, new Bundle(), new File(utterancePath), utteranceIdString);

                        log.info("Result: " + synthesizeStatus);

                    }

                }


            } catch (Exception e) {

                log.info("Utterance generating exception: " + e.getMessage());

                e.printStackTrace();

            }

            // If generated update utteranceIds array
            if (synthesizeStatus == TextToSpeech.SUCCESS) {

                utteranceIds.put(utteranceId, "wav");

            }

            log.info("Utterance path: " + utterancePath + ", result: " + synthesizeStatus);

        } else {

            log.info("Utterance already generated");

            // Get tts engine type
            String ttsType = Utils.getStringPreference(
                    MainActivity.this,
                    "ttsTypePreference"
            );

            log.info("Stored TTS engine: " + ttsType);

            // With the stored engine type "samsung", nothing is forwarded to the observers.
            if (ttsType.compareTo("samsung") == 0) {

                return;

            }

            // If utterance mp3 ready send path to it!
            String ext = utteranceIds.get(utteranceId);

            // A path is forwarded only when the stored extension is "mp3" and voice output goes to
            // the watch or to both devices.
            if (ext != null && ext.compareTo("mp3") == 0 && (
                    voiceOutput.compareTo("watch") == 0
                            || voiceOutput.compareTo("both") == 0)) {

                log.info("Utterance mp3 ready, sending...");

                String fullPath = speechDirectory.getAbsolutePath() + "/" + utteranceId + ".mp3";

                Navigator application = (Navigator) getApplication();

                if (application.getAccessoryProviderServiceObserver() != null) {

                    for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {

                        observer.onNavigationVoiceInstructionReady(fullPath);

                    }

                }

            }

        }

    }

    private void saveLastLocation() {

        log.info("saveLastLocation");

        if (locationService != null) {

            locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {

                @Override
                public void onCurrentLocationReceived(final Location location) {

                    if (location != null) {

                        // Locale.UK always writes '.' as the decimal separator, so Double.valueOf
                        // in loadLastLocation can parse the stored text. Latitude and longitude
                        // stay below 1000, so no grouping separator appears. Eight fraction digits
                        // keep roughly millimetre precision.
                        NumberFormat numberFormat = NumberFormat.getInstance(Locale.UK);

                        numberFormat.setMaximumFractionDigits(8);

                        Utils.putStringPreference(
                                MainActivity.this,
                                "lastLatPreference",
                                numberFormat.format(location.getLatitude())
                        );

                        Utils.putStringPreference(
                                MainActivity.this,
                                "lastLngPreference",
                                numberFormat.format(location.getLongitude())
                        );

                    }

                }

            });

        }

    }

    private void loadLastLocation() {

        log.info("loadLastLocation");

        if (locationService != null) {

            String lastLat = Utils.getStringPreference(
                    MainActivity.this,
                    "lastLatPreference"
            );

            String lastLng = Utils.getStringPreference(
                    MainActivity.this,
                    "lastLngPreference"
            );

            if (lastLat != null && lastLng != null && lastLat.length() > 0 && lastLng.length() > 0) {

                try {

                    // This local variable shadows the field. The field is set only afterwards,
                    // from whatever the service then holds.
                    Location lastLocation = new Location("Navigator");

                    lastLocation.setLatitude(Double.valueOf(lastLat));
                    lastLocation.setLongitude(Double.valueOf(lastLng));

                    locationService.setLastKnownLocation(lastLocation);

                } catch (NumberFormatException e) {

                    e.printStackTrace();

                    // An unparsable stored value clears the service's last known location instead
                    // of keeping a stale one.
                    locationService.setLastKnownLocation(null);

                }

                lastLocation = locationService.getLastKnownLocation();

            }

        }

    }

    private void removeVoices() {

    	log.info("removeVoices");

    	// Stop engine
    	if (ttsEngine != null) {

        	ttsEngine.stop();

    	}

    	// Remove ids
    	if (utteranceIds != null) {

            utteranceIds.clear();

        }

    	// Notify service
    	Navigator application = (Navigator) getApplication();

        if (application.getAccessoryProviderServiceObserver() != null) {

            for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {

                observer.onNavigationVoiceInstructionReady(null);

            }

        }

    	// Remove files
    	if (speechDirectory != null && speechDirectory.isDirectory()) {

            // Only plain entries directly in speechDirectory are deleted, and failed deletions are
            // ignored.
            String files[] = speechDirectory.list();

            if (files != null) {

                for (int index = 0; index < files.length; index++) {

                    new File(speechDirectory, files[index]).delete();

                }

            }

    	}

    }

    private void setGearMapSize() {

        int gearMapWidth = Navigator.getGearScreenWidth();
        int gearMapHeight = Navigator.getGearScreenHeight();

        log.info("setGearMapSize: " + gearMapWidth + "," + gearMapHeight);

        // A zero or negative watch size means there is nothing to lay out, so the map keeps its
        // current size.
        if (gearMapWidth <= 0 || gearMapHeight <= 0) {

            return;

        }

        log.info("Map size changed to: " + gearMapWidth + "," + gearMapHeight);

        int doubledWidth = gearMapWidth * 2;
        int doubledHeight = gearMapHeight * 2;

        Display display = getWindowManager().getDefaultDisplay();
        int clientWidth = display.getWidth();

        log.info("clientWidth: " + clientWidth);

        // The doubled watch size is capped at the phone display width, keeping the watch aspect
        // ratio. For example, a 360x360 watch gives 720x720, which stays 720x720 on a 1080-wide
        // display but becomes 600x600 on a 600-wide one.
        if (clientWidth > 0 && doubledWidth > clientWidth) {

            double ratio = gearMapHeight / (double) gearMapWidth;

            doubledWidth = clientWidth;
            doubledHeight = (int) (ratio * clientWidth);

        }

        // The padding is applied only when the final size is exactly 720x720, so it never applies
        // to a map that was scaled down to the display width.
        if (doubledWidth == 720 && doubledHeight == 720) {

            if (gearMap != null) {

                gearMap.setPadding(100, 0, 100, 50);

            }

        }

        log.info("doubledWidth: " + doubledWidth + ", doubledHeight: " + doubledHeight);

        if (mapViewGear != null && mapViewGear.getView() != null) {

            mapViewGear.getView().setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            doubledWidth,
                            doubledHeight
                    )
            );

        }

    }

    private String formatDistance(double distance) {

        if (distance <= 0) {

            return "";

        }

        // Distances are snapped to fixed steps, and anything under 50 m returns an empty string.
        // Over 1000 m the value is rounded to whole km, so 1499 m gives "1 km" and 1500 m gives "2
        // km".
        if (isMetric) {

            if (distance >= 1000) {

                return String.valueOf(Math.round(distance / 1000)) + " km";

            } else if (distance >= 900) {

                return "900 m";

            } else if (distance >= 800) {

                return "800 m";

            } else if (distance >= 700) {

                return "700 m";

            } else if (distance >= 600) {

                return "600 m";

            } else if (distance >= 500) {

                return "500 m";

            } else if (distance >= 400) {

                return "400 m";

            } else if (distance >= 300) {

                return "300 m";

            } else if (distance >= 250) {

                return "250 m";

            } else if (distance >= 200) {

                return "200 m";

            } else if (distance >= 150) {

                return "150 m";

            } else if (distance >= 100) {

                return "100 m";

            } else if (distance >= 50) {

                return "~50 m";

            } else {

                return "";

            }

        } else {

            // 3.2808 is feet per metre and 5280 is feet per mile. For example, 1000 m is 3280.8
            // ft, about 0.62 mi, which gives "0.6 mi".
            double distanceInFeet = distance * 3.2808;

            if (distanceInFeet >= 5280) {

                return String.valueOf(Math.round(distanceInFeet / 5280)) + " mi";

            } else if (distanceInFeet >= 5280 * 0.9) {

                return "0.9 mi";

            } else if (distanceInFeet >= 5280 * 0.8) {

                return "0.8 mi";

            } else if (distanceInFeet >= 5280 * 0.7) {

                return "0.7 mi";

            } else if (distanceInFeet >= 5280 * 0.6) {

                return "0.6 mi";

            } else if (distanceInFeet >= 5280 * 0.5) {

                return "0.5 mi";

            } else if (distanceInFeet >= 5280 * 0.4) {

                return "0.4 mi";

            } else if (distanceInFeet >= 5280 * 0.3) {

                return "0.3 mi";

            } else if (distanceInFeet >= 5280 * 0.25) {

                return "0.25 mi";

            } else if (distanceInFeet >= 5280 * 0.2) {

                return "0.2 mi";

            } else if (distanceInFeet >= 5280 * 0.15) {

                return "0.15 mi";

            } else if (distanceInFeet >= 5280 * 0.1) {

                return "0.1 mi";

            } else if (distanceInFeet >= 5280 * 0.05) {

                // This step covers 264 to under 528 ft (about 80 to 160 m). Anything below 264 ft
                // returns an empty string.
                return "~200 ft";

            } else {

                return "";

            }

        }

    }

    private String formatSpeed(double speed) {

        if (isMetric) {

            if (speed < 0) {

                return "0 km/h";

            }

            // The speed is taken as metres per second: 3.6 converts to km/h and 2.2369 to mph. For
            // example, 10 m/s gives "36 km/h" or "22 mph". A negative speed is reported as zero.
            String speedString = String.valueOf(Math.round(speed * 3.6));

            if (speedString != null && speedString.length() > 0) {

                speedString = speedString + " km/h";

            }

            return speedString;

        } else {

            if (speed < 0) {

                return "0 mph";

            }

            String speedString = String.valueOf(Math.round(speed * 2.2369));

            if (speedString != null && speedString.length() > 0) {

                speedString = speedString + " mph";

            }

            return speedString;

        }

    }

    private boolean parseExtraQueryString(String urlString, String extraQueryString) {
        log.info("parseExtraQueryString: " + urlString + ", " + extraQueryString);

        Gson gson = new Gson();

        if (TextUtils.isEmpty(extraQueryString)) {
            return true;
        }

        // Ad links have the form "ad,<id>,<package>,<type>,<url>"; fields after the fifth are
        // ignored. String.split drops trailing empty fields, so a link ending in an empty url has
        // only four parts and does nothing.
        if (extraQueryString.startsWith("ad,")) {
            String[] array = extraQueryString.split(",");

            if (array != null && array.length > 4) {
                String adId = array[1];
                String packageName = array[2];
                String type = array[3];
                String url = array[4];

                if (type.compareTo("play") == 0) {
                    Utils.launchPlayStore(this, packageName);
                    logAdAnalyticsData(adId);
                } else if (type.compareTo("galaxy") == 0) {
                    String modelName = Navigator.getModelName();

                    log.info("deviceId: " + modelName);

                    // Without a model name, the app falls back to launching the watch manager app,
                    // or the given URL when one is present.
                    if (TextUtils.isEmpty(modelName)) {
                        if (TextUtils.isEmpty(url)) {
                            Utils.launchApplication(this, "com.samsung.android.app.watchmanager");
                        } else {
                            Utils.launchWebBrowser(this, url);
                        }
                    } else {
                        Utils.launchSamsungGearStore(this, packageName, modelName);
                    }

                    logAdAnalyticsData(adId);
                }
            }

            // Returns true for an empty string, an ad link, or a parse failure. Returns false only
            // after the string was read as JSON.
            return true;
        }

        try {
            RemoteLocationSuggestionsProvider.AddressLocation addressLocation = gson.fromJson(extraQueryString, RemoteLocationSuggestionsProvider.AddressLocation.class);

            if (addressLocation != null) {
                if (addressLocation.latLng != null && addressLocation.latLng.length() > 0) {
                    String[] array = addressLocation.latLng.split(",");

                    // latLng must be exactly "lat,lng". Any other shape leaves the location unset.
                    if (array.length == 2) {
                        double lat = Double.valueOf(array[0]);
                        double lng = Double.valueOf(array[1]);
                        Location location = latLngToLocation(new LatLng(lat, lng));
                        Bundle bundle = new Bundle();
                        bundle.putString("address", urlString);
                        bundle.putString("primary", addressLocation.name);
                        bundle.putString("secondary", addressLocation.address);
                        bundle.putString("type", addressLocation.type);
                        location.setExtras(bundle);
                        onLocationReceivingFinished(location, null);
                    }
                } else if (locationService != null) {
                    if (addressLocation.placeId != null && addressLocation.placeId.length() > 0) {
                        RemoteLocationSuggestionsProvider.setHandleSuggestions(false);
                        locationService.getPlaceDetails(
                                addressLocation.placeId,
                                addressLocation.name,
                                addressLocation.address,
                                addressLocation.type,
                                urlString,
                                (config != null) ? config.showPlaceDetails : false);
                    }
                }
            }

            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    private void parseGeoSchemeQuery(String urlString) {
        if (urlString != null) {
            // Split limit 2 keeps any later "=" inside the address. Newlines become commas so a
            // multi-line address fits one query.
            String[] array = urlString.split("=", 2);

            if (array.length >= 2) {
                final String address = array[1].replace("\n", ",");

                log.info("Address: " + address);

                // Posted to the UI thread because this can be called from elsewhere and touches
                // views.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (navigationState != NavigationState.started &&
                                navigationState != NavigationState.paused) {
                            clear(true, true);

                            if (toSearchView != null) {
                                toSearchView.setQuery(address, true);
                                setCursorPosition(toSearchView, 0);
                            }
                        }
                    }
                });
            }
        }
    }

    private void parseGearNavigatorSchemeQuery(String urlString) {
        if (urlString != null) {
            Gson gson = new Gson();

            try {
                // Fields lat, lng and name are filled from the link's JSON. The point becomes the
                // end point.
                final NavigatorSchemeConfig config = gson.fromJson(urlString, NavigatorSchemeConfig.class);

                if (config != null) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (navigationState != NavigationState.started &&
                                    navigationState != NavigationState.paused) {
                                clear(false, true);

                                Bundle bundle = new Bundle();

                                bundle.putString("address", config.name);
                                bundle.putString("mode", SearchFor.endPoint.name());

                                Location location = new Location("Navigator");

                                location.setLatitude(config.lat);
                                location.setLongitude(config.lng);
                                location.setExtras(bundle);
                                onLocationReceivingFinished(location, null);
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void parseGoogleUrl(final String startAddress, final String endAddress) {
        if (TextUtils.isEmpty(endAddress)) {
            return;
        }

        if (endAddress.startsWith("https://www.google.com/maps/place/")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        // the page redirects to a URL carrying the coordinates as !3d<lat>!4d<lng>
                        webView.setWebViewClient(new WebViewClient() {

                            @Override
                            public void onLoadResource(WebView view, String url) {
                                log.info("onLoadResource: " + url);

                                if (url.contains("!3d") && url.contains("!4d")) {
                                    log.info("found: " + url);

                                    // onLoadResource and onPageFinished can both see a URL with
                                    // coordinates. This flag makes only the first one start
                                    // parsing.
                                    if (!isUrlFound) {
                                        isUrlFound = true;

                                        doParseGoogleUrl(null, null, startAddress, null, null, null, null, null, url);
                                    }
                                }
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                log.info("onPageFinished: " + url);

                                if (endAddress.startsWith("https://www.google.com/maps/place/")) {
                                    if (url.contains("!3d") && url.contains("!4d")) {
                                        if (!isUrlFound) {
                                            isUrlFound = true;

                                            doParseGoogleUrl(null, null, startAddress, null, null, null, null, null, url);
                                        }
                                    }
                                }
                            }
                        });

                        // The flag is reset before loading, so a new place link is not blocked by
                        // the previous one.
                        isUrlFound = false;
                        webView.loadUrl(endAddress);
                    }
                }
            });
        } else if (endAddress.startsWith("https://www.google.com/maps/dir/")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String travelMode = routeType;

                    // "!3e" picks the travel mode in a directions link: 0 driving, 1 bicycling, 2
                    // walking. Without it, the current routeType is kept.
                    if (endAddress.contains("!3e0")) {
                        travelMode = "driving";
                    } else if (endAddress.contains("!3e1")) {
                        travelMode = "bicycling";
                    } else if (endAddress.contains("!3e2")) {
                        travelMode = "walking";
                    }

                    doParseGoogleUrl(null, null, null, travelMode, null, null, null, null, endAddress);
                }
            });
        }
    }

    private void doParseGoogleUrl(
            String startCoordinates,
            String endCoordinates,
            String address,
            String mode,
            String startAddress,
            String endAddress,
            String[] wayPointAddresses,
            Pair<LatLng, String> endLocation,
            String urlString) {
        List<LatLng> coordinates = new ArrayList<>();

        if (urlString != null) {
            try {
                String[] array = urlString.split("!");

                if (array != null && array.length > 0) {
                    // Double.MAX_VALUE means no pending latitude. A "4d" part with no "3d" before
                    // it is dropped. For "!3d48.8!4d2.3" one point (48.8, 2.3) is added.
                    double lat = Double.MAX_VALUE;

                    for (String s : array) {
                        if (s.indexOf("3d") == 0) {
                            lat = Double.valueOf(s.substring(2));
                        } else if (s.indexOf("4d") == 0) {
                            double lng = Double.valueOf(s.substring(2));
                            
                            if (lng != Double.MAX_VALUE && lat != Double.MAX_VALUE) {
                                coordinates.add(new LatLng(lat, lng));

                                // Reset after each pair, so every "3d" pairs only with the next
                                // "4d" and not with a later one.
                                lat = Double.MAX_VALUE;
                            }
                        }
                    }
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        List<String> addresses = new ArrayList<>();

        if (urlString != null) {
            try {
                if (urlString.startsWith("https://www.google.com/maps/dir/")) {
                    String[] array = urlString.split("/");

                    if (array != null && array.length > 5) {
                        for (int index = 5; index < array.length - 1; ++index) {
                            String addr = URLDecoder.decode(array[index]);

                            addresses.add(addr);

                            // Exactly two dots marks a "lat,lng" pair such as "48.85,2.35".
                            // Coordinates written with comma decimals or as whole numbers are not
                            // recognised.
                            if (addr.contains(",") && StringUtils.countMatches(addr, ".") == 2) {
                                double lat = Double.valueOf(addr.split(",")[0]);
                                double lng = Double.valueOf(addr.split(",")[1]);

                                // A segment that looks like "lat,lng" is inserted at its own path
                                // position, ahead of any coordinates taken from "!3d…!4d…".
                                // Insertion needs the list to already hold at least index - 5
                                // entries. An IndexOutOfBoundsException is caught below and ends
                                // the loop.
                                coordinates.add(index - 5, new LatLng(lat, lng));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // While navigation is started or paused, a parsed link is ignored so the active route is
        // not replaced.
        if (navigationState == NavigationState.started ||
                navigationState == NavigationState.paused) {
        } else {
            // Branch priority: an explicit end location first, then one point with no mode
            // (destination only), then a route with a mode, then a bare address search, then a
            // start/end pair.
            if (endLocation != null) {
                if (endLocation.first != null && endLocation.second != null) {
                    clear(false, true);

                    Bundle bundle = new Bundle();

                    bundle.putString("address", endLocation.second);
                    bundle.putString("mode", SearchFor.endPoint.name());

                    Location location = new Location("Navigator");

                    location.setLatitude(endLocation.first.latitude);
                    location.setLongitude(endLocation.first.longitude);
                    location.setExtras(bundle);
                    onLocationReceivingFinished(location, null);
                }
            } else if (coordinates.size() == 1 && TextUtils.isEmpty(mode)) {
                clear(false, true);

                String addr = address;

                if (TextUtils.isEmpty(address)) {
                    // Locale.UK forces "." as the decimal separator, so the coordinate test (comma
                    // plus exactly two dots) still recognises this label. For example, it produces
                    // "(48.8566, 2.3522)".
                    addr = String.format(Locale.UK, "(%.4f, %.4f)", coordinates.get(0).latitude, coordinates.get(0).longitude);
                }

                Bundle bundle = new Bundle();

                bundle.putString("address", addr);
                bundle.putString("mode", SearchFor.endPoint.name());

                Location location = new Location("Navigator");

                location.setLatitude(coordinates.get(0).latitude);
                location.setLongitude(coordinates.get(0).longitude);
                location.setExtras(bundle);
                onLocationReceivingFinished(location, null);
            } else if (coordinates.size() > 0 && !TextUtils.isEmpty(mode)) { // route
                clear(true, true);

                // The first coordinate is always the start and the last is the end. Positions 1 to
                // 3 become waypoints only when there are at least 3, 4 or 5 points. For 4 points:
                // start 0, waypoint1 1, waypoint2 2, end 3.
                if (coordinates.size() > 0) {
                    MarkerOptions options = new MarkerOptions();

                    options.position(coordinates.get(0));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_home));
                    startMarker = map.addMarker(options);

                    // Addresses are read at the same positions as coordinates, so the path must
                    // supply an address for every marker placed.
                    fromSearchView.setQuery(addresses.get(0), false);
                    setCursorPosition(fromSearchView, 0);
                }

                if (coordinates.size() > 1) {
                    MarkerOptions options = new MarkerOptions();

                    options.position(coordinates.get(coordinates.size() - 1));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_destination));
                    endMarker = map.addMarker(options);

                    toSearchView.setQuery(addresses.get(addresses.size() - 1), false);
                    setCursorPosition(toSearchView, 0);
                }

                if (coordinates.size() > 2) {
                    MarkerOptions options = new MarkerOptions();

                    options.position(coordinates.get(1));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                    waypoint1Marker = map.addMarker(options);

                    wayPoint1SearchView.setVisibility(View.VISIBLE);
                    wayPoint1SearchView.setQuery(addresses.get(1), false);
                    setCursorPosition(wayPoint1SearchView, 0);
                }

                if (coordinates.size() > 3) {
                    MarkerOptions options = new MarkerOptions();

                    options.position(coordinates.get(2));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                    waypoint2Marker = map.addMarker(options);

                    wayPoint2SearchView.setVisibility(View.VISIBLE);
                    wayPoint2SearchView.setQuery(addresses.get(2), false);
                    setCursorPosition(wayPoint2SearchView, 0);
                }

                if (coordinates.size() > 4) {
                    MarkerOptions options = new MarkerOptions();

                    options.position(coordinates.get(3));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                    waypoint3Marker = map.addMarker(options);

                    wayPoint3SearchView.setVisibility(View.VISIBLE);
                    wayPoint3SearchView.setQuery(addresses.get(3), false);
                    setCursorPosition(wayPoint3SearchView, 0);
                }

                // Each travel mode sets its own refresh rate and geofence radius. Walking and
                // transit share the same values.
                if (mode.compareTo("w") == 0 || mode.compareTo("walking") == 0) {
                    locationService.setRefreshRate(3);
                    locationService.setGeofenceRadius(20);
                    routeType = "walking";
                } else if (mode.compareTo("b") == 0 || mode.compareTo("bicycling") == 0) {
                    locationService.setRefreshRate(2);
                    locationService.setGeofenceRadius(40);
                    routeType = "bicycling";
                } else if (mode.compareTo("d") == 0 || mode.compareTo("driving") == 0) {
                    locationService.setRefreshRate(1);
                    locationService.setGeofenceRadius(100);
                    routeType = "driving";
                } else if (mode.compareTo("r") == 0 || mode.compareTo("transit") == 0) {
                    locationService.setRefreshRate(3);
                    locationService.setGeofenceRadius(20);
                    routeType = "transit";
                }

                findRoute();
            } else if (startCoordinates == null && endCoordinates == null && address != null) {
                clear(false, true);

                if (toSearchView != null) {
                    toSearchView.setQuery(address, true);
                    setCursorPosition(toSearchView, 0);
                }
            } else if (startCoordinates != null && startCoordinates.length() > 0 &&
                    endCoordinates != null && endCoordinates.length() > 0) {
                clear(true, true);

                final String startAddr = startCoordinates;
                final String endAddr = endCoordinates;

                if (isLocationServiceAvailable) {
                    if (taskQueue != null) {
                        // Pending tasks from an earlier link are dropped, so their start/end
                        // lookups cannot mix with this one.
                        taskQueue.cancel();
                    } else {
                        taskQueue = new TaskQueue();
                    }

                    // Task order is start point, then end point, then mode and route. findRoute()
                    // must come after both endpoints are resolved.
                    taskQueue.add(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (startAddr.contains(",") && StringUtils.countMatches(startAddr, ".") == 2) {
                                        try {
                                            String addr = startAddr;

                                            // Strips the brackets added by the "(%.4f, %.4f)"
                                            // label. "(48.8566, 2.3522)" becomes "48.8566,
                                            // 2.3522". Double.valueOf tolerates the space before
                                            // the longitude.
                                            if (addr.startsWith("(")) {
                                                addr = addr.substring(1);
                                            }

                                            if (addr.endsWith(")")) {
                                                addr = addr.substring(0, addr.length() - 1);
                                            }

                                            double lat = Double.valueOf(addr.split(",")[0]);
                                            double lng = Double.valueOf(addr.split(",")[1]);

                                            Bundle bundle = new Bundle();

                                            bundle.putString("address", startAddr);
                                            bundle.putString("mode", SearchFor.startPoint.name());

                                            Location location = new Location("Navigator");
                                            location.setLatitude(lat);
                                            location.setLongitude(lng);
                                            location.setExtras(bundle);

                                            onLocationReceivingFinished(location, null);
                                        } catch (NumberFormatException ex) {
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        locationService.getAddressLocation(startAddr, SearchFor.startPoint.name());
                                    }
                                }
                            }
                    );

                    taskQueue.add(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (endAddr.contains(",") && StringUtils.countMatches(endAddr, ".") == 2) {
                                        try {
                                            String addr = endAddr;

                                            if (addr.startsWith("(")) {
                                                addr = addr.substring(1);
                                            }

                                            if (addr.endsWith(")")) {
                                                addr = addr.substring(0, addr.length() - 1);
                                            }

                                            double lat = Double.valueOf(addr.split(",")[0]);
                                            double lng = Double.valueOf(addr.split(",")[1]);

                                            Bundle bundle = new Bundle();

                                            bundle.putString("address", endAddr);
                                            bundle.putString("mode", SearchFor.endPoint.name());

                                            Location location = new Location("Navigator");
                                            location.setLatitude(lat);
                                            location.setLongitude(lng);
                                            location.setExtras(bundle);

                                            onLocationReceivingFinished(location, null);
                                        } catch (NumberFormatException ex) {
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        locationService.getAddressLocation(endAddr, SearchFor.endPoint.name());
                                    }
                                }
                            }
                    );

                    taskQueue.add(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Only single-letter modes are recognised here. Any other
                                    // value leaves routeType and the location-service settings
                                    // unchanged before findRoute().
                                    if (mode.compareTo("w") == 0) {
                                        locationService.setRefreshRate(3);
                                        locationService.setGeofenceRadius(20);
                                        routeType = "walking";
                                    } else if (mode.compareTo("b") == 0) {
                                        locationService.setRefreshRate(2);
                                        locationService.setGeofenceRadius(40);
                                        routeType = "bicycling";
                                    } else if (mode.compareTo("d") == 0) {
                                        locationService.setRefreshRate(1);
                                        locationService.setGeofenceRadius(100);
                                        routeType = "driving";
                                    } else if (mode.compareTo("r") == 0) {
                                        locationService.setRefreshRate(3);
                                        locationService.setGeofenceRadius(20);
                                        routeType = "transit";
                                    }

                                    findRoute();
                                }
                            }
                    );

                    log.info("TaskQueue: #" + taskQueue.size());

                    // Only the first task runs here. The start and end lookups, and the final
                    // route task, stay queued until run() is called again.
                    taskQueue.run();
                }
            }
        }
    }

    private boolean parseGpxFile(Uri uri) {

        if (!requestStoragePermission(permissionStorageOnGpx))
            return false;

        if (uri == null)
            return false;

        InputStream input;
        try {
            // Content URIs must go through the ContentResolver; any other scheme is treated as a
            // file URI and opened as a java.io.File.
            input = uri.getScheme().startsWith("content")
                                    ? getContentResolver().openInputStream(uri)
                                    : new FileInputStream(new File(new URI(uri.toString())));
            if (input == null)
                return false;
        }
        catch(FileNotFoundException | URISyntaxException | SecurityException e) {
            return false;
        }

        GpxParser.GpxParserListener listener = new GpxParser.GpxParserListener() {

            @Override
            public void onGpxParseStarted() {
                log.info("onGpxParseStarted");
            }
            @Override
            public void onGpxParseCompleted(GPXDocument document) {
                log.info("onGpxParseCompleted");
                // A finished parse is dropped while navigation is started or paused, so an active
                // route is never replaced.
                if (navigationState != NavigationState.started && navigationState != NavigationState.paused) {
                    RouteV2 gpxRoute = RouteV2.gpxToRoute(MainActivity.this, document, !isMetric);
                    if (gpxRoute != null) {
                        // Clear the map and old route before the GPX route is stored and reported.
                        clear(true, true);
                        doHandleStoredRoute(gpxRoute);
                        onRouteReceivingFinished(gpxRoute);
                    }
                }
            }
            @Override
            public void onGpxParseError(String url, String line, int lineNumber, int columnCount) {
                log.info("onGpxParseError: " + line + " in line: " + lineNumber + ", column: " + columnCount);
            }
        };

        // Returns true once parsing is started; the route arrives later through the listener, and
        // only if conversion succeeds.
        new GpxParser(input, listener, null).parse();
        return true;
    }

    private void showAdIfAvailable() {

        log.info("showAdIfAvailable");

        String adTitle = Utils.getStringPreference(this, "adTitlePreference");
        String adUrl = Utils.getStringPreference(this, "adUrlPreference");
        // The ad is skipped only while navigation is started; a paused state still shows it.
        if (adUrl.length() > 0 && navigationState != NavigationState.started) {

            Intent intent = new Intent();
            intent.setClass(this, InfoActivity.class);
            // An empty title falls back to the default menu title.
            intent.putExtra("infoTitleIntent", adTitle.length() > 0 ? adTitle : getString(R.string.menu_apps_for_you));
            intent.putExtra("infoUrlIntent", adUrl);

            try {
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both preferences are cleared even if starting the activity failed, so each stored ad
            // is shown at most once.
            Utils.putStringPreference(this, "adTitlePreference", "");
            Utils.putStringPreference(this, "adUrlPreference", "");
        }
    }

    /**
     * Converts to screen pixels for the current camera; returns an empty list when the input or
     * the map is null.
     */
    private List<Point> latLngToPoints(List<LatLng> pathPoints) {

        List<Point> points = new ArrayList<>();

        if (pathPoints != null && map != null) {
            Projection projection = map.getProjection();
            for (LatLng latLng : pathPoints)
                points.add(projection.toScreenLocation(latLng));
        }
        return points;
    }

    /**
     * Any route type other than bicycling or driving gets the smallest tolerance.
     */
    private double getOnPathTolerance() {
        return routeType.compareTo("bicycling") == 0 ? 45.0
                : routeType.compareTo("driving") == 0 ? 75.0
                    : Settings.outOfRouteToleranceInMeters;
    }

    private double getDistanceTolerance() {
        return routeType.compareTo("bicycling") == 0 ? 22.5
                : routeType.compareTo("driving") == 0 ? 30.0
                    : 15.0;
    }

    /**
     * Distance ahead at which the next instruction is shown. It grows in proportion to speed above
     * a per-mode threshold: driving at 27.778 m/s gives 200 * 27.778 / 13.889 = 400 m. Bicycling
     * uses 75 m from 5.556 m/s up; any other mode always gets 50 m.
     */
    private double getInstructionShowDistance(double speedMps) {

        double show;
        double accelerate;

        if (routeType.compareTo("bicycling") == 0) {
            show = 75.0;
            accelerate = 5.556;
        }
        else if (routeType.compareTo("driving") == 0) {
            show = 200.0;
            accelerate = 13.889;
        }
        else {
            show = Settings.instructionShowDistanceInMeters;
            return show;
        }

        if (speedMps > accelerate)
            show *= speedMps / accelerate;

        return show;
    }

    /**
     * Only latitude and longitude are set; the provider name is a fixed label.
     */
    private Location latLngToLocation(LatLng latLng) {
        Location location = new Location("Navigator");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Rebuilds the distance/duration bubbles for all route variants and returns how many markers
     * are on the map. Old markers are always removed first, so an early return leaves the map
     * without bubbles.
     */
    private int setRouteMarkers(boolean show) {

        if (route == null)
            return 0;

        // Remove all route markers from map:
        //
        for (Marker marker : routeMarkers)
            marker.remove();
        routeMarkers.clear();

        String distance = route.getRouteVariant(routeVariantIndex) != null
                        && route.getRouteVariant(routeVariantIndex).getDistances() != null
                        && route.getRouteVariant(routeVariantIndex).getDistances().size() > 0
                        && route.getRouteVariant(routeVariantIndex).getDistances().get(0).text != null
                            ? route.getRouteVariant(routeVariantIndex).getDistances().get(0).text : null;

        String duration = route.getRouteVariant(routeVariantIndex) != null
                        && route.getRouteVariant(routeVariantIndex).getDurations() != null
                        && route.getRouteVariant(routeVariantIndex).getDurations().size() > 0
                        && route.getRouteVariant(routeVariantIndex).getDurations().get(0).text != null
                            ? "(" + route.getRouteVariant(routeVariantIndex).getDurations().get(0).text + ")" : null;

        // If the selected variant has no distance or duration text, no bubbles are drawn at all,
        // not even for the alternatives.
        if (distance == null || duration == null)
            return routeMarkers.size();

        // Add new marker for selected route alternative:
        //
        LatLng location = null;
        List<LatLng> geoPoints;
        if (route.getRouteVariant(routeVariantIndex) != null
                && route.getRouteVariant(routeVariantIndex).getGeoPoints() != null
                && (geoPoints = route.getRouteVariant(routeVariantIndex).getGeoPoints()).size() > 0) {
            // The selected variant's bubble sits on the middle point of its path.
            location = geoPoints.get(geoPoints.size() / 2);
        }

        if (location == null)
            return routeMarkers.size();

        List<Point> markPoints = new ArrayList<>(10);
        markPoints.add(map.getProjection().toScreenLocation(location));
        log.info("Ref marker screen pos: " + markPoints.get(0));

        String text = "route:" + routeVariantIndex;
        Bitmap bitmap = getBubbleAsBitmap(distance, duration, routeType, true);
        if (bitmap != null) {
            log.info("Bubble bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            MarkerOptions options = new MarkerOptions();
            options.position(location);
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            // Anchor at the right edge, with zIndex 41 keeping it above every alternative's bubble
            // (index + 20).
            options.anchor(1.0F, 0.2F);
            options.zIndex(41.0F);
            options.visible(show);
            Marker marker = map.addMarker(options);
            marker.setTag(text);
            // Bubbles stay hidden while navigation is started or paused, whatever the show
            // argument says.
            if (navigationState == NavigationState.started || navigationState == NavigationState.paused)
                marker.setVisible(false);
            routeMarkers.add(marker);
        }

        // Add route markers for all other route alternatives:
        //
        int index = 0;
        boolean bubbleRight = true;
        // A do-while, so index 0 is always visited; the continue below still reaches the ++index
        // test.
        do {
            log.info("Route index: " + index);

            if (index != routeVariantIndex) {

                distance = route.getRouteVariant(index) != null
                        && route.getRouteVariant(index).getDistances() != null
                        && route.getRouteVariant(index).getDistances().size() > 0
                        && route.getRouteVariant(index).getDistances().get(0).text != null
                            ? route.getRouteVariant(index).getDistances().get(0).text : null;

                duration = route.getRouteVariant(index) != null
                        && route.getRouteVariant(index).getDurations() != null
                        && route.getRouteVariant(index).getDurations().size() > 0
                        && route.getRouteVariant(index).getDurations().get(0).text != null
                            ? "(" + route.getRouteVariant(index).getDurations().get(0).text + ")" : null;

                if (distance == null || duration == null)
                    continue;

                location = null;
                Point markerPoint = null;
                if (route.getRouteVariant(index) != null
                        && route.getRouteVariant(index).getGeoPoints() != null
                        && (geoPoints = route.getRouteVariant(index).getGeoPoints()).size() > 0) {
                    // The search starts at the middle point and walks back 5 points at a time. The
                    // position is not reset between placed bubbles, so each check continues from
                    // where the previous one stopped.
                    int iterations = geoPoints.size() / 2;
                    // Step back along the path until the bubble is far enough from every placed bubble:
                    for (Point point : markPoints) {
                        do {
                            location = geoPoints.get(iterations);
                            markerPoint = map.getProjection().toScreenLocation(location);
                            float deltaW = Math.abs(markerPoint.x - point.x);
                            float deltaH = Math.abs(markerPoint.y - point.y);
                            iterations -= 5;
                            // It looks good enough for now:
                            if (iterations < 0) {
                                iterations = geoPoints.size() / 2;
                                location = geoPoints.get(iterations);
                                break;
                            }
                            // Both the horizontal and the vertical gap must be at least 100 px; a
                            // gap on one axis alone is not enough.
                            if (deltaW >= 100.0F && deltaH >= 100.0F)
                                break;
                        } while (true);
                    }
                }
                if (location != null) {
                    markPoints.add(markerPoint);
                    // Sides alternate, starting with the left side for the first alternative
                    // drawn.
                    bubbleRight = !bubbleRight;
                    bitmap = getBubbleAsBitmap(distance, duration, "alternative", bubbleRight);
                    if (bitmap != null) {
                        log.info("Bubble bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                        text = "route:" + index;
                        MarkerOptions options = new MarkerOptions();
                        options.position(location);
                        options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        // The anchor edge follows the side the bubble points to, so the bubble
                        // extends away from its path point.
                        options.anchor(bubbleRight ? 1.0F : 0.0F, 0.2F);
                        options.zIndex(index + 20);
                        options.visible(show);
                        Marker marker = map.addMarker(options);
                        marker.setTag(text);
                        if (navigationState == NavigationState.started || navigationState == NavigationState.paused)
                            marker.setVisible(false);
                        routeMarkers.add(marker);
                    }
                }
            }
        }
        while (++index < route.getRouteVariants().size());

        markPoints.clear();

        return routeMarkers.size();
    }

    private Bitmap getBubbleAsBitmap(String distance, String duration, String mode, boolean bubbleRight) {

        // Returns null when either text is empty; callers then skip adding a marker.
        if (TextUtils.isEmpty(distance) || TextUtils.isEmpty(duration))
            return null;

        // The layout is inflated with no parent and rendered off-screen into a bitmap for use as a
        // marker icon.
        View customMarkerView = LayoutInflater.from(this).inflate(R.layout.map_bubble_view, null);

        ((TextView)customMarkerView.findViewById(R.id.bubble_title)).setText(distance);
        ((TextView)customMarkerView.findViewById(R.id.bubble_text)).setText(duration);

        LinearLayout groupView = customMarkerView.findViewById(R.id.bubble_background);
        // "transit" and "alternative" get their own backgrounds; any other mode uses the first
        // style. bubbleRight true picks the right-pointing variant.
        if (mode.compareTo("transit") == 0)
            groupView.setBackgroundResource(bubbleRight ? R.drawable.bubble_right_3 : R.drawable.bubble_left_3);
        else if (mode.compareTo("alternative") == 0)
            groupView.setBackgroundResource(bubbleRight ? R.drawable.bubble_right_2 : R.drawable.bubble_left_2);
        else
            groupView.setBackgroundResource(bubbleRight ? R.drawable.bubble_right_1 : R.drawable.bubble_left_1);

        // UNSPECIFIED lets the view take its natural size; measure and layout must both run before
        // draw, or the size is zero and createBitmap fails.
        customMarkerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        customMarkerView.layout(0, 0,
                                customMarkerView.getMeasuredWidth(),
                                customMarkerView.getMeasuredHeight());
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(),
                                                    customMarkerView.getMeasuredHeight(),
                                                    Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);
        customMarkerView.draw(canvas);
        return returnedBitmap;
    }

    private void logAdAnalyticsData(String clickEvent) {

        log.info("logAnalyticsData: " + clickEvent);

        // Analytics are only logged when the setting enables them.
        FirebaseAnalytics analytics = Settings.enableGoogleAnal
                ? FirebaseAnalytics.getInstance(MainActivity.this) : null;
        if (analytics != null) {
            Bundle event = new Bundle();
            event.putString("ad_clicked", clickEvent);
            analytics.logEvent("navigator_companion_user", event);
        }
    }

    /**
     * Exponential smoothing, with -1 meaning "no reading". Whichever side is unknown, the other is
     * returned as is. With coeff 4, prev 10 and curr 14: 10 * 0.75 + 14 / 4 = 11.
     */
    private float filterSpeed(float prevSpeedMps, float currSpeedMps, float coeff) {

        if (currSpeedMps == -1.0F)
            return prevSpeedMps;

        if (prevSpeedMps == -1.0F)
            return currSpeedMps;

        return prevSpeedMps * (1.0F - 1.0F / coeff) + currSpeedMps / coeff;
    }

    private void askForIgnoringBatteryOptimization() {
    }

    private boolean requestStoragePermission(final int requestCode) {
        return true;
    }

    @Override
    public void onLowMemory() {
    }}
