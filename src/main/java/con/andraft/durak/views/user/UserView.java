/*
 * Builds one player's seat from an inflated layout holding a smiley pop-up, a turn indicator, an
 * avatar and a speech bubble, and forwards calls to them. Only the avatar holds the player, so
 * getUser reads it from there. The ready and finished flags are plain state read by callers, and
 * setReady also resets the indicator and the turn border.
 */
package con.andraft.durak.views.user;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durakrus.R;

public class UserView extends RelativeLayout {
	private Context context;
	private boolean ready = false;
	private boolean finished = false;
	private SmileView smile;
	private IndicatorView indicator;
	private AvatarView avatar;
	TextView message;

	public UserView(Context context) {
		super(context);
		init(context);

	}

	public UserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public UserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.userviewlajout, this, true);
		smile = (SmileView) findViewById(R.id.smile);
		indicator = (IndicatorView) findViewById(R.id.indikator);
		avatar = (AvatarView) findViewById(R.id.avatar);
		message = (TextView) findViewById(R.id.message);
		message.setTextColor(Color.BLACK);
		message.setVisibility(INVISIBLE);
	}

	public void showResult(int result) {
		smile.setFinish(result);
	}

	public void bindIndicator(IndicatorListener target, int order) {
		// The indicator keeps the player current at this call; a later setUser does not change
		// what onPlayerOut reports.
		indicator.setTarget(target, order, getUser());
	}

	//status: true — красный фон, false — зелёный, null — обычный
	public void showMessage(Boolean status, String message) {

		// A new animation and listener are loaded on every call, so a second message restarts the
		// bubble's show-and-hide.
		final Animation animation = AnimationUtils.loadAnimation(context, R.animator.anime_message);
		this.message.setText(message);

		if (status == null) {
			this.message.setBackgroundResource(R.drawable.says);
		}
		if (status != null) {
			if (status) {
				this.message.setBackgroundResource(R.drawable.says_red);
			} else {
				this.message.setBackgroundResource(R.drawable.says_green);
			}
		}
		animation.setAnimationListener(new UserAnimationListener(this));
		this.message.startAnimation(animation);
	}

	public void setIndicatorAnimating(boolean animated) {
		indicator.restartAnimation(animated);

	}

	public boolean isReady() {
		return ready;
	}

	public boolean isIndicatorRunning() {

		return indicator.isAnimating();
	}

	public boolean isFinished() {

		return finished;
	}

	public PlayerInfo getUser() {

		return avatar.getUser();
	}

	public void setFinish(boolean finish) {
		this.finished = finish;
	}

	public void setHod(Boolean value) {
		indicator.setHod(value);
	}

	public void setReady(boolean ready) {
		this.ready = ready;
		if (ready) {
			showMessage(false, context.getResources().getString(R.string.ready));
		}
		// Whatever the value, the countdown is cancelled without reporting a player out, the turn
		// border is hidden, and the finished flag is cleared.
		setIndicatorAnimating(false);
		setHod(null);
		finished = false;
	}

	// units digit is the column (1-based), tens digit is the row
	public void setSmile(int emotion) {
		// Integer division already truncates, so 23 gives column index 2 and row 2, and 14 gives
		// column 3 and row 1.
		final int[] num = {(emotion % 10) - 1, (int) Math.floor(emotion / 10)};
		smile.setSmile(num);
	}

	public void setSmile(int[] emotion) {
		smile.setSmile(emotion);
	}

	public void setUser(PlayerInfo user) {
		avatar.setUser(user);
	}
}
