/*
 * Shows the app's settings screen. In onCreate each control is loaded from a stored preference,
 * and it is loaded again in onNewIntent. Switches, checkboxes and the seek bar write changes back
 * through listeners under the public key constants declared here. Radio choices are stored by the
 * click handlers at the end. Some changes go beyond storage: the unit switch sends a units entry
 * to the application's accessory observers, the notifications switch turns PushMessagingService on
 * or off, and choosing the samsung TTS forces voice output to watch and slides that section away.
 * The bottom bar and menu open other screens.
 */
package com.selmeza.navigator.ui;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NavUtils;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.push.PushMessagingService;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Activity for application options and settings
 */

public class SettingsActivity extends AppCompatActivity {
    // controls "recalculate route on GPS deviation" option
    public static final String routeRecalcPreference = "routeRecalcPreference";
    // controls default maps zoom level
    public static final String zoomLevelPreference = "zoomLevelPreference";
    // controls default display unit type
    public static final String unitTypePreference = "unitTypePreference";
    // controls autostart on device power up
    public static final String autostartPreference = "autostartPreference";
    // controls if power saving notification allowed to be shown
    public static final String neverShowPowerSavingPreference = "neverShowPowerSavingPreference";
    // controls if we should send analytics data to remote hosts
    public static final String analyticsPreference = "analyticsPreference";
    // controls whether the user allows to send push-notifications to the watch
    public static final String notificationsPreference = "notificationsPreference";
    // controls which route type allow to be used as default instead of built-in
    public static final String routeTypePreference = "routeTypePreference";
    // ad url prefs storage key
    public static final String adUrlPreference = "adUrlPreference";
    // ad title prefs storage key
    public static final String adTitlePreference = "adTitlePreference";
    // last latitude prefs storage key
    public static final String lastLatPreference = "lastLatPreference";
    // last longitude prefs storage key
    public static final String lastLngPreference = "lastLngPreference";
    // controls voice output option
    public static final String voiceOutputPreference = "voiceOutputPreference";
    // last analytics report sent prefs storage key
    public static final String analReportSentPreference = "analReportSentPreference";
    // preference value to avoid toll roads
    public static final String avoidTollsPreference = "avoidTollsPreference";
    // preference value to avoid highways
    public static final String avoidHighwaysPreference = "avoidHighwaysPreference";
    // preference value to avoid ferries
    public static final String avoidFerriesPreference = "avoidFerriesPreference";
    // preference to use google/samsung TTS engine
    public static final String ttsTypePreference = "ttsTypePreference";
    // preference to lock or unlock north direction in maps
    public static final String northLockPreference = "northLockPreference";

    // locations history
    private Set<String> locationsHistory;
    /**
     * Control references are kept in fields so that onNewIntent can reset them after onCreate has
     * bound them. They are null until onCreate runs.
     */
    private SeekBar zoomLevelBar;
    private TextView zoomTextView;
    private CheckBox routeCheckBox;
    private SwitchCompat unitSwitch;
    private TextView unitText;
    private SwitchCompat northLockSwitch;
    private TextView northLockText;
    private SwitchCompat autostartSwitch;
    private TextView autostartText;
    private SwitchCompat analyticsSwitch;
    private TextView analyticsText;
    private SwitchCompat notificationsSwitch;
    private TextView notificationsText;
    private CheckBox avoidTollsCheckBox;
    private CheckBox avoidHighwaysCheckBox;
    private CheckBox avoidFerriesCheckBox;
    private RadioGroup defaultRouteType;
    private RadioGroup defaultTtsType;
    private RadioGroup defaultVoiceOutput;

    /**
     * Window features and bar flags are set before super.onCreate and setContentView, because
     * requestFeature must be called before any content is added. The content transition feature is
     * what lets the About screen open with a scene transition later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // enable content transitions and draw a black navigation bar
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // The window must draw system bar backgrounds for the black navigation bar color on the
        // next line to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // bottom navigation menu

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);

        // The settings entry is marked as current before the listener is attached, so this call
        // does not trigger any navigation.
        bottomNavigation.setSelectedItemId(R.id.bottom_menu_settings);

        // Each tab opens its activity with overridePendingTransition(0, 0), so the switch has no
        // animation. Returning false tells the bar not to show the tapped item as selected, which
        // keeps settings highlighted. An id that matches no branch, settings itself included, does
        // nothing.
        bottomNavigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (item.getItemId() == R.id.bottom_menu_my_routes) {
                    Intent i = new Intent();
                    i.setClass(SettingsActivity.this, RoutesActivity.class);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                } else if (item.getItemId() == R.id.bottom_menu_main) {
                    Intent i = new Intent();
                    i.setClass(SettingsActivity.this, MainActivity.class);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                } else if (item.getItemId() == R.id.bottom_menu_shop) {
                    Intent i = new Intent();
                    i.setClass(SettingsActivity.this, AddonsActivity.class);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                } else if (item.getItemId() == R.id.bottom_menu_help) {
                    // show help page
                    String helpString = getString(R.string.help_html);

                    Intent i = new Intent();
                    i.setClass(SettingsActivity.this, InfoActivity.class);
                    // The help page is passed as an HTML string resource in the content extra,
                    // with its title in a separate extra and no config extra.
                    i.putExtra(InfoActivity.infoContentIntent, helpString);
                    i.putExtra(InfoActivity.infoTitleIntent, getString(R.string.help_name));
                    startActivity(i);
                    overridePendingTransition(0, 0);
                }

                return false;
            }
        });

        // The default is true when nothing is stored. The value is set on the checkbox before the
        // listener is attached, so loading does not write the preference back.
        boolean isRouteRecalc = Utils.getBoolPreference(this, routeRecalcPreference, true);
        routeCheckBox = findViewById(R.id.route_recalc_checkbox);
        routeCheckBox.setChecked(isRouteRecalc);
        routeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.putBoolPreference(SettingsActivity.this, routeRecalcPreference, isChecked);
            }
        });

        // True means metric and false means imperial, with metric as the default. The label and
        // switch are set before the listener exists.
        boolean isMetric = Utils.getBoolPreference(this, unitTypePreference, true);
        unitText = findViewById(R.id.unit_text);
        unitText.setText(isMetric ? R.string.metric : R.string.imperial);
        unitSwitch = findViewById(R.id.unit_toggle);
        unitSwitch.setChecked(isMetric);
        unitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.putBoolPreference(SettingsActivity.this, unitTypePreference, isChecked);
                unitText.setText(isChecked ? R.string.metric : R.string.imperial);

                Navigator app = (Navigator) getApplication();

                // Observers are notified only when the application returns a non-null observer
                // collection. Otherwise the change is only stored.
                if (app.getAccessoryProviderServiceObserver() != null) {
                    // The value is read back from preferences rather than taken from isChecked, so
                    // observers receive what was just stored. For example, unchecking stores false
                    // and sends units=imperial.
                    boolean unit = Utils.getBoolPreference(SettingsActivity.this, unitTypePreference, true);
                    // Capacity 5 is only a sizing hint. The map holds the single units entry, and
                    // the same map instance is handed to every observer in turn.
                    Map<String, String> invalidateMap = new HashMap<>(5);
                    invalidateMap.put("units", unit ? "metric" : "imperial");

                    for (AccessoryProviderServiceObserver observer : app.getAccessoryProviderServiceObserver()) {
                        observer.onConfigChanged(invalidateMap);
                    }
                }
            }
        });

        // North lock is the only switch here that defaults to false. Its label shows enable or
        // disable to match.
        boolean isNorthLock = Utils.getBoolPreference(this, northLockPreference, false);

        northLockText = findViewById(R.id.north_text);
        northLockText.setText(isNorthLock ? R.string.enable : R.string.disable);

        northLockSwitch = findViewById(R.id.north_toggle);
        northLockSwitch.setChecked(isNorthLock);
        northLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.putBoolPreference(SettingsActivity.this, northLockPreference, isChecked);
                northLockText.setText(isChecked ? R.string.enable : R.string.disable);
            }
        });

        // Autostart defaults to true. The switch only stores the flag and updates its label.
        boolean isAutostart = Utils.getBoolPreference(this, autostartPreference, true);
        autostartText = findViewById(R.id.autostart_text);
        autostartText.setText(isAutostart ? R.string.enable : R.string.disable);
        autostartSwitch = findViewById(R.id.autostart_toggle);
        autostartSwitch.setChecked(isAutostart);
        autostartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.putBoolPreference(SettingsActivity.this, autostartPreference, isChecked);
                autostartText.setText(isChecked ? R.string.enable : R.string.disable);
            }
        });

        // The analytics switch shows the opt-in label for true and opt-off for false, and defaults
        // to true.
        boolean isGdpr = Utils.getBoolPreference(this, analyticsPreference, true);
        analyticsText = findViewById(R.id.gdpr_text);
        analyticsText.setText(isGdpr ? R.string.opt_in : R.string.opt_off);
        analyticsSwitch = findViewById(R.id.gdpr_toggle);
        analyticsSwitch.setChecked(isGdpr);
        analyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.putBoolPreference(SettingsActivity.this, analyticsPreference, isChecked);
                analyticsText.setText(isChecked ? R.string.opt_in : R.string.opt_off);
            }
        });

        boolean isNotifications = Utils.getBoolPreference(this, notificationsPreference, true);
        notificationsText = findViewById(R.id.notifications_text);
        notificationsText.setText(isNotifications ? R.string.enable : R.string.disable);
        notificationsSwitch = findViewById(R.id.notifications_toggle);
        notificationsSwitch.setChecked(isNotifications);

        // Notifications default to true. The push service is set from the stored flag every time
        // the screen is created, before the listener exists, so simply opening settings enables or
        // disables push to match the stored value.
        if (isNotifications) {
            PushMessagingService.enable();
        } else {
            PushMessagingService.disableAll();
        }

        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.putBoolPreference(SettingsActivity.this, notificationsPreference, isChecked);
                notificationsText.setText(isChecked ? R.string.enable : R.string.disable);

                // The flag is stored first and the push service switched after, so the stored
                // value and the service state change together.
                if (isChecked) {
                    PushMessagingService.enable();
                } else {
                    PushMessagingService.disableAll();
                }
            }
        });

        // The route group has no listener. Its selection is only restored from the stored string,
        // where compareTo equal to 0 means an exact match. Any value other than driving, cycling
        // or transit checks walking. New choices are stored by the route click handlers.
        String routeType = Utils.getStringPreference(this, routeTypePreference);
        defaultRouteType = findViewById(R.id.default_route_type);

        if (routeType.compareTo("driving") == 0) {
            defaultRouteType.check(R.id.route_driving);
        } else if (routeType.compareTo("cycling") == 0) {
            defaultRouteType.check(R.id.route_cycling);
        } else if (routeType.compareTo("transit") == 0) {
            defaultRouteType.check(R.id.route_transit);
        } else {
            defaultRouteType.check(R.id.route_walking);
        }

        // default voice output type

        String ttsType = Utils.getStringPreference(this, ttsTypePreference);
        defaultTtsType = findViewById(R.id.default_tts_type);

        // Only the exact string samsung selects the samsung engine; any other value shows google
        // as checked.
        if (ttsType.compareTo("samsung") == 0) {
            defaultTtsType.check(R.id.tts_samsung);
        } else {
            defaultTtsType.check(R.id.tts_google);
        }

        // Voice output defaults to watch when nothing is stored.
        String voiceOutput = Utils.getStringPreference(this, voiceOutputPreference, "watch");
        defaultVoiceOutput = findViewById(R.id.default_voice_output);

        // Whether the voice output section shows depends on the TTS type, not the voice setting.
        // With samsung, via_watch is checked and the section hidden, without writing the
        // preference. Otherwise both and phone select their buttons, and any other value, none
        // included, checks via_watch.
        if (ttsType.compareTo("samsung") == 0) {
            defaultVoiceOutput.check(R.id.via_watch);
            findViewById(R.id.voice_output).setVisibility(View.GONE);
        } else {
            if (voiceOutput.compareTo("both") == 0) {
                defaultVoiceOutput.check(R.id.via_both);
            } else if (voiceOutput.compareTo("phone") == 0) {
                defaultVoiceOutput.check(R.id.via_phone);
            } else {
                defaultVoiceOutput.check(R.id.via_watch);
            }

            findViewById(R.id.voice_output).setVisibility(View.VISIBLE);
        }

        // The seek bar uses non-negative progress, so the level is shifted by 2. A stored level of
        // -2 gives progress 0, and a level of 3 gives progress 5 and the text 3.0. The integer
        // level is shown with .0 appended.
        int zoomLevel = Utils.getIntPreference(this, zoomLevelPreference);
        zoomTextView = findViewById(R.id.zoom_text);
        zoomTextView.setText(String.valueOf(zoomLevel) + ".0");

        zoomLevelBar = findViewById(R.id.zoom_seek_bar);
        zoomLevelBar.setProgress(zoomLevel + 2); // level can be negative, seekbar progress is non-negative
        // The listener ignores fromUser, so every progress change is written back, including
        // programmatic ones from onNewIntent. For example, progress 7 stores level 5 and shows
        // 5.0. Progress is set before this listener is attached, so loading alone writes nothing.
        zoomLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // convert seekbar progress back to zoom level
                int lvl = progress - 2;
                // update preferences and textview
                Utils.putIntPreference(SettingsActivity.this, zoomLevelPreference, lvl);
                zoomTextView.setText(String.valueOf(lvl) + ".0");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The three avoid options default to false. Each checkbox writes only its own key, and
        // they share no state.
        boolean isAvoidTolls = Utils.getBoolPreference(this, avoidTollsPreference, false);
        avoidTollsCheckBox = findViewById(R.id.avoid_tolls);
        avoidTollsCheckBox.setChecked(isAvoidTolls);
        avoidTollsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.putBoolPreference(SettingsActivity.this, avoidTollsPreference, isChecked);
            }
        });

        boolean isAvoidHighways = Utils.getBoolPreference(this, avoidHighwaysPreference, false);
        avoidHighwaysCheckBox = findViewById(R.id.avoid_highways);
        avoidHighwaysCheckBox.setChecked(isAvoidHighways);
        avoidHighwaysCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.putBoolPreference(SettingsActivity.this, avoidHighwaysPreference, isChecked);
            }
        });

        boolean isAvoidFerries = Utils.getBoolPreference(this, avoidFerriesPreference, false);
        avoidFerriesCheckBox = findViewById(R.id.avoid_ferries);
        avoidFerriesCheckBox.setChecked(isAvoidFerries);
        avoidFerriesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.putBoolPreference(SettingsActivity.this, avoidFerriesPreference, isChecked);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each time the screen becomes visible, its class name is passed to
     * Navigator.setCurrentActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        Navigator.setCurrentActivity(SettingsActivity.class.getName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Passing zeros to overridePendingTransition while pausing suppresses the transition animation
     * when another activity covers this one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    /**
     * Inflates the settings menu, which provides the about item handled below. Returning true
     * shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    // catch action bar selection events and redirect them according to their ID values
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the about item and the home arrow are consumed here; every other id goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_settings_about:
                // The version starts empty, so if the package lookup fails the version line is
                // still built, with an empty version.
                String appVersion = "";

                // get about section text constant from resources
                String aboutString = getString(R.string.about_html);

                try {
                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The version name is formatted into the version_html resource and appended after
                // the about text, giving InfoActivity one HTML string.
                String versionString = String.format(getString(R.string.version_html), appVersion);

                Intent i = new Intent();
                i.setClass(this, InfoActivity.class);
                // The full config value is sent along with content and title, unlike the help page
                // from the bottom bar, which sends no config.
                i.putExtra(InfoActivity.infoConfigIntent, "full");
                i.putExtra(InfoActivity.infoContentIntent, aboutString + versionString);
                i.putExtra(InfoActivity.infoTitleIntent, getString(R.string.about_name));
                // The scene transition bundle relies on FEATURE_CONTENT_TRANSITIONS having been
                // requested in onCreate.
                startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                return true;

            case android.R.id.home:
                // Up navigation goes to this screen's declared parent activity. The back press
                // handler below does the same.
                NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    // redirect back presses to back button in top left corner
    @Override
    public void onBackPressed() {
        // Back does not simply finish this activity. It navigates up to the parent, exactly like
        // the toolbar home arrow.
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
    }

    // reload all settings controls from preferences when a new intent arrives
    @Override
    public void onNewIntent(Intent intent) {
        // This relies on onCreate having bound every control. setChecked and setProgress fire
        // their listeners when the state changes. So a stored value that differs from the one
        // shown is written back and, for units, sent again to accessory observers. Values that
        // already match trigger nothing.
        super.onNewIntent(intent);

        // recalculate zoom level
        int zoomLevel = Utils.getIntPreference(this, zoomLevelPreference);
        // Uses the same shift by 2 as onCreate, so a stored level of 0 sets progress 2.
        zoomLevelBar.setProgress(zoomLevel + 2);
        zoomTextView.setText(String.valueOf(zoomLevel) + ".0");

        // reselect route recalculate option
        boolean isRouteRecalc = Utils.getBoolPreference(this, routeRecalcPreference, true);
        routeCheckBox.setChecked(isRouteRecalc);

        // reselect unit
        boolean isMetric = Utils.getBoolPreference(this, unitTypePreference, true);
        unitSwitch.setChecked(isMetric);
        unitText.setText(isMetric ? R.string.metric : R.string.imperial);

        // reload north lock
        boolean isNorthLock = Utils.getBoolPreference(this, northLockPreference, false);
        northLockSwitch.setChecked(isNorthLock);
        northLockText.setText(isNorthLock ? R.string.enable : R.string.disable);

        // reselect autostart
        boolean isAutostart = Utils.getBoolPreference(this, autostartPreference, true);
        autostartSwitch.setChecked(isAutostart);
        autostartText.setText(isAutostart ? R.string.enable : R.string.disable);

        // reselect analytics
        boolean isGdpr = Utils.getBoolPreference(this, analyticsPreference, true);
        analyticsSwitch.setChecked(isGdpr);
        analyticsText.setText(isGdpr ? R.string.opt_in : R.string.opt_off);

        // reselect notifications
        boolean isNotifications = Utils.getBoolPreference(this, notificationsPreference, true);
        notificationsSwitch.setChecked(isNotifications);
        notificationsText.setText(isNotifications ? R.string.enable : R.string.disable);

        // The push service is set from the stored flag again, whether or not the switch itself
        // changed.
        if (isNotifications) {
            PushMessagingService.enable();
        } else {
            PushMessagingService.disableAll();
        }

        // reselect default route type

        String routeType = Utils.getStringPreference(this, routeTypePreference);

        if (routeType.compareTo("driving") == 0) {
            defaultRouteType.check(R.id.route_driving);
        } else if (routeType.compareTo("cycling") == 0) {
            defaultRouteType.check(R.id.route_cycling);
        } else if (routeType.compareTo("transit") == 0) {
            defaultRouteType.check(R.id.route_transit);
        } else {
            defaultRouteType.check(R.id.route_walking);
        }

        // reload default TTS type

        String ttsType = Utils.getStringPreference(this, ttsTypePreference);

        if (ttsType.compareTo("samsung") == 0) {
            defaultTtsType.check(R.id.tts_samsung);
        } else {
            defaultTtsType.check(R.id.tts_google);
        }

        // reload voice output

        String voiceOutput = Utils.getStringPreference(this, voiceOutputPreference, "watch");

        // Follows the same rule as onCreate: samsung forces via_watch and hides the section,
        // without storing watch.
        if (ttsType.compareTo("samsung") == 0) {
            defaultVoiceOutput.check(R.id.via_watch);
            findViewById(R.id.voice_output).setVisibility(View.GONE);
        } else {
            if (voiceOutput.compareTo("both") == 0) {
                defaultVoiceOutput.check(R.id.via_both);
            } else if (voiceOutput.compareTo("phone") == 0) {
                defaultVoiceOutput.check(R.id.via_phone);
            } else {
                defaultVoiceOutput.check(R.id.via_watch);
            }

            findViewById(R.id.voice_output).setVisibility(View.VISIBLE);
        }

        // reselect router options

        boolean isAvoidTolls = Utils.getBoolPreference(this, avoidTollsPreference, false);
        avoidTollsCheckBox.setChecked(isAvoidTolls);

        boolean isAvoidHighways = Utils.getBoolPreference(this, avoidHighwaysPreference, false);
        avoidHighwaysCheckBox.setChecked(isAvoidHighways);

        boolean isAvoidFerries = Utils.getBoolPreference(this, avoidFerriesPreference, false);
        avoidFerriesCheckBox.setChecked(isAvoidFerries);
    }

    // attempt to restore connection by toggling bluetooth off and on
    @SuppressWarnings("unused")
    public void onConnectionRefreshButtonClicked(View view) {
        // Bluetooth is turned off, the calling thread sleeps 100 ms, then Bluetooth is turned on.
        // An interrupted sleep is only printed, and the re-enable still runs.
        Utils.setBluetooth(false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Utils.setBluetooth(true);
    }

    /**
     * Clearing can be undone. The favourites set is copied into locationsHistory before it is
     * cleared, and the snackbar callback writes it back only when it reports success and the copy
     * is non-null. Each clear overwrites the field, so a callback restores whichever copy was
     * taken last.
     */
    @SuppressWarnings("unused")
    public void onClearHistoryButtonClicked(View view) {
        // save locations history
        locationsHistory = RemoteLocationSuggestionsProvider.getFavouriteLocations(this);

        // clear locations history
        RemoteLocationSuggestionsProvider.clearFavouritesLocation(this);

        Utils.showSnack(this, R.string.history_deleted, Snackbar.LENGTH_LONG, new Utils.SnackbarDismissListener() {
            @Override
            public void onSnackbarDismissed(boolean success) {
                // if undo clicked - restore previous locations history
                if (success) {
                    if (locationsHistory != null) {
                        RemoteLocationSuggestionsProvider.setFavouriteLocations(SettingsActivity.this, locationsHistory);
                    }
                }
            }

            @Override
            public void onSnackbarVisible() {
            }
        });
    }

    /**
     * Each route handler stores a fixed string matching the values checked when loading: walking,
     * cycling, driving or transit.
     */
    @SuppressWarnings("unused")
    public void onRouteWalkingButtonClicked(View view) {
        // update preferences
        Utils.putStringPreference(this, routeTypePreference, "walking");
    }

    @SuppressWarnings("unused")
    public void onRouteCyclingButtonClicked(View view) {
        // update preferences
        Utils.putStringPreference(this, routeTypePreference, "cycling");
    }

    @SuppressWarnings("unused")
    public void onRouteDrivingButtonClicked(View view) {
        // update preferences
        Utils.putStringPreference(this, routeTypePreference, "driving");
    }

    public void onRouteTransitButtonClicked(View view) {
        // update preferences
        Utils.putStringPreference(this, routeTypePreference, "transit");
    }

    /**
     * Choosing google stores the type and slides the voice output section in from the right. The
     * section is moved one width to the right, made visible, then animated to translation 0 over
     * 300 ms.
     */
    @SuppressWarnings("unused")
    public void onTtsGoogleButtonClicked(View v) {
        // update preferences
        Utils.putStringPreference(this, ttsTypePreference, "google");

        // show voice output setting
        final View view = findViewById(R.id.voice_output);

        view.setTranslationX(view.getWidth());
        view.setVisibility(View.VISIBLE);

        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // If the slide is cancelled, the section snaps to its final visible, unshifted state,
            // so it never stays partly off screen.
            @Override
            public void onAnimationCancel(Animator animation) {
                view.setVisibility(View.VISIBLE);
                view.setTranslationX(0);
            }
        };

        view.animate()
                .setDuration(300)
                .setStartDelay(0)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setListener(listener)
                .translationX(0);
    }

    /**
     * Choosing samsung stores the type, checks via_watch and stores watch. It then slides the
     * section out by its own width and hides it, matching the loading rule that samsung offers no
     * voice choice.
     */
    @SuppressWarnings("unused")
    public void onTtsSamsungButtonClicked(View v) {
        // update preferences
        Utils.putStringPreference(this, ttsTypePreference, "samsung");

        // force default voice output
        defaultVoiceOutput.check(R.id.via_watch);
        Utils.putStringPreference(this, voiceOutputPreference, "watch");

        // hide voice output section
        final View view = findViewById(R.id.voice_output);

        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // When the slide ends, the section is hidden and its translation reset to 0, so a
            // later google selection starts its slide from a known position. Cancel does the same.
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.setTranslationX(0);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                view.setVisibility(View.GONE);
                view.setTranslationX(0);
            }
        };

        // The shift is the view's current width, so the section moves exactly its own width to the
        // right.
        float shift = view.getWidth();

        view.animate()
                .setDuration(300)
                .setStartDelay(0)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setListener(listener)
                .translationX(shift);
    }

    /**
     * The voice handlers store watch, phone, both or none. The loading code does not match none,
     * so a stored none shows via_watch as checked.
     */
    @SuppressWarnings("unused")
    public void onVoiceViaWatchButtonClicked(View view) {
        Utils.putStringPreference(this, voiceOutputPreference, "watch");
    }

    @SuppressWarnings("unused")
    public void onVoiceViaPhoneButtonClicked(View view) {
        Utils.putStringPreference(this, voiceOutputPreference, "phone");
    }

    @SuppressWarnings("unused")
    public void onVoiceViaBothButtonClicked(View view) {
        Utils.putStringPreference(this, voiceOutputPreference, "both");
    }

    @SuppressWarnings("unused")
    public void onVoiceViaNoneButtonClicked(View view) {
        Utils.putStringPreference(this, voiceOutputPreference, "none");
    }
}
