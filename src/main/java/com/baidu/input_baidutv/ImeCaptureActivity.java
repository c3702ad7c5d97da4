/*
 * Runs a QR-code scanning screen. onCreate checks the "key" extra, loads shared resources and
 * strings, and creates a CaptureHandler; onResume then starts the camera preview inside a framing
 * rectangle computed from screen metrics. A decoded text, or a failed camera start, is passed to
 * ImeMultiMediaActivity through buildResultIntent, while Back broadcasts a zero result instead.
 * The activity finishes whenever it pauses. onDestroy releases the camera, saves the multimedia
 * log if this instance counted into it, and kills the process unless a hand-off cleared
 * shouldKillProcess.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.baidu.input.multimedia.RecordStore;
import com.baidu.input.multimedia.qrcode.CaptureHandler;
import com.baidu.input.multimedia.qrcode.ViewfinderView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;

public final class ImeCaptureActivity extends Activity
{
	private ViewfinderView viewfinder;
	private CaptureHandler cameraManager;
	/**
	 * Cleared just before ImeMultiMediaActivity is started so the process survives to show it;
	 * otherwise onDestroy kills the process.
	 */
	public boolean shouldKillProcess = true;
	/**
	 * True only when this instance incremented the multimedia log, so onDestroy saves only a log
	 * it changed.
	 */
	private boolean reportedToMultimedia;

	/**
	 * Centres a square whose side is 0.6 of the shorter dimension, places a 35 dp tips band below
	 * it, and passes both to the viewfinder. Example: at 1280x720 in landscape the side is 432, so
	 * the square spans left 424, right 856, top 144 and bottom 576, and the band is centred in the
	 * 144 px below.
	 */
	private Rect computeFramingRect()
	{
		// In portrait below SDK 8 the two dimensions are swapped, matching the orientation
		// onCreate requests in that case.
		short neg1 = AppState.isPortrait && Build.VERSION.SDK_INT < 8 ? (short) AppState.screenHeight
				: (short) AppState.screenWidth;
		short neg2 = AppState.isPortrait && Build.VERSION.SDK_INT < 8 ? (short) AppState.screenWidth
				: (short) AppState.screenHeight;
		Rect rect = new Rect();
		float f1 = 0.6F * (neg1 > neg2 ? neg2 : neg1);
		rect.left = ((int) ((neg1 - f1) / 2.0F));
		rect.right = ((int) (f1 + rect.left));
		rect.top = ((int) ((neg2 - f1) / 2.0F));
		rect.bottom = ((int) (f1 + rect.top));
		int tipsLine = (int) (35.0F * AppState.density);
		int bottomSpace = neg2 - rect.bottom;
		int tipTop;
		if (AppState.isPortrait)
		{
			// Portrait puts the band a fixed 30 dp under the frame, while landscape centres it in
			// the remaining space.
			tipTop = (int) (rect.bottom + 30.0F * AppState.density);

		} else
		{
			tipTop = rect.bottom + (bottomSpace - tipsLine) / 2;
		}

		int tipBottom = tipTop + tipsLine;
		this.viewfinder.setRect(rect, tipTop,tipBottom);
		return rect;
	}

	/**
	 * The hand-off carries the same key value onCreate checks, type 4 and the current orientation;
	 * callers add "param" or "init".
	 */
	private Intent buildResultIntent()
	{
		Intent intent = new Intent();
		intent.putExtra("key", 48424);
		intent.putExtra("type", (byte) 4);
		int orientation = getResources().getConfiguration().orientation;
		intent.putExtra("orientation", orientation);
		intent.addFlags(134217728);
		intent.setClass(this, ImeMultiMediaActivity.class);
		return intent;
	}

	/**
	 * Broadcasts a zero "result" and finishes. shouldKillProcess stays set, so onDestroy still
	 * kills the process.
	 */
	public final void delBlank()
	{
		try
		{
			Intent intent = new Intent("com.baidu.input.mm");
			intent.putExtra("result", (byte) 0);
			sendBroadcast(intent);
			finish();
		} catch (Exception e)
		{
		}
	}

	public void drawViewfinder()
	{
		this.viewfinder.drawViewfinder();
	}

	public ViewfinderView getViewfinderView()
	{
		return this.viewfinder;
	}

	public void handleDecode(String text)
	{
		Intent intent = buildResultIntent();
		// A null decode is sent as an empty array so "param" is always present; text is encoded
		// with the platform default charset.
		if (text == null)
		{

			intent.putExtra("param", new byte[0]);
		} else
		{
			byte[] arrayOfByte = text.getBytes();
			intent.putExtra("param", arrayOfByte);
		}

		startActivity(intent);
		this.shouldKillProcess = false;
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ResourceCache.loadResources(this, false);
		SystemInfo.initDirectories(this);
		SystemInfo.updateScreenMetrics(getResources());
		SystemInfo.initAppInfo(this);
		if(ImeMultiMediaActivity.stringTable==null){
			ImeMultiMediaActivity.stringTable = AssetFiles.readAssetStrings(this, "multimedia");
		}
		// Portrait devices on SDK 8 and later request a different orientation than all other
		// cases, in step with computeFramingRect's swap.
		if (AppState.isPortrait && Build.VERSION.SDK_INT >= 8)
		{
			setRequestedOrientation(1);
		} else
		{
			setRequestedOrientation(0);
		}
		setContentView(R.layout.qrcode);
		int intExtra = getIntent().getIntExtra("key", 0);
		// A launch without the expected key value finishes before any camera or log setup, leaving
		// cameraManager null.
		if (intExtra != 48424)
		{
			finish();
			return;
		}
		this.reportedToMultimedia = false;
		// A relaunch marked "again" is not counted in the multimedia log.
		if (!getIntent().getBooleanExtra("again", false))
		{
			ImeMultiMediaActivity.initMMLog();
			if (ImeMultiMediaActivity.multimediaLog != null)
			{
				this.reportedToMultimedia = true;
				ImeMultiMediaActivity.multimediaLog.incrementShort(66);
			}
		}
		// The shared backup record store is created and initialised on first use only.
		if (AppState.backupRecordStore == null)
		{
			AppState.backupRecordStore = new RecordStore((byte) 2);
			AppState.backupRecordStore.init();
		}
		this.viewfinder = ((ViewfinderView) findViewById(R.id.viewfinder_view));
		this.cameraManager = new CaptureHandler(this);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (this.cameraManager != null)
		{
			this.cameraManager.stopDecoding();
			this.cameraManager.releaseCamera();
			this.cameraManager = null;
		}
		if ((this.reportedToMultimedia)
				&& (ImeMultiMediaActivity.multimediaLog != null))
		{
			ImeMultiMediaActivity.multimediaLog.save(true);
		}
		if (this.shouldKillProcess)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			delBlank();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Any pause finishes the scanner, so it never resumes from the background and the camera
		// is released in onDestroy.
		if (!isFinishing())
		{
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(3);
		Rect framingRect = computeFramingRect();
		boolean success = this.cameraManager.startPreview(surfaceHolder, framingRect, this);
		// If the camera cannot start, ImeMultiMediaActivity opens with "init" false instead of a
		// decoded result.
		if (!success)
		{
			Intent intent = buildResultIntent();
			intent.putExtra("init", false);
			startActivity(intent);
			this.shouldKillProcess = false;
			finish();
		} else
		{
			drawViewfinder();
		}
	}
}
