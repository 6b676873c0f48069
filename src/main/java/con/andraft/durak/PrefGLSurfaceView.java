/*
 * Hosts a TableRenderer on an OpenGL ES 2.0 surface and controls which touches reach it. configure
 * sets the context version and an 8-bit RGBA config with a 16-bit depth buffer before setRenderer,
 * since GLSurfaceView accepts these only before a renderer is set. Rendering runs continuously
 * until pauseRendering switches to on-demand mode, and resumeRendering restores it; the paused
 * flag makes repeated calls do nothing.
 */
package con.andraft.durak;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public final class PrefGLSurfaceView extends GLSurfaceView {
	private TableRenderer renderer;
	private boolean paused = false;
	public PrefGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure(context);
	}

	public PrefGLSurfaceView(Context context) {
		super(context);
		configure(context);
	}

	private void configure(Context context) {
		// Set renderer.
		renderer = new TableRenderer(context);
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(renderer);
		setRenderMode(RENDERMODE_CONTINUOUSLY);

	}


	public void pauseRendering() {
		if (!paused) {
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			paused = true;
		}
	}

	public void resumeRendering() {
		if (paused) {
			paused = false;
			setRenderMode(RENDERMODE_CONTINUOUSLY);
		}
	}

	public TableRenderer getRender() {
		return renderer;
	}

	/**
	 * Until setTouch(true), touches are ignored and not consumed. When enabled, each event goes to
	 * the renderer first, then the down position and the drag offset from it are tracked.
	 * ACTION_UP resets the down point and returns false.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent motion) {
		boolean result = touchEnabled;
		if (touchEnabled) {
			renderer.onTouchEvent(motion, this);
			switch (motion.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = motion.getX();
				downY = motion.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				touchX = motion.getX();
				touchY = motion.getY();
				deltaX = touchX - downX;
				deltaY = touchY - downY;

				break;
			case MotionEvent.ACTION_UP:

				downX = 0;
				downY = 0;
				result = false;
				break;

			default:
				break;
			}
		}
		return result;

	}

	float deltaY;
	float deltaX;
	float touchX;
	float touchY;
	float downX = 0;
	float downY = 0;

	/**
	 * Starts false, so no touch reaches the renderer before setTouch is called.
	 */
	private boolean touchEnabled;
	
	public void setTouch(boolean touchState){
		touchEnabled=touchState;
	}

}
