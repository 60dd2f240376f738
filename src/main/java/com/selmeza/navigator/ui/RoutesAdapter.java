/*
 * An array adapter over route names draws each row in normal or selected colours, and it can turn
 * one row into an inline editor. The activity changes the state through setItems, setSelections
 * and startEditItem, and each of these calls notifyDataSetChanged so getView redraws the rows. An
 * edit ends with the Done key or the keyboard back key. Either way the observer is told: a cancel
 * as two nulls, a commit as the old and new names.
 */
package com.selmeza.navigator.ui;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selmeza.navigator.R;

public class RoutesAdapter extends ArrayAdapter<String> {

  /**
   * getView maps getItemViewType onto these values; the inherited view type is 0, which is item.
   */
  public enum RowType {
    item,
    separator
  }

  public interface RoutesAdapterObserver {

    public boolean onItemEdited(String oldRouteName, String newRouteName);
  }

  private Context context;

  /**
   * getCount and getItem read this array instead of the superclass list, so setItems can swap the
   * names directly.
   */
  private String items[];
  /**
   * Position of the row shown as an editor, or -1 when no row is being edited.
   */
  private int itemIndexToEdit;

  /**
   * Parallel to items; setSelections stores the caller's array as given, so its length must cover
   * every position.
   */
  private boolean selections[];

  private RoutesAdapterObserver observer;

  private LayoutInflater inflater;

  private InputMethodManager inputMethodManager;

  public RoutesAdapter(Context context, String[] items, RoutesAdapterObserver observer) {

    super(context,
        R.layout.favourite_route_item,
        items);

    inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    itemIndexToEdit = -1;
    this.observer = observer;
    this.context = context;
    this.items = items;

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    selections = new boolean[this.items.length];
    for (int i = 0; i < selections.length; ++i) {
      selections[i] = false;
    }
  }

  @Override
  public final int getCount() {
    return items.length;
  }

  @Override
  public final String getItem(int position) {
    return items[position];
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    RowType rowType = RowType.values()[getItemViewType(position)];

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.favourite_route_item, parent, false);
    }

    final TextView routeName = convertView.findViewById(R.id.route_name);

    CustomEditText routeNameToEdit = convertView.findViewById(R.id.route_edit_name);

    // The back-key observer is attached on each bind, because rows are recycled between positions.
    routeNameToEdit.setObserver(new CustomEditText.CustomEditTextActionObserver() {

      @Override
      public void onKeyboardBackKeyPressed() {

        // Two null names tell the observer the edit was cancelled.
        observer.onItemEdited(null, null);

        routeNameToEdit.clearFocus();

        finishEditItem();

        inputMethodManager.hideSoftInputFromWindow(routeNameToEdit.getWindowToken(), 0);
      }
    });

    final String item = items[position];

    // Selected rows use the navigator colour with white text; the others use the route background
    // and normal text colours.
    if (!selections[position]) {
      convertView.setBackgroundColor(
          context.getResources().getColor(R.color.navigator_route_background_color));
      routeName.setTextColor(context.getResources().getColor(R.color.navigator_text_color));
    } else {
      convertView.setBackgroundColor(
          context.getResources().getColor(R.color.navigator_color));
      routeName.setTextColor(context.getResources().getColor(android.R.color.white));
    }
    if (itemIndexToEdit == position) {
      routeName.setVisibility(View.GONE);

      routeNameToEdit.setText(item);

      routeNameToEdit.setVisibility(View.VISIBLE);

      routeNameToEdit.requestFocus();
      // Posted so the cursor is placed after the text is applied, at its end: for "Home" the
      // selection is 4.
      routeNameToEdit.post(
          new Runnable() {

            @Override
            public void run() {
              routeNameToEdit.setSelection(routeNameToEdit.getText().toString().length());
            }
          }
          );

      routeNameToEdit.setOnEditorActionListener(
          new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                KeyEvent event) {

              if (actionId == EditorInfo.IME_ACTION_DONE) {

                // The row goes back to plain text before the observer tries the rename.
                finishEditItem();

                inputMethodManager.hideSoftInputFromWindow(routeNameToEdit.getWindowToken(), 0);

                boolean result = observer.onItemEdited(item, v.getText().toString());

                if (result) {

                  routeNameToEdit.clearFocus();

                  finishEditItem();

                  inputMethodManager.hideSoftInputFromWindow(routeNameToEdit.getWindowToken(), 0);

                  return true;
                }
              }
              // Returning false leaves other editor actions, and a failed rename, to the default
              // handling.
              return false;
            }
          });

      // The keyboard is requested 500 ms after the focus request above.
      Handler handler = new Handler();
      handler.postDelayed(
          new Runnable() {

            @Override
            public void run() {
              inputMethodManager.showSoftInput(routeNameToEdit, InputMethodManager.SHOW_IMPLICIT);
            }
          },
          500);

    } else {
      routeNameToEdit.setVisibility(View.GONE);

      routeName.setVisibility(View.VISIBLE);
      routeName.setText(items[position]);
    }

    return convertView;
  }

  public void setItems(String[] items) {

    this.items = items;

    // New items always come with every selection cleared.
    selections = new boolean[this.items.length];
    for (int i = 0; i < selections.length; ++i) {
      selections[i] = false;
    }

    notifyDataSetChanged();
  }

  public void setSelections(boolean[] selections) {

    this.selections = selections;

    notifyDataSetChanged();
  }

  public void startEditItem(int positionToEdit) {

    // Redrawing makes getView turn this position into an editor that already has focus.
    itemIndexToEdit = positionToEdit;

    notifyDataSetChanged();
  }

  public void finishEditItem() {

    itemIndexToEdit = -1;

    notifyDataSetChanged();
  }
}
