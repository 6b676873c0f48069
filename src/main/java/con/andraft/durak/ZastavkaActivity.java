/*
 * Runs the start screen: it loads the remote config and player profile, shows the card animation,
 * and launches the table list. On each resume, startLoading creates a RequestDialog and, if
 * tryConnect succeeds, runs StartupTask. That task fills remoteConfig and userData, calls
 * parseUserJson and handleStartupJson, and on success sets dataLoaded and messages loadHandler.
 * Dialog outcomes come back through onResult, which quits, opens the store for an update, or
 * retries loading while dataLoaded is false. The two buttons animate and pass level 1 or -1 to
 * TableChoiseActivity.
 */
package con.andraft.durak;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.dialog.RequestDialog;
import con.andraft.durak.dialog.RequestListener;
import con.andraft.durakrus.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class ZastavkaActivity extends Activity implements OnClickListener, RequestListener {
    private Button perButton, podButton;
    /**
     * Static, so it outlives this activity; it changes only when the config has a "banner" key.
     */
    public static boolean bannerOk = false;
    /**
     * Written by StartupTask on its background thread and read after it finishes.
     */
    String remoteConfig, userData;
    TableDealer dealer;
    RequestDialog dialog;
    /**
     * True only after both the profile parse and the config check pass; onResult retries loading
     * while it is false.
     */
    boolean dataLoaded = false;
    private boolean connected = false;

    @SuppressLint("HandlerLeak")
    final Handler loadHandler = new ZastavkaHandler(this);

    /**
     * readLine drops line breaks, so "a\nb" becomes "ab", which is harmless for JSON; the stream
     * is closed here.
     */
    public String readStream(InputStream is) throws IOException {
        BufferedReader bi = new BufferedReader(new InputStreamReader(is));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = bi.readLine()) != null) {
            response.append(line);
        }
        is.close();
        return response.toString();
    }

    /**
     * Loads the avatar only if none is cached, but always sets the player's id to the Android ID.
     */
    private void loadAvatar() {
        if (PlayerInfo.getInstance().getAvatar() == null) {
            File file = getFileStreamPath("avatar.png");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                FileInputStream in = new FileInputStream(file);
                Bitmap b = BitmapFactory.decodeStream(in, null, options);
                PlayerInfo.getInstance().setAvatar(b);
                in.close();
            } catch (FileNotFoundException e) {
                PlayerInfo.getInstance().setAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.unknown));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        PlayerInfo.getInstance().setGoogleId(getAndroidId());
    }

    /**
     * The old dialog is dismissed before the new one replaces it. The task starts only if
     * tryConnect reports a connection; otherwise the new dialog is left for the player to respond
     * to.
     */
    final void startLoading() {
        dataLoaded = false;
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        dialog = new RequestDialog(this);
        connected = dialog.tryConnect();
        dialog.setListener(this);

        if(connected){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new StartupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new StartupTask(this).execute();
            }
        }
    }



    private int getVersionCode() {
        int version = 1;
        // Stays 1 if the package lookup fails, which the "version" check then compares against.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    final String getAndroidId() {
        // Used as the profile key in StartupTask and as the player's google id in loadAvatar.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void onResult(ResponseStatus result) {
        // FALSE closes the app screen; every other result falls through to a reload check.
        if(result == ResponseStatus.FALSE) finish();
        else {
            if(result == ResponseStatus.UPDATE) {
                String packageName = getPackageName();
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    // Used when no app handles the market link.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
            // Even after opening the store, loading is retried while data is missing.
            if(!dataLoaded) startLoading();
        }
    }

    /**
     * Returns false only for a "war" message or a version mismatch, each shown in the dialog when
     * one exists. A JSON error still returns true, keeping any texts set before it.
     */
    public boolean handleStartupJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            if(jsonObject.has("war")){
                if(dialog != null) {
                    dialog.setCancelGameText(getResources().getString(R.string.quit));
                    dialog.showServerClosed(jsonObject.getString("war"));
                }
                return false;
            }

            if (jsonObject.has("banner")) {
                if (jsonObject.getString("banner").equals("ok")) bannerOk = true;
                else bannerOk = false;
            }

            if (jsonObject.has("version")) {
                // Any difference counts, so an app newer than the server's version also gets the
                // update prompt.
                if(jsonObject.getInt("version") != getVersionCode()) {
                    if(dialog != null) {
                        dialog.setCancelGameText(getResources().getString(R.string.update));
                        dialog.showServerClosed(getResources().getString(R.string.updateApp));
                    }
                    return false;
                }
            }
            if (jsonObject.has("mes")) {
                // "ok" means there is no message to show. The message gets a dialog of its own, since
                // ZastavkaHandler dismisses the loading dialog once loading is done.
                if(dialog != null && !jsonObject.getString("mes").equals("ok")) new RequestDialog(this).showContinueMessage(jsonObject.getString("mes"));
                TableChoiseActivity.oneText = jsonObject.getString("1");
                TableChoiseActivity.twoText = jsonObject.getString("2");
                TableChoiseActivity.threeText = jsonObject.getString("3");
                TableChoiseActivity.negOneText = jsonObject.getString("-1");
                TableChoiseActivity.negTwoText = jsonObject.getString("-2");
                TableChoiseActivity.negThreeText = jsonObject.getString("-3");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads only nickname, ochki and lastlogin. Fields are set in order, so a missing "ochki"
     * leaves the new name set but returns false.
     */
    public boolean parseUserJson(String json) {
        boolean parsed = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            PlayerInfo pi = PlayerInfo.getInstance();
            pi.setName(jsonObject.getString("nickname"));
            pi.setScore(jsonObject.getInt("ochki"));
            pi.setLastSeen(jsonObject.getLong("lastlogin"));
            parsed = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parsed;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, TableChoiseActivity.class);
        Animation slideUp = AnimationUtils.loadAnimation(this, R.animator.anime_hide);
        Animation slideBut = AnimationUtils.loadAnimation(this, R.animator.anime_click);
        // The launch listener is attached only to the clicked button's animation; ids other than
        // the two buttons start no animation, so nothing launches.
        slideBut.setAnimationListener(new IntentStartListener(this, intent));
        switch (v.getId()) {
            case R.id.butpod:
                // The sign of level becomes the sign of the list request level in
                // TableChoiseActivity.
                intent.putExtra("level", 1);
                perButton.startAnimation(slideUp);
                podButton.startAnimation(slideBut);
                break;
            case R.id.butper:
                intent.putExtra("level", -1);
                perButton.startAnimation(slideBut);
                podButton.startAnimation(slideUp);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_main);
        // TableDealer looks up the pref view, so it must be created after setContentView.
        dealer = new TableDealer(this);

        perButton = (Button) findViewById(R.id.butper);
        podButton = (Button) findViewById(R.id.butpod);
        Typeface typ = Typeface.createFromAsset(getAssets(), "fonts/Boncegro.ttf");
        perButton.setTypeface(typ);
        podButton.setTypeface(typ);
        perButton.setOnClickListener(this);
        podButton.setOnClickListener(this);

        loadAvatar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading restarts on every resume, even after an earlier success.
        startLoading();
        dealer.dealToDealer();
    }

    @Override
    protected void onStop() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Leaving the screen redeals the cards to the dealer zone, like onResume does.
        dealer.dealToDealer();
        super.onStop();
    }
}
