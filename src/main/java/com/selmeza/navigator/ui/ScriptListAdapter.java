/*
 * Binds a list of route steps to rows of three layouts: the first row uses the top layout, the
 * last row the bottom layout, and all others the middle layout. Each row's view is both click and
 * focus listener target; either event is mapped back to its adapter position and reported with the
 * step to the registered listener, focus only after setListTouched(true). Indent layout parameters
 * for main steps and sub-steps are computed once from dp values in the constructor and shared by
 * all bound rows. Step text is rendered as HTML, with transit steps built from the line, stops and
 * stop count, and each maneuver name is looked up as a drawable.
 */
package com.selmeza.navigator.ui;

import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selmeza.navigator.R;
import com.selmeza.navigator.location.RouteV2;

import java.util.List;

/**
 * Adapter which is used in ScriptActivity
 */
public class ScriptListAdapter extends RecyclerView.Adapter<ScriptListAdapter.ViewHolder> implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Top and bottom rows only fill maneuverText and maneuverIcon; distanceText and durationText
     * stay null there, and binding checks for that.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public View topView;
        public View bottomView;
        public TextView maneuverText;
        public TextView distanceText;
        public TextView durationText;
        public ImageView maneuverIcon;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(int position, RouteV2.Step item);
    }

    // Input
    private List<RouteV2.Step> items;
    /**
     * The RecyclerView this adapter feeds; its resources give the display metrics and package for
     * lookups, and it maps clicked views back to positions.
     */
    private RecyclerView view;

    // other
    private LinearLayout.LayoutParams distanceNoIndent;
    /**
     * At density 2, 16 dp gives 32 px, so sub-step distances get a 64 px left margin and sub-step
     * text 96 px, against 0 and 32 px for main steps; every distance also keeps a 5 dp right
     * margin.
     */
    private LinearLayout.LayoutParams distanceSmallIndent;
    private LinearLayout.LayoutParams textSmallIndent;
    private LinearLayout.LayoutParams textBigIndent;

    // Optional
    private OnItemClickListener listener;

    // State
    private boolean isListTouched = false;

    public ScriptListAdapter(RecyclerView view, List<RouteV2.Step> items) {
        this.view = view;
        this.items = items;

        this.distanceNoIndent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.distanceSmallIndent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.textSmallIndent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.textBigIndent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int smallIndentPixels =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, view.getResources().getDisplayMetrics());
        final int bigIndentPixels =  2 * smallIndentPixels;

        final int directRightMargin =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, view.getResources().getDisplayMetrics());
        this.distanceNoIndent.setMargins(0,0, directRightMargin, 0);

        this.distanceSmallIndent.setMargins(bigIndentPixels,0, directRightMargin, 0);
        this.textSmallIndent.setMargins(smallIndentPixels,0,0, 0);
        this.textBigIndent.setMargins(3 * smallIndentPixels, 0,0, 0);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setListTouched(boolean isTouched) {
        this.isListTouched = isTouched;
    }

    /**
     * The view type is the layout resource id itself, so it both chooses and inflates the row
     * layout.
     */
    @NonNull
    public ScriptListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.layout.route_script_item) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_script_item, parent, false);
            itemView.setOnClickListener(this);
            itemView.setOnFocusChangeListener(this);
            // On Lollipop and older the row gets an explicit selector background.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                itemView.setBackgroundResource(R.drawable.apptheme_list_selector);
            }

            ViewHolder viewHolder = new ViewHolder(itemView);
            viewHolder.itemView = itemView;
            viewHolder.maneuverText = itemView.findViewById(R.id.maneuver_text);
            viewHolder.distanceText = itemView.findViewById(R.id.distance_text);
            viewHolder.durationText = itemView.findViewById(R.id.duration_text);
            viewHolder.maneuverIcon = itemView.findViewById(R.id.maneuver_icon);

            return viewHolder;

        } else if (viewType == R.layout.route_script_top_item) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_script_top_item, parent, false);
            itemView.setOnClickListener(this);
            itemView.setOnFocusChangeListener(this);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                itemView.setBackgroundResource(R.drawable.apptheme_list_selector);
            }

            ViewHolder viewHolder = new ViewHolder(itemView);
            viewHolder.itemView = itemView;
            viewHolder.maneuverText = itemView.findViewById(R.id.maneuver_text);
            viewHolder.maneuverIcon = itemView.findViewById(R.id.maneuver_icon);

            return viewHolder;

        } else if (viewType == R.layout.route_script_bottom_item) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_script_bottom_item, parent, false);
            itemView.setOnClickListener(this);
            itemView.setOnFocusChangeListener(this);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                itemView.setBackgroundResource(R.drawable.apptheme_list_selector);
            }

            ViewHolder viewHolder = new ViewHolder(itemView);
            viewHolder.itemView = itemView;
            viewHolder.maneuverText = itemView.findViewById(R.id.maneuver_text);
            viewHolder.maneuverIcon = itemView.findViewById(R.id.maneuver_icon);

            return viewHolder;

        } else  {
            return null;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // A null list has no rows, so the type returned here is never used.
        if (items == null)
            return R.layout.route_script_item;
        // Position 0 is tested first, so a single-step list shows the top layout; for five steps,
        // row 0 is top, row 4 bottom and rows 1 to 3 middle.
        if (position == 0)
            return R.layout.route_script_top_item;
        else if (position == items.size() - 1)
            return R.layout.route_script_bottom_item;
        else
            return R.layout.route_script_item;
    }

    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setItems(List<RouteV2.Step> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public void onBindViewHolder(ScriptListAdapter.ViewHolder holder, int position) {
        RouteV2.Step item = items.get(position);

        if (holder.maneuverText != null) {
            // Transit steps show the line name in bold, then the instruction, the bold departure
            // and arrival stop names, and the localized stops label with the stop count.
            if (item.mode != null && item.mode.compareTo("transit") == 0) {
                String transitHtml = "<b>" + item.transit.lineName + "</b><br>" + item.instruction + "<br><b>" + item.transit.departureStopName + " \u2192 " + item.transit.arrivalStopName+ "</b><br>" + holder.maneuverText.getContext().getString(R.string.stops_number) + " " + item.transit.numStops;
                holder.maneuverText.setText(Html.fromHtml(transitHtml));
                holder.maneuverIcon.setBackgroundResource(R.drawable.circle_transit);
            }
            else {
                holder.maneuverIcon.setBackgroundResource(R.drawable.circle);
                if (item.instruction != null)
                    holder.maneuverText.setText(Html.fromHtml(item.instruction));
                else
                    holder.maneuverText.setText(null);
            }
        }
        // Sub-steps get the larger indent for both text and distance, so they appear nested under
        // the step before them.
        holder.maneuverText.setLayoutParams(item.isSubStep ? this.textBigIndent : this.textSmallIndent);

        if (holder.distanceText != null) {
            holder.distanceText.setText(item.distance);
            holder.distanceText.setLayoutParams(item.isSubStep ? this.distanceSmallIndent : this.distanceNoIndent);
        }

        if (holder.durationText != null) {
            holder.durationText.setText(item.duration);
        }

        // The maneuver name chooses the icon image, while the circle background chosen above
        // depends only on whether the step is transit.
        final int resourceId = maneuverTextToIconId(item.maneuver);
        if (resourceId > 0)
            holder.maneuverIcon.setImageResource(resourceId);
    }

    public void onClick(View v) {
        // getChildAdapterPosition returns -1 for a view no longer bound to an item, and such
        // clicks are dropped.
        final int selectedItemRouteIndex = this.view.getChildAdapterPosition(v);
        if (this.listener != null && selectedItemRouteIndex != -1) {
            this.listener.onItemClicked(selectedItemRouteIndex, this.items.get(selectedItemRouteIndex));
        }
    }

    public void onFocusChange(View v, boolean hasFocus) {
        final int selectedItemRouteIndex = this.view.getChildAdapterPosition(v);

        // Focus counts as a pick only once the list has been touched, so focus gained before any
        // touch reaches the activity is ignored.
        if (this.listener != null && hasFocus && selectedItemRouteIndex != -1 && isListTouched) {
            this.listener.onItemClicked(selectedItemRouteIndex, this.items.get(selectedItemRouteIndex));
        }
    }

    private int maneuverTextToIconId(String maneuver) {
        if (maneuver == null) return R.drawable.unknown;

        // Resource names cannot contain hyphens, so "turn-left" is looked up as the drawable
        // "turn_left"; a missing drawable yields 0 from getIdentifier and falls back to the
        // unknown icon, as does a null name.
        String canonicalName = maneuver.replace("-", "_");
        final int identifier = this.view.getContext().getResources().getIdentifier(canonicalName, "drawable", this.view.getContext().getPackageName());

        if ((identifier > 0))
            return identifier;
        else
            return R.drawable.unknown;
    }
}
