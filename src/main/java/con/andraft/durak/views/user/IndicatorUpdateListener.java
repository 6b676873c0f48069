package con.andraft.durak.views.user;

import android.animation.ValueAnimator;

class IndicatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	final IndicatorView view;

	IndicatorUpdateListener(IndicatorView view) {
		this.view = view;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Truncates to whole degrees from 0 to 275, and redraws the ring.
		view.sweep = ((Float) animation.getAnimatedValue()).intValue();
		view.invalidate();
	}
}
