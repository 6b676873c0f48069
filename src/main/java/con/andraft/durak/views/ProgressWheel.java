/*
 * A ProgressBar recoloured the same way in each constructor. Its indeterminate drawable is
 * multiplied by yellow, which keeps red and green, drops blue and turns white pixels yellow. The
 * view background is cleared to transparent.
 */
package con.andraft.durak.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public final class ProgressWheel extends ProgressBar {

	public ProgressWheel(Context context) {
		super(context);
		getIndeterminateDrawable().setColorFilter(Color.YELLOW,
		 android.graphics.PorterDuff.Mode.MULTIPLY);
		super.setBackgroundColor(Color.TRANSPARENT);
	}

	public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getIndeterminateDrawable().setColorFilter(Color.YELLOW,
		 android.graphics.PorterDuff.Mode.MULTIPLY);
		super.setBackgroundColor(Color.TRANSPARENT);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		getIndeterminateDrawable().setColorFilter(Color.YELLOW,
		 android.graphics.PorterDuff.Mode.MULTIPLY);
		super.setBackgroundColor(Color.TRANSPARENT);
	}
}
