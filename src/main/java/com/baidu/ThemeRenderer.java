/*
 * Parses a skin description through the ConfigParser callbacks: onSection creates one object per
 * section and onValue fills it. It then scales the parsed layout to the current screen and dock
 * geometry and renders keyboards, bars and key labels into bitmaps. Most state is static and
 * shared by every skin slot: the per-slot instances, the shared skinLoader, the bar and overlay
 * images, icon and alpha masks, and a two-entry keyboard buffer (bufferBitmaps, bitmapKeys,
 * bufferIndex). Calls must come in order. updateSkinState sets the geometry that loadSkin reads,
 * and loadSkinResources must run before makeNinePatch and renderBar. renderBar, through
 * buildBackground, loads the labels and icons that drawKeyLabels needs, and releaseBitmaps and
 * releaseAll undo this.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.baidu.input.ime.CandidateView2;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.keymap.CandidateListView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.R;

import java.io.InputStream;

/**
 * Each instance holds one parsed skin layout (panel, keys, candidate areas) and its scale factors;
 * everything else is shared statically across instances.
 */
public final class ThemeRenderer extends ConfigParser
{
  /**
   * One slot per entry of bdsktNames plus two more; slot numbers index instances directly.
   */
  public static final int SKIN_COUNT = ResourceCache.bdsktNames.length + 2;
  /**
   * Filled and emptied by setInstance; a non-null entry is reused rather than reloaded.
   */
  public static ThemeRenderer[] instances = new ThemeRenderer[SKIN_COUNT];
  /**
   * Screen-wide background built by renderBar; it is rebuilt only when missing, recycled or too
   * short for the needed height (barHeight).
   */
  public static Bitmap barBitmap;
  /**
   * Scaled bar image cached by drawBarBackground, keyed on lastImageHeight and lastDockMode, and
   * redrawn by drawOverlay at themeImage.offsets[0..1].
   */
  public static Bitmap barImageBitmap;
  /**
   * Overlay image drawn by drawBarBackground when the theme has flag 8, replayed by drawOverlay at
   * offsets[2..3].
   */
  public static Bitmap overlayBitmap;
  public static ThemeImage themeImage;
  public static SkinResources skinLoader;
  public static ThemeRenderer current;
  /**
   * Taken from setting 33 and clamped to 0..3; renderBar narrows any value above 1 to 2 or 3
   * depending on theme flag 2.
   */
  public static byte skinMode;
  /**
   * shiftState and actionState are read only by mapKeyCode to choose between alternative labels.
   */
  public static byte shiftState;
  public static byte actionState;
  /**
   * Number of position entries declared by the panel section; positions are stored as (x, y) pairs
   * at index sectionId*2.
   */
  public static short slotCount;
  /**
   * Scaled copy of slotBase, recomputed by scaleInputs; pair 0 is never written by scaleInputs.
   */
  public static int[] slotPositions;
  public static int barColor;
  /**
   * Built in renderBar when skinMode > 1; drawOverlay applies it in night mode, and while it is
   * still null that call clears the filter.
   */
  private static ColorMatrixColorFilter grayFilter;
  private static Bitmap[] iconBitmaps;
  private static String[] keyLabels;
  /**
   * Zero or a changed value makes drawBarBackground rebuild barImageBitmap.
   */
  private static int lastImageHeight;
  private static byte lastDockMode;
  /**
   * Width of the scroll drawable; basePixels holds baseSize*baseSize pixels and ninePatchChunk its
   * stretch data.
   */
  private static byte baseSize;
  private static int[] basePixels;
  private static byte[] ninePatchChunk;
  /**
   * Keyboard id last rendered into each of the two buffers; 0 means the buffer must be redrawn.
   */
  private static byte[] bitmapKeys = new byte[2];
  /**
   * The three alpha-only patches are tinted by the paint colour they are drawn with; they are
   * created once in renderBar.
   */
  private static NinePatch modKeyPatch;
  private static NinePatch modKeyPatchPressed;
  private static NinePatch modKeyPatchDisabled;
  /**
   * Twenty-five images loaded by loadSkinResources; entries 2 and 3 also serve as iconBitmaps[14]
   * and [15].
   */
  private static Bitmap[] alphaBitmaps;
  private static String skinName;
  private static Bitmap[] bufferBitmaps = new Bitmap[2];
  private static byte bufferIndex;
  /**
   * Raw bytes of the "colormatrix" asset, two bytes per colour cell; toColorIndex reads up to
   * index 431, so 432 bytes are needed.
   */
  private static byte[] colorMatrix = null;
  /**
   * Key and sub-key section counts found in the raw data; unless skinFallback is set, onSection
   * uses them instead of the panel's own counts.
   */
  private static int keySectionCount;
  private static int tipSectionCount;
  private static int[] slotBase;
  /**
   * keyTextSize, labelTextSize and smallTextSize are recomputed from the key height on every
   * drawKeyLabels call.
   */
  private static int keyTextSize;
  private static int labelTextSize;
  private static int smallTextSize;
  private static int barHeight;
  /**
   * Panel height after vertical scaling, plus the dock gap in docked modes 1 and 2.
   */
  public int barTotalHeight;
  private byte skinId;
  public ImeStatePacket panel;
  public CandidateLayout listLayout;
  public CandidateData candidateBar;
  public AuxData inputBar;
  public SkinConfig hintConfig;
  public KeyLayout[] keyItems;
  public KeyboardTables moreTables;
  public KeyLayout[] subKeys;
  /**
   * Smallest horizontal gap found by resize between a key and the keyboard edges.
   */
  public short slideOffset;
  /**
   * scaleX scales the shared skin images, scaleWidth and scaleHeight the layout, and scaleAll is
   * the height scale before the size-level factor is applied.
   */
  private float scaleX;
  private float scaleWidth;
  private float scaleHeight;
  private float scaleAll;

  /**
   * Averages a 3x3 grid of sample points at the quarter positions of rect, e.g. rect 0,0,100,40
   * samples x 25, 50, 75 and y 10, 20, 30. Only pixels whose alpha has its top bit set (alpha >=
   * 128) are counted. The result is that average made opaque, opaque black when no sample
   * qualifies, and 0 when the bitmap or rect is null or rect lies outside the bitmap.
   */
  public static final int averageEdgeColor(Bitmap bitmap, Rect rect)
  {
    int i = 0;
    if ((bitmap != null) && (rect != null) && (rect.left >= 0) && (rect.top >= 0) && (bitmap.getWidth() >= rect.right) && (bitmap.getHeight() >= rect.bottom))
    {
      int j = rect.width() >> 2;
      int k = rect.height() >> 2;
      int m = rect.left + j;
      int i1 = rect.top + k;
      int i2 = 0;
      int i4 = 0;
      int i5 = 0;
      int i6 = 0;
      // samples a 3x3 grid of interior points
      for (int i8 = 0; i8 < 9; i8++)
      {
        int i9 = bitmap.getPixel(m, i1);
        // Masking keeps only the alpha byte, which is negative as an int exactly when alpha >=
        // 128.
        if ((i9 & 0xFF000000) < 0)
        {
          i6++;
          i4 += (i9 >> 16 & 0xFF);
          i5 += (i9 >> 8 & 0xFF);
          i2 += (i9 & 0xFF);
        }
        // After the third and sixth samples x returns to the first column and y moves down one
        // row.
        if ((i8 == 2) || (i8 == 5))
        {
          m = rect.left + j;
          i1 += k;
        }
        else
        {
          m += j;
        }
      }
      if (i6 > 0)
      {
        // Integer division truncates each channel, e.g. red sums 300 over 3 samples give 100.
        int i7 = 0xFF000000 | i4 / i6 << 16 | i5 / i6 << 8 | i2 / i6;
        i = i7;
      }
      else
      {
        i = -16777216;
      }
    }
    return i;
  }

  /**
   * Turning a slot on creates and loads an instance only if the slot is empty; turning it off
   * cleans and drops it.
   */
  public static final void setInstance(byte slot, boolean on)
  {
    if (on)
    {
      // Slot 0 recomputes dock mode and density before loading, because loadSkin sizes the layout
      // from them.
      if (slot == 0)
        updateSkinState(false);
      if (instances[slot] == null)
      {
        instances[slot] = new ThemeRenderer();
        instances[slot].loadInstance(slot, true);
      }
    }
    else if (instances[slot] != null)
    {
      instances[slot].clean();
      instances[slot] = null;
    }
  }

  /**
   * The strip above imageTop is filled with themeImage.barColor and the image is scaled to fit
   * the rest, down to barBottom.
   */
  public static final void drawBarBackground(Canvas canvas, int imageTop, int barBottom)
  {
    // In undocked night mode the whole canvas is blacked out first so nothing shows through
    // transparent parts.
    if ((ImeSettings.nightMode) && (AppState.dockMode == 0))
      canvas.drawColor(-16777216);
    Paint localPaint = new Paint();
    // Mode 10 is a flat fill with barImageColor over the full bar and leaves the offsets
    // untouched.
    if (themeImage.barImageMode == 10)
    {
      localPaint.setColor(themeImage.barImageColor);
      canvas.drawRect(AppState.clipLeft, 0.0F, AppState.clipRight, barBottom, localPaint);
      return;
    }
    if (imageTop > 0)
    {
      int i = themeImage.barColor;
      if (ImeSettings.nightMode)
        i = ColorScheme.darken(i);
      localPaint.setColor(i);
      canvas.drawRect(AppState.clipLeft, 0.0F, AppState.clipRight, imageTop, localPaint);
    }
    // With no room for the image all image and overlay offsets are zeroed so drawOverlay places
    // nothing useful.
    if (imageTop == barBottom)
    {
      themeImage.offsets[1] = 0;
      themeImage.offsets[0] = 0;
      themeImage.offsets[3] = 0;
      themeImage.offsets[2] = 0;
      return;
    }
    themeImage.offsets[4] = barBottom;
    themeImage.offsets[5] = imageTop;
    // The image's inner height excludes the top and bottom anchor margins (anchorValues[1] and
    // [3]). f1 maps it onto the available height: a 60 px image with 5 px margins and 100 px of
    // room gives f1 = 2.
    int j = themeImage.anchorBitmap.getHeight() - themeImage.anchorValues[1] - themeImage.anchorValues[3];
    int k = barBottom - imageTop;
    float f1 = (float)k / j;
    localPaint.setAlpha(255);
    // the scaled bar image is cached until the height or the layout mode changes
    if ((lastImageHeight == 0) || (lastImageHeight != k) || (AppState.dockMode != lastDockMode))
    {
      lastDockMode = AppState.dockMode;
      lastImageHeight = k;
      themeImage.scale = f1;
      int i11 = Math.round(themeImage.anchorBitmap.getHeight() * f1);
      int i12 = Math.round(themeImage.anchorBitmap.getWidth() * f1);
      Bitmap localBitmap1 = Bitmap.createScaledBitmap(themeImage.anchorBitmap, i12, i11, true);
      // The width covers the clip span plus both horizontal margins after scaling, so the margins
      // can hang outside the clip.
      int i13 = (int)(AppState.clipRight - AppState.clipLeft + (themeImage.anchorValues[0] + themeImage.anchorValues[2]) * f1);
      barImageBitmap = Bitmap.createBitmap(i13, i11, Bitmap.Config.ARGB_8888);
      Canvas localCanvas = new Canvas();
      localCanvas.setBitmap(barImageBitmap);
      switch (themeImage.barImageMode)
      {
      // Modes 3 and 9 keep the parts left and right of anchorRect at scaled size and fill only the
      // middle columns, tiling them in mode 3 and stretching them in mode 9.
      case 3:
      case 9:
      {
        Rect localRect1 = new Rect(themeImage.anchorRect);
        int i2 = Math.round(localRect1.left * f1);
        int i3 = Math.round(localRect1.top * f1);
        int i4 = i2 + Math.round(localRect1.width() * f1);
        int i5 = Math.round(localRect1.height() * f1) + i3;
        // Rounded edges are clamped into the scaled bitmap, and a stretch band that rounding
        // collapsed to zero width or height is widened by one pixel.
        if ((i2 < 0) || (i2 > localBitmap1.getWidth()))
          i2 = 0;
        if ((i3 < 0) || (i3 > localBitmap1.getHeight()))
          i3 = 0;
        if ((i4 < 0) || (i4 > localBitmap1.getWidth()))
          i4 = localBitmap1.getWidth();
        if ((i5 < 0) || (i5 > localBitmap1.getHeight()))
          i5 = localBitmap1.getHeight();
        if ((localRect1.left != localRect1.right) && (i2 == i4))
        {
          if (i4 + 1 <= localBitmap1.getWidth())
            i4++;
          else
            i2--;
        }
        if ((localRect1.top != localRect1.bottom) && (i3 == i5))
        {
          if (i5 + 1 <= localBitmap1.getHeight())
            i5++;
          else
            i3--;
        }
        // i1 is where the fixed right part starts in the wider output: scaled width 100, i4 80 and
        // output 300 give i1 = 280, so columns 80..100 land at 280..300 and 20..80 fill 20..280.
        int i1 = i13 - (localBitmap1.getWidth() - i4);
        if (i2 > 0)
        {
          Rect localRect5 = new Rect(0, 0, i2, i11);
          localCanvas.drawBitmap(localBitmap1, localRect5, localRect5, localPaint);
        }
        if (i4 < localBitmap1.getWidth())
        {
          Rect localRect4 = new Rect(i4, 0, localBitmap1.getWidth(), i11);
          Rect localRect3 = new Rect(i1, 0, i13, i11);
          localCanvas.drawBitmap(localBitmap1, localRect4, localRect3, localPaint);
        }
        if (i2 < i4)
        {
          if (themeImage.barImageMode == 3)
          {
            // mode 3 tiles the stretchable middle part
            if (i3 > 0)
              tileRect(localCanvas, localBitmap1, new Rect(i2, 0, i4, i3), new Rect(i2, 0, i1, i3));
            if (i5 < i11)
              tileRect(localCanvas, localBitmap1, new Rect(i2, i5, i4, i11), new Rect(i2, i5, i1, i11));
            if (i3 < i5)
              tileRect(localCanvas, localBitmap1, new Rect(i2, i3, i4, i5), new Rect(i2, i3, i1, i5));
          }
          else
          {
            if (i3 > 0)
              localCanvas.drawBitmap(localBitmap1, new Rect(i2, 0, i4, i3), new Rect(i2, 0, i1, i3), localPaint);
            if (i5 < localBitmap1.getHeight())
              localCanvas.drawBitmap(localBitmap1, new Rect(i2, i5, i4, i11), new Rect(i2, i5, i1, i11), localPaint);
            if (i3 < i5)
              localCanvas.drawBitmap(localBitmap1, new Rect(i2, i3, i4, i5), new Rect(i2, i3, i1, i5), localPaint);
          }
        }
        break;
      }
      default:
        localCanvas.drawBitmap(localBitmap1, null, new Rect(0, 0, i13, i11), localPaint);
        break;
      }
    }
    // The left and top anchor margins are shifted outside the drawing area so the inner part lines
    // up with clipLeft and imageTop.
    int n = imageTop - (int)(themeImage.anchorValues[1] * f1);
    // These positions are recorded in offsets[0] and offsets[1] so drawOverlay can repeat the draw
    // without recomputing.
    int i7 = AppState.clipLeft - (int)(themeImage.anchorValues[0] * f1);
    // The night filter is set on the local paint here and cleared at the end, covering both the
    // bar image and the overlay.
    if (ImeSettings.nightMode)
      localPaint.setColorFilter(new ColorMatrixColorFilter(AppState.dimMatrix));
    canvas.drawBitmap(barImageBitmap, i7, n, localPaint);
    themeImage.offsets[1] = n;
    themeImage.offsets[0] = i7;
    if (themeImage.hasFlag(8))
    {
      // The overlay is scaled by the same factor as the bar image, so its placement offsets in
      // dimensions[] are scaled too.
      if (f1 == 1.0F)
        overlayBitmap = themeImage.overlayBitmap;
      else
        overlayBitmap = Bitmap.createScaledBitmap(themeImage.overlayBitmap, (int)(themeImage.overlayBitmap.getWidth() * f1), (int)(themeImage.overlayBitmap.getHeight() * f1), true);
      int i8;
      // overlayGravity is a 3x3 anchor grid: 1, 4, 7 align left, 2, 5, 8 centre and the rest right;
      // rows 1 to 3 top, 4 to 6 middle and 7 up bottom.
      if ((themeImage.overlayGravity == 1) || (themeImage.overlayGravity == 4) || (themeImage.overlayGravity == 7))
        i8 = 0;
      else if ((themeImage.overlayGravity == 2) || (themeImage.overlayGravity == 5) || (themeImage.overlayGravity == 8))
        i8 = barImageBitmap.getWidth() >> 1;
      else
        i8 = barImageBitmap.getWidth();
      int i10 = imageTop;
      if ((themeImage.overlayGravity != 1) && (themeImage.overlayGravity != 2) && (themeImage.overlayGravity != 3))
      {
        if ((themeImage.overlayGravity != 4) && (themeImage.overlayGravity != 5) && (themeImage.overlayGravity != 6))
          i10 = barImageBitmap.getHeight();
        else
          i10 = barImageBitmap.getHeight() >> 1;
      }
      int i15 = (int)(i8 + themeImage.dimensions[0] * f1);
      int i16 = (int)(i10 + themeImage.dimensions[1] * f1);
      // The overlay position is taken relative to where the bar image was drawn and stored in
      // offsets[2] and offsets[3].
      int i17 = i15 + themeImage.offsets[0];
      int i18 = i16 + themeImage.offsets[1];
      canvas.drawBitmap(overlayBitmap, i17, i18, localPaint);
      themeImage.offsets[3] = i18;
      themeImage.offsets[2] = i17;
    }
    if (ImeSettings.nightMode)
      localPaint.setColorFilter(null);
  }

  /**
   * Copies src out of the bitmap and repeats it across dst without scaling, so that
   * band keeps its pixel size.
   */
  private static final void tileRect(Canvas canvas, Bitmap bitmap, Rect src, Rect dst)
  {
    // The band is copied out first because a BitmapShader repeats its whole bitmap. The tiles are
    // laid out from the canvas origin, not from dst's corner, so the pattern phase depends on
    // dst's position.
    Bitmap localBitmap = Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
    Shader.TileMode localTileMode = Shader.TileMode.REPEAT;
    BitmapShader localBitmapShader = new BitmapShader(localBitmap, localTileMode, localTileMode);
    ShapeDrawable localShapeDrawable = new ShapeDrawable(new RectShape());
    localShapeDrawable.getPaint().setShader(localBitmapShader);
    localShapeDrawable.setBounds(dst);
    localShapeDrawable.draw(canvas);
  }

  /**
   * Replays the images cached by drawBarBackground at their recorded offsets, shifted vertically
   * by themeImage.computeOffset(false); recycled or missing images are skipped.
   */
  public static final void drawOverlay(Canvas canvas, Paint paint)
  {
    if (ImeSettings.nightMode)
      paint.setColorFilter(grayFilter);
    int i = themeImage.computeOffset(false);
    if ((barImageBitmap != null) && (!barImageBitmap.isRecycled()))
      canvas.drawBitmap(barImageBitmap, themeImage.offsets[0], i + themeImage.offsets[1], paint);
    if ((overlayBitmap != null) && (!overlayBitmap.isRecycled()))
      canvas.drawBitmap(overlayBitmap, themeImage.offsets[2], i + themeImage.offsets[3], paint);
    if (ImeSettings.nightMode)
      paint.setColorFilter(null);
  }

  private static final void drawTriangle(Canvas canvas, Paint paint, int cx, int cy, int size, int direction)
  {
    // Half of size sets the triangle: the base is 5/4 of it and the height equals it, so size 32
    // gives half-width 10 and half-height 8; tiny sizes that round to zero draw nothing.
    int i = size >> 1;
    int j = i * 5 >> 3;
    int k = i >> 1;
    if ((j == 0) || (k == 0))
      return;
    Path localPath = new Path();
    // direction: 1 down, 2 left, 3 right, otherwise up
    switch (direction)
    {
    case 1:
      localPath.moveTo(cx, cy + k);
      localPath.lineTo(cx - j, cy - k);
      localPath.lineTo(cx + j, cy - k);
      break;
    case 2:
      localPath.moveTo(cx - k, cy);
      localPath.lineTo(cx + k, cy - j);
      localPath.lineTo(cx + k, cy + j);
      break;
    case 3:
      localPath.moveTo(cx + k, cy);
      localPath.lineTo(cx - k, cy - j);
      localPath.lineTo(cx - k, cy + j);
      break;
    default:
      localPath.moveTo(cx, cy - k);
      localPath.lineTo(cx - j, cy + k);
      localPath.lineTo(cx + j, cy + k);
      break;
    }
    // Closing the path makes the fill cover the full triangle.
    localPath.close();
    canvas.drawPath(localPath, paint);
  }

  /**
   * Draws nothing unless the scheme has the matching layer colour and renderBar has built the
   * patches. A pressed key uses pressedKeyColor through modKeyPatchPressed, a released key
   * keyColor through modKeyPatchDisabled.
   */
  public static final void drawKeyBackground(Canvas canvas, Paint paint, Rect rect, ColorScheme scheme, boolean pressed)
  {
    if (pressed)
    {
      if (scheme.layerColor_bg2 != 0)
      {
        paint.setColor(themeImage.pressedKeyColor);
        if (modKeyPatchPressed != null)
        {
          modKeyPatchPressed.setPaint(paint);
          modKeyPatchPressed.draw(canvas, rect);
        }
      }
    }
    else if (scheme.layerColor != 0)
    {
      paint.setColor(themeImage.keyColor);
      if (modKeyPatchDisabled != null)
      {
        modKeyPatchDisabled.setPaint(paint);
        modKeyPatchDisabled.draw(canvas, rect);
      }
    }
  }

  /**
   * Draws the key's main label and up to four secondary glyphs around it, and shrinks rect by 2 px
   * on every side, which the caller sees. For a non-null key the code argument is replaced by
   * key.typeValue. Returns true only for codes that classifyKey marks -5, and then draws nothing.
   * The paint is left at alpha 136 with the last text size set.
   */
  public static final boolean drawKeyLabels(Canvas canvas, Paint paint, Rect rect, KeyLayout key, int code)
  {
    int i = 0;
    int j = 0;
    int k;
    int m;
    if (key == null)
    {
      k = 0;
      m = 0;
    }
    else
    {
      code = key.typeValue;
      // Each secondary code is zeroed when it repeats one checked before it, so one character is
      // never drawn twice.
      if (key.hintCode == key.typeValue)
        i = 0;
      else
        i = key.hintCode;
      if ((key.altCode != key.typeValue) && (key.altCode != key.hintCode))
        j = key.altCode;
      else
        j = 0;
      m = ((key.shiftCode != key.typeValue) && (key.shiftCode != key.hintCode) && (key.shiftCode != key.altCode)) ? key.shiftCode : 0;
      k = ((key.longPressCode != key.typeValue) && (key.longPressCode != key.hintCode) && (key.longPressCode != key.altCode)) ? key.longPressCode : 0;
    }
    rect.left += 2;
    rect.right -= 2;
    rect.top += 2;
    rect.bottom -= 2;
    int i1;
    if (key == null)
      i1 = rect.height();
    else
      i1 = key.getHeight();
    // A key 48 px high gives labelTextSize 21, smallTextSize 10 and keyTextSize 16; smallTextSize
    // never drops below 8.
    labelTextSize = i1 * 7 / 16;
    smallTextSize = labelTextSize >> 1;
    if (smallTextSize < 8)
      smallTextSize = 8;
    keyTextSize = i1 / 3;
    int i2 = 0;
    int i3 = keyTextSize;
    int i4 = keyTextSize;
    paint.setTextSize(i4);
    // A lower-case hint is drawn above centre and set to 0, so the hint pass near the end skips
    // it; it is upper-cased when shift flag 1 or 2 is on.
    if ((i >= 97) && (i <= 122))
    {
      i2 = 1;
      canvas.drawText(String.valueOf((char)((AppState.stateFlags[1]) || (AppState.stateFlags[2]) ? i - 32 : i)), rect.centerX(), rect.centerY() - (i4 >> 1), paint);
      i = 0;
    }
    if ((j >= 97) && (j <= 122))
    {
      i2++;
      canvas.drawText(String.valueOf((char)((AppState.stateFlags[1]) || (AppState.stateFlags[2]) ? j - 32 : j)), rect.centerX(), rect.centerY() + i4 + (i4 >> 1) - (AppState.padPx << 1), paint);
      j = 0;
    }
    // Without either corner letter the main label grows by 2 px.
    if (i2 == 0)
    {
      i4 += 2;
      paint.setTextSize(i4);
    }
    String str = "";
    // Shift, main and long-press letters are joined into one string, e.g. shift 'a', main 'b',
    // long-press 'c' gives "abc", or "ABC" under shift.
    if ((m >= 97) && (m <= 122))
    {
      i2++;
      str = "" + (char)m;
    }
    if ((code >= 97) && (code <= 122))
      str = str + (char)code;
    if ((k >= 97) && (k <= 122))
    {
      i2++;
      str = str + (char)k;
    }
    if ((str.length() > 0) && ((AppState.stateFlags[1]) || (AppState.stateFlags[2])))
      str = str.toUpperCase();
    // A key with no secondary letters uses the larger labelTextSize for its main label.
    if (i2 == 0)
    {
      i3 = labelTextSize;
      i4 = labelTextSize;
    }
    int i5 = 0;
    int i6 = 0;
    int i7;
    if (code != 0)
    {
      i7 = classifyKey(code);
      switch (i7)
      {
      case -5:
        return true;
      case -4:
      case -3:
      case -2:
        switch (code)
        {
        // Apostrophe and asterisk use keyLabels entries 73 and 82 only when the key is wider than
        // three key-text heights; otherwise the character itself is drawn.
        case 39:
          if (keyTextSize * 3 < rect.width())
          {
            str = keyLabels[73];
            i4 = keyTextSize - 1;
            i3 = keyTextSize;
            break;
          }
          str = String.valueOf((char)code);
          break;
        case 42:
          if (keyTextSize * 3 < rect.width())
          {
            str = keyLabels[82];
            i3 = keyTextSize;
            i4 = keyTextSize - 1;
            break;
          }
          str = String.valueOf((char)code);
          break;
        default:
          // Class -4 takes the key's type-2 text, in smallTextSize when longer than three
          // characters; digits (class -2) use labelTextSize.
          if (i7 == -4)
          {
            str = key.getTextByType(2);
            if (str.length() > 3)
              i4 = smallTextSize;
            else
              i4 = keyTextSize;
          }
          else
          {
            str = String.valueOf((char)code);
            if (i7 == -2)
              i4 = labelTextSize;
            else
              i4 = keyTextSize;
          }
          // Printable ASCII shift and long-press characters are joined to the main label; wider
          // characters are drawn separately below.
          if ((m > 32) && (m <= 127))
            str = String.valueOf((char)m) + str;
          if ((k > 32) && (k <= 127))
            str = str + String.valueOf((char)k);
          i3 = i4;
          break;
        }
        break;
      default:
        if (i7 > 0)
        {
          // Positive classes go through mapKeyCode: 48..51 draw an arrow with no text, other
          // non-negative values index keyLabels, and negatives select an icon.
          i5 = mapKeyCode(i7);
          if ((i5 >= 48) && (i5 <= 51))
          {
            i3 = labelTextSize;
            i4 = labelTextSize;
            drawTriangle(canvas, paint, rect.centerX(), rect.centerY(), i3, i5 - 48);
            i6 = labelTextSize >> 1;
            str = null;
            break;
          }
          if (i5 >= 0)
          {
            str = keyLabels[i5];
            // Labels 77 to 82 have fixed sizes; 82 is one pixel smaller.
            if ((i5 > 76) && (i5 <= 82))
            {
              i3 = keyTextSize;
              if (i5 == 82)
              {
                i4 = keyTextSize - 1;
                break;
              }
              i4 = keyTextSize + 1;
              break;
            }
            if (str.length() > 1)
            {
              paint.setTextSize(keyTextSize);
              i6 = (int)paint.measureText(str);
              // A multi-character label falls back to smallTextSize when its width at keyTextSize
              // plus padPx would not fit in the key.
              if (AppState.padPx + i6 > rect.width())
                i3 = smallTextSize;
              else
                i3 = keyTextSize;
            }
            else
            {
              i3 = keyTextSize;
            }
            i4 = i3;
            break;
          }
          // negative codes select an icon bitmap
          int i8 = 0;
          // Code -14 draws icon 13 and then icon 11 (from -12), both centred, with icon 13 tinted
          // in the theme's text colour.
          if (i5 == -14)
          {
            i8 = 13;
            i5 = -12;
          }
          if (i8 > 0)
          {
            int i38 = iconBitmaps[i8].getHeight();
            int i39 = rect.centerY() - (i38 >> 1);
            int i40 = paint.getColor();
            paint.setColor(themeImage.textColor);
            canvas.drawBitmap(iconBitmaps[i8], rect.centerX() - (iconBitmaps[i8].getWidth() >> 1), i39, paint);
            paint.setColor(i40);
          }
          // Icon index is -1 - code, e.g. mapKeyCode result -10 selects iconBitmaps[9].
          int i35 = -1 - i5;
          i3 = iconBitmaps[i35].getHeight();
          int i37 = rect.centerY() - (i3 >> 1);
          i6 = iconBitmaps[i35].getWidth() >> 1;
          canvas.drawBitmap(iconBitmaps[i35], rect.centerX() - i6, i37, paint);
          i5 = 0;
        }
        break;
      }
    }
    else
    {
      i7 = 0;
    }
    if ((str != null) && (str.length() > 0))
    {
      // The baseline sits half a text size below centre, less padPx, so the text appears
      // vertically centred.
      int i27 = (i4 >> 1) + rect.centerY();
      paint.setTextSize(i4);
      i6 = (int)paint.measureText(str) >> 1;
      // Label index 24 is underlined while state flag 3 is on; the flag is cleared right after the
      // draw because the paint is reused.
      if ((i5 == 24) && (AppState.stateFlags[3]))
        paint.setUnderlineText(true);
      canvas.drawText(str, rect.centerX(), i27 - AppState.padPx, paint);
      if ((i5 == 24) && (AppState.stateFlags[3]))
        paint.setUnderlineText(false);
    }
    // All secondary glyphs below are drawn at alpha 136, about half opacity.
    paint.setAlpha(136);
    if ((i7 == -2) || (i7 == -3) || (i7 == -4))
    {
      paint.setTextSize(smallTextSize);
      int i30 = rect.centerY() + (smallTextSize >> 1) - AppState.padPx;
      // Non-ASCII shift and long-press characters (128..65535) go in the left and right margins in
      // smallTextSize.
      if ((m > 127) && (m <= 65535))
      {
        canvas.drawText(String.valueOf((char)m), rect.left + (smallTextSize >> 1), i30, paint);
        m = 0;
      }
      if ((k > 127) && (k <= 65535))
      {
        canvas.drawText(String.valueOf((char)k), rect.right - (smallTextSize >> 1), i30, paint);
        k = 0;
      }
    }
    int i31 = classifyKey(m);
    if (i31 > 0)
    {
      int i33 = mapKeyCode(i31);
      if ((i33 >= 48) && (i33 <= 51))
        drawTriangle(canvas, paint, rect.centerX() - i6 + rect.left >> 1, rect.centerY(), smallTextSize, i33 - 48);
    }
    int i32 = classifyKey(k);
    if (i32 > 0)
    {
      int i33 = mapKeyCode(i32);
      if ((i33 >= 48) && (i33 <= 51))
        drawTriangle(canvas, paint, rect.centerX() + i6 + rect.right >> 1, rect.centerY(), smallTextSize, i33 - 48);
    }
    int i9 = classifyKey(i);
    // Only digit (-2), other plain character (-3) and positive-class hints are drawn; -4 codes and
    // the lower-case hints drawn earlier are skipped.
    if (((i9 <= -2) && (i9 > -4)) || (i9 > 0))
    {
      String str1;
      if (i9 > 0)
      {
        int i10 = mapKeyCode(i9);
        if ((i10 >= 48) && (i10 <= 51))
        {
          int i11 = rect.centerY() - (i3 >> 1) - (smallTextSize >> 1);
          drawTriangle(canvas, paint, rect.centerX(), i11, smallTextSize, i10 - 48);
          str1 = null;
        }
        else if ((i10 >= 0) && (i10 < keyLabels.length))
        {
          str1 = keyLabels[i10];
        }
        else
        {
          str1 = null;
        }
      }
      else
      {
        str1 = String.valueOf((char)i);
      }
      if ((str1 != null) && (str1.length() > 0))
      {
        // The baseline is the midpoint between the rect top and the main label's top, offset down
        // by smallTextSize.
        int i12 = rect.centerY() - (i3 >> 1) + rect.top + smallTextSize >> 1;
        if (str1.length() > 1)
        {
          if ((int)paint.measureText(str1) + (AppState.padPx << 1) >= rect.width())
            paint.setTextSize(smallTextSize - AppState.padPx - 1);
          else
            paint.setTextSize(smallTextSize);
        }
        else
        {
          paint.setTextSize(smallTextSize);
        }
        canvas.drawText(str1, rect.centerX(), i12, paint);
      }
    }
    int i13 = classifyKey(j);
    if (((i13 <= -2) && (i13 > -4)) || (i13 > 0))
    {
      String str2;
      if (i13 > 0)
      {
        int i14 = mapKeyCode(i13);
        if ((i14 >= 48) && (i14 <= 51))
        {
          int i15 = rect.centerY() + (i3 >> 1) + (smallTextSize >> 1);
          drawTriangle(canvas, paint, rect.centerX(), i15, smallTextSize, i14 - 48);
          str2 = null;
        }
        else if ((i14 >= 0) && (i14 < keyLabels.length))
        {
          str2 = keyLabels[i14];
        }
        else
        {
          str2 = null;
        }
      }
      else
      {
        str2 = String.valueOf((char)j);
      }
      if ((str2 != null) && (str2.length() > 0))
      {
        int i16 = rect.centerY() + (i3 >> 1);
        // The alternate label's baseline is centred in the space between the main label's bottom
        // and the rect bottom.
        int i17 = i16 + (rect.bottom - i16 - smallTextSize >> 1) + smallTextSize - AppState.padPx;
        if (str2.length() > 1)
        {
          if ((int)paint.measureText(str2) + (AppState.padPx << 1) >= rect.width())
            paint.setTextSize(smallTextSize - AppState.padPx - 1);
          else
            paint.setTextSize(smallTextSize);
        }
        else
        {
          paint.setTextSize(smallTextSize);
        }
        canvas.drawText(str2, rect.centerX(), i17, paint);
      }
    }
    return false;
  }

  /**
   * Returns false only when every code slot of the key is zero; type 983095 is skipped but still
   * reports true. highlightType 3 draws the label in textColor and 4 at reduced alpha.
   */
  public static final boolean drawKey(Canvas canvas, Paint paint, boolean pressed, int xOffset, Rect rect, boolean skipLabels, KeyLayout key, int highlightType, int textColor)
  {
    // rect is overwritten with the key's bounds shifted by xOffset, so the caller's value is lost.
    boolean bool = true;
    // OR-ing the five codes tests in one step whether all of them are zero.
    if ((key.typeValue | key.hintCode | key.altCode | key.shiftCode | key.longPressCode) == 0)
    {
      bool = false;
    }
    else if (key.typeValue != 983095)
    {
      rect.set(key.bounds);
      rect.left += xOffset;
      rect.right += xOffset;
      ColorScheme localColorScheme1 = skinLoader.getEntry(key.imageId);
      if (localColorScheme1 != null)
        drawKeyBackground(canvas, paint, rect, localColorScheme1, pressed);
      if (!skipLabels)
      {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        if (highlightType == 3)
        {
          paint.setColor(textColor);
        }
        else
        {
          if (pressed)
            paint.setColor(themeImage.pressedKeyTextColor);
          else
            paint.setColor(themeImage.keyTextColor);
          if (highlightType == 4)
            paint.setAlpha(136);
          else
            paint.setAlpha(255);
        }
        // The sub-image bounds are computed afresh and shifted again by xOffset because
        // computeSubBounds overwrites rect.
        if ((drawKeyLabels(canvas, paint, rect, key, 0)) && (key.subImageIds != null) && (key.subImageIds[0] != 0))
        {
          ColorScheme localColorScheme2 = skinLoader.getEntry(key.subImageIds[0]);
          if (localColorScheme2 != null)
          {
            key.computeSubBounds(rect, pressed, localColorScheme2, key.subOffsets[0]);
            if (rect.width() > 0)
            {
              rect.left += xOffset;
              rect.right += xOffset;
              paint.setAlpha(255);
              localColorScheme2.drawImage(canvas, paint, rect, pressed, true);
            }
          }
        }
      }
    }
    return bool;
  }

  /**
   * Zeroing lastImageHeight and setting lastDockMode to -1 forces drawBarBackground to rebuild its image;
   * the buffer keys are cleared so buffers are redrawn.
   */
  public static final void releaseBitmaps()
  {
    // releaseBitmaps leaves the keyboard buffers and the per-instance layouts alone; releaseAll
    // handles those.
    lastImageHeight = 0;
    lastDockMode = -1;
    if (bitmapKeys != null)
    {
      bitmapKeys[0] = 0;
      bitmapKeys[1] = 0;
    }
    barHeight = 0;
    if (barBitmap != null)
    {
      barBitmap.recycle();
      barBitmap = null;
    }
    if (barImageBitmap != null)
    {
      barImageBitmap.recycle();
      barImageBitmap = null;
    }
    if (overlayBitmap != null)
    {
      overlayBitmap.recycle();
      overlayBitmap = null;
    }
    if (themeImage != null)
    {
      // Clearing themeImage and barBitmap lets renderBar reload the theme on its next call with a
      // non-zero theme type.
      themeImage.clean();
      themeImage = null;
    }
    // iconBitmaps is reloaded by renderBar only while it is null, so clearing it forces a reload.
    iconBitmaps = null;
    skinMode = 0;
    CandidateListView.scrollThumb = null;
    CandidateView2.ninePatch = null;
  }

  /**
   * Drops the current layout, the shared skin loader, the position tables and both keyboard
   * buffers; a later loadInstance recreates skinLoader.
   */
  public static final void releaseAll()
  {
    if (current != null)
    {
      current.clean();
      current = null;
    }
    if (skinLoader != null)
    {
      skinLoader.clean();
      skinLoader = null;
    }
    slotBase = null;
    slotPositions = null;
    slotCount = 0;
    skinName = null;
    bitmapKeys[0] = 0;
    bitmapKeys[1] = 0;
    if (bufferBitmaps[0] != null)
    {
      bufferBitmaps[0].recycle();
      bufferBitmaps[0] = null;
    }
    if (bufferBitmaps[1] != null)
    {
      bufferBitmaps[1].recycle();
      bufferBitmaps[1] = null;
    }
    alphaBitmaps = null;
    CandidateView.cacheBitmap = null;
    CandidateView2.resetCache();
  }

  public static final void toggleBufferIndex()
  {
    if (bufferIndex == 0)
      bufferIndex = 1;
    else
      bufferIndex = 0;
  }

  public static final int getBarHeight()
  {
    // Icon 3's height serves as the bar height; it is 0 until renderBar has loaded the icons.
    return ((iconBitmaps != null) && (iconBitmaps[3] != null)) ? iconBitmaps[3].getHeight() : 0;
  }

  private static final void loadColorMatrix()
  {
    InputStream localInputStream = null;
    try
    {
      // Reads the whole asset in one call sized by available(); any exception is swallowed and the
      // stream is closed in finally.
      localInputStream = appContext.getAssets().open("colormatrix");
      colorMatrix = new byte[localInputStream.available()];
      localInputStream.read(colorMatrix);
    }
    catch (Exception localException1)
    {
    }
    finally
    {
      if (localInputStream != null)
      {
        try
        {
          localInputStream.close();
        }
        catch (Exception localException2)
        {
        }
      }
    }
  }

  /**
   * Loads once each the colour table, the scroll patch pixels and the alpha images; later calls
   * find them set and skip the work.
   */
  public static final void loadSkinResources()
  {
    int i = 0;
    if (colorMatrix == null)
      loadColorMatrix();
    if (basePixels == null)
    {
      Bitmap localBitmap1 = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.scroll);
      baseSize = (byte)localBitmap1.getWidth();
      basePixels = new int[baseSize * baseSize];
      localBitmap1.getPixels(basePixels, 0, baseSize, 0, 0, baseSize, baseSize);
      // The stretch area is the single centre row and column: width 9 gives j 4 and stretch span
      // 4..5.
      int j = baseSize >> 1;
      NinePatchLoader.initPatchData(j, j + 1, j, j + 1, baseSize, baseSize);
      ninePatchChunk = NinePatchLoader.patchData;
    }
    if (alphaBitmaps == null)
    {
      alphaBitmaps = new Bitmap[25];
      String str = AssetFiles.getDensityFolder();
      float f = getScaleFactor();
      try
      {
        // i lives outside the try, so an exception ends the loop and leaves the remaining entries
        // null.
        for (; i < 25; i++)
        {
          InputStream localInputStream = appContext.getAssets().open(str + (i + 11) + ResourceCache.exts[4]);
          if (localInputStream != null)
          {
            Bitmap localBitmap2 = BitmapFactory.decodeStream(localInputStream);
            // Entries 5, 6, 9..18 and 23 keep full colour; the rest become alpha masks, and 2 and
            // 3 are first rescaled by getScaleFactor.
            if (((i >= 9) && (i <= 18)) || ((i >= 5) && (i <= 6)) || (i == 23))
            {
              alphaBitmaps[i] = localBitmap2;
            }
            else
            {
              switch (i)
              {
              case 2:
              case 3:
                if (f != 1.0F)
                  localBitmap2 = Bitmap.createScaledBitmap(localBitmap2, (int)(localBitmap2.getWidth() * f), (int)(localBitmap2.getHeight() * f), true);
                break;
              default:
                break;
              }
              alphaBitmaps[i] = localBitmap2.extractAlpha();
            }
            localInputStream.close();
          }
        }
      }
      catch (Exception localException)
      {
      }
    }
  }

  public static final byte getDensityLevel()
  {
    // Density below 1.0 gives 5, 1.5 or more gives 7, and anything between gives 6.
    return AppState.density < 1.0F ? (byte)5 : AppState.density >= 1.5F ? (byte)7 : (byte)6;
  }

  /**
   * Rebuilds slot 11 with render mode 1 and popIcon off. It draws the candidate view at the top
   * and the last keyboard buffer below it. The settings are restored even after an exception, and
   * the partly drawn bitmap, or null, is returned.
   */
  public static final Bitmap createSnapshot()
  {
    boolean bool = ImeSettings.popIcon;
    Bitmap localBitmap = null;
    try
    {
      setInstance((byte)11, false);
      ImeSettings.popIcon = false;
      AppState.renderMode = 1;
      setInstance((byte)11, true);
      AppState.imeService.softKeyboard.loadMapByIdx((byte)11, false);
      AppState.imeService.switchCandHandler();
      int i = AppState.keyboardHeight + AppState.candViewHeight;
      localBitmap = Bitmap.createBitmap(AppState.screenWidth, i, Bitmap.Config.ARGB_8888);
      Canvas localCanvas = new Canvas();
      localCanvas.setBitmap(localBitmap);
      int j;
      if (AppState.candViewHeight > 0)
      {
        AppState.imeService.candidateView.draw(localCanvas);
        j = AppState.candViewHeight;
      }
      else
      {
        j = 0;
      }
      // the previously rendered buffer holds the keyboard image
      int k = bufferIndex - 1;
      if (k < 0)
        k = 1;
      localCanvas.clipRect(0.0F, j, AppState.screenWidth, i, Region.Op.REPLACE);
      localCanvas.drawBitmap(bufferBitmaps[k], 0.0F, j, null);
      // The buffer is recycled after copying, so the next keyboard draw allocates a new one.
      bufferBitmaps[k].recycle();
      bufferBitmaps[k] = null;
    }
    catch (Exception localException)
    {
    }
    ImeSettings.popIcon = bool;
    AppState.renderMode = 0;
    AppState.stateFlags[42] = false;
    return localBitmap;
  }

  /**
   * Divides the real density by the nearest lower asset bucket (0.75, 1.0, 1.5 or 2.25), e.g.
   * density 1.3 gives 1.3 and 3.0 gives about 1.33, so assets match the screen.
   */
  private static final float getScaleFactor()
  {
    float f;
    if (AppState.density >= 2.0F)
      f = 2.25F;
    else if (AppState.density >= 1.5F)
      f = 1.5F;
    else if (AppState.density >= 1.0F)
      f = 1.0F;
    else
      f = 0.75F;
    return AppState.density / f;
  }

  /**
   * Rescales every stored position with the given slot's width and height scales; instances[slot]
   * must exist whenever slotCount > 0.
   */
  public static final void scaleInputs(byte slot)
  {
    if (slotCount > 0)
    {
      int i = slotBase.length;
      for (int j = 2; j < i; j += 2)
      {
        slotPositions[(j + 0)] = (int)(instances[slot].scaleWidth * slotBase[(j + 0)]);
        slotPositions[(j + 1)] = (int)(instances[slot].scaleHeight * slotBase[(j + 1)]);
      }
    }
  }

  /**
   * loadSkin calls this before resize, so slideOffset is reset here and then set again if resize
   * runs.
   */
  private final void init()
  {
    if (candidateBar != null)
      candidateBar.init();
    if (hintConfig != null)
      hintConfig.init();
    if (keyItems != null)
    {
      // Keys are told whether the layout is unscaled; index 0 of both key arrays is skipped,
      // matching section ids that start at 1.
      boolean bool = (scaleWidth == 1.0F) && (scaleHeight == 1.0F);
      for (int i = 1; i < keyItems.length; i++)
      {
        if (keyItems[i] != null)
          keyItems[i].init(bool);
      }
    }
    if (subKeys != null)
    {
      for (int j = 1; j <= panel.subKeyCount; j++)
      {
        if (subKeys[j] != null)
          subKeys[j].init(false);
      }
    }
    slideOffset = 0;
  }

  /**
   * Returns null before loadSkinResources has run.
   */
  public static final Bitmap getAlphaBitmap(byte index)
  {
    return alphaBitmaps != null ? alphaBitmaps[index] : null;
  }

  /**
   * The asset is named by the index within the density folder; any failure yields null.
   */
  public static final Bitmap loadBitmap(byte index)
  {
    String str = AssetFiles.getDensityFolder() + index + ResourceCache.exts[4];
    Bitmap localBitmap = null;
    try
    {
      localBitmap = BitmapFactory.decodeStream(appContext.getAssets().open(str));
    }
    catch (Exception localException)
    {
    }
    return localBitmap;
  }

  public static final void setSkinName(String name)
  {
    skinName = name;
  }

  /**
   * Turns a positive classifyKey result into a keyLabels index, an arrow code 48..51 for
   * drawTriangle, or a negative icon code. Values of 256 or more (the 0x100 class) map to 76 plus
   * their low nibble, e.g. 259 gives 79. When no case applies the initial 2 is returned.
   */
  private static final int mapKeyCode(int code)
  {
    int i = 2;
    switch (code)
    {
    case 3:
      // In shift state 2 this code keeps the default 2 unless the action state is 36 or 37.
      if (shiftState == 2)
      {
        if ((actionState != 36) && (actionState != 37))
          break;
        i = 89;
        break;
      }
      i = ((actionState != 36) && (actionState != 37)) ? 76 : 90;
      break;
    case 7:
      i = -10;
      break;
    case 8:
      i = -9;
      break;
    case 9:
      i = -14;
      break;
    case 10:
    case 11:
      // Gives -7 when flag 2 or 14 is on, -6 when only flag 1 is on, and -5 otherwise.
      i = ((!AppState.stateFlags[2]) && (!AppState.stateFlags[14])) ? (AppState.stateFlags[1] ? -6 : -5) : -7;
      break;
    case 22:
      i = -11;
      break;
    case 23:
      i = -12;
      break;
    case 24:
      switch (actionState)
      {
      case 34:
        return 86;
      case 35:
        return 87;
      case 36:
      case 37:
        return 88;
      default:
        return 23;
      }
    case 26:
      i = AppState.stateFlags[5] ? 75 : code - 1;
      break;
    case 27:
      i = AppState.stateFlags[6] ? -8 : -13;
      break;
    case 31:
      i = -4;
      break;
    case 36:
      i = -3;
      break;
    case 38:
      i = -2;
      break;
    case 39:
      if (AppState.stateFlags[27])
        i = 83;
      else if (AppState.stateFlags[21])
        i = 67;
      else if (AppState.stateFlags[23])
        i = 74;
      else if (AppState.stateFlags[11])
        i = 84;
      else
        i = -1;
      break;
    case 72:
      i = -15;
      break;
    case 73:
      i = -16;
      break;
    default:
      i = code < 256 ? code - 1 : (code & 0xF) + 76;
      break;
    }
    return i;
  }

  /**
   * Sorts a code by its value or bits 16..23: 0 for zero, upper case or an unknown group, -1 lower
   * case, -2 digits, -3 other 16-bit codes, -4 group 0x01, -5 group 0x02. Group 0x0F returns its
   * low 16 bits as a short and group 0x0B returns 0x100 plus its low nibble.
   */
  private static final int classifyKey(int code)
  {
    if (code == 0)
      return 0;
    if ((code >= 97) && (code <= 122))
      return -1;
    if ((code >= 65) && (code <= 90))
      return 0;
    if ((code >= 48) && (code <= 57))
      return -2;
    if ((code & 0xFF0000) == 0)
      return -3;
    if ((code & 0xFF0000) == 65536)
      return -4;
    if ((code & 0xFF0000) == 983040)
      return (short)(0xFFFF & code);
    if ((code & 0xFF0000) == 720896)
      return 0x100 | code & 0xF;
    if ((code & 0xFF0000) == 131072)
      return -5;
    return 0;
  }

  /**
   * Quantizes each channel to 0..5, e.g. 0 gives 0, 128 gives 3 and 255 gives 5, then reads two
   * bytes at (r*36 + g*6 + b)*2. Each output channel is one 4-bit nibble from the table with its
   * low nibble forced to F, and alpha is always opaque. Bytes 0x0A, 0x3C give 0xFFAF3FCF.
   */
  public static final int toColorIndex(int color)
  {
    int i = 5;
    if (colorMatrix == null)
      loadColorMatrix();
    // quantizes each channel to six levels and looks the colour up in the matrix table
    int j = ((color >> 16 & 0xFF) + 25 >> 4) / 3;
    int k = j > 5 ? 5 : j;
    int m = ((color >> 8 & 0xFF) + 25 >> 4) / 3;
    int n = m > 5 ? 5 : m;
    int i1 = ((color & 0xFF) + 25 >> 4) / 3;
    int i2 = (k * 36 + n * 6 + (i1 <= 5 ? i1 : i)) * 2;
    // The table byte is signed, but any sign bits shifted into the alpha byte are covered by the
    // opaque alpha OR.
    int i3 = colorMatrix[i2] << 4 | 0xF;
    int i4 = colorMatrix[(i2 + 1)] & 0xF0 | 0xF;
    return (colorMatrix[(i2 + 1)] & 0xF) << 4 | 0xF | (i3 << 16 | i4 << 8) | 0xFF000000;
  }

  /**
   * Recolours the scrollbar pixels with the RGB of color and ignores alpha; black reuses the
   * original pixels.
   */
  public static final NinePatch makeNinePatch(int color)
  {
    // Needs basePixels and ninePatchChunk, so loadSkinResources must have run first.
    int i = 0xFFFFFF & color;
    Bitmap localBitmap;
    if (i == 0)
    {
      localBitmap = Bitmap.createBitmap(basePixels, baseSize, baseSize, Bitmap.Config.ARGB_8888);
      return new NinePatch(localBitmap, ninePatchChunk, null);
    }
    int[] arrayOfInt = new int[baseSize * baseSize];
    AppState.imeEngine.GlChangeColor(basePixels, arrayOfInt, i);
    localBitmap = Bitmap.createBitmap(arrayOfInt, baseSize, baseSize, Bitmap.Config.ARGB_8888);
    return new NinePatch(localBitmap, ninePatchChunk, null);
  }

  /**
   * Docked mode is taken only in portrait, if preference 70 exists, render mode is not 2
   * and flag 42 is off; otherwise full width at 100 %.
   */
  public static final void updateSkinState(boolean paramBoolean)
  {
    // Setting 68 holds a signed width percentage; 0 means unset and is stored as 71.
    byte b = 71;
    if ((AppState.renderMode != 2) && (AppState.settings.isFlagSet(70)) && (AppState.isPortrait) && (!AppState.stateFlags[42]))
    {
      byte b1 = AppState.settings.getByte(68);
      if (b1 == 0)
        AppState.settings.setByte(68, 71);
      else
        b = b1;
      // a negative value docks the keyboard to the left, a positive one to the right
      if (b < 0)
      {
        AppState.dockMode = 1;
        AppState.dockWidthPercent = 0 - b;
      }
      else
      {
        AppState.dockMode = 2;
        AppState.dockWidthPercent = b;
      }
      // The width is clamped to 63..79 %; passing true then switches to mode 3, which uses the
      // full screen width for its offsets.
      if (AppState.dockWidthPercent < 63)
        AppState.dockWidthPercent = 63;
      else if (AppState.dockWidthPercent > 79)
        AppState.dockWidthPercent = 79;
      if (paramBoolean)
        AppState.dockMode = 3;
    }
    else
    {
      AppState.dockWidthPercent = 100;
      AppState.dockMode = 0;
    }
    if (AppState.dockMode > 0)
    {
      // Docked density shrinks with the width, e.g. base 2.0 at 71 % gives 1.42, and is averaged
      // with altDensity when that is enabled.
      AppState.density = AppState.baseDensity * AppState.dockWidthPercent / 100.0F;
      if (AppState.useAltDensity)
        AppState.density = (AppState.density + AppState.altDensity) / 2.0F;
      AppState.gapPx = (short)(4.0F * AppState.baseDensity);
      switch (AppState.dockMode)
      {
      case 1:
        AppState.leftOffset = AppState.gapPx;
        // Left dock starts one gap in and spans dockWidthPercent of fullWidth; right dock ends one gap
        // before the screen edge.
        AppState.rightOffset = (short)(AppState.screenWidth * AppState.dockWidthPercent / 100 + AppState.leftOffset);
        break;
      case 2:
        AppState.rightOffset = (short)(AppState.screenWidth - AppState.gapPx);
        // With screen 1080, gap 8 and 71 %, the right edge is 1072 and the left 1072 - 766 = 306.
        AppState.leftOffset = (short)(AppState.rightOffset - AppState.screenWidth * AppState.dockWidthPercent / 100);
        break;
      default:
        AppState.leftOffset = 0;
        AppState.rightOffset = AppState.screenWidth;
        break;
      }
    }
    else
    {
      AppState.density = AppState.baseDensity;
      AppState.leftOffset = 0;
      AppState.rightOffset = AppState.screenWidth;
    }
    AppState.clipLeft = AppState.leftOffset;
    AppState.clipRight = AppState.rightOffset;
    AppState.zoomFactor = 1.0F;
    AppState.zoomOffset = 0;
    // padPx is about 2.5 density-independent pixels, truncated to a byte.
    AppState.padPx = (byte)(2.5D * AppState.density);
  }

  public static final int grayLevel(int color)
  {
    // Weights green twice: (r + 2g + b) / 4, so white gives 255.
    return (color >> 16 & 0xFF) + ((color >> 8 & 0xFF) << 1) + (color & 0xFF) >> 2;
  }

  /**
   * Scales every layout rectangle by scaleWidth and scaleHeight, shifts x by leftOffset, and
   * scales key heights by scaleAll; keyItems must not be null here.
   */
  private final void resize()
  {
    if (listLayout != null)
      listLayout.scale(scaleWidth, scaleHeight, AppState.leftOffset);
    if (candidateBar != null)
    {
      if (candidateBar.bounds != null)
      {
        candidateBar.bounds.left = (int)(scaleWidth * candidateBar.bounds.left);
        candidateBar.bounds.right = (int)(scaleWidth * candidateBar.bounds.right);
        candidateBar.bounds.left += AppState.leftOffset;
        candidateBar.bounds.right += AppState.leftOffset;
        candidateBar.bounds.top = (int)(scaleHeight * candidateBar.bounds.top);
        candidateBar.bounds.bottom = (int)(scaleHeight * candidateBar.bounds.bottom);
      }
      if (candidateBar.layout != null)
        candidateBar.scale(scaleWidth, scaleHeight, scaleAll);
    }
    if ((hintConfig != null) && (hintConfig.subConfig != null))
      hintConfig.subConfig.scale(scaleAll);
    int i = keyItems.length;
    int j = AppState.screenWidth;
    for (int k = 1; k < i; k++)
    {
      if (keyItems[k] != null)
      {
        Rect localRect1 = keyItems[k].bounds;
        localRect1.left = (int)(scaleWidth * localRect1.left);
        localRect1.top = (int)(scaleHeight * localRect1.top);
        localRect1.right = (int)(scaleWidth * localRect1.right);
        localRect1.bottom = (int)(scaleHeight * localRect1.bottom);
        localRect1.left += AppState.leftOffset;
        localRect1.right += AppState.leftOffset;
        Rect localRect2 = keyItems[k].paddingRect;
        localRect2.left = (int)(scaleWidth * localRect2.left);
        localRect2.top = (int)(scaleHeight * localRect2.top);
        localRect2.right = (int)(scaleWidth * localRect2.right);
        localRect2.bottom = (int)(scaleHeight * localRect2.bottom);
        localRect2.left += AppState.leftOffset;
        localRect2.right += AppState.leftOffset;
        keyItems[k].height = (short)(keyItems[k].height * scaleAll);
        // smallest gap between the keys and the keyboard edges
        if (keyItems[k].bounds.left - AppState.leftOffset < j)
          j = keyItems[k].bounds.left - AppState.leftOffset;
        if (j > AppState.rightOffset - keyItems[k].bounds.right)
          j = AppState.rightOffset - keyItems[k].bounds.right;
      }
    }
    // slideOffset changes only if at least one key was seen.
    if (j < AppState.screenWidth)
      slideOffset = (short)j;
  }

  /**
   * Returns count heights for size levels -3 upward, each relative to the current level. In
   * portrait at level 0 with count 7 the factors are 0.91, 0.94, 0.97, 1, 1.05, 1.10 and 1.15
   * times candidate plus keyboard height. In docked mode the gap is taken out before scaling and
   * added back after.
   */
  public static final int[] buildSpacing(int count)
  {
    int[] arrayOfInt;
    if (count > 0)
    {
      int i = AppState.keyboardHeight;
      short s;
      if (AppState.dockMode > 0)
      {
        s = AppState.gapPx;
        i -= s;
      }
      else
      {
        s = 0;
      }
      int k = AppState.candViewHeight;
      float f1 = scaleFor(ImeSettings.rawLevel);
      arrayOfInt = new int[count];
      for (int m = 0; m < count; m++)
      {
        float f2 = scaleFor(m - 3) / f1;
        arrayOfInt[m] = (int)(f2 * k + i * f2);
        arrayOfInt[m] += s;
      }
    }
    else
    {
      arrayOfInt = null;
    }
    return arrayOfInt;
  }

  /**
   * Negative levels shrink 3 % per step; positive ones grow 5 % per step in portrait and 2 % in
   * landscape, e.g. level 2 gives 1.10 or 1.04.
   */
  private static final float scaleFor(int level)
  {
    if (level < 0)
      return 1.0F + 0.03F * level;
    if (AppState.isPortrait)
      return 1.0F + 0.05F * level;
    return 1.0F + 0.02F * level;
  }

  /**
   * Parses the skin and derives its scales from the panel's design width. Slot 0 only becomes
   * current. Other slots, when the panel width is known, scale the shared images, resize the
   * layout, fix the panel bounds, build the background and mark themselves loaded.
   */
  public final void loadSkin(byte slot, String path, boolean paramBoolean)
  {
    loadSkinResources();
    this.data = readResource(path, (byte)3);
    // The section counts must be known before load, because onSection sizes the key arrays from
    // them.
    if (!AppState.skinFallback)
    {
      keySectionCount = findSectionValue(this.data, 4932953);
      tipSectionCount = findSectionValue(this.data, 5523792);
    }
    load(this.data, true);
    int i = 0;
    if (this.panel != null)
      i = this.panel.bounds.width();
    if (i > 0)
    {
      int n;
      if (AppState.dockMode == 3)
        n = AppState.screenWidth * AppState.dockWidthPercent / 100;
      else
        n = AppState.rightOffset - AppState.leftOffset;
      i = this.panel.bounds.width();
      // Horizontal scale maps the design width onto the target width, e.g. 480 onto 720 gives 1.5.
      if (i == n)
        this.scaleWidth = 1.0F;
      else
        this.scaleWidth = (float)n / i;
      float f2 = SystemInfo.densityFor(i, AppState.isPortrait);
      if (f2 == AppState.density)
        this.scaleHeight = 1.0F;
      else
        this.scaleHeight = AppState.density / f2;
      if (AppState.dockMode > 0)
        this.scaleHeight = (float)(this.scaleHeight * (AppState.baseDensity / AppState.density * (AppState.dockWidthPercent / 200.0F + 0.44D)));
      this.scaleAll = this.scaleHeight;
      this.scaleHeight *= scaleFor(ImeSettings.rawLevel);
      this.barTotalHeight = Math.round(this.panel.bounds.height() * this.scaleHeight);
      // A non-zero skinLoader.flags gives the reference width for scaleX in place of the panel
      // width.
      if (skinLoader.flags != 0)
        f2 = SystemInfo.densityFor(skinLoader.flags, true);
      if (f2 == AppState.density)
        this.scaleX = 1.0F;
      else
        this.scaleX = AppState.density / f2;
      AppState.keyScale = this.scaleX;
      if (AppState.dockMode > 0)
      {
        if (AppState.dockMode == 3)
        {
          short m = (short)AppState.screenWidth;
          if (i == m)
            this.scaleWidth = 1.0F;
          else
            this.scaleWidth = (float)m / i;
        }
        else
        {
          this.barTotalHeight += AppState.gapPx;
        }
      }
    }
    init();
    if (slot == 0)
    {
      current = this;
    }
    else if (i != 0)
    {
      if (this.scaleX != 1.0F)
        skinLoader.scale(this.scaleX);
      if ((this.scaleWidth != 1.0F) || (this.scaleHeight != 1.0F))
        resize();
      this.panel.bounds.bottom = this.barTotalHeight;
      this.panel.bounds.right = AppState.screenWidth;
      buildBackground();
      this.loaded = true;
    }
  }

  /**
   * Routes each parsed value to the object its section created in onSection; keyed sections fill
   * the entry numbered by sectionId and drop ids beyond the array.
   */
  @Override
  protected final void onValue(int section, int key, int value)
  {
    switch (section)
    {
    case 4407630:
      this.candidateBar.parseField(key, this.lineBuffer, value);
      break;
    case 4737358:
      this.hintConfig.parseField(key, this.lineBuffer, value);
      break;
    case 4804176:
      this.inputBar.parseField(key, this.lineBuffer, value);
      break;
    case 4932953:
      if (sectionId <= this.panel.keyCount)
        this.keyItems[sectionId].readField(key, this.lineBuffer, value);
      break;
    case 4999507:
      if (this.listLayout == null)
        this.listLayout = new CandidateLayout();
      this.listLayout.parseField(key, this.lineBuffer, value);
      break;
    case 5066578:
      this.moreTables.parseField(key, this.lineBuffer, value);
      break;
    case 5195334:
      // Positions are kept only while parsing slot 0, so the panel's key 40 must precede these
      // sections or the arrays are still null.
      if ((this.skinId == 0) && (sectionId <= slotCount))
      {
        int i = sectionId << 1;
        int[] arrayOfInt = parseIntList(value, 2);
        slotPositions[(i + 0)] = arrayOfInt[0];
        slotPositions[(i + 1)] = arrayOfInt[1];
        slotBase[(i + 0)] = arrayOfInt[0];
        slotBase[(i + 1)] = arrayOfInt[1];
      }
      break;
    case 5259598:
      if (key == 40)
      {
        if (this.skinId == 0)
        {
          slotCount = (short)parseDecimal(value);
          // The shift binds after the addition: 4 entries give (4+1)*2 = 10 ints.
          slotPositions = new int[slotCount + 1 << 1];
          slotBase = new int[slotCount + 1 << 1];
        }
        break;
      }
      this.panel.parseField(key, this.lineBuffer, value);
      break;
    case 5523792:
      if (sectionId <= this.panel.subKeyCount)
        this.subKeys[sectionId].readField(key, this.lineBuffer, value);
      break;
    default:
      break;
    }
  }

  /**
   * Returns true when the caller must render into the current buffer and records keyboardId there.
   * Returns false only when the same keyboard and the same bitmap are already bound; it then
   * advances bufferIndex to the other buffer instead.
   */
  public final boolean bindBitmap(byte keyboardId, Bitmap bitmap)
  {
    boolean bool = true;
    if ((bitmap != null) && (!bitmap.isRecycled()))
    {
      if (keyboardId != bitmapKeys[bufferIndex])
      {
        bitmapKeys[bufferIndex] = keyboardId;
      }
      else if (bitmap != bufferBitmaps[bufferIndex])
      {
        bitmapKeys[bufferIndex] = keyboardId;
      }
      else
      {
        bufferIndex++;
        if (bufferIndex >= 2)
          bufferIndex = 0;
        bool = false;
      }
    }
    else
    {
      bitmapKeys[bufferIndex] = keyboardId;
    }
    return bool;
  }

  public final void buildBackground()
  {
    // renderBar runs only when a theme is active or the keyboard is docked.
    skinMode = AppState.settings.getByte(33);
    if ((skinMode < 0) || (skinMode > 3))
      skinMode = 0;
    if ((skinMode > 0) || (AppState.dockMode > 0))
      renderBar(skinMode);
  }

  /**
   * The shared skinLoader is created once; if its first init does not load, skinFallback is set
   * and init runs again. Any exception marks this instance not loaded.
   */
  public final void loadInstance(byte slot, boolean paramBoolean)
  {
    try
    {
      if (skinLoader == null)
      {
        skinLoader = new SkinResources();
        skinLoader.init();
        if (!skinLoader.loaded)
        {
          AppState.skinFallback = true;
          skinLoader.init();
        }
      }
      this.skinId = slot;
      // Slot 18 loads the skin set by setSkinName; every other slot takes its name from
      // bdsktNames, so slot must stay below that array's length.
      String str;
      if (slot == 18)
        str = ResourceCache.buildSkinPath(skinName, false);
      else
        str = ResourceCache.buildSkinPath(ResourceCache.bdsktNames[slot], false);
      loadSkin(slot, str, paramBoolean);
    }
    catch (Exception localException)
    {
      this.loaded = false;
    }
  }

  /**
   * Drops only this instance's parsed layout; the shared static bitmaps stay.
   */
  public final void clean()
  {
    this.skinId = 0;
    this.panel = null;
    this.listLayout = null;
    this.candidateBar = null;
    this.inputBar = null;
    this.hintConfig = null;
    this.keyItems = null;
    this.moreTables = null;
    this.subKeys = null;
  }

  /**
   * Builds barBitmap at screen width and sets barColor from it. When skinMode > 1 it also prepares
   * the key patches, labels, icons and grey filter used by drawKeyLabels and drawKey.
   */
  public final void renderBar(byte themeType)
  {
    int i = 0;
    if (((barBitmap == null) || (barBitmap.isRecycled())) && (themeType > 0))
    {
      if (themeImage == null)
        themeImage = new ThemeImage();
      themeImage.loadResources(themeType);
    }
    // themeImage must already exist here, so a skinMode above 1 needs a non-zero theme type on the
    // first call.
    if (skinMode > 1)
      skinMode = themeImage.hasFlag(2) ? (byte)3 : (byte)2;
    int j;
    if (this.panel != null)
      j = this.panel.bounds.height();
    else
      j = 0;
    if ((AppState.dockMode <= 0) && (skinMode != 2) && (skinMode != 1))
    {
      if (skinMode == 0)
        barHeight = 0;
    }
    else
    {
      // Docked mode and skin modes 1 and 2 extend the height by the candidate and list areas;
      // createCandBitmap adds up the same amounts to shift the bar up.
      if ((this.candidateBar != null) && ((this.candidateBar.layoutKind == 2) || (this.candidateBar.layoutKind == 4)))
        j += this.candidateBar.bounds.height();
      if ((this.listLayout != null) && (this.listLayout.kind > 1))
        j = j + this.listLayout.padding[1] + this.listLayout.bounds[1] + this.listLayout.bounds[3];
    }
    // A shorter bar reuses the existing bitmap; only a missing, recycled or too short one is
    // replaced, and the buffer keys are cleared so the keyboards redraw.
    if ((j != 0) && ((barBitmap == null) || (barBitmap.isRecycled()) || (j > barHeight)))
    {
      barHeight = 0;
      if (barBitmap != null)
      {
        barBitmap.recycle();
        barBitmap = null;
      }
      if (bitmapKeys != null)
      {
        bitmapKeys[0] = 0;
        bitmapKeys[1] = 0;
      }
      short k = (short)AppState.screenWidth;
      barBitmap = Bitmap.createBitmap(k, j, Bitmap.Config.ARGB_8888);
      barHeight = j;
      Canvas localCanvas = new Canvas();
      localCanvas.setBitmap(barBitmap);
      Paint localPaint = new Paint();
      if ((themeType == 0) && ((AppState.dockMode > 0) || (this.skinId == 12) || (this.skinId == 13)))
      {
        ColorScheme localColorScheme = skinLoader.getEntry(this.panel.backgroundStyleId);
        if (localColorScheme != null)
          localColorScheme.draw(localCanvas, localPaint, new Rect(0, 0, k, j), false, (byte)0);
      }
      else if (themeImage.barBackgroundType == 10)
      {
        localCanvas.drawColor(themeImage.barColor);
        barColor = themeImage.barColor;
      }
      else
      {
        Bitmap localBitmap = themeImage.previewBitmap;
        if (localBitmap != null)
        {
          // Background type 1 stretches, 3 tiles, 4 crops, 5 centres, 9 uses the theme's
          // nine-patch data, and any other draws at the top-left.
          switch (themeImage.barBackgroundType)
          {
          case 1:
            localCanvas.drawBitmap(localBitmap, new Rect(0, 0, localBitmap.getWidth(), localBitmap.getHeight()), new Rect(0, 0, k, j), null);
            break;
          case 3:
            localPaint.setShader(new BitmapShader(localBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            localCanvas.drawPaint(localPaint);
            break;
          case 4:
          {
            // crops the image to the bar's aspect ratio
            float f = (float)j / k;
            int i2 = localBitmap.getWidth();
            int i3 = localBitmap.getHeight();
            Rect localRect1;
            Rect localRect2;
            if (f >= (float)i3 / i2)
            {
              int i1 = (int)(i3 / f);
              int i4 = i2 - i1 >> 1;
              localRect1 = new Rect(i4, 0, i1 + i4, i3);
              localRect2 = new Rect(0, 0, k, j);
            }
            else
            {
              localRect1 = new Rect(0, 0, i2, (int)(f * i2));
              localRect2 = new Rect(0, 0, k, j);
            }
            localCanvas.drawBitmap(localBitmap, localRect1, localRect2, null);
            break;
          }
          case 5:
            localCanvas.drawBitmap(localBitmap, k - localBitmap.getWidth() >> 1, j - localBitmap.getHeight() >> 1, null);
            break;
          case 9:
            new NinePatch(localBitmap, themeImage.maskBytes, null).draw(localCanvas, new Rect(0, 0, k, j));
            break;
          default:
            localCanvas.drawBitmap(localBitmap, 0.0F, 0.0F, null);
            break;
          }
        }
        int m = k >> 1;
        int n = j >> 1;
        Rect localRect = new Rect(0, 0, k, j);
        barColor = averageEdgeColor(barBitmap, localRect);
      }
      if (ImeSettings.nightMode)
      {
        localCanvas.clipRect(0, 0, k, j);
        // Night mode darkens the bar with half-transparent black.
        localCanvas.drawColor(2130706432);
      }
      if (skinMode > 1)
      {
        if ((modKeyPatch == null) && (themeImage.hasFlag(65568)))
        {
          Bitmap localBitmap1 = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.mod_key1);
          byte[] arrayOfByte1 = localBitmap1.getNinePatchChunk();
          modKeyPatch = new NinePatch(localBitmap1.extractAlpha(), arrayOfByte1, null);
          Bitmap localBitmap2 = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.mod_key2);
          byte[] arrayOfByte2 = localBitmap2.getNinePatchChunk();
          // rewrites the colour entries of the chunk
          for (int i5 = 48; i5 < arrayOfByte2.length; i5 += 4)
          {
            arrayOfByte2[i5] = 1;
            arrayOfByte2[(i5 + 1)] = 0;
            arrayOfByte2[(i5 + 2)] = 0;
            arrayOfByte2[(i5 + 3)] = 0;
          }
          modKeyPatchPressed = new NinePatch(localBitmap2.extractAlpha(), arrayOfByte2, null);
          Bitmap localBitmap3 = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.mod_key3);
          byte[] arrayOfByte3 = localBitmap3.getNinePatchChunk();
          modKeyPatchDisabled = new NinePatch(localBitmap3.extractAlpha(), arrayOfByte3, null);
        }
        if (keyLabels == null)
          keyLabels = AssetFiles.readAssetStrings(appContext, "fkey");
        if (iconBitmaps == null)
        {
          String str = AssetFiles.getDensityFolder();
          iconBitmaps = new Bitmap[16];
          float f1 = getScaleFactor();
          try
          {
            for (; i < 14; i++)
            {
              // Icons are assets named by the letters a to n; each is rescaled by getScaleFactor
              // and kept as an alpha mask.
              InputStream localInputStream = appContext.getAssets().open(str + (char)(i + 97) + ResourceCache.exts[4]);
              if (localInputStream != null)
              {
                Bitmap localBitmap4 = BitmapFactory.decodeStream(localInputStream);
                if (f1 != 1.0F)
                  localBitmap4 = Bitmap.createScaledBitmap(localBitmap4, (int)(localBitmap4.getWidth() * f1), (int)(localBitmap4.getHeight() * f1), true);
                iconBitmaps[i] = localBitmap4.extractAlpha();
              }
            }
          }
          catch (Exception localException)
          {
          }
          // Requires alphaBitmaps, which loadSkin loads before it calls buildBackground.
          iconBitmaps[14] = alphaBitmaps[2];
          iconBitmaps[15] = alphaBitmaps[3];
        }
        grayFilter = new ColorMatrixColorFilter(AppState.dimMatrix);
      }
    }
  }

  /**
   * The panel section must come before key and sub-key sections, since their arrays are sized from
   * the panel's counts and allocated once.
   */
  @Override
  protected final void onSection(int section)
  {
    switch (section)
    {
    case 4407630:
      this.candidateBar = new CandidateData();
      break;
    case 4737358:
      this.hintConfig = new SkinConfig();
      break;
    case 4804176:
      this.inputBar = new AuxData();
      break;
    case 4932953:
      if (this.keyItems == null)
      {
        if (!AppState.skinFallback)
          this.panel.keyCount = (short)keySectionCount;
        this.keyItems = new KeyLayout[this.panel.keyCount + 1];
      }
      if (sectionId <= this.panel.keyCount)
        this.keyItems[sectionId] = new KeyLayout();
      break;
    case 4999507:
      this.listLayout = new CandidateLayout();
      break;
    case 5066578:
      this.moreTables = new KeyboardTables();
      break;
    case 5259598:
      this.panel = new ImeStatePacket();
      break;
    case 5523792:
      if (this.subKeys == null)
      {
        if (!AppState.skinFallback)
          this.panel.subKeyCount = (short)tipSectionCount;
        this.subKeys = new KeyLayout[this.panel.subKeyCount + 1];
      }
      if (sectionId <= this.panel.subKeyCount)
        this.subKeys[sectionId] = new KeyLayout();
      break;
    default:
      break;
    }
  }

  /**
   * Renders the keyboard into the buffer at bufferIndex and flips the index, so two calls
   * alternate buffers. A buffer is reallocated when the panel is taller than it, and otherwise
   * cleared to transparent.
   */
  public final Bitmap createCandBitmap(boolean specialLayout)
  {
    byte b = bufferIndex;
    if (bufferIndex == 0)
      bufferIndex = 1;
    else
      bufferIndex = 0;
    int i = ((bufferBitmaps[b] != null) && (!bufferBitmaps[b].isRecycled())) ? bufferBitmaps[b].getHeight() : 0;
    if (this.panel.bounds.height() > i)
      bufferBitmaps[b] = Bitmap.createBitmap(this.panel.bounds.width(), this.panel.bounds.height(), Bitmap.Config.ARGB_8888);
    else
      bufferBitmaps[b].eraseColor(0);
    Canvas localCanvas = new Canvas();
    localCanvas.setBitmap(bufferBitmaps[b]);
    Paint localPaint = new Paint();
    Rect localRect = new Rect();
    if (((skinMode > 0) && (themeImage.hasAllFlags(32))) || (AppState.dockMode > 0))
    {
      int j = 0;
      if ((AppState.dockMode > 0) || (skinMode == 2) || (skinMode == 1))
      {
        if ((this.candidateBar != null) && ((this.candidateBar.layoutKind == 2) || (this.candidateBar.layoutKind == 4)))
          j = 0 + this.candidateBar.bounds.height();
        if ((this.listLayout != null) && (this.listLayout.kind > 1))
          j = j + this.listLayout.padding[1] + this.listLayout.bounds[1] + this.listLayout.bounds[3];
      }
      // The shared bar is shifted up by the candidate and list heights so that only its keyboard
      // part lands here.
      localCanvas.drawBitmap(barBitmap, 0.0F, 0 - j, null);
    }
    else
    {
      ColorScheme localColorScheme1 = skinLoader.getEntry(this.panel.backgroundStyleId);
      if (localColorScheme1 != null)
        localColorScheme1.draw(localCanvas, localPaint, this.panel.bounds, false, (byte)0);
    }
    if ((this.listLayout != null) && (this.listLayout.kind == 0))
    {
      int k = this.listLayout.padding[0];
      int i1 = this.listLayout.padding[1];
      // The list frame spans padding times columns along one axis, chosen by whether rows is 0,
      // plus margins and bounds.
      if (this.listLayout.rows == 0)
        i1 *= this.listLayout.columns;
      else
        k *= this.listLayout.columns;
      localRect.set(this.listLayout.margin[0] - this.listLayout.bounds[0], this.listLayout.margin[1] - this.listLayout.bounds[1], k + this.listLayout.margin[0] + this.listLayout.bounds[2], i1 + this.listLayout.margin[1] + this.listLayout.bounds[3]);
      if ((skinMode > 1) && (themeImage.hasFlag(65536)))
      {
        if (modKeyPatchDisabled != null)
        {
          localPaint.setColor(themeImage.listLineColor);
          modKeyPatchDisabled.setPaint(localPaint);
          modKeyPatchDisabled.draw(localCanvas, localRect);
        }
      }
      else
      {
        ColorScheme localColorScheme2 = skinLoader.getEntry(this.listLayout.styleA);
        if (localColorScheme2 != null)
          localColorScheme2.draw(localCanvas, localPaint, localRect, false, skinMode != 0 ? (byte)1 : (byte)0);
      }
    }
    localPaint.setAlpha(255);
    boolean bool1;
    boolean bool2;
    if (skinMode > 1)
    {
      bool1 = themeImage.hasFlag(1048576);
      bool2 = themeImage.hasFlag(2097152);
    }
    else
    {
      bool1 = false;
      bool2 = false;
    }
    // Keys with sub-keys are skipped unless state flag 42 is on; with specialLayout, letters and
    // apostrophes are drawn without labels.
    boolean bool3 = !AppState.stateFlags[42];
    boolean bool4 = specialLayout & bool3;
    boolean bool5 = false;
    for (byte b1 = 1; b1 <= this.panel.keyCount; b1++)
    {
      if ((this.keyItems[b1] != null) && ((!bool3) || (!this.keyItems[b1].hasSubKeys)))
      {
        if (bool4)
          bool5 = ((this.keyItems[b1].typeValue >= 97) && (this.keyItems[b1].typeValue <= 122)) || (this.keyItems[b1].typeValue == 39);
        // Themes with flag 1048576 or 2097152 draw through the static drawKey; the others use each
        // key's own drawKey.
        if ((!bool1) && (!bool2))
          this.keyItems[b1].drawKey(localCanvas, localPaint, false, 0, localRect, bool5, false);
        else
          drawKey(localCanvas, localPaint, false, 0, localRect, bool5, this.keyItems[b1], 0, 0);
      }
    }
    return bufferBitmaps[b];
  }

  /** Bounds of the handwriting entrance key (code 0xF0035 of type 2), or null when the layout has none. */
  public final Rect getEntranceRect() {
    // Returns the first matching key's bounds object itself, so changing it moves the key.
    if (keyItems != null)
      for (KeyLayout key : keyItems)
        if (key != null && key.getCodeByType((byte) 2) == 0xF0035)
          return key.bounds;
    return null;
  }

  /** Draws the handwriting entrance button; returns the colour of its label, 0 for none. */
  public final int drawEntranceButton(Canvas canvas, Paint paint, Rect rect, boolean pressed) {
    if (rect.isEmpty())
      return 0;
    // Fills with one of two opaque colours depending on pressed; an empty rect draws nothing and
    // returns 0.
    paint.setColor(pressed ? 0xFF2F6DB5 : 0xFF4A4A4A);
    canvas.drawRect(rect, paint);
    return 0xFFFFFFFF;
  }
}
