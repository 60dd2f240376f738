/*
 * Supplies add-on rows to a ListView from the array held in items, which AddonsActivity passes in
 * at creation and swaps later through setItems. getCount, getItem and getView all read items
 * rather than the list given to super, so replacing items changes what the list shows.
 */
package com.selmeza.navigator.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmeza.navigator.R;

public class AddonsAdapter extends ArrayAdapter<AddonsActivity.Addons>
{
    private Context context;
    private LayoutInflater inflater;
    /**
     * Each element must be non-null, because getView reads every one.
     */
    private AddonsActivity.Addons[] items;

    public AddonsAdapter(Context context, AddonsActivity.Addons[] objects)
    {
        super(context, R.layout.addons_item, objects);
        this.context = context;
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount()
    {
        return items.length;
    }

    @Override
    public final AddonsActivity.Addons getItem(int position)
    {
        return items[position];
    }

    @Override
    public final long getItemId(int index)
    {
        // The id is the row position, so after setItems the same id can name a different add-on.
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // inflate adapter layout
        View rowView;
        if (convertView == null)
        {
            rowView = inflater.inflate(R.layout.addons_item, parent, false);
        }
        else
        {
            // reused view
            rowView = convertView;
        }
        // instantiate view
        TextView addonName = rowView.findViewById(R.id.addon_name);
        ImageView addonIcon = rowView.findViewById(R.id.addon_icon);
        // get item and assign values to the views
        AddonsActivity.Addons item = items[position];
        addonName.setText(item.name);
        // Rows are reused, so the image must be set in both branches.
        if (item.decodedIcon != null)
        {
            addonIcon.setImageBitmap(item.decodedIcon);
        }
        else
        {
            // A reused row drops the icon of the add-on it showed before.
            addonIcon.setImageDrawable(null);
        }
        return rowView;
    }

    public void setItems(AddonsActivity.Addons[] objects)
    {
        items = objects;
        // The array passed in is held directly, and this call makes the ListView ask again for the
        // count and the rows.
        notifyDataSetChanged();
    }
}
