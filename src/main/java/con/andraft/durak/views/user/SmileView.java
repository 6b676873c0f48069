/*
 * Pops up briefly over a player with either a game result or a smiley. setFinish and setSmile
 * store what to show and replay a view animation. Its start makes the view visible, and its end
 * hides the view and clears the result. onDraw prefers the result: while it is non-zero the number
 * is drawn, otherwise the chosen cell of the shared smiley sheet.
 */
package con.andraft.durak.views.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import con.andraft.durak.views.ImageGrid;
import con.andraft.durak.views.Paints;
import con.andraft.durakrus.R;

public final class SmileView extends View implements Animation.AnimationListener {
	private Animation animation;
	private Rect source = null;
	private int finish = 0;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean visible = false;

	public SmileView(Context context) {
		super(context);
		init(context);
	}

	public SmileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SmileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		animation = AnimationUtils.loadAnimation(context, R.animator.anime_smilic);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		animation.setAnimationListener(this);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Boncegro.ttf");
		textPaint.setTypeface(tf);
		// The outline is a faint white band whose edges the discrete effect roughens into jagged
		// segments.
		outlinePaint.setPathEffect(new DiscretePathEffect(10, 5));
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setAlpha(20);
		textPaint.setShadowLayer(2, 0, 0, outlinePaint.getColor());
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		setVisibility(View.INVISIBLE);
		visible = false;
		finish = 0;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		setVisibility(View.VISIBLE);
		visible = true;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (finish != 0) {
			// The sign picks only the colour; -3 is drawn as "3" in red.
			String finishStr = Integer.toString(Math.abs(finish));
			textPaint.setTextSize(canvas.getHeight() / 3);
			Path finish = new Path();
			// A band over the middle half of the height, 5 px in from each side; for a 100 × 100
			// view it runs from (5, 25) to (95, 75).
			finish.addRect(5, canvas.getHeight() / 4, canvas.getWidth() - 5, canvas.getHeight() / 4 * 3, Path.Direction.CCW);
			canvas.drawPath(finish, outlinePaint);
			Rect bounds = new Rect();
			textPaint.getTextBounds(finishStr, 0, finishStr.length(), bounds);
			// The glyph bounds' centre lies above the baseline and so is negative; subtracting it
			// puts the text's middle on y = width / 2.
			canvas.drawText(finishStr, canvas.getWidth() / 2, canvas.getWidth() / 2 - bounds.exactCenterY(), textPaint);
		} else if ((source != null) && (ImageGrid.getSmileBitmap() != null) && !ImageGrid.getSmileBitmap().isRecycled()) {
			canvas.drawBitmap(ImageGrid.getSmileBitmap(), source, canvas.getClipBounds(), Paints.DEFAULT);
		}
	}

	public void setFinish(int finish) {
		this.finish = finish;
		// Zero and negative values both get red; only positive results are green.
		if (this.finish > 0) {
			textPaint.setColor(Color.GREEN);
		} else {
			textPaint.setColor(Color.RED);
		}
		outlinePaint.setShadowLayer(2, 0, 0, textPaint.getColor());
		animation.cancel();
		startAnimation(animation);
	}

	public void setSmile(int[] emotion) {
		// the smile sheet is a 4x4 grid of square cells
		final int offset = ImageGrid.getSmileBitmap().getWidth() / 4;

		// With a 400 px wide sheet each cell is 100 px, so {2, 1} selects the rectangle from (200,
		// 100) to (300, 200).
		source = new Rect(emotion[0] * offset, emotion[1] * offset, (emotion[0] + 1) * offset, (emotion[1] + 1) * offset);
		animation.cancel();
		startAnimation(animation);
	}
}
