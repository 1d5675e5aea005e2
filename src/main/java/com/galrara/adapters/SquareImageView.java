/*
 * An ImageView whose measured height is set equal to its measured width, so it always lays out as
 * a square.
 */
package com.galrara.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs after the normal measure, so the width it copies already reflects the layout
		// constraints.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
