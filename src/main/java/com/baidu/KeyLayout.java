/*
 * Holds one key's layout. Fields are filled one record at a time by readField, which parses each
 * record with helpers inherited from BaseConfig. init must then run, since the draw loops index
 * subOffsets directly and init allocates it when only sub-images were read. Drawing looks up
 * ColorScheme entries through ThemeRenderer.skinLoader and places sub-images with
 * computeSubBounds. getCodeByType, getTextByType and collectCodes read the parsed codes back by
 * type index.
 */
package com.baidu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.UnsupportedEncodingException;

import com.baidu.input.pub.AppState;

//按键布局信息的类
public final class KeyLayout extends BaseConfig
{
	private String textNormal;
	private String textShift;
	private String textAlt;
	private String textLongPress;
	private String textRaw;
	
	public int repeatDelay;
	public int subImageIds[];
	/**
	 * Flat (state index, value) pairs from field 45, read by findPairValue; null until that field
	 * is seen.
	 */
	private short codePairs[] = null;
	public String label;
	public int subOffsets[];
	public int altCode;
	public int hintCode;
	public int shiftCode;
	public int longPressCode;
	
	public int codeType;
	public int typeValue;
	public int actionCode;
	public int imageId;
	public int flags;
	
	/**
	 * Set from the bounds height by field 16 and by copyBounds; getHeight returns the smaller of
	 * this and the current bounds height.
	 */
	short height;
	
	public Rect bounds = new Rect();
	public Rect paddingRect = new Rect();
	
	public boolean hasText = false;
	/**
	 * Once field 26 has set paddingRect, a later field 16 no longer copies bounds into it.
	 */
	private boolean boundsSet = false;
	public boolean hasSubKeys = false;
	
	public KeyLayout(){
	}
	
	//解析以'_'和'|'分隔的数值对
	private final void parseCodePairs(byte buf[], int length)
	{
		// The array holds two slots per '_'. Each '_' or '|' stores the digits collected so far,
		// and other bytes are ignored: "3_65|4_66" gives [3, 65, 4, 66].
		byte pairs = 0;
		for(int i = 0; i < length; i++){
			if(buf[i] == '_')
				++pairs;
		}
		
		codePairs = new short[pairs << 1];
		
		pairs = 0;
		short value = 0;
		for(int i = 0; i < length; i++){
			if((buf[i] >= '0') && (buf[i] <= '9')){
				// value*8 + value*2 is value*10, and for '0' to '9' (0x30 to 0x39) the low nibble
				// is the digit.
				value = (short)(((value << 3) + (value << 1)) + (buf[i] & 0xf));
			}
			else if(buf[i] == '_'){
				codePairs[pairs++] = value;
				value = 0;
			}
			else if(buf[i] == '|'){
				codePairs[pairs++] =  value;
				value = 0;
			}
		}
		
		// The last number has no terminator, so it is stored here; a trailing 0 leaves the slot at
		// its default, which is the same value.
		if(value > 0)
			codePairs[pairs] = value;
	}
	
	public final void readField(int fieldType, byte buf[], int length)
	{
		// Several record types share a target (17/68, 22/66), and unknown types are ignored.
		switch(fieldType){
		case 17:
		case 68:{
			hintCode = parseKeyCode(buf, length);
			
			// For a text key the raw text is kept, and a per-type offset of 0 to 4 is added so that
			// each type gets its own code.
			if(hintCode == CODE_TEXT || hintCode == CODE_TEXT_WIDE){
				try{
					hintCode += 0;
					textNormal = new String(buf, 0, length, "UTF-8");
				}catch(UnsupportedEncodingException ex){
				}
			}
			
			// hasText is set for these four records even when the code is not a text code; init
			// uses it to decide whether padding is kept.
			hasText = true;
			break;
		}
		case 9:{
			typeValue = parseKeyCode(buf, length);
			if(typeValue == CODE_TEXT || typeValue == CODE_TEXT_WIDE){
				try{
					// Each text offset equals the type index that getCodeByType and getTextByType
					// use for the field: hint 0, shift 1, this one 2 (their default), long press
					// 3, alt 4.
					typeValue += 2;
					textRaw = new String(buf, 0, length, "UTF-8");
				}catch(UnsupportedEncodingException ex){
				}
			}
			break;
		}
		case 22:
		case 66:{
			actionCode = parseKeyCode(buf, length);
			break;
		}
		case 6:{//图片id号
			imageId = parseNumber(buf, length);
			break;
		}
		case 7:{
			subImageIds = parseIntArray(buf, length, 5);
			break;
		}
		case 21:{
			repeatDelay = parseKeyCode(buf, length);
			break;
		}
		case 19:{
			shiftCode = parseKeyCode(buf, length);
			
			if(shiftCode == CODE_TEXT || shiftCode == CODE_TEXT_WIDE){
				try{
					shiftCode += 1;
					textShift = new String(buf, 0, length, "UTF-8");
				}catch(UnsupportedEncodingException ex){
				}
			}
			
			hasText = true;
			break;
		}
		case 18:{
			altCode = parseKeyCode(buf, length);
			
			if(altCode == CODE_TEXT || altCode == CODE_TEXT_WIDE){
				try{
					altCode += 4;
					textAlt = new String(buf, 0, length, "UTF-8");
				}catch(Exception ex){
				}
			}
			
			hasText = true;
			break;
		}
		case 20:{
			longPressCode = parseKeyCode(buf, length);
			
			if(longPressCode == CODE_TEXT || longPressCode == CODE_TEXT_WIDE){
				try{
					longPressCode += 3;
					textLongPress = new String(buf, 0, length, "UTF-8");
				}catch(UnsupportedEncodingException ex){
				}
			}
			
			hasText = true;
			break;
		}
		// For example, parsed values [10, 20, 30, 40] give left 10, top 20, right 40, bottom 60,
		// and height 40.
		case 16:{//按键区域：x, y, 宽, 高
			int pos[] = parseIntArray(buf, length, 4);
			bounds.left = pos[0];
			bounds.top = pos[1];
			bounds.right = pos[0] + pos[2];
			bounds.bottom = pos[1] + pos[3];
			
			// Field 26 overwrites paddingRect whenever it is read, so its padding wins in either
			// record order.
			if(!boundsSet)
				paddingRect.set(bounds);
			
			height = (short)bounds.height();
			
			break;
		}
		case 26:{
			boundsSet = true;

			int pos[] = parseIntArray(buf, length, 4);
			paddingRect.left = pos[0];
			paddingRect.top = pos[1];
			paddingRect.right = pos[0] + pos[2];
			paddingRect.bottom = pos[1] + pos[3];
			
			break;
		}
		case 24:{
			subOffsets = parseIntArray(buf, length, 5);
			break;
		}
		case 45:{
			parseCodePairs(buf, length);
			// parseCodePairs always assigns a new array, so this is true once field 45 has been
			// read.
			hasSubKeys = (codePairs == null) ? false : true;
			break;
		}
		case 67:{
			codeType = parseKeyCode(buf, length);
			break;
		}
		case 93:{
			// The label is decoded with the platform default charset, and actionCode is replaced
			// by a fixed value.
			label = new String(buf, 0, length);
			actionCode = 983162;
		}
		default:
		}
	}
	
	//绘制副键
	public final void drawSubKeys(Canvas canvas, Paint paint, Rect rect, int xOffset, byte skinMode, int color)
	{
		ColorScheme info = null;
		
		// A key 80 high gives 20; a slot whose vertical offset is larger than this in magnitude is
		// drawn untinted in mode 3.
		int quarterHeight = bounds.height() >> 2;
		
		if(subImageIds != null){
			// At most five sub-images; a 0 id ends the list. A missing entry, or a rect with no
			// width, skips just that image. The caller's rect is overwritten each time.
			for(int i = 0; i < 5; i++){
				if(subImageIds[i] == 0)
					break;
				
				info = ThemeRenderer.skinLoader.getEntry(subImageIds[i]);
				if(info == null)
					continue;
				
				computeSubBounds(rect, false, info, subOffsets[i]);
				if(rect.width() <= 0)
					continue;
				
				rect.left += xOffset;
				rect.right += xOffset;
				
				boolean superKey = false;
				// In skin mode 3 sub-images are tinted with color unless their slot's vertical
				// offset is large. For example, height 80 with slot dy -25 gives 25 > 20, so a
				// plain draw.
				if(skinMode == 3){
					superKey = true;
					if(subOffsets != null && subOffsets[i] > 0 &&
							subOffsets[i] <= ThemeRenderer.slotCount && Math.abs(ThemeRenderer.slotPositions[(subOffsets[i] << 1) + 1]) > quarterHeight)
						superKey = false;
				}
				
				if(superKey){
					info.drawTinted(canvas, color, rect);
				}else{
					paint.setAlpha(255);
					info.draw(canvas, paint, rect, false, (byte)0);
				}
			}
		}
	}
	
	//绘制按键
	public final void drawKey(Canvas canvas, Paint paint, boolean pressed, int xOffset, Rect rect, boolean onPressNeeded, boolean isNativeKey)
	{
		ColorScheme info;
		
		// A native key takes the panel's focus style instead of this key's imageId, and is never
		// drawn in its pressed state.
		if(isNativeKey)
			info = ThemeRenderer.skinLoader.getEntry(ThemeRenderer.current.panel.keyFocusStyleId);
		else
			info = ThemeRenderer.skinLoader.getEntry(imageId);
		
		if(info != null){
			rect.set(bounds);
			rect.left += xOffset;
			rect.right += xOffset;
			
			if(isNativeKey)
				info.draw(canvas, paint, rect, false, !pressed && ThemeRenderer.skinMode != 0 ? (byte)1 : (byte)0);
			else
				info.draw(canvas, paint, rect, pressed, !pressed && ThemeRenderer.skinMode != 0 ? (byte)1 : (byte)0);
		}
		
		// Sub-images are drawn only when onPressNeeded is false, with their pressed images when
		// the key is pressed.
		if(!onPressNeeded){
			if(subImageIds != null){
				for(int i = 0; i < 5; i++){
					if(subImageIds[i] == 0)
						break;
					
					info = ThemeRenderer.skinLoader.getEntry(subImageIds[i]);
					if(info == null)
						continue;
					
					computeSubBounds(rect, pressed, info, subOffsets[i]);
					if(rect.width() <= 0)
						continue;
					
					rect.left += xOffset;
					rect.right += xOffset;
					
					paint.setAlpha(255);
					info.draw(canvas, paint, rect, pressed, ThemeRenderer.skinMode == 0 ? (byte)2 : (byte)3);
				}
			}
		}
	}
	
	//副键区域
	public final void computeSubBounds(Rect rect, boolean pressed, ColorScheme info, int position)
	{
		if(subImageIds == null) return;
		
		TvSkinImage image;
		int[] size = null;
		
		// With no normal image, the size is width 1 by info.size; otherwise it is the pressed or
		// normal image's scaled size. A missing image leaves an empty rect, which the draw loops
		// skip by its width.
		if(info.normalImageId == 0)
			size = new int[] {1, info.size};
		else
		{
			if(pressed)
				image = ThemeRenderer.skinLoader.getImage(info.pressedImageId);
			else
				image = ThemeRenderer.skinLoader.getImage(info.normalImageId);
			
			if(image == null){
				rect.set(0, 0, 0, 0);
				return;
			}
			
			size = image.getScaledSize();
		}
		
		// The sub-image is centered on the key. For example, center (50, 40) and size 20x10 give
		// left 40, top 35, then right 60, bottom 45.
		rect.left = bounds.centerX() - (size[0] >> 1);
		rect.top = bounds.centerY() - (size[1] >> 1);
		
		// Positions 1 to slotCount add the x, y pair stored at slotPositions[2p] and [2p+1]; 0 or
		// out of range keeps the image centered.
		if ((position > 0) && (position <= ThemeRenderer.slotCount))
		{
			rect.left += ThemeRenderer.slotPositions[(position << 1)];
			rect.top += ThemeRenderer.slotPositions[(position << 1) + 1];
		}
		
		rect.right = rect.left + size[0];
		rect.bottom = rect.top + size[1];
	}

	/**
	 * Copies only bounds and height; paddingRect is left as it was.
	 */
	public final void copyBounds(KeyLayout source)
	{
		bounds.set(source.bounds);
		height = source.height;
	}
	
	public final short findPairValue()
	{
		// Returns the value of the first pair whose state index is under 53 and whose
		// AppState.stateFlags entry is true, else 0. With [3, 65, 4, 66] and only flag 4 set, the
		// result is 66. codePairs must be non-null, so field 45 must have been read.
		short value = 0;
		
		int length = codePairs.length;
		if(length == 2){
			// codePairs[0] must be below 53 to index keyFlags. In the loop each codePairs[i] is
			// bounds-checked before it is used as the index.
			if((codePairs[0] < 53) && (AppState.stateFlags[codePairs[0]]))
				value = codePairs[1];
		}else{
			for(int i = 0; i < length; i += 2){
				if(codePairs[i] < 53){
					if(AppState.stateFlags[codePairs[i]]){
						value = codePairs[i + 1];
						break;
					}
				}
			}
		}
		
		return value;
	}
	
	public final int getHeight()
	{
		if(height < bounds.height())
			return (int)height;
		else
			return bounds.height();
	}
	
	//初始化
	public final void init(boolean onSky)
	{
		if((subImageIds != null) && (subOffsets == null))
			subOffsets = new int[5];
		
		// A key with no type value and no text field gets an empty padding rect.
		if(typeValue == 0 && !hasText){
			paddingRect.set(0, 0, 0, 0);
		}
	}
	
	public final int getCodeByType(byte type)
	{
		// Type 5 is an alias of 0; type 2 and any unlisted value return typeValue.
		switch(type){
		case 0:
		case 5:
			return hintCode;
		case 1:
			return shiftCode;
		case 4:
			return altCode;
		case 3:
			return longPressCode;
		case 6:
			return actionCode;
		case 7:
			return codeType;
		}
		
		return typeValue;
	}
	
	//收集前五种编码：0-4位数字，5-9位小写字母，10-14位其他字符，15-18位计数
	public final char[] collectCodes(boolean close)
	{
		final int capacity = 15;
		
		// 20 chars in all, where slot 19 is never written. Slot 15 counts every code stored, and
		// slots 16 to 18 count each group.
		char[] codes = new char[capacity + 5];
		int code;
		
		// Only types 0 to 4 are examined: hint, shift, typeValue, long press and alt.
		for(byte type = 0; type < 5; type++){
			code = getCodeByType(type);
			// Codes of 0, or with any of bits 16 to 19 set, are not collected.
			if((code == 0) || ((code & 0xf0000) != 0))
				continue;
			
			if((code >= '0') && (code <= '9')){
				for(int i = 0; i < 5; i++){
					// A code already in its group stops the search, so duplicates are not stored
					// or counted twice.
					if(codes[i] == 0){
						codes[i] = (char)code;
						codes[capacity]++;
						codes[capacity + 1]++;
						break;
					}else if(codes[i] == code)
						break;
				}
			}else if((code >= 'a') && (code <= 'z')){
				// Lowercase letters are collected only when close is true; uppercase A to Z never
				// are.
				if(close){
					for(int i = 5; i < 10; i++){
						if(codes[i] == 0){
							codes[i] = (char)code;
							codes[capacity + 2]++;
							codes[capacity]++;
							break;
						}else if(codes[i] == code)
							break;
					}
				}
			}else if((code < 'A') || (code > 'Z')){
				for(int i = 10; i < capacity; i++){
					if(codes[i] == 0){
						codes[i] = (char)code;
						codes[capacity]++;
						codes[capacity + 3]++;
						break;
					}else if(codes[i] == code)
						break;
				}
			}
		}
		
		return codes;
	}
	
	public final String getTextByType(int type)
	{
		String result;
		
		switch(type){
		case 0:
			result = textNormal;
			break;
		case 1:
			result = textShift;
			break;
		case 4:
			result = textAlt;
			break;
		case 3:
			result = textLongPress;
			break;
		// Covers type 2 and every unlisted type.
		default:
			result = textRaw;
		}
		
		return result;
	}
}
