/*
 * Shows a splash screen, then checks device and SDK support before opening MainActivity. onCreate
 * chooses a splash image: a bitmap from app-private storage when one decodes, or the bundled image
 * otherwise. It also reads the launch intent's extras and posts timerExpiredTask on timerHandler.
 * When the delay ends, closeView runs the device check, initialises SA and SAft, and starts
 * MainActivity only if that succeeds; processUpgrade turns SDK error types into messages and
 * decides which ones block. onDestroy removes the pending task, so a destroyed splash never
 * reaches closeView.
 */
package com.selmeza.navigator.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Utils;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SplashActivity extends AppCompatActivity {

    /**
     * Name of the file that tryLoadRemoteSplash opens in the app's private files directory.
     */
    public static final String remoteSplashFileName = "splash.9.png";

    /**
     * Delays in milliseconds before closeView runs: the shorter one with the bundled image, the
     * longer one when a stored image is shown.
     */
    private static final int splashScreenTimeOut = 2000;
    private static final int splashScreenLongTimeOut = 3000;

    private Logger log;

    /**
     * Created on the main thread along with the activity, so posted tasks run on the main looper.
     */
    private final Handler timerHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so these calls come before
        // setContentView; the bar-background flag lets setNavigationBarColor take effect.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));

        super.onCreate(savedInstanceState);

        log = Logger.getLogger(SplashActivity.class);
        log.info("onCreate");

        // One slide from the right edge serves as both the enter and the exit transition.
        final Slide slide =  new Slide(Gravity.RIGHT);
        getWindow().setEnterTransition(slide);
        getWindow().setExitTransition(slide);

        // Loaded before the layout is inflated. Null means there is no stored file or
        // BitmapFactory could not decode it, and both cases fall back to the bundled image.
        final Bitmap bitmap = tryLoadRemoteSplash();

        setContentView(R.layout.activity_splash);

        final ImageView selmezaLargeImage = findViewById(R.id.splash_image);
        final ImageView remoteSplash = findViewById(R.id.splash_remote_image);

        if(bitmap == null)
            selmezaLargeImage.setVisibility(View.VISIBLE);
        else {
            remoteSplash.setImageBitmap(bitmap);
            remoteSplash.setVisibility(View.VISIBLE);
        }

        parseFirebaseMessage(getIntent().getExtras());

        // Stays empty if the package lookup fails, so the label then reads just "v".
        String versionName = "";

        try
        {
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        }
        catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView)findViewById(R.id.version_string)).setText("v" + versionName);

        // For example, with no stored image the task fires after 2000 ms, and with one after 3000
        // ms.
        timerHandler.postDelayed(timerExpiredTask, bitmap == null ? splashScreenTimeOut : splashScreenLongTimeOut);

        // The bounce plays on the bundled image view whichever image is visible.
        YoYo.with(Techniques.BounceIn)
                .duration(1500)
                .playOn(selmezaLargeImage);
    }

    @Override
    protected void onDestroy() {
        // A splash left by back, or rebuilt by a rotation, opens no main screen of its own.
        timerHandler.removeCallbacks(timerExpiredTask);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Extras of a later intent delivered to this existing instance are handled the same way as
        // the launch intent's.
        parseFirebaseMessage(intent.getExtras());
        log.info("onNewIntent");
    }

    private Bitmap tryLoadRemoteSplash() {

        FileInputStream inputStream;

        try {
            // A missing file is the usual case before any image has been stored, and it yields
            // null rather than an error.
            inputStream = openFileInput(remoteSplashFileName);
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when the type should stop the launch, and false only for a recommended update.
     * The three blocking types show their message and finish the activity. A recommended update
     * shows its message and leaves the activity open. Any other type returns true with no message
     * and no finish.
     */
    private boolean processUpgrade(final int type) {

        if (type == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                || type == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            Utils.showToast(this, R.string.not_supported, Toast.LENGTH_LONG);
            finish();
            return true;
        }
        else if (type == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            Utils.showToast(this, R.string.library_not_installed, Toast.LENGTH_LONG);
            finish();
            return true;
        }
        else if (type == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            Utils.showToast(this, R.string.library_update_required, Toast.LENGTH_LONG);
            finish();
            return true;
        }
        else if (type == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            Utils.showToast(this, R.string.library_update_recommended, Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    private Runnable timerExpiredTask = new Runnable() {

        @Override
        public void run() {

            // The handler already runs on the main thread, so runOnUiThread calls closeView at
            // once instead of posting it again.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    closeView();
                }
            });
        }

    };

    /**
     * Both SDKs are initialised even if the first fails, so each failure can show its own message;
     * MainActivity starts only when neither threw, or threw only a recommended update.
     */
    private void closeView() {

        // An unsupported device ends the splash before either SDK is touched.
        if(!Utils.isDeviceSupported(this)) {
            Utils.showToast(this, R.string.not_supported, Toast.LENGTH_LONG);
            finish();
        }
        else {

            boolean success = true;

            // Samsung

            SA accessory = new SA();

            try
            {
                accessory.initialize(this);
                // The returned value is ignored; only an exception from this call affects success.
                accessory.isFeatureEnabled(SA.DEVICE_ACCESSORY);
            }
            catch (final SsdkUnsupportedException e) {

                e.printStackTrace();
                log.info("SA error: " + e.getMessage());

                // Any SDK exception clears success here except a recommended update, which only
                // shows its message, so MainActivity is started in that case.
                success = !processUpgrade(e.getType());
            }
            catch (final Exception e) {
                // Any other failure finishes the activity, but SAft is still initialised below.
                e.printStackTrace();
                log.info("SA error: " + e.getMessage());
                Utils.showToast(this, R.string.library_error, Toast.LENGTH_LONG);
                finish();
                success = false;
            }

            SAft fileTransfer = new SAft();

            try
            {
                fileTransfer.initialize(this);
            }
            catch (final SsdkUnsupportedException e) {

                e.printStackTrace();
                log.info("SAft error: " + e.getMessage());

                // Combines with the SA result. For example, SA succeeding and SAft reporting a
                // recommended update gives !false && true = true, while a blocking SAft error
                // gives false whatever SA did.
                success = !processUpgrade(e.getType()) && success;
            }
            catch (final Exception e) {
                e.printStackTrace();
                log.info("SAft error: " + e.getMessage());
                Utils.showToast(this, R.string.library_error, Toast.LENGTH_LONG);
                finish();
                success = false;
            }

            if(success) {

                final Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
            }
        }
    }

    private void parseFirebaseMessage(final Bundle bundle) {

        log.info("parseFirebaseMessage");

        // Intents with no extras leave the stored preferences untouched.
        if(bundle == null)
            return;

        if(bundle.containsKey("badge")) {

            final String url = bundle.getString("badge");

            log.info("Firebase badge: " + url);

            // A badge link opens the browser and skips title and url; a badge key holding null
            // falls through to them.
            if (url != null) {
                Utils.launchWebBrowser(this, url);
                return;
            }
        }

        if(bundle.containsKey("title")) {

            final String title = bundle.getString("title");
            log.info("Firebase title: " + title);
            // getString returns null for a missing or non-string value, and that null is passed on
            // as is.
            Utils.putStringPreference(this, SettingsActivity.adTitlePreference, title);
        }

        if(bundle.containsKey("url")) {

            final String url = bundle.getString("url");
            log.info("Firebase url: " + url);
            Utils.putStringPreference(this, SettingsActivity.adUrlPreference, url);
        }
    }

}
