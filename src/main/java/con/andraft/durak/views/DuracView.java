/*
 * Draws the durak string resource in the Boncegro font as yellow outlined text with a red glow,
 * laid along a circle whose diameter is the view's width.
 */
package con.andraft.durak.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import con.andraft.durakrus.R;

public final class DuracView extends View {
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Path circlePath = new Path();
	private Context context;

	private final Typeface font;

	public DuracView(Context context) {
		super(context);
		this.context = context;
		font = Typeface.createFromAsset(context.getAssets(),
		 "fonts/Boncegro.ttf");
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public DuracView(Context context, AttributeSet attrs) {
		super(context, attrs);
		font =
		 Typeface.createFromAsset(context.getAssets(),
		 "fonts/Boncegro.ttf");
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public DuracView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		font =
		 Typeface.createFromAsset(context.getAssets(),
		 "fonts/Boncegro.ttf");
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canv) {
		super.onDraw(canv);
		// оболочка
		paint.setTypeface(font);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setShadowLayer(8, 0, 0, Color.RED);
		paint.setColor(Color.YELLOW);
		paint.setStyle(Paint.Style.STROKE);
		// Sizes scale with the width: w=400 gives text size 100 and a circle of radius 200 centred
		// at (200,200).
		paint.setTextSize(canv.getWidth() / 4);
		paint.setStrokeWidth(4);
		// Reset first, or each draw would add another circle to the same path.
		circlePath.reset();
		circlePath.addCircle(canv.getWidth() / 2, canv.getWidth() / 2,
		 canv.getWidth() / 2, Path.Direction.CW);
		// hOffset π·w/4 is a quarter of the circumference π·w, so the centred text sits a
		// quarter-turn along the path; vOffset w/5 (80 at w=400) moves it off the circle line.
		canv.drawTextOnPath(getResources().getString(R.string.durak),
		 circlePath, (float) Math.PI * canv.getWidth() / 4,
		 canv.getWidth() / 5, paint);
	}
}
