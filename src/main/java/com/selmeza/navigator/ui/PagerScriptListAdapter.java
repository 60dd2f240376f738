/*
 * Feeds a ViewPager with one summary page followed by one page for each instruction step of a
 * chosen route variant. The constructor fixes the variant by routeIndex and caches its steps, so
 * page n (n ≥ 1) shows step n - 1, and getItem uses the same mapping. instantiateItem inflates
 * each page fresh, adds it to the container and returns it as its own key. That is why
 * isViewFromObject compares by identity and destroyItem just removes the view. The summary layout
 * and destination text differ for routes of type gpx, and transit steps are coloured and labelled
 * differently from other steps.
 */
package com.selmeza.navigator.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.selmeza.navigator.R;
import com.selmeza.navigator.location.RouteV2;

import java.util.List;

public class PagerScriptListAdapter extends PagerAdapter {
    /**
     * Steps of the chosen variant, captured when the adapter is built.
     */
    private List<RouteV2.Step> items;
    private Context context;
    private int routeIndex;
    private RouteV2 route;

    public PagerScriptListAdapter(Context context, RouteV2 route, int routeIndex) {
        this.context = context;
        this.routeIndex = routeIndex;
        this.route = route;
        this.items = route.getRouteVariant(routeIndex).getInstructions();
    }

    @Override
    public int getCount() {
        // One extra page holds the summary: 4 steps give 5 pages, and page 3 shows step 2.
        return items.size() + 1;
    }

    @Override
    public View instantiateItem(ViewGroup collection, int position) {
        View view;
        RouteV2.Step item;
        ImageView chevronRightView;
        LinearLayout secondaryContentView;
        int chevronVisibility;
        // Page 0 is the route summary, the following pages are the route steps.
        if (position == 0) {
             // gpx routes get their own summary layout, and they take the destination from the
             // route addresses instead of the address points.
             if (this.route.getRouteType().compareTo("gpx") == 0) {
                 view = LayoutInflater.from(context).inflate(R.layout.pager_script_gpx_first_item, collection, false);
             } else {
                 view = LayoutInflater.from(context).inflate(R.layout.pager_script_first_item, collection, false);
             }
            // On API 21 exactly, the background is swapped for a drawable. Other versions keep the
            // layout's background on this page, and step pages there are tinted instead.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                view.setBackgroundResource(R.drawable.rounded_top_rectangle_green);
            }
            // Only the first distance and duration entries are shown; missing or empty lists leave
            // the layout's own text.
            if (this.route.getRouteVariant(routeIndex).getDistances() != null &&
                    this.route.getRouteVariant(routeIndex).getDistances().size() > 0 &&
                    this.route.getRouteVariant(routeIndex).getDistances().get(0).text != null) {
                TextView distanceView = view.findViewById(R.id.distance_text);
                distanceView.setText(this.route.getRouteVariant(routeIndex).getDistances().get(0).text);
            }
            if (this.route.getRouteVariant(routeIndex).getDurations() != null &&
                    this.route.getRouteVariant(routeIndex).getDurations().size() > 0 &&
                    this.route.getRouteVariant(routeIndex).getDurations().get(0).text != null) {
                TextView durationView = view.findViewById(R.id.duration_text);
                durationView.setText("(" + this.route.getRouteVariant(routeIndex).getDurations().get(0).text + ")");
            }
            if (this.route.getRouteType().compareTo("gpx") == 0) {
                TextView destinationView = view.findViewById(R.id.destination_text);
                String addr;
                if (this.route != null && this.route.getRouteAddresses() != null &&
                        this.route.getRouteAddresses().size() > 0 &&  this.route.getRouteAddresses().get(0) != null) {
                    addr = this.route.getRouteAddresses().get(0);
                } else {
                    // Falls back to the unknown string when there is no first address.
                    addr = context.getString(R.string.unknown);
                }
                destinationView.setText(addr);
            } else {
                // The full adress.
                if (this.route != null && this.route.getAddressPoints() != null &&
                        this.route.getAddressPoints().length > 1 && this.route.getAddressPoints()[1] != null) {
                    // Index 1 of the address points supplies the destination text.
                    RouteV2.TextValue textValue = this.route.getAddressPoints()[1];

                    if (textValue != null) {
                        final TextView destinationView = view.findViewById(R.id.destination_text);
                        destinationView.setText(textValue.text);
                        // A TextView only runs a marquee while it is selected, so selection is set
                        // one second after the page is built.
                        destinationView.postDelayed(new Runnable() {
                            public void run() {
                                destinationView.setSelected(true);
                            }
                        }, 1000);
                    }
                }
            }
        } else {
            item = items.get(position - 1);
            view = LayoutInflater.from(collection.getContext()).inflate(R.layout.pager_script_item, collection, false);
            // The tag stores the step index, not the page position.
            view.setTag(position - 1);
            TextView distance = view.findViewById(R.id.distance_text);
            if (item.distance != null) {
                distance.setText(item.distance);
            }
            TextView duration = view.findViewById(R.id.duration_text);
            if (item.duration != null) {
                duration.setText(item.duration);
            }
            TextView maneuver = view.findViewById(R.id.maneuver_text);
            if (item.instruction != null) {
                // Each div becomes a line break plus a span, so Html.fromHtml shows its text on a
                // new line. For example, Turn left<div>Toll road</div> becomes Turn
                // left<br><span>Toll road</span>.
                String mnvString = item.instruction;
                // Подготовим строки для форматированного вывода.
                mnvString = mnvString.replace("<div", "<br><span");
                mnvString = mnvString.replace("div>", "span>");
                // Transit steps with a known line name get that name in bold brackets ahead of the
                // instruction.
                if (item.mode != null && item.mode.compareTo("transit") == 0 && item.transit != null && item.transit.lineName != null) {
                    maneuver.setText(Html.fromHtml("<b>(" + item.transit.lineName + ")</b>  " + mnvString));
                } else {
                    maneuver.setText(Html.fromHtml(mnvString));
                }
            }
            ImageView icon = view.findViewById(R.id.maneuver_icon);
            // The icon comes from the step's maneuver name, with the unknown drawable as the
            // fallback.
            int imgResource = maneuverTextToIconId(item.maneuver);
            if (imgResource > 0) {
               icon.setImageResource(imgResource);
            }
            // Transit steps use the secondary colour, or the orange drawable on API 21; all other
            // steps use the accent colour, or the green drawable.
            if (item.mode != null && item.mode.compareTo("transit") == 0) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    view.setBackgroundResource(R.drawable.rounded_top_rectangle_orange);
                } else {
                    view.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.navigator_secondary_color)));
                }
            } else {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    view.setBackgroundResource(R.drawable.rounded_top_rectangle_green);
                } else {
                    view.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.navigator_accent_color)));
                }
            }
            // Директива, указывающая на необходимость
            // отобразить/скрыть иконку шеврона направо.
            chevronVisibility = View.VISIBLE;
            chevronRightView = view.findViewById(R.id.chevron_right);
            secondaryContentView = view.findViewById(R.id.secondary_content);
            // Избавимся от вертикального центрирования, если это последний элемент.
            if (position == items.size()) {
                secondaryContentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 100));
                maneuver.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimensionPixelSize(R.dimen.pager_script_title_text_size));
                // Установим жирное начертание шрифта
                maneuver.setTypeface(maneuver.getTypeface(), Typeface.BOLD);
                chevronVisibility = View.GONE;
            } else {
                secondaryContentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 4));
                maneuver.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimensionPixelSize(R.dimen.pager_script_text_size));
                // Обнулим жирное начертание шрифта
                maneuver.setTypeface(maneuver.getTypeface(), Typeface.NORMAL);
                chevronVisibility = View.VISIBLE;
            }
            chevronRightView.setVisibility(chevronVisibility);
        }
        // The page has to be added to the container here, and the same view is returned as the
        // page key.
        collection.addView(view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Pages are views themselves, so removing the key removes the page.
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returns null for the summary page and for positions past the last step; otherwise returns
     * the step shown on that page.
     */
    public RouteV2.Step getItem(int position) {
        if (position == 0) {
            return null;
        }
        int stepIndex = position - 1;
        if (stepIndex < 0 || stepIndex >= items.size()) {
            return null;
        }
        return items.get(stepIndex);
    }

    private int maneuverTextToIconId(String maneuverText) {
        if (maneuverText == null) {
            return R.drawable.unknown;
        }
        String iconResourceName;

        // Maneuver names map to drawable names with dashes turned into underscores; for example,
        // turn-left looks up drawable turn_left. getIdentifier gives 0 when no such drawable
        // exists, which falls back to the unknown drawable.
        iconResourceName = maneuverText.replace("-", "_");
        int resId = context.getResources().getIdentifier(iconResourceName,
                "drawable", context.getPackageName());
        if (resId > 0) {
            return resId;
        }
        return R.drawable.unknown;
    }
}
