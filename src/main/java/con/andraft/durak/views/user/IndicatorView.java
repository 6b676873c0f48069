/*
 * Draws a player's seat ring: a rounded border that pulses while setHod holds a value, and a
 * dashed countdown arc. restartAnimation runs the arc through three 10-second sweeps, first green,
 * then yellow, then red. onPlayerOut on the listener from setTarget fires only when all three
 * finish without a cancel. The update listener writes sweep, this class's animator callbacks reset
 * it and the colour, and onDraw reads both.
 */
package con.andraft.durak.views.user;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durakrus.R;

public final class IndicatorView extends View implements Animator.AnimatorListener {
	private volatile Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Integer color = 0;
	private ValueAnimator animator;
	private int index;
	private IndicatorListener _target;
	private RectF bounds = null;
	private PlayerInfo user;
	volatile Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean cancelled;
	private Context context;
	int sweep = 0;
	private Boolean hod;
	private ValueAnimator pulse;

	public IndicatorView(Context context) {
		super(context);
		init(context);
	}

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		final int width = context.getResources().getDimensionPixelOffset(R.dimen.smailview_size) - 2;
		this.context = context;
		// The ring is inset 2 px from each edge; with a 100 px dimension it spans (2, 2) to (98,
		// 98).
		bounds = new RectF(2, 2, width, width);
		borderPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAlpha(50);
		progressPaint.setPathEffect(new DashPathEffect(new float[]{30, 10}, 0));
		borderPaint.setStrokeWidth(4.0f);
		progressPaint.setStrokeWidth(context.getResources().getDimensionPixelOffset(R.dimen.indicator_line_size));
		animator = ValueAnimator.ofFloat(0, 275);
		animator.setDuration(10000);
		// Two repeats give three runs of 10 s each, 30 s in all, and each repeat advances the arc
		// colour.
		animator.setRepeatCount(2);
		animator.setInterpolator(new LinearInterpolator());
		animator.addListener(this);
		animator.addUpdateListener(new IndicatorUpdateListener(this));
	}

	public void setTarget(IndicatorListener target, int index, PlayerInfo u) {
		this.index = index;
		_target = target;
		user = u;
	}

	public void restartAnimation(boolean doRestart) {
		if (animator != null) {
			// Cancelling reports onAnimationCancel before onAnimationEnd, so the cancelled flag
			// keeps the listener from being told the player is out.
			animator.cancel();

			if (!doRestart) {
				return;
			}
		}

		animator.start();
	}

	public boolean isAnimating() {
		return animator.isRunning();
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		sweep = 0;
		progressPaint.setColor(Color.GREEN);
		cancelled = true;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		sweep = 0;
		progressPaint.setColor(Color.GREEN);
		invalidate();

		// The flag is cleared after the check, so the next run that ends on its own reports again.
		if ((_target != null) && !cancelled) {
			_target.onPlayerOut(index, user);
		}

		cancelled = false;
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		// Moves green to yellow on the first repeat and yellow to red on the second; red stays
		// red.
		if (progressPaint.getColor() == Color.GREEN) {
			progressPaint.setColor(Color.YELLOW);
		} else if (progressPaint.getColor() == Color.YELLOW) {
			progressPaint.setColor(Color.RED);
		}
	}

	@Override
	public void onAnimationStart(Animator animation) {
		sweep = 0;
		progressPaint.setColor(Color.GREEN);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The border appears only while a turn state is set; setHod(null) hides it.
		if (hod != null) {
			canvas.drawRoundRect(bounds, 30, 30, borderPaint);
		}
		if (sweep > 0) {
			// The arc starts at 135 degrees, lower left, and grows clockwise up to 275 degrees.
			canvas.drawArc(bounds, 135, sweep, false, progressPaint);
		}
	}


	public void setHod(Boolean hod) {

		this.hod = hod;
		// The previous pulse stops, and the border is redrawn for the new state.
		if (pulse != null) pulse.cancel();
		invalidate();

		if (hod == null) {
			clearAnimation();
		} else {
			final ArgbEvaluator evaluator = new ArgbEvaluator();
			// The border pulses between yellow and white, 10 s each way, reversing. Each call
			// starts a new animator in place of the previous one.
			final ValueAnimator animator = ValueAnimator.ofObject(evaluator, Color.YELLOW, Color.WHITE);
			animator.addUpdateListener(new IndicatorColorListener(this));
			animator.setDuration(10000);
			// 1000 repeats keep the pulse going for about 10010 s unless setHod cancels it.
			animator.setRepeatCount(1000);
			animator.setRepeatMode(ValueAnimator.REVERSE);
			animator.start();
			pulse = animator;
		}

	}
}
