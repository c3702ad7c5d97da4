/*
 * Lays out a store grid of downloadable skins as rows of `columns` cells in horizontal
 * LinearLayouts. Binding a row fills each cell's name, size and download state. For the thumbnail
 * it either decodes an existing file, or starts a download and polls every 500 ms through the base
 * handler until onImageLoaded finds the file. loadedState marks which positions have a thumbnail
 * download running, so binding a row again does not start a second download. addItems replaces or
 * extends the list, and refreshStatus recomputes statuses from the files on disk.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.DownloadTask;
import com.baidu.TaskHost2;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreAdapter extends AbstractThemeAdapter implements TaskHost2 {

	private List items;
	/**
	 * Maps an Integer item position to a Boolean that is true while that thumbnail download is
	 * running.
	 */
	private Map loadedState;
	private View.OnClickListener clickListener;

	private int columns;

	public StoreAdapter(Context context, View.OnClickListener listener) {
		super(context);
		items = new ArrayList();
		loadedState = new HashMap();
		columns = 2;
		clickListener = listener;
	}

	/**
	 * With atTail false the list is replaced, and a null array then just empties it; returns the
	 * new item count.
	 */
	public int addItems(SkinInfo[] skins, boolean atTail) {
		if (!atTail) {
			items.clear();
		}
		
		for (int i = 0; skins != null && i < skins.length; i ++) {
			items.add(skins[i]);
		}
		
		notifyDataSetChanged();
		
		return items.size();
	}

	@Override
	protected void onImageLoaded(View item, int itemAt, int flag) {
		if (itemAt < items.size()) {
			ImageView imageView = (ImageView) item.findViewById(R.id.store_thumbnail);
			ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.store_progress);
			SkinInfo skin = (SkinInfo) items.get(itemAt);
			File thumbFile = new File(skin.thumbnailPath);

			if (thumbFile.exists()) {
				progressBar.setVisibility(View.INVISIBLE);
				imageView.setVisibility(View.VISIBLE);
				
				Bitmap bitmap = BitmapFactory.decodeFile(skin.thumbnailPath);
				if (bitmap == null) {
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setImageBitmap(defaultBitmap);
				} else {
					// Recording the real length means the next bind's size check accepts this
					// file. On a failed decode the old size is kept, so the next bind may delete
					// the file and download it again.
					skin.thumbnailSize = (int) thumbFile.length();
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setImageBitmap(bitmap);
				}
				
				loadedState.put(itemAt, false);
			} else {
				scheduleLoad(item, itemAt, 0, 200);
			}
		}
	}

	@Override
	public void setColumns(int cols) {
		super.setColumns(cols);
		columns = cols;
	}

	/**
	 * Out-of-range indexes give null instead of throwing.
	 */
	public final SkinInfo getItemAt(int index) {
		if (index >= 0 && index < items.size()) {
			return (SkinInfo) items.get(index);
		}
		return null;
	}

	/**
	 * Recomputes every item's status from its package file length; getView enables the download
	 * controls only for status 1.
	 */
	public void refreshStatus() {
		for (int i = items.size() - 1; i >= 0; i --) {
			SkinInfo skin = (SkinInfo) items.get(i);
			skin.status = SkinInfo.getStatus(skin.path);
		}
		notifyDataSetChanged();
	}

	public int getItemTotal() {
		return items.size();
	}

	@Override
	public int getCount() {
		// Rounds up: 5 items in 2 columns give 2 rows, and since 2*2 < 5 the count becomes 3.
		int rows = items.size() / columns;
		return columns * rows < items.size() ? rows + 1 : rows;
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
	public View getView(int index, View convertView, ViewGroup parent) {
		LinearLayout linearlayout;
		if (convertView == null) {
			linearlayout = new LinearLayout(mContext);
			linearlayout.setOrientation(LinearLayout.HORIZONTAL);
			linearlayout.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			linearlayout = (LinearLayout) convertView;
		}
		// each row shows `columns` consecutive items
		int startPos = index * columns;
		// Example: row 2 with 3 columns covers items 6, 7 and 8.
		int beyond = startPos + columns;

		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		// The current cells are saved before removeAllViews and added back, so their inflated
		// layouts are reused; any slot with no cell, as after the column count grows, is inflated
		// anew.
		View[] views = new View[columns];
		for (int i = 0; i < columns; i++) {
			views[i] = linearlayout.getChildAt(i);
		}
		linearlayout.removeAllViews();
		for (int count = startPos; count < beyond; count++) {
			int itemAt = count;
			View itemLayout = views[count - startPos];
			if (itemLayout == null) {
				itemLayout = ((Activity) mContext).getLayoutInflater().inflate(R.layout.thm_store_item, null);
			}
			itemLayout.setVisibility(View.VISIBLE);
			linearlayout.addView(itemLayout, ll);

			RelativeLayout relativeLayout = (RelativeLayout) itemLayout.findViewById(R.id.store_Linear);
			ImageView skinImageView = (ImageView) itemLayout.findViewById(R.id.store_thumbnail);
			ProgressBar progressBar = (ProgressBar) itemLayout.findViewById(R.id.store_progress);
			// The spinner is a quarter of the thumbnail height, for example 58 pixels for an
			// itemHeight of 232.
			progressBar.getLayoutParams().width = itemHeight >> 2;
			progressBar.getLayoutParams().height = itemHeight >> 2;
			skinImageView.getLayoutParams().width = itemWidth;
			skinImageView.getLayoutParams().height = itemHeight;
			skinImageView.setBackgroundColor(0xff888888);

			if (itemAt >= items.size()) {
				// INVISIBLE keeps the cell's space, so the cells of the last row stay as wide as
				// those above.
				itemLayout.setVisibility(View.INVISIBLE);
			} else {
				View downloadBtn = itemLayout.findViewById(R.id.store_download_btn);
				TextView downloadText = (TextView) itemLayout.findViewById(R.id.store_download_text);
				ImageView downloadIcon = (ImageView) itemLayout.findViewById(R.id.store_download_icon);
				TextView nameText = (TextView) itemLayout.findViewById(R.id.store_name);
				TextView sizeText = (TextView) itemLayout.findViewById(R.id.store_size);
				TextView downloadsText = (TextView) itemLayout.findViewById(R.id.store_downloads);
				
				// Both tags carry the item index, so the shared click listener can tell which item
				// was clicked.
				relativeLayout.setTag(itemAt);
				downloadBtn.setTag(itemAt);

				SkinInfo s = (SkinInfo) items.get(itemAt);
				nameText.setText(s.name);

				sizeText.setTextColor(0xff404040);
				sizeText.setText(mContext.getResources().getString(R.string.skin_size) 
						+ ((float) (s.fileSize / 100) / 10.0) + "K");

				downloadsText.setVisibility(View.GONE);
				
				relativeLayout.setOnClickListener(clickListener);
				downloadBtn.setOnClickListener(clickListener);

				// Only status 1 leaves the cell and button clickable; every other status shows the
				// item as downloaded.
				if (s.status == 1) {
					relativeLayout.setEnabled(true);
					downloadBtn.setEnabled(true);

					downloadText.setText(R.string.skin_download_wide);
					downloadText.setTextColor(0xffffffff);
					downloadIcon.setBackgroundResource(R.drawable.theme_mark_download);
				} else {
					relativeLayout.setEnabled(false);
					downloadBtn.setEnabled(false);

					downloadText.setText(R.string.skin_downloaded);
					downloadText.setTextColor(0xff8c8c8c);
					downloadIcon.setBackgroundResource(R.drawable.theme_mark_downloaded);
				}

				// Drops polls queued for this cell under the item it showed before, so a recycled
				// cell is not refilled with an old position.
				cancelLoad(itemLayout);

				// A position seen for the first time starts as not running.
				if (!loadedState.containsKey(itemAt)) {
					loadedState.put(itemAt, false);
				}
				
				// An existing file of the expected size also clears the in-flight flag.
				File thumbnailFile = new File(s.thumbnailPath);
				if(thumbnailFile.exists() && thumbnailFile.length() == s.thumbnailSize) {
					loadedState.put(itemAt, false);
				}
				boolean inFlight = (Boolean) loadedState.get(itemAt);
				// A file whose length differs from the expected thumbnailSize is treated as
				// partial and deleted, then downloaded again below, unless its download is still running.
				if (!inFlight && thumbnailFile.length() != s.thumbnailSize) {
					thumbnailFile.delete();
				}
				
				if (thumbnailFile.exists() && !inFlight) {

					progressBar.setVisibility(View.INVISIBLE);
					skinImageView.setVisibility(View.VISIBLE);
					
					Bitmap bitmap = BitmapFactory.decodeFile(s.thumbnailPath);
					if (bitmap == null) {
						skinImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						skinImageView.setImageBitmap(defaultBitmap);
					} else {
						skinImageView.setScaleType(ImageView.ScaleType.FIT_XY);
						skinImageView.setImageBitmap(bitmap);
					}
				} else {
					progressBar.setVisibility(View.VISIBLE);
					skinImageView.setVisibility(View.INVISIBLE);
					
					// At most one download starts per position; later binds while it runs only
					// queue another poll.
					if (!((Boolean) loadedState.get(itemAt))) {
						loadedState.put(itemAt, true);
						
						// The target file is s.thumbnailPath, the same file that onImageLoaded
						// polls for.
						DownloadTask imageTask = new DownloadTask(this, (byte) 34, 
								s.downloadUrl, s.thumbnailPath, false, true);
						imageTask.connect();
					}
					scheduleLoad(itemLayout, itemAt, 0, 500);
				}
			}
		}
		return linearlayout;
	}

	@Override
	public void toUI(int type, String[] items) {
	}

}
