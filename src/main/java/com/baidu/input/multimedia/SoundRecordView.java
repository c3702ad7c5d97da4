/*
 * Draws a voice-recording panel with spinning reels, a timer or progress bar, and two painted
 * buttons, and drives a record, stop, play cycle around a VoiceRecorder before uploading the
 * finished file for sharing. Taps on the painted buttons and calls from the host activity
 * (onCompelet, onError, visibility changes) all go through handleAction. handleAction updates the
 * host's title, complete and share widgets and then calls setState, which stores timing values,
 * relays out and invalidates. The view is also its own Runnable: posted on its handler every 100
 * ms, run() advances the reel rotation and polls the recorder's elapsed time, so every path that
 * leaves recording or playing must call removeCallbacks first. Upload results arrive in toUI; a
 * failure sets retryPending so that the next run() swaps dialogs instead of animating.
 */
package com.baidu.input.multimedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.ImageUploadTask;
import com.baidu.TaskHost2;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

import java.io.File;

public final class SoundRecordView extends View implements DialogInterface.OnClickListener, TaskHost2, RecordErrorListener, ShareCallback, Runnable {
	/**
	 * Ready and recording sit below STATE_RECORDING + 8 (19), while stopped and playing sit above
	 * it; layoutViews and onTouchEvent use that threshold to decide whether the two painted
	 * buttons exist.
	 */
	private static final int STATE_READY = 10;
	private static final int STATE_RECORDING = 11;
	private static final int STATE_STOPED = 20;
	private static final int STATE_PLAYING = 21;
	private Context mContext;
	/**
	 * The title overlay is drawn only when this equals 1 and the first tap has not happened yet.
	 */
	private byte mode;
	private String title;
	/**
	 * Added to every layout rectangle by shiftRect; recomputed in each layoutViews call to centre
	 * the whole block vertically.
	 */
	private int topOffset = 200;
	private VoiceRecorder recorder;
	private ImageUploadTask uploader;
	private int state;
	/**
	 * Milliseconds: it follows the elapsed time while recording, holds the recording length once
	 * stopped, and is the denominator of the playback progress bar.
	 */
	private int duration;
	private int progress;
	/**
	 * Size of the recorded file in KiB, computed as bytes / 1024 when recording stops; carried
	 * unchanged from playing back to stopped.
	 */
	private int fileSizeKb;
	/**
	 * Set by toUI when an upload fails and cleared by the next run(), which then shows the failure
	 * dialog instead of animating.
	 */
	private boolean retryPending;
	/**
	 * Tick counter kept in 0..19; each tick turns the reels 18 degrees, so one full turn takes 20
	 * ticks, about 2 s at the 100 ms repost rate.
	 */
	private int rotation;
	private int viewWidth;
	private int viewHeight;
	private Rect panelRect = new Rect();
	private NinePatch panelPatch;
	private Bitmap reelBitmap;
	private Bitmap centerBitmap;
	private int panelHeight;
	private int panelBitmapHeight;
	private Paint textPaint = new Paint();
	private int textHeight;
	private int textBaseline;
	private Rect timeRect = new Rect();
	private Rect progressRect = new Rect();
	private Rect progressFillRect = new Rect();
	private NinePatch progressFillPatch;
	private NinePatch progressBackPatch;
	private Rect leftButtonRect = new Rect();
	private Rect rightButtonRect = new Rect();
	private NinePatch themeButtonPatch;
	private Button completeButton;
	private Button shareButton;
	private int seconds;
	/**
	 * Mirrors whether the share widget was enabled; onCompelet ignores share-button requests while
	 * it is false.
	 */
	private boolean shareEnabled = false;
	/**
	 * Until set, the first ACTION_UP only hides the title overlay instead of acting on a button.
	 */
	private boolean hintDismissed = false;
	private TextView titleView;
	private Matrix mMatrix;
	private Paint reelPaint;
	/**
	 * Id of the control that triggered onCompelet; decides whether the upload is logged and how
	 * toUI routes the result.
	 */
	private int shareTarget;
	private int iconSpacing;
	private int titleTextSizeLarge;
	private int timeTextSize;
	private int labelTextSize;

	/**
	 * Takes the complete, share and title widgets from the host layout passed in, so that layout
	 * must contain those ids. The share widget starts disabled, and initResources must run before
	 * any layout or drawing because it creates the patches and sets the initial ready state.
	 */
	public SoundRecordView(Context context, View view, byte mode, String title) {
		super(context);
		this.mContext = context;
		this.completeButton = ((Button) view.findViewById(R.id.bt_complete));
		this.completeButton.setVisibility(View.VISIBLE);
		this.completeButton.setText(ImeMultiMediaActivity.stringTable[29]);
		this.shareButton = ((Button) view.findViewById(R.id.bt_share));
		setViewState(this.shareButton, false, false);
		shareEnabled = false;
		this.titleView = ((TextView) view.findViewById(R.id.locate_title));
		this.titleView.setText(ImeMultiMediaActivity.stringTable[39]);
		this.mode = mode;
		this.title = title;
		this.iconSpacing = ((int) (5.5D * AppState.density));
		this.titleTextSizeLarge = ((int) (18.0F * AppState.density));
		initResources();
	}

	/**
	 * Ready and recording show whole elapsed seconds padded to two digits, e.g. 7400 ms gives
	 * "07". Stopped shows the length with a floor of 1, so a 600 ms clip reads 1. Playing draws
	 * the progress bar instead of text.
	 */
	private void drawTimer(Canvas canvas) {
		textPaint.setTextSize(timeTextSize);
		if ((STATE_READY == state) || (STATE_RECORDING == state)) {
			this.seconds = (duration / 1000);
			String format;
			if (this.seconds < 10) {
				format = "0" + this.seconds;
			} else {
				format = String.valueOf(this.seconds);
			}
			drawCenteredText(canvas, ImeMultiMediaActivity.stringTable[58] + format + ImeMultiMediaActivity.stringTable[59], this.timeRect.left, this.timeRect.top,
					this.timeRect.right, this.timeRect.bottom);
		} else if (STATE_STOPED == state) {
			int stopTime = duration / 1000;
			if (stopTime == 0) {
				stopTime = 1;
			}
			drawCenteredText(canvas, ImeMultiMediaActivity.stringTable[55] + stopTime + "S", this.timeRect.left, this.timeRect.top, this.timeRect.right,
					this.timeRect.bottom);
		} else if (STATE_PLAYING == state) {
			int i = 0;
			int imageLength = this.progressRect.width();
			this.progressBackPatch.draw(canvas, this.progressRect);
			if (duration > 0) {
				// Fill width is progress * barWidth / duration, e.g. 3000 ms of 12000 ms on a 300
				// px bar gives 75 px; the duration check avoids dividing by zero.
				i = this.progress * imageLength / duration;
			}
			// Fills of 10 px or less are not drawn at all, so the bar shows only its background
			// until it has moved past that width.
			if (i > 10) {
				this.progressFillRect.left = this.progressRect.left;
				this.progressFillRect.top = this.progressRect.top;
				this.progressFillRect.right = (i + this.progressRect.left);
				this.progressFillRect.bottom = this.progressRect.bottom;
				this.progressFillPatch.draw(canvas, this.progressFillRect);
			}
		}
	}

	/**
	 * Labels by state: ready shows only the left label [29], recording only [54], stopped shows
	 * [56] and [57], and playing shows [54] and [57]. In ready and recording layoutViews leaves
	 * the button rectangles empty, so nothing is painted there.
	 */
	private void drawButtons(Canvas canvas) {
		String leftLabel = ImeMultiMediaActivity.stringTable[54];
		String rightLabel = null;
		if (STATE_READY == state) {
			leftLabel = ImeMultiMediaActivity.stringTable[29];
		} else if (STATE_RECORDING != state) {
			if (STATE_STOPED == state) {
				leftLabel = ImeMultiMediaActivity.stringTable[56];
			}
			rightLabel = ImeMultiMediaActivity.stringTable[57];
		}
		textPaint.setTextSize(labelTextSize);
		if ((leftLabel != null) && (!this.leftButtonRect.isEmpty())) {
			this.themeButtonPatch.draw(canvas, this.leftButtonRect);
			drawCenteredText(canvas, leftLabel, this.leftButtonRect.left, this.leftButtonRect.top, this.leftButtonRect.right, this.leftButtonRect.bottom);
		}
		if ((rightLabel != null) && (!this.leftButtonRect.isEmpty())) {
			this.themeButtonPatch.draw(canvas, this.rightButtonRect);
			drawCenteredText(canvas, rightLabel, this.rightButtonRect.left, this.rightButtonRect.top, this.rightButtonRect.right, this.rightButtonRect.bottom);
		}
	}

	/**
	 * Centres the middle bitmap on the panel and places one reel inset by iconSpacing from each
	 * side of it, raised by 1 dp. The right reel's x is the mirror of the left one: leftX +
	 * centreWidth - reelWidth - iconSpacing.
	 */
	private void drawPanel(Canvas canvas) {
		this.panelPatch.draw(canvas, this.panelRect);
		if (centerBitmap != null) {
			int imageWidth = centerBitmap.getWidth();
			int imageHeight = centerBitmap.getHeight();
			int leftX = this.panelRect.centerX() - imageWidth / 2;
			int topY = this.panelRect.centerY() - imageHeight / 2;
			canvas.drawBitmap(this.centerBitmap, leftX, topY, null);
			int lLeft = leftX + iconSpacing;
			int lTop = this.panelRect.centerY() - reelBitmap.getHeight() / 2;
			lTop -= (int) (1.0F * AppState.density);
			int rLeft = lLeft + this.centerBitmap.getWidth() - this.reelBitmap.getWidth() - this.iconSpacing * 2;
			// While the recorder is active, each reel is translated to its corner and drawn
			// through mMatrix, which holds the current rotation about the reel's own centre;
			// otherwise the reels are drawn still.
			if ((STATE_PLAYING == state) || (STATE_RECORDING == state)) {
				canvas.save();
				canvas.translate(lLeft, lTop);
				canvas.drawBitmap(this.reelBitmap, this.mMatrix, this.reelPaint);
				canvas.restore();
				canvas.save();
				canvas.translate(rLeft, lTop);
				canvas.drawBitmap(this.reelBitmap, this.mMatrix, this.reelPaint);
				canvas.restore();
			} else {
				canvas.drawBitmap(this.reelBitmap, lLeft, lTop, null);
				canvas.drawBitmap(this.reelBitmap, rLeft, lTop, null);
			}
		}
	}

	/**
	 * Rounds to the nearest pixel, e.g. 11 dp at density 1.5 gives 16.5 + 0.5 = 17.
	 */
	private int dpToPx(Context context, float dp) {
		float dpi = context.getResources().getDisplayMetrics().density;
		return (int) (dp * dpi + 0.5F);
	}

	/**
	 * The state is stored before layoutViews runs because the layout branches on it, and relayout
	 * is skipped until onSizeChanged has supplied a non-zero size. Callers must pass the values
	 * each state reads: recording reads [0] as elapsed ms and copies it into progress, stopped
	 * reads [0] as duration and [1] as KiB, playing reads [0] as progress, and ready zeroes
	 * duration and size and ignores them.
	 */
	private void setState(int state, boolean relayout, int... values) {
		this.state = state;
		if ((relayout) && (this.viewWidth != 0) && (this.viewHeight != 0)) {
			layoutViews();
		}
		switch (state) {
			case 10: {
				this.duration = 0;
				this.fileSizeKb = 0;
			}
			break;
			case 11: {
				this.duration = values[0];
				this.progress = this.duration;
			}
			break;
			case 20: {
				this.duration = values[0];
				this.fileSizeKb = values[1];
			}
			break;
			case 21: {
				this.progress = values[0];
			}
			default: {
				break;
			}
		}
		invalidate();
	}

	/**
	 * Centres horizontally only when the text fits and otherwise starts at the left edge. textY is
	 * the box top plus half the spare height minus the ascent (a negative value), which yields a
	 * baseline; e.g. t=0, b=40, textHeight 20, ascent -15 gives 25. Both metrics were measured at
	 * the label size, so other sizes are only approximately centred.
	 */
	private void drawCenteredText(Canvas canvas, String text, int l, int t, int r, int b) {
		if (text != null) {
			float textLength = textPaint.measureText(text);
			float textX;
			if (r - l > textLength) {
				textX = (int) (r + l - textLength) / 2;
			} else {
				textX = l;
			}
			float textY;
			if (b - t >= textHeight) {
				textY = (b + t - textHeight) / 2 - textBaseline;
			} else {
				textY = t - textBaseline;
			}
			canvas.drawText(text, textX, textY, textPaint);
		}
	}

	/**
	 * Type 0 is the left button or the host's complete action, and it steps the cycle: ready to
	 * recording, recording to stopped (or back to ready if the clip is invalid), stopped to
	 * playing, and playing to stopped. Type 1 is the right button, which starts a fresh recording
	 * from stopped or playing.
	 */
	private void handleAction(int actionType) {
		switch (actionType) {
			case 0: {
				if (STATE_READY == state) {
					if (startRecording()) {
						if (!hintDismissed) {
							hintDismissed = true;
							invalidate();
						}
						this.titleView.setText(ImeMultiMediaActivity.stringTable[53]);
						// Starts the run() loop that animates the reels and polls elapsed time.
						postDelayed(this, 0L);
						this.completeButton.setText(ImeMultiMediaActivity.stringTable[54]);
						setViewState(this.shareButton, false, false);
						shareEnabled = false;
						setState(STATE_RECORDING, true, 0);
					}
				} else if (STATE_RECORDING == state) {
					// Elapsed time is read before the timer is removed and stopRecording is
					// called, and becomes the stored duration.
					int elapsedTime = recorder.getElapsedTime();
					removeCallbacks(this);
					recorder.stopRecording();
					if (recorder.isValidRecording()) {
						this.titleView.setText(ImeMultiMediaActivity.stringTable[24]);
						this.completeButton.setText(ImeMultiMediaActivity.stringTable[9]);
						setViewState(this.shareButton, true, false);
						shareEnabled = true;
						setState(STATE_STOPED, true, elapsedTime, (int) (new File(this.recorder.getFilePath()).length() / 1024L));
					} else {
						state = STATE_READY;
						this.titleView.setText(ImeMultiMediaActivity.stringTable[39]);
						this.completeButton.setText(ImeMultiMediaActivity.stringTable[29]);
						setViewState(this.shareButton, false, false);
						shareEnabled = false;
						setState(STATE_READY, true, 0);
						Toast.makeText(getContext(), ImeMultiMediaActivity.stringTable[38], Toast.LENGTH_SHORT).show();
					}
				} else if (STATE_STOPED == state) {
					postDelayed(this, 0L);
					rotation = 0;
					this.titleView.setText(ImeMultiMediaActivity.stringTable[52]);
					recorder.startPlayback();
					setState(STATE_PLAYING, true, 0);
				} else if (STATE_PLAYING == state) {
					removeCallbacks(this);
					this.completeButton.setText(ImeMultiMediaActivity.stringTable[9]);
					setViewState(this.shareButton, true, false);
					shareEnabled = true;
					this.titleView.setText(ImeMultiMediaActivity.stringTable[24]);
					recorder.stopPlayback();
					// Returning from playback keeps the stopped recording's duration and size
					// rather than re-reading them.
					setState(STATE_STOPED, true, duration, fileSizeKb);
				}
			}
			break;
			case 1: {
				// Playback is stopped first so the recorder can start a new capture.
				if (STATE_PLAYING == state) {
					recorder.stopPlayback();
				}
				if (startRecording()) {
					this.titleView.setText(ImeMultiMediaActivity.stringTable[53]);
					this.completeButton.setText(ImeMultiMediaActivity.stringTable[54]);
					setViewState(this.shareButton, false, false);
					shareEnabled = false;
					// When coming from playing, the run() loop is still reposting itself, so it is
					// only started again when coming from stopped.
					if (STATE_PLAYING != state) {
						postDelayed(this, 0L);
					}
					setState(STATE_RECORDING, true, 0);
				}
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Returns a new Rect, so layoutViews reassigns its fields. An empty rectangle stays empty
	 * after shifting, because only top and bottom move.
	 */
	private Rect shiftRect(Rect rect) {
		int left = rect.left;
		int right = rect.right;
		int top = rect.top;
		int bottom = (rect.bottom);
		top += this.topOffset;
		bottom += this.topOffset;
		return new Rect(left, top, right, bottom);
	}

	private void initResources() {
		// Panel height comes in three density bands, e.g. density 1.5 gives 242 * 1.5 = 363 px,
		// 1.0 gives 220 and 0.75 gives 135; layoutViews uses this value as the panel width.
		Bitmap panelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.recording3_3);
		this.panelPatch = new NinePatch(panelBitmap, panelBitmap.getNinePatchChunk(), null);
		this.reelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.recording3_1);
		this.centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.recording3_2);
		if (AppState.density > 1.25) {
			panelHeight = (int) (242.0F * AppState.density);
		} else if (AppState.density > 0.85) {
			this.panelHeight = ((int) (220.0F * AppState.density));
		} else {
			this.panelHeight = ((int) (180.0F * AppState.density));
		}
		this.panelBitmapHeight = panelBitmap.getHeight();
		this.mMatrix = new Matrix();
		// Starts at zero rotation about the reel centre; run() replaces the angle on every tick.
		this.mMatrix.setRotate(0.0F, reelBitmap.getWidth() >> 1, reelBitmap.getHeight() >> 1);
		this.reelPaint = new Paint();
		// Flags 3 combine Paint.ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG, so the rotated reels are
		// smoothed.
		this.reelPaint.setFlags(3);
		Bitmap progressFillBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mm_progress_foreground);
		this.progressFillPatch = new NinePatch(progressFillBitmap, progressFillBitmap.getNinePatchChunk(), null);
		Bitmap progressBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mm_progress_background);
		this.progressBackPatch = new NinePatch(progressBackBitmap, progressBackBitmap.getNinePatchChunk(), null);
		Bitmap themeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mm_theme_btn);
		this.themeButtonPatch = new NinePatch(themeBitmap, themeBitmap.getNinePatchChunk(), null);
		this.textPaint.setTextAlign(Paint.Align.LEFT);
		this.timeTextSize = ((int) (20.0F * AppState.density));
		this.labelTextSize = ((int) (15.0F * AppState.density));
		textPaint.setTextSize(this.labelTextSize);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setColor(-297779136);
		Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
		// Text height spans from the top to the descent at the label size, and drawCenteredText
		// reuses it for every text size.
		this.textHeight = ((int) Math.ceil(fontMetrics.descent - fontMetrics.top));
		this.textBaseline = ((int) fontMetrics.ascent);
		this.state = STATE_READY;
	}

	/**
	 * Works in unshifted coordinates first and then moves everything down by topOffset. The panel
	 * is centred horizontally, and its height is the bitmap height, raised to the patch width + 10
	 * if that is smaller. The timer row sits directly under the panel.
	 */
	private void layoutViews() {
		Context context = getContext();
		int buttonWidth = (int) (110.0F * AppState.density);
		if (!AppState.isPortrait) {
			buttonWidth = (int) (100.0F * AppState.density);
		}
		int buttonHeight = (int) (38.0F * AppState.density);
		int panelWidth = panelHeight + AppState.widthOffset;
		int panelHeight = this.panelBitmapHeight;
		if (panelHeight < this.panelPatch.getWidth()) {
			panelHeight = this.panelPatch.getWidth() + 10;
		}
		boolean flag = !AppState.isPortrait;
		int panelOffset = flag ? 1 : 0;
		if (panelOffset != 0) {
			dpToPx(context, 40.0F);
		}
		int left = viewWidth - panelWidth >> 1;
		int top = 0 + (int) 0.0F;
		int right = left + panelWidth;
		int bottom = top + panelHeight;
		this.panelRect.set(left, top, right, bottom);
		top = this.panelRect.bottom;
		// In landscape the timer row is placed here only in ready and recording; for stopped and
		// playing it is narrowed below so it fits between the buttons.
		if ((panelOffset == 0) || (state < STATE_RECORDING + 8)) {
			int timeWidth = panelRect.width() - dpToPx(context, 8.0F);
			left = panelRect.centerX() - timeWidth / 2;
			right = left + timeWidth;
			bottom = top + buttonHeight;
			timeRect.set(left, top, right, bottom);
		}
		// Landscape centres panel plus one row; portrait centres panel plus two rows and then
		// lifts the block by 20 dp.
		if (panelOffset != 0) {
			topOffset = (viewHeight - (top + buttonHeight - panelRect.top) >> 1);
		} else {
			topOffset = (viewHeight - (top + buttonHeight + buttonHeight - panelRect.top) >> 1);
			topOffset -= (int) (20.0F * AppState.density);
		}
		// Buttons exist only in stopped and playing. Portrait puts them side by side, centred with
		// an 11 dp gap, one row plus 10 dp below the timer; e.g. width 720, button 165 and gap 17
		// give left = (720 - 330 - 17) / 2 = 186. Landscape puts them level with the timer, the
		// left one overlapping the panel's left edge by 4/5 of a button width and the right one
		// placed symmetrically.
		if (state > STATE_RECORDING + 8) {
			int gap;
			if (panelOffset != 0) {
				int offset2 = buttonWidth * 4 / 5;
				int timeWidth = this.panelRect.width() - buttonWidth * 2 / 5 - dpToPx(context, 5.0F) * 2;
				left = panelRect.centerX() - timeWidth / 2;
				right = left + timeWidth;
				bottom = top + buttonHeight;
				timeRect.set(left, top, right, bottom);
				left = panelRect.left - offset2;
				gap = panelRect.width() - buttonWidth * 2 / 5;
			} else {
				gap = dpToPx(context, 11.0F);
				left = viewWidth - buttonWidth * 2 - gap >> 1;
				top = (int) (top + (buttonHeight + 10.0f * AppState.density));
			}
			right = left + buttonWidth;
			bottom = top + buttonHeight;
			this.leftButtonRect.set(left, top, right, bottom);
			left = this.leftButtonRect.right + gap;
			right = left + buttonWidth;
			bottom = top + buttonHeight;
			this.rightButtonRect.set(left, top, right, bottom);
		} else {
			this.rightButtonRect.setEmpty();
			this.leftButtonRect.setEmpty();
		}
		// In playing the progress bar is an 8 dp strip centred 50 dp below the panel centre, as
		// wide as the middle bitmap.
		if (STATE_PLAYING == state) {
			int progressTop = (int) (8.0f * AppState.density) / 2;
			this.progressRect.top = (int) (this.panelRect.centerY() - progressTop + 50.0F * AppState.density);
			this.progressRect.bottom = (int) (this.panelRect.centerY() + progressTop + 50.0F * AppState.density);
			this.progressRect.left = (this.panelRect.centerX() - this.centerBitmap.getWidth() / 2);
			this.progressRect.right = (this.panelRect.centerX() + this.centerBitmap.getWidth() / 2);
		}
		panelRect = shiftRect(panelRect);
		timeRect = shiftRect(timeRect);
		leftButtonRect = shiftRect(leftButtonRect);
		rightButtonRect = shiftRect(rightButtonRect);
		progressRect = shiftRect(progressRect);
		// Landscape only: the timer and buttons are lifted until they end 10 px above the view
		// bottom, and if the left button's right edge passes the panel's left edge, the two
		// buttons are pushed apart by that overlap. buttonWidth is reused here to hold the offset.
		if (panelOffset != 0) {
			if (timeRect.bottom >= viewHeight - 10) {
				buttonWidth = -(timeRect.bottom - this.viewHeight + 10);
				timeRect.offset(0, buttonWidth);
				leftButtonRect.offset(0, buttonWidth);
				rightButtonRect.offset(0, buttonWidth);
			}
			if (leftButtonRect.right > panelRect.left) {
				buttonWidth = (leftButtonRect.right - panelRect.left);
				leftButtonRect.offset(-buttonWidth, 0);
				rightButtonRect.offset(buttonWidth, 0);
			}
		}
	}

	/**
	 * Creates the recorder on first use and registers this view for its errors, then reuses it.
	 * Callers change state only when this returns true.
	 */
	private boolean startRecording() {
		this.rotation = 0;
		if (recorder == null) {
			this.recorder = new VoiceRecorder(getContext());
			this.recorder.setErrorListener(this);
		}
		return recorder.startRecording(0, null);
	}

	/**
	 * Stops the timer and any active capture or playback before checking the file. A valid file
	 * moves playing to stopped through handleAction(0), shows the progress dialog and starts an
	 * upload whose result comes back in toUI; an invalid one resets to ready with a toast.
	 */
	private final void shareRecording() {
		removeCallbacks(this);
		if (STATE_PLAYING == state) {
			recorder.stopPlayback();
		} else if (STATE_RECORDING == state) {
			recorder.stopRecording();
		}
		if (recorder.isValidRecording()) {
			if (STATE_PLAYING == state) {
				handleAction(0);
			}
			((Activity) getContext()).showDialog(ImeMultiMediaActivity.DLG_PROGRESS);
			if (this.shareTarget != R.id.bt_share) {
				ImeMultiMediaActivity.multimediaLog.incrementShort(50);
			}
			this.uploader = new ImageUploadTask(this, (ImeMultiMediaActivity) getContext(), (byte) 17, recorder.getFilePath(), false);
			if (ImageUploadTask.needsContext()) {
				ImageUploadTask.setContext(getContext());
			}
			uploader.connect();
		} else {
			state = STATE_READY;
			this.titleView.setText(ImeMultiMediaActivity.stringTable[39]);
			this.completeButton.setText(ImeMultiMediaActivity.stringTable[29]);
			setViewState(this.shareButton, false, false);
			shareEnabled = false;
			setState(STATE_READY, true, 0);
			Toast.makeText(getContext(), ImeMultiMediaActivity.stringTable[38], Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The positive button calls back into onClick on this view, and the negative button only
	 * closes the dialog.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(AppState.appTitle);
		builder.setMessage(ImeMultiMediaActivity.stringTable[72]);
		builder.setPositiveButton(this.mContext.getString(R.string.bt_confirm), this);
		builder.setNegativeButton(this.mContext.getString(R.string.bt_cancel), null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Saves and restores the paint's colour, size and alignment, because the other draw methods
	 * assume left-aligned text at their own sizes.
	 */
	private void drawTitle(Canvas canvas) {
		if (this.panelRect != null) {
			int toColor = textPaint.getColor();
			float toSize = textPaint.getTextSize();
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setColor(-8816777);
			textPaint.setTextSize(this.titleTextSizeLarge);
			int textY = 0;
			if (AppState.isPortrait) {
				textY = (int) (this.panelRect.top / 2 + this.textPaint.getTextSize() / 2.0F * AppState.density);
			} else {
				// Landscape sizes the text to a tenth of the panel height and centres it in the
				// panel's top two fifths; e.g. height 360 gives area 144, text 36 and y = top + 72
				// + 18. The area uses integer division before it becomes a float.
				float areaHeight = this.panelRect.height() * 2 / 5;
				this.textPaint.setTextSize(areaHeight / 4.0F);
				float offsetY = areaHeight / 2.0F;
				textY = (int) (offsetY + this.panelRect.top + this.textPaint.getTextSize() / 2.0F);
			}
			canvas.drawText(this.title, getWidth() / 2, textY, textPaint);
			textPaint.setTextSize(toSize);
			textPaint.setColor(toColor);
			textPaint.setTextAlign(Paint.Align.LEFT);
		}
	}

	@Override
	public boolean checkMultiClick() {
		// True only while a finished recording is stopped.
		return state == STATE_STOPED;
	}

	@Override
	public final Intent getMmIntent() {
		if (recorder.isValidRecording()) {
			ImeMultiMediaActivity.multimediaLog.incrementShort(52);
			Intent t_intent = new Intent();
			t_intent.setAction(Intent.ACTION_SEND);
			t_intent.setType("text/plain");
			return t_intent;
		}
		return null;
	}

	@Override
	public final boolean isLast() {
		// True in stopped and playing, i.e. once a recording exists; onCompelet uses it to choose
		// between sharing and advancing the cycle.
		return (STATE_RECORDING != state) && (STATE_READY != state);
	}

	@Override
	public final boolean onCancel() {
		removeCallbacks(this);
		if (this.recorder != null) {
			recorder.delete();
			this.recorder = null;
		}
		return true;
	}

	@Override
	public void onCancelShare() {
	}

	@Override
	public final void onCancelUpload() {
		if (this.uploader != null) {
			this.uploader.setAborted(true);
		}
		if (getContext() instanceof ImeMultiMediaActivity) {
			((ImeMultiMediaActivity) getContext()).setUploadFinish();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			((ImeMultiMediaActivity) mContext).delBlank();
		}
	}

	@Override
	public final String onCompelet(int shareTarget, byte smsOption, boolean setHead) {
		this.shareTarget = shareTarget;
		if ((R.id.bt_share != shareTarget) || (shareEnabled)) {
			if (isLast()) {
				shareRecording();
			} else {
				handleAction(0);
			}
		}
		return null;
	}

	@Override
	public final void onConfigChanged(Configuration configuration) {
	}

	@Override
	public final void onDestory() {
		removeCallbacks(this);
		if ((this.reelBitmap != null) && (!this.reelBitmap.isRecycled())) {
			this.reelBitmap.recycle();
		}
		if ((this.centerBitmap != null) && (!this.centerBitmap.isRecycled())) {
			this.centerBitmap.recycle();
		}
		this.textPaint = null;
		this.panelRect = null;
		this.panelPatch = null;
		this.centerBitmap = null;
		this.mMatrix = null;
		this.reelPaint = null;
		this.timeRect = null;
		this.progressRect = null;
		this.progressFillRect = null;
		this.progressFillPatch = null;
		this.progressBackPatch = null;
		this.leftButtonRect = null;
		this.rightButtonRect = null;
		this.themeButtonPatch = null;
		this.completeButton = null;
		this.shareButton = null;
		this.titleView = null;
		this.recorder = null;
		this.uploader = null;
		System.gc();
	}

	@Override
	public final void onDetachedFromWindow() {
		// The timer is removed before detaching so that run() cannot fire against a recorder that
		// is about to be deleted.
		removeCallbacks(this);
		super.onDetachedFromWindow();
		if (this.recorder != null) {
			this.recorder.delete();
			this.recorder = null;
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		drawPanel(canvas);
		drawTimer(canvas);
		drawButtons(canvas);
		if ((!hintDismissed) && (mode == 1)) {
			if (title != null && title.trim().length() > 0) {
				drawTitle(canvas);
			}
		}
	}

	@Override
	public final void onError(int errorCode) {
		if (STATE_PLAYING == state) {
			handleAction(0);
			Toast.makeText(getContext(), ImeMultiMediaActivity.stringTable[26], Toast.LENGTH_SHORT).show();
		} else if (STATE_RECORDING == state) {
			removeCallbacks(this);
			this.titleView.setText(ImeMultiMediaActivity.stringTable[39]);
			this.completeButton.setText(ImeMultiMediaActivity.stringTable[29]);
			setViewState(this.shareButton, false, false);
			shareEnabled = false;
			this.recorder.stopRecording();
			setState(STATE_READY, true, 0, 0);
			Toast.makeText(getContext(), ImeMultiMediaActivity.stringTable[25], Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFinishPicPath() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (state == STATE_RECORDING && ImeMultiMediaActivity.stringTable != null) {
			showExitDialog();
			return true;
		}
		return false;
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.viewWidth = w;
		this.viewHeight = h;
		layoutViews();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & 0xFF) {
			case MotionEvent.ACTION_UP: {
				if (!hintDismissed) {
					hintDismissed = true;
					invalidate();
				} else {
					int actionType = -1;
					int touchX = (int) event.getX();
					int touchY = (int) event.getY();
					if (leftButtonRect.contains(touchX, touchY)) {
						actionType = 0;
					} else if (state > STATE_RECORDING + 8 && rightButtonRect.contains(touchX, touchY)) {
						actionType = 1;
					}
					if (actionType >= 0) {
						handleAction(actionType);
					}
				}
			}
			break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// 8 and 4 are View.GONE and View.INVISIBLE: when the window is hidden, active recording or
		// playback is ended through handleAction(0), which may keep or discard the clip depending
		// on its validity.
		if ((8 == visibility) || (4 == visibility)) {
			if ((STATE_PLAYING == state) || (STATE_RECORDING == state)) {
				if (recorder != null) {
					handleAction(0);
				}
			}
		}
	}

	@Override
	public final void run() {
		if (this.retryPending) {
			((Activity) getContext()).dismissDialog(ImeMultiMediaActivity.DLG_PROGRESS);
			((Activity) getContext()).showDialog(2);
			this.retryPending = false;
		} else {
			//rotate
			int elapsedTime = recorder.getElapsedTime();
			rotation++;
			rotation %= 20;
			this.mMatrix.setRotate(rotation * 18, reelBitmap.getWidth() / 2.0F, reelBitmap.getHeight() / 2.0F);
			if (STATE_PLAYING == state) {
				// Playback counts as finished when elapsed time falls back to 0 after progress has
				// advanced, or when it reaches the duration. If progress is still short, one more
				// tick snaps it to the duration so the bar fills before handleAction(0) returns to
				// stopped.
				if (((elapsedTime == 0) && (progress > elapsedTime)) || (elapsedTime >= duration)) {
					if (progress < duration) {
						setState(STATE_PLAYING, false, duration);
						postDelayed(this, 100L);
					} else {
						removeCallbacks(this);
						handleAction(0);
					}
				} else {
					// A 0 reading at the start is stored as 1, so progress is positive from the
					// first tick.
					if (elapsedTime == 0) {
						elapsedTime = 1;
					}
					this.progress = elapsedTime;
					setState(STATE_PLAYING, false, elapsedTime);
					postDelayed(this, 100L);
				}
			} else if (STATE_RECORDING == state) {
				// Recording is capped at 60000 ms; reaching the cap stops it as if the user had
				// pressed stop, with the size taken from the file and a toast.
				if (elapsedTime < 60000) {
					postDelayed(this, 100L);
					setState(STATE_RECORDING, false, elapsedTime);
				} else {
					removeCallbacks(this);
					this.titleView.setText(ImeMultiMediaActivity.stringTable[24]);
					this.completeButton.setText(ImeMultiMediaActivity.stringTable[9]);
					setViewState(this.shareButton, true, false);
					shareEnabled = true;
					this.recorder.stopRecording();
					setState(STATE_STOPED, true, elapsedTime, (int) (new File(this.recorder.getFilePath()).length() / 1024L));
					Toast.makeText(getContext(), ImeMultiMediaActivity.stringTable[10], Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public final void setResultData(byte[] data, byte type) {
	}

	@Override
	public final void setStartType(byte type) {
	}

	public final void setViewState(View view, boolean enabled, boolean updateAlpha) {
		// Alpha changes only for an ImageButton when asked: 255 when enabled, 128 when disabled.
		// The calls in this class all pass false.
		view.setEnabled(enabled);
		if ((updateAlpha) && ((view instanceof ImageButton))) {
			((ImageButton) view).setAlpha(enabled ? 255 : 128);
		}
	}

	@Override
	public final void toUI(int what, String[] results) {
		// Success means more than one result with "true" first. Share-button uploads dismiss the
		// progress dialog and open the host's chooser with the results; other targets hand them to
		// setUploadResult. A failure records entry 10 if a backup store exists and posts run() to
		// show the failure dialog. In every case the host is then told uploading finished.
		if ((results != null) && (results.length > 1) && (results[0].equals("true"))) {
			if (this.shareTarget == R.id.bt_share) {
				((Activity) getContext()).dismissDialog(ImeMultiMediaActivity.DLG_PROGRESS);
				((ImeMultiMediaActivity) getContext()).startIntentChoose(results, null, (byte) 3, false);
			} else {
				((ImeMultiMediaActivity) getContext()).setUploadResult((byte) 1, results, (byte) 42);
			}
		} else {
			if (AppState.backupRecordStore != null) {
				AppState.backupRecordStore.addRecord(10);
			}
			this.retryPending = true;
			postDelayed(this, 0L);
		}
		if ((getContext() instanceof ImeMultiMediaActivity)) {
			((ImeMultiMediaActivity) getContext()).setUploadFinish();
		}
	}
}
