/*
 * Starts the launcher screen, waits through Apps.idleUntil until dataLoaded is set, then prints
 * the app title, both start buttons' labels and the loaded player's name and score. Nothing is
 * asserted, so it fails only if waiting or a lookup throws.
 */
package con.andraft.durak;

import android.widget.Button;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durakrus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app at its launcher against the stand-in servers and prints its start screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ZastavkaActivity app = Apps.start(ZastavkaActivity.class, null);
        Apps.idleUntil(() -> app.dataLoaded);
        System.out.println("Start screen: " + app.getString(R.string.durak)
                + " | " + ((Button) app.findViewById(R.id.butpod)).getText()
                + " | " + ((Button) app.findViewById(R.id.butper)).getText()
                + " | player " + PlayerInfo.getInstance().getName() + ", " + PlayerInfo.getInstance().getScore() + " points");
    }
}
