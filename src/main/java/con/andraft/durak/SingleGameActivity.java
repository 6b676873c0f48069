/*
 * Runs one online Durak table: it connects to the game server on resume, lays out one seat view
 * per player, and turns server messages, touches and game callbacks into plays, chat and results.
 * Server text arrives through onMessage and is posted to messageHandler. Player lists go through
 * handleResponse, which places each remote seat on a screen view relative to mySeat. The
 * seat-to-view map, the DurakGame instance and the socket task are shared by all of it; setupTable
 * must run before any of them is used, and onStop closes the socket again. Seat 0 deals once every
 * seat is ready, and onGameOver settles coins and reopens the ready step.
 */
package con.andraft.durak;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import con.andraft.durak.dialog.ChatMessageListener;
import con.andraft.durak.dialog.PlayerDialog;
import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.dialog.RequestDialog;
import con.andraft.durak.dialog.RequestListener;
import con.andraft.durak.listener.ChatSender;
import con.andraft.durak.listener.GameListener;
import con.andraft.durak.layout.TransferMode;
import con.andraft.durak.network.SocketListener;
import con.andraft.durak.network.SocketTask;
import con.andraft.durak.views.ImageGrid;
import con.andraft.durak.views.SmileChatController;
import con.andraft.durak.views.user.UserView;
import con.andraft.durak.views.user.IndicatorListener;
import con.andraft.durakrus.R;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that receives its own socket, game, chat, dialog and indicator callbacks, so the game,
 * the network task and the views all call back into this one object.
 */
@SuppressLint("ClickableViewAccessibility")
public final class SingleGameActivity extends Activity implements View.OnTouchListener, SocketListener, ChatSender,
        GameListener, ChatMessageListener, RequestListener, IndicatorListener {

    /**
     * Created in onCreate and released and set to null in onPause, which is why each later play
     * call checks it for null first.
     */
    SoundPool soundPool;
    int clockSoundId;
    int outSoundId;
    private int winSoundId;
    private int lossSoundId;
    /**
     * Maps a table seat number to the view that shows that player; mySeat always maps to the
     * bottom lvmain view once the first player list has been handled.
     */
    public HashMap<Integer, UserView> seatViews;
    DurakGame game;
    Button leftButton;
    Button rightButton;
    private UserView mainUserView;
    private View smilesLayout;
    private ImageGrid smileGrid;
    private SharedPreferences prefs;
    private PlayerDialog playerDialog;
    /**
     * Counts how often our own turn timed out during play; it is only incremented, so the count
     * spans every round played in this activity.
     */
    private int timeoutCount = 0;
    private SocketTask socketTask;
    private SmileChatController chatController;
    /**
     * Seat count of the table, taken from the "max" intent extra; 0 means setupTable is never run.
     */
    int maxPlayers = 0;
    private long tableId = 0;
    /**
     * Our seat at the table, which is 0 when a new table is created; seat 0 is the one that deals
     * in checkAllReady.
     */
    int mySeat = 0;
    /**
     * True once the Ready button has been offered for the current round, so refreshReadyState does
     * not offer it again until resetRound clears it.
     */
    boolean readyShown = false;
    int coins = 0;
    int level = 0;
    private RequestDialog requestDialog;
    boolean waitingNext = false;
    /**
     * Seat of another player whose turn ran out and is waiting for the delayed stealTimeout task,
     * or -1 when there is none.
     */
    int pendingSeat = -1;
    /**
     * Created with the activity on the main thread, so posted tasks such as stealTimeout run on
     * the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable stealTimeout = new StealTimeoutTask(SingleGameActivity.this);
    JSONObject jsonMessage;
    /**
     * Every non-acknowledgement server string and the end-of-connection signal (-1) go through
     * this handler.
     */
    Handler messageHandler = new GameMessageHandler(SingleGameActivity.this);

    /**
     * Posts the play to the UI thread because it can be reached from socket callbacks as well as
     * from touch handling.
     */
    void playCard(int cardIndex, boolean transfer) {
        runOnUiThread(new PlayCardTask(SingleGameActivity.this, cardIndex, transfer));
    }

    /**
     * Places remote players on screen from a server reply: sc "tables_info" carries a JSON array
     * with one object per seated player, while "userinfo" carries a single object, so length stays
     * 1. Each entry's "stul" is the seat, which picks the view, and its name, googleid and score
     * become the PlayerInfo shown there.
     */
    void handleResponse(String data, String sc) {
        JSONObject js_user;
        JSONArray js_array;
        int length = 1;
        int seat = 0;
        UserView lv = null;
        try {
            if (sc.equals("tables_info")) {
                js_array = new JSONArray(data);
                length = js_array.length();
            } else
                js_array = null;
            if (sc.equals("userinfo")) {
                js_user = new JSONObject(data);
            } else
                js_user = null;

            for (int i = 0; i < length; i++) {
                if (sc.equals("tables_info")) {
                    seat = js_array.getJSONObject(i).getInt("stul");
                }
                if (sc.equals("userinfo")) {
                    seat = js_user.getInt("stul");
                }
                // For two players the only opponent always goes to lvUser1.
                switch (maxPlayers) {
                    case 2:
                        lv = (UserView) findViewById(R.id.lvUser1);
                        break;
                    case 3:
                        // place the other player on the left or right view relative to our own seat
                        float clock = seat + 1;
                        // Worked values: mySeat 0, seat 1 gives 2*(0/-1) = -0.0, so lvUser1; seat
                        // 2 gives 3*(-1/-2) = 1.5, so lvUser2. mySeat 2, seat 0 gives 1.5, so
                        // lvUser1, and seat 1 gives 4, so lvUser2. In every case the seat after
                        // ours, counting upward and wrapping at 3, lands on lvUser1.
                        clock = clock * ((mySeat - seat + 1.0F) / (mySeat - seat));
                        if (mySeat >= clock) {
                            lv = (UserView) findViewById(R.id.lvUser1);
                        } else
                            lv = (UserView) findViewById(R.id.lvUser2);
                        break;
                    case 4:
                        // The nested cases all follow one rule: the offset (seat - mySeat) counted
                        // modulo 4 picks the view, 1 for lvUser1, 2 for lvUser2 and 3 for lvUser3;
                        // e.g. mySeat 2 and seat 0 give offset 2, so lvUser2.
                        switch (mySeat) {
                            case 0:
                                switch (seat) {
                                    case 1:
                                        lv = (UserView) findViewById(R.id.lvUser1);
                                        break;
                                    case 2:
                                        lv = (UserView) findViewById(R.id.lvUser2);
                                        break;
                                    case 3:
                                        lv = (UserView) findViewById(R.id.lvUser3);
                                        break;
                                }
                                break;
                            case 1:
                                switch (seat) {
                                    case 2:
                                        lv = (UserView) findViewById(R.id.lvUser1);
                                        break;
                                    case 3:
                                        lv = (UserView) findViewById(R.id.lvUser2);
                                        break;
                                    case 0:
                                        lv = (UserView) findViewById(R.id.lvUser3);
                                        break;
                                }
                                break;
                            case 2:
                                switch (seat) {
                                    case 3:
                                        lv = (UserView) findViewById(R.id.lvUser1);
                                        break;
                                    case 0:
                                        lv = (UserView) findViewById(R.id.lvUser2);
                                        break;
                                    case 1:
                                        lv = (UserView) findViewById(R.id.lvUser3);
                                        break;
                                }
                                break;
                            case 3:
                                switch (seat) {
                                    case 0:
                                        lv = (UserView) findViewById(R.id.lvUser1);
                                        break;
                                    case 1:
                                        lv = (UserView) findViewById(R.id.lvUser2);
                                        break;
                                    case 2:
                                        lv = (UserView) findViewById(R.id.lvUser3);
                                        break;
                                }
                                break;
                        }
                        break;
                }
                PlayerInfo info = null;
                if (sc.equals("tables_info")) {
                    info = new PlayerInfo(js_array.getJSONObject(i).getString("name"), js_array.getJSONObject(i)
                            .getString("googleid"), null, js_array.getJSONObject(i).getInt("score"));
                }
                if (sc.equals("userinfo")) {
                    info = new PlayerInfo(js_user.getString("name"), js_user.getString("googleid"), null,
                            js_user.getInt("score"));
                }
                lv.setOnTouchListener(this);
                // Binds our own seat to the bottom view the first time any player list arrives, so
                // the map always holds every seated player including us.
                if (seatViews.get(mySeat) == null) {
                    seatViews.put(mySeat, mainUserView);
                    seatViews.get(mySeat).bindIndicator(this, mySeat);
                }
                seatViews.put(seat, lv);
                seatViews.get(seat).setUser(info);
                seatViews.get(seat).bindIndicator(this, seat);
                // A player arriving or being re-sent clears every ready flag, so all seats have to
                // confirm Ready again.
                for (UserView uv : seatViews.values()) {
                    uv.setReady(false);
                }
                // From Honeycomb on, plain execute() runs tasks one after another, so the thread
                // pool lets each avatar download run in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new AvatarLoadTask(SingleGameActivity.this, lv, info, i)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new AvatarLoadTask(SingleGameActivity.this, lv, info, i).execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Increments either the stored "win" or "defeats" counter, and raises "record" when the
     * current score exceeds it; apply() writes to storage in the background.
     */
    void recordResult(boolean won) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        if (won) {
            ed.putInt("win", prefs.getInt("win", 0) + 1);
        } else {
            ed.putInt("defeats", prefs.getInt("defeats", 0) + 1);
        }
        if (prefs.getInt("record", 0) < PlayerInfo.getInstance().getScore()) {
            ed.putInt("record", PlayerInfo.getInstance().getScore());
        }
        ed.apply();
    }

    /**
     * Starts a round only when the number of ready views equals maxPlayers, and only on seat 0,
     * which shuffles, takes the first attacker from the saved state's "firsthod" and sends that
     * whole state to the other seats. A failure while starting is only printed, and the state is
     * still sent.
     */
    final void checkAllReady() {
        int countready = 0;
        for (UserView uv : seatViews.values()) {
            if (uv.isReady()) countready++;
        }
        if (countready == maxPlayers) {
            if (mySeat == 0) {

                try {
                    game.shuffleAndStart();
                    game.setAttackerIndex(game.buildSavedState().getInt("firsthod"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendJson(game.buildSavedState().toString());
            }
        }
    }

    /**
     * Share of the stake paid to each winner: four-player tables use a fixed table (20 gives 5, 40
     * gives 10, 60 gives 20, 100 gives 30, any other stake 0); otherwise the stake is split over
     * the other players, e.g. 2 players at 40 give 40 and 3 players at 60 give 30.
     */
    final int getBetAmount() {
        int coins2 = 0;
        if (maxPlayers == 4) {
            switch (coins) {
                case 20:
                    coins2 = 5;
                    break;
                case 40:
                    coins2 = 10;
                    break;
                case 60:
                    coins2 = 20;
                    break;
                case 100:
                    coins2 = 30;
                    break;
                default:
                    break;
            }
        } else {
            coins2 = coins / (maxPlayers - 1);
        }
        return coins2;
    }

    /**
     * Returns the SoundPool sound id, or -1 when the asset cannot be opened; a failure to close
     * the descriptor is only printed after the sound has been loaded.
     */
    private int loadSound(String name) {
        int load = -1;
        AssetFileDescriptor descriptor;
        try {
            descriptor = getAssets().openFd("sounds/" + name);
        } catch (IOException e) {
            return load;
        }
        load = soundPool.load(descriptor, 1);
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return load;
    }

    /**
     * Clears the ready and finished flags of every seat and readyShown, so the next
     * refreshReadyState can offer the Ready button again.
     */
    final void resetRound() {
        for (UserView uv : seatViews.values()) {
            uv.setReady(false);
            uv.setFinish(false);
        }
        readyShown = false;
    }

    /**
     * Does nothing before connectToServer or after closeConnection; a failed send is reported to
     * the user through the request dialog instead of being thrown.
     */
    void sendJson(String json) {
        if (socketTask != null)
            try {
                socketTask.send(json);
            } catch (Exception e) {
                if (requestDialog != null) {
                    requestDialog.showServerClosed(getResources().getString(R.string.disconnect));
                }
            }
    }

    /**
     * Returns the MD5 digest of the string's default-charset bytes, appending each byte's unsigned
     * value in hex.
     */
    private final String md5(final String s) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(s.getBytes());
        byte[] messageDigest = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (byte messageByte : messageDigest) {
            hexString.append(Integer.toHexString(0xFF & messageByte));
        }
        return hexString.toString();
    }

    /**
     * Offers the Ready button only when every seat has a user: it counts views whose getUser is
     * not null, and at maxPlayers it shows Ready, hides the left button and starts the turn
     * indicator on every seat; otherwise both buttons stay hidden.
     */
    final void refreshReadyState() {
        if (!readyShown) {
            rightButton.setText("");
            rightButton.setVisibility(View.INVISIBLE);
            int count = 0;
            for (UserView uv : seatViews.values()) {
                if (uv.getUser() != null) {
                    count++;
                }
            }
            if (count == maxPlayers) {
                readyShown = true;
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(getResources().getString(R.string.ready));
                leftButton.setVisibility(View.INVISIBLE);
                leftButton.setText("");
                for (UserView uv : seatViews.values()) {
                    uv.setIndicatorAnimating(true);
                    uv.setHod(true);
                }
            } else {
                rightButton.setVisibility(View.INVISIBLE);
                rightButton.setText("");
                leftButton.setVisibility(View.INVISIBLE);
                leftButton.setText("");
            }
        }
    }

    /**
     * Only 2, 3 or 4 players have a layout; other counts leave no content view set.
     */
    private void setLayoutForPlayers(int maxPlayers) {
        switch (maxPlayers) {
            case 2:
                setContentView(R.layout.two_players_layout);
                break;
            case 3:
                setContentView(R.layout.three_players_layout);
                break;
            case 4:
                setContentView(R.layout.four_players_layout);
                break;
        }
    }

    /**
     * Sends the login and table request over a new socket: a tableId of 0 asks for a new table
     * with this level, seat count and stake, any other id asks to join that table. The "secret"
     * field is the MD5 of the MD5 of the salt joined to the current time, and the same time goes
     * in "hash".
     */
    private void connectToServer() {
        JSONObject parameters = new JSONObject();
        try {
            JSONObject userinfo = new JSONObject();
            long l = System.currentTimeMillis();
            // salt shared with the server, hashed together with the timestamp
            final String SECRET_GOOGLE = "YOUR_SECRET_SALT";
            userinfo.put("name", PlayerInfo.getInstance().getName());
            userinfo.put("secret", md5(md5(SECRET_GOOGLE + l)));
            userinfo.put("hash", l);
            userinfo.put("score", PlayerInfo.getInstance().getScore());
            userinfo.put("googleid", PlayerInfo.getInstance().getGoogleId());

            parameters.put("level", level);
            parameters.put("maxgamers",
                    maxPlayers);
            parameters.put("maxcoins", coins);
            parameters.put("userinfo", userinfo);
            if (tableId == 0)
                parameters.put("#sc", "new_stol");
            else {
                parameters.put("#sc", "enter_stol");
                parameters.put("table_id", tableId);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Task id 2 is the value onFinished and onFailed check before signalling the end of the
        // connection.
        socketTask = new SocketTask(parameters.toString(), SingleGameActivity.this, 2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            socketTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            socketTask.execute();
        }
    }

    /**
     * Builds the table screen; the layout must be set first because every view lookup below
     * depends on it. The game starts in the empty stage, and the bottom view shows our own profile
     * before any server reply arrives.
     */
    final void setupTable(int maxPlayers) {
        setLayoutForPlayers(maxPlayers);
        LinearLayout adlayout = (LinearLayout) findViewById(R.id.adView);
        // A banner is added only when the splash screen's bannerOk flag is set; otherwise the ad
        // area is removed from the layout.
        if (ZastavkaActivity.bannerOk) {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(getResources().getString(R.string.reclama_banner));
            adlayout.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        } else
            adlayout.setVisibility(View.GONE);
        leftButton = (Button) findViewById(R.id.leftButton);
        rightButton = (Button) findViewById(R.id.rightButton);
        seatViews = new HashMap<>(maxPlayers);
        game = new DurakGame(this, this, leftButton, rightButton);
        game.setPlayerCount(maxPlayers);
        game.setHumanSeat(mySeat);
        game.setLevel(level);
        game.setGameState(Stage.empty);
        game.startGame();

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Boncegro.ttf");
        leftButton.setTypeface(font);
        rightButton.setTypeface(font);

        mainUserView = (UserView) findViewById(R.id.lvmain);
        smilesLayout = findViewById(R.id.layoutSmiles);
        smileGrid = (ImageGrid) findViewById(R.id.imSmiles);
        chatController = new SmileChatController(findViewById(R.id.lvmenu),
                smileGrid, smilesLayout, this);
        chatController.initChat(this, this);
        mainUserView.setUser(PlayerInfo.getInstance());
        mainUserView.setOnTouchListener(SingleGameActivity.this);
        smileGrid.setOnTouchListener(SingleGameActivity.this);
        leftButton.setOnClickListener(new GameButtonListener(this));
        rightButton.setOnClickListener(new ReadyTransferListener(this));


    }

    /**
     * Setting the task to null turns later sendJson calls into no-ops.
     */
    private void closeConnection() {
        if (socketTask != null) {
            socketTask.cancel();
            socketTask = null;
        }
    }

    @Override
    public void onFinished(int what) {
        // Only the game connection (task id 2) is reported; message -1 tells the handler the
        // connection has ended.
        if (what == 2) {
            messageHandler.sendEmptyMessage(-1);
        }
    }

    @Override
    public void onCardPlayed(int cardIndex, TransferMode mode) {
        // TRUE plays the card normally, PEREVOD passes the attack on with it, and PEREVODKOZIR
        // lets the player choose between covering and transferring.
        switch (mode) {
            case TRUE:
                playCard(cardIndex, false);
                break;
            case PEREVOD:
                playTransfer(cardIndex);
                break;
            case PEREVODKOZIR:
                offerCoverOrTransfer(cardIndex);
                break;
        }
    }

    @Override
    public void onPlayerOut(int seat, PlayerInfo info) {

        // When our own turn runs out during play, the first two timeouts play any legal card, or
        // press the left button when none can be played; the third ends the activity with the
        // prostoi result, as does a timeout outside play.
        if (seat == mySeat) {
            waitingNext = false;
            pendingSeat = -1;
            if (game.getGameState() == Stage.igra) {
                timeoutCount++;
                if (timeoutCount < 3) {
                    if (!game.playAnyCard()) {
                        leftButton.performClick();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("finish", GameMode.prostoi);
                    if (getParent() == null) {
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        getParent().setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
            } else {
                Intent intent = new Intent();
                intent.putExtra("finish", GameMode.prostoi);
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    getParent().setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
            return;
        }
        // For another seat the timeout is handled later by stealTimeout, delayed by 3000 ms plus 2
        // ms per seat number, e.g. 3004 ms on seat 2.
        waitingNext = true;
        pendingSeat = seat;

        handler.postDelayed(stealTimeout, 3000 + mySeat * 2);
    }

    /**
     * Any server result ends the activity and reports the internet mode to the caller.
     */
    @Override
    public void onResult(ResponseStatus result) {
        Intent intent = new Intent();
        intent.putExtra("finish", GameMode.internet);
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onMessage(String message) {
        // The server's "error" and "ok" acknowledgements are dropped; any other text is handed to
        // messageHandler on the main thread.
        if (message.equals("error")) return;
        if (message.equals("ok")) return;
        final Message msg = new Message();
        msg.obj = message;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onGameOver(boolean draw) {
        // loserSeat ends up as the first seat still unfinished, in map iteration order, or 0 if
        // none is. That seat is charged the full stake. Every finished seat gets the getBetAmount
        // share, e.g. 3 players at 60: -60 for it, +30 for each of the others.
        int loserSeat = 0;
        // In a draw every seat is shown winning the full stake and it counts as a win locally.
        if (draw) {
            for (UserView uv : seatViews.values()) {
                uv.showResult(this.coins);
            }
            recordResult(true);
        } else {

            for (Map.Entry<Integer, UserView> entry : seatViews.entrySet()) {
                if (!entry.getValue().isFinished()) {
                    loserSeat = entry.getKey();
                    break;
                }
            }
            int coins = getBetAmount();
            seatViews.get(loserSeat).showResult(-this.coins);
            for (Map.Entry<Integer, UserView> entry : seatViews.entrySet()) {
                if (entry.getValue().isFinished()) {
                    entry.getValue().showResult(coins);
                    if ((entry.getKey() == mySeat) && (mySeat != loserSeat)) {
                        if (soundPool != null)
                            soundPool.play(winSoundId, 0.5f, 0.5f, 2, 0, 1);
                    }
                }
            }
            // Our score changes only here: if the loser's view is lvmain we lose the full stake,
            // otherwise we gain the winner's share even if we are not the one who finished.
            if (seatViews.get(loserSeat).getId() == R.id.lvmain) {
                if (soundPool != null)
                    soundPool.play(lossSoundId, 1.0f, 1.0f, 2, 0, 1);
                PlayerInfo.getInstance().setScore(PlayerInfo.getInstance().getScore() - this.coins);
                recordResult(false);
            } else {
                PlayerInfo.getInstance().setScore(PlayerInfo.getInstance().getScore() + coins);
                recordResult(true);
            }
        }

        // With less than one stake left the activity returns the ochki result and finishes; the
        // round is still reset below.
        if (PlayerInfo.getInstance().getScore() < this.coins) {
            Intent intent = new Intent();
            intent.putExtra("finish", GameMode.ochki);
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                getParent().setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }

        resetRound();
        refreshReadyState();
    }

    @Override
    public void onFailed(int what) {
        if (what == 2) {
            messageHandler.sendEmptyMessage(-1);
        }
    }

    /**
     * Shows the text on our own view at once and sends it to the other seats with our seat number.
     */
    @Override
    public void sendMessage(String message) {
        mainUserView.showMessage(null, message);
        JSONObject json = new JSONObject();
        try {
            json.put("mes", message).put("stul", mySeat);
            sendJson(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void playTransfer(int cardIndex) {
        playCard(cardIndex, true);
    }

    /**
     * Opens the chat and appends the chosen text followed by ", " to the message field, so more
     * text can follow it.
     */
    @Override
    public void onMessageSent(String message) {
        chatController.showChat();
        message += ", ";
        chatController.getChatDialog().getMessageField().append(message);
    }

    public void offerCoverOrTransfer(int cardIndex) {
        runOnUiThread(new ShowCoverButtonsTask(this, cardIndex));
    }

    /**
     * A card dropped on the table is tried as a play from our own seat; DurakGame decides whether
     * it is legal.
     */
    @Override
    public void onCardDropped(int cardIndex) {
        game.tryPlayCard(mySeat, cardIndex);
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedinstancestate) {
        // The title-bar feature must be requested before any content is set, so it comes ahead of
        // super.onCreate and setupTable.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedinstancestate);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        playerDialog = new PlayerDialog(this);
        playerDialog.setListener(this);
        // The pool plays one stream at a time; the clock sound is started with loop -1, so it
        // repeats until stopped.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        clockSoundId = loadSound("clock.ogg");
        soundPool.play(clockSoundId, 1, 1, 1, -1, 1.0f);
        soundPool.pause(clockSoundId);
        outSoundId = loadSound("gamer_out.ogg");
        winSoundId = loadSound("game_win.ogg");
        lossSoundId = loadSound("game_loss.ogg");
        requestDialog = new RequestDialog(this);
        requestDialog.setListener(this);
        // Table settings come from the intent: seat count, stake, level and an optional table id
        // to join.
        maxPlayers = getIntent().getIntExtra("max", 0);
        coins = getIntent().getIntExtra("coins", 0);
        level = getIntent().getIntExtra("level", 0);
        tableId = getIntent().getLongExtra("idTable", 0);
        if (tableId == 0)
            mySeat = 0;


        if (maxPlayers != 0) setupTable(maxPlayers);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        smileGrid.releaseSmiles();
    }

    /**
     * Pausing always ends the activity, after the sound pool has been released and set to null for
     * the null checks elsewhere.
     */
    @Override
    protected void onPause() {
        if (soundPool != null)
            soundPool.release();
        soundPool = null;
        finish();
        super.onPause();
    }

    /**
     * Runs on every resume, so each time the activity comes back it opens a new connection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        connectToServer();
    }

    /**
     * Stops every turn indicator; leaving mid-game after pressing Ready costs the full stake and
     * counts as a defeat. Then the game returns to the empty stage and the socket is closed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (seatViews != null) {
            for (UserView uv : seatViews.values()) {
                uv.setHod(null);
                uv.setIndicatorAnimating(false);
            }
        }
        if (game != null) {
            if (game.getGameState() == Stage.igra) {
                if (seatViews.get(mySeat).isReady()) {
                    OptionsActivity.optionsChanged = true;
                    PlayerInfo.getInstance().setScore(PlayerInfo.getInstance().getScore() - coins);
                    recordResult(false);
                }
            }
            game.setGameState(Stage.empty);
            game.startGame();
        }
        closeConnection();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.lvmain:
                    chatController.setPanelVisible(!this.chatController.isChatOpen());
                    return chatController.isVisible() ? this.chatController.hidePanel() : false;
                case R.id.lvUser1:
                    // The loop finds which seat is shown on the tapped view, since the
                    // seat-to-view mapping depends on mySeat.
                    for (Map.Entry<Integer, UserView> entry : seatViews.entrySet()) {
                        if ((entry.getValue().getUser() != null) && (entry.getValue().getId() == R.id.lvUser1)) {
                            playerDialog.showPlayer(entry.getValue().getUser(), entry.getKey());
                            playerDialog.show();
                            break;
                        }
                    }
                    return false;
                case R.id.lvUser2:
                    for (Map.Entry<Integer, UserView> entry : seatViews.entrySet()) {
                        if ((entry == null) || (entry.getValue().getUser() == null))
                            continue;
                        if (entry.getValue().getId() == R.id.lvUser2) {
                            playerDialog.showPlayer(entry.getValue().getUser(), entry.getKey());
                            playerDialog.show();
                            break;
                        }
                    }
                    return false;
                case R.id.lvUser3:
                    for (Map.Entry<Integer, UserView> entry : seatViews.entrySet()) {
                        if ((entry == null) || (entry.getValue().getUser() == null))
                            continue;
                        if (entry.getValue().getId() == R.id.lvUser3) {
                            playerDialog.showPlayer(entry.getValue().getUser(), entry.getKey());
                            playerDialog.show();
                            break;
                        }
                    }
                    return false;
                case R.id.imSmiles:
                    mainUserView.setSmile(chatController.getSmileGrid().getCell(event));
                    // The smile is sent to the other seats as {"smile": n, "stul": our seat}.
                    jsonMessage = new JSONObject();

                    try {
                        jsonMessage.put("smile", chatController.getSmileGrid().getSmileNumber());
                        jsonMessage.put("stul", mySeat);
                        sendJson(jsonMessage.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return chatController.hidePanel();
                default:
                    break;
            }
        }
        switch (v.getId()) {
            case R.id.pref:
                // Events on the pref surface are forwarded to it; every other view's events are
                // consumed here.
                return ((PrefGLSurfaceView) findViewById(R.id.pref)).onTouchEvent(event);
            default:
                return true;
        }

    }


}
