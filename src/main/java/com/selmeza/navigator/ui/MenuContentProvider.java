/*
 * Action provider for a menu item whose action view is a fixed accept icon and whose submenu comes
 * from the route menu resource. The ImageView is built once and the same instance is returned on
 * later calls. The submenu is rebuilt on each preparation, which requires the context to be an
 * Activity.
 */
package com.selmeza.navigator.ui;

import android.app.Activity;
import android.content.Context;
import androidx.core.view.ActionProvider;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selmeza.navigator.R;

public class MenuContentProvider extends ActionProvider {
  private ImageView icon;
  private Context context;

  /**
   * Creates a new instance.
   *
   * @param context Context for accessing resources.
   */
  public MenuContentProvider (Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public View onCreateActionView() {
    if (icon == null) {
      icon = new ImageView(context);
      icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      icon.setImageResource(R.drawable.ic_action_accept);
    }
    return icon;
  }

  @Override
  public void onPrepareSubMenu(SubMenu subMenu) {
    // Clearing first stops repeated preparations from adding the route entries twice.
    subMenu.clear();
    ((Activity)context).getMenuInflater().inflate(R.menu.route, subMenu);
    super.onPrepareSubMenu(subMenu);
  }

  @Override
  public boolean hasSubMenu() {
    return true;
  }
}
