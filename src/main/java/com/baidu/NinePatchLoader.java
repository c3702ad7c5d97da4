/*
 * Loads a skin image atlas. A description parsed through ConfigParser gives a patch count and one
 * TvSkinImage per 1-based section id, then the matching bitmap is decoded and cut into those
 * rectangles. Patches with a hint rectangle also get a NinePatch from a synthesized chunk and a
 * tint color sampled at the hint's center. patchData, chunkScratch and nightPixels are static
 * scratch shared by every loader; both load methods clear the first two after splitting, and the
 * night-mode pixel buffer is kept for reuse.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

public final class NinePatchLoader extends ConfigParser {
  public String filename;
  private Bitmap bitmap;
  public TvSkinImage[] patches;
  public int patchCount = 0;
  private static final byte[] patchHeader = {1, 2, 2, 9};
  public static byte[] patchData, chunkScratch;
  public static int[] nightPixels;

  /**
   * Builds a serialized nine-patch chunk whose stretch region is the given
   * rectangle inside an image of the given size.
   */
  public static final void initPatchData(int left, int right, int top, int bottom,
					 int width, int height) {
    // Builds an 84-byte chunk. Bytes 0–3 hold the header, 4–11 stay zero, and each other 4-byte
    // slot is filled by the loop below.
    patchData = new byte[84];
    System.arraycopy(patchHeader, 0, patchData, 0, 4);
    // Offsets named in the switch get a little-endian int through chunkScratch. Any other offset,
    // 48 to 80, gets only its low byte set to 1, and continue skips the copy.
    for (int i = 12; i < patchData.length; i += 4) {
      switch (i) {
      case 12: case 32:
	writeInt(left);
	break;
      // With left 4, right 12, top 3, bottom 9 in a 16 by 12 image, offsets 12–24 hold 4, 4, 3, 3
      // (distance from each edge), 28 holds 0 and 32–44 hold 4, 12, 3, 9.
      case 16:
	writeInt(width - right);
	break;
      case 20: case 40:
	writeInt(top);
	break;
      case 24:
	writeInt(height - bottom);
	break;
      case 28:
	writeInt(0);
	break;
      case 36:
	writeInt(right);
	break;
      case 44:
	writeInt(bottom);
	break;
      default:
	patchData[i] = 1;
	continue;
      }
      System.arraycopy(chunkScratch, 0, patchData, i, 4);
    }
  }

  private final void splitPatches() {
    Bitmap image;
    Rect rect, hintRect;
    boolean single = false;
    for (int i = 1; i <= patchCount; ++i) {
      if (patches[i] == null) continue;
      rect = patches[i].bounds;
      // The atlas itself is used only when there is a single patch of exactly its size; in that
      // case it is not recycled at the end.
      if (patchCount == 1) single = (bitmap.getWidth() == rect.width()) &&
	(bitmap.getHeight() == rect.height());
      if (single) image = bitmap;
      else if ((rect.right > bitmap.getWidth()) ||
	(rect.bottom > bitmap.getHeight())) continue;
      else image = Bitmap.createBitmap(bitmap, rect.left, rect.top,
				       rect.width(), rect.height());
      hintRect = patches[i].hintRect;
      if (hintRect == null) patches[i].image = image;
      else {
	// The hint is clamped to the patch on the right and bottom. If the result is empty, the patch
	// gets neither an image nor a NinePatch.
	if (hintRect.right > rect.right) hintRect.right = rect.right;
	if (hintRect.bottom > rect.bottom) hintRect.bottom = rect.bottom;
	if (hintRect.width() > 0 && hintRect.height() > 0) {
	  // Hint coordinates are in atlas space, so the patch origin is subtracted before sampling and
	  // before building the chunk.
	  patches[i].tintColor = image.getPixel(hintRect.centerX() - rect.left,
						hintRect.centerY() - rect.top);
	  initPatchData(hintRect.left - rect.left, hintRect.right -rect.left,
			hintRect.top - rect.top, hintRect.bottom - rect.top,
			rect.width(), rect.height());
	  patches[i].ninePatch = new NinePatch(image, patchData, null);
	}
      }
    }
    if (!single) bitmap.recycle();
  }

  @Override
  protected final void onSection(int section) {
    switch (section) {
    case 4803911:
      // Ids above the declared count are ignored. The count field must come first, or patches is
      // still null.
      if(sectionId <= patchCount)
	patches[sectionId] = new TvSkinImage();
      break;
    }
  }

  @Override
  protected final void onValue(int section, int field, int value) {
    switch (section) {
    case 4672591:
      switch (field) {
      case 43:
	patchCount = parseDecimal(value);
	// One extra slot because patch ids start at 1; slot 0 stays null.
	patches = new TvSkinImage[patchCount + 1];
	break;
      }
      break;
    case 4803911:
      if(sectionId <= patchCount) {
	patches[sectionId].applyField(field, lineBuffer, value);
      }
      break;
    }
  }

  public final void clean() {
    if (patches != null) {
      for (int i = 1; i < patchCount; ++i)
	if (patches[i] != null) {
	  patches[i].clean();
	  patches[i] = null;
	}
      patches = null;
    }
  }

  public final void loadAsset(final String asset) {
    String name = AssetFiles.getDensityFolder() + asset;
    // Reads two files derived from the same name: the first is parsed as the patch description,
    // the second decoded as the atlas bitmap.
    data = AssetFiles.readAssetBytes(appContext,
				     ResourceCache.appendExt(name,
							     (byte) 2));
    load(data, true);
    data = AssetFiles.readAssetBytes(appContext,
				     ResourceCache.appendExt(name,
							     (byte) 4));
    bitmap = BitmapFactory.
	decodeByteArray(data, 0, data.length);
    splitPatches();
    // Drops the atlas reference and the shared chunk buffers once the patches hold their own
    // bitmaps.
    bitmap = null;
    patchData = null;
    chunkScratch = null;
  }

  public final void loadFile(String fname) {
    filename = fname;
    String item = ResourceCache.buildSkinPath(filename, true);
    data = readResource(item, (byte) 2);
    load(data, true);
    data = readResource(item, (byte) 4);
    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    if (ImeSettings.nightMode) {
      // recolor the pixels natively and rebuild the bitmap
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      int length = width * height;
      // The static buffer only grows, so one array serves every night-mode load of equal or
      // smaller size.
      if (nightPixels == null || nightPixels.length < length)
	nightPixels = new int[length];
      bitmap.getPixels(nightPixels, 0, width, 0, 0, width, height);
      bitmap = null;
      // The native call works on the shared pixel array, which is then turned into a new ARGB_8888
      // bitmap.
      AppState.imeEngine.GlSetNight(nightPixels, length);
      bitmap = Bitmap.createBitmap(nightPixels, width, height,
				   Bitmap.Config.ARGB_8888);
    }
    splitPatches();
    bitmap = null;
    patchData = null;
    chunkScratch = null;
  }

  /**
   * Stores val little-endian in the shared 4-byte scratch; for example, 300 becomes 44, 1, 0, 0.
   */
  private static final void writeInt(int val) {
    if (chunkScratch == null) chunkScratch = new byte[4];
    chunkScratch[3] = (byte) (val >> 24);
    chunkScratch[2] = (byte) (val >> 16);
    chunkScratch[1] = (byte) (val >> 8);
    chunkScratch[0] = (byte) val;
  }
}
