package com.selmeza.navigator.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.ImageViewCompat;
import androidx.viewpager.widget.ViewPager;
import com.easyandroidanimations.library.ShakeAnimation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.maps.android.SphericalUtil;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import org.apache.log4j.Logger;

/**
 * Map screen that receives location, route, Street View and place results from the location
 * service and updates markers, search fields and panels.
 */
public class MainActivity extends AppCompatActivity implements
		LocationServiceObserver,
		MainActivityObserver,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	
	private Logger log;
    
	/**
	 * Selects which point field a location result fills. Constant names must match the strings
	 * passed as the "mode" extra.
	 */
	private enum SearchFor {
    	startPoint,
    	wayPoint1,
    	wayPoint2,
    	wayPoint3,
    	endPoint;
    }
    
    /**
     * Both started and paused count as active navigation when a route result arrives.
     */
    private enum NavigationState {
    	stopped,
    	started,
    	paused;
    }
    
    private SearchRecentSuggestions searchRecentSuggestions;
	private ViewPager scriptPager;
	private CircularProgressIndicator progressBar;

	private CustomSearchView fromSearchView;
	private CustomSearchView toSearchView;
	
	private CustomSearchView wayPoint1SearchView;
	private CustomSearchView wayPoint2SearchView;
	private CustomSearchView wayPoint3SearchView;

	private GoogleMap map;
	
    private RouteV2 route;
    private Map<Integer, RouteV2.TextValue> wayPointsMap;
	private int routeVariantIndex;

	private Marker startMarker;
	private Marker endMarker;
	
	private Marker waypoint1Marker;
	private Marker waypoint2Marker;
	private Marker waypoint3Marker;
	
	private SearchFor searchFor;
	
	private Typeface robotoNormalCondTypeface;
	
	private boolean areOpeningHours;

	private String instruction;
	private String maneuver;
	private boolean isRouteRecalculation;
	private boolean isStreetViewImageAcquiring;
	private double routeTotalDistanceLeftPrev;
	private NavigationState navigationState;
	private LocationService locationService;
	private boolean isRouteSaved;
	private TaskQueue taskQueue;

	/**
	 * FIFO queue of deferred work. run() removes and runs only the head task and does nothing when
	 * the queue is empty. ArrayDeque does not accept null tasks.
	 */
	public static class TaskQueue {
		private Queue<Runnable> tasks;

		public TaskQueue() {
			tasks = new ArrayDeque<Runnable>();
		}

		public boolean add(Runnable r) {
			return tasks.offer(r);
		}

		/**
		 * Returns null when the queue is empty.
		 */
		public Runnable remove() {
			return tasks.poll();
		}
		
		public void run() {
			Runnable r = tasks.poll();
			if (r != null) {
				r.run();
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
							.zoom(13)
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
		
		TextView placeName = (TextView) findViewById(R.id.place_details_name);
		placeName.setText(info.get(0));
		TextView placeAddress = (TextView) findViewById(R.id.place_details_address);
		placeAddress.setText(info.get(1));
		ImageButton phoneButton = (ImageButton) findViewById(R.id.place_details_phone);
		phoneButton.setTag(info.get(2));
		phoneButton.setVisibility(info.get(2) == null || info.get(2).length() <= 0 ? View.INVISIBLE : View.VISIBLE);
		ImageButton webButton = (ImageButton) findViewById(R.id.place_details_web);
		webButton.setTag(info.get(3));
		webButton.setVisibility(info.get(3) == null || info.get(3).length() <= 0 ? View.INVISIBLE : View.VISIBLE);
		TextView placeRating = (TextView) findViewById(R.id.place_details_rate);
		placeRating.setText(info.get(4));
		areOpeningHours = info.get(6) != null && info.get(6).length() > 0;
		TextView openingDayMon = (TextView) findViewById(R.id.place_details_opening_day_mon);
		TextView openingHoursMon = (TextView) findViewById(R.id.place_details_opening_hours_mon);
		TextView openingDayTue = (TextView) findViewById(R.id.place_details_opening_day_tue);
		TextView openingHoursTue = (TextView) findViewById(R.id.place_details_opening_hours_tue);
		TextView openingDayWed = (TextView) findViewById(R.id.place_details_opening_day_wed);
		TextView openingHoursWed = (TextView) findViewById(R.id.place_details_opening_hours_wed);
		openingHoursWed.setTypeface(robotoNormalCondTypeface);
		TextView openingDayThu = (TextView) findViewById(R.id.place_details_opening_day_thu);
		TextView openingHoursThu = (TextView) findViewById(R.id.place_details_opening_hours_thu);
		openingHoursThu.setTypeface(robotoNormalCondTypeface);
		TextView openingDayFri = (TextView) findViewById(R.id.place_details_opening_day_fri);
		TextView openingHoursFri = (TextView) findViewById(R.id.place_details_opening_hours_fri);
		TextView openingDaySat = (TextView) findViewById(R.id.place_details_opening_day_sat);
		TextView openingHoursSat = (TextView) findViewById(R.id.place_details_opening_hours_sat);
		TextView openingDaySun = (TextView) findViewById(R.id.place_details_opening_day_sun);
		TextView openingHoursSun = (TextView) findViewById(R.id.place_details_opening_hours_sun);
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
		TextView placeOpened = (TextView) findViewById(R.id.place_details_opened);
		// -1 means the open state is unknown. A null or non-numeric entry fails the parse and
		// keeps -1, which hides the open label and both icons.
		int isOpenedNow = -1;
		try {
			isOpenedNow = Integer.valueOf(info.get(7));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		ImageView timeIcon = (ImageView) findViewById(R.id.place_details_time_icon);
		ImageView expandIcon = (ImageView) findViewById(R.id.place_details_expand_icon);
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
				(ImageView)findViewById(R.id.place_details_rating_star_1),
				(ImageView)findViewById(R.id.place_details_rating_star_2),
				(ImageView)findViewById(R.id.place_details_rating_star_3),
				(ImageView)findViewById(R.id.place_details_rating_star_4),
				(ImageView)findViewById(R.id.place_details_rating_star_5),
				rate);
		TextView placeRatingNum = (TextView) findViewById(R.id.place_details_rating_num);  
		// The count is wrapped in parentheses, e.g. "128" shows as "(128)".
		placeRatingNum.setText("(" + info.get(5) + ")");
		placeRatingNum.setVisibility(info.get(5) != null && info.get(5).length() > 0 ? View.VISIBLE : View.GONE);
		LinearLayout ratingContainer = (LinearLayout) findViewById(R.id.place_details_rating);
		// -1 is the value that marks a missing or unparsable rating. In that case the rating row
		// stays in the layout but is hidden.
		ratingContainer.setVisibility(rate != Double.NaN && rate != -1 ? View.VISIBLE : View.INVISIBLE);
		TextView placeAttributions = (TextView) findViewById(R.id.place_details_attributions);
		if (info.get(8) != null && info.get(8).length() > 0) {
			placeAttributions.setText(Html.fromHtml(info.get(8)), TextView.BufferType.SPANNABLE);
			Spannable s = (Spannable)placeAttributions.getText();
			// The whole attribution text is coloured white, over the colours of any HTML links.
			s.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.white)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			placeAttributions.setVisibility(View.VISIBLE);
		} else {
			placeAttributions.setText(" ");
			placeAttributions.setVisibility(View.GONE);
		}
		ImageView placeImage = (ImageView) findViewById(R.id.place_details_image);
		placeImage.setImageBitmap(bitmap);
		
		showPlaceDetails();
	}
}
