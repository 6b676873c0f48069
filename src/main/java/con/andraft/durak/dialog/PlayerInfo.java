/*
 * Holds one player's name, avatar, score, Google id, registration id and last-seen value.
 * getInstance lazily creates one shared object, which CreateTableDialog reads as the current
 * player's score. The public constructor makes separate, independent objects.
 */
package con.andraft.durak.dialog;

import android.graphics.Bitmap;

public class PlayerInfo {

    /**
     * The name stays null until it is set by setName or by the public constructor.
     */
    private String name = null;

    private Bitmap avatar;

    private int score;

    private String googleId;

    private String registrationId;

    private long lastSeen;

	/**
	 * volatile ensures a thread that sees a non-null reference also sees a fully constructed
	 * object.
	 */
	private volatile static PlayerInfo instance;
	
	private PlayerInfo() {

	}
	
	/**
	 * Uses double-checked locking. The first check avoids taking the lock once the instance
	 * exists, and the second check inside the lock stops two threads from each creating an
	 * instance. The local copy saves a second volatile read.
	 */
	public static PlayerInfo getInstance() {
	    PlayerInfo localInstance = instance;
	    if (localInstance == null) {
	        synchronized (PlayerInfo.class) {
	            localInstance = instance;
	            if (localInstance == null) {
	                instance = localInstance = new PlayerInfo();
	            }
	        }
	    }
	    return localInstance;
	}
	
	/**
	 * registrationId and lastSeen stay null and 0 until they are set.
	 */
	public PlayerInfo(String pName, String pGoogleId, Bitmap pAvatar, int pScore) {
        name = pName;
        googleId = pGoogleId;
        avatar = pAvatar;
        score = pScore;
    }
	
	public void setName(String nickName) {
		name = nickName;
	}

	public String getName() {
		return name;
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public int getScore() { return score;}

	public String getGoogleId() { return googleId;}

	public String getRegistrationId() { return registrationId;}

	public long getLastSeen() { return lastSeen;}

	public void setAvatar(Bitmap imageBitmap) {
		avatar = imageBitmap;
	}

	public void setScore(int scr) {
		score = scr;
	}

	public void setGoogleId(String s) {
		googleId = s;
	}

	public void setRegistrationId(String s) {
		registrationId = s;
	}

	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}
}
