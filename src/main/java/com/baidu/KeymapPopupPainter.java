/*
 * Draws a popup over the keyboard that shows pending text from AppState, or an error message,
 * above Insert and Cancel buttons, and handles touches on it. The base class drives it:
 * prepareLayout and setup fix sizes, paint and button images, and measureHeight picks the popup
 * height and whether the arrow points up. onShown then lays out the bounds, button and text
 * rectangles, and onDraw paints them. Touch down records which area was hit and touch up acts on
 * it through handleClick. The anchors from setAnchors and the AppState pending fields feed layout,
 * drawing and the click actions.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.R;

import java.io.IOException;

public final class KeymapPopupPainter extends PopupOverlay {
	private String text;
	private Rect cancelButtonRect;
	private Rect insertButtonRect;
	private Rect textRect;
	private NinePatch normalPatch;
	private NinePatch pressedPatch2;
	private String insertLabel;
	private String cancelLabel;
	private int maxHeight;
	/**
	 * 0 none, 1 insert, 2 cancel, 3 area below the anchor, 4 the text; set by hitTest and read by
	 * handleClick and onDraw.
	 */
	private byte pressedButton;
	private boolean underlineText;
	private int textColor;
	private Rect anchorRect;
	private Rect belowAnchorRect;
	private int margin;
	private int buttonHeight;
	private int buttonWidth;
	private int popupHeight;
	private int padding2;
	private Paint paint;

	public KeymapPopupPainter(KeymapPopupView view) {
		super(view);
		this.popupView.setAnimation(false);
		this.pressedButton = 0;
		// Pending type 1 shows the pending text underlined; any other type shows the error string.
		this.text = AppState.pendingType == 1 ? AppState.mmText : imeService.getString(R.string.mm_pic_error);
		this.underlineText = AppState.pendingType == 1;
	}

	/**
	 * Button 1 commits the text, trimmed when stateFlags[46] is set and with pendingArg1 appended,
	 * split at each '#', so "ab#cd" commits "ab" then "cd". It then clears the pending state,
	 * dismisses and hides. Button 2 clears and dismisses without hiding, 3 hides the soft
	 * keyboard, 4 launches activity code 30 with the trimmed text, and 0 does nothing.
	 */
	private final void handleClick() {
		switch (pressedButton) {
			case 1: {
				imeService.canEditMMres(true);
				String inputText;
				if (AppState.stateFlags[46]) {
					inputText = AppState.mmText.trim();
				} else {
					inputText = AppState.mmText;
				}
				if (AppState.pendingArg1 != null) {
					inputText = new StringBuilder(inputText)
							.append(AppState.pendingArg1)
							.toString();
				}
				String[] lines = inputText.split(String.valueOf('#'));
				for (int i = 0; i < lines.length; i++) {
					imeController.commitText(lines[i]);
				}
				AppState.resetPending();
				CandidateRenderer.needRedraw = true;
				popupView.dismiss();
				hide();
				break;
			}
			case 2: {
				AppState.resetPending();
				CandidateRenderer.needRedraw = true;
				popupView.dismiss();
				break;
			}
			case 3: {
				imeService.hideSoft();
				break;
			}
			case 4: {
				if (AppState.mmText != null) {
					ImeLauncher.launchActivity(imeService, (byte) 30, AppState.mmText.trim());
				}
				break;
			}
		}
	}

	/**
	 * Areas are checked in priority order, so an overlap resolves to the earlier one, and the text
	 * counts only when it has width. The rectangles are created in onShown, so this needs the
	 * popup shown.
	 */
	private final void hitTest(int x, int y) {
		if (insertButtonRect.contains(x, y)) {
			pressedButton = 1;
		} else if (cancelButtonRect.contains(x, y)) {
			pressedButton = 2;
		} else if (belowAnchorRect != null && belowAnchorRect.contains(x, y)) {
			pressedButton = 3;
		} else if (textRect.width() > 0 && textRect.contains(x, y)) {
			pressedButton = 4;
		} else {
			pressedButton = 0;
		}
	}

	@Override
	protected final int measureHeight(int anchorHeight) {
		// maxHeight ends as the room left under the anchor: view height, plus extraHeight in
		// layout mode 2, less the arrow height minus 3 and less the anchor's bottom.
		maxHeight = (int) AppState.inputViewHeight;
		if (AppState.layoutMode == 2) {
			maxHeight = (int) (maxHeight + AppState.extraHeight);
		}
		// The arrow image is loaded once and kept; a read failure leaves it null, so no arrow
		// space is reserved and none is drawn.
		if (arrowBitmap == null) {
			String arrowPath = new StringBuilder(AssetFiles.getDensityFolder())
					.append("pop_arrow_up.png")
					.toString();
			try {
				arrowBitmap = BitmapFactory.decodeStream(imeService.getAssets().open(arrowPath));
			} catch (IOException e) {
				// ignore
			}
		}
		if (arrowBitmap != null) {
			maxHeight -= arrowBitmap.getHeight() - 3;
		}
		if (anchorRect != null) {
			maxHeight -= anchorRect.bottom;
		}
		// Uses margin and buttonHeight from prepareLayout and padding2 from setup, so both must
		// run first; at scale 1 this is 10 + 36 + 64 + 10 = 120.
		int minHeight = margin + buttonHeight + (padding2 << 2) + margin;
		// Too little room gives the popup its minimum height with arrowUp false, which places it
		// above belowAnchorRect in onShown. Otherwise a fixed 168 (portrait) or 134 scaled height
		// is used.
		if (maxHeight < minHeight) {
			popupHeight = minHeight;
			arrowUp = false;
		} else {
			int base = AppState.isPortrait ? 0xA8 : 0x86;
			popupHeight = (int) (base * AppState.scale);
			arrowUp = true;
		}
		return popupHeight;
	}

	public final void setAnchors(Rect above, Rect below) {
		anchorRect = above;
		belowAnchorRect = below;
	}

	@Override
	protected final void prepareLayout() {
		int base = AppState.isPortrait ? 0x11E : 0x172;
		rowHeight = (int) (base * AppState.scale);
		// rowHeight becomes half the screen width left beside a 286 or 370 scaled block; at scale
		// 1 in portrait on a 480-wide screen that is (480 - 286) >> 1 = 97.
		rowHeight = (AppState.screenWidth - rowHeight) >> 1;
		buttonWidth = (int) (104.0f * AppState.scale);
		buttonHeight = (int) (36.0f * AppState.scale);
		margin = (int) (10.0f * AppState.scale);
	}

	@Override
	protected final void setup() {
		textColor = 0xFFFAFAFA;
		if (ImeSettings.nightMode) {
			textColor = ColorScheme.darken(textColor);
		}
		Bitmap normalBmp = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.voice_bottom_btn);
		normalPatch = new NinePatch(normalBmp, normalBmp.getNinePatchChunk(), null);
		Bitmap pressedBmp = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.voice_bottom_btn_pressed);
		pressedPatch2 = new NinePatch(pressedBmp, pressedBmp.getNinePatchChunk(), null);
		insertLabel = imeService.getString(R.string.bt_insert);
		cancelLabel = imeService.getString(R.string.bt_cancel);
		padding2 = (int) (16.0f * AppState.scale);
		paint = new Paint();
		paint.setTextSize(AppState.textSize * AppState.scale);
		paint.setAntiAlias(true);
		// This replaces the size set two lines up, so the text and labels are drawn at padding2
		// pixels.
		paint.setTextSize(padding2);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected final void onShown() {
		// With the arrow down, the saved height also includes the popup itself.
		savedHeight = arrowUp
				? (int) AppState.inputViewHeight
				: AppState.inputViewHeight + popupHeight;
		if (AppState.layoutMode == 2) {
			savedHeight = (int) (savedHeight + AppState.extraHeight);
		}
		// Arrow up puts the popup below the arrow and the anchor; otherwise it sits gapHeight + 6
		// above belowAnchorRect, which must then be set.
		if (arrowUp) {
			bounds.top = arrowBitmap.getHeight() - 3;
			if (anchorRect != null) {
				bounds.top += anchorRect.bottom;
			}
		} else {
			bounds.top = belowAnchorRect.top - (gapHeight + 6);
		}
		bounds.bottom = bounds.top + popupHeight;
		boolean clipped = false;
		// Only an upward popup is clipped to maxHeight, and clipping pins the buttons to the left
		// and right edges instead of centering them.
		if (bounds.height() > maxHeight && arrowUp) {
			clipped = true;
			bounds.bottom = bounds.top + maxHeight;
		}
		bounds.left = AppState.viewLeft;
		bounds.right = AppState.viewRight;
		insertButtonRect = new Rect();
		cancelButtonRect = new Rect();
		textRect = new Rect();
		if (clipped) {
			insertButtonRect.left = bounds.left + margin;
			insertButtonRect.right = insertButtonRect.left + buttonWidth;
		} else {
			// Unclipped, the insert button centers on the first quarter of the width and cancel on
			// the third; with width 400 and buttonWidth 104, insert starts at left + 48 and cancel
			// at left + 248.
			insertButtonRect.left = bounds.left + (bounds.width() >> 2) - (buttonWidth >> 1);
			insertButtonRect.right = insertButtonRect.left + buttonWidth;
		}
		insertButtonRect.bottom = bounds.bottom - margin;
		insertButtonRect.top = insertButtonRect.bottom - buttonHeight;
		cancelButtonRect.set(insertButtonRect);
		if (clipped) {
			cancelButtonRect.right = bounds.right - margin;
			cancelButtonRect.left = cancelButtonRect.right - buttonWidth;
		} else {
			cancelButtonRect.left += bounds.width() >> 1;
			cancelButtonRect.right = cancelButtonRect.left + buttonWidth;
		}
		int textWidth = text != null ? (int) paint.measureText(text) : 0;
		// When pendingArg3 starts with '是', the text is shown plain, cut at its first line break,
		// and ends in "..." if too wide. The cut keeps as many '田'-wide characters as fit in the
		// width less both paddings and the ellipsis.
		if (AppState.pendingArg3 != null && AppState.pendingArg3.length() > 0 && AppState.pendingArg3.charAt(0) == '是') {
			this.underlineText = false;
			int newline = text.indexOf("\n");
			if (newline > 0) {
				text = text.substring(0, newline);
			} else if (newline == -1) {
				newline = text.indexOf("\r\n");
				if (newline > 0) {
					text = text.substring(0, newline);
				}
			}
			textWidth = (int) paint.measureText(text);
			int ellipsisWidth = (int) paint.measureText("...");
			if (textWidth >= bounds.width() - ellipsisWidth) {
				float charWidth = paint.measureText(String.valueOf('田'));
				int maxChars = (int) ((bounds.width() - (padding2 << 1) - ellipsisWidth) / charWidth);
				text = text.substring(0, maxChars) + "...";
			}
		}
		int halfWidth = 0;
		if (text != null) {
			halfWidth = textWidth >> 1;
		}
		// textRect is textWidth wide around the center and 2 × padding2 tall. It starts half a
		// padding above the midpoint between the popup top and the buttons.
		textRect.left = bounds.centerX() - halfWidth;
		textRect.right = halfWidth + bounds.centerX();
		textRect.top = ((insertButtonRect.top - bounds.top) >> 1) + bounds.top;
		textRect.top -= padding2 >> 1;
		textRect.bottom = textRect.top + (padding2 << 1);
	}

	@Override
	protected final void onHidden() {
		// textRect, text and the arrow bitmap are kept; onShown must run again before any drawing
		// or hit test.
		normalPatch = null;
		pressedPatch2 = null;
		paint = null;
		insertLabel = null;
		cancelLabel = null;
		insertButtonRect = null;
		cancelButtonRect = null;
		anchorRect = null;
		belowAnchorRect = null;
	}

	@Override
	protected final void onTouchDown(int x, int y) {
		hitTest(x, y);
		popupView.postInvalidate();
	}

	@Override
	protected final void onTouchMove(int x, int y) {
	}

	@Override
	protected final void onTouchUp(int x, int y) {
		handleClick();
		popupView.postInvalidate();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// Nothing is drawn until a background patch exists and the bounds have height.
		if (backgroundPatch == null || bounds.height() == 0) {
			return;
		}
		backgroundPatch.draw(canvas, bounds);
		if (anchorRect != null && arrowBitmap != null) {
			// The arrow is centered an eighth of the anchor's width in from its right edge, above
			// the popup when pointing up and overlapping its bottom otherwise.
			int arrowY = arrowUp
					? bounds.top - arrowBitmap.getHeight() + 2
					: bounds.bottom - 7;
			canvas.drawBitmap(arrowBitmap,
					anchorRect.right - (anchorRect.width() >> 3) - (arrowBitmap.getWidth() >> 1),
					arrowY, null);
		}
		if (text == null) {
			return;
		}
		paint.setColor(textColor);
		if (textRect.width() > 0) {
			int textY = textRect.bottom - (padding2 >> 1) - AppState.textOffset;
			if (underlineText) {
				paint.setUnderlineText(true);
			}
			canvas.drawText(text, bounds.centerX(), textY, paint);
		}
		// pendingArg3 is drawn as a title line at the top of textRect, with underline turned off.
		if (AppState.pendingArg3 != null) {
			int titleY = textRect.top - AppState.textOffset;
			paint.setUnderlineText(false);
			canvas.drawText(AppState.pendingArg3, bounds.centerX(), titleY, paint);
		}
		if (pressedButton == 1) {
			pressedPatch2.draw(canvas, insertButtonRect);
		} else {
			normalPatch.draw(canvas, insertButtonRect);
		}
		if (pressedButton == 2) {
			pressedPatch2.draw(canvas, cancelButtonRect);
		} else {
			normalPatch.draw(canvas, cancelButtonRect);
		}
		// Both labels share one baseline, half a padding below the buttons' vertical center.
		int buttonTextY = insertButtonRect.centerY() + (padding2 >> 1) - AppState.textOffset;
		canvas.drawText(insertLabel, insertButtonRect.centerX(), buttonTextY, paint);
		canvas.drawText(cancelLabel, cancelButtonRect.centerX(), buttonTextY, paint);
	}
}
