/*
 * Shows the list of tables for one level and lets the player switch mode, open the profile or
 * create a table. Each list request is a SocketTask sending "stolchoise" with level selectedMode *
 * level. Its messages are parsed on the UI thread by TableListParser into tables, and its finish
 * or failure becomes a TableChoiseHandler message. A RequestDialog is recreated per request. Its
 * results, together with onResume and mode changes, start new requests through requestIfIdle.
 * onResume also refreshes the profile views, posts idleTimeout and starts GcmRegistrationTask,
 * while onStop dismisses the dialog, drops the request, removes the timeout and releases icons.
 */
package con.andraft.durak;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import con.andraft.durak.dialog.CreateTableDialog;
import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.dialog.RequestDialog;
import con.andraft.durak.dialog.RequestListener;
import con.andraft.durak.dialog.TableCreateListener;
import con.andraft.durak.network.SocketListener;
import con.andraft.durak.network.SocketTask;
import con.andraft.durak.views.TableInfo;
import con.andraft.durak.views.TableListAdapter;
import con.andraft.durakrus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TableChoiseActivity extends Activity
        implements OnClickListener, OnCheckedChangeListener, SocketListener, TableCreateListener, RequestListener, AdCallback {
    ListView listView;
    private SocketTask choiseTask;
    RequestDialog dialog;
    private CreateTableDialog createTableDialog;
    /**
     * level comes from the "level" extra, 1 or -1 from ZastavkaActivity's buttons, and
     * selectedMode from the radio group. For example, mode 3 on a -1 launch sends level -3.
     * maxPlayers and stake are set by onTableCreated.
     */
    int maxPlayers = 0, level = 0, selectedMode = 1;
    private TextView scoreView;
    InterstitialAdManager adManager;
    private ImageButton avatarButton;
    private boolean profileOpened = false;
    private SharedPreferences preferences;
    /**
     * Static texts filled by ZastavkaActivity.handleStartupJson from the config keys "1" to "3"
     * and "-1" to "-3"; they stay null unless that config carried "mes".
     */
    public static String
            oneText,
            twoText,
            threeText,
            negOneText,
            negTwoText,
            negThreeText;
    /**
     * Shared with TableListRefresher and TableListParser; it may also hold the daily reward entry,
     * whose id is -2.
     */
    final List<TableInfo> tables = new ArrayList<>();
    View footerView;

    int stake;
    /**
     * requestIfIdle starts a request only while this is false.
     */
    boolean loading = false;
    long selectedTableId;
    int idleSeconds = 0;
    /**
     * Set by onTableCreated and cleared by onFinished, so messages 0 and 1 are sent only for the
     * finish that follows a table creation.
     */
    boolean waitingForResult = false;

    @SuppressLint("HandlerLeak")
    final Handler messageHandler = new TableChoiseHandler(this);

    final Handler handler = new Handler();
    /**
     * Posted in onResume and removed in onStop, so it is only queued while the screen is visible.
     */
    final Runnable idleTimeout = new ConnectionTimeoutTask(this);

    /**
     * Each digest byte is masked to 0..255 before hex conversion, so a byte of -1 becomes "ff"
     * rather than a sign-extended value.
     */
    final String md5(String s) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(s.getBytes());
        byte[] bites = md5.digest();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bites.length; i++) {
            int val = bites[i] & 0xff;
            stringBuffer.append(Integer.toHexString(val));
        }
        return stringBuffer.toString();
    }

    private void requestIfIdle() {
        if(!loading) requestChoise();
    }

    /**
     * Opens a new RequestDialog and sends a "stolchoise" request, cancelling an earlier list task.
     * The socket task reports back under executor id 1.
     */
    private void requestChoise() {
        loading = false;
        // Each request gets a fresh dialog whose results come back to onResult.
        dialog = new RequestDialog(this);
        dialog.tryConnect();
        dialog.setListener(this);

        // The earlier task is cancelled and dropped, so only one list task is live at a time.
        if(choiseTask != null) choiseTask.cancel();
        choiseTask = null;
        if(choiseTask == null){
            try {
                // The sent level carries both mode and direction. For example, mode 2 with level 1
                // sends 2, and mode 2 with level -1 sends -2.
                JSONObject json = new JSONObject().put("#sc", "stolchoise").put("level", selectedMode * level);
                choiseTask = new SocketTask(json.toString(), this, 1);
                // From Honeycomb on, execute() runs tasks one at a time; the thread pool lets this
                // task run beside others, such as GcmRegistrationTask.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    choiseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    choiseTask.execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the refresh to the UI thread, so it can be called from socket callbacks.
     */
    final void updateUi() {
        runOnUiThread(new TableListRefresher(this));
    }

    @Override
    public void onFinished(int executorId) {
        loading = false;
        // Finishes from other executors, or without a pending table creation, only reset the
        // flags.
        if(executorId == 1 && waitingForResult) {
            messageHandler.sendEmptyMessage(0);
            messageHandler.sendEmptyMessage(1);
        }
        waitingForResult = false;

    }

    final void cancelRequest() {
        loading = false;
        if(choiseTask != null) choiseTask.cancel();
        choiseTask = null;
    }

    @Override
    public void onFailed(int executorId) {
        // Only failures of the list task (executor 1) are reported to the handler, as message 2.
        if (executorId == 1) {
            loading = false;
            messageHandler.sendEmptyMessage(2);
        }
    }

    /**
     * The button shows the avatar PlayerInfo held before the file reload below; the bitmap read
     * from avatar.png is displayed on the next call.
     */
    private void updateProfileViews() {
        scoreView.setText(String.valueOf(PlayerInfo.getInstance().getScore()));
        try {
            Bitmap bm = PlayerInfo.getInstance().getAvatar();
            if(bm == null) {
                avatarButton.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
            } else avatarButton.setImageBitmap(bm);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        File file = getFileStreamPath("avatar.png");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            FileInputStream in = new FileInputStream(file);
            Bitmap b = BitmapFactory.decodeStream(in, null, options);
            PlayerInfo.getInstance().setAvatar(b);
            in.close();
        } catch (FileNotFoundException e) {
            // With no saved avatar file, the bundled unknown drawable becomes the avatar.
            PlayerInfo.getInstance().setAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.unknown));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the tables also refreshes the list, so an old entry disappears right away.
     */
    private void clearTables() {
        tables.clear();
        updateUi();
    }

    final int getVersionCode() {
        // Stays 1 if the package lookup fails.
        int version = 1;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    final void addDailyReward() {
        preferences = getPreferences(MODE_PRIVATE);
        // An absent key reads as true, so a fresh install starts in the not-reclaimable state.
        boolean isBonusReceived = preferences.getBoolean("RECLAMA", true);
        boolean canReclaim = !isBonusReceived;

        // Returns early when a reward entry (id -2) is already listed, so repeated calls add at
        // most one.
        for(TableInfo i : tables) if(i.getTableId() == -2L) return;

        try {
            // The bonus grows with the time since the last login: 1, 3 or 7 days
            int reward = 0;
            // Later checks override earlier ones, so lastSeen 4 days ago gives 60.
            if (PlayerInfo.getInstance().getLastSeen() <= System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
                reward = 20;
            }
            if (PlayerInfo.getInstance().getLastSeen() <= System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS) {
                reward = 60;
            }
            if (PlayerInfo.getInstance().getLastSeen() <= System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS) {
                reward = 100;
            }
            // Entered when the login gap earned a reward or a stored reward is waiting to be
            // reclaimed.
            if(reward != 0 || canReclaim) {
                final TableInfo ti = new TableInfo(null, -2);
                String reclamaRequest = getResources().getString(R.string.get) + " " + reward + " " + getResources().getString(R.string.points);
                ti.setNames(reclamaRequest);

                if(canReclaim) {
                    // Reclaiming offers the stored amount, 100 if nothing was stored.
                    ti.setMaxCoins(preferences.getInt("coins", 100));
                } else {
                    ti.setMaxCoins(reward);
                }

                // The entry is listed only with a nonzero current reward. For example, if lastSeen
                // was two days ago and a reclaim is pending, the reward is 20 and the stored coins
                // are offered; if lastSeen was an hour ago, nothing is listed.
                if(ti.getMaxCoins() != 0 && reward != 0) tables.add(ti);

                // A new reward is remembered with RECLAMA false, so the next call takes the
                // reclaim branch until onAdOpened sets it back to true.
                if(!canReclaim) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("RECLAMA", false);
                    editor.putInt("coins", reward);
                    editor.commit();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(final String message) {
        // The callback may arrive off the UI thread; parsing and list changes happen on it.
        runOnUiThread(new TableListParser(this, message));
    }

    @Override
    public void onResult(ResponseStatus result) {
        // Any dialog outcome re-requests the list unless a load is marked in progress.
        requestIfIdle();
    }

    @Override
    public void onConnected() {
        // Message 0 is queued before -1, so the handler sees them in that order.
        messageHandler.sendEmptyMessage(0);
        messageHandler.sendEmptyMessage(-1);
    }

    @Override
    public void onTableCreated(int bet, int maxLimit) {
        // Setting this before cancelRequest makes the next executor-1 finish send messages 0 and
        // 1.
        waitingForResult = true;
        if(dialog != null) dialog.tryConnect();
        cancelRequest();
        selectedTableId = 0;
        stake = bet;
        maxPlayers = maxLimit;
    }

    @Override
    public void onAdOpened() {
        // Marks the reward as taken, which stops the reclaim branch in addDailyReward.
        preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("RECLAMA", true);
        editor.commit();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onAdShown() {
        if(dialog != null) dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (resultCode == RESULT_OK) {
                int warntext = R.string.tableIsFull;
                if(data.hasExtra("finish")) {
                    // Comparing with == works because enum constants keep their identity through
                    // serialization.
                    if(data.getSerializableExtra("finish") == GameMode.internet) {
                        warntext = R.string.internet;
                    } else if(data.getSerializableExtra("finish") == GameMode.ochki) {
                        warntext = R.string.ochki;
                    } else if(data.getSerializableExtra("finish") == GameMode.prostoi) {
                        warntext = R.string.prostoi;
                    }
                }
                if(dialog != null) dialog.showContinueMessage(getResources().getString(warntext));
            }
        }
    }

    /**
     * Each mode switch clears the tables and cancels the old request before re-requesting.
     * cancelRequest clears loading, so requestIfIdle always proceeds.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the three radio buttons leave the mode and the list unchanged.
        switch (checkedId) {
            case R.id.radio1:
                selectedMode = 1;
                clearTables();
                cancelRequest();
                requestIfIdle();
                break;
            case R.id.radio2:
                selectedMode = 2;
                clearTables();
                cancelRequest();
                requestIfIdle();
                break;
            case R.id.radio3:
                selectedMode = 3;
                clearTables();
                cancelRequest();
                requestIfIdle();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // profileOpened blocks a second OptionsActivity from repeated taps until onResume clears
        // it.
        if (v.getId() == R.id.profilImageView1 && !profileOpened) {
            startActivity(new Intent(this, OptionsActivity.class));
            profileOpened = true;
        }
        if(v.getId() == R.id.but_footer){
            // Below 20 points an ad is offered, but the create dialog below opens either way.
            if(PlayerInfo.getInstance().getScore() < 20) {
                dialog.tryConnect();
                adManager.showAd(20);
            }
            // Uses the same multiplier as the list request, so the new table matches the shown
            // level.
            createTableDialog.showWithMultiplier(selectedMode * level);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_table_choise);
        Typeface typ = Typeface.createFromAsset(getAssets(), "fonts/Boncegro.ttf");
        // Defaults to 0, which would make every request and multiplier 0.
        level = getIntent().getIntExtra("level", 0);

        footerView = getLayoutInflater().inflate(R.layout.footer_listview, null);
        ((Button)footerView.findViewById(R.id.but_footer)).setOnClickListener(this);

        avatarButton = (ImageButton) findViewById(R.id.profilImageView1);
        avatarButton.setOnClickListener(this);
        scoreView = (TextView) findViewById(R.id.score);
        scoreView.setTypeface(typ);

        RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
        // Starts at index 1, so the first radio button is never changed. The second needs 200
        // points and the third 2000; a score of 500 enables only the second.
        for (int i = 1; i < rg.getChildCount(); i++) {
            switch (i) {
                case 1:
                    if(PlayerInfo.getInstance().getScore() < 200) ((RadioButton) rg.getChildAt(i)).setEnabled(false);
                    else ((RadioButton) rg.getChildAt(i)).setEnabled(true);
                    break;
                case 2:
                    if(PlayerInfo.getInstance().getScore() < 2000) ((RadioButton) rg.getChildAt(i)).setEnabled(false);
                    else ((RadioButton) rg.getChildAt(i)).setEnabled(true);
                    break;
                default:
                    break;
            }
        }

        rg.setOnCheckedChangeListener(this);

        listView = (ListView)findViewById(R.id.listView1);

        createTableDialog = new CreateTableDialog(this);
        createTableDialog.setListener(this);

        adManager = new InterstitialAdManager(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestIfIdle();
        // Runs idleTimeout on this main-thread handler right after resuming.
        handler.post(idleTimeout);
        updateProfileViews();
        profileOpened = false;

        // A new registration task starts on every resume.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GcmRegistrationTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GcmRegistrationTask(this).execute();
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        DurakGame.screenWidth = size.x;
        DurakGame.screenHeight = size.y;

        // The footer height tracks screen width, so a 1080-pixel-wide screen gives a minimum of
        // 108.
        footerView.setMinimumHeight(DurakGame.screenWidth / 10);
    }

    /**
     * The dialog is dismissed but kept, so that onActivityResult can show the game's message in it, and
     * the request is dropped and icons released before super.onStop.
     */
    @Override
    protected void onStop() {
        if (dialog != null) {
            dialog.dismiss();
        }
        cancelRequest();
        handler.removeCallbacks(idleTimeout);
        TableListAdapter.releaseIcons();
        super.onStop();
    }
}
