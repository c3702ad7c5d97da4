/*
 * Paints a themed highlight for keyboard 0xd and the bar background for keyboard 0xc, both taken
 * from ThemeRenderer.barBitmap and shifted up by getTopOffset. For 0xd, drawExtra relies on state
 * set by onInit, which finds keys with a hint code or text reaching into the left quarter of the
 * screen. onInit stores the union of those keys' bounds in highlightRect, keeps the image id of
 * the last such key, and derives highlightColor from the skin. drawExtra then paints that region,
 * and getDrawBounds returns the rectangle.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.ColorScheme;
import com.baidu.ThemeRenderer;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;

public final class CandidateHighlightLayer extends KeymapTouchHandler {
    public CandidateHighlightLayer(byte keyboardId) {
        super(keyboardId);
    }

    private int highlightId;
    private int highlightColor;
    private Rect highlightRect;

    /**
     * Height above the keyboard covered by the candidate area and its configured insets; it stays
     * 0 unless a skin flag is set or skinMode is 1 or 2. For example, a layoutKind 2 area 40 px
     * tall, plus padding[1] of 4 and bounds[1] and bounds[3] of 2 each with kind 2, gives 48.
     */
    private final int getTopOffset() {
        int offset = 0;

        if (AppState.skinFlag > 0 || ThemeRenderer.skinMode == 0x2 || ThemeRenderer.skinMode == 1) {
            if ((null != candidateData) &&
                (candidateData.layoutKind == 0x2 || candidateData.layoutKind == 0x4)) {
                offset += candidateData.bounds.height();
            }

            if (candidateConfig != null && candidateConfig.kind > 1) {
                offset += candidateConfig.padding[1] +
                          candidateConfig.bounds[1] + candidateConfig.bounds[3];
            }
        }
        return offset;
    }

    @Override
    protected final void onInit() {
        if (ThemeRenderer.skinMode == 0 && AppState.skinFlag == 0) {
            ThemeRenderer.instances[keyboardId].renderBar(ThemeRenderer.skinMode);
        }

        switch (keyboardId) {
            case 0xd:
                if (keys != null) {
                    int bgId = 0;
                    highlightId = 0;
                    highlightColor = 0;
                    // Left quarter of the screen at full height: a 1920 px wide screen gives x
                    // from 0 to 480.
                    Rect maxRect = new Rect(0, 0, AppState.screenWidth >> 2, AppState.screenHeight);
                    Rect tmpRect = new Rect();

                    // Keys are numbered 1 to keyCount. Each match overwrites highlightId, and also
                    // bgId when the key has sub-images, so the last match wins.
                    for (int i = 1; i <= keyCount; i++) {
                        if (keys[i] != null) {
                            if (keys[i].hintCode != 0 || keys[i].hasText) {
                                if (Rect.intersects(maxRect, keys[i].bounds)) {
                                    highlightId = keys[i].imageId;
                                    if (keys[i].subImageIds != null) {
                                        bgId = keys[i].subImageIds[0];
                                    }

                                    // Rect.union sets an empty rectangle to its argument, so the
                                    // first match starts the region and later matches grow it.
                                    tmpRect.union(keys[i].bounds);
                                }
                            }
                        }
                    }

                    // Copied because tmpRect is reused below for the bitmap size.
                    highlightRect = new Rect(tmpRect);

                    if (bgId > 0) {
                        ColorScheme scheme = ThemeRenderer.skinLoader.getEntry(bgId);
                        if (scheme != null) {
                            if (AppState.whiteHighlight) {
                                highlightColor = 0xFFFFFFFF;
                            } else {
                                if (scheme.normalImageId == 0) {
                                    highlightColor = scheme.layerColor;
                                } else {
                                    // Otherwise the color comes from
                                    // ThemeRenderer.averageEdgeColor over the whole normal image.
                                    Bitmap bm = ThemeRenderer.skinLoader.getImage(scheme.normalImageId).image;
                                    tmpRect.set(0, 0, bm.getWidth(), bm.getHeight());
                                    highlightColor = ThemeRenderer.averageEdgeColor(bm, tmpRect);
                                }
                            }

                            if (ImeSettings.nightMode) {
                                highlightColor = ColorScheme.darken(highlightColor);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final int drawExtra(Canvas canvas, Paint paint, Rect bounds, boolean isInput) {
        int ret = 0;

        switch (keyboardId) {
            case 0xc:
                if (ThemeRenderer.barBitmap != null && !ThemeRenderer.barBitmap.isRecycled()) {
                    int offset = getTopOffset();
                    Rect rect = keyboardLayout.bounds;
                    canvas.save();
                    // The draw position below puts bitmap row offset at the top of the layout
                    // bounds, moved down by the vertical offset.
                    canvas.clipRect(rect.left, rect.top + AppState.verticalOffset, rect.right, rect.bottom + AppState.verticalOffset);
                    canvas.drawBitmap(ThemeRenderer.barBitmap, 0, rect.top + AppState.verticalOffset - offset, paint);
                    canvas.restore();
                }
                break;

            case 0xd:
                if (highlightId != 0) {
                    canvas.save();
                    canvas.clipRect(bounds);

                    ColorScheme scheme = ThemeRenderer.skinLoader.getEntry(highlightId);
                    if (scheme != null) {
                        if (ThemeRenderer.barBitmap != null && !ThemeRenderer.barBitmap.isRecycled()) {
                            int offset = getTopOffset();
                            // Puts bitmap row highlightRect.top + offset at bounds.top; for
                            // example, bounds.top 300, highlightRect.top 100 and offset 48 draw
                            // the bitmap at y 152.
                            canvas.drawBitmap(ThemeRenderer.barBitmap, 0, bounds.top - highlightRect.top - offset, null);
                        }

                        if (ThemeRenderer.skinMode > 1 && ThemeRenderer.themeImage.hasFlag(1048576)) {
                            ThemeRenderer.drawKeyBackground(canvas, paint, bounds, scheme, isInput);
                            // This overwrites the color from onInit for later calls too: it
                            // becomes 0, or with the second flag the key text color, using the
                            // pressed variant when isInput.
                            highlightColor = 0;
                            if (ThemeRenderer.themeImage.hasFlag(2097152)) {
                                highlightColor = isInput ? ThemeRenderer.themeImage.pressedKeyTextColor : ThemeRenderer.themeImage.keyTextColor;
                            }
                        } else {
                            byte mode = (ThemeRenderer.skinMode == 0) ? (byte) 0 : (byte) 1;
                            scheme.draw(canvas, paint, bounds, isInput, mode);
                        }
                    }

                    canvas.restore();
                    paint.setColor(highlightColor);
                    break;
                }
                // Keyboard 0xd with no highlighted key returns 0 without drawing; other keyboards
                // return highlightColor.
                return ret;

            default:
                break;
        }

        ret = highlightColor;
        return ret;
    }

    @Override
    public final Rect getDrawBounds() {
        return keyboardId == 0xd ? highlightRect : null;
    }


}
