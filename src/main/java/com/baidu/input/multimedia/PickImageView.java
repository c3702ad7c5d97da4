/*
 * Shows a picked image scaled to fit and centered, with a rotate button in the top-right corner
 * that turns it 90 degrees per tap. setResultData decodes the image, computeFitSize derives the
 * on-screen size, and updateMatrix builds the drawMatrix that onDraw uses. onCompelet reuses that
 * matrix to render the image, optionally framed, into a new bitmap that it uploads as JPEG or
 * saves to imagePath as PNG. toUI receives the upload result and sets pendingDialog, which the
 * next onDraw consumes to show the result dialog.
 */
package com.baidu.input.multimedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.ImageUploadTask;
import com.baidu.TaskHost2;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

import java.io.ByteArrayOutputStream;

public final class PickImageView extends View implements TaskHost2,
		ShareCallback {
	private Context mContext;
	private Paint paint;
	private ImageUploadTask uploadTask;
	private TextView titleView;
	private View shareButton;
	/**
	 * Orientation at construction time; isSameOrientation compares the view's current shape
	 * against it.
	 */
	private boolean portrait;
	private byte startType;
	private String imagePath;
	private Bitmap rotateBgBitmap;
	private Bitmap rotateSelBitmap;
	private Bitmap rotateBitmap;
	private Bitmap cachedBitmap;
	private Bitmap sourceBitmap;
	/**
	 * Touch area of the rotate button, rebuilt on every draw; onTouchEvent reads it on
	 * ACTION_DOWN, so a draw must come first.
	 */
	private Rect buttonRect;
	private Rect pressedRect;
	private Matrix drawMatrix;
	/**
	 * Id passed to the last onCompelet; toUI uses it to tell a share from a plain upload.
	 */
	private int completeId;
	private boolean needsLayout = false;
	private boolean pressed = false;
	/**
	 * Set when the result dialog is due; onDraw consumes it on the UI thread.
	 */
	private boolean pendingDialog;
	private int rotation = 0; // 0, 90, 180, 270
	/**
	 * On-screen image size after rotation and fit, shared by drawing and onCompelet.
	 */
	private int fitWidth = 0;
	private int fitHeight = 0;

	public PickImageView(Context context, View view) {
		super(context);

		mContext = context;
		TextView textView = (TextView) view.findViewById(R.id.bt_complete);
		textView.setText(ImeMultiMediaActivity.stringTable[9]);
		titleView = (TextView) view.findViewById(R.id.locate_title);
		shareButton = view.findViewById(R.id.bt_share);

		imagePath = ResourceCache.dirs[39] + "ppc.jpg";

		drawMatrix = new Matrix();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);

		portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		rotateBgBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.pic_rot_bk);
		rotateSelBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.pic_rot_f_sel);
		rotateBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.pic_rot_f);
	}

	/**
	 * buttonRect is the background bitmap grown by buttonSpan on every side, so the touch area is
	 * larger than the drawing. At scale 1.5 the background sits 16 px from the top and 14 px from
	 * the right, with a 10 px margin.
	 */
	private void drawRotateButton(Canvas canvas) {

		// The sizes are given for a 1.5 density and scaled by AppState.scale.
		int top = (int) (16 / 1.5 * AppState.scale);
		int span = (int) (14 / 1.5 * AppState.scale);
		int buttonSpan = (int) (10 / 1.5 * AppState.scale);

		Bitmap btm = null;
		if (pressed) {
			btm = rotateSelBitmap;
		} else {
			btm = rotateBitmap;
		}
		canvas.drawBitmap(rotateBgBitmap, getWidth()
				- rotateBgBitmap.getWidth() - span, top, paint);
		buttonRect = new Rect(getWidth() - rotateBgBitmap.getWidth() - span
				- buttonSpan, top - buttonSpan, getWidth() - span
				+ buttonSpan, top + rotateBgBitmap.getHeight() + buttonSpan);
		canvas.drawBitmap(btm, buttonRect.centerX() - btm.getWidth() / 2
				+ 1, buttonRect.centerY() - btm.getHeight() / 2, paint);
	}

	/**
	 * Null arguments mean the view's current size. Width and height swap at 90 and 270 degrees.
	 * Images larger than the view in either dimension shrink with their aspect ratio kept, while
	 * smaller ones keep their natural size.
	 */
	private void computeFitSize(Integer cw, Integer ch) {
		if (null == sourceBitmap) {
			return;
		}
		int width = 0;
		int height = 0;
		int viewWidth;
		int viewHeight;
		if (null == cw || null == ch) {
			viewWidth = getWidth();
			viewHeight = getHeight();
		} else {
			viewWidth = cw;
			viewHeight = ch;
		}
		if ((rotation % 180 == 0)) {
			width = sourceBitmap.getWidth();
			height = sourceBitmap.getHeight();
		} else {
			width = sourceBitmap.getHeight();
			height = sourceBitmap.getWidth();
		}
		float fW = (float) width;
		float fH = (float) height;
		if (width > viewWidth || height > viewHeight) {
			float scale = fW / fH;
			float destScale = viewWidth / (float) viewHeight;
			// The image is proportionally wider than the view, so width limits it: a 1000 by 500
			// image in a 400 by 400 view has scale 2 against 1 and fits at 400 by 200.
			if (destScale < scale) {
				fitHeight = (int) (viewWidth / scale);
				if (fitHeight < 1) {
					fitHeight = 1;
					fitWidth = fitHeight / height * width;

				} else {
					fitWidth = viewWidth;
				}
			} else {
				fitWidth = (int) (viewHeight * scale);
				if (fitWidth < 1) {
					fitWidth = 1;
					fitHeight = height *(fitWidth / width);
				} else {
					fitHeight = viewHeight;
				}
			}
		} else {
			fitWidth = width;
			fitHeight = height;
		}
		updateMatrix(viewWidth, viewHeight);
	}

	/**
	 * Rotating about the origin pushes the image into negative x, y or both, so those cases add
	 * fitWidth or fitHeight on that axis. Example: a 400 by 400 view with a 200 by 100 fit at 90
	 * degrees translates by 300 and 150, and the image spans 100 to 300 across and 150 to 250
	 * down.
	 */
	private void updateMatrix(int viewWidth, int viewHeight) {
		drawMatrix = new Matrix();
		int w = (rotation % 180 == 0) ? sourceBitmap.getWidth() : sourceBitmap
				.getHeight();
		float scale = (float) fitWidth / w;
		drawMatrix.postScale(scale, scale);
		drawMatrix.postRotate(rotation);
		switch (rotation) {
		case 0:
			drawMatrix.postTranslate(viewWidth / 2 - fitWidth / 2, viewHeight
					/ 2 - fitHeight / 2);
			break;
		case 90:
			drawMatrix.postTranslate(viewWidth / 2 + fitWidth / 2, viewHeight
					/ 2 - fitHeight / 2);
			break;
		case 180:
			drawMatrix.postTranslate(viewWidth / 2 + fitWidth / 2, viewHeight
					/ 2 + fitHeight / 2);
			break;
		case 270:
			drawMatrix.postTranslate(viewWidth / 2 - fitWidth / 2, viewHeight
					/ 2 + fitHeight / 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Limits cachedBitmap to 480 px wide, or 320 on low-resolution devices, keeping proportions
	 * with a height of at least 1; 960 by 720 becomes 480 by 360.
	 */
	private void downscaleIfNeeded() {
		if (null != cachedBitmap) {
			int targetSize = 480;
			if (AppState.lowResolution) {
				targetSize = 320;
			}
			if (cachedBitmap.getWidth() > targetSize) {
				float scale = (float) targetSize / cachedBitmap.getWidth();
				int th = (int) (cachedBitmap.getHeight() * scale);
				if (th < 1) {
					th = 1;
				}
				cachedBitmap = Bitmap.createScaledBitmap(cachedBitmap,
						(int) (scale * cachedBitmap.getWidth()), th, true);
			}
		}
	}

	// true while the view still has the orientation it was created in
	private boolean isSameOrientation() {
		// A square view counts as portrait.
		if (getWidth() <= getHeight() == portrait) {
			return true;
		}
		return false;
	}

	private void rotateImage() {
		if (null != sourceBitmap) {
			// Wraps at 360, and the fit is recomputed because width and height trade places.
			rotation += 90;
			rotation = rotation % 360;
			computeFitSize(null, null);
			invalidate();
		}
	}

	@Override
	public boolean checkMultiClick() {
		return true;
	}

	@Override
	public final Intent getMmIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		// The file is the PNG that onCompelet writes with action 2.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
		if (startType == 1) {
			ImeMultiMediaActivity.multimediaLog.incrementShort(40);
		} else {
			ImeMultiMediaActivity.multimediaLog.incrementShort(46);
		}
		return intent;
	}

	@Override
	public final boolean isLast() {
		return null != sourceBitmap;
	}

	@Override
	public final boolean onCancel() {
		return true;
	}

	@Override
	public void onCancelShare() {
	}

	@Override
	public final void onCancelUpload() {
		if (null != uploadTask) {
			uploadTask.setAborted(true);
		}
		if (getContext() instanceof ImeMultiMediaActivity) {
			((ImeMultiMediaActivity) getContext()).setUploadFinish();
		}
	}

	@Override
	public final String onCompelet(int id, byte action, boolean frame) {
		if (null != sourceBitmap) {
			this.completeId = id;
			// get the formative image data
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int w = 0;
			int tdb = 0;
			int td = 0;
			int bw = fitWidth;
			int bh = fitHeight;
			int tdp = 0;
			// The frame is dropped when the fitted image is narrower than the activity's minimum
			// width.
			if (bw < ((ImeMultiMediaActivity) mContext).getMinWidth()) {
				frame = false;
			}
			// Margins are 15 units at the sides and top and 60 below; at scale 1.5 a 400 by 300
			// image gives a 444 by 412 bitmap.
			if (frame) {
				tdb = (int) (15 * AppState.scale);
				td = (int) (15 * AppState.scale);
				tdp = (int) (60 * AppState.scale);
			}
			w = bw + td * 2;
			bh += tdb + tdp;
			Bitmap compBm = Bitmap.createBitmap(w, bh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(compBm);
			Matrix matrix = new Matrix(drawMatrix);
			// The subtraction binds tighter than the shift, so this is half the spare width, the
			// centering offset from updateMatrix; removing it puts the image at the bitmap's
			// origin before the margins. A 480 wide view with fitWidth 400 gives 40.
			int cutX = getWidth() > fitWidth ? getWidth() - fitWidth >> 1 : 0;
			int cutY = getHeight() > fitHeight ? getHeight() - fitHeight >> 1
					: 0;
			matrix.postTranslate(td - cutX, tdb - cutY);
			if (frame) {
				((ImeMultiMediaActivity) mContext).drawFrameBg(canvas,
						compBm.getWidth(), compBm.getHeight(), td, tdb, td,
						tdp);
			}
			canvas.drawBitmap(sourceBitmap, matrix, null);
			if (AppState.networkType != 3 && !frame)
				downscaleIfNeeded();
			// These counters count only completions that did not come from the share button.
			if (startType == 1
					&& id != R.id.bt_share) {
				ImeMultiMediaActivity.multimediaLog.incrementShort(38);
			} else if (id != R.id.bt_share) {
				ImeMultiMediaActivity.multimediaLog.incrementShort(44);
			}

			if (action == 1) {
				compBm.compress(Bitmap.CompressFormat.JPEG, 60, baos);
				pendingDialog = false;
				byte[] data = baos.toByteArray();
				uploadTask = new ImageUploadTask(this,
						(ImeMultiMediaActivity) getContext(), (byte) 0x10, data);
				if (ImageUploadTask.needsContext()) {
					ImageUploadTask.setContext(getContext());
				}

				uploadTask.connect();
			} else if (action == 2) {
				boolean re = ImeMultiMediaActivity.compressImg(imagePath,
						compBm, Bitmap.CompressFormat.PNG);
				if (re) {
					return imagePath;
				} else {
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public final void onConfigChanged(Configuration newConfig) {
		rotation = 0;
		needsLayout = true;
	}

	@Override
	public final void onDestory() {
		if (null != cachedBitmap && !cachedBitmap.isRecycled()) {
			cachedBitmap.recycle();
		}
		if (null != sourceBitmap && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
		}
		titleView = null;
		buttonRect = null;
		pressedRect = null;
		paint = null;
		drawMatrix = null;

		uploadTask = null;
		System.gc();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		if (null != sourceBitmap) {
			if (needsLayout || !isSameOrientation()) {
				computeFitSize(null, null);
				needsLayout = false;
			}
			canvas.drawBitmap(sourceBitmap, drawMatrix, null);
		}
		drawRotateButton(canvas);

		if (pendingDialog) {
			pendingDialog = false;
			((Activity) getContext()).dismissDialog(ImeMultiMediaActivity.DLG_PROGRESS);
			((Activity) getContext()).showDialog(2);
		}

	}

	@Override
	public void onFinishPicPath() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// set x y
		boolean repaint = false;
		int x = 0;
		int y = 0;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x = (int) event.getX();
			y = (int) event.getY();
			if (buttonRect.contains(x, y)) {
				pressedRect = buttonRect;
				pressed = true;
				repaint = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			x = (int) event.getX();
			y = (int) event.getY();
			if (null != pressedRect && pressedRect.contains(x, y)) {
				rotateImage();
				pressed = false;
				pressedRect = null;
				repaint = true;
			}
			break;
		default:
			x = (int) event.getX();
			y = (int) event.getY();
			if (null != pressedRect && !pressedRect.contains(x, y)) {
				pressed = false;
				pressedRect = null;
				repaint = true;
			}
			break;

		}
		if (null != buttonRect && repaint) {
			invalidate(buttonRect);
		}
		return true;
	}

	@Override
	public final void setResultData(byte[] data, byte inSampleSize) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (inSampleSize > 1) {
				options.inSampleSize = inSampleSize;
			}
			System.gc();
			sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
					options);
			if (null != sourceBitmap) {
				computeFitSize(null, null);
				postInvalidate();
			}
			setViewState(shareButton, true, false);
		} catch (Exception e) {
			setViewState(shareButton, false, false);
		} catch (OutOfMemoryError oom) {
			Toast.makeText(getContext(), ImeMultiMediaActivity.stringTable[11],
					Toast.LENGTH_SHORT).show();
			setViewState(shareButton, false, false);
		}
	}

	@Override
	public final void setStartType(byte type) {
		startType = type;
		if (startType == 1) {
			ImeMultiMediaActivity.multimediaLog.incrementShort(36);
			titleView.setText(ImeMultiMediaActivity.stringTable[1]);
		} else {
			ImeMultiMediaActivity.multimediaLog.incrementShort(42);
			titleView.setText(ImeMultiMediaActivity.stringTable[2]);
		}

	}

	/**
	 * Recolors only TextViews and only when color is true: white if enabled, grey if not.
	 */
	public final void setViewState(View view, boolean enable, boolean color) {
		view.setEnabled(enable);
		if (color && (view instanceof TextView)) {
			((TextView) view)
					.setTextColor(enable ? Color.WHITE : 0xff66696b);
		}
	}

	@Override
	public final void toUI(int what, String[] data) {
		if (null != data && data.length > 1 && data[0].equals("true")) {

			if (completeId == R.id.bt_share) {
				String content = onCompelet(R.id.bt_share,
						(byte) 2, true);
				boolean canceled = false;
				ShareUploadTask upTask = ((ImeMultiMediaActivity) getContext()).uploadThread;
				if (null != upTask) {
					canceled = upTask.isCancelled();
				}
				if (null != content && !canceled) {
					((ImeMultiMediaActivity) getContext()).startIntentChoose(
							data, null, (byte) 2, false);
				} else if (content == null) {
					pendingDialog = true;
				}

			} else {
				((ImeMultiMediaActivity) getContext()).setUploadResult(
						(byte) 1, data, (byte) 41);
			}
		} else {
			if (AppState.backupRecordStore != null) {
				AppState.backupRecordStore.addRecord(7);
			}
			pendingDialog = true;
		}
		((Activity) getContext()).dismissDialog(ImeMultiMediaActivity.DLG_PROGRESS);
		// onDraw shows the dialog, so a redraw is posted.
		if (pendingDialog) {
			postInvalidate();
		}
		if (getContext() instanceof ImeMultiMediaActivity) {
			((ImeMultiMediaActivity) getContext()).setUploadFinish();
		}
	}

}
