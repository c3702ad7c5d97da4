/*
 * Shows images decoded from a list of file paths as fixed-size Gallery thumbnails. setData swaps
 * the count and paths and refreshes the view. setSize gives the layout size, but only for views
 * created after the call, since recycled views keep theirs.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class GalleryAdapter extends BaseAdapter {

	private int thumbWidth, thumbHeight;

	private int count;
	private String[] paths;
	private Context mContext;

	public GalleryAdapter(Context context) {
		mContext = context;
		count = 0;
		paths = null;
	}

	/**
	 * The count is kept apart from the array, so it may exceed paths.length; getView shows no
	 * image at those extra positions.
	 */
	public void setData(int cnt, String[] p) {
		count = cnt;
		paths = p;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView v;
		if (convertView == null) {
			v = new ImageView(mContext);
			v.setLayoutParams(new Gallery.LayoutParams(thumbWidth, thumbHeight));
			v.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			v = (ImageView) convertView;
		}
		Bitmap bmp = null;
		if (paths != null && position < paths.length) {
			// Decodes the file again on every bind, on the calling thread, with no caching; a
			// failed decode yields null and clears the image.
			bmp = BitmapFactory.decodeFile(paths[position], null);
		}
		v.setImageBitmap(bmp);
		return v;
	}

	public void setSize(int width, int height) {
		thumbWidth = width;
		thumbHeight = height;
	}
}
