/*
 * Tests for saving a route and managing saved routes. A walking route is shown through
 * RouteScriptTest.showRoute and saved from the toolbar. The test then opens RoutesActivity for
 * result and lists, renames, deletes, restores and reopens the route there, checking that the
 * reopened steps match. A second test stores routes directly with RouteV2.serialize to check the
 * renaming rules. The helpers menu, select and rename act through the toolbar menu and the list's
 * long-click and in-row edit field.
 */
package com.selmeza.navigator.ui;

import static com.selmeza.navigator.AppRun.toast;
import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.R;
import com.selmeza.navigator.location.RouteV2;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SavedRoutesTest {
    private AppRun run;

    @Before
    public void setUp() throws Exception { run = new AppRun(); }

    @After
    public void tearDown() { run.close(); }

    @Test
    public void aSavedRouteIsListedRenamedDeletedRestoredAndReopened() throws Exception {
        // The shown adapter and its steps are kept so the reopened route can be compared with
        // them.
        MainActivity main = RouteScriptTest.showRoute(run);
        ViewPager pager = main.findViewById(R.id.script_pager);
        PagerAdapter shown = pager.getAdapter();
        List<String> steps = steps(pager);
        menu(main, R.id.action_save_route);
        until(() -> main.getString(R.string.route_saved).equals(toast()), 10000);
        assertEquals(main.getString(R.string.route_saved), toast());
        String[] stored = RouteV2.getStoredRoutes(main);
        // Exactly one route is stored, and its name is made of digit groups separated by dashes
        // and a space.
        assertTrue(stored[0], stored.length == 1 && stored[0].matches("\\d{2,4}-\\d\\d-\\d{2,4} \\d\\d-\\d\\d-\\d\\d"));
        menu(main, R.id.action_save_route);
        assertEquals(main.getString(R.string.route_already_saved), toast());

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_menu_my_routes);
        // The bottom bar starts RoutesActivity for result; the recorded intent is then started
        // through the harness.
        IntentForResult opened = RouteScriptTest.started(main, 9904);
        RoutesActivity routes = (RoutesActivity) run.start(opened.intent);
        assertEquals("[" + stored[0] + "]", names(routes));
        select(routes, stored[0]);
        rename(routes, stored[0], "Walk to goal");
        assertEquals(main.getString(R.string.routes_renamed), toast());
        assertEquals("[Walk to goal]", names(routes));

        select(routes, "Walk to goal");
        // Deleting the only route empties the list and shows the empty view. The snackbar's undo
        // button brings the route back.
        menu(routes, R.id.action_delete);
        assertEquals("[]", names(routes));
        assertEquals(View.VISIBLE, routes.findViewById(R.id.empty_view).getVisibility());
        View undo = routes.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        undo.performClick();
        run.idle(500);
        assertEquals("[Walk to goal]", names(routes));

        ListView list = routes.findViewById(R.id.routes_list);
        // Tapping the route sets RoutesActivity's result, which is handed to the main screen by
        // hand. The main screen then asks for confirmation before loading the route.
        shadowOf(list).performItemClick(0);
        shadowOf(main).receiveResult(opened.intent, shadowOf(routes).getResultCode(), shadowOf(routes).getResultIntent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle(1000);
        // A new adapter object with equal steps shows the route was loaded again from storage.
        assertNotSame(shown, pager.getAdapter());
        assertEquals(steps, steps(pager));
    }

    @Test
    public void renamingToAnEmptyNameFailsAndToAnExistingNameReplacesThatRoute() {
        RouteV2 walk = new RouteV2();
        walk.setRouteType("walking");
        // A is stored with route type walking and B with none, so the route type later shows which
        // route's data survived.
        RouteV2.serialize(run.app, "A", walk);
        RouteV2.serialize(run.app, "B", new RouteV2());
        RoutesActivity routes = (RoutesActivity) run.start(new Intent(run.app, RoutesActivity.class));
        select(routes, "A");
        rename(routes, "A", "");
        assertEquals(routes.getString(R.string.routes_not_renamed), toast());
        assertEquals("[A, B]", names(routes));
        // A stays selected, so rename is offered again.
        rename(routes, "A", "B");
        assertEquals(routes.getString(R.string.routes_renamed), toast());
        assertEquals("[B]", names(routes));
        assertEquals("walking", RouteV2.deserialize(run.app, "B").getRouteType());
    }

    /**
     * Page 0 is left out. Each step is written as its instruction plus its coordinates, so equal
     * lists mean the same instructions at the same places.
     */
    private static List<String> steps(ViewPager pager) {
        List<String> steps = new ArrayList<>();
        for (int page = 1; page < pager.getAdapter().getCount(); page++) {
            RouteV2.Step step = ((PagerScriptListAdapter) pager.getAdapter()).getItem(page);
            steps.add(step.instruction + " " + step.point.latitude + "," + step.point.longitude);
        }
        return steps;
    }

    private void menu(Activity activity, int id) {
        run.idle(100);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The assertion fails if the item is hidden, so the menu's visibility rules are checked
        // too.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        run.idle(300);
    }

    private static String names(RoutesActivity routes) {
        ListView list = routes.findViewById(R.id.routes_list);
        // A TreeSet sorts the names, so the result does not depend on the adapter's order.
        TreeSet<Object> names = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i));
        return names.toString();
    }

    private void select(RoutesActivity routes, String name) {
        ListView list = routes.findViewById(R.id.routes_list);
        int position = 0;
        while (!list.getAdapter().getItem(position).equals(name)) position++;
        // Long clicking through the list's listener selects the row; the position is also passed
        // as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        run.idle(100);
    }

    private void rename(RoutesActivity routes, String name, String newName) {
        menu(routes, R.id.action_rename);
        ListView list = routes.findViewById(R.id.routes_list);
        EditText edit = null;
        // Finds the row whose name editor is showing, which must hold the current name.
        // IME_ACTION_DONE then commits the new one.
        for (int i = 0; i < list.getChildCount(); i++) {
            View field = list.getChildAt(i).findViewById(R.id.route_edit_name);
            if (field.getVisibility() == View.VISIBLE) edit = (EditText) field;
        }
        assertEquals(name, edit.getText().toString());
        edit.setText(newName);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        run.idle(300);
    }
}
