/*
 * Builds a share image from a server reply. The reply is parsed as typed records, and the caller's
 * bitmap (capped at 400 or 640 px wide) is stacked above an optional server bitmap on a white
 * canvas. The result is saved as a PNG at sharePath, and success is reported with any server text;
 * with no source bitmap, failure is reported.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

public class ShareImageTask extends NetworkTask {
	public static final String sharePath = ResourceCache.dirs[39] + "share.png";

	//************************************************************************
	// Private members
	//************************************************************************

	private boolean finished = false;
	private Bitmap sourceBitmap = null;

	//************************************************************************
	// Public methods
	//************************************************************************

	public ShareImageTask(TaskHost2 callback, String url, Bitmap bmp) {
		super(callback);
		taskType = 0x32;
		this.url = url;
		delayFirst = false;
		sourceBitmap = bmp;
	}

	//************************************************************************
	// NetworkTask methods
	//************************************************************************

	@Override
	protected final void onResponse(byte[] reponse)
		throws UnsupportedEncodingException {
		if (finished || reponse == null || reponse.length == 0) return;
		// The first byte is an unsigned record count, and a count of 0 reports nothing.
		int servbmpCount = reponse[0] & 0xFF;
		if (servbmpCount > 0) {
			if (sourceBitmap != null) {
				int servbmpIdx = 0;
				Bitmap servbmp = null;
				String servtext = null;
				// Each record is one type byte, a 4-byte length, then the payload. Parsing stops
				// when fewer than 5 bytes remain for a header, or after count records.
				for (int s0len = 1; servbmpIdx < servbmpCount && s0len <= reponse.length - 5; servbmpIdx++) {
					byte type = reponse[s0len];
					if (type < 0 || type > 4) {
						break;
					}
					// The length is little-endian, so bytes 0x2C 0x01 0x00 0x00 give 300.
					int len = (reponse[s0len + 1] & 0xFF) + ((reponse[s0len + 2] & 0xFF) << 8)
							+ ((reponse[s0len + 3] & 0xFF) << 16) + ((reponse[s0len + 4] & 0xFF) << 24);
					s0len += 5;
					// A payload running past the buffer ends parsing. A later record of type 4 or
					// 1 replaces an earlier one of the same type.
					if (s0len + len > reponse.length) {
						break;
					}
					switch (type) {
						case 4: servbmp = BitmapFactory.decodeByteArray(reponse, s0len, len); break;
						case 1: servtext = new String(reponse, s0len, len, "UTF-8"); break;
						default: ;
					}
					s0len += len;
				}
				int width = AppState.smallScreen ? 400 : 640;
				Rect r0 = new Rect();
				// Wider sources are scaled down with the aspect ratio kept; for example, 1280x720
				// on a large screen becomes 640x360.
				if (sourceBitmap.getWidth() > width) {
					r0.set(0, 0, width, sourceBitmap.getHeight() * width / sourceBitmap.getWidth());
				} else {
					r0.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
				}
				Rect r1 = new Rect();
				if (servbmp != null) {
					r1.set(0, 0, servbmp.getWidth(), servbmp.getHeight());
				}
				// The canvas is as wide as the wider image and as tall as both together, and each
				// image is centred horizontally. With no server bitmap, r1 stays empty and adds no
				// height.
				int w = Math.max(r0.width(), r1.width());
				Bitmap bmp = Bitmap.createBitmap(w,
						r0.height() + r1.height(),
						Bitmap.Config.RGB_565);
				r0.offset((w - r0.width()) / 2, 0);
				r1.offset((w - r1.width()) / 2, r0.height());
				bmp.eraseColor(Color.WHITE);
				Canvas canvas = new Canvas(bmp);
				canvas.drawBitmap(sourceBitmap, null, r0, null);
				if (servbmp != null) {
					canvas.drawBitmap(servbmp, null, r1, null);
				}
				try {
					FileOutputStream fos = new FileOutputStream(sharePath);
					// PNG is lossless, so the quality value 0 is ignored.
					bmp.compress(Bitmap.CompressFormat.PNG, 0, fos);
					fos.close();
				} catch (Exception e) {}
				// servtext is null when no type-1 record was parsed.
				callback.toUI(taskType, new String[] { "success",
						servtext });
			} else {
				callback.toUI(taskType, new String[] { "fail" });
			}
		}
	}
}
