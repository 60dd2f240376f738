package com.selmeza.navigator.ui;

import android.location.Location;
import android.util.Pair;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.RouteLogger;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.location.RouteV2.Step;
import com.selmeza.navigator.location.RouteV2.TextValue;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.log4j.Logger;

@SuppressWarnings("all")
public class MainActivity extends AppCompatActivity implements
		LocationServiceObserver, MainActivityObserver, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private Logger log;
	
	private Marker endMarker;
	private Marker waypoint1Marker, waypoint2Marker, waypoint3Marker, mapTappedMarker;
	private Map<Integer, TextValue> wayPointsMap;
	private Map<String, Pair<Step, Step>> geoFencesMap;
	private CustomSearchView fromSearchView;
	private View focusableAnchor;
	private GoogleMap map;
	private boolean iIsGettingAddressForStartPoint;
	private CircularProgressIndicator progressBar;
	private LatLng mapTappedLatLng;
	private String mapTappedAddress;
	private int routeVariantIndex;
	
	private Location lastLocation;
	private String instruction;
	private boolean isInGeofence;
	private double routeTotalDistanceLeft, routeStepDistanceLeft;
	private String voiceOutput;
	private String maneuver, routeType;
	private LocationService locationService;
	
	private int mapZoomLevel;
	private boolean isMapViewOpened;
	
	private enum NavigationState {
		stopped, started, paused
	}
	private NavigationState navigationState;
	private boolean isConsumerApplicationStarted;
	private RouteV2 route;
	private RouteLogger routeXmlLogger;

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
						Pair<Step, Step> tmp = geoFencesMap.get(id);
						if(tmp != null && tmp.first != null) {
							if(tmp.first.maneuver != null && tmp.first.maneuver.compareTo("waypoint") != 0) {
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
							public void onComplete(Task<Void> p1) {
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
				Pair<Step, Step> tmp = geoFencesMap.get(id);
				if(tmp != null && tmp.first != null) {
					if(tmp.first.maneuver != null && tmp.first.maneuver.compareTo("waypoint") == 0) {
						int number = tmp.first.number;
						// A waypoint is dropped from the pending set only when its number is a
						// valid index into the route's waypoints, but its instruction is still
						// sent either way.
						if(number >= 0 && route != null && number < route.getWayPoints().size()) {
							waypoints.remove(i);
							TextValue name = wayPointsMap.remove(number);
							log.info("Waypoint: " + number + " passed, removed: " + (name != null));
						}
						String instruction = tmp.first.instruction;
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
				public int compare(Pair<String, Pair<Step, Step>> p1, Pair<String, Pair<Step, Step>> p2) {
					// Pairs with a missing step compare as equal, so they keep no defined position
					// in the order.
					if(p1.second != null && p1.second.first != null && p2.second != null && p2.second.first != null) {
						if(p1.second.first.number < p2.second.first.number) return -1;
						if(p1.second.first.number > p2.second.first.number) return 1;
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
						LatLng lastPoint = (LatLng) route.getRouteVariant(routeVariantIndex).getGeoPoints().get(size - 1);
						// Geofence id holds "latitude:longitude" of its point
						String[] coordinates = id.split(":");
						// The match uses exact double equality against the parsed id, so the toast
						// appears only when the id was built from this very point.
						if(coordinates.length == 2 && lastPoint.latitude == Double.valueOf(coordinates[0]).doubleValue()
								&& lastPoint.longitude == Double.valueOf(coordinates[1]).doubleValue()) {
							Utils.showToast(this, R.string.destination_reached, 1);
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
				&& !iIsGettingAddressForStartPoint) {
			// The flag is cleared on this path as well, so the next address result is handled
			// normally.
			if(map == null) {
				iIsGettingAddressForStartPoint = false;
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
		iIsGettingAddressForStartPoint = false;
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
}
