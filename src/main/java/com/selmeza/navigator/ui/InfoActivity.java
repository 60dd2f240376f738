/*
 * Shows an info page in a WebView, from HTML passed in an intent extra or from a URL, under a
 * toolbar title taken from the intent. An extra value of "full" hides the bottom navigation and
 * slides the screen in and out from the right. Otherwise the bottom bar switches to the other main
 * screens with no animation. onNewIntent reapplies the same extras when the running instance is
 * reused, including the switch back to normal mode. Links to store or mail schemes are handed to
 * other apps rather than loaded in the page.
 */
package com.selmeza.navigator.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Utils;

public class InfoActivity extends AppCompatActivity {

	/**
	 * Intent extra keys; the config extra switches to full mode only when it equals "full"
	 * exactly.
	 */
	public static final String infoConfigIntent= "infoConfigIntent";
	public static final String infoUrlIntent= "infoUrlIntent";
	public static final String infoTitleIntent= "infoTitleIntent";
	public static final String infoContentIntent= "infoContentIntent";
	private BottomNavigationView bottomNavigationView;
	private MaterialToolbar toolbar;
	private WebView webView;

	@Override protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is set, and the transitions feature is
		// needed for the enter and exit slides set below.
		getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		bottomNavigationView = findViewById(R.id.bottom_navigation);
		// The help item is selected before the listener is attached, so this does not start any
		// navigation.
		bottomNavigationView.setSelectedItemId(R.id.bottom_menu_help);
		bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
			@Override public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				if (item.getItemId() == R.id.bottom_menu_main) {
					Intent intent = new Intent();
					intent.setClass(InfoActivity.this, MainActivity.class);
					InfoActivity.this.startActivity(intent);
					// Zero animations make the tab switch immediate.
					InfoActivity.this.overridePendingTransition(0, 0);
				} else if (item.getItemId() == R.id.bottom_menu_shop) {
					Intent intent = new Intent();
					intent.setClass(InfoActivity.this, AddonsActivity.class);
					InfoActivity.this.startActivity(intent);
					InfoActivity.this.overridePendingTransition(0, 0);
				} else if (item.getItemId() == R.id.bottom_menu_my_routes) {
					Intent intent = new Intent();
					intent.setClass(InfoActivity.this, RoutesActivity.class);
					InfoActivity.this.startActivity(intent);
					InfoActivity.this.overridePendingTransition(0, 0);
				} else if (item.getItemId() == R.id.bottom_menu_settings) {
					Intent intent = new Intent();
					intent.setClass(InfoActivity.this, SettingsActivity.class);
					InfoActivity.this.startActivity(intent);
					InfoActivity.this.overridePendingTransition(0, 0);
				}
				// Returning false leaves the tapped item unselected, so the help item stays
				// highlighted while another screen opens.
				return false;
			}
		});
		// "full" mode: no bottom navigation, slide in from the side
		String infoConfig = getIntent().getStringExtra(InfoActivity.infoConfigIntent);
		// A null or other config value keeps the bottom bar and the default window transitions.
		if (((infoConfig != null) && (infoConfig.compareTo("full") == 0))) {
			bottomNavigationView.setVisibility(View.GONE);
			Slide transition = new Slide(Gravity.RIGHT);
			getWindow().setEnterTransition(transition);
			getWindow().setExitTransition(transition);
		}

		String infoUrl = getIntent().getStringExtra(InfoActivity.infoUrlIntent);
		String infoContent = getIntent().getStringExtra(InfoActivity.infoContentIntent);
		String infoTitle = getIntent().getStringExtra(InfoActivity.infoTitleIntent);
		if (infoTitle != null) {
			// The activity title, not the toolbar's: onPostCreate writes the activity title over it.
			setTitle(infoTitle);
		}

		webView=findViewById(R.id.web_view);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new CustomWebViewClient());
		if (infoContent != null) {
			// Inline content wins over the URL; the asset base URL lets relative links and images
			// in the HTML resolve to app assets. With neither extra, the WebView stays empty.
			webView.loadDataWithBaseURL("file:///android_asset/", infoContent, "text/html", "utf-8", null);
		} else if (infoUrl != null){
			webView.loadUrl(infoUrl);
		}
	}

	@Override public void onStart() {
		super.onStart();
	}

	@Override public void onStop() {
		super.onStop();
	}


	@Override protected void onPause() {
		super.onPause();
		String infoConfig = getIntent().getStringExtra(InfoActivity.infoConfigIntent);
		// Only normal mode suppresses the leaving animation; full mode keeps its slide.
		if ((infoConfig == null) || (infoConfig.compareTo("full") != 0)) {
			overridePendingTransition(0, 0);
		}
	}


	@Override protected void onDestroy() {
		super.onDestroy();
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String infoConfig = intent.getStringExtra(InfoActivity.infoConfigIntent);
		if ((infoConfig != null) && (infoConfig.compareTo("full") == 0)) {
			// Both branches are needed because a reused instance may still carry full-mode
			// settings from an earlier intent.
			bottomNavigationView.setVisibility(View.GONE);
			Slide transition = new Slide(Gravity.RIGHT);
			getWindow().setEnterTransition(transition);
			getWindow().setExitTransition(transition);
		} else {
			bottomNavigationView.setVisibility(View.VISIBLE);
			getWindow().setEnterTransition(null);
			getWindow().setExitTransition(null);
		}

		String infoUrl = intent.getStringExtra(InfoActivity.infoUrlIntent);
		String infoContent = intent.getStringExtra(InfoActivity.infoContentIntent);
		String infoTitle = intent.getStringExtra(InfoActivity.infoTitleIntent);
		if (infoTitle != null) {
			// The toolbar is set directly here, since onPostCreate does not run again for a reused
			// instance.
			toolbar.setTitle(infoTitle);
		}

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new CustomWebViewClient());
		if (infoContent != null) {
			webView.loadDataWithBaseURL("file:///android_asset/", infoContent, "text/html", "utf-8", null);
		} else if (infoUrl != null){
			webView.loadUrl(infoUrl);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up button goes to the parent activity instead of simply finishing.
			case android.R.id.home: NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this))	;
									return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void onBackPressed() {
		// Back also navigates up to the parent rather than returning to the previous screen on the
		// stack.
		NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
	}

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from trying to load the scheme itself.
			if (url.startsWith("samsungapps://")) {
				openSamsungGearStore(url);
				return true;
			} else if (url.startsWith("market://")) {
				// A false result, when no app handles the market link, lets the WebView fall back
				// to its default handling.
				return	openPlayStore(url);
			} else if (url.startsWith("mailto:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					InfoActivity.this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Mail links are consumed even when no mail app could be started.
				return true;
			}
			// Ordinary web links stay inside this WebView.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	private void openSamsungGearStore(String url) {
		String deviceName= Navigator.getModelName();
		// A null or empty model name means no watch is known, so the user is asked to connect one
		// instead of opening the store page.
		if ((deviceName == null) || (deviceName.length() == 0)) {
			Utils.showToast(this, R.string.connect_phone_watch, Toast.LENGTH_LONG);
		} else {
			Utils.launchSamsungGearStorePage(this, url, deviceName);
		}
	}

	private boolean openPlayStore(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			InfoActivity.this.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			// False tells the WebView that the link was not handled here.
			return false;
		}
	}
}
