/*
 * Adapts a list of MenuItem entries to drawer rows of two kinds: text-and-icon items, and
 * separators. Separator rows are disabled, so the list treats them as not clickable. getView
 * inflates the matching layout only when no recycled view is given, then sets the text, Roboto
 * Medium typeface and icon on item rows. setItems swaps the backing list and setSelection stores a
 * position; both call notifyDataSetChanged so the list redraws.
 */
package com.selmeza.navigator.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmeza.navigator.R;

import java.util.List;

//
// Drawer adapter
//

public class DrawerListAdapter extends ArrayAdapter<DrawerListAdapter.MenuItem> {
  /**
   * Every override reads this field rather than the list given to super, so setItems fully
   * replaces what is shown.
   */
  private List<MenuItem> items;
  private Typeface typeface;
  private Context context;
  private int selectionPosition = 0;
  private LayoutInflater inflater;

  public static enum RowType {
    item, separator
  }

  public DrawerListAdapter(Context ctx, List<MenuItem> elements) {
    // Assume view resource is not used
    super(ctx, R.id.menu_text, elements);

    context = ctx;
    items = elements;
    // Loaded once from the assets folder and shared by every item row.
    typeface = Typeface.createFromAsset(context.getAssets(),
        "roboto_medium.ttf");
    inflater = (LayoutInflater)context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getViewTypeCount() {
    // One view type per RowType constant, so the ListView recycles item rows and separator rows in
    // separate pools.
    return RowType.values().length;
  }

  @Override
  public int getItemViewType(int position) {
    // For example, iconResId -1 gives separator.ordinal() = 1; any other value, including 0, gives
    // item.ordinal() = 0.
    return (items.get(position).iconResId == -1
        ? RowType.separator.ordinal()
        : RowType.item.ordinal());
  }

  @Override
  public boolean isEnabled(int position) {
    return (items.get(position).iconResId != -1);
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false; // skip spacers
  }

  @Override
  public final int getCount() {
    return items.size();
  }

  @Override
  public final MenuItem getItem(int position) {
    return items.get(position);
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Maps the int back to the enum, which works because getItemViewType returns ordinals.
    RowType type = RowType.values()[getItemViewType(position)];
    View view;

    if (convertView == null) {
      if (type == RowType.item)
        view = inflater.inflate(R.layout.drawer_list_item, parent, false);
      else
        view = inflater.inflate(R.layout.drawer_list_item_separator, parent, false);
    } else {
      // A recycled view comes from the same type pool, so it already has the right layout.
      view = convertView;
    }

    MenuItem item = items.get(position);
    // Separator rows get no data binding; only their inflated layout is shown.
    if (type == RowType.item) {
      TextView tv = view.findViewById(R.id.menu_text);
      tv.setTypeface(typeface);
      ImageView icon = view.findViewById(R.id.menu_icon);

      tv.setText(item.text);
      icon.setImageResource(item.iconResId);
    }

    return view;
  }

  public void setSelection(int position) {
    Log.i("Drawer", "Position: " + position);
    selectionPosition = position;
    notifyDataSetChanged();
  }

  public void setItems(List<MenuItem> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  // Menu entry; an iconResId of -1 marks a separator
  public static class MenuItem {
    public int iconResId;
    public String text;

    /**
     * Leaves iconResId at 0, which is not -1, so such an entry counts as an enabled item row.
     */
    public MenuItem() {
    }

    public MenuItem(String txt, int resId) {
      text = txt;
      iconResId = resId;
    }
  }

}
