package com.selmeza.navigator.ui;
import android.location.Location;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.RouteLogger;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;
import org.apache.log4j.Logger;

/**
 * Navigation screen. Location updates drive map markers, step instructions, arrival time, route
 * recalculation and forwarding of instructions to accessory observers.
 */
public class MainActivity extends AppCompatActivity implements LocationServiceObserver, MainActivityObserver, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Settings read as a whole. While config is null, route recalculation stays off, because the
     * recalculation branch requires config to be non-null.
     */
    public static class RemoteConfig
    {
        public int googleMapsKeyIndex;
        public int streetViewKeyIndex;
        public boolean showPlaceDetails;
        public boolean routeRecalculation;
        public RemoteAd[] ads;

        RemoteConfig() {}
    }

    /**
     * A value of -1 in any field means "unknown". Callers copy only non-negative values into their
     * running state, so the last known value stays in place when a calculation fails.
     */
    public static class Distance
    {
        public double stepDistanceLeft = -1;
        public double totalDistanceLeft = -1;
        public int stepPathIndex = -1;
        public int totalPathIndex = -1;
        public int stepNumber = -1;
    }

    /**
     * Keeps the map's listener from activate until deactivate and clears it to null afterwards.
     * Callers must check getListener() for null before pushing a location.
     */
    public class CustomLocationSource implements LocationSource
    {
        private String tag;
        private OnLocationChangedListener listener;

        public CustomLocationSource(String tag)
        {
            this.tag = tag;
        }

        public OnLocationChangedListener getListener()
        {
            return listener;
        }

        @Override
        public void activate(OnLocationChangedListener listener)
        {
            log.info("LocationSource activated for: " + tag);
            this.listener = listener;
        }

        @Override
        public void deactivate()
        {
            log.info("LocationSource deactivated for: " + tag);
            this.listener = null;
        }
    }

    /**
     * Only started lets location updates through. Stopped and paused both drop them.
     */
    private enum NavigationState
    {
        stopped,
        started,
        paused
    }

    private Logger log;

    private Marker startMarker;
    private Location lastLocation;
    private RouteV2 route;
    private int routeVariantIndex;
    private int routeStepNumber;
    private String maneuver;
    private String instruction;
    private String arriveTime;
    private long locationUpdatesCounter;

    private Location oldLocation;
    private int routePreviousStepNumber;
    private double routeStepDistance;
    private double routeStepDistanceLeft;
    private double routeTotalDistanceLeft;
    private double routeTotalDistanceLeftPrev;
    private int instructionStepNumber;
    private RouteLogger routeXmlLogger;

    private String routeType;
    private String voiceOutput;

    private boolean isRouteRecalculation;
    private boolean isRouteRecalcEnabled;
    private boolean isConsumerApplicationStarted;

    private RemoteConfig config;
    private NavigationState navigationState;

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
                    arriveTime = durationLeftToArriveTime((int)((RouteV2.TextValue)route.getRouteVariant(routeVariantIndex).getDurations().get(0)).value.intValue());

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
                    boolean isOnPath = (boolean)(PolyUtil.isLocationOnPath(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), route.getRouteVariant(0).getGeoPoints(), false, onPathTolerance).first);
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
                boolean isOnPath = (boolean)(PolyUtil.isLocationOnPath(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), route.getRouteVariant(routeVariantIndex).getGeoPoints(), false, onPathTolerance).first);
                if (!isOnPath)
                {
                    RouteLogger routeXmlLogger = this.routeXmlLogger;
                    if (routeXmlLogger != null)
                        routeXmlLogger.addLocationEvent(location, true, true, -1, -1, -1);
                    Utils.showToast(this, R.string.route_recalculating, 0);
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

                    RouteLogger routeXmlLogger = this.routeXmlLogger;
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

                            RouteV2.Step currentStep = step;
                            instruction = currentStep.instruction;
                            maneuver = currentStep.maneuver;
                            stepNo = String.valueOf(currentStep.number);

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

                        RouteLogger routeXmlLogger1 = this.routeXmlLogger;
                        if (routeXmlLogger1 != null)
                            routeXmlLogger1.addArriveTimeEvent(arriveTime);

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
                            RouteLogger routeXmlLogger2 = this.routeXmlLogger;
                            if (routeXmlLogger2 != null)
                                routeXmlLogger2.addGeoFenceEvent(stepNo, instruction);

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

                RouteLogger routeXmlLogger = this.routeXmlLogger;
                if (routeXmlLogger != null && this.lastLocation != null)
                    routeXmlLogger.addLocationEvent(location, false, isForward, distanceLeft.totalDistanceLeft, distanceLeft.stepDistanceLeft, distanceLeft.stepNumber);

                String stepNo = "";

                if ((routePreviousStepNumber = routeStepNumber) >= 0 && distanceLeft.stepDistanceLeft >= 0)
                {
                    if (routeStepNumber + 1 < route.getRouteVariant(routeVariantIndex).getInstructions().size())
                    {
                        RouteV2.Step step = route.getRouteVariant(routeVariantIndex).getInstructions().get(routeStepNumber + 1);

                        RouteV2.Step currentStep = step;
                        instruction = currentStep.instruction;
                        maneuver = currentStep.maneuver;
                        stepNo = String.valueOf(currentStep.number);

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

                    RouteLogger routeXmlLogger1 = this.routeXmlLogger;
                    if (routeXmlLogger1 != null)
                        routeXmlLogger1.addArriveTimeEvent(arriveTime);

                    log.info("Arrive time: " + arriveTime);
                }

                double visibleDistance = getInstructionShowDistance(location.getSpeed());
                if (distanceLeft.stepDistanceLeft >= 0 && distanceLeft.stepDistanceLeft <= visibleDistance && routeStepNumber > instructionStepNumber && (this.maneuver == null || (this.maneuver.compareTo("home") != 0 && this.maneuver.compareTo("destination") != 0)))
                {
                    log.info("Instruction to show, distance less than: " + visibleDistance);

                    Navigator app = (Navigator)getApplication();
                    if (app.getAccessoryProviderServiceObserver() != null)
                    {
                        RouteLogger routeXmlLogger2 = this.routeXmlLogger;
                        if (routeXmlLogger2 != null)
                            routeXmlLogger2.addGeoFenceEvent(stepNo, instruction);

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

    private CustomLocationSource mapLocationSource;
    private CustomLocationSource gearMapLocationSource;
}
