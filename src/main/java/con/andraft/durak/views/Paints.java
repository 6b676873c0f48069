/*
 * Shared paints, one anti-aliased and one that also filters bitmaps when they are scaled, plus a
 * helper that skips null or already recycled bitmaps.
 */
package con.andraft.durak.views;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * Общие кисти для вывода картинок.
 */
public final class Paints {
	public static final Paint DEFAULT = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
	}
}
