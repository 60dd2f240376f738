/*
 * Turns a list of (distance, place details) pairs into list rows, each showing an icon, name, HTML
 * address, formatted distance, five rating stars and an open/closed label. getView reuses recycled
 * rows and reads two pieces of shared state: the current item list and the selected position.
 * setItems and setItemSelected replace that state and ask the list to redraw through
 * notifyDataSetChanged. formatDistance reads the unit preference on every call, so a changed
 * setting shows on the next redraw. The public static icon and star helpers use only their
 * arguments, not adapter state.
 */
package com.selmeza.navigator.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;

import java.text.NumberFormat;
import java.util.List;

public class PlacesListAdapter extends ArrayAdapter<Pair<Float, LocationService.PlaceDetails>> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * getCount, getItem and getView read this reference rather than the ArrayAdapter's own list;
     * setItems swaps only this field, so the superclass keeps the list given to the constructor.
     */
    private List<Pair<Float, LocationService.PlaceDetails>> items;
    private NumberFormat numberFormat;
    /**
     * Position of the highlighted row, or -1 when no row is highlighted.
     */
    private int selectedItemNumber = -1;

    public PlacesListAdapter(Context context, List<Pair<Float, LocationService.PlaceDetails>> items) {
        super(context, R.layout.place_item, items);
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        numberFormat = NumberFormat.getInstance();
        // At most one decimal place, used for the mid-range km and mile values in formatDistance,
        // e.g. 2345 m becomes "2.3 km" (the decimal separator follows the default locale).
        numberFormat.setMaximumFractionDigits(1);
    }

    public final int getCount() {
        return items.size();
    }

    public final Pair<Float, LocationService.PlaceDetails> getItem(int position) {
        return items.get(position);
    }

    public final long getItemId(int position) {
        // The id is just the position, so ids are not stable after setItems replaces the list.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Reuses a recycled row when one is offered, so every field below must be set again or it
        // keeps the previous item's content.
        if (convertView == null) view = inflater.inflate(R.layout.place_item, parent, false);
        else view = convertView;
        Pair<Float, LocationService.PlaceDetails> item = items.get(position);
        ImageView placeIconView = view.findViewById(R.id.place_icon);
        // Returns 0 only for a null or empty type string; otherwise it is a bundled drawable id,
        // or the place_unknown id when no type matches.
        int placeIcon = placeToIcon(getContext(), item.second.type);
        // No icon unless one is found below.
        placeIconView.setImageDrawable(null);
        if (placeIcon > 0) placeIconView.setImageResource(placeIcon);
        else if (item.second.extra != null) {
            // Without a bundled icon, the first field of extra may hold a Base64-encoded image
            String[] extra = item.second.extra.split(",");
            // If decoding throws, the error is printed and the row is drawn without an icon; if
            // the bytes are not an image, a null bitmap leaves the icon empty.
            if (extra != null && extra.length > 0) {
                try {
                    byte[] data = Base64.decode(extra[0].getBytes(), Base64.DEFAULT);
                    placeIconView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        TextView placeNameView = view.findViewById(R.id.place_name);
        placeNameView.setText(item.second.name);
        TextView placeAddressView = view.findViewById(R.id.place_address);
        // The address is parsed as HTML, so tags and entities in it are rendered, not shown
        // literally.
        placeAddressView.setText(Html.fromHtml(item.second.address));
        TextView placeDistanceView = view.findViewById(R.id.place_distance);
        // item.first is treated as metres; -1 gives empty text.
        placeDistanceView.setText(formatDistance(item.first));
        ImageView ratingStar1 = view.findViewById(R.id.rating_star_1);
        ImageView ratingStar2 = view.findViewById(R.id.rating_star_2);
        ImageView ratingStar3 = view.findViewById(R.id.rating_star_3);
        ImageView ratingStar4 = view.findViewById(R.id.rating_star_4);
        ImageView ratingStar5 = view.findViewById(R.id.rating_star_5);
        setRatingStars(ratingStar1, ratingStar2, ratingStar3, ratingStar4, ratingStar5,
                item.second.rating);
        TextView openedView = view.findViewById(R.id.place_opened);
        // opened is three-state: 1 means open, 0 closed, and any other value shows a blank so a
        // recycled row drops its old label.
        if (item.second.opened == 1)
            openedView.setText(R.string.now_opened);
        else if (item.second.opened == 0)
            openedView.setText(R.string.now_closed);
        else
            openedView.setText(" ");
        // Each branch sets every colour and alpha, so a recycled row never keeps the styling of
        // the other state.
        if (selectedItemNumber == position) {
            view.setBackgroundColor(context.getResources().getColor(R.color.navigator_color));
            placeNameView.setTextColor(context.getResources().getColor(android.R.color.white));
            placeAddressView.setTextColor(context.getResources().getColor(android.R.color.white));
            placeDistanceView.setTextColor(context.getResources().getColor(android.R.color.white));
            openedView.setTextColor(context.getResources().getColor(android.R.color.white));
            placeIconView.setColorFilter(Color.WHITE);
            placeIconView.setAlpha(1.0f);
            ratingStar1.setColorFilter(Color.WHITE);
            ratingStar1.setAlpha(1.0f);
            ratingStar2.setColorFilter(Color.WHITE);
            ratingStar2.setAlpha(1.0f);
            ratingStar3.setColorFilter(Color.WHITE);
            ratingStar3.setAlpha(1.0f);
            ratingStar4.setColorFilter(Color.WHITE);
            ratingStar4.setAlpha(1.0f);
            ratingStar5.setColorFilter(Color.WHITE);
            ratingStar5.setAlpha(1.0f);
            // Rows with extra data are restyled after the selection colours, so their background
            // wins; a transparent filter leaves the icon in its own colours, since the filter's
            // source-atop blend has nothing to draw.
            if (item.second.extra != null) {
                view.setBackgroundColor(context.getResources().getColor(R.color.ad_background_item_color));
                placeNameView.setTextColor(context.getResources().getColor(android.R.color.white));
                placeAddressView.setTextColor(context.getResources().getColor(android.R.color.white));
                placeIconView.setColorFilter(Color.TRANSPARENT);
                placeIconView.setAlpha(1.0f);
            }
        } else {
            // Unselected rows get grey secondary text and a black tint at 0.8 alpha on the icon
            // and stars.
            view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            placeNameView.setTextColor(context.getResources().getColor(R.color.navigator_text_color));
            placeAddressView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            placeDistanceView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            openedView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            placeIconView.setColorFilter(Color.BLACK);
            placeIconView.setAlpha(0.8f);
            ratingStar1.setColorFilter(Color.BLACK);
            ratingStar1.setAlpha(0.8f);
            ratingStar2.setColorFilter(Color.BLACK);
            ratingStar2.setAlpha(0.8f);
            ratingStar3.setColorFilter(Color.BLACK);
            ratingStar3.setAlpha(0.8f);
            ratingStar4.setColorFilter(Color.BLACK);
            ratingStar4.setAlpha(0.8f);
            ratingStar5.setColorFilter(Color.BLACK);
            ratingStar5.setAlpha(0.8f);
            // The same override as in the selected branch, so selected and unselected rows with
            // extra data differ only in distance, label and star styling.
            if (item.second.extra != null) {
                view.setBackgroundColor(context.getResources().getColor(R.color.ad_background_item_color));
                placeNameView.setTextColor(context.getResources().getColor(android.R.color.white));
                placeAddressView.setTextColor(context.getResources().getColor(android.R.color.white));
                placeIconView.setColorFilter(Color.TRANSPARENT);
                placeIconView.setAlpha(1.0f);
            }
        }
        return view;
    }

    /**
     * Replaces the displayed list and redraws; selectedItemNumber is kept, so it may point past
     * the new list's end.
     */
    public void setItems(List<Pair<Float, LocationService.PlaceDetails>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Positions outside the list are ignored, except -1. -1 clears the selection but does not call
     * notifyDataSetChanged, so the old highlight stays until something else redraws the list.
     */
    public void setItemSelected(int position) {
        if (position >= 0 && position < items.size()) {
            selectedItemNumber = position;
            notifyDataSetChanged();
        } else if (position == -1) selectedItemNumber = -1;
    }

    private String formatDistance(float distance) {
        // Missing preference defaults to true, i.e. metric.
        boolean isMetric = Utils.getBoolPreference(getContext(), SettingsActivity.unitTypePreference, true);
        String formatValue = "";
        if (isMetric) {
            if (distance == -1) return formatValue;
            // Below 1 km the metres are truncated, e.g. 850.7 gives "850 m"; up to 10 km one
            // decimal, e.g. 2345 gives "2.3 km"; above that whole km rounded, e.g. 12600 gives "13
            // km".
            if (distance < 1000)
                formatValue = String.valueOf((int) distance) + " m";
            else if (distance < 10000)
                formatValue = numberFormat.format(distance / 1000f) + " km";
            else
                formatValue = String.valueOf(Math.round(distance / 1000f)) + " km";
        } else {
            if (distance == -1) return formatValue;
            // Metres to feet. 26400 ft is 5 miles, the switch to whole miles. For example 200 m is
            // 656.2 ft, giving "656 ft"; 500 m is 1640.4 ft, times 0.000189 gives "0.3 mi"; 10000
            // m is 32808 ft, rounded to "6 mi".
            distance *= 3.28084f;
            if (distance < 1000)
                formatValue = String.valueOf((int) distance) + " ft";
            else if (distance < 26400)
                formatValue = numberFormat.format(distance * 0.00018939393f) + " mi";
            else
                formatValue = String.valueOf((int) Math.round(distance * 0.000189393939)) + " mi";
        }
        return formatValue;
    }

    /**
     * Splits the comma-separated types and returns the id of the first drawable named
     * place_<type>, e.g. "cafe,food" tries place_cafe then place_food. Tokens are not trimmed, so
     * " food" looks for "place_ food". If no type matches, it returns the place_unknown id, which
     * is 0 if that drawable does not exist.
     */
    public static int placeToIcon(Context context, String types) {
        if (types != null && types.length() != 0) {
            String[] typeArray = types.split(",");
            int iconId;
            for (String type : typeArray) {
                String drawableName = "place_" + type;
                iconId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                if (iconId != 0) return iconId;
            }
            iconId = context.getResources().getIdentifier("place_unknown", "drawable", context.getPackageName());
            return iconId;
        } else return 0;
    }

    /**
     * Same lookup as placeToIcon but returns the drawable name. It returns null for empty input.
     * It returns "place_unknown" without checking that this drawable exists.
     */
    public static String placeToIconAsText(Context context, String types) {
        if (types != null && types.length() != 0) {
            String[] typeArray = types.split(",");
            for (String type : typeArray) {
                String drawableName = "place_" + type;
                int iconId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                if (iconId != 0) return drawableName;
            }
            return "place_unknown";
        } else return null;
    }

    public static void setRatingStars(ImageView star1, ImageView star2, ImageView star3,
                                      ImageView star4, ImageView star5, double rating) {
        // NaN or -1 means no rating, so all five stars are cleared, not drawn empty.
        if (Double.isNaN(rating) || rating == -1) {
            star1.setImageResource(0);
            star2.setImageResource(0);
            star3.setImageResource(0);
            star4.setImageResource(0);
            star5.setImageResource(0);
        } else {
            // Starts with five full stars, and each half-point band below replaces stars from the
            // right. For example 3.2 falls in (3, 3.5], giving three full stars, a half star and
            // an empty star. Ratings above 4.5 match no band and keep five full stars.
            star1.setImageResource(R.drawable.ic_star_full);
            star2.setImageResource(R.drawable.ic_star_full);
            star3.setImageResource(R.drawable.ic_star_full);
            star4.setImageResource(R.drawable.ic_star_full);
            star5.setImageResource(R.drawable.ic_star_full);
            if (rating > 4 && rating <= 4.5) star5.setImageResource(R.drawable.ic_star_half);
            else if (rating > 3.5 && rating <= 4) star5.setImageResource(R.drawable.ic_star_empty);
            else if (rating > 3 && rating <= 3.5) {
                star4.setImageResource(R.drawable.ic_star_half);
                star5.setImageResource(R.drawable.ic_star_empty);
            } else if (rating > 2.5 && rating <= 3) {
                star4.setImageResource(R.drawable.ic_star_empty);
                star5.setImageResource(R.drawable.ic_star_empty);
            } else if (rating > 2 && rating <= 2.5) {
                star3.setImageResource(R.drawable.ic_star_half);
                star4.setImageResource(R.drawable.ic_star_empty);
                star5.setImageResource(R.drawable.ic_star_empty);
            } else if (rating > 1.5 && rating <= 2) {
                star3.setImageResource(R.drawable.ic_star_empty);
                star4.setImageResource(R.drawable.ic_star_empty);
                star5.setImageResource(R.drawable.ic_star_empty);
            } else if (rating > 1 && rating <= 1.5) {
                star2.setImageResource(R.drawable.ic_star_half);
                star3.setImageResource(R.drawable.ic_star_empty);
                star4.setImageResource(R.drawable.ic_star_empty);
                star5.setImageResource(R.drawable.ic_star_empty);
            } else if (rating > 0.5 && rating <= 1.0) {
                star2.setImageResource(R.drawable.ic_star_empty);
                star3.setImageResource(R.drawable.ic_star_empty);
                star4.setImageResource(R.drawable.ic_star_empty);
                star5.setImageResource(R.drawable.ic_star_empty);
            } else if (rating > 0 && rating <= 0.5) {
                star1.setImageResource(R.drawable.ic_star_half);
                star2.setImageResource(R.drawable.ic_star_empty);
                star3.setImageResource(R.drawable.ic_star_empty);
                star4.setImageResource(R.drawable.ic_star_empty);
                star5.setImageResource(R.drawable.ic_star_empty);
            } else if (rating == 0) {
                star1.setImageResource(R.drawable.ic_star_empty);
                star2.setImageResource(R.drawable.ic_star_empty);
                star3.setImageResource(R.drawable.ic_star_empty);
                star4.setImageResource(R.drawable.ic_star_empty);
                star5.setImageResource(R.drawable.ic_star_empty);
            }
        }
    }

}
