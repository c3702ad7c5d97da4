/*
 * Base for grid adapters that fill in item thumbnails later by polling. scheduleLoad posts a
 * delayed BITMAP_FETCHED message that carries the item view and its position. ItemHandler then
 * calls onImageLoaded on the thread that created the adapter, and cancelLoad drops pending polls
 * for one view. A placeholder bitmap is decoded once for all instances and cleared by release, and
 * setColumns sizes the items from the screen width.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;

import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.R;

public abstract class AbstractThemeAdapter extends BaseAdapter {

	static final int BITMAP_FETCHED = 101;

	/**
	 * Static and shared by all subclasses; the first constructor after release decodes it again.
	 */
	protected static Bitmap defaultBitmap = null;

	protected Context mContext;
	protected int itemWidth = 100;
	protected int itemHeight = 80;

	private Handler handler = new ItemHandler(this);

	public static void release() {
		defaultBitmap = null;
	}

	public AbstractThemeAdapter(Context context) {
		mContext = context;
		if (defaultBitmap == null) {
			defaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.theme_default_skin);
		}
	}

	protected void cancelLoad(View item) {
		handler.removeMessages(BITMAP_FETCHED, item);
	}

	protected abstract void onImageLoaded(View itemView, int position, int status);

	/**
	 * The position goes in arg1 and the view in obj, so removeMessages with the same view object
	 * cancels the poll.
	 */
	protected void scheduleLoad(View itemView, int bitmapPos, int imageIdx, int delay) {
		Message msg = handler.obtainMessage(BITMAP_FETCHED, bitmapPos, 0, itemView);
		handler.sendMessageDelayed(msg, delay);
	}

	public void setColumns(int cols) {
		// Example: screen width 1280 and density 1.5 give a 24-pixel margin, so 4 columns give
		// (1280-24)/4-24 = 290 wide and 232 high.
		itemWidth = (ImeThemeActivity.screenWidth - (int) (16 * ImeThemeActivity.density)) / cols - (int) (16 * ImeThemeActivity.density);
		itemHeight = (int) (0.8f * itemWidth);
	}

	/**
	 * Removes pending polls for every view at once.
	 */
	public void clean() {
		if (handler != null) {
			handler.removeMessages(BITMAP_FETCHED);
		}
	}

}
