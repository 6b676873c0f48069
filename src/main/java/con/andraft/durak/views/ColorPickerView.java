/*
 * A tappable 256×40 hue strip: initPicker fills hueStrip with six colour ramps, onDraw paints one
 * line per column with the chosen hue in black, and a tap turns its x back into a hue. Each hue
 * change rebuilds shadeTable, a grid of tints and shades of the matching ramp colour. A tap also
 * stores a colour from that grid for getColor, which starts as white.
 */
package con.andraft.durak.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public final class ColorPickerView extends View {

	private Paint paint;
	private float hue = 0.0f;
	private int color;

	/**
	 * Row-major: the entry for row i, column j is at i*256 + j.
	 */
	private final int[] shadeTable = new int[256 * 256];

	private final int offsetX = 0;
	private final int offsetY = 0;
	private final int[] hueStrip = new int[256 + 2];

	public ColorPickerView(Context context) {
		super(context);
		initPicker(context, Color.WHITE);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPicker(context, Color.WHITE);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPicker(context, Color.WHITE);
	}

	// first row fades from white to the main colour, later rows darken that row
	private void buildShadeTable() {
		int currentColor = getCurrentMainColor();
		int[] shades = new int[256];
		int i;
		int j;
		int p = 0;
		for (i = 0; i < 256; i++) {
			for (j = 0; j < 256; j++) {
				if (i == 0) {
					// Row 0 blends from white at j=0 to the main colour at j=255; for red at
					// j=128, green and blue are 255-255*128/255 = 127, giving (255,127,127).
					shadeTable[p] = Color.rgb(255
							- (((255 - Color.red(currentColor)) * j) / 255),
							255
									- (((255 - Color.green(currentColor)) * j) / 255),
							255
									- (((255 - Color.blue(currentColor)) * j) / 255));
					shades[j] = shadeTable[p];
				} else {
					// Other rows scale row 0 by (255-i)/255, reaching black at row 255.
					shadeTable[p] = Color.rgb(((255 - i)
							* Color.red(shades[j]) / 255), ((255 - i)
							* Color.green(shades[j]) / 255), ((255 - i)
							* Color.blue(shades[j]) / 255));
				}
				p++;
			}
		}
	}

	private void initPicker(Context context, int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		this.hue = hsv[0];
		buildShadeTable();
		this.color = color;
		// hue strip: six ramps of 43 steps each
		int j = 0;
		// 256/42 is integer division, so the step is 6: i runs 0, 6, ..., 252, giving 43 entries
		// per loop and 258 in all.
		for (float i = 0; i < 256; i += 256 / 42) {
			hueStrip[j] = Color.rgb(255, 0, (int) i);
			j++;
		}
		for (float i = 0; i < 256; i += 256 / 42) {
			hueStrip[j] = Color.rgb(255 - (int) i, 0, 255);
			j++;
		}
		for (float i = 0; i < 256; i += 256 / 42) {
			hueStrip[j] = Color.rgb(0, (int) i, 255);
			j++;
		}
		for (float i = 0; i < 256; i += 256 / 42) {
			hueStrip[j] = Color.rgb(0, 255, 255 - (int) i);
			j++;
		}
		for (float i = 0; i < 256; i += 256 / 42) {
			hueStrip[j] = Color.rgb((int) i, 255, 0);
			j++;
		}
		for (float i = 0; i < 256; i += 256 / 42) {
			hueStrip[j] = Color.rgb(255, 255 - (int) i, 0);
			j++;
		}
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12);
	}

	private int getCurrentMainColor() {
		// Maps hue 0..360 to index 255..0 and walks the same ramps as initPicker; hue 0 gives
		// index 255, which is in the sixth ramp (indices 215..257) at i = 40*6 = 240, so the
		// result is (255,15,0).
		int translatedHue = 255 - (int) (this.hue * 255 / 360);
		int index = 0;
		for (float i = 0; i < 256; i += 256 / 42, index++) {
			if (index == translatedHue)
				return Color.rgb(255, 0, (int) i);
		}
		for (float i = 0; i < 256; i += 256 / 42, index++) {
			if (index == translatedHue)
				return Color.rgb(255 - (int) i, 0, 255);
		}
		for (float i = 0; i < 256; i += 256 / 42, index++) {
			if (index == translatedHue)
				return Color.rgb(0, (int) i, 255);
		}
		for (float i = 0; i < 256; i += 256 / 42, index++) {
			if (index == translatedHue)
				return Color.rgb(0, 255, 255 - (int) i);
		}
		for (float i = 0; i < 256; i += 256 / 42, index++) {
			if (index == translatedHue)
				return Color.rgb((int) i, 255, 0);
		}
		for (float i = 0; i < 256; i += 256 / 42, index++) {
			if (index == translatedHue)
				return Color.rgb(255, 255 - (int) i, 0);
		}
		return Color.RED;
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int translatedHue = 255 - (int) (this.hue * 255 / 360);
		for (int x = 0; x < 256; x++) {
			// the selected hue is marked with a thicker black line
            if (translatedHue != x) {
                paint.setColor(hueStrip[x]);
                paint.setStrokeWidth(1);
            } else {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(3);
            }
			canvas.drawLine(x, 0, x, 40, paint);
		}
		paint.setShader(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fixed to the 256 columns and 40-pixel lines that onDraw uses, whatever the parent asks.
		this.setMeasuredDimension(256, 40);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x;
		float y;
		// convert a touch on the strip into a hue
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			x = event.getX();
			y = event.getY();
			if (x >= 0 && x < 256 && y > 0 && y < 40) {
				// Inverse of onDraw's mapping: x=55 gives hue 200*360/255 ≈ 282.4, which onDraw
				// maps back to about column 55.
				this.hue = (255 - x) * 360 / 255;
				buildShadeTable();
				invalidate();
			}
			// Runs for every ACTION_DOWN, on the strip or not; index 200 is in row 0, 200/255 of
			// the way from white to the main colour.
			color = shadeTable[200];
			invalidate();
		}
		return true;
	}
}
