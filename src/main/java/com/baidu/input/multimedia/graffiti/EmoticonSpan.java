/*
 * An image span that draws its bitmap at the drawable's original size, with its top on the line's
 * top, instead of using ImageSpan's own placement.
 */
package com.baidu.input.multimedia.graffiti;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class EmoticonSpan extends ImageSpan {

	private Drawable drawable;
	private Rect dstRect;
	private Rect srcRect;

	public EmoticonSpan(Drawable drawable, int verticalAlignment) {
		super(drawable, verticalAlignment);
		this.drawable = drawable;
		// The source size is fixed here, so the drawable's bounds must be set before construction;
		// empty bounds draw nothing.
		srcRect = new Rect(0, 0, drawable.getBounds().width(), drawable
				.getBounds().height());
		dstRect = new Rect();
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {

		dstRect.set((int) x, top, (int) (x + srcRect.width()), top
				+ srcRect.height());

		// Only a BitmapDrawable can be drawn.
		canvas.drawBitmap(((BitmapDrawable) drawable).getBitmap(), srcRect,
				dstRect, paint);
	}

}
