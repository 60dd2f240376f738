/*
 * Shows the stored routes in a list, lets the user tap one to return it to the parent screen, and
 * lets the user long-press rows to select them for rename or delete. savedRoutes and
 * selectedRoutes are parallel arrays indexed by list position. Each reload from
 * RouteV2.getStoredRoutes replaces both arrays and passes the names to RoutesAdapter, which draws
 * the selection and the inline edit state. Delete moves routes aside and shows an undo snackbar;
 * when it is dismissed the routes are either restored or deleted for good. While a rename is open,
 * disabledControls hides the menu actions and the bottom bar.
 */
package com.selmeza.navigator.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.RouteV2;

public class RoutesActivity extends AppCompatActivity {

  /**
   * Key of the result extra that carries the chosen route name; the value can be null.
   */
  public static final String selectedRouteExtraIntent =
      "selectedRouteExtraIntent";

  private RoutesAdapter adapter;

  /**
   * Names from RouteV2.getStoredRoutes; selectedRoutes[i] marks savedRoutes[i], and both are
   * replaced together on every reload so their lengths match.
   */
  private String[] savedRoutes;

  private boolean[] selectedRoutes;

  /**
   * True while an inline rename is open; while set, clicks are ignored and rename/delete are
   * hidden.
   */
  private boolean disabledControls;

  /**
   * Set by a delete and cleared only when the snackbar is dismissed without undo; while true,
   * further deletes are ignored.
   */
  private boolean isSnackbarVisible;

  @Override
  protected void onCreate(Bundle state) {
    // Window features must be requested before the content view is set in initView.
    getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

    getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));

    super.onCreate(state);

    isSnackbarVisible = false;
    // Routes moved aside by an earlier delete are removed for good here, so they can no longer be
    // restored.
    RouteV2.deleteAllMovedStoredRoutes(this);
    initView();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    isSnackbarVisible = false;
    RouteV2.deleteAllMovedStoredRoutes(this);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Zero animation resources turn off the transition animation when leaving this screen.
    overridePendingTransition(0, 0);
  }

  @Override
  public void onStart() {
    super.onStart();

    Navigator.setCurrentActivity(RoutesActivity.class.getName());
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:

        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
        return true;

      case R.id.action_rename:
        {
          // The loop keeps the last selected index. The menu shows rename only when exactly one
          // route is selected, so this is normally that one: {false, true, false} gives 1.
          int positionToRename = -1;

          for (int i = 0; i < selectedRoutes.length; ++i) {
            if (selectedRoutes[i] == true) {
              positionToRename = i;
            }
          }

          if (positionToRename >= 0) {
            disableControls();
            adapter.startEditItem(positionToRename);
          }
        }
        return true;

      case R.id.action_delete:
        {
          // The loop below uses index i in both arrays, so nothing is done if their lengths
          // differ.
          if (selectedRoutes.length != savedRoutes.length) {
            return true;
          }

          // A second delete is blocked until the pending undo snackbar has been dismissed.
          if (isSnackbarVisible) {
            return true;
          }

          for (int i = 0; i < selectedRoutes.length; ++i) {
            if (selectedRoutes[i] == true) {
              RouteV2.moveStoredRoute(this, savedRoutes[i]);
            }
          }

          // Reloading shows only the remaining routes, and the fresh all-false selection array
          // makes the menu hide both actions on invalidate.
          savedRoutes = RouteV2.getStoredRoutes(this);
          selectedRoutes = new boolean[savedRoutes.length];

          adapter.setItems(savedRoutes);

          invalidateOptionsMenu();

          isSnackbarVisible = true;
          Utils.showSnack(
              this,
              R.string.routes_deleted,
              Snackbar.LENGTH_LONG,
              new Utils.SnackbarDismissListener() {

                @Override
                public void onSnackbarDismissed(boolean isUndoMode) {
                  // Undo restores every moved route and reloads the list; any other dismissal
                  // purges the moved routes and allows the next delete.
                  if (isUndoMode) {
                    RouteV2.restoreAllStoredRoute(RoutesActivity.this);

                    savedRoutes = RouteV2.getStoredRoutes(RoutesActivity.this);
                    selectedRoutes = new boolean[savedRoutes.length];

                    adapter.setItems(savedRoutes);

                    invalidateOptionsMenu();
                  } else {
                    RouteV2.deleteAllMovedStoredRoutes(RoutesActivity.this);
                    isSnackbarVisible = false;
                  }
                }

                @Override
                public void onSnackbarVisible() {}
              });
        }

        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    // Back behaves like the up button and goes to the parent activity.
    NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.favourites, menu);

    // While a rename is in progress both actions stay hidden, whatever is selected.
    if (disabledControls) {
      menu.findItem(R.id.action_rename).setVisible(false);
      menu.findItem(R.id.action_delete).setVisible(false);

      return super.onCreateOptionsMenu(menu);
    }

    // Rename needs exactly one selection and delete needs at least one: with two routes selected,
    // only delete is shown.
    if (0 == numberOfSelections()) {
      menu.findItem(R.id.action_rename).setVisible(false);
      menu.findItem(R.id.action_delete).setVisible(false);
    } else if (1 == numberOfSelections()) {
      menu.findItem(R.id.action_rename).setVisible(true);
      menu.findItem(R.id.action_delete).setVisible(true);
    } else if (2 <= numberOfSelections()) {
      menu.findItem(R.id.action_rename).setVisible(false);
      menu.findItem(R.id.action_delete).setVisible(true);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /** Initializes the view. */
  private void initView() {
    setContentView(R.layout.activity_routes);

    // The empty default keeps numberOfSelections and the click handlers working when
    // getStoredRoutes returns null.
    selectedRoutes = new boolean[]{};
    savedRoutes = RouteV2.getStoredRoutes(this);
    if (savedRoutes != null) {
      selectedRoutes = new boolean[savedRoutes.length];
    }

    MaterialToolbar routesToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(routesToolbar);

    BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
    // Set before the listener is attached, so marking this tab does not start any navigation.
    bottomNavigation.setSelectedItemId(R.id.bottom_menu_my_routes);

    bottomNavigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                if (item.getItemId() == R.id.bottom_menu_main) {
                    Intent intent = new Intent();
                    intent.setClass(RoutesActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                else if (item.getItemId() == R.id.bottom_menu_shop) {
                    Intent intent = new Intent();
                    intent.setClass(RoutesActivity.this, AddonsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                else if (item.getItemId() == R.id.bottom_menu_settings) {
                    Intent intent = new Intent();
                    intent.setClass(RoutesActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                else if (item.getItemId() == R.id.bottom_menu_help) {

                    final String helpContent = RoutesActivity.this.getString(R.string.help_html);

                    Intent intent = new Intent();
                    intent.setClass(RoutesActivity.this, InfoActivity.class);
                    intent.putExtra(InfoActivity.infoContentIntent,
                            helpContent);
                    intent.putExtra(InfoActivity.infoTitleIntent,
                            RoutesActivity.this.getString(R.string.help_name));

                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }

                // Returning false keeps the current tab highlighted instead of the tapped one.
                return false;
            }
        });

        LayoutInflater inflater =
        (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    inflater.inflate(R.layout.favourite_route_item, null, false);

    View emptyView =
        findViewById(R.id.empty_view);

    final ListView routesList =
        findViewById(R.id.routes_list);

    routesList.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parentAdapter, View view,
              int position, long id) {

            // Taps are ignored while a rename is open.
            if (disabledControls) {
              return;
            }

            if (position >= selectedRoutes.length) {

              return;
            }

            // Tapping a selected row deselects it. Tapping an unselected row returns that route as
            // the result and goes up, even if other rows are selected.
            if (selectedRoutes[position]) {
              selectedRoutes[position] = false;

              adapter.setSelections(selectedRoutes);

              invalidateOptionsMenu();

            } else {
              // route stays null when the position is outside savedRoutes, so the extra then
              // carries null.
              String route = null;
              if (position < savedRoutes.length) {
                route = savedRoutes[position];
              }

              Intent intent = new Intent();
              intent.putExtra(selectedRouteExtraIntent, route);
              setResult(RESULT_OK, intent);

              Intent upIntent = NavUtils.getParentActivityIntent(RoutesActivity.this);
              NavUtils.navigateUpTo(RoutesActivity.this, upIntent);
            }
          }
        });

    routesList.setOnItemLongClickListener(
        new AdapterView.OnItemLongClickListener() {

          @Override
          public boolean onItemLongClick(AdapterView<?> parentAdapter, View view,
              int position, long id) {

            if (disabledControls) {
              return false;
            }

            // Returning true consumes the long press, so no click follows.
            if (position >= selectedRoutes.length) {

              return true;
            }

            // A long press toggles the row's selection, which changes which menu actions are
            // shown.
            if (selectedRoutes[position]) {
              selectedRoutes[position] = false;
            } else {
              selectedRoutes[position] = true;
            }

            // adapter is null when no routes were stored, because initView returns before creating
            // it.
            if (adapter != null) {
              adapter.setSelections(selectedRoutes);

              invalidateOptionsMenu();
            }

            return true;
          }
        });

    routesList.setEmptyView(emptyView);

    // With no routes, no adapter is created and the list shows emptyView.
    if (savedRoutes == null || savedRoutes.length <= 0) {
      return;
    }

    adapter =
        new RoutesAdapter(this, savedRoutes,

            new RoutesAdapter.RoutesAdapterObserver() {

              @Override
              public boolean onItemEdited(String oldRouteName, String newRouteName) {

                // Controls come back whether the edit was committed or cancelled; the adapter
                // reports a cancel as two null names.
                RoutesActivity.this.enableControls();

                if ((oldRouteName == null) || (newRouteName == null)) {

                  return false;
                }

                // On success the list is reloaded and the selection cleared. The return value
                // tells the adapter whether to close the editor.
                boolean isRenamed = RouteV2.renameStoredRoute(
                    RoutesActivity.this, oldRouteName, newRouteName);

                if (isRenamed) {

                  Utils.showToast(RoutesActivity.this, R.string.routes_renamed,

                      Toast.LENGTH_SHORT);

                  savedRoutes = RouteV2.getStoredRoutes(RoutesActivity.this);
                  selectedRoutes = new boolean[savedRoutes.length];

                  adapter.setItems(savedRoutes);

                  invalidateOptionsMenu();

                } else {

                  Utils.showToast(
                      RoutesActivity.this,
                      R.string.routes_not_renamed,
                      Toast.LENGTH_SHORT);
                }

                return isRenamed;
              }
            });

    routesList.setAdapter(adapter);
  }

  /**
   * Counts the true entries in selectedRoutes; onCreateOptionsMenu uses it to decide which actions
   * to show.
   */
  public int numberOfSelections() {
    int numberOfSelections = 0;
    for (int i = 0; i < selectedRoutes.length; ++i) {
      if (selectedRoutes[i]) {
        ++numberOfSelections;
      }
    }
    return numberOfSelections;
  }

  /**
   * Shows the bottom bar again and rebuilds the menu, so onCreateOptionsMenu reapplies the
   * selection rules.
   */
  public void enableControls() {

    disabledControls = false;

    BottomNavigationView bottomNavigation = findViewById(
        R.id.bottom_navigation);
    bottomNavigation.setVisibility(View.VISIBLE);

    invalidateOptionsMenu();
  }

  /**
   * Hides the bottom bar and, through the menu rebuild, the rename and delete actions while an
   * inline edit is open.
   */
  public void disableControls() {

    disabledControls = true;

    BottomNavigationView bottomNavigation = findViewById(
        R.id.bottom_navigation);
    bottomNavigation.setVisibility(View.GONE);

    invalidateOptionsMenu();
  }

}
