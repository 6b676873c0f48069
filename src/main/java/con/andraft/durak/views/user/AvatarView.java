/*
 * Shows a player's avatar, or a waiting picture when no player is set, scaled into a square
 * off-screen bitmap that onDraw copies to the screen. setUser repaints that bitmap at once and
 * then posts a message, so AvatarHandler animates the view on the thread that created it. The
 * repaint and the copy both hold the bitmap's lock, so neither runs while the other is in
 * progress.
 */
package con.andraft.durak.views.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.views.Paints;
import con.andraft.durakrus.R;

public final class AvatarView extends View {
	private Bitmap buffer = null;
	private PlayerInfo user = null;
	Context context;

	@SuppressLint("HandlerLeak")
	private final Handler handler = new AvatarHandler(this);

	public AvatarView(Context context) {
		super(context);
		init(context);
	}

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AvatarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void updateBuffer() {
		Bitmap src;

		// With no player, the waiting picture is decoded from resources on every repaint.
		if (user == null) {
			src = BitmapFactory.decodeResource(context.getResources(), R.drawable.wait);
		} else {
			src = user.getAvatar();
		}
		try {
			synchronized (buffer) {
				Canvas canvas = new Canvas(buffer);

				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				// The whole source image is stretched to the clip bounds, which cover the full
				// buffer, so an avatar of any size fills the square.
				canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), canvas.getClipBounds(), Paints.DEFAULT);
			}
		} catch (NullPointerException e) {
			// buffer not allocated yet: it is drawn on the next onDraw
			invalidate();
		}
	}

	private void allocateBuffer(int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		updateBuffer();
	}

	private void init(Context context) {
		this.context = context;
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public PlayerInfo getUser() {
		return user;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The buffer is made once, on the first draw, as a square whose side is the canvas width.
		if (buffer == null) {
			allocateBuffer(canvas.getWidth());
		}

		synchronized (buffer) {
			canvas.drawBitmap(buffer, 0, 0, Paints.DEFAULT);
		}
	}

	public void setUser(PlayerInfo user) {
		this.user = user;
		updateBuffer();
		handler.sendEmptyMessage(0);
	}
}
