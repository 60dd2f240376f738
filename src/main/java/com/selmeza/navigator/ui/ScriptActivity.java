/*
 * Shows a route passed in through the launching intent as a scrollable list of steps from the
 * route's first variant, with its distance and duration appended to the title and its address
 * points in a header above the list. The route is read in onCreate and replaced in onNewIntent;
 * both call initView, which rebuilds the whole layout, adapter and header from the current route.
 * The header slides up as the list scrolls, offset by the accumulated scroll distance. Picking a
 * step, by click or by focus once the list has been touched, returns that step and its index as
 * the activity result and finishes; Back and Up go to the parent instead.
 */
package com.selmeza.navigator.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.location.RouteV2;

import java.util.ArrayList;

public class ScriptActivity extends AppCompatActivity implements ScriptListAdapter.OnItemClickListener, RecyclerView.OnItemTouchListener {

    // in
    public final static String routeDataExtraIntent = "routeData";
    /**
     * Callers put the RouteV2 parcelable in a Bundle under routeDataBundle, then add that Bundle
     * to the intent as an extra under routeDataExtraIntent; a missing Bundle leaves the route null
     * and the screen empty.
     */
    public final static String routeDataBundle = "routeDataBundle";

    // out
    public final static String selectedRoutePointExtraIntent = "selectedRoutePointExtraIntent";
    /**
     * Result keys: the returned intent carries one Bundle under selectedRoutePointExtraIntent,
     * holding the picked step and its adapter position.
     */
    public final static String selectedRoutePointBundle = "selectedRoutePointBundle";
    public final static String selectedRouteIndexBundle = "selectedRouteIndexBundle";

    /**
     * Null when the intent had no route Bundle; every use below checks for that before reading it.
     */
    private RouteV2 route;

    private RecyclerView scriptList;
    private ScriptListAdapter scriptListAdapter;
    /**
     * Pixels the header is currently pushed up, kept within zero and the header's height by the
     * scroll listener.
     */
    private float deltaY;
    private RelativeLayout routeContainer;

    private TextView fromTextView;
    private TextView toTextView;
    private TextView viaTextView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // super.onCreate and initView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));

        super.onCreate(savedInstanceState);

        deltaY = 0;

        final Intent extraData = getIntent();
        final Bundle routeData = extraData.getBundleExtra(routeDataExtraIntent);
        if (routeData != null) {
            route = routeData.getParcelable(routeDataBundle);
        }

        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent without the route Bundle keeps the previously shown route.
        final Bundle routeData = intent.getBundleExtra(routeDataExtraIntent);
        if (routeData != null) {
            route = routeData.getParcelable(routeDataBundle);
        }
        // initView shows the route: its totals after the screen's label (the app's) in the title,
        // its steps or the empty view, and the address header.
        setTitle(getApplicationInfo().loadLabel(getPackageManager()));
        // Because the title was just reset to the label, the totals initView appends replace the
        // old route's totals instead of stacking after them.
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();

        Navigator.setCurrentActivity(ScriptActivity.class.getName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the window animation for the transition that is leaving this screen.
        overridePendingTransition(0,0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the parent activity and sets no result, so only a picked step
        // produces RESULT_OK.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        NavUtils.navigateUpTo(this, upIntent);
    }

    /**
     * Any touch reaching the list marks it touched, which lets the adapter treat focus gains as
     * picks; returning false leaves scrolling and item clicks to the RecyclerView.
     */
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (scriptListAdapter != null) {
            scriptListAdapter.setListTouched(true);
        }
        return false;
    }
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onItemClicked(int selectedItemRouteIndex, RouteV2.Step selectedRoutePoint) {
        // A null step is ignored, so the activity stays open and no result is set.
        if (selectedRoutePoint == null)
            return;

        Bundle output = new Bundle();
        output.putParcelable(selectedRoutePointBundle, selectedRoutePoint);
        output.putInt(selectedRouteIndexBundle, selectedItemRouteIndex);

        Intent returnIntent = new Intent();
        returnIntent.putExtra(selectedRoutePointExtraIntent, output);
        setResult(RESULT_OK,returnIntent);

        finishAfterTransition();
    }

    /**
     * Runs on every new route, so it replaces the content view, the list adapter and the header
     * views rather than updating them.
     */
    private void initView() {
        setContentView(R.layout.activity_script);

        routeContainer = findViewById(R.id.top_route_container);

        // ActionBar
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (route != null && route.getRouteVariant(0) != null) {
            CharSequence currentTitle = getTitle();
            String totalInfoTitle = "";

            // Only the first distance and first duration are used; for "12 km" and "15 min" the
            // title becomes the label followed by ": 12 km, 15 min", and with only a duration it
            // becomes the label followed by ": 15 min".
            if (route.getRouteVariant(0).getDistances() != null && route.getRouteVariant(0).getDistances().size() > 0 && route.getRouteVariant(0).getDistances().get(0).text != null) {
                totalInfoTitle = ": " + route.getRouteVariant(0).getDistances().get(0).text;
            }

            if (route.getRouteVariant(0).getDurations() != null && route.getRouteVariant(0).getDurations().size() > 0 && route.getRouteVariant(0).getDurations().get(0).text != null) {
                if (totalInfoTitle.length()> 0)
                    totalInfoTitle += ", ";
                else {
                    totalInfoTitle += ": ";
                }
                totalInfoTitle += route.getRouteVariant(0).getDurations().get(0).text;
            }
            setTitle(currentTitle.toString() + totalInfoTitle);
        }

        // RouteScript
        scriptList = findViewById(R.id.script_list);
        scriptList.setHasFixedSize(false);
        scriptList.setClipToPadding(false);
        scriptList.setLayoutManager(new LinearLayoutManager(this));
        scriptList.addOnItemTouchListener(this);
        final View emptyView = findViewById(R.id.empty_view);
        // With no route or no first variant the adapter gets an empty list, so it shows no rows.
        scriptListAdapter = new ScriptListAdapter(scriptList, route != null && route.getRouteVariant(0) != null ? route.getRouteVariant(0).getInstructions() : new ArrayList<RouteV2.Step>());
        scriptListAdapter.setListener(this);
        scriptList.setAdapter(scriptListAdapter);
        // The empty view replaces the list when there is no route, no first variant, or its
        // instruction list is null or empty.
        if (route != null && route.getRouteVariant(0) != null && route.getRouteVariant(0).getInstructions() != null && route.getRouteVariant(0).getInstructions().size() != 0) {
            emptyView.setVisibility(View.GONE);
            scriptList.setVisibility(View.VISIBLE);
        } else {
            scriptList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        scriptList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: with a 200 px header, scrolling down 150 then 100 gives 250, clamped to
                // 200 so the header is fully hidden; scrolling back up 50 leaves 150.
                deltaY += dy;

                if (deltaY < 0)
                    deltaY = 0;
                if (deltaY > routeContainer.getHeight())
                    deltaY = routeContainer.getHeight();

                routeContainer.setTranslationY(deltaY * -1F);
            }
        });

        // Route Points
        fromTextView = findViewById(R.id.from_text);
        // Selected text views can run a marquee when their layout sets that ellipsize mode, so
        // long from and to addresses stay readable on one line.
        fromTextView.setSelected(true);
        toTextView = findViewById(R.id.to_text);
        toTextView.setSelected(true);
        viaTextView = findViewById(R.id.via_text);
        // Lets a long list of via points scroll inside its own view.
        viaTextView.setMovementMethod(new ScrollingMovementMethod());

        setRouteDetails();
    }

    private void setRouteDetails() {
        // The header is hidden whenever the route has no address points, leaving addressPoints
        // null so none of the fields below are filled.
        final RelativeLayout routeContainer = findViewById(R.id.top_route_container);
        RouteV2.TextValue[] addressPoints = null;
        if (route == null || route.getAddressPoints() == null
                || route.getAddressPoints().length == 0) {
            routeContainer.setVisibility(View.GONE);

        } else {
            routeContainer.setVisibility(View.VISIBLE);
            addressPoints = route.getAddressPoints();
        }


        // Address point 0 is the origin and point 1 the destination; points 2 to 4 are joined into
        // the via text and any later points are ignored.
        if (addressPoints != null && addressPoints.length> 0 && addressPoints[0] != null)
            fromTextView.setText(addressPoints[0].text);

        if (addressPoints != null && addressPoints.length> 1 && addressPoints[1] != null)
            toTextView.setText(addressPoints[1].text);

        String viaString = "";
        if (addressPoints != null && addressPoints.length> 2 && addressPoints[2] != null)
            viaString += "&#8595; " + addressPoints[2].text;

        // Each later via point is put on a new line with the entity prefix; when point 2 is null,
        // point 3 starts the text without one.
        if (addressPoints != null && addressPoints.length> 3 && addressPoints[3] != null) {
            if (viaString.length() > 0) viaString += "<br> &#8595; ";
            viaString += addressPoints[3].text;
        }

        if (addressPoints != null && addressPoints.length> 4 && addressPoints[4] != null) {
            if (viaString.length() > 0) viaString += "<br> &#8595; ";
            viaString += addressPoints[4].text;
        }

        // Via text is built as HTML so the line breaks and entities render; for points C and D it
        // is the prefix with C, a break, then the prefix with D.
        if (viaString.length() > 0)  {
            viaTextView.setText(Html.fromHtml(viaString));
        } else {
            viaTextView.setText(R.string.to);
        }
    }

}
