/*
 * Runs the voice-input popup panel: setState takes a state byte plus a string resource id or error
 * code, sets the tip text and button labels, and invalidates the popup view. onDraw builds its
 * rectangles once in layoutRects, then draws the tip, the centre icon and mic, and the two
 * buttons; while the state is SPEAKING it reposts itself every 15 ms so the volume bar follows
 * NetworkWorker.voiceEnergy. A touch down on a button records it as pressed, and the matching
 * touch up turns that press into a click that retries, stops or dismisses through controller.
 * setup must run before any drawing because it creates the paints, nine-patches and the mirror
 * matrix that loadFrames uses; onHidden sets destroyed and recycles the frames, and from then on
 * onDraw draws nothing.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.multimedia.RecordStore;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

import java.io.IOException;
import java.io.InputStream;

public final class CandidateOwner extends PopupOverlay {

   /**
    * Values for state, set only through setState; a byte that matches none of them still draws,
    * with frames[1] as the centre icon.
    */
   final private static byte STATE_ERROR = 0;
   final private static byte STATE_INIT = 1;
   final private static byte STATE_READY = 2;
   final private static byte STATE_SPEAKING = 3;
   final private static byte STATE_RECOGNIZE = 4;
   final private static byte STATE_FINISH = 5;
   final private static byte STATE_WAITINIT = 7;

   /**
    * pressState cycle: handleDown sets DOWN, onTouchUp turns DOWN into UP and fires handleClick,
    * and the next onDraw turns UP back into UNKNOWN so the button is drawn unpressed again.
    */
   final private static byte STATE_CLICK_UNKNOWN = 0;
   final private static byte STATE_CLICK_DOWN = 1;
   final private static byte STATE_CLICK_UP = 2;

   private NinePatch micSoundPatch;
   private NinePatch buttonPatch;
   private NinePatch buttonPressedPatch;
   private NinePatch bottomBackPatch;
   private NinePatch bottomBackPressedPatch;
   private byte state;
   private int centerY;
   private Paint centerPaint;
   private String tipText;
   /**
    * Static, so it is shared by every instance; updateVolume keeps it within 0 to 1 and the
    * constructor and the READY state reset it to 0.
    */
   private static float volumeLevel;
   private String leftButtonText;
   private String rightButtonText;
   /**
    * Holds the very Rect object of the pressed button, and handleClick acts on it rather than on
    * the release point, so a release anywhere inside bounds clicks the button that was pressed.
    */
   private Rect pressedArea;
   private byte pressState;
   private Rect leftButtonRect;
   private Rect rightButtonRect;
   private int popupHeight;
   private int popupWidth;
   private int popupTop;
   private Paint textPaint;
   /**
    * Ten slots filled by loadFrames: 0 to 2 are the centre icons for init, normal and error, 4 is
    * the mic, 5 is the icon drawn with flipMatrix while recognizing, 7 sets the side-icon size,
    * and 9 is 8 mirrored; any slot may be null.
    */
   Bitmap[] frames;
   private float frameScale;
   private Rect clipRect;
   private int textY;
   private int buttonHeight;
   private int buttonTop;
   private Rect micRect;
   private Rect leftIconRect;
   private Rect rightIconRect;
   private float textSize;
   /**
    * Set by onHidden; no code in this class clears it, so a hidden instance stops drawing for
    * good.
    */
   private boolean destroyed = false;
   private boolean pendingDismiss = false;
   private Rect dismissArea = null;
   private Paint bitmapPaint;
   Matrix flipMatrix;
   private Matrix mirrorMatrix;
   /**
    * Static; SPEAKING sets it so that only the first SPEAKING call invalidates, and the other
    * states except INIT clear it.
    */
   public static boolean listening = false;

   public boolean started = false;
   /**
    * Holds the last error code passed to getErrorKind.
    */
   public static int lastKeyCode;
   /**
    * Once an error code of -17 clears it, every later error shows the confirm label instead of
    * retry, because no code in this class sets it back to true.
    */
   private boolean canRetry = true;
   private boolean cantonese;

   String speechSource;

   public SessionController controller;

   public CandidateOwner(KeymapPopupView ipv) {
      super(ipv);
      if (AppState.recordStore == null) {
         AppState.recordStore = new RecordStore((byte) 1);
         AppState.recordStore.init();
      }

      if (ResourceCache.reserveList == null) {
         ResourceCache.reserveList =
               imeService.getResources().getStringArray(R.array.VOICEMSG);
      }

      this.cantonese = ImeSettings.cantoneseVoice;
      volumeLevel = 0.0f;
      this.gapHeight = 4;
   }

   /**
    * Maps an error code to an index into ResourceCache.reserveList (0, 1 or 2), so that array
    * needs at least three entries. Codes -6, -11, -4, -18, -16, 1 and 2 only give 1 when networkType
    * is 3; any code at or below -99 gives 1.
    */
   private int getErrorKind(int errorType) {
      int kind = 0;
      lastKeyCode = errorType;
      switch (errorType) {
         case -2:
         case -3:
         case -5:
         case -13:
         case -14:
         case -15:
         case -19:
            kind = 2;
            break;
         case -6:
         case -11:
         case -4:
            if (AppState.networkType == 3) {
               kind = 1;
            }
            break;
         case -18:
         case -16:
         case 1:
         case 2:
            if (AppState.networkType == 3) {
               kind = 1;
            }
            break;
         case -17:
            // Disabling retry here changes the left button label that setState picks for this and
            // later errors.
            canRetry = false;
            break;
         case -1:
         case -12:
            break;
         default:
            if (errorType <= -99) {
               kind = 1;
            }
            break;
      }
      return kind;
   }

   /**
    * Returns the volume bar rectangle centred on iconCentY, sized from frames[1]; when frames[1]
    * is null the result is an empty Rect at the origin.
    */
   private Rect computeVolumeRect(int iconCentY) {
      Rect drawRect;
      updateVolume();
      drawRect = new Rect();
      if (frames[1] != null) {
         int[] vol;
         float scalor;
         // Each branch holds a design height for frames[1] (185, 148, 96 or 63) and offsets in
         // those units: vol[0] is the bar's top offset, vol[2] its full height and vol[3] its
         // half-width; scalor converts them to the real bitmap size.
         if (AppState.scale >= 2) {
            scalor = ((float) frames[1].getHeight()) / 185;
            vol = new int[] {
                  35, (int) (75.0f * ( 1 - volumeLevel)),
                  75,  20
            };
         } else if (AppState.scale >= 1.5) {
            scalor = ((float) frames[1].getHeight()) / 148;
            vol = new int[] {
                  32, (int) (56.0f * ( 1 - volumeLevel)),
                  56,  14
            };
         } else if (AppState.scale >= 1) {
            scalor = ((float) frames[1].getHeight()) / 96;
            vol = new int[] {
                  19, (int) (40.0f * ( 1 - volumeLevel)),
                  40,  10
            };
         } else {
            scalor = ((float) frames[1].getHeight()) / 63;
            vol = new int[] {
                  12, (int) (28.0f * ( 1 - volumeLevel)),
                  28,  8
            };
         }
         // The bar fills from the bottom: at scale 2 and volumeLevel 0.5, addTop is 37 + 2 = 39,
         // so the bar spans design units 74 to 110, 36 units tall; at level 0 addTop is 77, capped
         // to 75, which gives a zero-height bar.
         int addTop = (int) (vol[2] * (1 - volumeLevel)) + Math.round(AppState.scale);
         if (addTop > vol[2]) {
            addTop = vol[2];
         }
         drawRect.top = (int) ((vol[0]+ addTop) * scalor +
            (iconCentY - frames[1].getHeight() / 2));
         drawRect.bottom = (int) ((vol[0]+ vol[2]) * scalor +
            (iconCentY - frames[1].getHeight() / 2));
         drawRect.left = (int) ((popupWidth / 2 - vol[3] * scalor)) + AppState.clipLeft;
         drawRect.right = (int) (vol[3] * scalor +
            popupWidth / 2) + AppState.clipLeft;
      }

      return drawRect;
   }

   /**
    * Loads voice1 to voice10 from the density folder with the extension in ResourceCache.exts[4];
    * the argument is not read, and a failed open leaves that slot null without any error.
    */
   private final void loadFrames(int popupHeight) {
      frames = new Bitmap[10];

      String density = AssetFiles.getDensityFolder();
      for (int i = 0; i < 10; ++i) {
         try {
            // Slot 9 is frames[8] flipped horizontally through mirrorMatrix, so setup must create
            // that matrix first; only when frames[8] is missing is the voice10 asset loaded
            // instead.
            if (i == 9 && frames[8] != null) {
               mirrorMatrix.preScale(-1, 1);
               frames[i] = Bitmap.createBitmap(frames[8], 0, 0,
                  frames[8].getWidth(),
                  frames[8].getHeight(),
                  mirrorMatrix, false);
            } else {
               String target = density + "voice" + (i + 1) + 
                          ResourceCache.exts[4];
               InputStream is = imeService.getAssets().open(target);
               frames[i] = BitmapFactory.decodeStream(is);
            }
         } catch (IOException e) {
         }
      }
      // Any density folder without one of these prefixes keeps the previous frameScale, which
      // starts at 0.
      if (density.startsWith("720")) {
         frameScale = 22;
      } else if (density.startsWith("480")) {
         frameScale = 22;
      } else if (density.startsWith("320")) {
         frameScale = 15;
      } else if (density.startsWith("240")) {
         frameScale = 9;
      }
   }

   private final boolean isBusyState() {
      return state == STATE_SPEAKING || state == STATE_READY;
   }

   /**
    * At scale 1.5 the text size is 27, making a portrait button (int) 62.1 = 62 pixels tall and a
    * landscape one (int) 56.7 = 56.
    */
   private void computeTextSize() {
      textSize = 18f * AppState.scale;
      if (AppState.isPortrait) {
         buttonHeight = (int) (textSize * 2.3f);
      } else {
         buttonHeight = (int) (textSize * 2.1f);
      }
   }

   /**
    * Computes the vertical layout on every draw, but each rectangle is built only while its field
    * is null, so micRect, the icon rects, clipRect and dismissArea keep the positions from the
    * draw that first built them.
    */
   private void layoutRects() {
      buttonTop = popupTop + popupHeight - buttonHeight; 
      if (clipRect == null) {
         clipRect = new Rect(0, popupTop + 10,
            AppState.screenWidth, AppState.screenHeight - scrollY);
      }

      // With scale 1, popupTop 100, popupHeight 175, textSize 18 and buttonHeight 41: buttonTop is
      // 234, textY is 20 + 9 + 100 = 129, and in portrait centerY is (234 + 129) / 2 = 181; in
      // landscape it is the midpoint between textY and the popup bottom instead.
      textY = (int) (20 * AppState.scale + textSize / 2 + popupTop);
      centerY = (buttonTop + textY) / 2;
      if (!AppState.isPortrait) {
         centerY = (popupHeight + popupTop + textY) / 2;
      }

      // setup has normally loaded the frames already; this covers a draw with no frames array at
      // all.
      if (frames == null) {
         loadFrames(buttonTop - textY);
      }

      // mic
      if (micRect == null && frames[4] != null) {
         int left = (popupWidth - frames[4].getWidth()) / 2 + AppState.clipLeft;
         int right =
            (popupWidth + frames[4].getWidth()) / 2 + AppState.clipLeft;
         int bottom = centerY + frames[4].getHeight() / 2;
         int top = centerY - frames[4].getHeight() / 2;
         micRect = new Rect(left, top, right, bottom);
      }
      if (frames[7] != null && frames[4] != null) {
         // left icon
         if (leftIconRect == null) {
            // The left icon's right edge sits 10 * scale pixels left of the mic's left edge; the
            // right icon mirrors it on the other side, and both take their size from frames[7].
            int left = (int) (AppState.clipLeft + (popupWidth - frames[4].getWidth()) / 2 -
                  frames[7].getWidth() - AppState.scale * 10);
            int top = centerY - frames[7].getHeight() / 2;
            int right = left + frames[7].getWidth();
            int bottom = top + frames[7].getHeight();
            leftIconRect = new Rect(left, top, right, bottom);
         }
         // right icon
         if (rightIconRect == null) {
            int left = (int) ((popupWidth + frames[4].getWidth()) / 2 +
                  AppState.scale * 10) + AppState.clipLeft;
            int top = centerY - frames[7].getHeight() / 2;
            int right = left + frames[7].getWidth();
            int bottom = top + frames[7].getHeight();
            rightIconRect = new Rect(left, top, right, bottom);
         }
      }

      // touching this area dismisses the popup
      if (dismissArea == null) {
         // Spans the width and height of AppState.clipRect, moved down by the screen height minus
         // keyboardHeight, candViewHeight and scrollY; a touch down or up inside it dismisses the
         // popup.
         dismissArea = new Rect();
         dismissArea.top = AppState.clipRect.top +
               (AppState.screenHeight - AppState.keyboardHeight - scrollY - AppState.candViewHeight);
         dismissArea.bottom = dismissArea.top + AppState.clipRect.height();
         dismissArea.left = AppState.clipRect.left;
         dismissArea.right = AppState.clipRect.right;
      }
   }

   /**
    * Maps voiceEnergy, clamped to 5000, to a level of ln(value / 50) / 4 capped at 1: 1000 gives
    * ln 20 ≈ 3.0, so 0.75; 5000 gives ln 100 ≈ 4.6, capped to 1; anything below 100, negatives
    * included, gives 0.
    */
   private final void updateVolume() {
      long duration = NetworkWorker.voiceEnergy;
      if (duration > 5000) {
         duration = 5000;
      }
      long count = duration / 50;
      if (count <= 1) {
         volumeLevel = 0.0f;
      } else {
         volumeLevel = (float) Math.log(count);
      }

      volumeLevel /= 4;
      if (volumeLevel > 1.0f) {
         volumeLevel = 1.0f;
      }
   }

   /**
    * Builds the two button rects once, then paints their backgrounds by orientation and centres
    * both labels; the rects are needed by handleDown and handleClick, so touches only hit buttons
    * after the first draw.
    */
   private void drawButtons(Canvas canvas) {
      // layout
      int gap = (int) (AppState.scale * 8);
      // In portrait each button's bottom is 5 pixels above the popup bottom; in landscape it is
      // gap + 5 pixels above.
      int buttonWidth = (int) (AppState.scale * 130);
      int hmargin = (int) (AppState.scale * 26);
      int realTop = popupTop + popupHeight;
      int realBottom;
      if (AppState.isPortrait) {
         realBottom = realTop - 5;
      } else {
         realBottom = realTop - gap - 5;
      }
      int realButtonTop = realBottom - buttonHeight;

      // left button
      if (leftButtonRect == null) {
         int left;
         int right;
         int top = realButtonTop;
         int bottom = realBottom;
         if (AppState.isPortrait) {
            // In portrait the buttons split bounds into two equal halves.
            left = bounds.left;
            right = (bounds.left + bounds.right) >> 1;
            leftButtonRect = new Rect(left, top, right, bottom);
         } else {
            left = bounds.left + hmargin;
            right = left + buttonWidth;
            // When a landscape left button would reach the left icon, its width becomes
            // leftIconRect.left minus two gaps and the margin shrinks to gap; the right button,
            // built in the same call, takes that same width and margin.
            if (leftIconRect != null && right >= leftIconRect.left) {
               buttonWidth = leftIconRect.left - (gap << 1);
               left = bounds.left + gap;
               right = left + buttonWidth;
               hmargin = gap;
            }
            leftButtonRect = new Rect(left, top, right, bottom);
         }
      }

      // right button
      if (rightButtonRect == null) {
         int left;
         int right;
         int top = realButtonTop;
         int bottom = realBottom;
         if (AppState.isPortrait) {
            left = (bounds.left + bounds.right) >> 1;
            right = bounds.right;
         } else {
            right = bounds.right - hmargin;
            left = right - buttonWidth;
         }
         rightButtonRect = new Rect(left, top, right, bottom);
      }

      // draw patchs
      if (AppState.isPortrait) {
         // One background patch spans both halves; when a button is pressed, each half is redrawn
         // under its own clip so that only the pressed half shows the pressed patch.
         Rect buttonsRect = new Rect(leftButtonRect.left, leftButtonRect.top,
            rightButtonRect.right, leftButtonRect.bottom);
         if (pressState == STATE_CLICK_DOWN && pressedArea != null) {
            canvas.save();
            canvas.clipRect(leftButtonRect);
            if (pressedArea.equals(leftButtonRect)) {
               bottomBackPressedPatch.draw(canvas, buttonsRect);
            } else {
               bottomBackPatch.draw(canvas, buttonsRect);
            }
            canvas.restore();
            canvas.save();
            canvas.clipRect(rightButtonRect);
            if (pressedArea.equals(rightButtonRect)) {
               bottomBackPressedPatch.draw(canvas, buttonsRect);
            } else {
               bottomBackPatch.draw(canvas, buttonsRect);
            }
            canvas.restore();
         } else {
            bottomBackPatch.draw(canvas, buttonsRect);
         }
      } else {
         // In landscape each button draws its own patch, and only the one that matches pressedArea
         // uses the pressed patch.
         if (pressState == STATE_CLICK_DOWN && pressedArea != null) {
            if (pressedArea.equals(leftButtonRect)) {
               buttonPatch.draw(canvas, rightButtonRect);
               buttonPressedPatch.draw(canvas, leftButtonRect);
            } else if (pressedArea.equals(rightButtonRect)) {
               buttonPatch.draw(canvas, leftButtonRect);
               buttonPressedPatch.draw(canvas, rightButtonRect);
            } else {
               buttonPatch.draw(canvas, leftButtonRect);
               buttonPatch.draw(canvas, rightButtonRect);
            }
         } else {
            buttonPatch.draw(canvas, leftButtonRect);
            buttonPatch.draw(canvas, rightButtonRect);
         }
      }

      textPaint.setTextSize(textSize);
      // draw text
      Paint.FontMetrics metrics = textPaint.getFontMetrics();
      // The baseline is centerY - (metrics.top + metrics.bottom) / 2, which centres the glyph box:
      // with top -20 and bottom 5 it lands (int) 7.5 = 7 pixels below the centre.
      float top = -metrics.bottom;
      float bottom = -metrics.top;
      int bottomY = (int) ((bottom - top) / 2 - metrics.bottom) +
            rightButtonRect.centerY();

      canvas.drawText(leftButtonText, leftButtonRect.centerX(), bottomY,
         textPaint);
      canvas.drawText(rightButtonText, rightButtonRect.centerX(), bottomY,
         textPaint);
   }

   /**
    * The volume bar is drawn before the centre icon, so the icon paints over it, and the mic goes
    * last on top of both.
    */
   private void drawMicAndIcon(Canvas canvas) {
      // volume
      if (state == STATE_SPEAKING) {
         Rect rect = computeVolumeRect(centerY);
         micSoundPatch.draw(canvas, rect, null);
      }

      // center circle
      Bitmap centerIcon = null;
      // INIT and WAITINIT use frames[0], ERROR uses frames[2], and every other state uses
      // frames[1].
      switch (state) {
         case STATE_INIT:
         case STATE_WAITINIT:
            centerIcon = frames[0];
            break;
         case STATE_ERROR:
            centerIcon = frames[2];
            break;
         default:
            centerIcon = frames[1];
            break;
         }
      if (centerIcon != null) {
         canvas.drawBitmap(centerIcon, null,
            new Rect((popupWidth - centerIcon.getWidth()) / 2 + AppState.clipLeft,
               centerY - centerIcon.getHeight() / 2,
               (popupWidth + centerIcon.getWidth()) / 2 + AppState.clipLeft,
               centerY + centerIcon.getHeight() / 2), bitmapPaint);
      }

      // mic
      textPaint.setAlpha(255);
      // The mic shows only in READY and SPEAKING; in RECOGNIZE, frames[5] is drawn through
      // flipMatrix after translating to its centred position, and only once the last setState call
      // was RECOGNIZE and flipMatrix is set.
      if (isBusyState()) {
         if (frames[4] != null) {
            canvas.drawBitmap(frames[4], null, micRect, bitmapPaint);
         }
      } else if (state == STATE_RECOGNIZE && started && flipMatrix != null) {
         // other icon
         if (frames[5] != null) {
            canvas.save();
            canvas.translate(
               (popupWidth - frames[5].getWidth()) / 2 + AppState.clipLeft,
               centerY - frames[5].getHeight() / 2);
            canvas.drawBitmap(frames[5], flipMatrix, null);
            canvas.restore();
         }
      }
   }

   /**
    * Records a press only on a built button rect; in WAITINIT the left button ignores presses
    * while the right one still takes them.
    */
   private void handleDown(int x, int y) {
      if (leftButtonRect != null && leftButtonRect.contains(x, y) &&
            state != STATE_WAITINIT) {
         pressState = STATE_CLICK_DOWN;
         pressedArea = leftButtonRect;

         popupView.invalidate();
      } else if (rightButtonRect != null && rightButtonRect.contains(x, y)) {
         pressState = STATE_CLICK_DOWN;
         pressedArea = rightButtonRect;

         popupView.invalidate();
      } else if (!pendingDismiss && isBusyState()) {
      }
   }

   /**
    * The label on the left button decides its action: retry restarts the session only in ERROR,
    * confirm dismisses, and any other label stops the session; the right button always dismisses,
    * and x and y are not read.
    */
   private void handleClick(int x, int y) {
      if (leftButtonRect != null && leftButtonRect.equals(pressedArea)) {
         if (leftButtonText.equals(imeService.getString(R.string.bt_retry))) {
            if (state == STATE_ERROR) {
               // Finishes the composing text before applySession(false) starts the new attempt.
               imeController.inputConnection.finishComposingText();
               controller.applySession(false);
            }
         } else if (leftButtonText.
               equals(imeService.getString(R.string.bt_confirm))){
            popupView.dismiss();
         } else {
            controller.stopSession();
         }
         popupView.invalidate();
      } else if (rightButtonRect != null &&
            rightButtonRect.equals(pressedArea)) {
         popupView.dismiss();
      } else if (micRect != null && micRect.equals(pressedArea) &&
            isBusyState()) {
      }
   }

   /**
    * Subtracts 5 pixels and enforces a minimum of 175 * scale in portrait or 140 * scale in
    * landscape; at scale 1 in portrait, 150 becomes 145, which is raised to 175 with arrowUp
    * false.
    */
   @Override
   protected int measureHeight(int originHeight) {
      int adjusted = originHeight - 5;
      int min;
      if (AppState.isPortrait) {
         min = (int) (175f * AppState.scale);
      } else {
         min = (int) (140f * AppState.scale);
      }
      if (adjusted < min) {
         popupHeight = min;
         arrowUp = false;
      } else {
         popupHeight = adjusted;
         arrowUp = true;
      }

      // always full width
      popupWidth = AppState.clipRight - AppState.clipLeft; 
      return popupHeight;
   }
   
   Handler handler = new CandidateHandler(this);

   /**
    * param is a string resource id for INIT, WAITINIT and RECOGNIZE, an error code for ERROR, and
    * is ignored for the other states; started is cleared on every call.
    */
   public void setState(byte state, int param) {
      this.state = state;
      started = false;

      switch (state) {
         case STATE_INIT:
            tipText = imeService.getString(param);
            break;
         case STATE_WAITINIT:
            listening = false;
            tipText = imeService.getString(param);
            break;
         case STATE_READY:
            listening = false;
            volumeLevel =  0.0f;
            if (cantonese) {
               tipText = imeService.getString(R.string.multimedia_cantonese_ready);
            } else {
               tipText = imeService.getString(R.string.multimedia_mandarin_ready);
            }
            break;
         case STATE_SPEAKING:
            // Returns early so the labels stay as they were; after the first invalidate, the 15 ms
            // repost in onDraw keeps the volume bar redrawing.
            if (!listening) {
               listening = true;
               this.popupView.invalidate();
            }
            return;
         case STATE_RECOGNIZE:
            tipText = imeService.getString(param);
            // Because started was just cleared, this runs on every RECOGNIZE call, recording the
            // session id and starting a RotateAnimator each time.
            if (!started) {
               started = true;
               speechSource = RecognitionController.sessionId;
               new RotateAnimator(this).start();
            }
            break;
         case STATE_ERROR:
            listening = false;
            if (AppState.recordStore != null) {
               AppState.recordStore.addRecord(param);
            }
            // The error code is recorded before the tip is picked, and ResourceCache.reserveList,
            // loaded in the constructor, must hold at least three entries for getErrorKind's
            // result.
            tipText = ResourceCache.reserveList[getErrorKind(param)];
            rightButtonText = imeService.getString(R.string.bt_cancel);
            if (canRetry) {
               leftButtonText = imeService.getString(R.string.bt_retry);
            } else {
               leftButtonText = imeService.getString(R.string.bt_confirm);
            }
            // Releases the session while the panel stays up, so the retry path must start a new
            // one through applySession.
            controller.releaseSession(false);
            break;
         case STATE_FINISH:
            listening = false;
            popupView.dismiss();
            return;
         default:
            break;
      }

      // Every state that reaches here except ERROR restores the finish and close labels that ERROR
      // replaces.
      if(state != STATE_ERROR) {
         leftButtonText = imeService.getString(R.string.bt_speek_finish);
         rightButtonText = imeService.getString(R.string.bt_close);
      }
      popupView.invalidate();
   }

   @Override
   protected void prepareLayout() {
      // Insets bounds by 2 * scale pixels from both clip edges; onTouchUp dismisses any release
      // outside these bounds.
      bounds.left = (int) (2 * AppState.scale) + AppState.clipLeft;
      bounds.right = AppState.clipRight - (int) (2 * AppState.scale);
   }

   @Override
   protected void setup() {
      // Creates the labels, the mirror matrix, the frames, the five nine-patches and the paints;
      // onDraw and loadFrames depend on all of them.
      leftButtonText = imeService.getString(R.string.bt_speek_finish);
      rightButtonText = imeService.getString(R.string.bt_close);
      mirrorMatrix = new Matrix();
      // The spinner (RotateAnimator) reads the frames before the panel's first draw.
      loadFrames(0);

      Bitmap bitmap = BitmapFactory.decodeResource(imeService.getResources(),
         R.drawable.voice_mic_sound);
      // Each drawable is decoded and wrapped with its own nine-patch chunk, so these resources
      // must be nine-patch images.
      micSoundPatch =
            new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
            
      bitmap = BitmapFactory.decodeResource(imeService.getResources(),
         R.drawable.voice_bottom_back_press);
      bottomBackPressedPatch =
            new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
      
      bitmap = BitmapFactory.decodeResource(imeService.getResources(),
         R.drawable.voice_bottom_back);
      bottomBackPatch =
            new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);

      bitmap = BitmapFactory.decodeResource(imeService.getResources(),
         R.drawable.voice_bottom_btn_pressed);
      buttonPressedPatch =
            new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);

      bitmap = BitmapFactory.decodeResource(imeService.getResources(),
         R.drawable.voice_bottom_btn);
      buttonPatch =
            new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);

      // Runs before the paint setup because textPaint takes the textSize computed here.
      computeTextSize();
      textPaint = new Paint();
      textPaint.setColor(Color.WHITE);
      Typeface typeface = Typeface.SANS_SERIF;
      textPaint.setTypeface(typeface);
      textPaint.setAntiAlias(true);
      textPaint.setTextSize(textSize);
      textPaint.setTextAlign(Paint.Align.CENTER);

      centerPaint = new Paint();
      centerPaint.setTypeface(typeface);
      centerPaint.setAntiAlias(true);
      centerPaint.setTextAlign(Paint.Align.CENTER);
    
      bitmapPaint = new Paint();
   }

   @Override
   protected void onShown() {
      
   }
   
   @Override
   protected void onHidden() {
      // Releases the controller and recycles each frame, nulling its slot so the null checks in
      // the draw code skip it.
      destroyed = true;
      pendingDismiss = false;
      if (controller != null) {
         controller.release();
      }

      if (frames != null) {
         for (int i = 0; i < 10; ++i) {
            if (frames[i] != null) {
               frames[i].recycle();
               frames[i] = null;
            }
         }
      }
   }

   @Override
   protected final void onTouchDown(int x, int y) {
      // The dismiss area is checked before the buttons, so a press inside it never reaches
      // handleDown.
      if (dismissArea != null && dismissArea.contains(x, y)) {
         popupView.dismiss();
      } else {
         handleDown(x, y);
      }
   }

   @Override
   protected final void onTouchMove(int x, int y) {
   }

   @Override
   protected final void onTouchUp(int x, int y) {
      if (dismissArea != null && dismissArea.contains(x, y)) {
         popupView.dismiss();
         return;
      }

      // bounds is kept in unscrolled coordinates, so the touch y is shifted by scrollY before
      // testing; a release outside closes the popup even while a button is pressed.
      if (!bounds.contains(x, y + scrollY)) {
         popupView.dismiss();
         return;
      }

      // Only a press begun on a button becomes a click, and onDraw later clears the UP state.
      if (pressState == STATE_CLICK_DOWN) {
         pressState = STATE_CLICK_UP;
         handleClick(x, y);
      }
   }

   public byte getState() {
      return state;
   }

   @Override
   protected final void onDraw(Canvas canvas) {
      // popupTop is refreshed before the destroyed check, so it tracks scrollY even on the early
      // return.
      popupTop = bounds.top - scrollY;
      if (destroyed) {
         return;
      }

      layoutRects();
      // The union enlarges the drawable area to include clipRect, which reaches down to the screen
      // bottom.
      canvas.clipRect(clipRect, Region.Op.UNION);
      drawFrame(canvas);
      if (pressState == STATE_CLICK_UP) {
         pressState = STATE_CLICK_UNKNOWN;
      }

      textPaint.setTextSize(textSize);
      canvas.drawText(tipText, (popupWidth >> 1) + AppState.clipLeft, textY,
         textPaint);
      drawMicAndIcon(canvas);
      drawButtons(canvas);

      if (state == STATE_SPEAKING) {
         // This repost, together with the invalidate from setState, is the only thing that
         // animates the volume bar; it stops as soon as the state leaves SPEAKING.
         popupView.postInvalidateDelayed(15);
      }
   }
}
