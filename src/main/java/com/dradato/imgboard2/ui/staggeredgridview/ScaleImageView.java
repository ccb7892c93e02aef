/*
 * Sizes an image view to the width it is given and to a height that follows the drawable's aspect
 * ratio; FIT_XY then stretches the drawable over exactly that box.
 */
package com.dradato.imgboard2.ui.staggeredgridview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fills its width and takes the height that keeps the image's proportions.
 */
public class ScaleImageView extends ImageView {

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Falls back to normal measuring when there is no drawable or no width, and when the
		// intrinsic width is zero or less, which would break the division.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || width == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// Multiplying before dividing keeps integer precision: a width of 300 and a 200x100
		// drawable give 300*100/200 = 150.
		setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
	}
}
