/*
 * Turns each incoming push intent into a status-bar notification. onCreate fetches the
 * NotificationManager that showNotification needs. onHandleIntent, called by IntentService for
 * each queued intent, passes the title and mes extras to showNotification and then completes the
 * wakeful intent.
 */
package con.andraft.durak.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import con.andraft.durak.ZastavkaActivity;
import con.andraft.durakrus.R;

public class GcmMessageHandler extends IntentService {

	private NotificationManager notificationManager;

	private void showNotification(String title, String message, int iQueueNumber) {
        Notification notification =
                new Notification(R.drawable.ic_launcher, title,
                        System.currentTimeMillis());
        // Tapping the notification opens ZastavkaActivity, and FLAG_AUTO_CANCEL below removes the
        // notification at that tap.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ZastavkaActivity.class), 0);
        notification.setLatestEventInfo(this, title, message,
                contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // With the fixed id 1, each new message replaces the notification already shown instead of
        // adding another.
        notificationManager.notify(1, notification);
	}

	public GcmMessageHandler() {
		super("GcmMessageHandler");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		gcm.getMessageType(intent);
		showNotification(extras.getString("title"), extras.getString("mes"), extras.getInt("level"));
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
