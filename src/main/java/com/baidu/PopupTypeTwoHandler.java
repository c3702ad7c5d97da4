/*
 * Draws and drives a paged pop-up menu of icon slots, with a fixed bottom row of page-level
 * buttons. measureHeight picks the column count, the rows per page and which action table fills
 * the slots. onShown turns that into the slotRects grid, which onDraw and findTouchedSlot then
 * share. The touch handlers hit-test slots, tell taps from horizontal swipes, run the chosen
 * action through performSelectedAction, and animate page changes by offsetting two pages during a
 * timed scroll. prepareLayout and measureHeight must run before onShown, and setup before any
 * drawing, while the class posts itself as a Runnable for auto-repeat and the daily page hint.
 */
package com.baidu;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Toast;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;

import java.io.IOException;

public final class PopupTypeTwoHandler extends PopupOverlay implements Runnable {
    /**
     * Time in milliseconds of the last automatic page hint. It is static, so every instance shares
     * it, and onShown compares it with the current time to allow the hint at most once per day.
     */
    public static long lastPageHintTime;

    /**
     * Slot action tables, one of which measureHeight copies into slotActions. This 16-entry table
     * is used for two rows of five, slotsCompact for six columns, slotsNarrow for one row of five
     * on a non-wide screen and slotsWide for one row of five on a wide screen. Each value also
     * selects the icon patch at value + 1 and the label at iconNames[value].
     */
    private static final byte[] slotsFull = {
        0, 1, 2, 21, 4, 5, 6, 7, 8, 9, 28, 3, 23, 25, 26, 27
    };

    private static final byte[] slotsCompact = {
        0, 5, 6, 7, 8, 9, 2, 4, 28, 3, 23, 27
    };

    private static final byte[] slotsWide = {
        5, 6, 7, 8, 9, 0, 1, 2, 21, 4, 28, 3, 23, 27
    };

    private static final byte[] slotsNarrow = {
        5, 6, 7, 8, 9, 0, 1, 2, 4, 3, 23, 27
    };

    /**
     * Bottom-row tables with one entry per column. A and C are used while shift is not held and B
     * and D while it is, with C and D for the six-column layout. They are assigned by reference
     * and only swapped, never written.
     */
    private static final byte[] pageActionsA = {
        10, 11, 12, 13, 14
    };

    private static final byte[] pageActionsB = {
        10, 17, 18, 19, 20
    };

    private static final byte[] pageActionsC = {
        1, 10, 11, 12, 13, 14
    };

    private static final byte[] pageActionsD = {
        1, 10, 17, 18, 19, 20
    };

    /**
     * Working copy of the chosen slot table, sized 20. It is a copy so that updateSlots can
     * replace entries without changing the static tables.
     */
    private byte[] slotActions;

    private byte[] pageActions;

    /**
     * Used for icons, separator lines and the badge; its colour, alpha and text size change during
     * drawing.
     */
    private Paint fillPaint = new Paint();

    private Paint textPaint = new Paint();

    /**
     * Height of one page row, derived from dock width in prepareLayout; measureHeight also divides
     * screen width by it to decide whether six columns fit.
     */
    private int pageHeight;

    private int slotHeight;

    private int textPadding;

    /**
     * Set to 46dp. A horizontal move beyond this on release counts as a swipe, and a move beyond
     * it on either axis stops a tap from selecting.
     */
    private int moveThreshold;

    /**
     * Action code under the finger, or -1 for none. onTouchUp sets 100 to mark a swipe so that the
     * tap path is skipped.
     */
    private byte selectedAction;

    /**
     * Flat rectangle store with five ints per entry (left, top, right, bottom, height), tops
     * relative to bounds.top. Entries from index 0 are the page grid and entries from index 50 are
     * the bottom row.
     */
    private int[] slotRects;

    /**
     * Labels indexed by action code; an empty label draws no text.
     */
    private String[] iconNames;

    /**
     * Set by run once the posted callback fires, so that later moves no longer cancel the repeat.
     */
    private boolean longPressFired;

    /**
     * Icon patches indexed by action code plus one.
     */
    private NinePatchLoader iconSet;

    /**
     * Area in popup coordinates where a touch dismisses the popup; rebuilt from AppState.clipRect
     * on each static draw.
     */
    private Rect menuRect = null;

    /**
     * The same clip area shifted into popup space; a touch down inside it arms menuPressed.
     */
    private Rect shadowRect = null;

    /**
     * slotsPerPage is rowsPerPage times columnCount, and slotTotal is the number of valid entries
     * in slotActions; measureHeight sets both.
     */
    private int slotsPerPage;

    private int slotTotal;

    private int rowsPerPage;

    /**
     * Horizontal and vertical gaps between slots, computed in onShown.
     */
    private int slotGapX = 0;

    private int slotGapY = 0;

    /**
     * Height of a slot: the icon height plus the label padding plus the text size.
     */
    private int slotSpan;

    /**
     * Armed by a touch down inside shadowRect and consumed by onTouchUp when the finger lifts
     * outside the menu body.
     */
    private boolean menuPressed;

    /**
     * Marker drawn over the action-28 icon while notiCounts[1] is 0; setup loads it only in that
     * case.
     */
    private Bitmap popupBitmap;

    /**
     * Touch-down point, with y already shifted by scrollY, and the time of the touch, used to
     * classify the release.
     */
    private int touchDownX;

    private int touchDownY;

    private long touchDownTime;

    /**
     * 0 when idle, 1 while animating toward the previous page and -1 toward the next.
     * isOutsideTouch ignores touches while it is non-zero.
     */
    private byte scrollDirection;

    /**
     * Duration of the page animation in milliseconds. It starts at 560 and shrinks by 15 every
     * frame, so the slide speeds up as it goes.
     */
    private int scrollRemaining;

    /**
     * Vertical spacings taken from the dock width in prepareLayout and summed in measureHeight.
     */
    private int pageGapSmall;

    private int pageGapLarge;

    private int pageGapExtra;

    private int indicatorHeight;

    /**
     * Action that the posted run performs: a repeatable button code, or -2 for the page-hint
     * scroll-back.
     */
    private int pendingAction;

    /**
     * Set when a repeatable action from pageActionsA or pageActionsC runs; read in onDismiss.
     */
    private boolean dpadMoved = false;

    /**
     * Set by onShown when it jumps to page two for the daily hint, and cleared once onDraw posts
     * the scroll-back.
     */
    private boolean pageHintPending;

    public PopupTypeTwoHandler(KeymapPopupView view) {
        super(view);
        gapHeight = 4;
    }

    // 更新slot区域
    private final void updateSlots(byte mode) {
        // Modes 1, 3 and 4 replace one action code with its alternative: 3 with 15, 21 with 22 and
        // 23 with 24. Mode 2 makes any 5 or 16 entry match the shift state, 16 while shift is held
        // and 5 otherwise, then swaps the bottom row to the matching table. Modes 1, 3 and 4 are
        // one-way, so measureHeight applies them only to a fresh copy of the table.
        int index;
        for (index = 0; index < slotTotal; index++) {
            //更新选区为已打开或未打开
            switch (mode) {
                case 1: // nightMode
                    if (slotActions[index] == 3) {
                        slotActions[index] = 15;
                    }
                    break;

                case 2: // altMode
                    switch (slotActions[index]) {
                        case 5:
                            if (imeService.imeController.shiftHeld) {
                                slotActions[index] = 16;
                                break;
                            }
                            break;

                        case 16:
                            break;

                        default:
                            // Entries other than 5 and 16 skip the shift check below.
                            continue;
                    }
                    // Reached only for 5 and 16; an entry at 5 or 16 becomes 5 while shift is up.
                    if (!imeService.imeController.shiftHeld) {
                        slotActions[index] = 5;
                    }
                    break;

                case 3: // settings vert layout
                    if (slotActions[index] == 21) {
                        slotActions[index] = 22;
                    }
                    break;

                case 4: // big5
                    if (slotActions[index] == 23) {
                        slotActions[index] = 24;
                    }
                    break;
            }
        }

        // The bottom row depends only on the shift state and the column count, so it is chosen
        // once after the loop.
        if (mode == 2) {
            if (imeService.imeController.shiftHeld) {
                // 5列
                if (columnCount == 5) {
                    pageActions = pageActionsB;
                }
                // 6列
                else {
                    pageActions = pageActionsD;
                }
            }
            else {
                if (columnCount == 5) {
                    pageActions = pageActionsA;
                }
                else {
                    pageActions = pageActionsC;
                }
            }
        }
    }

    // 计算候选栏按钮在弹窗中的区域
    private final void computeHighlightRect(Canvas canvas) {
        // Vertical distance from the screen top to the popup's coordinate origin; adding it to
        // clipRect maps that screen area into popup space. The canvas argument is not used.
        int height = AppState.screenHeight
                   - AppState.keyboardHeight
                   - scrollY
                   - AppState.statusBarHeight;

        if (AppState.clipRect != null) {
            shadowRect = new Rect();
            shadowRect.set(AppState.clipRect);
            shadowRect.offset(0, height);
        }
    }

    // 画slot
    private final void drawSlots(Canvas canvas, int offset, int width, int idx, int count, byte[] slotTable, int startIndex) {
        // offset shifts every slot horizontally and is non-zero only during a page animation,
        // while width is the vertical base added to every stored top. idx is the starting
        // slotRects index (0 for the grid, 50 for the bottom row) and startIndex is the first
        // action to draw from slotTable. Drawing stops after count entries or at slotTotal.
        Bitmap slotBitmap;
        int textX;
        int topY;
        Rect pressedRect;
        boolean drawIndicator = false;
        fillPaint.setColor(-1);
        // Icons are drawn at alpha 204, about 80% opacity, under nightMode and fully opaque
        // otherwise.
        if (ImeSettings.nightMode) {
            fillPaint.setAlpha(204);
        }
        else {
            fillPaint.setAlpha(255);
        }

        int iconY;
        int y = 0;
        while (y < count && startIndex + y < slotTotal) {
            // The pressed highlight is drawn only when not scrolling, widened by half a gap on
            // each side so that neighbouring highlights meet.
            if (offset == 0 && idx == pressedIndex) {
                pressedRect = new Rect(slotRects[idx + 0] + offset,
                                       slotRects[idx + 1] + width,
                                       slotRects[idx + 2] + offset,
                                       slotRects[idx + 3] + width);
                pressedRect.top -= slotGapY >> 1;
                pressedRect.bottom += slotGapY >> 1;
                pressedRect.left -= slotGapX >> 1;
                pressedRect.right += slotGapX >> 1;
                pressedPatch.draw(canvas, pressedRect);
            }

            // Centre x of the slot. During a scroll, slots whose centre lies outside bounds are
            // skipped, but idx still advances so later slots keep their own rectangles.
            textX = (slotRects[idx + 0] + slotRects[idx + 2] >> 1) + offset;
            if (offset != 0 && (textX > bounds.right || textX < bounds.left)) {
                idx += 5;
            }
            else {
                // Only grid slots, with idx below 50, carry a text label, placed under the icon
                // area.
                if (idx < 50) {
                    String text = iconNames[slotTable[startIndex + y]];
                    if (text.length() > 0) {
                        canvas.drawText(text,
                                        textX,
                                        slotRects[idx + 1] + width + slotRects[idx + 4] + textPadding + selectedIndex - AppState.smallGap,
                                        textPaint);
                    }
                }
                // The icon is centred vertically within the slot's stored height.
                slotBitmap = iconSet.patches[slotTable[startIndex + y] + 1].image;
                topY = slotRects[idx + 1] + width + (slotRects[idx + 4] - slotBitmap.getHeight() >> 1);
                // The position under the action-2 icon is remembered so that the badge can be
                // drawn after all icons.
                if (slotTable[startIndex + y] == 2) {
                    drawIndicator = true;
                    badgeX = textX;
                    badgeY = slotBitmap.getHeight() + topY;
                }

                iconY = textX - (slotBitmap.getWidth() >> 1);
                canvas.drawBitmap(slotBitmap, iconY, topY, fillPaint);
                // Action 28 gets the marker bitmap at the icon's centre, raised by a quarter of
                // the icon height, until notiCounts[1] becomes non-zero.
                if (slotTable[startIndex + y] == 28
                    && AppState.notiCounts[1] == 0
                    && popupBitmap != null) {
                    int markX = iconY + (slotBitmap.getWidth() >> 1);
                    canvas.drawBitmap(popupBitmap,
                                      markX,
                                      topY - (slotBitmap.getHeight() >> 2),
                                      fillPaint);
                }
                idx += 5;
            }
            y += 1;
        }

        // The badge is drawn only if this call drew an action-2 icon and notiCounts[2] is
        // non-zero. Its text size is the badge height minus 12, so a 40px badge gets 28px text,
        // with the baseline moved down by 28 + 4 and back up by 28 / 6 = 4.
        if (drawIndicator && AppState.notiCounts[2] != 0 && CandidateRenderer.badgeImage != null) {
            slotBitmap = CandidateRenderer.badgeImage;
            badgeY -= slotBitmap.getHeight() - 5;
            canvas.drawBitmap(slotBitmap, badgeX, badgeY, fillPaint);
            fillPaint.setColor(-1);
            topY = slotBitmap.getHeight() - 12;
            fillPaint.setTextSize(topY);
            iconY = badgeX;
            badgeX = iconY + (slotBitmap.getWidth() >> 1);
            badgeY += topY + 4;
            badgeY -= topY / 6;
            canvas.drawText(String.valueOf('1'), badgeX, badgeY, fillPaint);
        }
    }

    /**
     * Badge anchor recorded by drawSlots: first the icon's centre x and bottom, then adjusted in
     * place while the badge is drawn.
     */
    private int badgeX;

    private int badgeY;

    // 判断是否在不可用的地方点击
    private final boolean isOutsideTouch(int x, int y) {
        // Returns true when the menu should handle the touch, that is, when no page animation is
        // running and the touch is not inside menuRect. A touch inside menuRect dismisses the
        // popup and returns false. During an animation it returns false and does nothing else.
        if (scrollDirection == 0) {
            if (menuRect != null && menuRect.contains(x, y)) {
                AppState.keymapPopup.dismiss();
            }
            else {
                return true;
            }
        }
        return false;
    }

    // 判断滑动距离是否超过阈值
    private final boolean isTouchMoved(int x, int y) {
        // Compares against the touch-down point, so y must already include scrollY, as it is
        // stored there.
        return Math.abs(touchDownX - x) > moveThreshold
            || Math.abs(touchDownY - y) > moveThreshold;
    }

    // 判断是否为循环点击
    private final boolean isRepeatable(int action) {
        // Bottom-row codes 11 to 14 and 17 to 20 repeat while held. For these codes run performs
        // the same controller actions as performSelectedAction.
        switch (action) {
            case 11:
            case 17:
            case 12:
            case 18:
            case 13:
            case 19:
            case 14:
            case 20:
                return true;
            default:
                return false;
        }
    }

    // 执行item相关动作
    private final void performSelectedAction() {
        // Requires both a pressed rectangle and a valid action from findTouchedSlot. Most branches
        // bump a settings counter before acting. dpadMoved is cleared first, so only the last
        // action decides its value.
        if (pressedIndex < 0 || selectedAction < 0) {
            return;
        }
        dpadMoved = false;
        switch (selectedAction) {
            case 0:
                SystemInfo.initDirectories(imeService);
                // Launching requires storage; otherwise a toast is shown and the popup stays open.
                if (AppState.sdcardReady) {
                    AppState.settings.incrementShort(1580);
                    ImeLauncher.launchActivity(imeService, (byte) 9, "0");
                    CandidateRenderer.resetNoti();
                    AppState.keymapPopup.dismiss();
                    return;
                }
                Toast.makeText(imeService,
                               imeService.getResources().getString(R.string.sdcard_removed),
                               Toast.LENGTH_SHORT).show();
                return;

            case 1:
                AppState.settings.incrementShort(1584);

                ImeLauncher.launchActivity(imeService, (byte) 34, null);
                imeController.showKeyTip((byte) 2, -1, 1);
                CandidateRenderer.resetNoti();

                AppState.keymapPopup.dismiss();
                return;

            case 2:
                AppState.settings.incrementShort(1582);

                CandidateRenderer.resetNoti();
                AppState.keymapPopup.dismiss();
                ImeLauncher.launchActivity(imeService, (byte) 1, null);
                return;

            // settings: 切换皮肤
            case 3:
            // Codes 3 and 15 are the two forms of the same slot, since updateSlots swaps 3 for 15
            // under nightMode, and they run the same skin reload.
            case 15:
                AppState.settings.incrementShort(1606);

                // 删除候选区
                CandidateRenderer.resetNoti();
                imeService.reloadSkin(true);
                AppState.settings.save(true);
                AppState.keymapPopup.dismiss();
                // The editor receives "1" or "0" for the current nightMode state.
                if (imeService.isMmEdit()) {
                    imeService.getCurrentInputConnection().performPrivateCommand(
                        ImeSettings.nightMode ? '1' + "" : '0' + "",
                        null);
                }
                return;

            case 4:
                AppState.settings.incrementShort(1586);

                AppState.keymapPopup.dismiss();
                // Dismisses this popup, then reopens the shared popup on the soft keyboard with
                // handler type 7.
                AppState.keymapPopup.setPopupHandler((byte) 7);
                AppState.keymapPopup.show(imeService.softKeyboard);
                return;

            case 5:
            case 16:
                AppState.settings.incrementShort(1588);

                // After the controller action, updateSlots(2) refreshes the 5/16 slot and the
                // bottom row to the new shift state while the popup stays open; codes 7 and 8 do
                // the same.
                imeController.handleAction(61);
                updateSlots((byte) 2);
                return;

            case 6:
                AppState.settings.incrementShort(1590);

                imeController.handleAction(47);
                return;

            case 7:
                AppState.settings.incrementShort(1594);

                imeController.handleAction(44);
                updateSlots((byte) 2);
                return;

            case 8:
                AppState.settings.incrementShort(1592);

                imeController.handleAction(45);
                updateSlots((byte) 2);
                return;

            case 9:
                AppState.settings.incrementShort(1596);

                imeController.handleAction(46);
                AppState.keymapPopup.dismiss();
                return;

            case 10:
                AppState.settings.incrementShort(1578);

                ImeLauncher.launchActivity(imeService, (byte) 2, null);
                CandidateRenderer.resetNoti(); // 回收候选区

                AppState.keymapPopup.dismiss();
                return;

            case 11:
                // Codes 11 to 14 set dpadMoved, then fall through to share the counter and
                // controller action of codes 17 to 20.
                dpadMoved = true;
            case 17:
                AppState.settings.incrementShort(1602);
                imeController.handleAction(51);
                return;

            case 12:
                dpadMoved = true;
            case 18:
                AppState.settings.incrementShort(1604);
                imeController.handleAction(52);

                return;

            case 13:
                dpadMoved = true;
            case 19:
                AppState.settings.incrementShort(1598);
                imeController.handleAction(49);
                return;

            case 14:
                dpadMoved = true;
            case 20:
                AppState.settings.incrementShort(1600);
                imeController.handleAction(50);
                return;

            // 键盘布局转换
            case 21:
            case 22:
                // Only wide screens toggle flag 70, and the counter that is bumped shows which way
                // the toggle went. On other screens nothing happens and the popup stays open.
                if (AppState.wideScreen) {
                    if (AppState.settings.isFlagSet(70)) {
                        AppState.settings.setFlag(70, false);
                        AppState.settings.incrementShort(1610);
                    }
                    else {
                        AppState.settings.setFlag(70, true);
                        AppState.settings.incrementShort(1612);
                    }
                    imeController.handleAction(124);
                    AppState.keymapPopup.dismiss();
                }
                return;

            // 中简切换
            case 23:
            case 24:
                AppState.settings.incrementShort(1614);

                // The flipped value goes to the app's default shared preferences file, named
                // packageName + "_preferences", with a synchronous commit before the state is
                // reset.
                ImeSettings.big5 = !ImeSettings.big5;
                SharedPreferences.Editor editor = imeService.getSharedPreferences(
                    imeService.getPackageName()
                        + "_preferences",
                    0).edit();
                editor.putBoolean("BIG5", ImeSettings.big5);
                editor.commit();
                AppState.pushConfig(AppState.stateFlags[5], AppState.stateFlags[36]);
                imeService.resetSysState();
                AppState.keymapPopup.dismiss();
                return;

            case 25:
            case 26:
            case 27:
                // Each of codes 25, 26 and 27 bumps its own counter, and the code itself is passed
                // to showSettingDialog.
                if (selectedAction == 25) {
                    AppState.settings.incrementShort(1616);
                }
                else if (selectedAction == 26) {
                    AppState.settings.incrementShort(1618);
                }
                else {
                    AppState.settings.incrementShort(1620);
                }
                AppState.keymapPopup.dismiss();
                imeService.imeController.showSettingDialog(selectedAction);
                return;

            case 28:
                AppState.keymapPopup.dismiss();
                // Setting notiCounts[1] and bit 0 of short 1803 stops the marker on this icon,
                // because drawSlots and setup both check that notiCounts[1] is 0.
                AppState.notiCounts[1] = 1;
                AppState.settings.setShort(1803, AppState.settings.getShort(1803) | 1);

                ImeLauncher.launchActivity(imeService, (byte) 41, null);
                return;

            default:
                return;
        }
    }

    // 寻找当前触摸的slot
    private final void findTouchedSlot(int x, int y) {
        // Resets the selection, then scans the first slotsPerPage grid entries. For each of the
        // first columnCount entries it also tests the bottom-row entry 50 ints further on, whose
        // bottom edge is extended by AppState.touchExtra. The first hit wins. For example, a touch
        // in the third grid slot gives pressedIndex 10 and slot 2, which on page 1 of a
        // five-per-page layout is slotActions[7].
        pressedIndex = -1;
        selectedAction = -1;

        // Stored tops are relative to bounds.top, so y is converted first; x is compared
        // unchanged.
        int touchY = y - bounds.top;
        int topIdx = 0;
        int itemIdx = 0;
        while (itemIdx < slotsPerPage) {
            if (slotRects[topIdx + 4] > 0) // slotRects.height
            {
                // 如果在slot区域点击
                if (slotRects[topIdx + 0] <= x
                    && x <= slotRects[topIdx + 2]
                    && slotRects[topIdx + 1] <= touchY
                    && touchY <= slotRects[topIdx + 3]) {
                    pressedIndex = topIdx;
                    break;
                }
                // 在按钮区域点击
                else if (itemIdx < columnCount) {
                    // 底部按钮行
                    if (slotRects[topIdx + 50 + 0] <= x
                        && x <= slotRects[topIdx + 50 + 2]
                        && slotRects[topIdx + 50 + 1] <= touchY
                        && touchY <= slotRects[topIdx + 50 + 3]
                                   + AppState.touchExtra) {
                        pressedIndex = topIdx + 50;
                        break;
                    }
                }
                topIdx += 5;
            }
            itemIdx++;
        }

        // 如果有点击动作
        if (pressedIndex >= 0) {
            int slot = pressedIndex / 5;
            // 底部按钮行
            if (slot >= 10) {
                selectedAction = pageActions[slot - 10];
            }
            else {
                // 按当前页偏移
                slot += selectedItem * slotsPerPage;
                if (slot < slotTotal) {
                    selectedAction = slotActions[slot];
                }
            }
        }
    }

    /**
     * Picks the columns, the rows per page and the action table, then returns the popup height.
     * result1 is the height with two rows, and result2 is the height with one row plus a third of
     * the spare row space. arrowUp becomes true only when the chosen height is below bottomSpace.
     * Requires prepareLayout to have set pageHeight and the gaps. For example, on a wide screen
     * where two rows do not fit but one does, rowsPerPage becomes 1 and the one-row height is
     * returned.
     */
    @Override
    public final int measureHeight(int bottomSpace) {
        int rowHeight1 = pageHeight;
        int rowHeight2 = pageHeight;
        int pages1;
        int pages2 = 1;
        int result1 = rowHeight1
                    + rowHeight2
                    + pageGapLarge
                    + pageGapSmall
                    + pageGapExtra;
        int result2 = rowHeight2
                    + pageGapLarge
                    + pageGapSmall
                    + pageGapExtra
                    + (pageHeight - slotSpan) / 3;
        boolean flag = false;

        if (AppState.wideScreen) {
            columnCount = 5;

            // 两行放得下
            if (result1 < bottomSpace) {
                rowsPerPage = 2;
                flag = true;
            }
            else {
                // 一行放得下
                if (result2 < bottomSpace) {
                    flag = true;
                    rowsPerPage = 1;
                    result1 = result2;
                }
                else {
                    flag = false;
                    rowsPerPage = 2;
                }
            }
        }
        else {
            // A non-wide screen uses six columns when the screen width minus 4dp holds six
            // pageHeight-wide slots. rowsPerPage is 1 in both branches.
            if (((AppState.screenWidth - 2 * AppState.density * 2) / pageHeight) >= 6) {
                columnCount = 6;
            }
            else {
                columnCount = 5;
                rowsPerPage = pages2;
            }

            // 5列
            if (columnCount == 5) {
                rowsPerPage = pages2;
                // 底部空间放得下
                if (result2 < bottomSpace) {
                    flag = true;
                    result1 = result2;
                }
                else {
                    flag = false;
                    result1 = result2;
                }
            }

            // 6列
            else {
                rowsPerPage = pages2;
                // 底部空间放不下
                if (result2 >= bottomSpace) {
                    flag = false;
                    result1 = result2;
                }
                else {
                    flag = true;
                    result1 = result2;
                }
            }
        }

        // 创建菜单选区所对应操作
        result2 = result1;
        arrowUp = flag;
        // pageActions gets a placeholder array here, which a static table replaces below.
        pageActions = new byte[columnCount];
        slotActions = new byte[20];

        // 6列
        if (columnCount == 6) {
            pages1 = slotsCompact.length;
            slotTotal = pages1;
            System.arraycopy(slotsCompact, 0, slotActions, 0, pages1);
            pageActions = pageActionsC;
        }
        // 5列
        else {
            // 2行中，画面可多操作项目
            if (rowsPerPage > 1) {
                pages1 = slotsFull.length;
                slotTotal = pages1;
                System.arraycopy(slotsFull, 0, slotActions, 0, pages1);
            }
            else if (!AppState.wideScreen) {
                pages1 = slotsNarrow.length;
                slotTotal = pages1;
                System.arraycopy(slotsNarrow, 0, slotActions, 0, pages1);
            }
            else {
                pages1 = slotsWide.length;
                slotTotal = pages1;
                System.arraycopy(slotsWide, 0, slotActions, 0, pages1);
            }
            pageActions = pageActionsA;
        }

        // 修改slot状态
        if (ImeSettings.nightMode) {
            updateSlots((byte) 1);
        }
        if (AppState.settings.isFlagSet(70)) {
            updateSlots((byte) 3);
        }
        if (ImeSettings.big5) {
            updateSlots((byte) 4);
        }

        // slotsPerPage is 10 (two rows of 5), 5 or 6, matching the
        // ten grid entries in slotRects. itemCount is the page count rounded up: 14 actions at 5
        // per page give 3 pages.
        slotsPerPage = rowsPerPage * columnCount;
        itemCount = slotTotal / slotsPerPage;
        if (slotTotal % slotsPerPage > 0) {
            itemCount++;
        }
        return result2;
    }

    // 确定操作区域
    @Override
    public final void prepareLayout() {
        // selectedIndex serves as the 12dp label text size here and in the label offsets. Sizes
        // scale from the dock width: the usable width minus 4dp, times 244/474, then split into
        // 94, 59 and 8 parts of 244. For example, a scaled width of 244px gives pageHeight 94,
        // pageGapLarge 59 and pageGapSmall 8.
        selectedIndex = (int) (12.0F * AppState.density);
        moveThreshold = (int) (46.0F * AppState.density);
        rowHeight = (int) (15.0F * AppState.density);
        int pages = (int) (2.0F * AppState.density);
        // The horizontal bounds are inset 2dp from the clip edges; the vertical bounds are not set
        // here.
        bounds.left = AppState.clipLeft + pages;
        bounds.right = AppState.clipRight - pages;

        pages = (int) ((Math.min(AppState.screenHeight, AppState.screenWidth) * AppState.dockWidthPercent / 100
                     - 4.0F * AppState.density) * 244.0F / 474.0F);
        pageHeight = (pages * 94) / 244;
        pageGapLarge = (pages * 59) / 244;
        pageGapSmall = (pages * 8) / 244;
        pageGapExtra = (int) (10.0F * AppState.density);
        textPadding = AppState.smallGap;
        slotHeight = (int) (24.0F * AppState.density);
        slotSpan = slotHeight + textPadding + selectedIndex;
        indicatorHeight = (int) (24.0F * AppState.density);

        if (ImeSettings.nightMode) {
            // Labels are halved in colour under nightMode; otherwise they are opaque white
            // (-1).
            pages = ColorScheme.darken(-1);
        }
        else {
            pages = -1;
        }
        textPaint.setTextSize(selectedIndex);
        textPaint.setColor(pages);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        fillPaint.setAntiAlias(true);
        fillPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        // Starts idle so that touches are accepted.
        scrollDirection = 0;
    }

    // 加载资源
    @Override
    public final void setup() {
        // Labels and icon patches both come from the "pop_menu_icons" asset. itemHeight is half
        // the indicator bitmap's height. If the bitmap fails to open, itemsBitmap is left null.
        iconNames = AssetFiles.readAssetStrings(imeService, "pop_menu_icons");
        iconSet = new NinePatchLoader();
        iconSet.loadAsset("pop_menu_icons");
        String assetPath = AssetFiles.getDensityFolder()
                         + "pop_menu_indicator.png";

        try {
            itemsBitmap = BitmapFactory.decodeStream(imeService.getAssets().open(assetPath));
            itemWidth = itemsBitmap.getWidth();
            itemHeight = itemsBitmap.getHeight() >> 1;
        }
        catch (IOException e) {
            itemsBitmap = null;
        }

        // The marker is loaded only while notiCounts[1] is still 0.
        if (AppState.notiCounts[1] == 0) {
            popupBitmap = ThemeRenderer.loadBitmap((byte) 66);
        }
    }

    // 计算slot布局
    @Override
    public final void onShown() {
        // Spreads the leftover width into columnCount + 1 equal gaps, so a 600px body with five
        // 100px slots gives (600 - 500) / 6 = 16px gaps. Needs columnCount, rowsPerPage, itemCount
        // and slotsPerPage from measureHeight. The 80-int array holds 10 grid entries plus up to 6
        // bottom-row entries, at five ints each.
        slotGapX = (bounds.width() - columnCount * slotSpan)
                 / (columnCount + 1);
        slotGapY = (pageHeight - slotSpan) / 3;
        slotRects = new int[80];

        // Top of the bottom-row buttons. With one row it sits below that row plus the extra gap.
        // With two rows it sits below both, adding the extra gap only when there are several
        // pages. The buttons are centred within pageGapLarge.
        int slotY = rowsPerPage <= 1 ? slotGapY
                                     + pageHeight
                                     + pageGapExtra
                                     + (pageGapLarge - indicatorHeight) / 2
                                   : (pageHeight << 1)
                                     + (pageGapLarge - indicatorHeight) / 2
                                     + (itemCount <= 1 ? 0 : pageGapExtra);

        int slotBottom = slotY
                       + indicatorHeight;
        // It moves down by pageGapExtra when there are several pages.
        int rowTop = itemCount > 1 ? (slotGapY << 1)
                                    + pageGapExtra
                                  : slotGapY << 1;
        int topY = rowTop
                 + slotSpan;
        int x = bounds.left
              + slotGapX;
        int rectIdx = 0;

        for (int slot = 0; slot < slotsPerPage; slot++) {
            int slotRight = x + slotSpan;
            slotRects[rectIdx + 0] = x;    // left
            slotRects[rectIdx + 1] = rowTop;    // top
            slotRects[rectIdx + 2] = slotRight; // right
            slotRects[rectIdx + 3] = topY; // bottom
            slotRects[rectIdx + 4] = slotHeight; // height
            if (slot < columnCount)
            {
                slotRects[(rectIdx + 50) + 0] = x;
                slotRects[(rectIdx + 50) + 1] = slotY;
                slotRects[(rectIdx + 50) + 2] = slotRight;
                slotRects[(rectIdx + 50) + 3] = slotBottom;
                slotRects[(rectIdx + 50) + 4] = indicatorHeight;
            }

            // 下一行x，y坐标
            if (slot + 1 == columnCount) {
                x = bounds.left + slotGapX;
                rowTop += pageHeight - slotGapY;
                topY = rowTop + slotSpan;
            }
            else {
                x = slotRight + slotGapX;
            }
            rectIdx += 5;
        }

        pageHintPending = false;

        // 页数多于1 && 第一页：每天最多自动翻到第二页提示一次
        if (itemCount > 1 && selectedItem == 0) {
            long currentTime = System.currentTimeMillis();
            if (lastPageHintTime + 86400000L < currentTime) {
                pageHintPending = true;
                lastPageHintTime = currentTime;
                selectedItem++;
            }
        }
    }

    @Override
    public final void onHidden() {
        // Releases the icons and drawing state and cancels any posted run, so no repeat or page
        // hint fires after the popup is hidden.
        if (iconSet != null) {
            iconSet.clean();
            iconSet = null;
        }
        slotActions = null;
        pageActions = null;
        slotRects = null;
        fillPaint = null;
        textPaint = null;
        menuRect = null;
        shadowRect = null;
        itemsBitmap = null;
        popupBitmap = null;
        popupView.removeCallbacks(this);
    }
    
    // 按下菜单区域
    @Override
    protected final void onTouchDown(int x, int y) {
        // 不在不可用区域点击
        if (isOutsideTouch(x, y)) {
            // Coordinates are shifted by scrollY into the menu's own space before being stored,
            // but shadowRect is tested with the unshifted y. Repeatable buttons post run after
            // 500ms, which then repeats every 200ms until a move, a release or hiding cancels it.
            y += scrollY; // 全部Y轴偏移量
            longPressFired = false;
            popupView.removeCallbacks(this);
            touchDownX = x;
            touchDownY = y;
            touchDownTime = System.currentTimeMillis();
            if (shadowRect != null
                 && shadowRect.contains(x, y - scrollY)) {
                menuPressed = true;
            }
            // 在slot区域点击
            else {
                if (bounds.contains(x, y)) {
                    findTouchedSlot(x, y);
                    if (selectedAction >= 0) {
                        pendingAction = selectedAction;
                        if (isRepeatable(pendingAction)) {
                            popupView.postDelayed(this, 500L);
                        }
                    }
                }
                popupView.invalidate();
            }
        }
    }

    // 在按钮区域点击并移动了
    @Override
    protected final void onTouchMove(int x, int y) {
        // Once the finger moves past touchSlop before any repeat has fired, the pending repeat is
        // cancelled. The slot is hit-tested again only while the finger stays within moveThreshold
        // of the down point; otherwise the last highlight remains.
        if (isOutsideTouch(x, y)) {
            y += scrollY;
            if ((Math.abs(x - touchDownX) > AppState.touchSlop
                 || Math.abs(y - touchDownY) > AppState.touchSlop)
                 && !longPressFired) {
                popupView.removeCallbacks(this);
                if (bounds.contains(x, y) && !isTouchMoved(x, y)) {
                    findTouchedSlot(x, y);
                }
                popupView.invalidate();
            }
        }
    }

    // 松开菜单区域
    @Override
    protected final void onTouchUp(int x, int y) {
        // 不在不可用区域做操作
        if (isOutsideTouch(x, y)) {
            y += scrollY;
            int toolbarHeight = (int) (20.0F * AppState.density);
            // Lifting the finger above the body, or more than 20dp below it, dismisses the popup.
            // If the touch down hit shadowRect, an activity is launched first, which requires
            // storage.
            if (y < bounds.top || y > toolbarHeight + bounds.bottom) {
                if (menuPressed) {
                    menuPressed = false;
                    if (AppState.sdcardReady) {
                        AppState.settings.incrementShort(1608);
                        if (AppState.isKeyboardModeActive()) {
                            ImeLauncher.launchActivity(imeService, (byte) 37, "13");
                            ImeUserExperienceActivity.listener = new KeyboardListener(this);
                        }
                        else {
                            imeService.hideSoft();
                            ImeLauncher.launchActivity(imeService, (byte) 33, null);
                        }
                    }
                    else // 未安装sd卡
                    {
                        Toast.makeText(imeService,
                                       imeService.getString(R.string.sdcard_removed),
                                       Toast.LENGTH_SHORT).show();
                    }
                }
                AppState.keymapPopup.dismiss();
                return;
            }
            popupView.removeCallbacks(this);
            if (y >= bounds.top && y <= bounds.bottom) {
                // A release within 271ms that moved more than moveThreshold horizontally counts as
                // a swipe. Moving right shows the previous page (scrollDirection 1) and moving
                // left the next (-1), unless already at the end. selectedAction 100 then skips the
                // tap path, while slow or short moves are handled as taps.
                if (System.currentTimeMillis() - touchDownTime < 271L) {
                    if (x - touchDownX > moveThreshold) {
                        if (selectedItem > 0) {
                            selectedItem = selectedItem - 1;
                            scrollDirection = 1;
                        }
                        selectedAction = 100;
                    }
                    else if (touchDownX - x > moveThreshold) {
                        if (selectedItem + 1 < itemCount) {
                            selectedItem = selectedItem + 1;
                            scrollDirection = -1;
                        }
                        selectedAction = 100;
                    }
                }
                
                // 如果是点击了slot区域
                if (selectedAction < 100) {
                    // 移出slot区域
                    if (x > bounds.right || x < bounds.left) {
                        AppState.keymapPopup.dismiss();
                        return;
                    }
                    // A tap is hit-tested again at the release point and runs only if the finger
                    // stayed within moveThreshold.
                    if (!isTouchMoved(x, y)) {
                        findTouchedSlot(x, y);
                        performSelectedAction();
                    }
                }
                else {
                    // Restarts the clock for a 560ms page animation, which onDraw drives.
                    touchDownTime = System.currentTimeMillis();
                    scrollRemaining = 560;
                }
            }
            // The selection is cleared on every handled release so that no highlight remains.
            pressedIndex = -1;
            selectedAction = -1;

            popupView.invalidate();
        }
    }

    /**
     * Draws the frame and the page indicator, three separator lines under the page rows and the
     * bottom-row buttons. It then draws the current page or, during a scroll, the two pages
     * sliding past. The indicator is centred vertically above the first grid row, so onShown must
     * have built slotRects first.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        // 提供菜单
        Rect menuBarBounds = drawFrame(canvas);
        int bottom = menuBarBounds.top
                   + (slotRects[1] - itemHeight >> 1);
        drawItems(canvas, menuBarBounds.centerX(), bottom);

        // 画页数之间分割线
        int left = bounds.left + AppState.smallGap;
        int right = bounds.right - AppState.smallGap;
        // The separator sits below the last grid row: one pageHeight, plus pageGapExtra when there
        // are several pages, plus another pageHeight when there are two rows.
        int bottom1 = menuBarBounds.top + pageHeight - 1;
        if (itemCount > 1) {
            bottom1 += pageGapExtra;
        }
        if (rowsPerPage > 1) {
            bottom1 += pageHeight;
        }
        fillPaint.setStrokeWidth(0.0F);
        fillPaint.setColor(-1307767539);
        canvas.drawLine(left, bottom1, right, bottom1, fillPaint);
        bottom1++;
        canvas.drawLine(left, bottom1, right, bottom1, fillPaint);
        bottom1++;
        fillPaint.setColor(-1301846169);
        canvas.drawLine(left, bottom1, right, bottom1, fillPaint);

        int offsetX = 0;
        int offsetY;

        //画页面切换按钮
        drawSlots(canvas, 0, menuBarBounds.top, 50, columnCount, pageActions, 0);
        offsetY = selectedItem * slotsPerPage;
        
        // 处理正常及滑动状态
        if (scrollDirection == 0) {
            drawSlots(canvas, offsetX, menuBarBounds.top, 0, slotsPerPage, slotActions, offsetY);
            menuRect = null;
            // menuRect maps AppState.clipRect into popup coordinates and subtracts the status bar
            // height only when a status bar is present.
            if (AppState.clipRect != null) {
                menuRect = new Rect();
                menuRect.top = AppState.clipRect.top
                             + (AppState.screenHeight
                                - AppState.keyboardHeight
                                - scrollY);
                if (AppState.hasStatusBar) {
                    menuRect.top -= AppState.statusBarHeight;
                }
                menuRect.bottom = menuRect.top
                                + AppState.clipRect.height();
                menuRect.left = AppState.clipRect.left;
                menuRect.right = AppState.clipRect.right;
            }

            // When a message is pending, the notification is shown if it is not already active,
            // and shadowRect is recomputed.
            if (AppState.notiManager != null && AppState.latestMessage != null) {
                if (!CandidateRenderer.isNotiActive()) {
                    imeService.imeController.handleAction(110);
                }
                computeHighlightRect(canvas);
            }
            // Posts the page-hint scroll-back 207ms after the hint page is first drawn;
            // pendingAction -2 tells run to animate instead of repeating.
            if (itemCount > 1 && pageHintPending && selectedItem == 1) {
                pageHintPending = false;
                pendingAction = -2;
                popupView.postDelayed(this, 207L);
            }
        }
        // 滑动
        else {
            // The progress a is the elapsed share of the body width: with a width of 600, 280ms
            // elapsed and 560ms remaining, a is 300. For scrollDirection 1 the new page is drawn
            // at -300 and the old page one width to the right at 300; for -1 it is the mirror. A
            // negative elapsed time, as after a clock change, ends the scroll at once.
            long timeUsed = System.currentTimeMillis() - touchDownTime;
            if (timeUsed > scrollRemaining || timeUsed < 0L) {
                scrollDirection = 0;
            }

            // 开始滑动
            else {
                Rect slotRect = new Rect(bounds);
                slotRect.offset(0, -scrollY);
                // Clipping to bounds keeps the sliding slots inside the menu body; bounds are
                // shifted by -scrollY into canvas coordinates.
                canvas.clipRect(slotRect,
                                android.graphics.Region.Op.REPLACE);
                int a = (int) ((timeUsed * bounds.width()) / scrollRemaining);
                scrollRemaining -= 15;
                offsetX = scrollDirection >= 0 ? 0 - bounds.width() + a
                                               : bounds.right - a - bounds.left;
                drawSlots(canvas, offsetX, menuBarBounds.top, 0, slotsPerPage, slotActions, offsetY);
                offsetX = scrollDirection >= 0 ? offsetX + bounds.width()
                                               : offsetX - bounds.width();
                // 滑动下一页
                offsetY = scrollDirection >= 0 ? offsetY + slotsPerPage
                                               : offsetY - slotsPerPage;
            }
            // 滑动完毕画下一页
            drawSlots(canvas, offsetX, menuBarBounds.top, 0, slotsPerPage, slotActions, offsetY);
            // Each animated frame schedules the next. Once scrollDirection is back at 0, the last
            // frame draws the page at rest.
            popupView.postInvalidate();
        }
    }

    // 程序正常dismiss生效
    @Override
    public final void onDismiss() {
        // When the last action was one of the repeatable codes 11 to 14 and the input bar is
        // enabled and shown, an active notification gets action 111. Otherwise an active
        // notification gets action 110.
        boolean visible = CandidateRenderer.isNotiActive();
        // 动作为方向盘移动 && 方向盘可用
        if (imeController.inputBarView != null
            && dpadMoved
            && imeController.inputBarView.isEnabled()) {
            boolean shown = imeController.inputBarView.isShown();
            if (visible && shown) {
                imeService.imeController.handleAction(111);
                return;
            }
        }
        if (visible) {
            imeService.imeController.handleAction(110);
        }
    }

    // 执行方向盘动画
    @Override
    public final void run() {
        // Marks the press as long so that moves no longer cancel it. For -2 it clears that mark
        // and, if still on page two, starts a 560ms scroll back to page one and returns without
        // reposting. Repeatable codes run their controller action without the counter that
        // performSelectedAction bumps, then repost themselves every 200ms.
        if (imeController != null) {
            longPressFired = true;

            switch (pendingAction) {
                // 切换页
                case -2:
                    longPressFired = false;
                    if (itemCount > 1 && selectedItem == 1) {
                        touchDownTime = System.currentTimeMillis();
                        scrollRemaining = 560;
                        selectedItem = selectedItem - 1;
                        scrollDirection = 1;
                        popupView.postInvalidate();
                        return;
                    }
                    break;

                case 11:
                case 17:
                    imeController.handleAction(51);
                    break;

                case 12:
                case 18:
                    imeController.handleAction(52);
                    break;

                case 13:
                case 19:
                    imeController.handleAction(49);
                    break;

                case 14:
                case 20:
                    imeController.handleAction(50);
                    break;
            }
            popupView.postDelayed(this, 200L);
        }
    }
}
