/*
 * Applies each colour from the turn pulse animator to the indicator's border paint and redraws, so
 * the border fades between its two colours.
 */
package con.andraft.durak.views.user;

import android.animation.ValueAnimator;

class IndicatorColorListener implements ValueAnimator.AnimatorUpdateListener {
	final IndicatorView view;

	IndicatorColorListener(IndicatorView view) {
		this.view = view;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		view.borderPaint.setColor((Integer) animation.getAnimatedValue());
		view.invalidate();
	}
}
