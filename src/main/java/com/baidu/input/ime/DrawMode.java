/*
 * Stroke modes for TrailBrush; BLESS maps points through offset and scale.
 */
package com.baidu.input.ime;

/**
 * 画笔绘制模式
 */
public enum DrawMode {
	NORMAL, BLESS
}
