/*
 * Draws and drives a candidate strip made of a cached background bitmap, an optional list row
 * (subList) and a candidate bar rendered by CandidateRenderer. Key and touch focus is kept in the
 * static editPos: 0 none, 1 the list, 2 the bar, 3 a position from which the arrow keys lead into
 * the bar or the list. init() sums the row heights into AppState, paints the shared bitmap and
 * marks the view active, and onMeasure and onDraw use those heights. The key handler stores bar
 * commands in candler.pendingAction, and update() runs them later through handleCommand, which
 * pages, holds or commits via submit. setStrings and getStrs fill the bar one page at a time from
 * offsets kept in pageOffsets. onDraw sets candPanelShown and candViewShown, and the input
 * handlers then read those flags.
 */
package com.baidu.input.ime.cand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.baidu.BinaryEntry;
import com.baidu.ThemeRenderer;
import com.baidu.TvKeyMap;
import com.baidu.TvKeyNavigator;
import com.baidu.input.ime.AbsSoftView;
import com.baidu.input.ime.ImeInputState;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.ImeUserExperienceActivity;

import java.util.ArrayList;

/**
 * Fields such as subList, dragState, pendingFlag, active and holdCount are not declared here, so
 * they come from AbsSoftView; postDelayed(this, ...) needs this view to be a Runnable, which also
 * comes from that superclass.
 */
public final class CandidateView extends AbsSoftView {

    /**
     * Renderer for the candidate bar; while it is null, pendingFlag stays false and the bar paths
     * are skipped.
     */
    public CandidateRenderer candler;

    /**
     * Static, so one bitmap is shared by every instance; it stacks the list row's background above
     * the bar's, is rebuilt by drawCandBitmap and is drawn bottom-aligned in onDraw.
     */
    public static Bitmap cacheBitmap;

    /**
     * pressTime is set on touch down; prevTime and moveTime hold the times of the last two move
     * events, are both reset to 0 on each down, and give the fling duration passed to
     * subList.onScrollTick.
     */
    private long pressTime, prevTime, moveTime;

    /**
     * Created the first time onDraw paints the theme overlay and reused after that.
     */
    private Paint paint2;

    /**
     * Static focus position shared by key and touch handling; set it through setEditPos so the
     * bar's index display and selection follow, except on touch down, which resets it to 0
     * directly.
     */
    public static byte editPos;
    /**
     * The controller's key input state, handed to subList.handleSelection in commitSelection.
     */
    private ImeInputState inputState2;
    /**
     * 1-based number of the bar page now shown; page n starts at pageOffsets[n-1].
     */
    private int pageIndex;
    /**
     * Short candidate offsets: entry 0 is 0 and entry n is the end of page n, so page n covers
     * pageOffsets[n-1] up to that end. An entry is appended the first time a page is reached and
     * reused when paging back and forth.
     */
    private ArrayList pageOffsets;

    /**
     * Marks AppState.candidateReady false, enables long clicks, and takes the shared
     * WordActionDialog and the controller's key input state; update() does nothing while active is
     * false, and only init() sets it.
     */
    public CandidateView(ImeService is) {
        super(is, (byte) 2);
        setLongClickable(true);
        AppState.candidateReady = false;
        editor = WordActionDialog.getInstance(is);
        inputState2 = is.imeController.keyInput;
    }

    /**
     * Recomputes the strip's heights and repaints the cached background, only when
     * AppState.viewMode is 0. The area height sums the list row (when it accepts key type 2) and,
     * in candidate mode 2, the bar's rect height; a theme offset is then added to candViewHeight
     * alone. Example: list 40, bar 60 and offset 20 give candAreaHeight 100 and candViewHeight
     * 120, with the extra 20 rows above the area left for the ornament.
     */
    public final void init() {
        if (AppState.viewMode == 0) {
            // All three heights are zeroed first because the steps below only add to them.
            AppState.candViewHeight = AppState.candAreaHeight = AppState.candBarHeight = 0;

            if (hasSubList) {
                // Kind 0 gives layout 1 on top, 1 layout 1 below, 2 layout 2 on top, and 3 layout
                // 2 below; any other kind leaves both fields unchanged.
                switch (subList.style.kind) {
                    case 1:
                        inputState.listLayout = 1;
                        inputState.listOnTop = false;
                        break;
                    case 0:
                        inputState.listLayout = 1;
                        inputState.listOnTop = true;
                        break;
                    case 2:
                        inputState.listLayout = 2;
                        inputState.listOnTop = true;
                        break;
                    case 3:
                        inputState.listLayout = 2;
                        inputState.listOnTop = false;
                        break;
                }
                if (subList.isKeyAllowed((byte) 2)) {
                    AppState.candAreaHeight += subList.height;
                }
            }

            pendingFlag = false;
            if (candler != null && inputState.hasCandidateBar) {
                // layoutWindow receives the height taken so far by the list row, and its result
                // becomes pendingFlag, which gates every later use of the bar in this class.
                pendingFlag = candler.layoutWindow(AppState.candAreaHeight);

                candler.init();

                if (AppState.candMode == 2) {
                    // The bar height is read from the renderer's rect after layoutWindow and init
                    // have set it.
                    AppState.candBarHeight = candler.viewRect.height();
                    AppState.candAreaHeight += AppState.candBarHeight;
                }
            }

            // Runs after pendingFlag is known, because drawCandBitmap sizes the bitmap from the
            // list height plus, when pendingFlag is set, the bar rect.
            drawCandBitmap();

            if (pendingFlag) {
                candler.init();
            }

            // candViewHeight starts equal to the area height; only the theme offset below can make
            // it larger.
            AppState.candViewHeight = AppState.candAreaHeight;

            if (!ImeSettings.popIcon && ThemeRenderer.skinMode == 3) {
                int offsetHeight = ThemeRenderer.themeImage.computeOffset(true);
                // The ornament offset is added only when the service is not in fullscreen mode, or
                // when state flag 42 is set; the list row is shifted too only in layout 2.
                if (offsetHeight > 0 && (AppState.stateFlags[42] || !inputController.imeService.onEvaluateFullscreenMode())) {
                    AppState.candViewHeight += offsetHeight;
                    if (candler != null) {
                        candler.setOffset(offsetHeight);
                        if (hasSubList && inputState.listLayout == 2) {
                            subList.setOffset(offsetHeight);
                        }
                    }
                }
            }
            // State flag 1 is cleared unless the candidates were refreshed; setNotiAni sets it and
            // onDraw clears it when the bar animation ends.
            if (!AppState.candRefreshed) {
                inputState.setStateFlag((byte) 1, false);
            }

            active = true;

            // Both flags are recomputed by the next onDraw; until then the key and touch handlers
            // treat the list and the bar as hidden.
            candPanelShown = false;
            candViewShown = false;

            // No layout pass is requested while state flag 42 is set.
            if (!AppState.stateFlags[42]) {
                requestLayout();
            }
        }
    }

    /**
     * Runs deferred work in order: a command left in candler.pendingAction, then a pick requested
     * through selectRequested, then the repaint request in AppState.repaintState, then playMedia.
     */
    public final void update() {
        if (active) {
            if (candler != null && candler.pendingAction > 0) {
                // Every command except 15, which arms the hold timer, first cancels the running
                // query.
                if (candler.pendingAction != 15) {
                    inputController.cancelQuery(false);
                }
                handleCommand(candler.pendingAction);
                // pendingAction is cleared after the command runs, so each stored command is
                // handled once.
                if (candler != null) {
                    candler.pendingAction = 0;
                }
            }

            if (candler != null && candler.selectRequested) {
                // A pick cancels any pending hold: holdPending is dropped and the posted run of
                // this view is removed before the candidate is submitted.
                holdPending = false;
                removeCallbacks(this);

                candler.selectRequested = false;
                submit(candler.selectedIndex);
            }

            if (!inputState.suspended) {
                // Only repaint state 1 triggers an invalidate; any other value, such as the 2 set
                // by setStrings, is just reset to 0, and while suspended the state is kept.
                if (AppState.repaintState == 1) {
                    invalidate();
                }
                AppState.repaintState = 0;
            }

            playMedia();
        }
    }

    /**
     * Paints in layers: the cached background bottom-aligned, the theme ornament in the strip
     * above the area, the list row, then the bar. It schedules more frames while the bar animates
     * or the list scrolls, and draws nothing while input is suspended.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        if (inputState.suspended) {
            return;
        }

        candPanelShown = false;
        if (hasSubList && subList.isKeyAllowed((byte) 2)) {
            candPanelShown = true;
        }

        if (cacheBitmap != null) {
            canvas.clipRect(0, 0, AppState.screenWidth, AppState.candViewHeight, Region.Op.REPLACE);
            // The bitmap's bottom meets the view's bottom: with candViewHeight 120 and a 100-row
            // bitmap it is drawn at y 20, leaving the top 20 rows for the ornament.
            canvas.drawBitmap(cacheBitmap, 0, AppState.candViewHeight - cacheBitmap.getHeight(), null);
        }

        if (ThemeRenderer.skinMode == 3) {
            int ornHeight = ThemeRenderer.themeImage.computeOffset(true);

            if (ornHeight > 0) {
                if (ImeSettings.popIcon) {
                    // With popIcon the ornament goes to a separate ThemeOrnView, created once and
                    // kept on the controller, updated only in display mode 2 or while the input
                    // view is shown, and placed at candAreaHeight plus AppState.viewTop.
                    if (AppState.displayMode == 2 || inputController.imeService.isInputViewShown()) {
                        if (inputController.themeOrn == null) {
                            inputController.themeOrn = new ThemeOrnView(this, ornHeight);
                        }
                        inputController.themeOrn.update(this, AppState.candAreaHeight + AppState.viewTop, ornHeight);
                    }
                } else {
                    // Without popIcon the overlay is drawn into the top strip, candViewHeight
                    // minus candAreaHeight tall, and the clip is then restored to the full view so
                    // later layers are not cut off.
                    canvas.clipRect(0, 0, AppState.screenWidth, AppState.candViewHeight - AppState.candAreaHeight, Region.Op.REPLACE);
                    if (paint2 == null) {
                        paint2 = new Paint();
                    }
                    ThemeRenderer.drawOverlay(canvas, paint2);
                    canvas.clipRect(0, 0, AppState.screenWidth, AppState.candViewHeight, Region.Op.REPLACE);
                }
            } else if (inputController.themeOrn != null) {
                // A zero or negative ornament height dismisses an ornament view left from an
                // earlier draw.
                inputController.themeOrn.dismiss();
            }
        }

        if (candPanelShown) {
            // When the list needs sticking, first-load is cleared and holdRunnable is posted to
            // run 1500 ms later.
            if (isListNeedStick()) {
                setFirstLoad(false);
                setNeedStickScrollBar(true);
                postDelayed(holdRunnable, 1500);
            }

            subList.drawWithOffset(canvas, 0);
        }

        candViewShown = false;
        // The bar is drawn only in candidate mode 2 with an active renderer, and candViewShown
        // records that for the input handlers.
        if (pendingFlag && AppState.candMode == 2) {
            candViewShown = true;
            canvas.clipRect(0, 0, AppState.screenWidth, AppState.candViewHeight, Region.Op.REPLACE);
            candler.draw(canvas);

            // While stepAnimation reports more frames, another draw is posted; when it stops,
            // state flag 1 is cleared.
            if (candler.stepAnimation()) {
                CandidateRenderer.needRedraw = true;
                postInvalidate();
            } else {
                inputState.setStateFlag((byte) 1, false);
            }
        }

        if (candPanelShown) {
            // Once the list has stopped scrolling, a sticky scroll bar gets a single fresh
            // holdRunnable (the old one is removed first) and state flag 3 is cleared; while it
            // still scrolls, the next frame is requested 15 ms later.
            if (!needScroll() && !needScrollBack()) {
                if (needStickScrollBar()) {
                    setFirstLoad(false);
                    removeCallbacks(holdRunnable);
                    postDelayed(holdRunnable, 1500);
                }
                inputState.setStateFlag((byte) 3, false);
            } else {
                postInvalidateDelayed(15);
            }
        }
    }

    /**
     * Moves focus and selection between the list row and the bar with the D-pad, and always
     * returns true, so every key reaching this view is consumed. Keys on the bar are not acted on
     * here: the command from candler.getTouchAction is stored in pendingAction for update(). When
     * anything was handled, repaintState becomes 1 and the controller is updated.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent msg) {

        if (AppState.remapKeys) {
            // With remapping on, the key code is translated by fromKeyCode first; the listed TV
            // keys then go through toKeyCode before the switch below matches codes.
            keyCode = TvKeyNavigator.fromKeyCode(keyCode);
        }

        if (keyCode == TvKeyMap.MENU
                || keyCode == TvKeyMap.BACK
                || keyCode == TvKeyMap.OK
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == TvKeyMap.UP
                || keyCode == TvKeyMap.DOWN
                || keyCode == TvKeyMap.LEFT
                || keyCode == TvKeyMap.RIGHT) {
            keyCode = TvKeyNavigator.toKeyCode(keyCode);
        }

        boolean handled = false;
        // Key codes 59 and 60 (left and right shift) move the list selection forward and commit it
        // while the symbol lists show (direct commit).
        if (textState.symbolMode && (keyCode == 59 || keyCode == 60)) {
            // A true return from moveSelection marks the key handled, and only then is the new
            // item committed.
            if (handled = subList.moveSelection(1)) {
                commitSelection(true);
            }
        }
        if (!handled) {
            switch (editPos) {
                case 1:
                    switch (keyCode) {
                        case 22: //KEYCODE_DPAD_RIGHT
                            // Left and right step the list selection; in symbol mode the item is
                            // committed at once, otherwise it is only scrolled into view, and for
                            // input type 16 not even that.
                            if (handled = subList.moveSelection(1)) {
                                if (textState.symbolMode) {
                                    subList.scrollToSelected();
                                    commitSelection(true);
                                } else {
                                    if (textState.inputType != 16) {
                                        subList.scrollToSelected();
                                    }
                                }
                            }
                            break;
                        case 21: //KEYCODE_DPAD_LEFT
                            if (handled = subList.moveSelection(-1)) {
                                if (textState.symbolMode) {
                                    subList.scrollToSelected();
                                    commitSelection(true);
                                } else {
                                    if (textState.inputType != 16) {
                                        subList.scrollToSelected();
                                    }
                                }
                            }
                            break;
                        case 19: //KEYCODE_DPAD_UP
                            // Up with no selection (index below 0) selects the first item instead
                            // of moving.
                            if (subList.getSelectedIndex() >= 0) {
                                handled = subList.moveSelection(-1);
                            } else {
                                subList.setSelectedIndex(0);
                                handled = true;
                            }

                            if (handled) {
                                if (textState.symbolMode) {
                                    subList.scrollToSelected();
                                    commitSelection(true);
                                } else {
                                    if (textState.inputType != 16) {
                                        subList.scrollToSelected();
                                    }
                                }
                            }
                            break;
                        case 23: //KEYCODE_DPAD_CENTER
                            if (subList.getSelectedIndex() >= 0) {
                                subList.scrollToSelected();
                                subList.getSelectedIndex();
                                commitSelection(true);
                                handled = true;
                            }
                            break;
                        case 20: //KEYCODE_DPAD_DOWN
                            // Down leaves the list for the bar; for input type 16 the list
                            // selection is cleared unless the list state is 5. setEditPos falls
                            // back to 0 when the bar is inactive.
                            if (subList.state != 5 && (textState.inputType == 16)) {
                                subList.setSelectedIndex(-1);
                            }
                            setEditPos((byte) 2, true);
                            handled = true;
                            break;
                    }
                    break;

                case 2:
                    if (candPanelShown) {
                        // Up goes from the bar to the list only on page 1 (pageIndex 1 or less);
                        // on later pages it is passed to the bar as a command like other keys.
                        if (keyCode == 19 && pageIndex <= 1) {
                            setEditPos((byte) 1, true);
                            if (subList.state != 5) {
                                subList.setSelectedIndex(0);
                                if (textState.inputType != 16) {
                                    subList.scrollToSelected();
                                }
                            }
                            handled = true;
                        }
                    }
                    if (!handled) {
                        // A positive command is stored, not run, for update() to handle, and the
                        // word dialog is first given the current candidate string.
                        byte command = candler.getTouchAction(keyCode);
                        if (command > 0) {
                            candler.pendingAction = command;
                            if (editor != null) {
                                editor.setWord(AppState.candidateString);
                            }
                            handled = true;
                        }
                    }
                    break;

                case 3:
                    switch (keyCode) {
                        case 20: //KEYCODE_DPAD_DOWN
                        case 21: //KEYCODE_DPAD_LEFT
                        case 22: //KEYCODE_DPAD_RIGHT
                            // From position 3, down, left and right enter the bar only if the last
                            // draw showed it; up enters the list at item 0 only if the last draw
                            // showed the list.
                            if (candViewShown) {
                                setEditPos((byte) 2, true);
                                handled = true;
                            }
                            break;

                        case 19: //KEYCODE_DPAD_UP
                            if (candPanelShown) {
                                setEditPos((byte) 1, true);
                                subList.setSelectedIndex(0);
                                if (textState.symbolMode) {
                                    subList.scrollToSelected();
                                    commitSelection(true);
                                } else {
                                    if (textState.inputType != 16) {
                                        subList.scrollToSelected();
                                    }
                                }
                                handled = true;
                            }
                            break;
                    }
                    break;

            }
        }

        if (handled) {
            AppState.repaintState = 1;
            inputController.update();
        }

        return true;
    }

    /**
     * Routes a touch to the bar or the list; the choice is made on the down event and kept in
     * editPos for the moves and the up that follow. The bar gets the first chance on down, and the
     * list only if the bar did not take the point. Every event ends with repaintState 1, a
     * controller update and true.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // lastx and lasty are the current end point of the active pointer, and deltax and deltay
        // are its start point, not differences.
        int lastx = pointerHandler.getEndPoint(pointerHandler.pointerCount).x;
        int lasty = pointerHandler.getEndPoint(pointerHandler.pointerCount).y;
        int deltax = pointerHandler.getStartPoint(pointerHandler.pointerCount).x;
        int deltay = pointerHandler.getStartPoint(pointerHandler.pointerCount).y;
        int action = pointerHandler.action;

        CandidateRenderer.needRedraw = true;

        switch (action) {
            case 0:
                handled = false;
                AppState.touchConsumed = false;
                // Focus is reset on every down, so a touch outside both areas leaves editPos 0 and
                // its later moves are ignored.
                editPos = 0;

                if (candViewShown && inputState.hasCandidateBar) {
                    handled = candler.onTouchDown(lastx, lasty);
                    if (handled) {
                        // updatePos is false so the bar keeps the selection its own onTouchDown
                        // made.
                        setEditPos((byte) 2, false);
                    }
                }

                if (!handled && candPanelShown) {
                    if (subList.containsPoint(lastx, lasty)) {
                        subList.onTouchDown(lastx, lasty);
                        setEditPos((byte) 1, false);
                    }
                }

                switch (editPos) {
                    case 0:
                        break;

                    case 1:
                        startMedia(-1);
                        break;

                    case 2:
                        // The media index is -1 for the list; for the bar it is selectedIndex plus
                        // 1 while the renderer reports a held touch, otherwise its hover index.
                        startMedia(candler.touchHeld ? (candler.selectedIndex + 1) : candler.hoverIndex);
                        break;
                }

                pressTime = System.currentTimeMillis();
                // The move times are cleared so the up handler can tell whether at least two moves
                // happened.
                prevTime = moveTime = 0;
                break;

            default:
                // This default branch handles every action other than down (0) and up (1).
                switch (editPos) {
                    case 0:
                        break;

                    case 1:
                        subList.onScrollStart(deltax, deltay, lastx, lasty);
                        // prevTime takes the previous move's time before moveTime is updated, so
                        // the pair holds the last two moves.
                        prevTime = moveTime;
                        moveTime = System.currentTimeMillis();
                        break;

                    case 2:
                        // Bar moves are dropped once the touch has been consumed.
                        if (!AppState.touchConsumed && candler != null) {
                            candler.onTouchEvent(lastx, lasty, deltax);
                        }
                        break;
                }
                break;

            case 1:
                // A consumed touch only resets the bar; the hold is not ended and nothing is
                // committed.
                if (AppState.touchConsumed) {
                    candler.resetState(false, false);
                    break;
                }
                endHold();
                switch (editPos) {
                    case 1:
                        // With fewer than two moves prevTime is still 0, so the press time is
                        // used. Example: press at 1000 ms, moves at 1100 and 1150, release at
                        // 1170: prevTime is 1100 and the tick gets 70 ms.
                        if (prevTime == 0) {
                            prevTime = pressTime;
                        }

                        //Press up in the drawSubList
                        int optIndex = subList.getSelectedIndex();
                        // The selection from before the release was saved above, because a
                        // scroll-back restores it as the pending index instead of committing.
                        subList.onTouchUp(lastx, lasty);
                        subList.onScrollTick(System.currentTimeMillis() - prevTime);

                        boolean invokedTouch = subList.containsPoint(lastx, lasty);

                        // A list still scrolling after release sets state flag 3, which onDraw
                        // clears once scrolling stops.
                        if (subList.isScrolling()) {
                            inputState.setStateFlag((byte) 3, true);
                        }

                        if (subList.needScrollBack()) {
                            subList.scrollBack();
                            subList.setPendingIndex(optIndex);
                            break;
                        }

                        // invokedTouch tells handleSelection whether the release landed inside the
                        // list.
                        commitSelection(invokedTouch);
                        break;

                    case 0:
                        if (candler != null) {
                            candler.resetState(false, false);
                        }
                        break;

                    case 2:
                        if (candler != null) {
                            candler.onTouchUp(lastx, lasty);
                        }
                        break;
                }
                break;
        }
        AppState.repaintState = 1;
        inputController.update();
        return true;
    }

    /**
     * Attaching a renderer turns pendingFlag on and detaching turns it off; either way active is
     * cleared, so update() waits for the next init().
     */
    public final void setCandler(CandidateRenderer cr) {
        candler = cr;
        pendingFlag = cr != null;
        active = false;
    }

    /**
     * The given measure specs are ignored: the view is always screen-wide and candViewHeight tall,
     * so init() must run before a measure gives the right height. In symbol mode with a bar, each
     * measure refills the bar from page 1 through setStrings.
     */
    @Override
    protected final void onMeasure(int w, int h) {
        int width = AppState.screenWidth;
        int height = AppState.candViewHeight;

        if (inputState.hasCandidateBar
                && candler != null
                && textState.symbolMode) {
            setStrings();
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Clears the composing text when state flag 44 is set or the bar's drawState is 1, but only if
     * the composing string is not available; it then marks the string index -12 and drawState 0.
     * candler must be non-null.
     */
    private final void resetComposition() {
        if ((AppState.stateFlags[44] || candler.drawState == 1)
                && !AppState.composingString.isAvailable()) {
            inputController.clearComposing();
            AppState.composingString.index = -12;
            candler.drawState = 0;
        }
    }

    /**
     * Maps a digit key to a bar slot and submits it, only while focus is on the bar and there are
     * candidates or symbol mode is on. 48 maps to slot 9; other keys take their low four bits
     * minus one, so 49 gives 0 and 57 gives 8. A slot that submit refuses still counts as handled.
     */
    public final boolean handlerNumInput(int key) {
        int index;
        if (key == 48) {
            index = 9;
        } else {
            index = key & 0x0F;
            index -= 1;
        }
        boolean handled = false;

        switch (editPos) {
            case 2:
                if (dragState.candidateTotal > 0 || textState.symbolMode) {
                    handled = true;
                    submit(index);
                }
                break;
        }
        return handled;
    }

    /**
     * Commits a candidate of the current page and sends a byte event code for it. Only indices
     * below candidateCount are accepted, and only candidates that are available or carry index
     * -14.
     */
    public final void submit(int index) {
        if (index >= 0 && index < candler.candidateCount) {
            CoreString candidate = candler.candidates[index];
            if (candidate.isAvailable() || candidate.index == -14) {
                int code;
                // The code is 33 for index -18; otherwise it is the position (page start plus
                // index) plus 1, capped at 17, or for index -13 plus 49, capped at 64; a negative
                // position gives 17 or 64. Example: start 10, index 3 gives 14, or 62 for a -13
                // candidate; position 20 gives 17.
                if (candidate.index == -18) {
                    code = 33;
                } else {
                    // With pageIndex 0, before setStrings has run, the page start is taken as 0.
                    int levelOffset = pageIndex > 0 ? ((Short) pageOffsets.get(pageIndex - 1)) : 0;
                    code = levelOffset + index;

                    if (candidate.index == -13) {
                        if (code < 0) {
                            code = 64;
                        } else {
                            code += 49;
                            if (code > 64) {
                                code = 64;
                            }
                        }
                    } else if (code < 0) {
                        code = 17;
                    } else {
                        code += 1;
                        if (code > 16) {
                            code = 17;
                        }
                    }
                }

                AppState.sendByteEvent((byte) 3, (byte) 1, (byte) code);

                //Output the candidate content.
                if (textState.symbolMode) {
                    inputController.commitText(candidate.value);
                    if (candidate.isEmoji() && AppState.listIndex == 3 || AppState.listIndex == 4) {
                        AppState.settings.setByte(1881, AppState.listIndex); // as a picked symbol: Alt+Space reopens its list
                    }
                    AppState.wordHistory.recordWord(candidate.value);
                    if (!AppState.listItemLocks[AppState.listIndex]) {
                        inputController.handleAction(4);
                    }
                } else {
                    inputController.commitCandidate(candidate);
                }
            }
        }
    }

    /**
     * Commits the pending input text (the part already picked) before the candidate, then ends input.
     */
    public final void submitForce(int index) {
        // Unlike submit, this refuses a candidate with index -14 that is not available, and it
        // sends no byte event.
        if (index >= 0 && index < candler.candidateCount) {
            CoreString candidate = candler.candidates[index];
            if (candidate.isAvailable()) {
                inputController.commitText(dragState.getCommittedText());
                inputController.commitText(candidate.value);
                inputController.finishComposing();
            }
        }
    }

    public final void setListItems(String[] items) {
        // A null array empties the list: its labels are cleared (the second argument is true below
        // level 14), its state goes to 0 and it is reset. Nothing happens when there is no list.
        if (subList != null) {
            if (items == null) {
                subList.setLabels(null, inputState.level < 14);
                subList.state = 0;
                subList.reset();
            } else {
                subList.setCandidates(textState, items);
            }
        }
    }

    /**
     * Passes the current list selection to the list's own handler; only a result of 2 acts,
     * storing that index as AppState.listIndex and running action 123.
     */
    private final void commitSelection(boolean invokedTouch) {
        int newSelectedIndex = subList.getSelectedIndex();

        int selectValue = subList.handleSelection(newSelectedIndex, invokedTouch, inputState2, true);
        switch (selectValue) {
            case 2:
                AppState.listIndex = newSelectedIndex;
                inputController.handleAction(123);
                break;

            case 1:
                break;
        }
    }

    public final void setNotiAni() {
        // The animation starts only when the renderer has a lock rect, and state flag 1 stays set
        // until onDraw sees stepAnimation finish.
        if (candler != null && candler.getLockRect() != null) {
            inputState.setStateFlag((byte) 1, true);
            candler.setNotiAni();
            postInvalidate();
        }
    }

    /**
     * Paints the static cacheBitmap: the list row's background in the top subList.height rows and
     * the bar's background in the bottom rows, as many as its rect height. Example: list 40 and
     * bar 60 give a 100-row bitmap with the bar clipped to rows 40 to 100. With no list and no
     * active bar the old bitmap is left untouched.
     */
    private final void drawCandBitmap() {
        int subDim = 0, candDim;
        int subDivide = 0, candDivide = 0;
        if (hasSubList) {
            subDim += subList.height;
            subDivide += subList.height;
        }

        if (pendingFlag) {
            subDim += candler.viewRect.height();
        }

        if (subDim == 0) {
            return;
        }

        // Reuse the cached bitmap when its height still fits
        candDim = cacheBitmap == null ? 0 : cacheBitmap.getHeight();
        // A bitmap of the same height is cleared to transparent and reused; only a height change
        // allocates a new screen-wide ARGB_8888 bitmap.
        if (subDim == candDim) {
            cacheBitmap.eraseColor(0);
        } else {
            cacheBitmap = Bitmap.createBitmap(AppState.screenWidth, subDim, Bitmap.Config.ARGB_8888);
        }

        Canvas tempCanvas = new Canvas(cacheBitmap);

        // A skin image counts only if the skin mode is positive and the bar bitmap exists and is
        // not recycled.
        boolean hasSkinImage = ThemeRenderer.skinMode > 0 && ThemeRenderer.barBitmap != null && !ThemeRenderer.barBitmap.isRecycled();
        if (AppState.barImageFlag > 0 && ThemeRenderer.barBitmap != null && !ThemeRenderer.barBitmap.isRecycled()) {
            tempCanvas.drawBitmap(ThemeRenderer.barBitmap, 0, 0, null);
        }

        if (hasSkinImage) {
            // Skin mode 3 paints the themed background split at subDivide, the list height; other
            // modes draw the bar bitmap at the origin.
            switch (ThemeRenderer.skinMode) {
                case 3:
                    if (ThemeRenderer.themeImage.hasFlag(2)) {
                        ThemeRenderer.drawBarBackground(tempCanvas, subDivide, subDim);
                    }
                    break;

                default:
                    tempCanvas.drawBitmap(ThemeRenderer.barBitmap, 0, 0, null);
            }

            // When the theme image has flag 2, what has been drawn so far is final and the list
            // and bar drawables are skipped.
            if (ThemeRenderer.themeImage.hasFlag(2)) {
                return;
            }
        }

        // The clip spans AppState.barLeft to barRight, and its top stays 0 for the list row.
        Rect clip = new Rect();
        clip.left = AppState.barLeft;
        clip.right = AppState.barRight;

        Paint barPaint = new Paint();

        if (hasSubList && subList.backgroundDrawable != null) {
            clip.bottom = subList.height;
            if (!hasSkinImage && subList.backgroundDrawable != null) {
                // The drawable's first pass (flag false) runs only without a skin image; the
                // second pass always runs, with byte 1 when there is a skin image.
                subList.backgroundDrawable.draw(tempCanvas, barPaint, clip, false, (byte) 0);
            }

            if (subList.backgroundDrawable != null) {
                subList.backgroundDrawable.draw(tempCanvas, barPaint, clip, true, hasSkinImage ? (byte) 1 : (byte) 0);
            }
        }

        if (pendingFlag && candler.backgroundImage != null) {
            clip.bottom = subDim;
            clip.top = subDim - candler.viewRect.height();
            // tempCanvas.clipRect limits every later draw on this canvas to the bar rows.
            tempCanvas.clipRect(clip);
            if (!hasSkinImage && candler.backgroundImage != null) {
                candler.backgroundImage.draw(tempCanvas, barPaint, clip, false, (byte) 0);
            }

            if (candler.backgroundImage != null) {
                candler.backgroundImage.draw(tempCanvas, barPaint, clip, true, hasSkinImage ? (byte) 1 : (byte) 0);
            }
        }
    }

    /**
     * Recomputes the current page's end offset after the drag alignment changes. The entry removed
     * at pageIndex is replaced by the new value inserted at the same index, so the list keeps its size.
     */
    public final void resetCandAlign() {
        // Does nothing until setStrings has built pageOffsets.
        if (pageOffsets == null || dragState == null) {
            return;
        }

        // keyTypeBase becomes 0 on the first page, otherwise the stored end of the current page,
        // and is set before the function keys are rebuilt.
        if (candler.noPrevPage) {
            dragState.keyTypeBase = 0;
        } else {
            dragState.keyTypeBase = ((Short) pageOffsets.get(pageIndex));
        }

        dragState.buildFunctionKeys();
        // Removing the entry at pageIndex before calling getStrs is harmless, because getStrs
        // reads only index pageIndex-1.
        pageOffsets.remove(pageIndex);

        int strOffset = getStrs();
        pageOffsets.add(pageIndex, (short) strOffset);
    }

    /**
     * Sets the focus position and updates the bar to match. On the bar (2) indices are shown only
     * in display mode 2 and updatePos selects item 0; on 1 or 3 indices are hidden and updatePos
     * clears the selection to -1. Without an active bar, position 2 falls back to 0 while 1 and 3
     * are kept.
     */
    public final void setEditPos(byte newPos, boolean updatePos) {
        editPos = newPos;

        if (pendingFlag) {
            switch (editPos) {
                case 1:
                    candler.showIndices = false;
                    if (updatePos) {
                        candler.selectedIndex = -1;
                        CandidateRenderer.needRedraw = true;
                    }
                    break;

                case 2:
                    if (AppState.displayMode == 2) {
                        candler.showIndices = true;
                    } else {
                        candler.showIndices = false;
                    }
                    if (updatePos) {
                        candler.selectedIndex = 0;
                    }
                    CandidateRenderer.needRedraw = true;
                    break;

                case 3:
                    candler.showIndices = false;
                    if (updatePos) {
                        candler.selectedIndex = -1;
                        CandidateRenderer.needRedraw = true;
                    }
                    break;
            }
        } else {
            if (newPos == 2) {
                editPos = 0;
            }
        }
    }

    /**
     * Runs one command taken from candler.pendingAction: 15 and 17 arm the hold runnable, 16 acts
     * on the hovered key entry, 18 cancels a hold, 19 starts the notification animation, and 1, 2,
     * 3 and 8 to 14 page the bar or run a controller action; other codes do nothing.
     */
    private final void handleCommand(byte command) {
        switch (command) {
            case 17:
                removeCallbacks(this);
                // The hover index becomes holdCount, and the view's run is posted 800 ms later
                // only when that index is positive.
                holdCount = getFocusIcon();

                if (holdCount > 0) {
                    postDelayed(this, 800);
                }
                break;

            case 16:
                holdCount = 0;
                BinaryEntry value = candler.getHoverEntry();
                if (value != null) {
                    int key = value.key;
                    if (value.hasIndices) {
                        // An entry with indices is replaced by its alternate when pickActiveValue
                        // returns a value from 1 to alternateCount.
                        short popupValue = value.pickActiveValue();
                        if (popupValue > 0 && popupValue <= candler.imeContext.layout.getConfig().alternateCount) {
                            value = candler.imeContext.layout.getAlternate(popupValue);
                            key = value.key;
                        }
                    }

                    // Three key values have their own handling (a settings hint, a status segment,
                    // a text commit); any other positive key clears the candidates and runs as a
                    // controller action from its low 16 bits, except key 983049 on page 1 with no
                    // next page.
                    if (key == 983071) {
                        if (candler.showSettingsHint()) {
                            inputController.handleAction(31);
                        }
                        break;
                    } else if (key == 983054) {
                        handleStatusAction();
                        break;
                    } else if (key == 983118) {
                        if (value.text != null) {
                            inputController.commitText(value.text);
                        }
                        break;
                    } else if (key > 0) {
                        candler.clearCandidates(false);
                        if (key == 983049 && pageIndex == 1 && candler.noNextPage) {
                            break;
                        }
                        inputController.handleAction(key & 0xFFFF);
                    }
                }
                break;

            case 15:
                removeCallbacks(this);
                holdPending = true;
                // The editor gets the selected candidate only for indices 0 to 16; the hold is
                // posted either way.
                if (candler.selectedIndex >= 0 && candler.selectedIndex <= 16) {
                    editor.setWord(candler.candidates[candler.selectedIndex]);
                }
                postDelayed(this, 800);
                break;

            case 2:
            case 8:
            case 11:
            case 12:
            case 1:
            case 13:
            case 10:
            case 9:
            case 3:
            case 14:
                if (command == 1) {
                    // Command 1 runs action 9 unless page 1 is the only page or the input type is
                    // 48.
                    if (!((pageIndex == 1 && candler.noNextPage) || textState.inputType == 48)) {
                        inputController.handleAction(9);
                    }
                } else if (command == 2 || command == 8 || command == 11 || command == 12) {
                    // Page backwards
                    if (pageIndex > 1) {
                        // Paging back refills from the earlier page's start; command 2 also
                        // scrolls the renderer by 1, and command 12 steps back one more page when
                        // there is one.
                        pageIndex--;

                        if (command == 2) {
                            candler.startScroll(1);
                        }
                        resetComposition();
                        getStrs();

                        if (command == 12) {
                            if (pageIndex > 1) {
                                pageIndex--;
                                getStrs();
                            } else {
                                // slideDir is set after getStrs because getStrs resets it to 0.
                                CandidateRenderer.slideDir = 1;
                            }
                        }
                    } else {
                        // On the first page nothing is refilled: commands 8 and 11 set slide
                        // direction 1, and the others only request a redraw.
                        resetComposition();
                        switch (command) {
                            case 8:
                            case 11:
                                CandidateRenderer.slideDir = 1;
                                break;

                            default:
                                CandidateRenderer.needRedraw = true;
                        }
                    }
                } else if (command == 3 || command == 13 || command == 10 || command == 9) {
                    // Page forwards while a candidate follows the current page
                    CoreString nonExist = candler.candidates[candler.candidateCount];
                    // The slot just past the last shown candidate tells whether more follow, and a
                    // null or unoccupied slot means this is the last page; this reads
                    // candidates[candidateCount], so the array must be longer than the page.
                    if (nonExist == null || !nonExist.isOccupted()) {
                        resetComposition();
                        switch (command) {
                            case 10:
                            case 9:
                                CandidateRenderer.slideDir = 2;
                                break;

                            default:
                                CandidateRenderer.needRedraw = true;
                        }
                    } else {
                        // Paging forward appends the new page's end only the first time that page
                        // is reached. Example: [0, 8] on page 1 becomes [0, 8, 15] on page 2 when
                        // that page holds 7 candidates.
                        pageIndex++;

                        if (command == 3) {
                            candler.startScroll(-1);
                        }
                        resetComposition();

                        int offsetInput = getStrs();
                        if (pageIndex >= pageOffsets.size()) {
                            pageOffsets.add((short) offsetInput);
                        }

                        // Command 13 tries a second step forward; without another page it only
                        // sets slide direction 2.
                        if (command == 13) {
                            CoreString next = candler.candidates[candler.candidateCount];
                            if (next == null || !next.isOccupted()) {
                                CandidateRenderer.slideDir = 2;
                            } else {
                                pageIndex++;

                                offsetInput = getStrs();

                                if (pageIndex >= pageOffsets.size()) {
                                    pageOffsets.add((short) (offsetInput));
                                }
                            }
                        }
                    }
                } else if (command == 14) {
                    inputController.handleAction(8);
                    break;
                }
                break;

            case 18:
                // Cancels a hold fully: the flag, the count and the posted run of this view.
                holdPending = false;
                holdCount = 0;
                removeCallbacks(this);
                break;

            case 19:
                setNotiAni();
                break;
        }
    }

    /**
     * Acts on the bar's pressed status segment. Segment -2 opens an activity, without hiding the
     * keyboard and with a listener attached when keyboard mode is active; other negative segments
     * do nothing. Segments 0 and 3 show a hint and run action 72 or 73, with 3 acting only while
     * featureLock is 0 or less. Any other segment counts a use in setting 1692, sends the segment
     * plus 1 and refreshes the status.
     */
    private final void handleStatusAction() {
        boolean bNeedRepaintStatusBar = true;
        int focused = candler.getPressedSegment();

        if (focused < 0) {
            if (focused == -2) {
                if (AppState.isKeyboardModeActive()) {
                    ImeLauncher.launchActivity(getContext(), (byte) 37, "13");
                    ImeUserExperienceActivity.listener = new HideKeyboardListener(this);
                } else {
                    inputController.imeService.hideSoft();
                    ImeLauncher.launchActivity(getContext(), (byte) 33, null);
                }
            }
            return;

        }
        switch (focused) {

            case 0:
                candler.showSegmentHint(focused);
                inputController.handleAction(72);
                break;

            case 3:
                if (AppState.featureLock <= 0) {
                    int type = AppState.settings.getByte(1887);
                    // Only the low four bits of setting 1887 are kept.
                    AppState.settings.setByte(1887, type & 15);
                    candler.showSegmentHint(focused);
                    inputController.handleAction(73);
                    break;
                }
                return;

            default:
                AppState.settings.incrementShort(1692);
                // focused is raised by 2 and sent minus 1, so segment 1 sends 2 and segment 4
                // sends 5.
                focused += 2;
                AppState.sendByteEvent((byte) 4, (byte) 1, (byte) (focused - 1));
                bNeedRepaintStatusBar = false;
                candler.pendingLayout = false;
                break;
        }
        // Only the default branch clears bNeedRepaintStatusBar, so only that branch refreshes the
        // status.
        if (!bNeedRepaintStatusBar) {
            candler.refreshStatus();
        }
    }

    @Override
    public final short getFocusIcon() {
        // Gives 0 when no renderer is attached.
        return candler == null ? 0 : candler.hoverIndex;
    }

    public final void copyFirstWord() {
        if (candler != null) {
            // Slot 0 holds the first candidate of the page now shown.
            AppState.candidateString.copy(candler.candidates[0]);
        }
    }

    /**
     * Fills the bar with page pageIndex and returns the offset just past its last candidate, which
     * callers store as that page's end. pageIndex must be at least 1 with that page's start
     * already stored. Example: start 8 with 7 candidates built returns 15. It also sets the first
     * and last page flags, mirrors them into state flags 49 and 50, resets slideDir and, on the
     * bar in display mode 2, selects item 0.
     */
    public final int getStrs() {
        // Fill the current page starting at its stored offset
        int startIndex = ((Short) pageOffsets.get(pageIndex - 1));
        dragState.fillCandidates(candler.candidates, AppState.candidateType, (short) startIndex);

        if (dragState.candidateTotal > 0) {
            // The word dialog gets the current candidate string only when there are candidates.
            editor.setWord(AppState.candidateString);
        }

        int realIndex = startIndex + candler.buildCandidates();
        candler.drawState = 0;
        // drawState 1 marks the first page while composeState is 1, and resetComposition checks
        // for it.
        if (startIndex == 0 && AppState.composeState == 1) {
            candler.drawState = 1;
        }
        candler.noPrevPage = startIndex == 0;
        // buildCandidates cleared noNextPage and the layout set it if the page met an empty slot;
        // otherwise it is set when the page reaches the total.
        if (!candler.noNextPage) {
            candler.noNextPage = realIndex >= dragState.candidateTotal;
        }

        AppState.stateFlags[49] = candler.noPrevPage;
        AppState.stateFlags[50] = candler.noNextPage;

        CandidateRenderer.slideDir = 0;

        if (AppState.displayMode == 2 && editPos == 2) {
            candler.selectedIndex = 0;
        }

        return realIndex;
    }

    public final void setStrings() {
        // Restarts paging at page 1 with 0 as its start. Without a renderer a second 0 is stored
        // as the end; otherwise the page is built and its end appended. Invalidation and
        // repaintState 2 are skipped while suspended.
        pageIndex = 1;
        pageOffsets = new ArrayList();
        pageOffsets.add((short) 0);

        if (candler == null) {
            pageOffsets.add((short) 0);
        } else {
            candler.clearCandidates(true);
            int offset = getStrs();

            pageOffsets.add((short) offset);
            if (inputState.suspended) {
                return;
            }

            postInvalidate();
            AppState.repaintState = 2;
        }
    }

}
