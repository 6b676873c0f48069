/*
 * Shows the smile sheet bitmap stretched over a square view and turns touches into smile numbers.
 * The bitmap is static, so every instance shares the one loaded last, and releaseSmiles recycles
 * it for all of them. onMeasure sets cellSize, which getCell divides by, so a touch can only be
 * resolved after measuring.
 */
package con.andraft.durak.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import con.andraft.durakrus.R;

public final class ImageGrid extends View {

	private static Bitmap smileBitmap;
	private int smileNumber = 0;
	private int cellSize = 0;

	public ImageGrid(Context context) {
		super(context);
		loadSmiles(context);
	}

	public ImageGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadSmiles(context);
	}

	public ImageGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadSmiles(context);
	}

	public static Bitmap getSmileBitmap() {
		return smileBitmap;
	}

	public void releaseSmiles() {
		Paints.recycleBitmap(smileBitmap);
	}

	private Context context;

	void loadSmiles(Context context) {
		this.context = context;
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		smileBitmap = BitmapFactory.decodeResource(context.getResources(),
		 R.drawable.smiles);
	}

	public int[] getCell(MotionEvent event) {
		// Each axis is split into four bands of cellSize/4: with cellSize 400, a touch at
		// (150,250) gives column 600/400 = 1 and row 1000/400 = 2, so smileNumber is 2*10+1+1 =
		// 22.
		int[] cell = {(int) (event.getX() * 4f) / cellSize,
		 (int) (event.getY() * 4f) / cellSize};
		// smiles are numbered from 1, ten per row
		smileNumber = cell[1] * 10 + cell[0] + 1;
		return cell;
	}

	public int getSmileNumber() {
		return smileNumber;
	}

	@SuppressLint({"NewApi", "DrawAllocation"})
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect src = new Rect(0, 0, smileBitmap.getWidth(),
		 smileBitmap.getHeight());
		canvas.drawBitmap(smileBitmap, src, canvas.getClipBounds(), Paints.bitmapPaint);
	}

	@SuppressLint({"DrawAllocation", "NewApi"})
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The smaller side of the parent's spec becomes both exact dimensions, which keeps the
		// view square.
		cellSize =
		 Math.min(MeasureSpec.getSize(widthMeasureSpec),
		 MeasureSpec.getSize(heightMeasureSpec));
		this.setDrawingCacheEnabled(true);
		super.onMeasure(MeasureSpec.makeMeasureSpec(cellSize,
		 MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellSize,
		 MeasureSpec.EXACTLY));
	}
}
