package com.selmeza.navigator.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import com.easyandroidanimations.library.ShakeAnimation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import java.util.List;
import org.apache.log4j.Logger;

public class MainActivity extends AppCompatActivity implements LocationServiceObserver,
        MainActivityObserver, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private Logger log;

    private SearchManager searchManager;
    private CustomSearchView fromSearchView;
    private CustomSearchView wayPoint1SearchView;
    private CustomSearchView wayPoint2SearchView;
    private CustomSearchView wayPoint3SearchView;
    private CustomSearchView focusedSearchView;
    private FloatingActionButton directionsButton;
    private FloatingActionButton startButton;
    private FloatingActionButton myLocationButton;
    private FloatingActionButton mapTypeButton;
    private FloatingActionButton trafficButton;

    /**
     * "gpx" is the only route type that clearing a route switches back to "walking".
     */
    private String routeType = "walking";
    private boolean isLocationServiceAvailable = false;
    private boolean isMapViewOpened = false;
    private boolean isBgRefreshTimerStarted = false;
    private boolean isMapRefreshTimerStarted = false;

    private LocationService locationService;
    private RouteV2 route;
    private List<List<Polyline>> routePolylines;
    private List<Marker> routeMarkers;

    private Marker mapTappedMarker;
    private String mapTappedAddress;
    private LatLng mapTappedLatLng;
    private Marker waypoint1Marker;
    private Marker waypoint2Marker;
    private Marker waypoint3Marker;

    private boolean maneuverPanelToShow;
    private float animationFraction;
    private BottomSheetBehavior bottomSheetScriptBehavior;
    private BottomSheetBehavior bottomSheetPlaceDetailsBehavior;
    private int bottomSheetPlaceLastState;
    private float bottomSheetPlaceSlideValue;
    private BottomNavigationView bottomNavigationView;

    private Handler backgroundTimerHandler;
    private Runnable backgroundTimerCallback;
    private Handler mapTimerHandler;
    private Runnable mapTimerCallback;

    private SearchFor searchFor = SearchFor.startPoint;
    /**
     * The constant names double as the tags on the search views and must stay identical to them.
     */
    private enum SearchFor { startPoint, wayPoint1, wayPoint2, wayPoint3, endPoint };
    private NavigationState navigationState = NavigationState.stopped;
    private enum NavigationState { stopped, started, paused };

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
            View rl = findViewById(android.R.id.content);
            new ShakeAnimation(rl).setNumOfShakes(1).setDuration(25).animate();
            return;
        }
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        final View finalView = view;
        final float finalMultiplier = multiplier;
        final int finalHeight = height;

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
                float k = animator.getAnimatedFraction() - animationFraction;
                int scrollDelta = (int)(finalHeight * finalMultiplier * k);
                animationFraction = animator.getAnimatedFraction();
                scrollView.scrollBy(0, scrollDelta);
            }
        };

        // The field starts shifted up by one field height per slot, so slot 3 begins three heights
        // higher and slides down into place.
        finalView.setTranslationY(-1 * finalHeight * finalMultiplier);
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
            public void onFocusChange(View view, boolean b) {
                if (b) {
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
            public boolean onSuggestionSelect(int i) {
                // Returning false in both callbacks keeps SearchView's default suggestion
                // behaviour.
                return false;
            }
            @Override
            public boolean onSuggestionClick(int i) {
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
        RelativeLayout topContainer = (RelativeLayout) findViewById(R.id.top_scroll_container);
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
        RelativeLayout topContainer = (RelativeLayout) findViewById(R.id.top_scroll_container);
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
        RelativeLayout topContainer = (RelativeLayout) findViewById(R.id.top_scroll_container);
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
        RelativeLayout topContainer = (RelativeLayout) findViewById(R.id.top_scroll_container);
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
            backgroundTimerHandler.postDelayed(backgroundTimerCallback, 2000);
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
            mapTimerHandler.postDelayed(mapTimerCallback, 200);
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

    private void showWarning(int titleId, int messageId, int stringId, int okId,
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
        CheckBox checkbox = (CheckBox)dialogLayout.findViewById(R.id.dialog_checkbox);
        checkbox.setText(stringId);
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
}
