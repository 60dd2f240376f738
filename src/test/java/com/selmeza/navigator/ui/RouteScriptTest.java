/*
 * Robolectric tests for the route script: the main screen's step pager and ScriptActivity, which
 * lists every step of one route variant. showRoute loads a walking route into MainActivity, and
 * started picks out the activity it opened for a given request code. SavedRoutesTest reuses both
 * helpers. ScriptActivity is built by hand from the recorded intent, and its result is handed back
 * to the main screen through receiveResult. Each test gets a fresh AppRun and closes it
 * afterwards.
 */
package com.selmeza.navigator.ui;

import static com.selmeza.navigator.AppRun.text;
import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.R;
import com.selmeza.navigator.location.RouteV2;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class RouteScriptTest {
    /**
     * A new harness for each test: setUp creates it and tearDown closes it, so no test inherits
     * another's activities or stored state.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception { run = new AppRun(); }

    @After
    public void tearDown() { run.close(); }

    /** Launches the app, sets a destination by the app's own link and asks for a walking route. */
    static MainActivity showRoute(AppRun run) throws Exception {
        // The destination arrives as a VIEW intent whose data is JSON after the app's scheme. The
        // pager gets an adapter only once the route's steps exist, so waiting for it marks the
        // route as loaded, and the extra idle lets the screen settle around it.
        MainActivity main = (MainActivity) run.launch();
        run.newIntent(main, new Intent(Intent.ACTION_VIEW, Uri.parse("gearnavigator:{\"lat\":48.16,\"lng\":17.13,\"name\":\"Goal\"}")));
        main.findViewById(R.id.directions_walking_button).performClick();
        until(() -> ((ViewPager) main.findViewById(R.id.script_pager)).getAdapter() != null, 10000);
        run.idle(1000);
        return main;
    }

    /** The activity the main screen started for the request code (other starts are passed over). */
    static IntentForResult started(MainActivity main, int requestCode) throws InterruptedException {
        // A one-element array lets the lambda keep the last intent it read. Each poll takes the
        // next recorded start off Robolectric's queue, so starts with other request codes are
        // consumed and dropped.
        IntentForResult[] opened = new IntentForResult[1];
        until(() -> (opened[0] = shadowOf(main).getNextStartedActivityForResult()) != null && opened[0].requestCode == requestCode, 10000);
        assertEquals(requestCode, opened[0].requestCode);
        return opened[0];
    }

    @Test
    public void pickingAStepInTheScriptMovesTheMainScreenToIt() throws Exception {
        MainActivity main = showRoute(run);
        // The map, its markers and its listeners are private fields, read by reflection because no
        // real touches reach the map.
        GoogleMap map = getField(main, "map");
        run.idle(100);
        // The user taps the selected route's bubble, which opens the full script.
        for (Marker m : (List<Marker>) getField(map, "markers")) {
            // The first variant's bubble carries the tag route:0, and it is clicked through the
            // listener the main screen registered.
            if ("route:0".equals(m.getTag())) {
                ((GoogleMap.OnMarkerClickListener) getField(map, "onMarkerClickListener")).onMarkerClick(m);
            }
        }
        IntentForResult opened = started(main, 9906);
        // Robolectric only records the start, so the script screen is created and set up from the
        // recorded intent.
        ScriptActivity script = Robolectric.buildActivity(ScriptActivity.class, opened.intent).setup().get();
        run.idle(300);
        // The expected totals come from the same route that was parceled into the intent, variant
        // 0.
        RouteV2.Variant shown = ((RouteV2) opened.intent.getBundleExtra(ScriptActivity.routeDataExtraIntent).getParcelable(ScriptActivity.routeDataBundle)).getRouteVariant(0);
        // The screen's title, then the route's distance and time.
        assertEquals(script.getString(R.string.app_name) + ": " + shown.getDistances().get(0).text + ", " + shown.getDurations().get(0).text,
                ((Toolbar) script.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = script.findViewById(R.id.script_list);
        // Start, the one straight step, the destination.
        assertEquals(3, list.getAdapter().getItemCount());
        // Each step shows its maneuver's own icon.
        assertEquals(R.drawable.home, shadowOf(((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.maneuver_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.destination, shadowOf(((ImageView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.maneuver_icon)).getDrawable()).getCreatedFromResId());
        // Tapping the destination row sets ScriptActivity's result. The next line delivers that
        // result to the main screen by hand, since nothing else would.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(main).receiveResult(opened.intent, shadowOf(script).getResultCode(), shadowOf(script).getResultIntent());
        ViewPager pager = main.findViewById(R.id.script_pager);
        // The pager scrolls smoothly, a step each frame drawn; Robolectric draws none, so do it here.
        for (int frame = 0; frame < 50; frame++) {
            run.idle(20);
            pager.computeScroll();
        }
        assertEquals(2, pager.getCurrentItem());
        // Page 2 of the pager is the destination step: the camera must be centred on its point at
        // zoom 18.
        RouteV2.Step destination = ((PagerScriptListAdapter) pager.getAdapter()).getItem(2);
        assertEquals("destination", destination.maneuver);
        assertEquals(destination.point, map.getCameraPosition().target);
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void aNewIntentShowsTheNewRoutesSteps() {
        // The screen starts with two steps and then gets a one-step route, so a count of 1 shows
        // the list was replaced rather than added to.
        ActivityController<ScriptActivity> controller =
                Robolectric.buildActivity(ScriptActivity.class, scriptIntent("First", "Second")).setup();
        controller.newIntent(scriptIntent("Turn left"));
        run.idle(300);
        RecyclerView list = controller.get().findViewById(R.id.script_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Turn left", text(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.maneuver_text)));
    }

    @Test
    public void aNewIntentShowsTheNewRoutesTotalsAndAStepWithoutInstructionShowsNone() {
        ActivityController<ScriptActivity> controller = Robolectric.buildActivity(ScriptActivity.class, scriptIntent()).setup();
        // Forty steps, where index 30 has a null instruction and every other index reads "Step i".
        String[] steps = new String[40];
        for (int i = 0; i < steps.length; i++) steps[i] = i == 30 ? null : "Step " + i;
        Intent next = scriptIntent(steps);
        RouteV2.Variant variant = ((RouteV2) next.getBundleExtra(ScriptActivity.routeDataExtraIntent).getParcelable(ScriptActivity.routeDataBundle)).getRouteVariant(0);
        // Totals are set on the route read back from the new intent before it is delivered, so the
        // title must show "2 km, 25 min".
        variant.setDistances(List.of(RouteV2.TextValue.create("2 km", 2000)));
        variant.setDurations(List.of(RouteV2.TextValue.create("25 min", 1500)));
        controller.newIntent(next);
        run.idle(300);
        ScriptActivity script = controller.get();
        assertEquals(script.getString(R.string.app_name) + ": 2 km, 25 min", ((Toolbar) script.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = script.findViewById(R.id.script_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Scrolled down, the step's row is one that showed an earlier step.
        for (int i = 0; i < 100 && list.findViewHolderForAdapterPosition(32) == null; i++) {
            list.scrollBy(0, 100);
            run.idle(20);
        }
        assertEquals("", text(list.findViewHolderForAdapterPosition(30).itemView.findViewById(R.id.maneuver_text)));
    }

    /**
     * Builds a route with one variant and one step per instruction; with no arguments the variant
     * has no steps. The route is nested as a bundle extra, the layout ScriptActivity reads.
     */
    private Intent scriptIntent(String... instructions) {
        RouteV2 route = new RouteV2();
        RouteV2.Variant variant = new RouteV2.Variant();
        for (String instruction : instructions) {
            RouteV2.Step step = new RouteV2.Step();
            step.instruction = instruction;
            variant.addInstruction(step);
        }
        route.addRouteVariant(variant);
        Bundle bundle = new Bundle();
        bundle.putParcelable(ScriptActivity.routeDataBundle, route);
        return new Intent(run.app, ScriptActivity.class).putExtra(ScriptActivity.routeDataExtraIntent, bundle);
    }
}
