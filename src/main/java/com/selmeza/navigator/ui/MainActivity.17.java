package com.selmeza.navigator.ui;

import android.animation.Animator;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;
import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import org.apache.log4j.Logger;

/**
 * Main navigation screen. It runs the directions button menu, the maneuver bottom sheet, spoken
 * step prompts and the second map sized for a watch screen. It also keeps the last known location
 * across launches and pushes maneuver data and voice file paths to the application's accessory
 * observers.
 */
public class MainActivity extends AppCompatActivity
        implements LocationServiceObserver,
        MainActivityObserver,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{

    private CustomSearchView toSearchView;
    private CustomSearchView wayPoint1SearchView;
    private CustomSearchView wayPoint2SearchView;
    private CustomSearchView wayPoint3SearchView;
    private Logger log;
    private RelativeLayout maneuverPanel;
    private LocationService locationService;
    private Location lastLocation;
    private Typeface robotoLightCondTypeface;
    private Typeface robotoBoldCondTypeface;
    private boolean isDirectionsMenuOpened;
    private FloatingActionButton directionsButton;
    private FloatingActionButton directionsWalkingButton;
    private FloatingActionButton directionsTransitButton;
    private FloatingActionButton directionsBikeButton;
    private FloatingActionButton directionsDrivingButton;
    private BottomSheetBehavior bottomSheetManeuversBehavior;
    private File speechDirectory;
    /**
     * Maps a step number to the file extension of its synthesized utterance.
     */
    private SparseArray<String> utteranceIds;
    private boolean isTtsReady;
    private MediaPlayer mp3Player;
    private String voiceOutput;
    private MapFragment mapViewGear;
    private GoogleMap gearMap;
    private TextToSpeech ttsEngine;
    /**
     * Chooses between metric and imperial units in formatDistance and formatSpeed.
     */
    private boolean isMetric;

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
        ImageView maneuverSymbolIcon = (ImageView) findViewById(R.id.maneuver_symbol_icon);

        int maneuverIconId = maneuverTextToIconId(maneuverTypeString);

        if (maneuverIconId > 0) {

            try {

                maneuverSymbolIcon.setImageResource(maneuverIconId);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        // Update distance to next maneuver
        TextView distanceTextView = (TextView) maneuverPanel.findViewById(R.id.maneuver_distance);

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
        TextView maneuverTextView = (TextView) maneuverPanel.findViewById(R.id.maneuver_text);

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
        TextView totalDistanceTextView = (TextView) maneuverPanel.findViewById(R.id.total_distance_left);

        if (totalDistanceLeft != null && totalDistanceLeft.length() > 0) {

            totalDistanceTextView.setText(totalDistanceLeft);

        } else {

            totalDistanceTextView.setText("");

        }

        // Update arrival time text view
        TextView arrivalTimeTextView = (TextView) maneuverPanel.findViewById(R.id.arrival_time);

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

        ImageView statIcon = (ImageView) findViewById(R.id.statistic_icon);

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

        if (toSearchView != null) {

            // This resolves the framework id of the text field inside a search view. All four
            // views are checked, none is skipped, and the result is true if any dropdown was
            // dismissed.
            int searchAutoCompleteTextViewId = getResources().getIdentifier("android:id/search_src_text", null, null);

            if (searchAutoCompleteTextViewId > 0) {

                AutoCompleteTextView searchAutoCompleteTextView = (AutoCompleteTextView) toSearchView.findViewById(searchAutoCompleteTextViewId);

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

                AutoCompleteTextView searchAutoCompleteTextView = (AutoCompleteTextView) wayPoint1SearchView.findViewById(searchAutoCompleteTextViewId);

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

                AutoCompleteTextView searchAutoCompleteTextView = (AutoCompleteTextView) wayPoint2SearchView.findViewById(searchAutoCompleteTextViewId);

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

                AutoCompleteTextView searchAutoCompleteTextView = (AutoCompleteTextView) wayPoint3SearchView.findViewById(searchAutoCompleteTextViewId);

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

            mp3Player.setDataSource(filename);
            mp3Player.prepare();

            mp3Player.start();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    private void stopVoice() {

        log.info("stopVoice");

        // stop can throw on a player that was never started. That exception is caught here so the
        // reset still returns the player to idle whenever possible.
        try {

            mp3Player.stop();
            mp3Player.reset();

        } catch (Exception e) {

            e.printStackTrace();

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

        // Nothing is generated until the storage permission check passes. 7900 is the request code
        // passed along with it.
        if (!requestStoragePermission(7900)) {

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

}
