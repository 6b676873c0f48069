/*
 * Hands each push intent, extras included, to GcmMessageHandler as a started service while a
 * partial wake lock is held. Each lock is filed under a new id that rides in the service intent.
 * completeWakefulIntent reads that id back, releases the matching lock and removes it from the
 * table.
 */
package con.andraft.durak.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Принимает push и запускает GcmMessageHandler, удерживая wake lock, пока тот не вызовет
 * completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "con.andraft.durak.gcm.wakelockid";
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	/**
	 * Ids begin at 1, so an intent without the extra reads as 0, finds no lock and makes
	 * completeWakefulIntent return false.
	 */
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, GcmMessageHandler.class).putExtras(intent);
		PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "durak:push");
		synchronized (wakeLocks) {
			service.putExtra(EXTRA_WAKE_LOCK_ID, nextId);
			wakeLocks.put(nextId++, wakeLock);
		}
		// The 60 s timeout ends the lock by itself if completion for this intent never comes.
		wakeLock.acquire(60000);
		context.startService(service);
	}

	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.get(id);
			if (wakeLock == null) return false;
			wakeLock.release();
			wakeLocks.remove(id);
			return true;
		}
	}
}
