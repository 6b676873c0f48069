/*
 * Sends the push broadcast the app listens for and checks that it starts GcmMessageHandler while
 * holding a wake lock. It then runs that service's handler on the push and checks notification 1.
 * That notification must carry the push's title and text and open ZastavkaActivity. Finally it
 * checks that handling the push releases the wake lock.
 */
package con.andraft.durak.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import con.andraft.durak.ZastavkaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** A push becomes a notification that opens the start screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void aPushBecomesANotificationThatOpensTheStartScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "Турнир").putExtra("mes", "Начало в 20:00"));
        // Delivers the queued broadcast, so the receiver runs before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmMessageHandler.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        GcmMessageHandler service = Robolectric.buildService(GcmMessageHandler.class, started).create().get();
        // Calling the handler directly runs the push's handling on the test thread.
        service.onHandleIntent(started);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Турнир", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Начало в 20:00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ZastavkaActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(wakeLock.isHeld());
        // A wake lock is released once.
        assertFalse(GcmBroadcastReceiver.completeWakefulIntent(started));
    }
}
