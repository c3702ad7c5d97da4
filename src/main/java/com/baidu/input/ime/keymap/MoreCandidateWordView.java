/*
 * The popup page shows the expanded candidate list; it scrolls by drag, fling and page calls and
 * snaps to row boundaries. onTouchEvent feeds a VelocityTracker and the CandidateListView keyMap,
 * and on release a fling starts the Scroller. Each onDraw calls continueScroll, which moves keyMap
 * by the scroller's latest step. When scrolling stops, it aligns to a row and schedules
 * scrollBackTask after 1500 ms. Pressing a word in the flick area hands it to WordActionDialog and
 * posts this view to run after 800 ms. setKeymapType picks the list mode and skin, and show places
 * the popup at the bottom left.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.Scroller;

import com.baidu.KeyLayout;
import com.baidu.ThemeRenderer;
import com.baidu.input.ime.AbsSoftView;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeService;

/**
 * 候选区展开页
 */
public final class MoreCandidateWordView extends AbsSoftView {
    public MoreCandidateWordView(ImeService service) {
        super(service, (byte) 3);
        // The shared word menu; setWord is called on it when a word is pressed.
        editor = WordActionDialog.getInstance(service);
        popup = new PopupWindow(this);
        scroller = new Scroller(service);
        minFlingVelocity = ViewConfiguration.get(service).getScaledMinimumFlingVelocity();
        // Zero here, and reset on every down, up and dismiss.
        lastTapTime = 0;
    }


    /**
     * Not used while a finger is on the page (gesture state 1). The remainder of the scroll
     * position modulo the cell height is how far the list sits off a row boundary; it scrolls
     * 500 ms to the next or previous boundary depending on the fling direction. Once aligned, it
     * clears flag 4 and schedules the scroll-back task once after 1500 ms.
     */
    private final void alignPage() {
        if (gestureState != 1) {
            int offset = keyMap.getScrollY();
            // Worked example: scrollY -130 with a cell height of 50 gives 130 % 50 = 30. Positive
            // velocity scrolls those 30 back; otherwise it scrolls 50 - 30 = 20 onward.
            offset = -offset % keyMap.getCellHeight();
            if (offset != 0) {
                /* 对齐页面 */
                if (scrollVelocity > 0)
                    scroller.startScroll(0, 0, 0, offset, 500);
                else
                    scroller.startScroll(0, 0, 0, keyMap.getCellHeight() - offset, 500);
                // startScroll begins at 0, so continueScroll measures its steps from 0.
                lastScrollY = 0;
                postInvalidate();
            } else {
                inputState.setStateFlag((byte) 4, false);
                scroller.abortAnimation();
                if (!hideScheduled) {
                    postDelayed(scrollBackTask, 1500);
                    hideScheduled = true;
                }
            }
        }
    }


    private final void continueScroll() {
        // This runs from every onDraw. While the scroller moves, only the step since lastScrollY
        // is applied: getCurrY going 0, 40, 70 scrolls by 40 and then 30, upward or downward by
        // the sign of scrollVelocity.
        if (scroller.computeScrollOffset()) {
            int offset = scroller.getCurrY();
            if (lastScrollY != offset) {
                // Any movement cancels a pending scroll-back and marks scrolling with state flag
                // 4.
                removeCallbacks(scrollBackTask);
                hideScheduled = false;
                inputState.setStateFlag((byte) 4, true);
                /* 仍然在滚动 */
                if (scrollVelocity > 0) {
                    keyMap.scrollBy(offset - lastScrollY);
                } else {
                    keyMap.scrollBy(lastScrollY - offset);
                }
                postInvalidate();
                lastScrollY = offset;
            } else {
                /* 当前fling已经走到尽头;但不确定是否对齐了 */
                int extra = keyMap.getScrollY();
                extra = -extra % keyMap.getCellHeight();
                if (extra != 0) {
                    // A current y of 0 means the scroller has not moved, so the list snaps at
                    // once; otherwise alignPage animates the rest.
                    if (offset == 0) {
                        /* 对齐页面 */
                        if (scrollVelocity > 0)
                            keyMap.scrollBy(extra);
                        else
                            keyMap.scrollBy(-(keyMap.getCellHeight() - extra));
                        postInvalidate();
                        scroller.abortAnimation();
                    } else
                        alignPage();
                } else {
                    inputState.setStateFlag((byte) 4, false);
                    scroller.abortAnimation();
                    // hideScheduled keeps scrollBackTask from being posted twice before the next
                    // movement or touch clears it.
                    if (!hideScheduled) {
                        postDelayed(scrollBackTask, 1500);
                        hideScheduled = true;
                    }
                }
            }
        } else {
            alignPage();
        }
    }


    @Override
    protected final boolean cantGoon(int groupIndex, int focusValue) {
        return inputState.isPlaying();
    }


    public final void cleanSelected_FocusCellIndex() {
        if ((keyMap != null) && (keyMap.subList != null)) {
            keyMap.subList.clearSelectedIndex();
            keyMap.subList.clearPendingIndex();
        }
    }

    public final void cleanSkins() {
        keyMap.clean();
        keyMap.invalidateCache();
        keymapName = null;
    }

    public final void dismiss() {
        if (popup.isShowing()) {
            // Both delayed tasks are removed so neither runs on the hidden page; lastTapTime is
            // cleared for the next opening.
            inputState.setStateFlag((byte) 10, false);
            removeCallbacks(holdRunnable);
            removeCallbacks(scrollBackTask);
            popup.dismiss();
            release();
            lastTapTime = 0;
        }
    }

    public final CandidateListView getCurrentKeyMap() {
        return keyMap;
    }

    @Override
    protected final KeyLayout getHoldKey() {
        // An activeKey of zero or less means no key is held, so keys[0] is never returned.
        return (keyMap == null || keyMap.activeKey <= 0)
                ? null : keyMap.keys[keyMap.activeKey];
    }

    public final String getSelectedLabel() {
        return keyMap.subList.getSelectedLabel();
    }

    public final void initPageScrollBar() {
        keyMap.computeThumb();
    }

    public final boolean isShowing() {
        return popup.isShowing();
    }


    @Override
    protected final void onDraw(Canvas canvas) {
        // Drawing is skipped entirely while redrawFlags bit 2 is set.
        if ((inputState.redrawFlags & 2) != 0)
            return;
        boolean sticky = false;

        if (isListNeedStick()) {
            setNeedStickScrollBar(true);
            sticky = true;
        }
        // On the first draw of a list without more pages, or when the list needs to stick, the
        // thumb shows and both delayed tasks are posted for 1500 ms; setFirstLoad(false) makes
        // this happen once.
        if (firstLoad && !keyMap.hasMorePages()) {
            keyMap.setShowThumb(true);
            sticky = true;
        }
        if (sticky) {
            setFirstLoad(false);
            postDelayed(scrollBackTask, 1500);
            postDelayed(holdRunnable, 1500);
        }

        /* 绘制画面 */
        keyMap.drawKeyboard(canvas, paint3, 0);

        // Invalidating keeps frames coming while a scroll or scroll-back is pending; otherwise the
        // hold timer restarts and flag 3 is cleared.
        if (needScroll() || needScrollBack())
            postInvalidate();
        else {
            if (needStickScrollBar()) {
                removeCallbacks(holdRunnable);
                postDelayed(holdRunnable, 1500);
            }
            inputState.setStateFlag((byte) 3, false);
        }

        // The Scroller only advances through these per-frame calls.
        continueScroll();
        playMedia();

        if (AppState.miniMode > 0) {
            drawMiniCtrl(canvas, paint3, keyMap.keyboardLayout.bounds.height(), false);
        }
    }


    @Override
    protected final void onRelease() {
        keyMap.recycleBitmap();
    }


    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Events are swallowed while the page is not set up or any redraw flag is set.
        if ((inputState == null) || (KeymapTouchHandler.keySender == null) || inputState.redrawFlags != 0)
            return true;

        int index = pointerHandler.action;

        //对连击进行防止
        int now = (int) (System.currentTimeMillis() & 0xFFFFFFL);
        if ((now - lastTapTime) < 320) {
            if (index == MotionEvent.ACTION_UP)
                lastTapTime = 0;
            return true;
        }

        // The end point of the latest pointer is used for every action.
        int x = pointerHandler.getEndPoint(pointerHandler.pointerCount).x;
        int y = pointerHandler.getEndPoint(pointerHandler.pointerCount).y;
        keyMap.pointerIndex = 1;

        switch (index) {
            case MotionEvent.ACTION_DOWN:
                hideScheduled = false;
                if (velocityTracker == null)
                    velocityTracker = VelocityTracker.obtain();

                velocityTracker.addMovement(event);
                keyMap.onTouchDown(x, y);
                // -1 is passed instead of the key while a gesture is active.
                startMedia((keyMap.gestureActive) ? -1 : keyMap.activeKey);
                wasScrolling = false;
                // wasScrolling records that this touch stopped a running scroll, so its release is
                // not taken as a tap unless the thumb is at the end.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    wasScrolling = true;
                }
                inputState.setStateFlag((byte) 4, false);
                if (keyMap.flickActive) {
                    keyMap.setTouchPosition(x, y);
                    // A pressed word is stored in the menu and in candidateString, and this view
                    // runs after 1200 - 400 = 800 ms unless ACTION_UP removes it first.
                    CoreString word = keyMap.getPressedItem();
                    if (word != null) {
                        editor.setWord(word);
                        AppState.candidateString.copy(word);
                        holdPending = true;
                        postDelayed(this, 1200 - 400);
                    }
                } else
                    startHold(getHoldKey());

                lastTapTime = 0;
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null)
                    return true;
                velocityTracker.addMovement(event);
                VelocityTracker tracker = velocityTracker;

                // The unit 1000 gives velocity in pixels per second.
                tracker.computeCurrentVelocity(1000);
                scrollVelocity = (int) tracker.getYVelocity();
                lastScrollY = 0;
                holdPending = false;
                removeCallbacks(this);

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                keyMap.resetTouch();
                lastTapTime = 0;

                if (keyMap.flickActive) {
                    // A fling needs a speed above the system minimum and a release inside the
                    // flick area. Positive velocity at scrollY 0, or negative velocity at the
                    // scroll limit, has nowhere to go. The Scroller always gets a positive
                    // velocity capped at twice the height; for -2000 it gets 2000, and
                    // continueScroll reverses the steps.
                    if ((Math.abs(scrollVelocity) > minFlingVelocity) &&
                            keyMap.isFlickAt(x, y)) {
                        if (scrollVelocity > 0) {
                            if (keyMap.getScrollY() == 0)
                                scroller.abortAnimation();
                            else {
                                // When settings flag 1815 is set, the counter at 1680 is
                                // incremented for this direction and the one at 1682 for the
                                // other.
                                if (AppState.settings.isFlagSet(1815))
                                    AppState.settings.incrementShort(1680);
                                scroller.fling(0, 0, 0, scrollVelocity, 0, 0, 0, keyMap.getHeight() * 2);
                            }
                        } else if (-keyMap.getScrollY() == keyMap.getScrollLimit())
                            scroller.abortAnimation();
                        else {
                            if (AppState.settings.isFlagSet(1815))
                                AppState.settings.incrementShort(1682);
                            scroller.fling(0, 0, 0, -scrollVelocity, 0, 0, 0, keyMap.getHeight() * 2);
                        }
                    } else
                        scroller.abortAnimation();

                    // A touch that only stopped a scroll resets key state instead of selecting,
                    // unless the thumb is at the end.
                    if (!keyMap.isFlickAt(x, y)) // in the word grid, not the side list
                        KeymapTouchHandler.keyState.reset();
                    else if (wasScrolling && !keyMap.isThumbAtEnd()) {
                        KeymapTouchHandler.keyState.reset();
                    } else
                        keyMap.onTouchUp(x, y);
                } else {
                    endHold();
                    keyMap.onTouchUp(x, y);
                }
                break;

            default:
                // Moving out of the flick area cancels the pending word hold.
                if (!keyMap.isFlickAt(x, y))
                    holdPending = false;
                if (keyMap.flickActive)
                    removeCallbacks(scrollBackTask);
                if (keyMap.gestureActive)
                    removeCallbacks(holdRunnable);
                if (velocityTracker == null)
                    return true;
                scroller.abortAnimation();
                velocityTracker.addMovement(event);

                keyMap.onTouchMove(x, y, event.getHistorySize());
                keyMap.resetTouch();
                if (keyMap.activeKey > 0) {
                    KeyLayout key = keyMap.keys[keyMap.activeKey];
                    if (key != null) {
                        // typeValue packs the group into bits 16 to 23 and the focus into the low
                        // 16 bits; 0xf0037 gives group 0xf0000 and focus 0x37 = 55, which sends
                        // the byte event.
                        int groupIndex = key.typeValue & 0xff0000;
                        int focusIndex = key.typeValue & 0xffff;
                        if (groupIndex == 0xf0000) {
                            switch (focusIndex) {
                                case 55:
                                    AppState.sendByteEvent((byte) 10, (byte) 1, (byte) -73);
                                    keyMap.setTouchPosition(x, y);
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;
        }
        // The controller is updated after every event that gets past the early returns.
        inputController.update();
        return true;
    }


    public final void pageDown() {
        // The sign only sets the step direction in continueScroll; the distance is one full list
        // height over 500 ms.
        scrollVelocity = -1;
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, keyMap.getHeight(), 500);
    }


    public final void pageUp() {
        // This mirrors pageDown with positive steps.
        scrollVelocity = 1;
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, keyMap.getHeight(), 500);
    }


    public final void releasePressedEffect() {
        if (keyMap != null) {
            keyMap.resetTouch();
            keyMap.clearPressedKeys();
            if (KeymapTouchHandler.keyState != null)
                KeymapTouchHandler.keyState.reset();
        }
    }


    public final void resetSize() {
        if (dragState != null) {
            dragState.keyTypeBase = 1;
            dragState.buildFunctionKeys();
        }
        if (keyMap != null)
            keyMap.resetSize();
    }


    public final void setKeymapType(String keymapName) {
        // Defaults to kind 19 and type 4. Without a custom keymap, flag 43 gives kind 14 and type
        // 1; otherwise text mode 17 gives 3, modes 33 to 35 give 2, modes 36 and 37 keep 4, and
        // any other mode gives 0, so mode 34 gives 2.
        inputState.kind = 19;
        int keymaptype = 4;
        if (AppState.customKeymap == null) {
            if (AppState.stateFlags[43]) {
                inputState.kind = 14;
                keymaptype = 1;
            } else {
                switch (textState.mode) {
                    case 17:
                        keymaptype = 3;
                        break;
                    case 33:
                    case 34:
                    case 35:
                        keymaptype = 2;
                        break;
                    case 36:
                    case 37:
                        break;
                    default:
                        keymaptype = 0;
                        break;
                }
            }
        }

        keyMap.setMode((byte) keymaptype);

        String name = ResourceCache.buildSkinPath(keymapName, false);
        // The skin is reloaded only when its path changes or mini mode is on; renderer slot 19 is
        // reused when present, otherwise created and stored.
        if (!name.equals(this.keymapName) || AppState.miniMode > 0) {
            keyMap.keyboardId = 19;
            ThemeRenderer holder = ThemeRenderer.instances[19];
            if (holder != null) {
                holder.clean();
                holder.loadSkin((byte) 19, name, true);
            } else {
                holder = new ThemeRenderer();
                holder.loadSkin((byte) 19, name, true);
                ThemeRenderer.instances[19] = holder;
            }
            keyMap.loadKeyboardData();
            this.keymapName = name;
        }
        keyMap.init();
        // First load is set again so onDraw reruns its thumb and timer setup for the new list.
        setFirstLoad(true);
        resetSubList();
        setSublist(keyMap.subList);
        inputController.setSublist(keyMap.subList);
        scroller.abortAnimation();

        pendingFlag = false;
        // This holds back scroll-back scheduling until a touch or scroll movement clears it.
        hideScheduled = true;

        if (hasSubList)
            subList.reset();
    }


    public final void setListItems(String[] content) {
        if (keyMap != null)
            keyMap.setListItems(content);
    }


    public final void show(View view) {
        if (!popup.isShowing()) {
            // The popup opens only over a shown view with a window token; a showing popup is
            // resized to the keyboard bounds instead.
            if ((view != null) && (view.getWindowToken() != null) && view.isShown()) {
                popup.setWidth(keyMap.keyboardLayout.bounds.width());
                popup.setHeight(keyMap.keyboardLayout.bounds.height());
                popup.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            }
        } else
            popup.update(0, 0, keyMap.keyboardLayout.bounds.width(), keyMap.keyboardLayout.bounds.height());
        active = true;
    }


    public final void switchSymList() {
        keyMap.onGestureKey(AppState.symListType);
    }

    /**
     * Package-visible; getCurrentKeyMap hands the same list out.
     */
    CandidateListView keyMap = new CandidateListView();

    private Paint paint3 = new Paint();
    private VelocityTracker velocityTracker;
    private Scroller scroller;
    private PopupWindow popup;
    private boolean wasScrolling;
    private int scrollVelocity;
    private int minFlingVelocity;
    private int lastScrollY = 0;
    private String keymapName;
    /**
     * Public, and compared against the current 24-bit time in onTouchEvent.
     */
    public int lastTapTime;

    /**
     * True while a scroll-back is pending or held back.
     */
    private boolean hideScheduled = true;

    /**
     * Posted 1500 ms after scrolling settles, and removed by dismiss and by further movement.
     */
    private final Runnable scrollBackTask = new DelayedRefreshTask(this);
}
