package com.selmeza.navigator.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Settings;
import com.selmeza.navigator.app.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.log4j.Logger;

/**
 * Shows the add-on catalog as a list. Each onStart downloads the catalog again, and onStop or back
 * cancels any download still running. Tapping a row opens the Play Store or a browser.
 */
public class AddonsActivity extends AppCompatActivity
{
    private Logger log;

    /**
     * Gson fills the string fields by name from each element of the downloaded JSON array.
     * decodedIcon is set after parsing, from the Base64 text in icon; transient keeps Gson from
     * reflecting into Bitmap.
     */
    public class Addons
    {
        public String name;
        public String id;
        public String icon;
        public String type;
        public String url;
        public String devices;

        public transient Bitmap decodedIcon;
    }

    private AsyncTask<Void, Void, String> addonsDownloader;
    private ListView addonsListView;
    private AddonsAdapter adapter;
    private CircularProgressIndicator progressBar;


    /**
     * Window features must be requested before setContentView, which runs later in initView, so
     * these calls stay above super.onCreate and initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // enable activity transitions
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        // for changing status bar color
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // for changing navigation bar color
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));

        super.onCreate(savedInstanceState);
        log = Logger.getLogger(AddonsActivity.class);
        // views
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
                progressBar.setVisibility(View.GONE);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Cancels the download first, so a late result can't touch the list after leaving. Back always
     * goes to the parent activity rather than the default back behaviour.
     */
    public void onBackPressed()
    {
        getAddonsCancel();
        progressBar.setVisibility(View.GONE);
        // return to parent activity
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
    }

    /**
     * Fetches on every start. getAddons does nothing if an earlier download has not finished and
     * was not cancelled, so repeated starts don't stack requests.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Navigator.setCurrentActivity(AddonsActivity.class.getName());
        progressBar.setVisibility(View.VISIBLE);
        getAddons();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // no transition animation
        overridePendingTransition(0,0);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // A task cancelled here skips onPostExecute, which is where the progress bar would be
        // hidden, so it is hidden directly.
        getAddonsCancel();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Runs once from onCreate and sets progressBar, which onStart, onStop and back use without a
     * null check.
     */
    private void initView()
    {
        setContentView(R.layout.activity_addons);
        //  name to display in action bar
        setTitle(getString(R.string.addons_name));
        // view
        addonsListView = findViewById(R.id.addons_list);
        addonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id)
            {
                if (adapter != null)
                {
                    Addons selectedAddon = adapter.getItem(position);
                    // Only an exact, case-sensitive "play" opens the store with id. Any other type,
                    // or none, opens url in a browser.
                    if ("play".equals(selectedAddon.type))
                    {
                        Utils.launchPlayStore(AddonsActivity.this, selectedAddon.id);
                    }
                    else
                    {
                        Utils.launchWebBrowser(AddonsActivity.this, selectedAddon.url);
                    }
                }
            }
        });

        // The list shows this view while it has no adapter or the adapter has zero items, for
        // example after a failed first download.
        View empty = findViewById(R.id.empty_view);
        addonsListView.setEmptyView(empty);

        // adapter layout
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.addons_item, null);
        progressBar = findViewById(R.id.progress);
        // show progress bar
        progressBar.setVisibility(View.VISIBLE);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // bottom navigation menu
        BottomNavigationView bottomMenu = findViewById(R.id.bottom_navigation);
        // Selecting the shop item before the listener is attached keeps this call from starting
        // any navigation.
        bottomMenu.setSelectedItemId(R.id.bottom_menu_shop);
        bottomMenu.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener()
        {
            public boolean onNavigationItemSelected(MenuItem item)
            {
                if (item.getItemId() == R.id.bottom_menu_main)
                {
                    // open map
                    Intent intent = new Intent();
                    intent.setClass(AddonsActivity.this, MainActivity.class);
                    startActivity(intent);
                    // no transition animation
                    overridePendingTransition(0,0);
                }
                else if (item.getItemId() == R.id.bottom_menu_my_routes)
                {
                    // open routes
                    Intent intent = new Intent();
                    intent.setClass(AddonsActivity.this, RoutesActivity.class);
                    startActivity(intent);
                    // no transition animation
                    overridePendingTransition(0,0);
                }
                else if (item.getItemId() == R.id.bottom_menu_settings)
                {
                    // open settings
                    Intent intent = new Intent();
                    intent.setClass(AddonsActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    // no transition animation
                    overridePendingTransition(0,0);
                }
                else if (item.getItemId() == R.id.bottom_menu_help)
                {
                    // open help
                    String helpContent = getString(R.string.help_html);
                    Intent intent = new Intent();
                    intent.setClass(AddonsActivity.this, InfoActivity.class);
                    intent.putExtra(InfoActivity.infoContentIntent, helpContent);
                    intent.putExtra(InfoActivity.infoTitleIntent, getString(R.string.help_name));
                    startActivity(intent);
                    // no transition animation
                    overridePendingTransition(0,0);
                }

                // Returning false leaves the shop item displayed as selected when another item is
                // tapped.
                return false;
            }
        });
    }

    /**
     * Starts a background download unless one is still running. A cancelled one reports running
     * until its network call returns, but will apply nothing, so a new one starts (after it, as
     * AsyncTask runs them in turn). The result is applied on the main thread in onPostExecute.
     */
    private void getAddons()
    {
        if ((addonsDownloader != null) && addonsDownloader.getStatus() != AsyncTask.Status.FINISHED
                && !addonsDownloader.isCancelled())
            return;

        addonsDownloader = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected void onPreExecute()
            {
            }

            @Override
            protected String doInBackground(Void... params)
            {
                byte[] result = null;
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                try
                {
                    BasicHttpParams httpParams = new BasicHttpParams();
                    // Both limits are 5000 ms, 5 s: one for connecting, one for each wait between
                    // received data. A slow but steady transfer is not cut off.
                    HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                    HttpConnectionParams.setSoTimeout(httpParams, 5000);
                    HttpClient httpclient = new DefaultHttpClient(httpParams);
                    BasicHttpContext localContext = new BasicHttpContext();
                    HttpPost httpPost = new HttpPost(Settings.addonsCatalogUrl);
                    HttpResponse response = httpclient.execute(httpPost, localContext);
                    HttpEntity entity = response.getEntity();
                    entity.writeTo(content);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                result = content.toByteArray();
                // Uses the platform default charset, which is UTF-8 on Android.
                return new String(result);
            }

            @Override
            protected void onPostExecute(String result)
            {
                Gson gson = new Gson();
                Addons[] objects = null;
                try
                {
                    // An empty body gives null, and malformed JSON throws and is caught. In both
                    // cases objects stays null and the current list is kept.
                    objects = gson.fromJson(result, Addons[].class);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (objects != null)
                {
                    for (Addons addonsItem : objects)
                    {
                        // JSON null entries in the array arrive as null elements and are skipped
                        // here, then dropped below. An entry without icon text keeps no icon.
                        if (addonsItem != null && addonsItem.icon != null)
                        {
                            try
                            {
                                // icon
                                byte[] bytes = Base64.decode(addonsItem.icon.getBytes(), Base64.DEFAULT);
                                // decodeByteArray returns null for bytes that are not a readable
                                // image. The row then shows no icon.
                                addonsItem.decodedIcon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            }
                            catch (IllegalArgumentException e)
                            {
                                // Text that is not Base64 leaves the row without an icon too.
                                e.printStackTrace();
                            }
                        }
                    }
                    // The rows and taps read every element, so none may be null.
                    ArrayList<Addons> entries = new ArrayList<>(Arrays.asList(objects));
                    entries.removeAll(Collections.singleton(null));
                    objects = entries.toArray(new Addons[0]);
                    // assign adapter
                    if (adapter == null)
                    {
                        // The first successful load creates the adapter. Later loads from each
                        // onStart replace its array through setItems.
                        adapter = new AddonsAdapter(AddonsActivity.this, objects);
                        addonsListView.setAdapter(adapter);
                    }
                    else
                    {
                        adapter.setItems(objects);
                    }
                }

                // Hidden after both success and failure, so the spinner never stays on once a
                // result arrives.
                progressBar.setVisibility(View.GONE);
            }
        }.execute();
    }

    /**
     * Does nothing when no download is running. cancel(true) interrupts the background thread, and
     * onPostExecute is then not called.
     */
    public void getAddonsCancel()
    {
        if (addonsDownloader != null && addonsDownloader.getStatus() != AsyncTask.Status.FINISHED)
        {
            addonsDownloader.cancel(true);
        }
    }
}
