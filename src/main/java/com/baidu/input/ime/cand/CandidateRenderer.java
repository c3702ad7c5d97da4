/*
 * Lays out and paints a candidate bar: a row of candidate words that scroll page by page, plus a
 * configured set of function items placed by anchor codes. A subclass's fillCandidates calls
 * layoutItem once per word, which packs five ints per placed word into layoutData and counts
 * candidateCount. draw then paints the background, drawExtra, the function items, and either the
 * cached row bitmap or two pages sliding side by side. Animation state, the scroll offset, the
 * shared bitmaps and the bound service objects are static, so all instances share them.
 * bindService must run first and setContext before init, because init reads imeContext and the
 * theme schemes and sizes scrollBitmap, which draw and dragBy paint into.
 */
package com.baidu.input.ime.cand;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.baidu.BinaryEntry;
import com.baidu.CandidateData;
import com.baidu.ColorScheme;
import com.baidu.ThemeRenderer;
import com.baidu.TvSkinImage;
import com.baidu.input.ime.InputHandler;
import com.baidu.input.ime.ImeInputSession;
import com.baidu.input.ime.ImeKeyState;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.PlayerState;
import com.baidu.input.ime.PopupController;
import com.baidu.input.ime.editor.MenuDialogLayout;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.CoreString;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.R;

import java.io.IOException;

/**
 * Subclasses supply fillCandidates, drawExtra and the touch entry points. The inherited methods
 * keep selectedIndex, hoverIndex, pressedIndex and pendingAction, and the renderer signals its
 * outcome through them.
 */
public abstract class CandidateRenderer {
    protected static ImeService service;
    protected static InputHandler host;
    /**
     * Incremented each time setNotiAni enters the shown state; resetNoti and resetAnimation put it
     * back to zero.
     */
    private static int notiCounter;
    /**
     * Equals 1 while setNotiAni has the notification in its shown state. In that state pickSegment
     * reports -2 and drawItems hides the settings tip.
     */
    private static byte notiState;
    /**
     * Sized in init to the lock item's rectangle and recreated only when that size changes. Being
     * static, it is shared by every renderer.
     */
    public static Bitmap lockBitmap;
    private static Canvas lockCanvas;
    /**
     * Off-screen copy of the candidate row, sized to candRect. draw blits it instead of repainting
     * the words unless needRedraw is set, and during a slide it is the page that moves.
     */
    private static Bitmap scrollBitmap;
    private static Canvas scrollCanvas;
    /**
     * Copied into animState by init only when AppState.keepAnimation is set, and cleared either
     * way.
     */
    public static int pendingAnimState;
    /**
     * 0 is idle. -2, -1, 1 and 2 are timed slides started by startScroll. 6 follows a leftward
     * drag and 5 a rightward one, both moved by dragBy. setNotiAni sets 7 or 8.
     */
    public static int animState;
    /**
     * Horizontal pixel offset of scrollBitmap from candRect.left. It is positive when the bitmap
     * has moved right and negative when it has moved left.
     */
    private static int scrollOffset;
    /**
     * Countdown of stepAnimation calls. setNotiAni sets it to 9, and when it reaches zero the
     * animation state is cleared.
     */
    private static byte notiFrames;
    /**
     * Set to 1 while a timed slide from startScroll is under way. stepAnimation clears it once the
     * duration in animTimes[3] has elapsed.
     */
    private static int animRunning;
    /**
     * Set when the pointer hint is painted. stepAnimation clears it and still reports running for
     * that call, which yields one more frame.
     */
    private static byte hintShown;
    /**
     * Index into hintFrames. draw advances it at most once per 95 ms and wraps it to 0 at the end
     * of the table.
     */
    private static byte hintFrame;
    /**
     * Value 1 suppresses the page drawn to the left of the sliding bitmap (states -2, 1 and 5).
     * Value 2 suppresses the page to its right (states -1, 2 and 6). finishDrag and stepAnimation
     * also branch on it.
     */
    public static byte slideDir;
    public static boolean lockReady;
    public static boolean needRedraw;
    /**
     * Segment bounds relative to lockRect.left. pickSegment hit-tests against them and
     * showSegmentHint turns one into screen coordinates.
     */
    public static Rect[] segmentRects;
    private static Bitmap arrowBitmap;
    /**
     * The arrow bitmap rotated by 180 degrees and reduced to its alpha channel. init builds it
     * once, the first time arrowBitmap is obtained.
     */
    private static Bitmap arrowMask;
    protected static int extraState;
    public static Bitmap badgeImage;
    private static Bitmap badgeImageAlt;
    public static Bitmap newBadgeImage;
    public static boolean keyPressed;
    public static boolean candidatePressed;
    protected static ImeInputSession textState;
    protected static PlayerState controller;
    /**
     * Number of pointer copies drawn on each hint frame: two frames show one copy, three show two
     * overlapping copies and two show none, then the cycle repeats.
     */
    private static final byte[] hintFrames = {1, 1, 2, 2, 2, 0, 0};
    /**
     * Slot 0 is when the hint frame last advanced. Slot 1 is read by finishDrag as the time
     * reference for a quick release. Slot 2 is the start of a timed slide and slot 3 its duration
     * in ms.
     */
    protected static long[] animTimes = new long[4];
    /**
     * Indexed 1..totalItems to match the layout entry numbers. init allocates totalItems + 1 slots
     * and leaves slot 0 unused.
     */
    private Rect[] itemRects;
    public boolean hasSidePanel;
    private int popupIndex;
    private int settingsIndex;
    /**
     * Item under the finger at pressItem. releaseItem compares it with hoverIndex to see whether
     * the finger stayed on the same item.
     */
    private short downIndex;
    private int lockColor;
    private int lockTextColor;
    public boolean lockEnabled;
    public boolean exitVisible;
    protected int exitIndex;
    protected short lockIndex;
    /**
     * Index into segmentRects of the pressed segment. It is -1 for none and -2 while the
     * notification is shown.
     */
    protected int pressedIndex;
    private int backspaceIndex;
    private boolean darkMode;
    protected boolean highlightFlag;
    protected boolean touchHeld;
    /**
     * Index of the highlighted candidate, or -1 for none. handleKey moves it and selectAt sets it
     * from a touch.
     */
    public short selectedIndex;
    private short confirmedIndex;
    /**
     * Counts the words placed by layoutItem in the current page, so it is also the number of
     * five-int records in layoutData that drawCandidates walks.
     */
    public int candidateCount;
    public boolean noPrevPage;
    public boolean noNextPage;
    /** x of the last touch down */
    protected int lastWidth;
    public CandidateData imeContext;
    private ColorScheme itemBackground;
    protected short textSize;
    protected short itemPadding;
    protected int selTextColor;
    protected int selBgColor;
    protected int fixedColor;
    protected short iconWidth;
    public boolean selectRequested;
    protected byte pendingAction;
    public boolean showIndices;
    private byte ellipsisWidth;
    private int totalItems;
    /**
     * Parallel to itemRects. drawItems refreshes it on every paint from each entry's mode, and
     * hitTestItem and isItemActive read it.
     */
    private boolean[] itemVisible;
    public short hoverIndex;
    private Rect tipRect;
    private boolean showTip;
    private Bitmap tutorialImage;
    /**
     * 0 after buildCandidates, 1 asks draw for the animated pointer hint, 2 is set when a
     * shrink-to-fit word is painted, and 3 makes draw paint a pointer above sideRect.
     */
    public byte drawState;
    protected int normalTextColor;
    public int accentColor;
    protected int fixedTextColor;
    public ColorScheme backgroundImage;
    public Rect lockRect = new Rect();
    public boolean pendingLayout = false;
    protected Paint paint = new Paint();
    private Paint textPaint = new Paint();
    protected Rect candRect;
    public Rect viewRect;
    protected Rect sideRect;
    /**
     * Seventeen slots while layoutData holds sixteen records, so drawCandidates can read the slot
     * just past the last placed word.
     */
    public CoreString[] candidates;
    // five ints per candidate: left, right, text width, draw style, text offset
    protected int[] layoutData;
    protected boolean layoutReady;
    public Rect tempRect;

    /**
     * Text labels are drawn centred on their x, which drawLabel relies on. The static lock and
     * redraw flags are reset whenever a renderer is built.
     */
    public CandidateRenderer() {
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.candRect = new Rect();
        this.viewRect = new Rect();
        this.sideRect = new Rect();
        this.candidates = new CoreString[17];
        this.layoutData = new int[80];
        this.layoutReady = true;
        lockReady = false;
        needRedraw = false;
        this.tempRect = new Rect();
    }

    /**
     * Paints every configured function item except the lock item. It recomputes visibility and
     * exitVisible on each pass, and as side effects it sets tipRect, showTip and sideRect from the
     * settings and backspaceIndex items.
     */
    private final void drawItems(Canvas canvas) {
        this.exitVisible = false;
        this.paint.setTextAlign(Paint.Align.CENTER);
        for (int index = 1; index <= this.totalItems; index++) {
            BinaryEntry entry = this.imeContext.layout.getEntry(index);
            if (entry != null) {
                // exitVisible is cleared at the top and set only if an entry with this key is met,
                // so getExitRect returns null on a pass where none is found.
                if (entry.key == 983048) {
                    this.exitVisible = true;
                }
                this.itemVisible[index] = entry.isEnabledForMode();
                // An entry with indices may be replaced by the alternate whose number
                // pickActiveValue returns, if that number is in 1..alternateCount. Visibility has
                // already been taken from the original entry.
                if (entry.hasIndices) {
                    short alternate = entry.pickActiveValue();
                    if (alternate > 0 && alternate <= this.imeContext.layout.getConfig().alternateCount) {
                        entry = this.imeContext.layout.getAlternate(alternate);
                    }
                }
                if (this.itemVisible[index] && index != this.lockIndex) {
                    // This item is hidden once the page holds every candidate. For example, with
                    // candidateTotal 5 and candidateCount 5 it is not painted and is also excluded
                    // from hit tests.
                    if (entry.key == 983049 && this.candidateCount >= textState.candidateTotal) {
                        this.itemVisible[index] = false;
                    } else {
                        // Focus needs showPress plus hover or an open popup on the item. Pressed
                        // additionally needs keyPressed, so the focus style is used only when the
                        // item is focused but not pressed.
                        boolean focused = ImeSettings.showPress && (index == this.hoverIndex || index == this.popupIndex);
                        boolean appeared = isSpecialKey(entry.key);
                        boolean clicked = focused & keyPressed;
                        this.tempRect.set(this.itemRects[index]);
                        ColorScheme cs;
                        if (focused && !clicked) {
                            cs = ThemeRenderer.skinLoader.getEntry(ThemeRenderer.current.panel.candFocusStyleId);
                        } else {
                            cs = ThemeRenderer.skinLoader.getEntry(entry.position);
                        }
                        if (cs != null) {
                            // In dark mode the key background helper paints the item and entries
                            // with key 0 get no background. Otherwise the scheme paints itself,
                            // with mode 1 for an unpressed item under a nonzero skin mode.
                            if (this.darkMode) {
                                if (entry.key != 0) {
                                    ThemeRenderer.drawKeyBackground(canvas, this.paint, this.tempRect, cs, clicked);
                                }
                            } else {
                                cs.draw(canvas, this.paint, this.tempRect, clicked, !clicked && ThemeRenderer.skinMode != 0 ? (byte) 1 : (byte) 0);
                            }
                        }
                        ColorScheme symbol = ThemeRenderer.skinLoader.getEntry(entry.count);
                        if (symbol != null) {
                            this.paint.setAlpha(255);
                            if (this.darkMode) {
                                if (entry.key != 0) {
                                    if (clicked) {
                                        this.paint.setColor(ThemeRenderer.themeImage.pressedKeyTextColor);
                                    } else {
                                        this.paint.setColor(ThemeRenderer.themeImage.keyTextColor);
                                    }
                                    ThemeRenderer.drawKeyLabels(canvas, this.paint, this.tempRect, null, entry.key);
                                    if (index == this.settingsIndex) {
                                        // Moves the settings item's top down by half the space its
                                        // height leaves beyond the bar height. For example, height
                                        // 60 and bar height 40 give a shift of 10, and
                                        // tipRect.bottom later takes this shifted top.
                                        this.tempRect.top += (this.tempRect.height() - ThemeRenderer.getBarHeight()) >> 1;
                                    }
                                }
                            } else {
                                TvSkinImage img;
                                if (clicked) {
                                    img = ThemeRenderer.skinLoader.getImage(symbol.pressedImageId);
                                } else {
                                    img = ThemeRenderer.skinLoader.getImage(symbol.normalImageId);
                                }
                                if (img != null) {
                                    // Shrinks tempRect to the image's scaled size, centred in the
                                    // item. For example, an 80-wide item and a 40-wide image give
                                    // dx 20, so the image spans left+20 to left+60.
                                    int[] ss = img.getScaledSize();
                                    int dx = (this.tempRect.width() - ss[0]) >> 1;
                                    int dy = (this.tempRect.height() - ss[1]) >> 1;
                                    this.tempRect.left += dx;
                                    this.tempRect.top += dy;
                                    this.tempRect.right = this.tempRect.left + ss[0];
                                    this.tempRect.bottom = this.tempRect.top + ss[1];
                                    symbol.draw(canvas, this.paint, this.tempRect, clicked, ThemeRenderer.skinMode == 0 ? (byte) 2 : (byte) 3);
                                }
                            }
                            // Flag 42 turns off the settings tip and empties sideRect for this
                            // pass.
                            if (AppState.stateFlags[42]) {
                                this.showTip = false;
                                this.sideRect.set(0, 0, 0, 0);
                            } else if (index == this.settingsIndex) {
                                // The tip appears only while notiCounts[3] is positive, the
                                // notification is not shown and no animation runs. It spans from
                                // the item's centre to the screen's right edge and ends at the
                                // item's top.
                                if (AppState.notiCounts[3] > 0 && notiState != 1 && animState == 0) {
                                    if (this.tipRect == null) {
                                        this.tipRect = new Rect();
                                    }
                                    this.tipRect.left = this.tempRect.centerX();
                                    this.tipRect.top = 0;
                                    this.tipRect.right = AppState.screenWidth;
                                    this.tipRect.bottom = this.tempRect.top;
                                    this.showTip = true;
                                } else {
                                    this.showTip = false;
                                }
                            } else if (index == this.backspaceIndex) {
                                // sideRect takes this item's rectangle as drawn, which may already
                                // be shrunk to its image. draw places the drawState 3 pointer
                                // above it.
                                this.sideRect.set(this.tempRect);
                            }
                        }
                        drawLabel(entry, canvas, this.tempRect, appeared, focused, symbol);
                    }
                }
            }
        }
    }

    /**
     * Paints an entry's text centred in area. An active, unpressed entry gets a 2.5 px rounded
     * outline in a fixed highlight colour. The text colour is layerColor_bg2 when pressed, the
     * highlight colour when active and layerColor otherwise. Nothing is drawn without text, area
     * or scheme.
     */
    private final void drawLabel(BinaryEntry key, Canvas c, Rect area, boolean active, boolean pressed, ColorScheme color) {
        int highlightColor = -15695376;
        if (key != null && key.text != null && area != null && color != null) {
            if (active && !pressed) {
                RectF rect = new RectF(area);
                this.textPaint.setColor(-15695376);
                this.textPaint.setStyle(Paint.Style.STROKE);
                this.textPaint.setStrokeWidth(2.5F);
                c.drawRoundRect(rect, 10.0F, 10.0F, this.textPaint);
            }
            this.textPaint.setStyle(Paint.Style.FILL);
            int defaultColor = color.layerColor;
            int activeColor = !active ? defaultColor : highlightColor;
            int foregroundColor = pressed ? color.layerColor_bg2 : activeColor;
            short labelSize = color.size;
            this.textPaint.setTextSize(labelSize);
            this.textPaint.setColor(foregroundColor);
            String keyText = key.text;
            int center;
            // The tutorial key draws its image first, then a start or stop label. The pair is
            // centred together with padPx between them.
            if (key.key == 983119 && this.tutorialImage != null) {
                // The stop label replaces the start label unless PopupController.suppressed is
                // set.
                keyText = service.getResources().getString(R.string.str_startToturial);
                if (!PopupController.suppressed) {
                    keyText = service.getResources().getString(R.string.str_stopToturial);
                }
                int imageWidth = this.tutorialImage.getWidth();
                int imageHeight = this.tutorialImage.getHeight();
                int textWidth = (int) this.textPaint.measureText(keyText);
                // The image and text are centred as one block. For example, with an area 300 wide,
                // an image 40 wide, text 100 wide and padPx 10: imageLeft is 75, textLeft is 125,
                // and the text centre is area.left + 125 + 87 - 5.
                int imageLeft = (area.width() - imageWidth - textWidth - AppState.padPx) >> 1;
                int imageTop = area.centerY() - (imageHeight >> 1);
                c.drawBitmap(this.tutorialImage, area.left + imageLeft, imageTop, this.textPaint);
                int textLeft = imageWidth + AppState.padPx + imageLeft;
                center = textLeft + ((area.width() - textLeft) >> 1) + area.left - (AppState.padPx >> 1);
            } else {
                center = area.centerX();
            }
            Paint.FontMetrics fmMetrics = this.textPaint.getFontMetrics();
            int centerY = area.centerY();
            // Offsetting centerY by half the font box height minus its bottom centres the glyph
            // box vertically. For example, top -30 and bottom 8 put the baseline 11 px below
            // centerY.
            c.drawText(keyText, center,
                    (int) ((fmMetrics.bottom - fmMetrics.top) / 2.0F - fmMetrics.bottom) + centerY, this.textPaint);
        }
    }

    /**
     * Type 0 draws nothing. A negative type draws the alternate badge shifted right by half its
     * width and 4 px down. A positive type draws the main badge with a count. The left edge is
     * clamped so the badge stays inside rect.right, and the top is clamped to rect.top.
     */
    private final void drawBadge(Canvas canvas, Rect rect, int type) {
        if (AppState.notiCounts != null && badgeImage != null && type != 0) {
            Bitmap badge;
            if (type < 0) {
                badge = badgeImageAlt;
            } else {
                badge = badgeImage;
            }
            int halfWidth = badge.getWidth() >> 1;
            int halfHeight = badge.getHeight() >> 1;
            int anchorX = rect.left;
            int anchorY = rect.bottom;
            if (type < 0) {
                anchorX += halfWidth;
                anchorY += 4;
            }
            int left;
            if (anchorX + halfWidth > rect.right) {
                left = rect.right - (halfWidth << 1);
            } else {
                left = anchorX - halfWidth;
            }
            int top = anchorY - halfHeight;
            if (top < rect.top) {
                top = rect.top;
            }
            canvas.drawBitmap(badge, left, top, null);
            if (type > 0) {
                // Counts 1 to 9 are shown as the ASCII digits '1' to '9'; anything 10 or above
                // shows 'N'. For example, with a badge 36 high the digit size is 24 and its
                // baseline is top + 24.
                char digit = type > 0 && type < 10 ? (char) (type + 48) : 'N';
                int digitSize = badgeImage.getHeight() - 12;
                this.paint.setColor(-1);
                this.paint.setAntiAlias(true);
                this.paint.setTextSize(digitSize);
                this.paint.setTextAlign(Paint.Align.CENTER);
                int textY = top + (digitSize + 4 - digitSize / 6);
                canvas.drawText(String.valueOf(digit), left + halfWidth, textY, this.paint);
            }
        }
    }

    /**
     * Compares only the low 16 bits of the key. Codes 74 and 75 are active in mode 33 with
     * inputMode 2 and 1 respectively, code 76 in mode 34, and every other key or mode returns
     * false.
     */
    private final boolean isSpecialKey(int key) {
        boolean result = true;
        ImeKeyState keyState = host.editorState;
        switch (0xffff & key) {
            case 74:
                if (keyState.mode == 33 && keyState.inputMode == 2) {
                    return result;
                }
                break;
            case 75:
                if (keyState.mode == 33 && keyState.inputMode == 1) {
                    return result;
                }
                break;
            case 76:
                if (keyState.mode != 34) {
                    break;
                }
                return result;
            default:
                return false;
        }
        return false;
    }

    /**
     * Anchor codes 1 to 9 form a three-by-three grid read row by row. This gives the column: left,
     * centre or right edge of viewRect. Any other code anchors at x 0.
     */
    private int horizAnchor(int code) {
        int left;
        switch (code) {
            case 1:
            case 4:
            case 7:
                left = this.viewRect.left;
                break;
            case 2:
            case 5:
            case 8:
                left = this.viewRect.centerX();
                break;
            case 3:
            case 6:
            case 9:
                left = this.viewRect.right;
                break;
            default:
                left = 0;
                break;
        }
        return left;
    }

    /**
     * Gives the row of the same grid: codes 1 to 3 use the top, 4 to 6 the vertical centre and 7
     * to 9 the bottom of viewRect. Other codes give y 0. For example, code 6 pairs the right edge
     * with the centre line.
     */
    private int vertAnchor(int code) {
        int top;
        switch (code) {
            case 1:
            case 2:
            case 3:
                top = this.viewRect.top;
                break;
            case 4:
            case 5:
            case 6:
                top = this.viewRect.centerY();
                break;
            case 7:
            case 8:
            case 9:
                top = this.viewRect.bottom;
                break;
            default:
                top = 0;
                break;
        }
        return top;
    }

    /**
     * Stores the service objects in statics that layout, drawing and animation dereference, so
     * this has to run before any of them.
     */
    public static final void bindService(ImeService imeService) {
        service = imeService;
        textState = ImeService.keyState;
        controller = imeService.inputState;
        host = imeService.imeController;
    }

    /**
     * Paints the current page at originX, originY: into scrollBitmap at (0, 0) when idle, or
     * beside the sliding bitmap during a slide. Each occupied candidate consumes the next five-int
     * record of layoutData, and unoccupied slots are skipped without advancing it.
     */
    private final void drawCandidates(Canvas canvas, int originX, int originY, int alpha) {
        int indexSize = this.textSize >> 1;
        int offset = 0;
        // The baseline sits a third of the text size below the row's middle. For example, a row 60
        // high and textSize 30 give originY + 30 + 10.
        int baseY = (this.candRect.height() >> 1) + originY + this.textSize / 3;
        this.paint.setTextAlign(Paint.Align.LEFT);
        AppState.stateFlags[44] = false;
        for (int pos = 0; pos < this.candidateCount; pos++) {
            if (this.candidates[pos].isOccupted()) {
                int itemLeft = this.layoutData[offset + 0] + originX;
                String text = this.candidates[pos].value;
                boolean selected = this.selectedIndex == pos && ImeSettings.showPress && animState == 0 && text != null;
                boolean pressed = selected && candidatePressed;
                this.tempRect.set(itemLeft, originY, this.layoutData[offset + 1] + originX, this.candRect.height() + originY);
                if (this.itemBackground != null) {
                    // The last word's background is stretched to the full candRect width, and the
                    // right edge is put back before the text is positioned.
                    if (pos + 1 == this.candidateCount) {
                        this.tempRect.right = this.candRect.width();
                        this.itemBackground.draw(canvas, this.paint, this.tempRect, false, ThemeRenderer.skinMode != 0 ? (byte) 1 : (byte) 0);
                        this.tempRect.right = this.layoutData[offset + 1];
                    } else {
                        this.itemBackground.draw(canvas, this.paint, this.tempRect, false, ThemeRenderer.skinMode != 0 ? (byte) 1 : (byte) 0);
                    }
                }
                if (pressed || selected) {
                    int color;
                    if (pos == 0) {
                        color = this.fixedColor;
                    } else {
                        color = this.fixedColor;
                    }
                    // A fixedColor of 0 means no flat highlight colour, so the focus style scheme
                    // is drawn instead, or the item scheme when the word is pressed.
                    if (color == 0) {
                        ColorScheme scheme = ThemeRenderer.skinLoader.getEntry(ThemeRenderer.current.panel.candFocusStyleId);
                        if (pressed) {
                            scheme = this.itemBackground;
                        }
                        if (scheme != null) {
                            scheme.draw(canvas, this.paint, this.tempRect, true, (byte) 0);
                        }
                    } else {
                        this.paint.setColor(color);
                        canvas.drawRect(this.tempRect, this.paint);
                    }
                }
                int textColor;
                // The first word uses selBgColor when idle and selTextColor when highlighted.
                // Every other word uses accentColor and normalTextColor.
                if (!pressed && !selected) {
                    textColor = pos == 0 ? this.selBgColor : this.accentColor;
                } else {
                    textColor = pos == 0 ? this.selTextColor : this.normalTextColor;
                }
                this.paint.setColor(textColor);
                this.paint.setAntiAlias(true);
                int textX = itemLeft + this.layoutData[offset + 4];
                int textWidth = 0;
                this.paint.setTextSize(this.textSize);
                if (this.candidates[pos].index == -18) {
                    this.paint.setAlpha(alpha);
                }
                // The draw style chosen by layoutItem is 0 plain, 1 two lines, 3 cut to seven
                // chars, 5 shrink to fit, 6 emoji and 7 symbol pair. Style 0 and any other value
                // fall to the default.
                switch (this.layoutData[offset + 3]) {
                    case 1: {
                        // The two-line font is half the row minus padPx, capped at textSize minus
                        // padPx. If the text then fits the width, it is drawn on one line at
                        // baseY.
                        int smallSize = (this.candRect.height() >> 1) - AppState.padPx;
                        if (smallSize >= this.textSize) {
                            smallSize = this.textSize - AppState.padPx;
                        }
                        this.paint.setTextSize(smallSize);
                        textWidth = (int) this.paint.measureText(text);
                        if (textWidth > this.layoutData[offset + 2]) {
                            int wideCharWidth = (int) this.paint.measureText(String.valueOf('\u7530'));
                            int charPos = 0;
                            StringBuilder builder = new StringBuilder();
                            int lineY = (this.candRect.height() >> 1) + originY - AppState.padPx;
                            char[] cs = new char[1];
                            // Text more than twice the width keeps its tail, built backwards over
                            // two lines with a leading "...". Shorter text fills the first line
                            // from the start and puts the rest on the second.
                            boolean fromEnd = textWidth >> 1 > this.layoutData[offset + 2];
                            int usedWidth;
                            int charWidth;
                            if (fromEnd) {
                                lineY += smallSize;
                                charPos = text.length() - 1;
                                usedWidth = 0;
                                charWidth = 0;
                                baseY = lineY;
                            } else {
                                charWidth = 0;
                                usedWidth = 0;
                            }
                            // ASCII chars are measured exactly and any other char counts as the
                            // fixed wide-char width. A char is taken on the next pass only if the
                            // total still fits, so charPos stops at the first char that did not
                            // fit.
                            while (usedWidth + charWidth < this.layoutData[offset + 2]) {
                                usedWidth += charWidth;
                                if (cs[0] != '\0') {
                                    if (fromEnd) {
                                        builder.insert(0, cs[0]);
                                        charPos--;
                                    } else {
                                        builder.append(cs[0]);
                                        charPos++;
                                    }
                                }
                                cs[0] = text.charAt(charPos);
                                if (cs[0] > '\0' && cs[0] < '\u0080') {
                                    charWidth = (int) this.paint.measureText(cs, 0, 1);
                                } else {
                                    charWidth = wideCharWidth;
                                }
                            }
                            canvas.drawText(builder.toString(), textX, lineY, this.paint);
                            StringBuilder builder1 = new StringBuilder();
                            int secondY;
                            if (fromEnd) {
                                secondY = lineY - smallSize;
                                // The backward second line starts its count at one wide-char
                                // width, and "..." is then prefixed to it.
                                int lineWidth = wideCharWidth;
                                while (lineWidth + charWidth < this.layoutData[offset + 2]) {
                                    lineWidth += charWidth;
                                    if (cs[0] != '\0') {
                                        builder1.insert(0, cs[0]);
                                        charPos--;
                                    }
                                    cs[0] = text.charAt(charPos);
                                    if (cs[0] > '\0' && cs[0] < '\u0080') {
                                        charWidth = (int) this.paint.measureText(cs, 0, 1);
                                    } else {
                                        charWidth = wideCharWidth;
                                    }
                                }
                                builder1.insert(0, "...");
                            } else {
                                // In the forward case the second line takes the whole remainder
                                // without measuring it.
                                builder1.append(text.substring(charPos));
                                baseY = smallSize + lineY;
                                secondY = baseY;
                            }
                            canvas.drawText(builder1.toString(), textX, secondY, this.paint);
                            break;
                        }
                        canvas.drawText(text, textX, baseY, this.paint);
                        break;
                    }
                    case 3:
                        // Matches the width layoutItem measured for style 3: the first seven chars
                        // plus the width of "...".
                        canvas.drawText((text.length() > 7 ? text.substring(0, 7) : text) + "...", textX, baseY, this.paint);
                        break;
                    case 5: {
                        this.drawState = 2;
                        int fitSize = this.textSize;
                        textWidth = (int) this.paint.measureText(text);
                        int step = 0;
                        // Shrinks the font by padPx at most three times. If it still does
                        // not fit, keeps only the last width/wideCharWidth chars behind a leading
                        // "...".
                        for (; textWidth > this.layoutData[offset + 2] && step < 3; textWidth = (int) this.paint.measureText(text), step++) {
                            fitSize -= AppState.padPx;
                            this.paint.setTextSize(fitSize);
                        }
                        // For example, with a width of 200, textSize 30 and padPx 4, the sizes
                        // tried are 26, 22 and 18. If the text is still too wide and a wide char
                        // is 18 px, maxChars is 11 and only the last 11 chars follow the "...".
                        if (step >= 3 && textWidth > this.layoutData[offset + 2]) {
                            int wideCharWidth = (int) this.paint.measureText(String.valueOf('\u7530'));
                            int maxChars = this.layoutData[offset + 2] / wideCharWidth;
                            StringBuilder builder = new StringBuilder().append("...");
                            int length = text.length();
                            if (maxChars > 0 && length > maxChars) {
                                text = text.substring(length - maxChars, length);
                            }
                            text = builder.append(text).toString();
                            textWidth = (int) this.paint.measureText(text);
                        }
                        canvas.drawText(text, textX, baseY, this.paint);
                        break;
                    }
                    case 6:
                        AppState.emojiTable.draw(this.candidates[pos].emojiIndex, canvas, this.paint, this.tempRect);
                        break;
                    case 7: {
                        // Two symbol bitmaps are drawn side by side, 4 density-scaled px apart,
                        // each centred vertically in the row. Nothing is drawn unless both lookups
                        // return a value other than -1.
                        byte firstSymbol = textState.getModeCmd(textState.nextSymbol, true);
                        byte secondSymbol = textState.getModeCmd(textState.nextSymbol, false);
                        if (firstSymbol != -1 && secondSymbol != -1) {
                            Bitmap bmpl = ThemeRenderer.getAlphaBitmap(firstSymbol);
                            Bitmap bmpt = ThemeRenderer.getAlphaBitmap(secondSymbol);
                            canvas.drawBitmap(bmpl, textX, (this.candRect.height() >> 1) + originY - (bmpl.getHeight() >> 1), this.paint);
                            canvas.drawBitmap(bmpt,
                                    bmpl.getWidth() + (int) (4.0F * AppState.density) + textX,
                                    (this.candRect.height() >> 1) + originY - (bmpt.getHeight() >> 1), this.paint);
                        }
                        break;
                    }
                    default:
                        canvas.drawText(text, textX, baseY, this.paint);
                        // Flag 2 appends the word's pinyin in half-size text raised by half the
                        // text size. pinyins[10] is the letter count, pinyins[11] a tone from 1 to
                        // 4, and pinyins[12] the index of the letter that carries the tone.
                        if (this.candidates[pos].hasFlag((short) 2)) {
                            textX += (int) this.paint.measureText(text);
                            byte[] pinyins = this.candidates[pos].getPinyin();
                            this.paint.setTextSize(this.textSize >> 1);
                            textWidth = 0;
                            int toneChar = 0;
                            int toneStart = 0;
                            for (byte i = 0; i < pinyins[10]; i++) {
                                char achar = (char) pinyins[i];
                                // On the toned letter, an 'i' becomes its precomposed accented
                                // form. Any other letter is drawn unchanged, and a separate tone
                                // character is centred over the span from toneStart to the
                                // letter's right edge.
                                if (pinyins[11] > 0 && pinyins[11] <= 4 && i == pinyins[12]) {
                                    if (achar == 'i') {
                                        switch (pinyins[11]) {
                                            case 1:
                                                achar = '\u012b';
                                                break;
                                            case 2:
                                                achar = '\u00ed';
                                                break;
                                            case 3:
                                                achar = '\u01d0';
                                                break;
                                            case 4:
                                                achar = '\u00ec';
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        switch (pinyins[11]) {
                                            case 1:
                                                toneChar = 713;
                                                break;
                                            case 2:
                                                toneChar = 714;
                                                break;
                                            case 3:
                                                toneChar = 711;
                                                break;
                                            case 4:
                                                toneChar = 715;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    toneStart = textWidth;
                                }
                                String str = String.valueOf(achar);
                                canvas.drawText(str, textX + textWidth, baseY - (this.textSize >> 1) + AppState.padPx, this.paint);
                                textWidth = (int) this.paint.measureText(str) + textWidth;
                                if (toneChar != 0) {
                                    String toneStr = String.valueOf((char) toneChar);
                                    this.paint.setTextAlign(Paint.Align.CENTER);
                                    canvas.drawText(toneStr, ((textWidth + toneStart) >> 1) + textX,
                                            baseY - (this.textSize >> 1) + AppState.padPx, this.paint);
                                    this.paint.setTextAlign(Paint.Align.LEFT);
                                    toneChar = 0;
                                }
                            }
                            // Words with pinyin leave the switch here, skipping the width measure
                            // below, so any icon that follows is placed from the start of the
                            // pinyin.
                            break;
                        }
                        // The text width is measured only for words that get an icon, so the icon
                        // can be placed right after the text.
                        if (!this.candidates[pos].hasFlag((short) 1) && this.candidates[pos].index != -10 && !this.candidates[pos].isTopPred()
                                && this.candidates[pos].index != -18 && !this.candidates[pos].isGramCJ() && this.candidates[pos].index != -13) {
                            break;
                        }
                        textWidth = (int) this.paint.measureText(text);
                        break;
                }
                Bitmap bmp;
                // Flag 1 or index -10 picks icon 7 and a top prediction picks icon 8. Index -18
                // picks icon 0, placed after the text plus AppState.scale. The first gram word
                // picks icon 8; in two-line style it sits half its width before the end of the
                // text area.
                if (!this.candidates[pos].hasFlag((short) 1) && this.candidates[pos].index != -10) {
                    if (this.candidates[pos].isTopPred()) {
                        bmp = ThemeRenderer.getAlphaBitmap((byte) 8);
                        if (bmp != null) {
                            textX += textWidth;
                        }
                    } else if (this.candidates[pos].index == -18) {
                        bmp = ThemeRenderer.getAlphaBitmap((byte) 0);
                        if (bmp != null) {
                            textX = (int) (textWidth + AppState.scale + textX);
                        }
                    } else if (pos == 0 && AppState.showGramIcon && this.candidates[pos].isGramCJ()) {
                        bmp = ThemeRenderer.getAlphaBitmap((byte) 8);
                        if (bmp != null) {
                            if (this.layoutData[offset + 3] == 1) {
                                textX += this.layoutData[offset + 2] - (bmp.getWidth() >> 1);
                            } else {
                                textX += textWidth;
                            }
                        }
                    } else {
                        bmp = null;
                    }
                } else {
                    bmp = ThemeRenderer.getAlphaBitmap((byte) 7);
                    if (bmp != null) {
                        textX += textWidth;
                    }
                }
                if (bmp != null) {
                    canvas.drawBitmap(bmp, textX, (int) AppState.scale + originY, this.paint);
                }
                // Index labels run 1 to 9 and then 0 for the tenth word. They are drawn at
                // half-size in the left half of the word's text offset. Without showPress, the
                // selected word gets an underline below the baseline instead of a highlight box.
                if (this.showIndices) {
                    this.paint.setTextSize(indexSize);
                    this.paint.setTextAlign(Paint.Align.LEFT);
                    this.paint.setColor(textColor);
                    String label = pos == 9 ? String.valueOf(0) : String.valueOf(pos + 1);
                    int labelX = (this.layoutData[offset + 4] >> 1) + itemLeft - (indexSize >> 2);
                    canvas.drawText(label, labelX, baseY, this.paint);
                    if (!ImeSettings.showPress && this.selectedIndex == pos) {
                        int lineY = (AppState.padPx << 1) + baseY;
                        canvas.drawLine(labelX, lineY, this.layoutData[offset + 1] + originX - this.layoutData[offset + 4], lineY, this.paint);
                    }
                }
                offset += 5;
            }
        }
        // The slot just past the last placed word is read, so candidates needs one spare entry
        // beyond candidateCount. A -18 entry there sets drawState 3 so draw paints the side
        // pointer.
        if (this.candidates[this.candidateCount] != null && this.candidates[this.candidateCount].isAvailable()
                && this.candidates[this.candidateCount].index == -18) {
            this.drawState = 3;
        }
    }

    /**
     * Copies the highlighted word into AppState.candidateString only when the index is in range,
     * but always marks the row for repaint.
     */
    private final void copySelected() {
        if (this.candidates != null && this.selectedIndex >= 0 && this.selectedIndex < this.candidateCount) {
            AppState.candidateString.copy(this.candidates[this.selectedIndex]);
        }
        needRedraw = true;
    }

    public static final boolean isNotiActive() {
        return notiState == 1;
    }

    public static final void resetNoti() {
        notiState = 0;
        notiCounter = 0;
    }

    /**
     * Paints the whole bar in layers: background, drawExtra, function items, then the candidate
     * row, or the settings tip badge when no candidates are shown. Clip regions are replaced, not
     * intersected, at each stage.
     */
    public final void draw(Canvas canvas) {
        if (AppState.displayMode < 2) {
            // Below display mode 2 the view is clipped and given its background. A nonzero skin
            // mode blits the bar bitmap, raised by controller.level when controller.mode is 2. The
            // background scheme is then drawn again in its pressed form as an extra layer.
            canvas.clipRect(this.viewRect, Region.Op.REPLACE);
            if (ThemeRenderer.skinMode > 0) {
                int dstTop = controller.mode == 2 ? 0 - controller.level : 0;
                canvas.drawBitmap(ThemeRenderer.barBitmap, 0.0F, dstTop, null);
            } else if (this.backgroundImage != null) {
                this.backgroundImage.draw(canvas, this.paint, this.viewRect, false, (byte) 0);
            }
            if (this.backgroundImage != null) {
                this.backgroundImage.draw(canvas, this.paint, this.viewRect, true, (byte) 0);
            }
        }
        drawExtra(canvas);
        if (this.layoutReady) {
            drawItems(canvas);
        }
        if (AppState.candidateShown) {
            // The row is painted when it has words or AppState.forceCandidates is set. States 7
            // and 8 fall to the default and paint no row.
            if (this.candidateCount > 0 || AppState.forceCandidates) {
                switch (animState) {
                    case -2:
                    case -1:
                    case 1:
                    case 2:
                    case 5:
                    case 6: {
                        canvas.clipRect(this.candRect, Region.Op.REPLACE);
                        int scroll;
                        if (animState != 5 && animState != 6) {
                            // Slide progress is elapsed time scaled to the row width. For example,
                            // 100 ms into a 400 ms slide across a 600 px row gives scroll 150.
                            // Drag states 5 and 6 keep the scrollOffset set by dragBy.
                            scroll = (int) ((System.currentTimeMillis() - animTimes[2]) * this.candRect.width() / animTimes[3]);
                        } else {
                            scroll = 0;
                        }
                        // Each painted frame shortens the remaining duration by 12 ms, so the
                        // slide speeds up as it runs. stepAnimation measures the end against this
                        // shortened value.
                        animTimes[3] -= 12L;
                        switch (animState) {
                            // State -2 runs the offset from the row width down to 0, -1 from 0 to
                            // minus the width, 1 from 0 to the width and 2 from minus the width to
                            // 0. A scroll outside 0..width snaps to the end value.
                            case -2:
                                if (scroll >= 0 && scroll <= this.candRect.width()) {
                                    scrollOffset = this.candRect.width() - scroll;
                                    break;
                                }
                                scrollOffset = 0;
                                break;
                            case -1:
                                if (scroll >= 0 && scroll <= this.candRect.width()) {
                                    scrollOffset = 0 - scroll;
                                    break;
                                }
                                scrollOffset = 0 - this.candRect.width();
                                break;
                            case 1:
                                if (scroll >= 0 && scroll <= this.candRect.width()) {
                                    scrollOffset = scroll;
                                    break;
                                }
                                scrollOffset = this.candRect.width();
                                break;
                            case 2:
                                if (scroll >= 0 && scroll <= this.candRect.width()) {
                                    scrollOffset = scroll - this.candRect.width();
                                    break;
                                }
                                scrollOffset = 0;
                                break;
                            default:
                                break;
                        }
                        int bitmapLeft = this.candRect.left + scrollOffset;
                        // The cached bitmap is the page being moved. The other page is painted
                        // live one row width to its left for states -2, 1 and 5, or to its right
                        // for -1, 2 and 6, unless slideDir suppresses that side.
                        canvas.drawBitmap(scrollBitmap, bitmapLeft, this.candRect.top, null);
                        switch (animState) {
                            case -2:
                            case 1:
                            case 5:
                                if (slideDir != 1) {
                                    drawCandidates(canvas, bitmapLeft - this.candRect.width(), this.candRect.top, 255);
                                }
                                break;
                            case -1:
                            case 2:
                            case 6:
                                if (slideDir != 2) {
                                    drawCandidates(canvas, bitmapLeft + this.candRect.width(), this.candRect.top, 255);
                                }
                                break;
                            default:
                                break;
                        }
                        canvas.clipRect(0.0F, 0.0F, AppState.clipWidth, AppState.clipHeight, Region.Op.REPLACE);
                        break;
                    }
                    case 0: {
                        canvas.clipRect(this.candRect, Region.Op.REPLACE);
                        // Idle: the row is painted into scrollBitmap only when needRedraw is set,
                        // and otherwise the cached image is reused.
                        if (needRedraw) {
                            needRedraw = false;
                            scrollBitmap.eraseColor(0);
                            drawCandidates(scrollCanvas, 0, 0, 255);
                        }
                        canvas.drawBitmap(scrollBitmap, this.candRect.left, this.candRect.top, null);
                        // The hint pointer animates only with drawState 1 and a nonzero effect
                        // level. Drawing it sets hintShown, which keeps stepAnimation requesting
                        // frames.
                        if (this.drawState == 1 && AppState.effectLevel != 0) {
                            if (hintFrame >= hintFrames.length) {
                                hintFrame = 0;
                            }
                            byte frame = hintFrames[hintFrame];
                            long now = System.currentTimeMillis();
                            if (now - animTimes[0] > 95L) {
                                animTimes[0] = now;
                                hintFrame++;
                            }
                            if (frame > 0) {
                                Bitmap pointer = ThemeRenderer.getAlphaBitmap((byte) 1);
                                if (pointer != null) {
                                    int top = this.candRect.centerY() - (pointer.getHeight() >> 1);
                                    int overlap = (int) AppState.density;
                                    int width = (pointer.getWidth() << 1) - overlap;
                                    // The hint is centred a quarter icon width before the first
                                    // word's right edge and clamped to end at candRect.right. Two
                                    // copies overlap by one density unit, drawn at alpha 102 and
                                    // 170.
                                    int left = this.candRect.left + this.layoutData[1] - (this.iconWidth >> 2) - (width >> 1);
                                    if (left + width > this.candRect.right) {
                                        left = this.candRect.right - width;
                                    }
                                    this.paint.setColor(this.accentColor);
                                    this.paint.setAlpha(102);
                                    canvas.drawBitmap(pointer, left, top, this.paint);
                                    if (frame > 1) {
                                        int secondLeft = left + (pointer.getWidth() - overlap);
                                        this.paint.setColor(this.accentColor);
                                        this.paint.setAlpha(170);
                                        canvas.drawBitmap(pointer, secondLeft, top, this.paint);
                                    }
                                }
                            }
                            hintShown = 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // With drawState 3, pointer bitmap 0 is drawn centred above sideRect, padPx clear of
            // it and no higher than viewRect.top, in the pressed key text colour in dark mode or
            // the accent colour otherwise.
            if (this.drawState == 3 && this.sideRect.width() > 0) {
                Bitmap pointer = ThemeRenderer.getAlphaBitmap((byte) 0);
                if (pointer != null) {
                    int left = this.sideRect.centerX() - (pointer.getWidth() >> 1);
                    int top = this.sideRect.top - pointer.getHeight() - AppState.padPx;
                    if (top < this.viewRect.top) {
                        top = this.viewRect.top;
                    }
                    this.tempRect.left = left;
                    this.tempRect.top = top;
                    this.tempRect.right = pointer.getWidth() + left;
                    this.tempRect.bottom = pointer.getHeight() + top;
                    canvas.clipRect(this.tempRect, Region.Op.REPLACE);
                    if (this.darkMode) {
                        this.paint.setColor(ThemeRenderer.themeImage.pressedKeyTextColor);
                    } else {
                        this.paint.setColor(this.accentColor);
                    }
                    this.paint.setAlpha(255);
                    canvas.drawBitmap(pointer, left, top, this.paint);
                }
            }
        } else if (this.showTip && this.tipRect != null) {
            drawBadge(canvas, this.tipRect, -1);
        }
    }

    /**
     * Draws a downward arrow over sideRect when a next page exists and the row has words. Each
     * line is one px lower and two px narrower than the one above. For example, a scheme size of
     * 32 gives 16 lines, from 32 px wide at the top to 1 px at the tip.
     */
    protected final void drawLockIndicator(Canvas canvas) {
        if (!this.noNextPage && this.candidateCount != 0) {
            this.paint.setAntiAlias(false);
            if (this.itemBackground != null) {
                this.itemBackground.draw(canvas, this.paint, this.sideRect, this.highlightFlag && ImeSettings.showPress, (byte) 0);
            }
            short lockColorKey = this.imeContext.layout.getConfig().textSchemeId;
            ColorScheme arrowScheme = ThemeRenderer.skinLoader.getEntry(lockColorKey);
            if (arrowScheme != null) {
                if (this.highlightFlag && ImeSettings.showPress) {
                    this.paint.setColor(arrowScheme.layerColor_bg2);
                } else {
                    this.paint.setColor(arrowScheme.layerColor);
                }
                int size = arrowScheme.size >> 1;
                int centerX = this.sideRect.centerX();
                int lineY = (size >> 1) + this.sideRect.centerY();
                byte row = 0;
                int endX = centerX + 1;
                while (row < size) {
                    canvas.drawLine(centerX, lineY, endX, lineY, this.paint);
                    row++;
                    endX++;
                    lineY--;
                    centerX--;
                }
            }
        }
    }

    /**
     * Places viewRect and sets the shared widthRatio that init uses to scale item x positions and
     * widths. It returns true only for the floating display mode 2.
     */
    public boolean layoutWindow(int inputViewY) {
        boolean floating = true;
        this.imeContext.updateFrame();
        if (AppState.displayMode == 2) {
            this.viewRect.left = AppState.floatLeft;
            this.viewRect.top = inputViewY;
            this.viewRect.right = AppState.floatRight;
            this.viewRect.bottom = this.imeContext.frame.height() + inputViewY;
            if (AppState.layoutStyle != 1 && AppState.layoutStyle != 2) {
                AppState.sideMargin = 0;
                AppState.widthRatio = 1.0F; // no margin: the items keep their widths
            } else {
                // Layout styles 1 and 2 inset the bar by sideMargin on both sides. For example, a
                // screen 1920 wide and a margin of 96 give a widthRatio of 0.9.
                AppState.widthRatio = 1.0F - AppState.sideMargin * 2.0F / AppState.screenWidth;
                this.viewRect.left += AppState.sideMargin;
                this.viewRect.right -= AppState.sideMargin;
                AppState.barLeft = (short) this.viewRect.left;
                AppState.barRight = (short) this.viewRect.right;
            }
        } else {
            AppState.sideMargin = 0;
            AppState.widthRatio = 1.0F;
            this.viewRect.set(this.imeContext.frame);
            floating = false;
        }
        return floating;
    }

    public abstract byte getTouchAction(int x);

    /**
     * Lower item numbers win where rectangles overlap. Visible items with key 0 are ignored, and a
     * miss resets hoverIndex to 0.
     */
    protected final boolean hitTestItem(int x, int y) {
        boolean hit = true;
        for (int index = 1; index <= this.totalItems; index++) {
            if (this.itemRects[index] != null && this.itemVisible[index] && this.itemRects[index].contains(x, y)
                    && this.imeContext.layout.getEntry(index).key != 0) {
                this.hoverIndex = (short) index;
                return hit;
            }
        }
        this.hoverIndex = 0;
        hit = false;
        return hit;
    }

    /**
     * Places one word starting at origin and fills record i (a multiple of 5). mode above 0 rounds
     * the width up to a multiple of mode and adds icon widths; otherwise itemPadding plus start is
     * added. It returns the right edge, -2 after squeezing earlier words, or -1 when the word is
     * not placed and not counted.
     */
    protected final int layoutItem(int i, int origin, CoreString cs, int start, int mode) {
        this.layoutData[i + 0] = origin;
        int width;
        if (cs.isAvailable()) {
            if (cs.isEmoji()) {
                this.layoutData[i + 3] = 6;
                width = AppState.emojiTable.getItemWidth();
            } else {
                String value = cs.value;
                width = (int) this.paint.measureText(value);
                if (cs.hasFlag((short) 2)) {
                    // Pinyin widens the word by half a '(' width per letter. For example, a 10 px
                    // '(' and 6 letters add 30.
                    width += (int) this.paint.measureText(String.valueOf('(')) * cs.getPinyin()[10] >> 1;
                }
                if (mode > 0) {
                    if (!cs.hasFlag((short) 1) && cs.index != -10) {
                        if (cs.index == -18) {
                            width += ThemeRenderer.getAlphaBitmap((byte) 0).getWidth();
                        } else if (AppState.showGramIcon && cs.isGramCJ()) {
                            width += ThemeRenderer.getAlphaBitmap((byte) 8).getWidth();
                        } else if (cs.isTopPred()) {
                            width += ThemeRenderer.getAlphaBitmap((byte) 8).getWidth();
                        }
                    } else {
                        width += ThemeRenderer.getAlphaBitmap((byte) 7).getWidth();
                    }
                }
                this.layoutData[i + 3] = 0;
                // A limitable value of more than eight chars is sized as seven chars plus the
                // "..." width and marked style 3, which drawCandidates truncates the same way.
                if (value.length() > 8 && cs.canLimit()) {
                    width = (int) this.paint.measureText(value.substring(0, 7)) + this.ellipsisWidth;
                    this.layoutData[i + 3] = 3;
                }
            }
        } else {
            // Among unavailable entries only index -14 is placed, sized as the symbol width. It is
            // marked style 7 when a next symbol exists.
            if (cs.index != -14) {
                return -1;
            }
            if (textState.nextSymbol > 0) {
                this.layoutData[i + 3] = 7;
            }
            width = textState.getSymbolWidth(true);
        }
        this.layoutData[i + 2] = width;
        int expandXPadding;
        if (width > 0) {
            if (mode > 0) {
                // For example, a width of 37 with mode 20 becomes 40, giving padding 3 and a text
                // offset of 1. An exact multiple still grows: 40 becomes 60.
                width = (width / mode + 1) * mode;
                expandXPadding = width - this.layoutData[i + 2];
            } else {
                expandXPadding = this.itemPadding + start;
                width += expandXPadding;
            }
        } else {
            expandXPadding = 0;
        }
        int right = width + origin;
        // Half the padding goes before the text, which centres the text in its cell.
        this.layoutData[i + 4] = expandXPadding >> 1;
        this.layoutData[i + 1] = right;
        if (right > this.candRect.width()) {
            int originOffset;
            if (mode > 0) {
                originOffset = AppState.padPx << 1;
            } else {
                originOffset = this.itemPadding;
            }
            if (cs.canLimit() && !cs.isEn() && (i != 0 || mode > 0)) {
                if (mode > 0) {
                    return -1;
                }
                int delta = right - this.candRect.width();
                // count is the number of items already placed. The first item (i == 0) is clipped
                // below instead, so only a later item takes this path.
                int count = i / 5;
                // For example, an overflow of 25 with four earlier words gives step 7 (25/4
                // rounded up). With itemPadding 30 the limit is 30/3 = 10, so squeezing goes ahead
                // and the words shift by 28 in total.
                int step = delta / count;
                if (delta % count > 0) {
                    step++;
                }
                if (step >= (count > 3 ? this.itemPadding / (count - 1) : this.itemPadding >> 1)) {
                    return -1;
                }
                int shift = count * step;
                // Walking back from this word, each earlier word except the first narrows by step
                // and moves left by the step times the number of words before it. In the example
                // the right edges drop by 28, 21, 14 and 7, and each text offset loses 3.
                for (; i > 0; i -= 5) {
                    this.layoutData[i + 4] -= step >> 1;
                    this.layoutData[i + 1] -= shift;
                    shift -= step;
                    this.layoutData[i + 0] -= shift;
                }
                right = -2;
            } else {
                // Words that cannot be squeezed are clipped to the row. Only the first word stays:
                // a -18 word becomes shrink-to-fit style 5 and any other becomes two-line style 1.
                // A later -18 word is marked style 8 and rejected.
                right = this.candRect.width();
                this.layoutData[i + 1] = right;
                if (cs.index == -18) {
                    if (i != 0) {
                        this.layoutData[i + 3] = 8;
                        return -1;
                    }
                    this.layoutData[i + 2] = right - origin - originOffset;
                    if (mode > 0) {
                        this.layoutData[i + 2] -= ThemeRenderer.getAlphaBitmap((byte) 0).getWidth();
                    }
                    this.layoutData[i + 4] = originOffset >> 1;
                    this.layoutData[i + 3] = 5;
                } else {
                    if (i != 0) {
                        return -1;
                    }
                    this.layoutData[i + 2] = right - origin - originOffset;
                    if (mode > 0 && AppState.showGramIcon && cs.isGramCJ()) {
                        this.layoutData[i + 2] -= ThemeRenderer.getAlphaBitmap((byte) 8).getWidth();
                    }
                    this.layoutData[i + 4] = originOffset >> 1;
                    this.layoutData[i + 3] = 1;
                }
            }
        }
        this.candidateCount++;
        return right;
    }

    /**
     * Picks up the layout's background and text schemes. A settings byte 26 of 0 replaces the
     * scheme text size with a size option scaled by AppState.scale. viewRect is then placed at y
     * 0.
     */
    public void setContext(CandidateData ctx) {
        this.imeContext = ctx;
        short bgcolor = ctx.layout.getConfig().backgroundSchemeId;
        this.backgroundImage = ThemeRenderer.skinLoader.getEntry(bgcolor);
        if (ctx.layout != null) {
            short txtcolor = ctx.layout.getConfig().textSchemeId;
            ColorScheme cs = ThemeRenderer.skinLoader.getEntry(txtcolor);
            if (cs != null) {
                this.textSize = cs.size;
                AppState.settings.setShort(28, this.textSize);
            }
            if (AppState.settings.getByte(26) == 0) {
                this.textSize = (short) (MenuDialogLayout.sizeOptions[AppState.settings.getByte(27)] * AppState.scale);
            }
            loadColors();
        }
        layoutWindow(0);
    }

    /**
     * Hit-tests against the packed records with strict bounds, so an x exactly on a word edge
     * selects nothing and leaves selectedIndex at -1. It returns false in every case.
     */
    public boolean selectAt(int x) {
        this.selectedIndex = -1;
        this.hoverIndex = 0;
        int localX = x - this.candRect.left;
        short previous = this.selectedIndex;
        int offset = 0;
        for (int idx = 0; idx < this.candidateCount; idx++) {
            if (this.layoutData[offset + 0] < localX && localX < this.layoutData[offset + 1]) {
                this.selectedIndex = (short) idx;
                break;
            }
            offset += 5;
        }
        if (previous != this.selectedIndex) {
            needRedraw = true;
        }
        return false;
    }

    /**
     * Passing false keeps candidateCount, so the page's layout stays while the selection, hover
     * and popup state are cleared.
     */
    public final void clearCandidates(boolean all) {
        this.selectedIndex = -1;
        this.hoverIndex = 0;
        this.selectRequested = false;
        if (all) {
            this.candidateCount = 0;
        }
        this.popupIndex = 0;
    }

    protected void layoutRects() {
        int[] padding = this.imeContext.layout.getConfig().padding;
        // Padding is read as left, top, right, bottom. For example, a view 0..800 with a side
        // panel 80 wide gives sideRect 720..800 and cuts candRect back to end at 720.
        this.candRect.set(this.viewRect.left + padding[0], this.viewRect.top + padding[1], this.viewRect.right - padding[2], this.viewRect.bottom - padding[3]);
        this.hasSidePanel = this.imeContext.layout.getConfig().sidePanelWidth > 0;
        if (this.hasSidePanel) {
            this.sideRect.set(this.candRect);
            this.sideRect.left = this.sideRect.right - this.imeContext.layout.getConfig().sidePanelWidth;
            this.candRect.right = this.sideRect.left;
        }
    }

    protected abstract void fillCandidates();

    /**
     * State 0 stops the slide. Any other state gets a duration of 340 ms plus 60 times
     * AppState.scale, for example 460 ms at scale 2.
     */
    public final void startScroll(int scrollType) {
        animState = scrollType;
        if (scrollType == 0) {
            animRunning = 0;
            controller.setStateFlag((byte) 1, false);
        } else {
            animTimes[2] = System.currentTimeMillis();
            animTimes[3] = (int) (AppState.scale * 60.0F) + 340;
            switch (scrollType) {
                case -2:
                    // The start time is backdated so the slide resumes from the current
                    // scrollOffset. For example, in state 1 with an offset of 150 on a 600 px row
                    // and 460 ms, it is moved back 115 ms, so draw computes a scroll of exactly
                    // 150 at once.
                    animTimes[2] -= (this.candRect.width() - scrollOffset) * animTimes[3] / this.candRect.width();
                    break;
                case -1:
                    animTimes[2] -= (0 - scrollOffset) * animTimes[3] / this.candRect.width();
                    break;
                case 1:
                    animTimes[2] -= scrollOffset * animTimes[3] / this.candRect.width();
                    break;
                case 2:
                    animTimes[2] -= (this.candRect.width() + scrollOffset) * animTimes[3] / this.candRect.width();
                    break;
                default:
                    break;
            }
            animRunning = 1;
            controller.setStateFlag((byte) 1, true);
        }
    }

    /**
     * Returns 0 when the code is not handled or the page edge blocks it, and 4 when handled in
     * place. Codes 19 and 20 jump pages with 8 and 9. Codes 21 and 22 move the highlight, or turn
     * the page with 2 and 3 at either end. Code 23 requests a selection only for a valid
     * highlight.
     */
    protected final byte handleKey(int keyCode) {
        int action = 4;
        switch (keyCode) {
            case 19:
                if (this.noPrevPage) {
                    action = 0;
                    break;
                }
                this.selectedIndex = 0;
                copySelected();
                action = 8;
                break;
            case 20:
                if (this.noNextPage) {
                    action = 0;
                    break;
                }
                this.selectedIndex = 0;
                copySelected();
                action = 9;
                break;
            case 21:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    copySelected();
                    break;
                }
                if (this.noPrevPage) {
                    action = 0;
                    break;
                }
                this.selectedIndex = 0;
                copySelected();
                action = 2;
                break;
            case 22:
                if (this.selectedIndex + 1 < this.candidateCount) {
                    this.selectedIndex++;
                    copySelected();
                    break;
                }
                if (this.noNextPage) {
                    action = 0;
                    break;
                }
                this.selectedIndex = 0;
                copySelected();
                action = 3;
                break;
            case 23:
                if (this.selectedIndex >= 0 && this.selectedIndex < this.candidateCount) {
                    this.selectRequested = true;
                }
                break;
            default:
                action = 0;
                break;
        }
        return (byte) action;
    }

    /**
     * The hint rectangle spans the segment horizontally and the lock item vertically. With no
     * segments it is emptied, and hintVisible is set in both cases.
     */
    public final void showSegmentHint(int segment) {
        if (segmentRects == null) {
            AppState.clipRect.set(0, 0, 0, 0);
        } else {
            int top = this.itemRects[this.lockIndex].top;
            int bottom = this.itemRects[this.lockIndex].bottom;
            int left = segmentRects[segment].left + this.lockRect.left;
            int right = segmentRects[segment].right + this.lockRect.left;
            AppState.clipRect = new Rect(left, top, right, bottom);
        }
        AppState.hintVisible = true;
    }

    /**
     * The press is tested along the lock item's middle line. A miss leaves pressedIndex unchanged,
     * and while the notification is shown the press reports -2.
     */
    protected final void pickSegment(int x) {
        switch (notiState) {
            case 0: {
                int y = this.lockRect.height() >> 1;
                int localX = x - this.lockRect.left;
                for (int i = 0; i < segmentRects.length; i++) {
                    if (segmentRects[i].contains(localX, y)) {
                        this.pressedIndex = i;
                        break;
                    }
                }
                break;
            }
            case 1:
                this.pressedIndex = -2;
                break;
            default:
                break;
        }
    }

    /**
     * State 5 with slideDir 1 always runs to 0. Otherwise, an offset under a third of the width
     * released more than 271 ms after animTimes[1] runs back to 0, and anything else runs on to
     * the full width. State 6 mirrors this with slideDir 2. For example, on a 600 px row an offset
     * of 150 released after 300 ms runs back.
     */
    protected final byte finishDrag(int dx) {
        int action = 4;
        switch (animState) {
            case 5:
                if (slideDir == 1) {
                    startScroll(-2);
                    break;
                }
                if (scrollOffset < this.candRect.width() / 3) {
                    if (System.currentTimeMillis() - animTimes[1] > 271L) {
                        startScroll(-2);
                        break;
                    }
                    startScroll(1);
                    break;
                }
                startScroll(1);
                break;
            case 6:
                if (slideDir == 2) {
                    startScroll(2);
                    break;
                }
                if (0 - scrollOffset < this.candRect.width() / 3) {
                    if (System.currentTimeMillis() - animTimes[1] > 271L) {
                        startScroll(2);
                        break;
                    }
                    startScroll(-1);
                    break;
                }
                startScroll(-1);
                break;
            default:
                action = 0;
                break;
        }
        return (byte) action;
    }

    /**
     * During a drag the offset follows dx, and crossing zero flips between states 5 and 6 and
     * reports a page change. Idle, a drag starts only beyond dragThreshold. For example, with a
     * threshold of 20, dx -35 sets the offset to -20, repaints the row unhighlighted and returns
     * 10.
     */
    protected final byte dragBy(int dx) {
        int action = 4;
        switch (animState) {
            case 5:
                scrollOffset += dx;
                if (scrollOffset < 0) {
                    animState = 6;
                    action = slideDir == 1 ? 9 : 13;
                }
                break;
            case 6:
                scrollOffset += dx;
                if (scrollOffset > 0) {
                    animState = 5;
                    action = slideDir == 2 ? 8 : 12;
                }
                break;
            default:
                if (dx < 0 - AppState.dragThreshold) {
                    scrollOffset = 0 - AppState.dragThreshold;
                } else {
                    if (dx <= AppState.dragThreshold) {
                        break;
                    }
                    scrollOffset = AppState.dragThreshold;
                }
                this.selectedIndex = -1;
                scrollBitmap.eraseColor(0);
                drawCandidates(scrollCanvas, 0, 0, 255);
                if (dx < 0) {
                    animState = 6;
                    action = 10;
                    break;
                }
                animState = 5;
                action = 11;
                break;
        }
        return (byte) action;
    }

    /**
     * Same test hitTestItem applies: visible in the current mode and a key other than 0.
     */
    public final boolean isItemActive(int index) {
        return this.itemVisible[index] && this.imeContext.layout.getEntry(index).key != 0;
    }

    public abstract boolean onTouchEvent(int action, int x, int y);

    /**
     * A false keepHover also drops the pending action and the pressed segment. Touch flags are
     * cleared in every case.
     */
    public void resetState(boolean keepSelection, boolean keepHover) {
        if (!keepSelection) {
            this.selectedIndex = -1;
        }
        if (!keepHover) {
            this.pendingAction = 0;
            this.hoverIndex = 0;
            this.pressedIndex = -1;
        }
        this.highlightFlag = false;
        this.touchHeld = false;
    }

    protected final void loadColors() {
        // Skin flags take priority over the layout schemes; nightMode inverts every
        // resulting colour.
        this.darkMode = ThemeRenderer.skinMode > 1 && ThemeRenderer.themeImage.hasFlag(3145728);
        // Colours from the theme image: highlighted words take the selected-text colour, idle
        // words the candidate text colour, and the first word its own colour.
        if (ThemeRenderer.skinMode > 1 && ThemeRenderer.themeImage.hasFlag(1)) {
            this.normalTextColor = ThemeRenderer.themeImage.candSelectedTextColor;
            this.accentColor = ThemeRenderer.themeImage.candTextColor;
            this.fixedTextColor = ThemeRenderer.themeImage.candSelectedBgColor;
            this.selTextColor = this.normalTextColor;
            this.selBgColor = ThemeRenderer.themeImage.candFirstTextColor;
            this.fixedColor = this.fixedTextColor;
            if (ImeSettings.nightMode) {
                this.normalTextColor = ColorScheme.darken(this.normalTextColor);
                this.accentColor = ColorScheme.darken(this.accentColor);
                this.fixedTextColor = ColorScheme.darken(this.fixedTextColor);
                this.selTextColor = ColorScheme.darken(this.selTextColor);
                this.selBgColor = ColorScheme.darken(this.selBgColor);
                this.fixedColor = ColorScheme.darken(this.fixedColor);
            }
        } else {
            short txtcolor = this.imeContext.layout.getConfig().textSchemeId;
            ColorScheme cs = ThemeRenderer.skinLoader.getEntry(txtcolor);
            // A missing scheme falls back: plain colours to 0, first-word colours to the plain
            // ones, and fixedColor to fixedTextColor. A fixedColor of 0 makes drawCandidates use
            // the focus scheme instead of a flat box.
            if (cs == null) {
                this.normalTextColor = 0;
                this.accentColor = 0;
            } else {
                this.normalTextColor = cs.layerColor_bg2;
                this.accentColor = cs.layerColor;
            }
            short fixedcolor = this.imeContext.layout.getConfig().backgroundSchemeId;
            cs = ThemeRenderer.skinLoader.getEntry(fixedcolor);
            if (cs == null) {
                this.fixedTextColor = 0;
            } else {
                this.fixedTextColor = cs.layerColor_bg2;
            }
            short selcolor = this.imeContext.layout.getConfig().firstTextSchemeId;
            cs = ThemeRenderer.skinLoader.getEntry(selcolor);
            if (cs == null) {
                this.selTextColor = this.normalTextColor;
                this.selBgColor = this.accentColor;
            } else {
                this.selTextColor = cs.layerColor_bg2;
                this.selBgColor = cs.layerColor;
            }
            short selfixedcolor = this.imeContext.layout.getConfig().firstBackSchemeId;
            cs = ThemeRenderer.skinLoader.getEntry(selfixedcolor);
            if (cs == null) {
                this.fixedColor = this.fixedTextColor;
            } else {
                this.fixedColor = cs.layerColor_bg2;
            }
        }
        this.itemPadding = this.imeContext.layout.getConfig().itemPadding;
        this.itemBackground = ThemeRenderer.skinLoader.getEntry(this.imeContext.layout.getConfig().itemSchemeId);
    }

    /**
     * Rebuilds per-context layout. It requires imeContext and a text scheme, both read before the
     * null check below. The "..." width is measured at the scheme's text size, not at textSize.
     */
    public final void init() {
        layoutRects();
        resetNoti();
        clearCandidates(true);
        short txtcolor = this.imeContext.layout.getConfig().textSchemeId;
        ColorScheme cs = ThemeRenderer.skinLoader.getEntry(txtcolor);
        this.paint.setTextSize(cs.size);
        this.paint.setColor(cs.layerColor);
        this.paint.setTextAlign(Paint.Align.LEFT);
        this.paint.setStyle(Paint.Style.FILL);
        this.ellipsisWidth = (byte) (int) this.paint.measureText("...");
        this.hoverIndex = 0;
        this.pressedIndex = -1;
        animRunning = 0;
        this.noPrevPage = true;
        this.noNextPage = true;
        // Flags 49 and 50 mirror noPrevPage and noNextPage, and buildCandidates clears all four.
        AppState.stateFlags[49] = true;
        AppState.stateFlags[50] = true;
        this.iconWidth = 0;
        this.totalItems = 0;
        if (this.imeContext != null && this.imeContext.layout != null && this.imeContext.layout.getConfig() != null) {
            this.totalItems = this.imeContext.layout.getConfig().itemCount;
            this.iconWidth = (short) this.imeContext.layout.getConfig().iconWidth;
        }
        this.lockIndex = 0;
        this.lockEnabled = false;
        this.settingsIndex = 0;
        if (this.totalItems > 0) {
            this.itemRects = new Rect[this.totalItems + 1];
            this.itemVisible = new boolean[this.totalItems + 1];
            for (int index = 1; index <= this.totalItems; index++) {
                BinaryEntry entry = this.imeContext.layout.getEntry(index);
                if (entry != null) {
                    // Special items are found by key. If a key occurs twice, the higher item
                    // number is kept.
                    if (entry.key == 983054) {
                        this.lockIndex = (short) index;
                    } else if (entry.key == 983071) {
                        this.settingsIndex = index;
                    } else if (entry.key == 983048) {
                        this.exitIndex = index;
                    } else if (entry.key == 983049) {
                        this.backspaceIndex = index;
                    }
                    int anchor = entry.groupId;
                    int anchorX = horizAnchor(anchor);
                    int anchorY = vertAnchor(anchor);
                    // Horizontal offsets and widths scale by widthRatio; vertical ones do not. For
                    // example, anchor 3 with a right edge of 1000, an interval of -200, a width of
                    // 150 and a ratio of 0.9 gives left 820 and right 955.
                    int left = anchorX + (int) (entry.intervals[0] * AppState.widthRatio);
                    int top = anchorY + entry.intervals[1];
                    this.itemRects[index] = new Rect(left, top, Math.round(entry.offsets[0] * AppState.widthRatio) + left, entry.offsets[1] + top);
                }
            }
        }
        if (AppState.effectLevel == 2) {
            this.lockEnabled = false;
        } else {
            // The lock needs a lock scheme and a lock item, and effect level 2 turns it off.
            this.lockEnabled = this.imeContext.layout.lockSchemeId > 0 & this.lockIndex > 0;
        }
        if (this.lockEnabled) {
            int oldHeight;
            int oldWidth;
            if (lockBitmap == null) {
                oldHeight = 0;
                oldWidth = 0;
            } else {
                oldWidth = lockBitmap.getWidth();
                oldHeight = lockBitmap.getHeight();
            }
            // The shared lock bitmap is replaced only when the size differs and is positive, so a
            // zero-size item keeps the old bitmap.
            if (oldWidth != this.itemRects[this.lockIndex].width() || oldHeight != this.itemRects[this.lockIndex].height()) {
                int width = this.itemRects[this.lockIndex].width();
                int height = this.itemRects[this.lockIndex].height();
                if (width > 0 && height > 0) {
                    if (lockBitmap != null) {
                        lockBitmap.recycle();
                        lockBitmap = null;
                    }
                    lockBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    lockCanvas = new Canvas(lockBitmap);
                }
            }
            if (arrowBitmap == null) {
                arrowBitmap = ThemeRenderer.getAlphaBitmap((byte) 4);
                if (arrowBitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(-180.0F);
                    arrowMask = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, false);
                    arrowMask = arrowMask.extractAlpha();
                }
            }
            lockReady = true;
        }
        // Badges are loaded once per process. The new badge exists only while settings flag 1805
        // is set and bit 0x10 of short 1887 is on; otherwise it is dropped.
        if (badgeImage == null) {
            badgeImage = ThemeRenderer.loadBitmap((byte) 65);
            badgeImageAlt = ThemeRenderer.loadBitmap((byte) 64);
        }
        if (AppState.settings.isFlagSet(1805) && (AppState.settings.getShort(1887) & 0x10) != 0) {
            if (newBadgeImage == null) {
                newBadgeImage = ThemeRenderer.loadBitmap((byte) 67);
            }
        } else {
            newBadgeImage = null;
        }
        int oldHeight;
        int oldWidth;
        if (scrollBitmap == null) {
            oldHeight = 0;
            oldWidth = 0;
        } else {
            oldWidth = scrollBitmap.getWidth();
            oldHeight = scrollBitmap.getHeight();
        }
        // scrollBitmap follows candRect's size. draw, dragBy and stepAnimation repaints need it,
        // so candRect must be non-empty by the first init.
        if (oldWidth != this.candRect.width() || oldHeight != this.candRect.height()) {
            int width = this.candRect.width();
            int height = this.candRect.height();
            if (width > 0 && height > 0) {
                if (scrollBitmap != null) {
                    scrollBitmap.recycle();
                    scrollBitmap = null;
                }
                scrollBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                scrollCanvas = new Canvas(scrollBitmap);
            }
        }
        if (pendingAnimState != 0) {
            if (AppState.keepAnimation) {
                animState = pendingAnimState;
            }
            pendingAnimState = 0;
        }
        // A failed asset read leaves tutorialImage null, and drawLabel then draws the tutorial key
        // like any other label.
        String path = AssetFiles.getDensityFolder() + "tutorials.png";
        try {
            this.tutorialImage = BitmapFactory.decodeStream(host.imeService.getAssets().open(path));
        } catch (IOException e) {
            this.tutorialImage = null;
        }
    }

    /**
     * After a status segment action: clears the pressed segment and recomputes the lock item's
     * contrast colours.
     */
    public final void refreshStatus() {
        this.pressedIndex = -1;
        updateLockColors();
    }

    public final void clearPressed() {
        this.pressedIndex = -1;
    }

    /**
     * Clears the notification and slide state, but leaves animRunning and animTimes as they are.
     */
    public void resetAnimation() {
        notiCounter = 0;
        notiFrames = 0;
        animState = 0;
        scrollOffset = 0;
        notiState = 0;
    }

    /**
     * Returns whether another frame is wanted. The notification countdown comes first, then a
     * timed slide, then one extra frame after the hint pointer. For example, setNotiAni's 9 gives
     * nine true results, and the ninth call clears the animation.
     */
    public final boolean stepAnimation() {
        boolean running = true;
        if (notiFrames > 0) {
            notiFrames--;
            if (notiFrames <= 0) {
                notiFrames = 0;
                animState = 0;
                scrollOffset = 0;
            }
        } else if (animRunning > 0) {
            if (System.currentTimeMillis() - animTimes[2] > animTimes[3]) {
                animRunning = 0;
            }
            if (animRunning == 0) {
                // A finished -2 slide asks for action 9 unless slideDir is 1, and a finished 2
                // slide asks for action 8 unless slideDir is 2. With an action pending, the
                // controller flag is cleared, the host updates and false is returned.
                switch (animState) {
                    case -2:
                        if (slideDir != 1) {
                            this.pendingAction = 9;
                        }
                        break;
                    case 2:
                        if (slideDir != 2) {
                            this.pendingAction = 8;
                        }
                        break;
                    default:
                        this.pendingAction = 0;
                        break;
                }
                animState = 0;
                scrollOffset = 0;
                needRedraw = true;
                if (this.pendingAction != 0) {
                    controller.setStateFlag((byte) 1, false);
                    host.update();
                    running = false;
                }
            }
        } else if (hintShown != 0) {
            hintShown = 0;
        } else {
            running = false;
        }
        return running;
    }

    protected abstract void drawExtra(Canvas canvas);

    public abstract boolean onTouchDown(int x, int y);

    /**
     * Resets paging flags, drawState and the hint timer, then lets the subclass refill the page.
     * It returns the placed count, or 0 without touching anything when the view has no width.
     */
    public final int buildCandidates() {
        int count = 0;
        if (this.candidates != null && this.candidates.length != 0 && this.viewRect.width() > 0) {
            animTimes[0] = 0L;
            hintFrame = 0;
            this.candidateCount = 0;
            this.downIndex = -1;
            this.confirmedIndex = -1;
            this.paint.setTextSize(this.textSize);
            this.noPrevPage = false;
            this.noNextPage = false;
            AppState.stateFlags[49] = false;
            AppState.stateFlags[50] = false;
            this.drawState = 0;
            fillCandidates();
            needRedraw = true;
            count = this.candidateCount;
        }
        return count;
    }

    /**
     * Records the highlighted word as confirmed with action 15, or action 18 when nothing is
     * highlighted.
     */
    protected final void markSelection() {
        if (this.selectedIndex < 0) {
            this.confirmedIndex = -1;
            this.pendingAction = 18;
        } else {
            this.confirmedIndex = this.selectedIndex;
            this.pendingAction = 15;
        }
    }

    /**
     * Remembers the item under the finger with action 17, or action 18 when the press lands on no
     * item.
     */
    public final void pressItem() {
        if (this.hoverIndex <= 0) {
            this.downIndex = 0;
            this.pendingAction = 18;
        } else {
            this.downIndex = this.hoverIndex;
            this.pendingAction = 17;
            if (this.lockIndex == this.hoverIndex) {}
        }
    }

    /**
     * Releasing on the pressed item gives no action. Sliding off a pressed item clears downIndex
     * and reports action 18.
     */
    protected final void releaseItem() {
        if (this.hoverIndex == this.downIndex) {
            this.pendingAction = 0;
        } else if (this.downIndex > 0) {
            this.downIndex = 0;
            this.pendingAction = 18;
        } else {
            this.pendingAction = 0;
        }
        if (this.lockIndex == this.hoverIndex) {}
    }

    public final BinaryEntry getHoverEntry() {
        return this.hoverIndex < 0 ? null : this.imeContext.layout.getEntry(this.hoverIndex);
    }

    public final int getPressedSegment() {
        return this.lockEnabled ? this.pressedIndex : -1;
    }

    /**
     * Shows the settings item as the hint area, visible only in display mode 2, and opens it as
     * the popup item. A pending settings count is zeroed both in memory and in settings shorts
     * 2150 and 2151. It returns false without a settings item.
     */
    public final boolean showSettingsHint() {
        boolean shown = true;
        if (this.settingsIndex > 0) {
            if (this.itemRects[this.settingsIndex] != null) {
                AppState.clipRect = new Rect(this.itemRects[this.settingsIndex]);
                AppState.hintVisible = AppState.displayMode == 2;
                this.popupIndex = this.settingsIndex;
                this.hoverIndex = 0;
                if (AppState.notiCounts[3] > 0) {
                    AppState.notiCounts[3] = 0;
                    AppState.settings.setShort(2150, 0);
                    AppState.settings.setShort(2151, 0);
                }
                return shown;
            }
            this.popupIndex = 0;
            this.hoverIndex = 0;
        }
        return false;
    }

    public final Rect getLockRect() {
        return this.lockEnabled && this.itemRects != null && this.itemVisible[this.lockIndex] && this.itemRects[this.lockIndex] != null
                ? this.itemRects[this.lockIndex] : null;
    }

    /**
     * Highlights the hovered item's rectangle, creating the shared clip rect on first use. An
     * index outside itemRects is ignored.
     */
    public final void showHoverHint() {
        if (this.itemRects != null && this.hoverIndex >= 0 && this.hoverIndex < this.itemRects.length) {
            if (AppState.clipRect == null) {
                AppState.clipRect = new Rect();
            }
            AppState.clipRect.set(this.itemRects[this.hoverIndex]);
            AppState.hintVisible = true;
        }
    }

    public final Rect getExitRect() {
        return this.exitVisible && this.itemRects[this.exitIndex] != null ? this.itemRects[this.exitIndex] : null;
    }

    public final void updateLockColors() {
        if (this.lockEnabled) {
            // Brightness comes from the average edge colour of the cached view under the lock
            // item. When the text grey is within 85 levels of it, the text becomes a grey 127
            // levels away. For example, background 60 and text 100 give an opaque grey of 227.
            int brightness = ThemeRenderer.grayLevel(ThemeRenderer.averageEdgeColor(CandidateView.cacheBitmap, this.itemRects[this.lockIndex]));
            if (this.darkMode) {
                int keyBrightness = ThemeRenderer.grayLevel(ThemeRenderer.themeImage.keyTextColor);
                if (brightness <= keyBrightness && brightness + 85 > keyBrightness) {
                    this.lockTextColor = (keyBrightness + 127 & 0xff) * 65793 | 0xff000000;
                } else if (brightness > keyBrightness && keyBrightness + 85 > brightness) {
                    this.lockTextColor = (keyBrightness - 127 & 0xff) * 65793 | 0xff000000;
                } else {
                    this.lockTextColor = ThemeRenderer.themeImage.keyTextColor;
                }
                this.lockColor = this.lockTextColor;
            } else {
                ColorScheme lockScheme = ThemeRenderer.skinLoader.getEntry(this.imeContext.layout.lockSchemeId);
                if (lockScheme != null) {
                    if (ThemeRenderer.skinMode == 0) {
                        this.lockColor = lockScheme.layerColor;
                    } else {
                        int schemeBrightness = ThemeRenderer.grayLevel(lockScheme.layerColor);
                        // The same contrast rule is applied to the lock scheme colour under a
                        // nonzero skin mode. Failing that, a nonzero foreground colour is used
                        // before the plain layer colour.
                        if (brightness <= schemeBrightness && brightness + 85 > schemeBrightness) {
                            this.lockColor = (schemeBrightness + 127 & 0xff) * 65793 | 0xff000000;
                        } else if (brightness > schemeBrightness && schemeBrightness + 85 > brightness) {
                            this.lockColor = (schemeBrightness - 127 & 0xff) * 65793 | 0xff000000;
                        } else if (ThemeRenderer.skinMode != 0 && lockScheme.layerColor_fg != 0) {
                            this.lockColor = lockScheme.layerColor_fg;
                        } else {
                            this.lockColor = lockScheme.layerColor;
                        }
                    }
                }
                ColorScheme lockTextScheme = ThemeRenderer.skinLoader.getEntry(this.imeContext.layout.lockTextSchemeId);
                if (lockTextScheme != null) {
                    if (ThemeRenderer.skinMode != 0 && lockTextScheme.layerColor_fg != 0) {
                        this.lockTextColor = lockTextScheme.layerColor_fg;
                    } else {
                        this.lockTextColor = lockTextScheme.layerColor;
                    }
                }
            }
        }
    }

    /**
     * Checks whether the composing text would fit after the first word's right edge. Layout kinds
     * other than 0 add half the icon width plus itemPadding. For example, a width of 120 after an
     * edge at 300 fits a 500 px row.
     */
    public final boolean canFitPending() {
        boolean fits;
        if (AppState.composingString.isAvailable()) {
            this.paint.setTextSize(this.textSize);
            int width = (int) this.paint.measureText(AppState.composingString.value);
            fits = (this.imeContext.layoutKind != 0 ? width + (this.imeContext.layout.getConfig().iconWidth >> 1) + this.itemPadding : width)
                    + this.layoutData[1] <= this.candRect.width();
        } else {
            fits = true;
        }
        return fits;
    }

    /**
     * Returns the first placed word that is not an emoji, a -14 symbol or a -10 entry, or null
     * when there is none.
     */
    public final CoreString firstTextCandidate() {
        CoreString string;
        for (int i = 0; i < this.candidateCount && this.candidateCount <= this.candidates.length; i++) {
            string = this.candidates[i];
            if (string != null && !string.isEmoji() && string.index != -14 && string.index != -10) {
                return string;
            }
        }
        string = null;
        return string;
    }

    public final Rect[] getItemRects() {
        return this.itemRects;
    }

    public abstract boolean onTouchUp(int x, int y);

    /**
     * Each call toggles the notification and restarts the nine-frame countdown. Entering the shown
     * state sets animState 7, counts the show and copies lockRect into tempRect; leaving it sets
     * animState 8.
     */
    public final void setNotiAni() {
        notiFrames = 9;
        if (notiState == 1) {
            animState = 8;
            notiState = 0;
        } else {
            notiCounter++;
            animState = 7;
            notiState = 1;
            this.tempRect.set(this.lockRect);
        }
    }

    /**
     * Shifts the view, row, side and item rectangles vertically by offY. Horizontal positions are
     * unchanged.
     */
    public final void setOffset(int offY) {
        if (this.candRect != null) {
            this.candRect.top += offY;
            this.candRect.bottom += offY;
        }
        if (this.viewRect != null) {
            this.viewRect.top += offY;
            this.viewRect.bottom += offY;
        }
        if (this.sideRect != null) {
            this.sideRect.top += offY;
            this.sideRect.bottom += offY;
        }
        if (this.totalItems > 0) {
            for (int i = 1; i <= this.totalItems; i++) {
                if (this.itemRects[i] != null) {
                    this.itemRects[i].top += offY;
                    this.itemRects[i].bottom += offY;
                }
            }
        }
    }
    /** Puts the candidates back at their rest position; called for a new key (InputHandler). */
    public static final void resetOffset() {
        scrollOffset = 0;
    }
}
