/*
 * Turns touch coordinates on one soft keyboard layout into key input and draws that keyboard. A
 * press is hit-tested against every key, and the key whose padded rectangle overlaps a small
 * square around the finger the most is chosen. The shared keyState is filled with that key's
 * resolved code, and on release it is copied into keySender for the controller. The class also
 * draws the keyboard bitmap, per-key overlays and press highlights, and forwards touches to an
 * optional in-keyboard candidate list. Pointer coordinates and pressed-key indices are static, so
 * all instances share them. Call bindService before init, and call init after the constructor;
 * until init sets ready, touch and draw calls return at once.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.CandidateLayout;
import com.baidu.ColorScheme;
import com.baidu.CandidateData;
import com.baidu.ImeStatePacket;
import com.baidu.SkinConfig;
import com.baidu.KeyboardTables;
import com.baidu.AuxData;
import com.baidu.KeyLayout;
import com.baidu.ThemeRenderer;
import com.baidu.input.ime.ImeInputState;
import com.baidu.input.ime.ImeKeyState;
import com.baidu.input.ime.CandidateView2;
import com.baidu.input.ime.ImeInputSession;
import com.baidu.input.ime.PlayerState;
import com.baidu.input.ime.InputHandler;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.cand.ListCandidateLayout;
import com.baidu.input.ime.cand.GridCandidateLayout;
import com.baidu.input.ime.cand.ExpandableCandidateLayout;
import com.baidu.input.ime.editor.EditorDataStore;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;

/**
 * Base handler for a keyboard layout. onInit, onSecondaryTouch, isFlickAt, onGestureKey,
 * getDrawBounds, drawExtra and drawOverlay are empty or neutral here and can be overridden by
 * subclasses.
 */
public class KeymapTouchHandler {

    /**
     * Controller that owns the shared key state objects.
     */
    public static InputHandler imeCore;

    /**
     * Session that resolves mapped key values.
     */
    public static ImeInputSession imeHelper;

    /**
     * Runtime reference to the IME user interface state.
     */
    public static PlayerState imeUi;

    /**
     * Key state built while the pointer is down.
     * Filled by {@link KeymapTouchHandler#resolveKey}.
     */
    public static ImeInputState keyState;

    /**
     * Copy of the key state handed on when the pointer is released.
     */
    public static ImeInputState keySender;

    /**
     * Related system settings.
     */
    public static ImeKeyState settings;

    /**
     * Index into ThemeRenderer.instances. The constructor derives it from layoutType, and every
     * layout lookup uses it.
     */
    protected byte keyboardId;
    /**
     * Number of keys. Keys are stored from index 1 to keyCount, and index 0 in activeKey,
     * primaryKey and secondaryKey means no key.
     */
    protected short keyCount;

    /**
     * Drag line color passed to SoftKeyboardView.initLine when ImeSettings.showDragLine is set. It
     * stays 0 if the skin has no focus style entry.
     */
    protected int lineColor;
    /**
     * Prebuilt keyboard image. drawKeyboard draws it first, and sampleBackgroundColor reads pixels
     * from it.
     */
    protected Bitmap keyboardBitmap;
    /**
     * Reset to false by init. When true, resolveKey tags A-Z codes from non-center areas with
     * 0x80000, and onTouchUp calls onSecondaryTouch after a key is sent.
     */
    protected boolean upperCaseMode;
    /**
     * Bitmap color sampled by sampleBackgroundColor and handed to the hot-letter drawing calls in
     * drawKeyboard.
     */
    protected static int pixelColor;

    /**
     * Key held by the second pointer. With several pointers, updateActiveKey writes primaryKey
     * when pointerIndex is 1 and writes this field for any other index.
     */
    private static short secondaryKey;
    /**
     * Key currently under the moving pointer. It is an index into keys, and 0 means none.
     */
    public short activeKey;
    /**
     * Key drawn pressed while highlightLocked is false. Set when a press is only highlighted and
     * not resolved.
     */
    private static short highlightKey;

    /**
     * Per-letter hit and draw state. Entries 0 to 25 belong to keys with hintCode 'a' to 'z', and
     * entry 26 to hintCode 39. In updateActiveKey a value of 0 shrinks the hit rectangle, 2 and 3
     * enlarge it, and 1 leaves it as is.
     */
    protected static byte[] hotLetterState;
    /**
     * Entry d is true when the engine reported at least one sheng mapping for digit d. Built in
     * init and read by resolveKey.
     */
    private static boolean[] shengMapped;
    private static boolean[] yunMapped;
    /**
     * True only for settings.mode 33 with shuangpin, state flag 41 set and state flag 28 clear.
     * Computed in init.
     */
    protected boolean phoneticMode;

    /**
     * True while more than one pointer is tracked. Swipe counting, gesture and flick detection are
     * then turned off, and keys are re-hit on every move.
     */
    public boolean multiPointer;
    public boolean gestureActive;
    public boolean flickActive;
    public boolean specialLayout;
    public int pointerIndex;

    private static short primaryKey;
    /**
     * Square of side 2 * touchRadius around the current pointer. Created once and shared by all
     * instances.
     */
    private static Rect touchRect;
    /**
     * Current pointer position. Moves update it, while lastX and lastY keep the position where the
     * press began.
     */
    private static int downX, downY;
    private static int lastX, lastY;
    /**
     * Popup anchor: the horizontal center of the active key and, usually, its top edge.
     */
    public int anchorX, anchorY;
    /**
     * Scratch rectangle created in init. updateActiveKey and drawKeyboard write into it, so init
     * must run before either.
     */
    private Rect drawRect;
    /**
     * When true, drawKeyboard highlights primaryKey and secondaryKey instead of highlightKey.
     * setHighlightKey clears it.
     */
    public static boolean highlightLocked;

    /**
     * Half the side of touchRect, and the tolerance used by isNearAnchor. Set from
     * AppState.touchSlop in init; as a byte it holds slop values up to 127.
     */
    private static byte touchRadius;
    public static boolean needsRefresh;
    /**
     * Set only by registerKeyMaps and cleared by init when the settings report an invalid key map.
     * resolveKey's letter and digit paths require it.
     */
    private boolean keyMapReady;
    public byte layoutType;

    /**
     * Layout data copied by loadKeyboardData from the ThemeRenderer instance for keyboardId. The
     * handler reads it but does not create it.
     */
    public ImeStatePacket keyboardLayout;
    public CandidateLayout candidateConfig;
    public CandidateData candidateData;
    private AuxData auxData;
    private SkinConfig inputData;
    public CandidateView2 subList;
    /**
     * Main keys indexed 1 to keyCount. subKeys holds alternate keys that findPairValue selects.
     */
    public KeyLayout[] keys;
    public KeyLayout[] subKeys;
    public KeyboardTables keyboardTables;
    public CandidateRenderer candidateView;

    /**
     * Labels for the in-keyboard list. They come from stored user words when any exist, otherwise
     * from candidateConfig. listItemsAlt holds the alternate labels.
     */
    public String[] listItems;
    public String[] listItemsAlt;

    /* Runtime subKey selection state */
    private short subKeyIndex;

    /**
     * Press start time. It sets the swipe time limit in onTouchUp, and it stands in for
     * prevMoveTime when no gesture move was recorded.
     */
    private long downTime;
    /**
     * Times of the previous two gesture moves. onTouchUp passes the time since prevMoveTime to the
     * list's scroll tick.
     */
    private long prevMoveTime;
    private long lastMoveTime;

    /**
     * Grows by 1 + step on each single-pointer move and stops growing once it reaches 10000. Swipe
     * detection on release needs a value above 1.
     */
    private int moveCounter;
    /**
     * Set only at the end of init and cleared by clean. Touch and draw entry points do nothing
     * while it is false.
     */
    private boolean ready;

    /**
     * Keeps layoutType 14 and loads no keyboard data, so a subclass using this constructor has to
     * fill the layout fields itself.
     */
    protected KeymapTouchHandler() {
        ready = false;
        layoutType = 14;
    }

    /**
     * Maps layoutType to keyboardId: 0 becomes 18, 15 to 18 become 14 to 17, and any other value
     * is used as is. For example, layout 16 uses renderer slot 15.
     */
    public KeymapTouchHandler(final byte layout) {
        layoutType = layout;
        ready = false;
        final byte kbView = layoutType;
        switch (kbView) {
            case 0:
                keyboardId = 18;
                // Dropping a cached renderer in slot 18 makes setInstance below build it again.
                if (ThemeRenderer.instances[keyboardId] != null) {
                    ThemeRenderer.instances[keyboardId].clean();
                    ThemeRenderer.instances[keyboardId] = null;
                }
                break;
            case 15:
                keyboardId = 14;
                break;
            case 16:
                keyboardId = 15;
                break;
            case 17:
                keyboardId = 16;
                break;
            case 18:
                keyboardId = 17;
                break;
            default:
                keyboardId = kbView;
                break;
        }
        // The renderer must be registered first, because loadKeyboardData returns without loading
        // anything when the slot is empty.
        ThemeRenderer.setInstance(keyboardId, true);
        loadKeyboardData();
        // touchRect is static, so only the first instance allocates it.
        if (touchRect == null) {
            touchRect = new Rect();
        }
    }

    /**
     * Refills hotLetterState from the engine only when the array already exists. Outside
     * shuangpin, entry 26 is then forced to 1.
     */
    public static final void loadHotLetters(final String dictPath) {
        if (hotLetterState != null) {
            AppState.imeEngine.PlGetHotLetter(hotLetterState);
            if (!ImeSettings.shuangpin) {
                hotLetterState[26] = 1;
            }
        }
    }

    /**
     * Unlocking makes drawKeyboard draw this single key as pressed instead of the primary and
     * secondary pair.
     */
    public static void setHighlightKey(final short key) {
        highlightKey = key;
        highlightLocked = false;
    }

    /**
     * Stores references to the service's state objects. keyState and keySender are the
     * controller's own keyDown and keyInput objects, so every write made here is visible to the
     * controller.
     */
    public static final void bindService(final ImeService service) {
        settings = service.editorState;
        imeUi = service.inputState;
        imeCore = service.imeController;
        imeHelper = ImeService.keyState;
        keyState = imeCore.keyDown;
        keySender = imeCore.keyInput;
    }

    /**
     * Hit-tests the current pointer against all keys and picks the one with the largest overlap.
     * Keys are scanned from keyCount down with a strict comparison, so on a tie the higher index
     * wins. Example: touchRadius 10 gives a 20x20 square; a key overlapping 20x8 (160) loses to
     * one overlapping 20x12 (240). If nothing overlaps, activeKey becomes 0. The first flag marks
     * a release of one of several pointers. The second flag chooses between resolving the key code
     * and only highlighting the key.
     */
    private final void updateActiveKey(final boolean skipVisibilityCheck,
                                       final boolean allowAnimation) {
        touchRect.left = downX - touchRadius;
        touchRect.top = downY - touchRadius;
        touchRect.right = downX + touchRadius;
        touchRect.bottom = downY + touchRadius;
        int maxArea = 0;
        short bestKey = 0;
        for (int i = keyCount; i > 0; i--) {
            if (keys[i] != null && keys[i].hintCode != 983093) {
                // Copying the padding rect lets the hot-letter adjustment and intersect change
                // drawRect without touching the key's own bounds.
                drawRect.set(keys[i].paddingRect);
                if (specialLayout && hotLetterState != null) {
                    // Only keys whose hintCode is 'a' to 'z' map into hotLetterState. Other keys
                    // give an index outside 0 to 25 and keep their rectangle.
                    final int idx = keys[i].hintCode - 97;
                    if (idx >= 0 && idx < 26) {
                        switch (hotLetterState[idx]) {
                            case 0:
                                drawRect.left += AppState.touchSlop;
                                drawRect.right -= AppState.touchSlop;
                                drawRect.top += AppState.touchSlop;
                                drawRect.bottom -= AppState.touchSlop;
                                break;
                            case 2:
                                drawRect.left -= AppState.touchSlop;
                                drawRect.right += AppState.touchSlop;
                                drawRect.top -= AppState.touchSlop;
                                drawRect.bottom += AppState.touchSlop;
                                break;
                            case 3:
                                drawRect.left -= AppState.touchSlop + 1;
                                drawRect.right += AppState.touchSlop + 1;
                                drawRect.top -= AppState.touchSlop + 1;
                                drawRect.bottom += AppState.touchSlop + 1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // intersect replaces drawRect with the overlap only when the rectangles meet, so
                // the area is that of the overlapping part.
                if (drawRect.intersect(touchRect)) {
                    final int overlapArea = drawRect.width() * drawRect.height();
                    if (overlapArea > maxArea) {
                        maxArea = overlapArea;
                        bestKey = (short) i;
                    }
                }
            }
        }
        activeKey = bestKey;
        // prevKey is the key held by the other pointer. It is read before the primary and
        // secondary fields are updated below.
        short prevKey = 0;
        if (multiPointer) {
            if (pointerIndex == 1) {
                prevKey = secondaryKey;
            } else {
                prevKey = primaryKey;
            }
        }
        // On a multi-pointer release, secondaryKey is cleared. If the released finger was on
        // primaryKey, the other pointer's key is promoted to primaryKey.
        if (skipVisibilityCheck) {
            if (activeKey == primaryKey) {
                primaryKey = secondaryKey;
            }
            secondaryKey = 0;
        } else {
            if (multiPointer) {
                if (pointerIndex == 1) {
                    primaryKey = activeKey;
                } else {
                    secondaryKey = activeKey;
                }
            } else {
                primaryKey = activeKey;
            }
        }
        if (activeKey > 0 && activeKey <= keyCount) {
            // A new Rect is stored so later changes to the key's bounds do not move the pressed
            // marker.
            AppState.pressedRect = new Rect(keys[activeKey].bounds);
            AppState.pressedRectDrawn = false;
        }
        // Cleared so commitActiveKey looks up the sub key again, and so resolveKey does not reuse
        // an earlier sub key.
        subKeyIndex = 0;
        if (allowAnimation) {
            commitActiveKey();
        } else {
            highlightKey = primaryKey;
        }
        // When the other pointer holds one of the two keys that onTouchUp treats as page keys, bit
        // 2 of metaState is set. onTouchUp reads this bit to toggle bit 1.
        if (multiPointer && prevKey > 0 && keys[prevKey] != null && (keys[prevKey].hintCode == 983050 || keys[prevKey].hintCode == 983051)) {
            keyState.metaState |= 2;
        }
    }

    /**
     * Setting every entry to 1 returns all letter keys to their plain hit rectangles in
     * updateActiveKey.
     */
    public static final void resetHotLetters() {
        if (hotLetterState != null) {
            for (byte i = 0; i < 27; i++) {
                hotLetterState[i] = 1;
            }
        }
        needsRefresh = false;
    }

    /**
     * Resolves activeKey into keyState at the center area 2. When the layout has sub keys,
     * findPairValue chooses the sub key to use. Unless state flag 41 is set, a resolved value of
     * 983067 cancels the key. metaState becomes 1 when state flag 1 or 2 is set, or when inputType
     * is 32 and flag 14 is set; otherwise it becomes 0.
     */
    private final void commitActiveKey() {
        if (activeKey > 0) {
            if (keyboardLayout.subKeyCount > 0 && keys[activeKey].hasSubKeys) {
                subKeyIndex = keys[activeKey].findPairValue();
            }
            if (!AppState.stateFlags[41]) {
                final int keyVal = (subKeyIndex <= 0 || subKeys[subKeyIndex].hintCode == 0) ? keys[activeKey].hintCode
                        : subKeys[subKeyIndex].hintCode;
                if (keyVal == 983067) {
                    activeKey = 0;
                }
            }
        }

        if (AppState.stateFlags[1] || AppState.stateFlags[2]) {
            keyState.metaState = 1;
        } else if (settings.inputType == 32) {
            if (AppState.stateFlags[14]) {
                keyState.metaState = 1;
            } else {
                keyState.metaState = 0;
            }
        } else {
            keyState.metaState = 0;
        }

        // Set even when no key is active, so keyState always leaves this method in mode 2.
        keyState.mode = 2;

        if (activeKey > 0) {
            resolveKey(activeKey, (byte) 2);
        }
    }

    /**
     * Called on moves while the press stays on a key with text. The key does not change; only its
     * area does. Inside the key the area is 2 (center). Outside, the pointer's slope from the key
     * center is compared with the key's height-to-width ratio (both scaled by 256) to pick
     * horizontal or vertical. Then the move distance from the press origin must exceed half the
     * key size: area 1 for left, 3 for right, 0 for up, 4 for down, and 2 for anything smaller.
     */
    private final void pickNearestKey() {
        final Rect targetRect = new Rect(keys[activeKey].paddingRect);
        byte keyArea = 2;
        keyState.keyIndex = activeKey;
        boolean isOutOfRect = true;
        if (targetRect.contains(downX, downY)) {
            isOutOfRect = false;
            // For keys within 8 px of the keyboard bottom, the lower quarter of the height counts
            // as outside. This changes only a copy of the key's bounds, so the key itself keeps
            // its size.
            if (targetRect.bottom + 8 > keyboardLayout.bounds.height()) {
                targetRect.bottom -= targetRect.height() >> 2;
                if (!targetRect.contains(downX, downY)) {
                    isOutOfRect = true;
                }
            }
        }
        if (isOutOfRect) {
            // Example: a 100x50 key gives internalK = 50*256/100 = 128. A point 60 left of and 10
            // above the center gives incK = |(-10*256)/(-60)| = 42, which is 128 or less, so the
            // horizontal branch decides.
            int internalK = (targetRect.height() << 8) / targetRect.width();
            int incK;
            // A pointer exactly above or below the center would divide by zero, so the scaled
            // vertical offset is used as the slope instead.
            if (downX == targetRect.centerX()) {
                // Shift binds more loosely than subtraction, so this is (downY - centerY) << 8.
                incK = Math.abs(downY - targetRect.centerY() << 8);
            } else {
                incK = Math.abs((downY - targetRect.centerY() << 8) / (downX - targetRect.centerX()));
            }
            if (downX < targetRect.centerX()) {
                if (incK <= internalK) {
                    // Area 1 only when the pointer has moved left of the press origin by more than
                    // half the key width; otherwise area 2.
                    keyArea = (byte) ((downX + (targetRect.width() >> 1) < lastX) ? 1 : 2);
                } else if (downY > lastY + (targetRect.height() >> 1)) {
                    keyArea = 4;
                } else if (downY + (targetRect.height() >> 1) < lastY) {
                    keyArea = 0;
                } else {
                    keyArea = 2;
                }
            } else {
                if (incK <= internalK) {
                    keyArea = (byte) ((lastX + (targetRect.width() >> 1) < downX) ? 3 : 2);
                } else if (downY > lastY + (targetRect.height() >> 1)) {
                    keyArea = 4;
                } else if (downY + (targetRect.height() >> 1) < lastY) {
                    keyArea = 0;
                } else {
                    keyArea = 2;
                }
            }
        }
        resolveKey(activeKey, keyArea);
    }

    /**
     * For icon group 3, samples the bitmap at the center of the highest-index key with hintCode
     * 116 and stops. Every other group leaves pixelColor unchanged. keyboardBitmap must not be
     * null when such a key exists.
     */
    public final void sampleBackgroundColor(final byte iconGroup) {
        if (keys != null) {
            for (short i = keyCount; i > 0; i--) {
                if (keys[i] != null) {
                    switch (iconGroup) {
                        case 3:
                            if (keys[i].hintCode == 116) {
                                final int px = keys[i].bounds.centerX();
                                final int py = keys[i].bounds.centerY();
                                pixelColor = keyboardBitmap.getPixel(px, py);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    protected void onSecondaryTouch(final int x, final int y) {
    }

    /**
     * Always false here, so flickActive stays false unless a subclass overrides this.
     */
    public boolean isFlickAt(final int x, final int y) {
        return false;
    }

    /**
     * Fills keyState for a key and an area. There are three paths. First, mapped letter keys
     * report the stored repeatDelay code. Second, in shuangpin digit mode, digit keys whose digit
     * has an engine mapping report the digit character. Otherwise the key's code for the area is
     * used, with text attached for two code families and an upper-case tag when needed. When a sub
     * key is selected, it supplies the codes.
     */
    private final void resolveKey(final short keyIndex, final byte keyArea) {
        KeymapTouchHandler.keyState.keyIndex = keyIndex;
        KeymapTouchHandler.keyState.mode = keyArea;
        KeymapTouchHandler.keyState.altCode = 0;
        char[] keyDef;
        if (subKeyIndex > 0) {
            keyDef = subKeys[subKeyIndex].collectCodes(true);
        } else {
            keyDef = keys[keyIndex].collectCodes(true);
        }
        // The non-short-circuit & evaluates every operand, so keyDef[17] is always read and
        // collectCodes must return at least 18 entries. The repeatDelay check reads the main key
        // even when a sub key is selected.
        KeymapTouchHandler.keyState.isLetterKey = keyMapReady & keyArea == 2 & keyDef[17] > 0;
        KeymapTouchHandler.keyState.isLetterKey &= keys[keyIndex].repeatDelay > 0;

        if (KeymapTouchHandler.keyState.isLetterKey) {
            if (subKeyIndex > 0) {
                KeymapTouchHandler.keyState.code = subKeys[subKeyIndex].repeatDelay;
            } else {
                KeymapTouchHandler.keyState.code = keys[keyIndex].repeatDelay;
            }
        } else if (AppState.spDigitMode && phoneticMode && ImeSettings.shuangpin && keyMapReady && keyArea == 2 && (keyDef[0] >= '0' & keyDef[0] <= '9')) {
            // Example: keyDef[0] == '3' gives keyNum 3. With state flag 4 set, a sheng or a yun
            // mapping for 3 is enough; otherwise only a sheng mapping counts.
            final byte keyNum = (byte) (keyDef[0] - '0');
            if (AppState.stateFlags[4]) {
                if (shengMapped[keyNum] || yunMapped[keyNum]) {
                    KeymapTouchHandler.keyState.isLetterKey = true;
                }
            } else if (shengMapped[keyNum]) {
                KeymapTouchHandler.keyState.isLetterKey = true;
            }
            if (KeymapTouchHandler.keyState.isLetterKey) {
                KeymapTouchHandler.keyState.code = keyDef[0];
                return;
            }
        }
        if (KeymapTouchHandler.keyState.isLetterKey) {
            return;
        }
        KeyLayout current;
        if (subKeyIndex > 0) {
            current = subKeys[subKeyIndex];
        } else {
            current = keys[keyIndex];
        }
        KeymapTouchHandler.keyState.code = current.getCodeByType(keyArea);
        // Bits 16 to 23 of the code choose the family. Values 0x10000 and 0x20000 also carry text
        // for the area.
        final int fgXf = KeymapTouchHandler.keyState.code & 0xFF0000;
        if (fgXf == 65536 || fgXf == 131072) {
            KeymapTouchHandler.keyState.text = current.getTextByType(keyArea);
        } else if (upperCaseMode && KeymapTouchHandler.keyState.mode != 2 && KeymapTouchHandler.keyState.code >= 'A' && KeymapTouchHandler.keyState.code <= 'Z') {
            KeymapTouchHandler.keyState.code |= 0x80000;
        }
        // In settings mode 34, altCode repeats the code; otherwise it stays 0 from the reset at
        // the top.
        if (settings.mode == 34) {
            KeymapTouchHandler.keyState.altCode = KeymapTouchHandler.keyState.code;
        }
    }

    /**
     * Starts a press like onTouchDown, but only highlights the hit key and does not resolve a
     * code. It also leaves moveCounter, the candidate notification and the timing fields
     * unchanged.
     */
    public final void onPressStart(final int x, final int y) {
        if (ready) {
            downX = x;
            downY = y;
            lastX = x;
            lastY = y;
            AppState.swipeHandled = false;
            if (multiPointer) {
                gestureActive = false;
                flickActive = false;
                if (subList != null) {
                    subList.reset();
                }
            } else {
                gestureActive = isGestureHit(x, y);
                flickActive = isFlickAt(x, y);
            }
            if (gestureActive) {
                subList.onTouchDown(x, y);
            } else {
                updateActiveKey(false, false);
            }
        }
    }

    protected void onInit() {
    }

    /**
     * True when the vertical distance from the press origin exceeds the horizontal one by more
     * than touchSlop. Example: dy 30, dx 5 and slop 10 give 25 > 10.
     */
    public final boolean isVerticalSwipe(final int x, final int y) {
        int threshold = Math.abs(y - lastY) - Math.abs(x - lastX);
        if (threshold > AppState.touchSlop) {
            return true;
        }
        return false;
    }

    /**
     * Ends a press. It first checks for a fast horizontal swipe. Then it either completes a list
     * gesture, or re-hit-tests and filters the key code. Finally it copies a surviving code into
     * keySender and clears the pointer state.
     */
    public final void onTouchUp(final int x, final int y) {
        if (!ready) {
            return;
        }
        boolean consumed = false;

        // A swipe must be at least twice as wide as it is tall and must finish within a time
        // limit. The limit grows with the distance beyond swipeMinDistance: 271 ms shifted left by
        // (extra * 8 / screenWidth). Example: screen width 1080, minimum 50 and dx 320 give
        // 270*8/1080 = 2, so the limit is 271 << 2 = 1084 ms. A dx at or below the minimum gives a
        // limit of 0, so no swipe is recognised.
        if (moveCounter > 1 && ImeSettings.slidingSetting != 0) {
            moveCounter = 0;
            final int dy = Math.abs(lastY - y);
            final int dx = Math.abs(lastX - x);
            if (dx >= dy << 1) {
                int elapsed = 0;
                if (dx > AppState.swipeMinDistance) {
                    elapsed = 271 << (dx - AppState.swipeMinDistance) * 8 / AppState.screenWidth;
                }
                if (System.currentTimeMillis() - downTime < elapsed) {
                    AppState.settings.incrementShort(1694);
                    if (lastX > x) {
                        // Both directions send the same mask, chosen by slidingSetting. Only
                        // swipeDirection differs: -1 for a move to the left and 1 for a move to
                        // the right.
                        keySender.setMask(ImeSettings.slidingSetting == 2 ? 116 : 119);
                        imeUi.swipeDirection = -1;
                        lastX = x;
                        lastY = y;
                        consumed = true;
                        AppState.swipeHandled = true;
                    } else if (lastX < x) {
                        keySender.setMask(ImeSettings.slidingSetting == 2 ? 116 : 119);
                        imeUi.swipeDirection = 1;
                        lastX = x;
                        lastY = y;
                        consumed = true;
                        AppState.swipeHandled = true;
                    }
                }
            }
        }
        // The release point becomes the hit-test position, so the multi-pointer re-hit below uses
        // where the finger lifted.
        downX = x;
        downY = y;

        if (consumed) {
            clearPressedKeys();
            keyState.reset();
            return;
        }
        if (AppState.swipeHandled) {
            clearPressedKeys();
        } else {
            // The list gesture completes only when no key code was resolved. Without a recorded
            // previous move, the scroll tick is measured from the press time.
            if (keyState.code == 0 && gestureActive) {
                clearPressedKeys();
                if (prevMoveTime == 0L) {
                    prevMoveTime = downTime;
                }
                final int prevIndex = subList.getSelectedIndex();
                subList.onTouchUp(x, y);
                subList.onScrollTick(System.currentTimeMillis() - prevMoveTime);
                if (subList.isScrolling()) {
                    imeUi.setStateFlag((byte) 3, true);
                }
                // A pending scroll request keeps the old selection. Otherwise handleSelection
                // decides the action, and onGestureKey runs only for action 2 with a changed
                // index.
                if (subList.hasScrollRequest()) {
                    subList.clearPendingIndex();
                    subList.setSelectedIndexLoose(prevIndex);
                } else {
                    final int newIndex = subList.getSelectedIndex();
                    final boolean indexChanged = prevIndex != newIndex;
                    final boolean nearAnchor = isNearAnchor(x, y);
                    final boolean gestureActiveNow = isGestureHit(x, y);
                    final int action = subList.handleSelection(newIndex, gestureActiveNow, keyState, nearAnchor);
                    if (action == 2 && indexChanged) {
                        onGestureKey(newIndex);
                    }
                }
            } else {
                if (multiPointer) {
                    // Re-hit-tests with the release flag, so the released finger's key is resolved
                    // and the other pointer's key moves into primaryKey.
                    updateActiveKey(true, true);
                    if (activeKey <= 0) {
                        keyState.reset();
                    }
                    // a page key held by the other pointer toggles the lowest status bit
                    if ((keyState.metaState & 2) != 0) {
                        keyState.metaState ^= 1;
                    }
                } else {
                    clearPressedKeys();
                }
                if (keyState.code != 0) {
                    // In shuangpin digit mode, lowercase letters reached from a non-center area
                    // are dropped.
                    if (AppState.spDigitMode && phoneticMode && ImeSettings.shuangpin) {
                        final int keyCode = keyState.code;
                        if (keyCode >= 'a' && keyCode <= 'z' && keyState.mode != 2) {
                            keyState.reset();
                        }
                    }
                    // with several pointers, page keys and function keys are not sent
                    if (multiPointer) {
                        if (keyState.code == 983050
                                || keyState.code == 983051) {
                            keyState.reset();
                        } else if (primaryKey > 0 && keys[primaryKey] != null) {
                            if (keys[primaryKey].hintCode != 983050
                                    && keys[primaryKey].hintCode != 983051) {
                                // Any code with bits in 0xF0000, whether from the released key or
                                // from the key still held, cancels the send unless the held key is
                                // a page key.
                                if ((keyState.code & 0xF0000) != 0 || (keys[primaryKey].hintCode & 0xF0000) != 0) {
                                    keyState.reset();
                                }
                            }
                        }
                    }
                }

            }

            // With a single pointer, bit 2 of metaState blocks the send. With several pointers,
            // every nonzero code is sent.
            if (keyState.code != 0 && (multiPointer || (keyState.metaState & 2) == 0)) {
                keySender.copyFrom(keyState);
                if (phoneticMode) {
                    // The mapped result is built from the main key at keyIndex, even when the code
                    // came from a sub key.
                    keySender.mappedResult = imeHelper.buildKeyCodes(
                            keySender.isLetterKey,
                            keys[keySender.keyIndex],
                            keySender.code);
                }
                if (keySender.code == 983066) {
                    // Code 983066 does not go to onSecondaryTouch. Instead it toggles state flag 5
                    // through pushConfig together with the current pinyin setting.
                    AppState.pushConfig(!AppState.stateFlags[5], settings.isPinyin());
                } else if (upperCaseMode) {
                    onSecondaryTouch(x, y);
                }
            }

            if (multiPointer) {
                // The finger still down becomes the active key again and is recommitted, so its
                // code is ready for its own release. Bit 2 from the sent state is carried over.
                activeKey = primaryKey;
                commitActiveKey();
                if ((keySender.metaState & 2) != 0) {
                    keyState.metaState |= 2;
                }
                if (imeUi.popupEnabled && (activeKey > 0) && keyState.code != 0) {
                    anchorX = keys[activeKey].bounds.centerX();
                    anchorY = keys[activeKey].bounds.top;
                }
            }
        }

        settings.applyMode();

        // When no key is held any more, the resolved code is cleared so a later release does not
        // send it again.
        if (primaryKey == 0) {
            keyState.reset();
        }
        downX = 0;
        downY = 0;
        lastX = 0;
        lastY = 0;
        gestureActive = false;
        flickActive = false;
    }

    protected void onGestureKey(final int selectedIndex) {
    }

    /**
     * Starts a press. It resets the move count and swipe flag, then routes the touch to the list
     * when it lands there, or resolves the key under it. Timing is recorded after the hit test.
     */
    public final void onTouchDown(final int x, final int y) {
        if (!ready) {
            return;
        }
        downX = x;
        downY = y;
        lastX = x;
        lastY = y;
        moveCounter = 0;
        AppState.swipeHandled = false;

        if (candidateView != null) {
            CandidateRenderer.resetNoti();
        }

        if (multiPointer) {
            gestureActive = false;
            flickActive = false;
            if (subList != null) {
                subList.reset();
            }
        } else {
            gestureActive = isGestureHit(x, y);
            flickActive = isFlickAt(x, y);
        }

        if (gestureActive) {
            subList.onTouchDown(x, y);
        } else {
            updateActiveKey(false, true);
        }

        // The popup is anchored at the top center of the pressed key, and only when the key
        // resolved to a nonzero code.
        if (imeUi.popupEnabled && (activeKey > 0) && keyState.code != 0) {
            anchorX = keys[activeKey].bounds.centerX();
            anchorY = keys[activeKey].bounds.top;
        }
        downTime = System.currentTimeMillis();
        prevMoveTime = 0L;
        lastMoveTime = 0L;
    }

    public final boolean isGestureHit(final int x, final int y) {
        // Checks the hit only when the list is shown inside the keyboard, display modes 0 and 1.
        // candidateConfig must not be null when subList exists.
        return subList != null && candidateConfig.kind < 2 ? subList.containsPoint(x, y) : false;
    }

    /**
     * True when the pointer is strictly within touchRadius of the press origin on both axes.
     */
    public final boolean isNearAnchor(final int x, final int y) {
        return Math.abs(x - lastX) < touchRadius && Math.abs(y - lastY) < touchRadius;
    }

    /**
     * Prepares the handler for use. It scales the layout, builds the bitmap, reads the drag line
     * color, creates the candidate bar view, loads the in-keyboard list labels and places the
     * list, resets pointer state and builds the digit mapping tables. Only then does it set ready.
     * keyboardLayout, the renderer instance and the settings must already be present.
     */
    public final void init() {
        ThemeRenderer.scaleInputs(keyboardId);
        clearPressedKeys();
        specialLayout = (ImeSettings.keyMask && keyboardId == 11);
        // A new bitmap is built only when bindBitmap reports true; otherwise the current one is
        // kept.
        if (ThemeRenderer.instances != null && ThemeRenderer.instances[keyboardId].bindBitmap(keyboardId, keyboardBitmap)) {
            keyboardBitmap = ThemeRenderer.instances[keyboardId].createCandBitmap(specialLayout);
        }
        upperCaseMode = false;
        listItems = null;
        listItemsAlt = null;
        gestureActive = false;
        flickActive = false;
        if (!settings.isKeyMapValid()) {
            keyMapReady = false;
        }
        AppState.keyboardHeight = (short) keyboardLayout.bounds.height();
        if (ImeSettings.showDragLine) {
            lineColor = 0;
            final ColorScheme colors = ThemeRenderer.skinLoader.getEntry(keyboardLayout.keyFocusStyleId);
            if (colors != null) {
                if (ThemeRenderer.skinMode > 1 && ThemeRenderer.themeImage.hasFlag(64)) {
                    lineColor = ThemeRenderer.themeImage.dragLineColor;
                } else {
                    // The focus style's size field serves as the line color when the theme image
                    // gives no drag line color.
                    lineColor = colors.size;
                }
            }
            SoftKeyboardView.initLine(lineColor);
        }

        imeUi.updateCandidates(inputData);
        if (candidateData == null) {
            imeUi.hasCandidateBar = false;
        } else {
            imeUi.hasCandidateBar = true;
            // The view type follows layoutKind: 0 is a list; 1 and 3 are expandable (false) for
            // keyboard types 1 and 2, otherwise a grid; any other kind is expandable (true) for
            // those types, otherwise a grid. The view is created once and not replaced on later
            // calls.
            if (candidateView == null) {
                switch (candidateData.layoutKind) {
                    case 0:
                        candidateView = new ListCandidateLayout();
                        break;
                    case 1:
                    case 3:
                        if (AppState.keyboardType == 2 || AppState.keyboardType == 1) {
                            candidateView = new ExpandableCandidateLayout(false);
                        } else {
                            candidateView = new GridCandidateLayout();
                        }
                        break;
                    default:
                        if (AppState.keyboardType == 2 || AppState.keyboardType == 1) {
                            candidateView = new ExpandableCandidateLayout(true);
                        } else {
                            candidateView = new GridCandidateLayout();
                        }
                        break;
                }
            }
            AppState.slideOffset = ThemeRenderer.instances[keyboardId].slideOffset;
            candidateView.setContext(candidateData);
        }

        if (candidateConfig == null) {
            imeUi.listPosition = 0;
            imeUi.listOverlay = false;
        } else {
            final String[] usrWord = EditorDataStore.load((byte) settings.inputType);
            // Stored words replace the configured labels when there are several, or exactly one
            // that is not blank after trimming.
            if (usrWord != null && ((usrWord.length == 1 && !usrWord[0].trim().equals(""))
                    || usrWord.length > 1)) {
                listItems = usrWord;
                listItemsAlt = usrWord;
            } else {
                listItems = candidateConfig.title;
                listItemsAlt = candidateConfig.subtitle;
            }
            if (subList == null) {
                subList = new CandidateView2();
            }
            subList.setStyle(candidateConfig);
            imeUi.listHeight = (short) subList.height;
            subList.reset();
            // Kinds 0 and 1 use list position 1, and kinds 2 and 3 use position 2. Even kinds
            // overlay. Kind 4 and unknown kinds keep the previous values. Only kinds 0 and 1 take
            // touches and are drawn by this handler.
            switch (candidateConfig.kind) {
                case 0:
                    imeUi.listPosition = 1;
                    imeUi.listOverlay = true;
                    break;
                case 1:
                    imeUi.listPosition = 1;
                    imeUi.listOverlay = false;
                    break;
                case 2:
                    imeUi.listPosition = 2;
                    imeUi.listOverlay = true;
                    break;
                case 3:
                    imeUi.listPosition = 2;
                    imeUi.listOverlay = false;
                    break;
                case 4:
                default:
                    break;
            }
        }

        if (auxData == null) {
            imeUi.hasAuxBar = false;
        } else {
            imeUi.hasAuxBar = true;
            AppState.imePanels = auxData;
        }

        downX = 0;
        downY = 0;
        lastX = 0;
        lastY = 0;
        multiPointer = false;
        pointerIndex = 0;
        drawRect = new Rect();
        AppState.stateFlags[7] = false;
        AppState.stateFlags[8] = false;
        // Taken from touchSlop at each init, so a slop change applies only after the next init.
        touchRadius = (byte) AppState.touchSlop;
        phoneticMode = (settings.mode == 33
                && ImeSettings.shuangpin
                && AppState.stateFlags[41]
                && !AppState.stateFlags[28]);
        // The tables are rebuilt the first time they are needed, or when spMapDirty is set. Codes
        // 48 to 57 are the digit characters, and tmp is scratch space whose contents are ignored;
        // only the returned counts are used.
        if ((shengMapped == null || AppState.spMapDirty)
                && AppState.spDigitMode
                && phoneticMode
                && ImeSettings.shuangpin) {
            AppState.spMapDirty = false;
            final byte[] tmp = new byte[128];
            shengMapped = new boolean[10];
            yunMapped = new boolean[10];
            for (int i = 48; i < 58; i++) {
                final int cnt = AppState.imeEngine.PlGetSPMapSheng((byte) i, tmp);
                if (cnt > 0) {
                    shengMapped[i - 48] = true;
                }
                final int cnt1 = AppState.imeEngine.PlGetSPMapYun((byte) i, tmp);
                if (cnt1 > 0) {
                    yunMapped[i - 48] = true;
                }
            }
        }
        AppState.slideSelect = false;
        // The hook runs before ready is set, so no touch is handled during it.
        onInit();
        ready = true;
    }

    /**
     * Tracks a moving pointer. On the list it scrolls the list from the previous point and cancels
     * any key. In flick mode, a mostly vertical move scrolls instead. Otherwise it re-hit-tests,
     * or keeps the key and recomputes its area with pickNearestKey.
     */
    public final void onTouchMove(final int x, final int y, final int step) {
        if (!ready) {
            return;
        }

        if (AppState.swipeHandled) {
            clearPressedKeys();
            keyState.reset();
        } else {
            if (multiPointer) {
                moveCounter = 0;
            } else if (moveCounter < 10000) {
                // Each move adds 1 plus step, so a few large steps can pass the swipe threshold of
                // more than 1.
                moveCounter++;
                moveCounter += step;
            }
            if (gestureActive) {
                subList.onScrollStart(downX, downY, x, y);
                downX = x;
                downY = y;
                keyState.reset();
                if (activeKey > 0) {
                    activeKey = 0;
                    imeUi.popupVisible = false;
                }
                prevMoveTime = lastMoveTime;
                lastMoveTime = System.currentTimeMillis();
            } else if (flickActive) {
                // Only moves that are vertical by more than touchSlop scroll and cancel the key.
                // The reference point advances on every move, so each check uses only the latest
                // step.
                if (Math.abs(y - downY) - Math.abs(x - downX)
                        > AppState.touchSlop) {
                    ((CandidateListView) this).onScrollChanged(downX, downY, x, y);
                    keyState.reset();
                    if (activeKey > 0) {
                        activeKey = 0;
                        imeUi.popupVisible = false;
                    }
                }
                downX = x;
                downY = y;
            } else {
                downX = x;
                downY = y;
                boolean fullRfs = multiPointer;
                if (!fullRfs) {
                    // A full re-hit happens for several pointers, for keys without text, and in
                    // slide-select mode for keys whose hintCode has no bits in 0xff0000. Other
                    // text keys stay pressed and only change area.
                    if (activeKey > 0 && keys[activeKey].hasText) {
                        boolean isFunctionKey = false;
                        if ((keys[activeKey].hintCode & 0xff0000) != 0) {
                            isFunctionKey = true;
                        }
                        if (AppState.slideSelect && !isFunctionKey) {
                            fullRfs = true;
                        } else {
                            pickNearestKey();
                        }
                    } else {
                        fullRfs = true;
                    }
                }
                if (fullRfs) {
                    updateActiveKey(false, true);
                    if (activeKey <= 0) {
                        keyState.reset();
                    }
                }
                if (activeKey > 0 && keyState.code != 0) {
                    anchorX = keys[activeKey].bounds.centerX();
                    // In the up area (mode 0), the popup is raised one key height above the
                    // finger; otherwise it sits on the key's top edge.
                    if (keyState.mode == 0) {
                        anchorY = y - keys[activeKey].bounds.height();
                    } else {
                        anchorY = keys[activeKey].bounds.top;
                    }
                }
            }
        }
    }

    /**
     * Returns the highest-index key whose chosen attribute (0 shift, 1 alt, 2 hint, 3 type, 4 long
     * press) equals value. It returns -1 when keys is null or nothing matches. For an unknown
     * attrType the compared value is -1, so value -1 then matches the highest-index non-null key.
     */
    public final int findKeyIndex(final byte attrType, final int value) {
        int keyIndex = -1;
        if (keys != null) {
            for (short i = keyCount; i > 0; i--) {
                if (keys[i] != null) {
                    int attrValue = -1;
                    switch (attrType) {
                        case 0:
                            attrValue = keys[i].shiftCode;
                            break;

                        case 1:
                            attrValue = keys[i].altCode;
                            break;

                        case 2:
                            attrValue = keys[i].hintCode;
                            break;

                        case 3:
                            attrValue = keys[i].typeValue;
                            break;

                        case 4:
                            attrValue = keys[i].longPressCode;
                            break;

                        default:
                            break;
                    }
                    if (value == attrValue) {
                        keyIndex = i;
                        break;
                    }
                }
            }
        }
        return keyIndex;
    }

    public Rect getDrawBounds() {
        return null;
    }

    public int drawExtra(final Canvas canvas, final Paint paint, final Rect clipRegion, final boolean drawBorder) {
        return 0;
    }

    protected void drawOverlay(final Canvas canvas, final int xOffset) {
    }

    /**
     * Paints the bitmap at xOffset and the overlay hook. It then replaces the clip with the strip
     * from clipLeft to clipRight, as tall as the keyboard. Each key gets a base pass (its sub key
     * or its hot-letter state) and, when enabled, a pressed pass. The in-keyboard list is drawn
     * last.
     */
    public final void drawKeyboard(final Canvas canvas, final Paint paint, final int xOffset) {
        if (!ready || keyboardLayout == null || keyboardBitmap == null || keyboardBitmap.isRecycled()) {
            return;
        }
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAlpha(255);
        canvas.drawBitmap(keyboardBitmap, xOffset, 0, paint);
        drawOverlay(canvas, xOffset);

        int drawW = keyboardLayout.bounds.height();
        canvas.clipRect(AppState.clipLeft + xOffset, 0, AppState.clipRight + xOffset, drawW, Region.Op.REPLACE);

        // When the skin mode is above 1 and the theme has this flag, ThemeRenderer.drawKey paints
        // keys instead of the keys' own drawKey methods.
        final boolean drawMainOnly = ThemeRenderer.skinMode > 1 && ThemeRenderer.themeImage.hasFlag(3145728);
        for (int i = keyCount; i > 0; i--) {
            final KeyLayout k = keys[i];
            if (k == null) {
                continue;
            }
            if (k.hasSubKeys) {
                final short subKeyIdx = k.findPairValue();
                // A sub key is used only when its index is between 1 and subKeyCount. Otherwise the
                // main key is drawn.
                if (subKeyIdx <= 0 || subKeyIdx > keyboardLayout.subKeyCount) {
                    if (drawMainOnly) {
                        ThemeRenderer.drawKey(canvas, paint, false, xOffset, drawRect, false, k, 0, 0);
                    } else {
                        k.drawKey(canvas, paint, false, xOffset, drawRect, false, false);
                    }
                } else {
                    final KeyLayout subKey = subKeys[subKeyIdx];
                    subKey.copyBounds(k);
                    if (drawMainOnly) {
                        // If the sub key cannot be drawn, the main key is drawn with type 4
                        // instead.
                        if (!ThemeRenderer.drawKey(canvas, paint, false, xOffset, drawRect, false, subKey, 0, 0)) {
                            ThemeRenderer.drawKey(canvas, paint, false, xOffset, drawRect, false, k, 4, 0);
                        }
                    } else {
                        subKey.drawKey(canvas, paint, false, xOffset, drawRect, false, false);
                    }
                }
            } else if (specialLayout && hotLetterState != null) {
                // Only letter keys and hintCode 39 have a hot-letter entry. Other keys keep -1 and
                // get no base drawing here.
                byte hlType = -1;
                final int kChar = k.hintCode;
                if (kChar == 39) {
                    hlType = hotLetterState[26];
                } else if (kChar >= 'a' && kChar <= 'z') {
                    hlType = hotLetterState[kChar - 'a'];
                }
                if (hlType >= 0) {
                    if (drawMainOnly) {
                        ThemeRenderer.drawKey(canvas, paint, false, xOffset, drawRect, false, k, hlType, pixelColor);
                    } else {
                        k.drawSubKeys(canvas, paint, drawRect, xOffset, hlType, pixelColor);
                    }
                }
            }

            // The pressed pass draws at x offset 0, unlike the base pass. Keys with hintCode
            // 983093 or 983095 are never highlighted.
            if (ImeSettings.showPress) {
                boolean needHighlight = false;
                boolean pairPressed = false;
                if (!highlightLocked && highlightKey > 0 && i == highlightKey) {
                    needHighlight = true;
                }
                if (highlightLocked && (i == primaryKey || i == secondaryKey)) {
                    pairPressed = true;
                }

                final int nxGpr = k.hintCode;
                if ((needHighlight || pairPressed) && nxGpr != 983093 && nxGpr != 983095) {
                    if (k.hasSubKeys) {
                        final short subKeyIdx = k.findPairValue();
                        if (subKeyIdx <= 0 || subKeyIdx > keyboardLayout.subKeyCount) {
                            if (drawMainOnly) {
                                ThemeRenderer.drawKey(canvas, paint, true, 0, drawRect, false, k, 0, 0);
                            } else {
                                k.drawKey(canvas, paint, true, 0, drawRect, false, needHighlight);
                            }
                        } else {
                            final KeyLayout subKey = subKeys[subKeyIdx];
                            subKey.copyBounds(k);
                            if (drawMainOnly) {
                                ThemeRenderer.drawKey(canvas, paint, true, 0, drawRect, false, subKey, 0, 0);
                            } else {
                                subKey.drawKey(canvas, paint, true, 0, drawRect, false, needHighlight);
                            }
                        }
                    } else if (drawMainOnly) {
                        ThemeRenderer.drawKey(canvas, paint, true, 0, drawRect, false, k, 0, 0);
                    } else {
                        k.drawKey(canvas, paint, true, 0, drawRect, false, needHighlight);
                    }
                }
            }
        }

        // candidateConfig is read without a null check, so a non-null subList needs a loaded list
        // config.
        if (subList != null && candidateConfig.kind < 2) {
            subList.drawWithOffset(canvas, xOffset);
        }
    }

    /**
     * Drops only the reference; the bitmap itself is not recycled here.
     */
    public final void recycleBitmap() {
        keyboardBitmap = null;
    }

    /**
     * With specialLayout off and the array null, hit-testing and drawing both skip the hot-letter
     * adjustments.
     */
    public final void resetHotLetterState() {
        specialLayout = false;
        needsRefresh = false;
        hotLetterState = null;
    }

    /**
     * Releases the keyboard data held by this handler.
     */
    public final void clean() {
        // Clearing ready first makes touch and draw calls return at once. keys and keyboardLayout
        // become null, so loadKeyboardData must run again before init.
        ready = false;
        keyboardLayout = null;
        candidateConfig = null;
        candidateData = null;
        auxData = null;
        inputData = null;
        keys = null;
        recycleBitmap();
        subList = null;
        listItems = null;
        listItemsAlt = null;
        candidateView = null;
        activeKey = 0;
    }

    /**
     * Copies the layout parts from the renderer slot. Keyboard 19 never gets a candidate bar, so
     * init reports hasCandidateBar false for it. Nothing changes when the slot is empty.
     */
    protected final void loadKeyboardData() {
        if (ThemeRenderer.instances == null || ThemeRenderer.instances[keyboardId] == null) {
            return;
        }
        keyboardLayout = ThemeRenderer.instances[keyboardId].panel;
        candidateConfig = ThemeRenderer.instances[keyboardId].listLayout;
        auxData = ThemeRenderer.instances[keyboardId].inputBar;
        inputData = ThemeRenderer.instances[keyboardId].hintConfig;
        if (keyboardId == 19) {
            candidateData = null;
        } else {
            candidateData = ThemeRenderer.instances[keyboardId].candidateBar;
        }
        keys = ThemeRenderer.instances[keyboardId].keyItems;
        subKeys = ThemeRenderer.instances[keyboardId].subKeys;
        keyboardTables = ThemeRenderer.instances[keyboardId].moreTables;
        keyCount = keyboardLayout.keyCount;
    }

    public final boolean isActiveKeyEnabled() {
        if (activeKey > 0) {
            return keys[activeKey].hasText;
        }
        return false;
    }

    /**
     * Registers each text key's mapping with the engine, holding the engine's lock for the whole
     * loop. A repeatDelay from 1 to 127 is the mapping key, and code 39 clears it. Lowercase is
     * stored back as uppercase: 'q' (113) becomes 'Q' (81). The key itself and every positive
     * hint, shift, type, long-press and alt code are then mapped to it. Values outside 1 to 127
     * are cleared. Afterwards resolveKey's letter path can run.
     */
    protected final void registerKeyMaps() {
        synchronized (AppState.imeEngine) {
            byte keyIndex;
            for (keyIndex = 1; keyIndex <= keyboardLayout.keyCount; keyIndex++) {
                if (keys[keyIndex] != null && keys[keyIndex].hasText) {
                    int keyCode = keys[keyIndex].repeatDelay;
                    if (keyCode > 0 && keyCode < 128) {
                        if (keyCode == 39) {
                            keys[keyIndex].repeatDelay = 0;
                        } else {
                            if (keyCode >= 'a' && keyCode <= 'z') {
                                keyCode -= 32;
                                keys[keyIndex].repeatDelay = keyCode;
                            }
                            AppState.imeEngine.PlSetKeyMap(keyCode, (char) keyCode);
                            if (keys[keyIndex].hintCode > 0) {
                                AppState.imeEngine.PlSetKeyMap(keyCode, (char) keys[keyIndex].hintCode);
                            }
                            if (keys[keyIndex].shiftCode > 0) {
                                AppState.imeEngine.PlSetKeyMap(keyCode, (char) keys[keyIndex].shiftCode);
                            }
                            if (keys[keyIndex].typeValue > 0) {
                                AppState.imeEngine.PlSetKeyMap(keyCode, (char) keys[keyIndex].typeValue);
                            }
                            if (keys[keyIndex].longPressCode > 0) {
                                AppState.imeEngine.PlSetKeyMap(keyCode, (char) keys[keyIndex].longPressCode);
                            }
                            if (keys[keyIndex].altCode > 0) {
                                AppState.imeEngine.PlSetKeyMap(keyCode, (char) keys[keyIndex].altCode);
                            }
                        }
                    } else {
                        keys[keyIndex].repeatDelay = 0;
                    }
                }
            }
        }
        keyMapReady = true;
    }

    public final void clearPressedKeys() {
        activeKey = 0;
        primaryKey = 0;
        secondaryKey = 0;
    }

    /**
     * True while either pointer holds a key or a list gesture is in progress.
     */
    public final boolean hasPendingInput() {
        final boolean selectReady = !(secondaryKey == 0 && primaryKey == 0);
        return selectReady | gestureActive;
    }

    /**
     * Clears both shared key states along with the pressed keys and coordinates, so neither a held
     * nor a sent code remains.
     */
    public final void resetKeys() {
        clearPressedKeys();
        downX = 0;
        downY = 0;
        lastX = 0;
        lastY = 0;
        keyState.reset();
        keySender.reset();
    }

    /**
     * A null tags argument brings back the configured labels. They end with the "+" item (the flag
     * named truncate) only when the keyboard is not id 19 and all the alternate labels are plain.
     */
    public final void setListItems(final String[] tags) {
        // Non-null tags replace the labels with candidates built from the settings. The null case
        // also returns the list to state 0 and resets its scroll.
        if (subList != null) {
            if (tags == null) {
                boolean truncate = false;
                if (keyboardId != 19) {
                    truncate = true;
                }
                if (truncate) {
                    truncate = CandidateView2.hasOnlyPlainLabels(listItemsAlt);
                }
                subList.setLabels(listItems, truncate);
                subList.prepareTags(listItemsAlt);
                subList.state = 0;
                subList.reset();
            } else {
                subList.setCandidates(settings, tags);
            }
        }
    }
}
