/*
 * Starts the stored intent on the given activity once the animation it listens to ends; start and
 * repeat events are ignored.
 */
package con.andraft.durak;

import android.content.Intent;
import android.view.animation.Animation;

class IntentStartListener implements Animation.AnimationListener{
	
	final ZastavkaActivity activity;
	private final Intent intent;
	
	IntentStartListener(ZastavkaActivity activity, Intent intent){
		this.activity=activity;
		this.intent=intent;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		activity.startActivity(intent);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
}
