package com.selmeza.navigator.ui;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.SearchRecentSuggestions;
import android.speech.tts.TextToSpeech;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.selmeza.navigator.app.Map3rdPartyEngine;
import com.selmeza.navigator.app.Mp3Encoder;
import com.selmeza.navigator.app.RouteLogger;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.service.AccessoryConsumerService;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import org.apache.log4j.Logger;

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

    private static final String[] appPackageNames = new String[]{"com.skype.raider"};
    private static final String googleApiResolvingState = "googleApiResolvingState";
    /**
     * Kept in the 99xx range, apart from the 77xx to 79xx permission codes, so the two sets never
     * collide.
     */
    private static final int isGooglePlayError = 9900;
    private static final int isLocationError = 9901;
    private static final int isGpsModuleError = 9902;
    private static final int isFavouriteRoute = 9904;
    private static final int isMapView = 9905;
    private static final int isScriptView = 9906;

    private static final int[] EMPTY_STATE_SET = {};
	private static final int mapViewZoomLevel = 13;

	/**
	 * Map zoom is on a power-of-two scale, so level 16 shows the map 2^3 = 8 times larger than the
	 * level 13 used for the main map.
	 */
	private static final int mapViewGearZoomLevel = 16;


	/**
	 * Which input a search result fills: the start, one of three waypoints, or the end.
	 */
	private enum SearchFor {
        startPoint,
        wayPoint1,
        wayPoint2,
        wayPoint3,
        endPoint
        }

        private enum NavigationState {
        stopped,
        started,
        paused
    }

	/**
	 * Fields keep Java defaults until filled: indexes 0, flags false and ads null, so readers must
	 * allow for a null ads array.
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



	private int routePreviousStepNumber;
	private int bottomSheetPlaceLastState;
	private float bottomSheetPlaceSlideValue;
	private float animationFraction;
	private boolean showTraffic;
	private boolean showStreetView;
	private Mp3Encoder mp3Encoder;
	private MediaPlayer mp3Player;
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
	private Map<Integer, RouteV2.TextValue> wayPointsMap;
	private Uri gpxUri;
	private SearchRecentSuggestions searchRecentSuggestions;
	private ViewPager scriptPager;
	private AccessoryConsumerService consumerService;
	private ServiceConnection consumerServiceConnection;
	private float sumSpeed;
	private String routeType;
	private double routeTotalDistanceLeftPrev;
	private double geoFenceLatitude;
	private Map<String, Pair<RouteV2.Step, RouteV2.Step>> geoFencesMap;
	private boolean isStreetViewImageAcquiring;
	private boolean isInGeofence;
	private int routeVariantIndex;
	private long durationCalculationCounter;
	private long locationUpdatesCounter;
	private SparseArray<String> utteranceIds;
	private boolean isPausedByPhoneCall;
	private boolean areOpeningHours;
	private boolean iIsGettingAddressForStartPoint;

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

	private SearchFor searchFor;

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
	private NavigationState navigationState;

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
}
