/*
 * Parses the skin description into 1-based ColorScheme entries and loads each image atlas they
 * name. During parsing, names from entry fields 1 and 2 are deduplicated into a length-prefixed
 * table at the start of the data buffer. Each reference becomes a packed id, with the atlas index
 * in the high 16 bits and the patch number in the low 16. init then builds one NinePatchLoader per
 * table name, and getImage unpacks ids against them.
 */
package com.baidu;

import android.content.SharedPreferences;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

public final class SkinResources extends ConfigParser {
  private NinePatchLoader[] images;
  /**
   * Count of distinct names in the table; init resets it before parsing.
   */
  private int imageCount;
  private int tagCount = 0;
  public short flags;
  public ColorScheme[] entries;

  /**
   * Reads the number after the last comma of the current line and stores the
   * text before it in the data buffer unless already present. Returns the
   * text's index in the high half and the number in the low half.
   */
  private final int findOrAddString(int length) {
    // Digits after the last comma are summed right to left. For "keys,12", 2 then 1 give 12 and
    // length becomes 4, so the name is "keys". As the second distinct name it returns (1 << 16) |
    // 12 = 65548.
    int val = 0, scale = 1;
    for (int i = length - 1; i > 0; --i) {
      byte c = lineBuffer[i];
      if (c == ',') {
	length = i;
	break;
      } else if (c >= '0' && c <= '9') {
	val += (c & 15) * scale;
	scale *= 10;
      }
    }
    int len = data.length;
    int idx = 0;
    int pos = 0;
    // Walks the names already stored. An entry of a different length is skipped by its prefix; a
    // partial match jumps past the rest of that entry.
    while (pos < len && idx < imageCount) {
      if (length == data[pos]) {
	int off = 0;
	int off2 = pos + 1;
	while (off < length) {
	  if (lineBuffer[off] == data[off2]) {
	    ++off;
	    ++off2;
	  } else break;
	}
	if (off < length) {
	  ++idx;
	  pos = off2 + length - off;
	} else break;
      } else {
	++idx;
	pos += (1 + data[pos]);
      }
    }
    // No match: idx equals imageCount and pos sits just past the last name, so the new name is
    // appended there.
    if (idx >= imageCount) {
      data[pos] = (byte) length;
      ++pos;
      System.arraycopy(lineBuffer, 0, data, pos, length);
      ++imageCount;
    }
    return idx << 16 | val;
  }

  public final TvSkinImage getImage(int id) {
    if (id == 0 || tagCount <= 0) return null;
    int idx = id >> 16;
    if (images[idx] == null || images[idx].patches == null)
      return null;
    id &= 65535;
    // Id 65548 selects atlas 1, patch 12. A patch number above that atlas's count gives null.
    if (id > images[idx].patchCount)
      return null;
    else return images[idx].patches[id];
  }

  public final ColorScheme getEntry(int id) {
    return (entries != null && id > 0 && id < entries.length) ?
	entries[id] : null;
  }

  @Override
  protected final void onSection(int section) {
    switch(section) {
    case 5461081:
      if(sectionId <= tagCount)
	entries[sectionId] = new ColorScheme();
      break;
    }
  }

  @Override
  protected final void onValue(int section, int field, int value) {
    switch (section) {
    case 4672591:
      switch (field) {
      case 28:
	// In fallback mode the count comes from this field. Otherwise init already set it with
	// findSectionValue, and the field only sizes the array, with slot 0 unused.
	if (AppState.skinFallback)
	  tagCount = parseDecimal(value);
	entries = new ColorScheme[tagCount + 1];
	break;
      case 55:
	flags = (short) parseDecimal(value);
	break;
      }
      break;
    case 5461081:
      // Ids above tagCount are ignored; onSection created entries[sectionId] before its fields
      // arrive.
      if(sectionId <= tagCount) {
	switch (field) {
	case 1:
	  entries[sectionId].normalImageId = findOrAddString(value);
	  break;
	case 2:
	  entries[sectionId].pressedImageId = findOrAddString(value);
	  break;
	default:
	  entries[sectionId].parseAttribute(field, lineBuffer, value);
	  break;
	}
      }
      break;
    }
  }

  public final void scale(float scale) {
    int len = entries.length;
    for (int i = 0; i < len; ++i) {
      if (entries[i] != null) entries[i].scale(scale);
    }
  }

  public final void clean() {
    entries = null;
    if (images != null) {
      for (int i = 0; i < imageCount; ++i)
	if (images[i] != null) {
	  images[i].clean();
	  images[i] = null;
	}
      images = null;
    }
    flags = 0;
    loaded = false;
  }

  public final void init() {
    String item = ResourceCache.buildSkinPath(ResourceCache.dirs[22],
        !AppState.skinFallback);
    data = readResource(item, (byte) 0);
    // A missing description removes the SKT1 key from the app's default preferences file.
    if (data == null) {
    SharedPreferences prefs = appContext.getSharedPreferences
      (appContext.getPackageName() + "_preferences", 0);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove("SKT1");
    editor.commit();
    } else {
    // Reset because findOrAddString counts appended names from zero.
    imageCount = 0;
    ColorScheme.loadTypeface(false, null);
    if (!AppState.skinFallback)
      tagCount = findSectionValue(data, 5461081);
    // data is kept: the image names are read back from it below (it is dropped at the end).
    load(data, true);
    if (imageCount > 0) {
      images = new NinePatchLoader[imageCount];
      int idx = 0, off, len;
      String name;
      // the image names collected while parsing sit length-prefixed at the start of data
      for (int i = 0; i < imageCount; ++i) {
	len = data[idx];
	off = idx + 1;
	name = null;
	try {
	  // A name that fails to decode leaves its loader slot null, so getImage returns null for ids
	  // that point at it.
	  name = new String(data, off, len, "UTF-8");
	}
	catch (Exception e) {
	}
	idx = off + len;
	if (name != null) {
	  images[i] = new NinePatchLoader();
	  images[i].loadFile(name);
	}
      }
      if (ImeSettings.nightMode) {
	// Releases the shared night-mode pixel buffer that the loaders reused one after another.
	NinePatchLoader.nightPixels = null;
      }
    }
    // Loads the typeface a second time only when ColorScheme.hasTextKeys is set after parsing.
    if (ColorScheme.hasTextKeys) ColorScheme.loadTypeface(true, appContext);
    data = null;
    }
  }
}
