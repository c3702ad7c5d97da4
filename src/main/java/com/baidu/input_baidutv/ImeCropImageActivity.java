/*
 * Runs the crop screen for a camera photo or gallery image. onCreate accepts only an intent whose
 * "key" extra is 48424 and whose "transfer" extra is true, then starts the camera (type 0) or the
 * image picker. onActivityResult passes the returned image to ImageSaver.compressImage. A success
 * code leads to loadImage, which decodes the bytes and shows them in CropImageView with a 5:3 crop
 * frame. saveCrop copies the chosen rectangle, scales and centre-crops it to the target size, and
 * hands it to SaveBitmapTask on a new thread.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.ToastNotifyTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.theme.crop.CropImageView;
import com.baidu.util.ImageSaver;

import java.io.File;

//图片裁剪
final public class ImeCropImageActivity extends Activity {

	// 跳转拍照或相册时为true，返回前的onStop不结束界面
	public boolean fromTransfer;

	/**
	 * Assigned only in loadImage; saveCrop returns at once while it is still null, so a save
	 * before any image is loaded does nothing.
	 */
	CropImageView cropView;
	ContentResolver mContentResolver;
	private Bitmap sourceBitmap;

	//所需图像
	private int aspectX, aspectY;
	/**
	 * Set in loadImage; saveCrop scales the crop only when both target sizes are nonzero, and
	 * sampleSize is the decode step taken from compressImage's result.
	 */
	private int targetWidth, targetHeight, sampleSize;

	/**
	 * Set by saveCrop before it starts work, so a second tap while the first save runs is ignored.
	 */
	public boolean saving;

	Uri outputUri = null;
	/**
	 * Set to PNG in loadImage when outputUri is present.
	 */
	Bitmap.CompressFormat compressFormat;

	final Handler handler = new Handler();

	/**
	 * sampleRatio is compressImage's result minus one, and values above 1 shrink the decoded
	 * bitmap.
	 */
	private void loadImage(byte[] rawBitmap, byte sampleRatio) {
		mContentResolver = getContentResolver();
		setContentView(R.layout.cropimage);

		final ProgressDialog dialog = ProgressDialog.show(this, null,
				getString(R.string.theme_crop_preparing), true, false);
		cropView = (CropImageView) findViewById(R.id.image);

		// Uses the longer screen side, so the frame size does not depend on orientation. Example:
		// 1920x1080 gives 1920*0.8 = 1536 wide and (int)(1536*0.6) = 921 high, matching the 5:3
		// frame.
		int screenWidth = AppState.screenHeight > AppState.screenWidth ? AppState.screenHeight
				: AppState.screenWidth;
		int targetWidth = (int) (screenWidth * 0.80f);
		int targetHeight = (int) (targetWidth * 0.6f);

		String cropPath = "file://" + AppState.dataPath + ResourceCache.dirs[29];
		Uri outputUri = Uri.parse(cropPath);

		int aspectX = 5, aspectY = 3;

		sampleSize = sampleRatio;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		this.outputUri = outputUri;
		if (outputUri != null) {
			compressFormat = Bitmap.CompressFormat.PNG;
		}

		// With null options the bitmap is decoded at full size; inSampleSize 2 decodes at half
		// width and half height.
		BitmapFactory.Options options = null;
		if (sampleSize > 1) {
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
		}

		if (rawBitmap != null) {
			try {
				// Decode exceptions are swallowed and leave sourceBitmap null, which the check
				// below turns into finish().
				sourceBitmap = BitmapFactory.decodeByteArray(rawBitmap, 0,
						rawBitmap.length, options);
			} catch (Exception e) {
			}
		}

		if (sourceBitmap == null) {
			finish();
			return;
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		cropView.setImageBitmapResetBase(sourceBitmap);
		// Centres the image only when the view has not scaled it.
		if (cropView.getScale() == 1F) {
			cropView.center(true, true);
		}
		cropView.toCrop(aspectX, aspectY, getResources().getDrawable(
				R.drawable.theme_camera_crop_width), getResources()
				.getDrawable(R.drawable.theme_camera_crop_height));
		cropView.invalidate();

		findViewById(R.id.discard).setOnClickListener(
				new CancelClickListener(this));
		findViewById(R.id.save).setOnClickListener(
				new CropClickListener(this));

		dialog.dismiss();
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A cancelled or failed camera or picker closes the crop screen.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}

		// Request codes 2 and 3 are the camera and picker requests started in onCreate.
		switch (requestCode) {
		case 2:
		case 3:
			String cropPath = ResourceCache.dirs[8] + ResourceCache.dirs[29];

			ImageSaver imageSaver = new ImageSaver(intent, cropPath);
			// -2 and -1 are the failure codes; any other value n decodes with sample size n-1, so
			// 3 gives half size and 2 gives no subsampling.
			int result = imageSaver.compressImage(ResourceCache.dirs[29],this);

			if (result == -2 || result == -1) {
				if (result == -2) {
					Intent noResult = new Intent();
					// A result of -2 returns RESULT_CANCELED with the action "false" to the
					// caller.
					noResult.setAction("false");
					setResult(RESULT_CANCELED, noResult);
				} else {
					new ToastNotifyTask(this, ImeThemeActivity.themeNames[24])
							.start();
				}
				finish();
			} else {
				loadImage(imageSaver.data, (byte) (result - 1));
			}
			// Closed after loadImage, which decodes imageSaver.data synchronously, and also on the
			// failure path.
			imageSaver.close();
			break;
		}
	}

	/**
	 * 创建程序，检测是否跳转入界面
	 */
	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Any launch without this exact key value closes the screen at once.
		if (getIntent().getIntExtra("key",0) != 48424) {
			finish();
			return;
		}
		fromTransfer = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// transfer区别返回后的行为
		if (getIntent().getBooleanExtra("transfer", false)) {
			fromTransfer = true;
			if (getIntent().getIntExtra("type", 0) == 0) {
				// The camera is told to write to the file path given in the "output" extra.
				String output = getIntent().getStringExtra("output");
				Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
				i.putExtra("output", Uri.fromFile(new File(output)));
				startActivityForResult(i, 2);
			} else {
				// If no activity can handle the pick intent, the screen closes instead of waiting
				// for a result.
				try {
					Intent i = new Intent(Intent.ACTION_PICK);
					i.setType("image/*");
					startActivityForResult(i, 3);
				} catch (Exception ex) {
					finish();
				}
			}
		} else {
			finish();
			return;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isFinishing()) {
			// The flag covers only the one stop caused by leaving for the camera or picker;
			// clearing it makes the next stop finish the screen.
			if (fromTransfer) {
				fromTransfer = false;
			} else {
				finish();
			}
		}
	}

	/**
	 * Scales the image so that it covers width x height on its limiting side, then takes a centred
	 * width x height region. Scale factors in [0.9, 1.0] are skipped. Example: 2000x1000 to
	 * 1536x921 has aspect 2.0 > 1.668, so the height scale 0.921 is skipped; then deltaX = 464 and
	 * deltaY = 79, and the cut starts at (232, 39).
	 */
	public Bitmap scaleImage(Bitmap source, int width, int height) {
		Matrix mtx = null;
		float cx = source.getWidth();
		float cy = source.getHeight();
		Matrix mtxp = new Matrix();
		float desiredAspect = (float) width / height;
		float viewAspect = cx / cy;

		if (viewAspect > desiredAspect) {
			float scale = ((float) height) / cy;
			if (scale < 0.9f || scale > 1.0f) {
				mtxp.setScale(scale, scale);
				mtx = mtxp;
			}
		} else {
			float scale = ((float) width) / cx;
			if (scale < 0.9f || scale > 1.0f) {
				mtxp.setScale(scale, scale);
				mtx = mtxp;
			}
		}
		if (mtx != null) {
			Bitmap b2 = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
					source.getHeight(), mtx, true);
			// createBitmap can return the same instance, so the source is recycled only when a new
			// bitmap was made.
			if (b2 != source) {
				source.recycle();
			}
			source = b2;
		}

		// Clamped at zero, so a side that already matches the target is taken from offset 0.
		int deltaX = Math.max(0, source.getWidth() - width);
		int deltaY = Math.max(0, source.getHeight() - height);
		Bitmap b3 = Bitmap.createBitmap(source, deltaX / 2, deltaY / 2, width,
				height);
		if (b3 != source) {
			source.recycle();
		}
		return b3;
	}

	final void saveCrop() {
		if (cropView == null || saving)
			return;
		saving = true;
		final ProgressDialog dialog = ProgressDialog.show(this, null,
				"正在保存。。。", true, false);
		Rect cropRect = cropView.getCropRect();

		int w = cropRect.width();
		int h = cropRect.height();

		Bitmap croppedImage = null;

		// RGB_565 has no alpha channel, so any transparency in the source is lost in the crop.
		croppedImage = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(croppedImage);
		Rect dstRect = new Rect(0, 0, w, h);
		canvas.drawBitmap(sourceBitmap, cropRect, dstRect, null);

		cropView.clear();
		// sourceBitmap is recycled once its crop region has been drawn, so only the saving guard
		// keeps it from being used again.
		sourceBitmap.recycle();

		if (targetWidth != 0 && targetHeight != 0) {

			croppedImage = scaleImage(croppedImage, targetWidth, targetHeight);
		}

		// While saving, the view shows the final scaled result in place of the original.
		cropView.setImageBitmapResetBase(croppedImage);
		cropView.center(true, true);

		// This method does not dismiss the dialog; it passes the dialog to SaveBitmapTask together
		// with the bitmap.
		new Thread(new SaveBitmapTask(this, croppedImage, dialog)).start();
	}
}
