/*
 * Loads startup data off the UI thread: first a remote config text, then the player's profile
 * looked up by Android ID, which is parsed into PlayerInfo through the activity. Both strings are
 * stored on ZastavkaActivity fields. The stream field is shared with finishLoad, which runs on the
 * UI thread after the background work. finishLoad shuts both clients down, closes the last stream,
 * checks the config with handleStartupJson and only then marks dataLoaded and signals loadHandler.
 */
package con.andraft.durak;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

class StartupTask extends AsyncTask<String ,Void ,Boolean> {
    final ZastavkaActivity activity;
    /**
     * One client per request, so each can be shut down on its own in finishLoad.
     */
    HttpClient httpclient = new DefaultHttpClient();
    HttpClient userHttpClient = new DefaultHttpClient();
    /**
     * Holds the last stream opened; readStream already closes the config stream before the field
     * is reassigned to the profile stream.
     */
    InputStream is = null;

    StartupTask(ZastavkaActivity zastavkaActivity) {
        super();
        this.activity = zastavkaActivity;
    }

    /**
     * Runs on the background thread through doInBackground and returns false on any failure, so
     * finishLoad only needs the flag.
     */
    protected Boolean loadStartupData(String... params) {
        boolean loaded = true;
        try {
            is = httpclient.execute(new HttpGet("https://www.cardgame.example/css/1.css")).getEntity().getContent();
            if (is != null) {
                activity.remoteConfig = activity.readStream(is);
                // Reached only when the config stream is non-null; the profile is keyed by the
                // device's Android ID.
                HttpResponse response = userHttpClient.execute(new HttpGet("https://www.cardgame.example/durak/rest/x/0/" + activity.getAndroidId()));
                // 204: no profile on the server yet, start with a default one
                if (response.getStatusLine().getStatusCode() == 204) {
                    // The default profile has the same keys parseUserJson reads, so a new player
                    // passes the same parse as a stored one.
                    JSONObject jsonObject = new JSONObject().put("nickname", "noName").put("ochki", 100).put("lastlogin", System.currentTimeMillis()).put("gcm", true);
                    activity.userData = jsonObject.toString();
                    OptionsActivity.profileChanged = true;
                    OptionsActivity.optionsChanged = true;
                } else {
                    is = response.getEntity().getContent();
                    if (is != null) activity.userData = activity.readStream(is);
                    else {
                        loaded = false;
                        return loaded;
                    }
                }
                // A server profile lacking nickname, ochki or lastlogin makes this false even
                // though the download worked.
                loaded = activity.parseUserJson(activity.userData);
            } else loaded = false;
        } catch (Exception e) {
            // Network, HTTP and JSON errors all end up here as a false result rather than an
            // uncaught exception.
            e.printStackTrace();
            loaded = false;
        }
        return loaded;
    }

    /**
     * Called from onPostExecute on the UI thread; the clients are shut down first so connections
     * are released whether loading failed or not.
     */
    protected void finishLoad(Boolean b){
        httpclient.getConnectionManager().shutdown();
        userHttpClient.getConnectionManager().shutdown();
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!b) {
            activity.dataLoaded = false;
        } else {
            // A successful download can still be rejected here, for a "war" message or a version
            // mismatch, which leaves dataLoaded false.
            if (!activity.handleStartupJson(activity.remoteConfig)) {
                activity.dataLoaded = false;
            } else {
                activity.dataLoaded = true;
                activity.loadHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return loadStartupData(params);
    }
    @Override
    protected void onPostExecute(Boolean result) {
        finishLoad(result);
    }
}
