/*
 * Holds the position, size and style ids of a candidate list, built either from the current theme
 * or from screen state. The constructor seeds every new instance from
 * ThemeRenderer.current.listLayout when one exists. createFrom then overrides the style ids from
 * the keyboard config and derives sizes from AppState. parseField fills single fields from encoded
 * theme records, and scale converts the pixel values to a new size.
 */
package com.baidu;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;

import java.io.UnsupportedEncodingException;

public final class CandidateLayout extends BaseConfig {
	public int[] padding = new int[2];
	public int[] margin = new int[2];
	public short styleA, styleB, styleC;
	public short extraFlags;
	public byte kind;
	public int columns = 0;
	public int rows = 0;
	public String[] title = null;
	public String[] subtitle = null;
	public int version = 0;
	public int[] bounds = new int[4];

	public CandidateLayout() {
		if (ThemeRenderer.current != null) {
			CandidateLayout base = ThemeRenderer.current.listLayout;
			if (base != null) {
				styleA = base.styleA;
				styleB = base.styleB;
				styleC = base.styleC;
				// The int arrays are copied element by element, so a later scale() on this
				// instance leaves the base layout's arrays unchanged.
				if (base.padding != null) {
					padding[0] = base.padding[0];
					padding[1] = base.padding[1];
				}
				if (base.margin != null) {
					margin[0] = base.margin[0];
					margin[1] = base.margin[1];
				}
				// Unlike the int arrays, the title and subtitle arrays are shared with the base,
				// not copied.
				title = base.title;
				subtitle = base.subtitle;
				columns = base.columns;
				rows = base.rows;
				version = base.version;
				if (base.bounds != null) {
					bounds[0] = base.bounds[0];
					bounds[1] = base.bounds[1];
					bounds[2] = base.bounds[2];
					bounds[3] = base.bounds[3];
				}
				kind = base.kind;
			}
		}
	}

	public static final CandidateLayout createFrom(CandidateData data) {
		CandidateLayout layout = new CandidateLayout();
		if (data != null && data.keyboard != null) {
			ItemInfo style = data.keyboard.getConfig();
			if (style != null) {
				layout.styleA = style.backgroundSchemeId;
				layout.styleB = style.itemSchemeId;
				layout.styleC = style.firstBackSchemeId;
				layout.extraFlags = style.textSchemeId; // the labels in the bar's text scheme
			}
		}
		// Top and bottom bounds both equal the candidate gap.
		layout.bounds[1] = AppState.candGap;
		layout.bounds[3] = layout.bounds[1];

		float candSize = ImeSettings.candSize * AppState.scale;

		if (AppState.smallScreen) {
			layout.columns = 5;
		} else {
			layout.columns = 8;
		}
		// Each column gets an equal share of the screen width; for example, 1920 px over 8 columns
		// gives 240.
		layout.padding[0] = AppState.screenWidth / layout.columns;
		// The row height is the scaled candidate size plus the gap; for example, 20 * 1.5 + 10
		// gives 40.
		layout.padding[1] = (int)candSize + AppState.candGap;
		// Portrait gives kind 2; landscape gives 3.
		layout.kind = AppState.isPortrait ?
				(byte)2 :
					(byte)3;
		return layout;
	}

	/**
	 * Horizontal values (margin[0], padding[0], bounds[0], bounds[2]) use hScale, and vertical
	 * ones use vScale. Each compound assignment truncates back to int, so 25 * 0.5 stores 12.
	 * xOffset is added to margin[0] only, after scaling.
	 */
	public final void scale(float hScale, float vScale, int xOffset) {
		margin[0] *= hScale;
		margin[0] += xOffset;
		margin[1] *= vScale;
		padding[0] *= hScale;
		padding[1] *= vScale;
		bounds[0] *= hScale;
		bounds[1] *= vScale;
		bounds[2] *= hScale;
		bounds[3] *= vScale;
	}

	/**
	 * The category code picks the field to set, and unknown codes are ignored. A field whose
	 * category never appears keeps the value it was given at construction.
	 */
	public final void parseField(int category, byte[] info, int length) {
		String temp;
		int style;
		switch (category) {
			case 4:
				style = parseInt(info, length);
				kind = (byte)style;
				// A parsed kind of 3 is stored as 2, so parsed layouts never keep 3, though
				// createFrom sets 3 in landscape.
				if (kind == 3) {
					kind = 2;
				}
				break;
			case 6: style = parseInt(info, length);
					styleA = (short)style; break;
			case 7: style = parseInt(info, length);
					styleC = (short)style; break;
			case 52: style = parseInt(info, length);
					styleB = (short)style; break;
			case 10:
				padding = parseIntArray(info, length, 2);
				break;
			case 11:
				margin = parseIntArray(info, length, 2);
				break;
			case 15:
				rows = parseInt(info, length);
				break;
			case 14:
				columns = parseInt(info, length);
				break;
			case 56:
				version = parseInt(info, length);
				break;
			case 13:
				// temp starts empty, so a failed decode passes an empty string to splitList.
				temp = "";
				try {
					temp = new String(info, 0, length, "utf-8");
				} catch (UnsupportedEncodingException e) {}
				title = splitList(temp);
				break;
			case 46:
				temp = "";
				try {
					temp = new String(info, 0, length, "utf-8");
				} catch (UnsupportedEncodingException e) {}
				subtitle = splitList(temp);
				break;
			case 94:
				style = parseInt(info, length);
				extraFlags = (short)style;
				break;
			case 42:
				bounds = parseIntArray(info, length, 4);
				break;
			default: ;
		}
	}

}
