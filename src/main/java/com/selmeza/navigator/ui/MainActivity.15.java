package com.selmeza.navigator.ui;

import android.animation.Animator;
import android.app.SearchManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selmeza.navigator.R;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import org.apache.log4j.Logger;

/**
 * Main screen that holds the route search fields (start, up to three waypoints, end) and their map
 * markers. Enum names of SearchFor double as the views' tags and as the "mode" strings passed to
 * setQuery.
 */
public class MainActivity extends AppCompatActivity implements
        LocationServiceObserver,
        MainActivityObserver,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Applied to the search bar background when the view loses focus, so the drawable drops back
     * to its default state.
     */
    private static final int[] EMPTY_STATE_SET = {};

    /**
     * Each search view's tag must be exactly one of these names: the voice button handler calls
     * SearchFor.valueOf on the tag, which throws on any other string or on null.
     */
    private enum SearchFor {
        startPoint,
        wayPoint1,
        wayPoint2,
        wayPoint3,
        endPoint
    }

    private Typeface robotoLightTypeface;
    private SearchManager searchManager;
    private Logger log;
    private SearchFor searchFor;
    private LocationService locationService;
    private CustomSearchView focusedSearchView;
    private CustomSearchView fromSearchView;
    private CustomSearchView toSearchView;
    private CustomSearchView wayPoint1SearchView;
    private CustomSearchView wayPoint2SearchView;
    private CustomSearchView wayPoint3SearchView;
    private Marker startMarker;
    private Marker endMarker;
    private Marker waypoint1Marker;
    private Marker waypoint2Marker;
    private Marker waypoint3Marker;
    private View focusableAnchor;
    private boolean hideHint;

    /**
     * Framework ids such as search_bar are not exposed through android.R, so they are looked up by
     * name. getIdentifier returns 0 when the name does not exist, hence the > 0 checks here and
     * below.
     */
    private void updateFocusedState(View view) {
        boolean hasFocus = view.hasFocus();
        int[] stateSet = hasFocus ? FOCUSED_STATE_SET : EMPTY_STATE_SET;

        log.info("updateFocusedState for: " + view.getTag() + ", focused: " + hasFocus);

        int searchBarIdentifier = getResources().getIdentifier("android:id/search_bar", null, null);
        if (searchBarIdentifier > 0) {
            LinearLayout searchBar = (LinearLayout) view.findViewById(searchBarIdentifier);
            if (searchBar != null) {
                Drawable background = searchBar.getBackground();
                if (background != null) {
                    // Sets the drawable state by hand so the bar's background shows focused or
                    // unfocused to match view.hasFocus().
                    background.setState(stateSet);
                }
                searchBar.invalidate();
            }
        }
    }

    /**
     * position must lie between 0 and the current text length, because EditText.setSelection
     * throws IndexOutOfBoundsException outside that range.
     */
    private void setCursorPosition(CustomSearchView view, int position) {
        int editTextIdentifier = getResources().getIdentifier("android:id/search_src_text", null, null);
        if (editTextIdentifier > 0) {
            AutoCompleteTextView editText = (AutoCompleteTextView) view.findViewById(editTextIdentifier);
            if (editText != null) {
                editText.setSelection(position);
            }
        }
    }

    /**
     * Swaps start with end, and the first visible waypoint with the last visible one, animating
     * each field that moves. A side only moves when it has both a marker and a non-empty address;
     * if its counterpart lacks either, the counterpart's text is cleared after the move.
     */
    private void swapPoints(final boolean executeFindRoute) {
        final String startAddr;
        final String endAddr;
        final LatLng startLatLng;
        final LatLng endLatLng;
        // Used as a counter of running swap animations. Every push happens synchronously in this
        // call, before any animation can end, and each finished animation pops once. The one that
        // empties the stack runs findRoute when executeFindRoute is set. If nothing was pushed,
        // findRoute is not called at all.
        final Stack<Boolean> animationsStack = new Stack<>();

        if (startMarker != null) {
            startAddr = fromSearchView.getQuery().toString();
            startLatLng = startMarker.getPosition();
        }
        else {
            startAddr = null;
            startLatLng = null;
        }

        if (endMarker != null) {
            endAddr = toSearchView.getQuery().toString();
            endLatLng = endMarker.getPosition();
        }
        else {
            endAddr = null;
            endLatLng = null;
        }

        if (endLatLng != null && !TextUtils.isEmpty(endAddr)) {
            animationsStack.push(true);
            // From slides down by +1 and to slides up by -1, so the texts look as if they trade
            // places. The new query is set at the far point and the field then returns to 0.
            animateSearchView(fromSearchView, 1, new SearchViewAnimationObserver() {
                @Override
                public void onAnimationFinished() {
                    setQuery(endAddr, endLatLng, SearchFor.startPoint.name());
                    if (startLatLng == null || TextUtils.isEmpty(startAddr)) {
                        // Only end had a location, so after it moves to start the end field is
                        // cleared rather than left holding the same address.
                        toSearchView.setQuery("", false);
                    }
                    animateSearchView(fromSearchView, 0, new SearchViewAnimationObserver() {
                        @Override
                        public void onAnimationFinished() {
                            if (animationsStack.size() > 0) {
                                animationsStack.pop();
                            }
                            log.info("Animation #1 finished: " + animationsStack.size());
                            if (animationsStack.size() == 0) {
                                if (executeFindRoute) {
                                    findRoute();
                                    focusableAnchor.requestFocus();
                                }
                            }
                        }
                    });
                }
            });
        }

        if (startLatLng != null && !TextUtils.isEmpty(startAddr)) {
            animationsStack.push(true);
            animateSearchView(toSearchView, -1, new SearchViewAnimationObserver() {
                @Override
                public void onAnimationFinished() {
                    setQuery(startAddr, startLatLng, SearchFor.endPoint.name());
                    if (endLatLng == null || TextUtils.isEmpty(endAddr)) {
                        fromSearchView.setQuery("", false);
                    }
                    animateSearchView(toSearchView, 0, new SearchViewAnimationObserver() {
                        @Override
                        public void onAnimationFinished() {
                            if (animationsStack.size() > 0) {
                                animationsStack.pop();
                            }
                            log.info("Animation #2 finished: " + animationsStack.size());
                            if (animationsStack.size() == 0) {
                                if (executeFindRoute) {
                                    findRoute();
                                    focusableAnchor.requestFocus();
                                }
                            }
                        }
                    });
                }
            });
        }

        // Only visible waypoint fields take part, in the order 1, 2, 3. A visible field may have
        // no marker yet, which gives a null LatLng.
        List<Pair<CustomSearchView, Marker>> waypoints = new ArrayList<>();

        if (wayPoint1SearchView.getVisibility() == View.VISIBLE) {
            waypoints.add(Pair.create(wayPoint1SearchView, waypoint1Marker));
        }
        if (wayPoint2SearchView.getVisibility() == View.VISIBLE) {
            waypoints.add(Pair.create(wayPoint2SearchView, waypoint2Marker));
        }
        if (wayPoint3SearchView.getVisibility() == View.VISIBLE) {
            waypoints.add(Pair.create(wayPoint3SearchView, waypoint3Marker));
        }
        // The first and last visible waypoints are swapped, and a middle one, when three are
        // visible, keeps its place. With fewer than two visible there is nothing to swap.
        if (waypoints.size() >= 2) {
            final Pair<CustomSearchView, Marker> from = waypoints.get(0);
            // The tag doubles as the SearchFor mode, so the address lands in the same slot the
            // field already represents.
            final String fromSearchForMode = (String) from.first.getTag();
            final String fromAddr = from.first.getQuery().toString();
            final LatLng fromLatLng = (from.second != null) ? from.second.getPosition() : null;
            final Pair<CustomSearchView, Marker> to = waypoints.get(waypoints.size() - 1);
            final String toSearchForMode = (String) to.first.getTag();
            final String toAddr = to.first.getQuery().toString();
            final LatLng toLatLng = (to.second != null) ? to.second.getPosition() : null;
            if (toLatLng != null && !TextUtils.isEmpty(toAddr)) {
                animationsStack.push(true);
                animateSearchView(from.first, 1, new SearchViewAnimationObserver() {
                    @Override
                    public void onAnimationFinished() {
                        setQuery(toAddr, toLatLng, fromSearchForMode);
                        if (fromLatLng == null || TextUtils.isEmpty(fromAddr)) {
                            to.first.setQuery("", false);
                        }
                        animateSearchView(from.first, 0, new SearchViewAnimationObserver() {
                            @Override
                            public void onAnimationFinished() {
                                if (animationsStack.size() > 0) {
                                    animationsStack.pop();
                                }
                                log.info("Animation #3 finished: " + animationsStack.size());
                                if (animationsStack.size() == 0) {
                                    if (executeFindRoute) {
                                        findRoute();
                                        focusableAnchor.requestFocus();
                                    }
                                }
                            }
                        });
                    }
                });
            }
            if (fromLatLng != null && !TextUtils.isEmpty(fromAddr)) {
                animationsStack.push(true);
                animateSearchView(to.first, -1, new SearchViewAnimationObserver() {
                    @Override
                    public void onAnimationFinished() {
                        setQuery(fromAddr, fromLatLng, toSearchForMode);
                        if (toLatLng == null || TextUtils.isEmpty(toAddr)) {
                            from.first.setQuery("", false);
                        }
                        animateSearchView(to.first, 0, new SearchViewAnimationObserver() {
                            @Override
                            public void onAnimationFinished() {
                                if (animationsStack.size() > 0) {
                                    animationsStack.pop();
                                }
                                log.info("Animation #4 finished: " + animationsStack.size());
                                if (animationsStack.size() == 0) {
                                    if (executeFindRoute) {
                                        findRoute();
                                        focusableAnchor.requestFocus();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }

        if (startLatLng != null && endLatLng != null && !TextUtils.isEmpty(startAddr)) {
            TextUtils.isEmpty(endAddr);
        }
    }

    /**
     * Does nothing unless query, latLng and mode are all non-null. The address and mode travel as
     * Location extras, for example mode "endPoint", and "notmove" is set to true.
     */
    private void setQuery(String query, LatLng latLng, String mode) {
        if (query != null && latLng != null && mode != null) {
            Bundle extras = new Bundle();
            extras.putString("address", query);
            extras.putString("mode", mode);
            extras.putBoolean("notmove", true);
            Location location = new Location("Navigator");
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
            location.setExtras(extras);
            onLocationReceivingFinished(location, null);
        }
    }

    /**
     * direction is -1, 0 or 1, measured in units of twice the text size. With a 16 px text size, 1
     * moves the text to +32 px, -1 to -32 px, and 0 brings it back.
     */
    private void animateSearchView(CustomSearchView view, int direction, SearchViewAnimationObserver observer) {
        int editTextIdentifier = getResources().getIdentifier("android:id/search_src_text", null, null);
        if (editTextIdentifier > 0) {
            AutoCompleteTextView editText = (AutoCompleteTextView) view.findViewById(editTextIdentifier);
            if (editText != null) {
                float textSize = editText.getTextSize();
                Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // observer is called only from onAnimationEnd; onAnimationCancel just
                        // resets the translation.
                        if (observer != null) {
                            observer.onAnimationFinished();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        editText.setTranslationY(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                };
                // Each call replaces the listener on the text field's animator, so the inner call
                // to return the field to 0 swaps out the outer one's listener.
                editText.animate().setDuration(50).setStartDelay(0)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .setListener(animatorListener)
                        .translationY(direction * textSize * 2);
            }
        }
    }

    private void styleSearchView(final CustomSearchView searchView, final boolean searchViewWithCloseButton) {
        log.info("styleSearchView");
        searchView.setSuggestionsAdapter(new SuggestionsAdapter(this, searchView, searchManager.getSearchableInfo(getComponentName())));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);

        // Это для скрытия виртуальной клавиатуры
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Собственно дизайн
        int identifier = getResources().getIdentifier("android:id/search_bar", null, null);
        if (identifier > 0) {
            LinearLayout searchBar = (LinearLayout) searchView.findViewById(identifier);
            if (searchBar != null) {
                searchBar.setBackgroundResource(R.drawable.textfield_search_material);
            }
        }
        identifier = getResources().getIdentifier("android:id/search_close_btn", null, null);
        if (identifier > 0) {
            ImageView closeButton = (ImageView) searchView.findViewById(identifier);
        }
        int searchIconIdentifier = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        if (searchIconIdentifier > 0) {
            final ImageView searchIcon = (ImageView) searchView.findViewById(searchIconIdentifier);
            if (searchIcon != null) {
                // With a close button, the search icon becomes a dismiss control. The view slides
                // right by its own width while fading out over 300 ms.
                if (searchViewWithCloseButton) {
                    searchIcon.setImageResource(R.drawable.ic_action_cancel2);
                    searchIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // End and cancel do the same reset, so the view always ends up
                                    // hidden, at its original position, fully opaque and with an
                                    // empty query. That way it reappears correctly when made
                                    // visible again.
                                    searchView.setVisibility(View.GONE);
                                    searchView.setTranslationX(0);
                                    searchView.setAlpha(1.0f);
                                    searchView.setQuery("", false);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    searchView.setVisibility(View.GONE);
                                    searchView.setTranslationX(0);
                                    searchView.setAlpha(1.0f);
                                    searchView.setQuery("", false);
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            };

                            float translateXStop = searchView.getWidth();
                            searchView.animate().setDuration(300).setStartDelay(0)
                                    .setInterpolator(new FastOutSlowInInterpolator())
                                    .setListener(animatorListener)
                                    .translationX(translateXStop)
                                    .alpha(0.0f);
                        }
                    });
                } else {
                    // A 0×0 size hides the icon without removing it from the layout.
                    searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
            }
        }
        identifier = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        if (searchIconIdentifier > 0) {
            View searchPlate = searchView.findViewById(identifier);
            if (searchPlate != null) {
                searchPlate.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        }
        identifier = searchView.getContext().getResources().getIdentifier("android:id/submit_area", null, null);
        if (identifier > 0) {
            ImageView mapButton = (ImageView) getLayoutInflater().inflate(R.layout.search_view_map, null, false);
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records this field as focusedSearchView before opening the map.
                    searchView.requestFocus();
                    focusedSearchView = searchView;
                    openMapView();
                }
            });
            LinearLayout mapButtonContainer = (LinearLayout) searchView.findViewById(identifier);
            if (mapButtonContainer != null) {
                mapButtonContainer.addView(mapButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mapButtonContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        }
        identifier = getResources().getIdentifier("android:id/search_voice_btn", null, null);
        if (identifier > 0) {
            ImageView voiceSearetagton = (ImageView) searchView.findViewById(identifier);
            if (voiceSearetagton != null) {
                voiceSearetagton.setImageResource(R.drawable.ic_action_voice);
                // Reads the superclass's private mOnClickListener so the voice button can run
                // extra steps before the listener it already had. This assumes CustomSearchView
                // directly extends the class that declares the field. If the field is not found,
                // the button keeps its original listener.
                Field mOnClickListener = null;
                try {
                    mOnClickListener = searchView.getClass().getSuperclass().getDeclaredField("mOnClickListener");
                    mOnClickListener.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                if (mOnClickListener != null) {
                    View.OnClickListener onClickListener = null;
                    try {
                        onClickListener = (View.OnClickListener) mOnClickListener.get(searchView);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // May be null if reading the field failed. The wrapper then still updates
                    // focus and searchFor, but does not delegate.
                    final View.OnClickListener ocl = onClickListener;
                    voiceSearetagton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideHint = true;
                            searchView.requestFocus();
                            focusedSearchView = searchView;
                            // searchFor is set from the tag before delegating, so it is already in
                            // place when the voice button's original listener runs.
                            String searchForName = (String) focusedSearchView.getTag();
                            searchFor = SearchFor.valueOf(searchForName);
                            if (ocl != null) {
                                ocl.onClick(v);
                            }
                        }
                    });
                }
            }
        }
        identifier = getResources().getIdentifier("android:id/search_src_text", null, null);
        if (identifier > 0) {
            final AutoCompleteTextView editText = (AutoCompleteTextView) searchView.findViewById(identifier);
            if (editText != null) {
                // The window token is read once, when styleSearchView runs, not when the search
                // action fires.
                final IBinder token = editText.getWindowToken();

                editText.setTextColor(getResources().getColor(android.R.color.black));
                editText.setDropDownAnchor(R.id.top_scroll_container);
                // -1 equals MATCH_PARENT. The layout listener below overwrites this width once the
                // anchor is laid out.
                editText.setDropDownWidth(-1);
                editText.setDropDownVerticalOffset(0);
                editText.setDropDownHorizontalOffset(0);
                editText.setTypeface(robotoLightTypeface);

                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the IME search action is consumed. Other actions return false and
                        // keep their default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            inputMethodManager.hideSoftInputFromWindow(token, 0);
                            // The keyboard is hidden even when no location service is bound or no
                            // current location is returned. In those cases no nearby search is
                            // made.
                            if (locationService != null) {
                                locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
                                    @Override
                                    public void onCurrentLocationReceived(Location location) {
                                        if (location != null) {
                                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                            locationService.getPlacesNearby(latLng, v.getText().toString());
                                        }
                                    }
                                });
                            }
                            return true;
                        }
                        return false;
                    }
                });
                final View dropDownAnchor = findViewById(R.id.anchor_dropdown);
                dropDownAnchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int[] screenPositionCoordinates = new int[2];
                        dropDownAnchor.getLocationOnScreen(screenPositionCoordinates);
                        // Runs on every layout change of the anchor. For example, with the anchor
                        // at x = 24 and a horizontal offset of 0, a 1080 px wide display gives a
                        // width of 1080 − 48 = 1032.
                        int offset = screenPositionCoordinates[0] + editText.getDropDownHorizontalOffset();

                        // Dropdown spans the display width minus the anchor's offset on both sides
                        Rect view1Display = new Rect();
                        getWindowManager().getDefaultDisplay().getRectSize(view1Display);
                        editText.setDropDownWidth(view1Display.width() - offset * 2);
                    }
                });
            }
        }
        // Forces the superclass's private mVoiceButtonEnabled flag to true. If the lookup or the
        // write fails, the flag keeps its value and only a stack trace is printed.
        Field mVoiceButtonEnabled = null;
        try {
            mVoiceButtonEnabled = searchView.getClass().getSuperclass().getDeclaredField("mVoiceButtonEnabled");
            mVoiceButtonEnabled.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (mVoiceButtonEnabled != null) {
            try {
                mVoiceButtonEnabled.set(searchView, true);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once the text field's translation animation ends.
     */
    public interface SearchViewAnimationObserver {
        void onAnimationFinished();
    }
}
