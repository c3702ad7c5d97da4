package com.baidu.input.ime;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.baidu.input.pub.AppState;
import com.baidu.EditPanel;
import com.baidu.KeyboardTables;
import com.baidu.KeymapPopupPainter;
import com.baidu.SessionController;
import com.baidu.TvKeyNavigator;
import com.baidu.input.ime.cand.CandState;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.cand.ThemeOrnView;
import com.baidu.input.ime.editor.MenuDialogLayout;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.noti.Notice;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeConfig;
import com.baidu.input.pub.ImeGlobal;
import com.baidu.input.pub.Launcher;
import com.baidu.input.pub.TextConvert;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.ImeUpdateActivity;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;

import java.util.List;

public final class InputHandler {
    public CandidateView2 subList;
    private int statusIcon;
    private byte pendingState;
    public boolean specialKey;
    private boolean commitFlag;
    private boolean holdEnded;
    public boolean shiftHeld;
    public boolean dirty = false;
    public boolean sentFlag = false;
    private boolean needsFlush;
    private boolean upperCommit;
    public String pendingText;
    public boolean holding = false;
    public String composedText;
    public DelayedQueryHandler queryHandler;
    public EditPanel dxPanel;
    private int hintY;
    private int hintX;
    private boolean hintDirty;
    public HintView hintView;
    private boolean hintShown;
    private PlayerState inputState;
    public ImeKeyState editorState;
    private ImeInputSession keyState;
    public ImeInputState keyDown;
    public ImeInputState keyInput;
    public ImeService imeService;
    public SessionController sessionController;
    private short keyIndex;
    private byte cycleIndex;
    private int[] cycleChars;
    private int cycleCount;
    public InputConnection inputConnection;
    private ImeOptionMenu optionMenu;
    public PopupController popupController;
    public KeyTipHelper modeHelper;
    public AlertDialog dialog;
    public PopupWindow popupWindow;
    public InputBarView inputBarView;
    private WordActionDialog wordDialog;
    public static final char[] symbols = {'\u0000', '一', '丨', '丿', '丶', 'ㄥ', '*'};
    public ThemeOrnView themeOrn;
    private String lastText;
    private byte matchLen;
    public int lastIndex = -1;
    public int lastCount = -1;

    public InputHandler(ImeService imeService) {
        this.imeService = imeService;
        this.inputState = imeService.inputState;
        this.editorState = imeService.editorState;
        this.keyState = ImeService.keyState;
        this.wordDialog = WordActionDialog.getInstance(imeService);
        this.keyDown = new ImeInputState();
        this.keyInput = new ImeInputState();
    }

    public void handleAction(int action) {
        String text = null;
        ImeGlobal.trace[1] = 1;
        if (ImeGlobal.uiMode == 1 && ImeGlobal.config.isEnabled(1815)) {
            ImeGlobal.config.recordKey(this.inputState.keyboardId, action);
            if (action == 22) {
                ImeGlobal.config.markEvent(1676);
            } else if (action == 23) {
                ImeGlobal.config.markEvent(1678);
            }
        }
        ImeGlobal.trace[1] = 2;
        if (this.imeService.softKeyboard.editorPanel != null && ImeGlobal.flags[39]) {
            ImeGlobal.trace[1] = 3;
            if (this.imeService.softKeyboard.editorPanel.handleAction(action)) {
                ImeGlobal.trace[1] = 44;
                return;
            }
        }
        ImeGlobal.trace[1] = 4;
        ImeGlobal.trace[2] = (byte) action;
        actions: {
            switch (action) {
                case 1:
                    if (!ImeGlobal.symMode && !this.editorState.isListMode()) {
                        if (ImeGlobal.flags[4] && this.keyState.candCount > 0 && this.imeService.candidateView != null) {
                            this.imeService.candidateView.submitForce(0);
                        }
                        ImeGlobal.flags[48] = false;
                        this.editorState.setKeymap((byte) 51);
                        resetInput();
                        this.inputState.needRelayout = true;
                        break actions;
                    }
                    return;
                case 3:
                case 119:
                    if (this.editorState.canSwitchLayout()) {
                        switch (this.editorState.mode) {
                            case 36:
                                this.editorState.setMode((byte) 37);
                                this.editorState.keyLayout = 1;
                                this.editorState.applyMode();
                                break;
                            case 37:
                                this.editorState.setMode((byte) 36);
                                this.editorState.keyLayout = 2;
                                this.editorState.applyMode();
                                break;
                            default:
                                if (this.editorState.inputType == 16) {
                                    ImeGlobal.flags[2] = false;
                                    ImeGlobal.flags[1] = false;
                                } else if (ImeGlobal.flags[14]) {
                                    ImeGlobal.flags[14] = false;
                                }
                                if (this.editorState.keyLayout == 2) {
                                    this.editorState.keyLayout = 1;
                                    break;
                                }
                                this.editorState.keyLayout = 2;
                                break;
                        }
                        if (action == 119 && this.inputState.pendingAnim != 0) {
                            this.imeService.softKeyboard.startKeymapAni(this.inputState.pendingAnim);
                            this.inputState.pendingAnim = 0;
                        }
                        resetInput();
                        this.inputState.needRelayout = true;
                    }
                    break actions;
                case 4:
                    if (ImeGlobal.symMode) {
                        ImeGlobal.symMode = false;
                        resetInput();
                        this.imeService.switchCandHandler();
                        break actions;
                    }
                    if (this.editorState.symListShown) {
                        this.editorState.moreCandShown = false;
                        this.editorState.symListShown = false;
                        this.inputState.redrawFlags = 18;
                        this.inputState.needRelayout = true;
                        this.keyState.setFilter(null);
                        break actions;
                    }
                    if (this.editorState.moreCandShown) {
                        switch (this.editorState.inputType) {
                            case 16:
                                this.editorState.moreCandShown = false;
                                this.editorState.symListShown = false;
                                this.inputState.redrawFlags = 18;
                                this.inputState.needRelayout = true;
                                break;
                            case 32:
                                this.keyState.setMode(this.editorState.mode);
                                ImeGlobal.applyFilter(false, this.editorState.getFilter());
                                switch (this.editorState.inputKind) {
                                    case 1:
                                    case 2:
                                        if (this.keyState.keyCount > 0) {
                                            ImeGlobal.subListIndex = 0;
                                            inputKey(null);
                                            break;
                                        }
                                        if (this.keyState.assocWord == null && this.keyState.assocIndex < 0) {
                                            break;
                                        }
                                        this.keyState.queryAssoc(this.keyState.assocWord, -2, true);
                                        if (ImeGlobal.assocFlag) {
                                            this.keyState.candCount++;
                                        }
                                        ImeGlobal.candType = 1;
                                        break;
                                    case 3:
                                        if (ImeGlobal.hwCore != null) {
                                            ImeGlobal.hwCore.HWQueryCmd(0, 8196);
                                            int count = ImeGlobal.hwCore.HWCount();
                                            if (count > 0) {
                                                ImeGlobal.hwCandidates = new CoreString[count];
                                                for (int i = 0; i < count; i++) {
                                                    ImeGlobal.hwCandidates[i] = new CoreString();
                                                    ImeGlobal.hwCore.HWGetStr(ImeGlobal.hwCandidates[i], i, 0);
                                                }
                                            }
                                        } else {
                                            ImeGlobal.hwCandidates = null;
                                        }
                                        showCandidates();
                                        break;
                                    default:
                                        break;
                                }
                                this.editorState.moreCandShown = false;
                                this.editorState.symListShown = false;
                                this.inputState.redrawFlags = 18;
                                this.inputState.needRelayout = true;
                                break;
                            default:
                                break;
                        }
                        break actions;
                    }
                    this.keyState.setFilter(null);
                    this.keyState.candCount = 0;
                    this.keyState.findMode = 0;
                    this.editorState.setMode(this.editorState.prevMode);
                    this.inputState.redrawFlags = 18;
                    this.inputState.needRelayout = true;
                    break actions;
                case 6:
                    if (!ImeGlobal.symMode && !this.editorState.isListMode()) {
                        if (ImeGlobal.flags[4] && this.keyState.candCount > 0 && this.imeService.candidateView != null) {
                            this.imeService.candidateView.submitForce(0);
                        }
                        resetInput();
                        this.editorState.setKeymap((byte) 49);
                        this.inputState.needRelayout = true;
                        break;
                    }
                    return;
                case 7:
                    if (!ImeGlobal.flags[4]) {
                        if (ImeGlobal.uiMode == 1) {
                            KeyboardTables keyboardTables = this.imeService.softKeyboard.keymap.keyboardTables;
                            if (keyboardTables == null) {
                                break actions;
                            }
                            text = keyboardTables.moreList;
                            if (ImeGlobal.uiMode == 1 && (text == null || text.equals(""))) {
                                break actions;
                            }
                        }
                        resetInput();
                        this.keyState.findMode = 6;
                        synchronized (ImeGlobal.pinyinCore) {
                            ImeGlobal.pinyinCore.PlFind(this.keyState.keyBuffer, 0, this.keyState.findMode);
                        }
                        this.keyState.loadResults();
                        if (action == 7) {
                            ImeGlobal.subListIndex = ImeGlobal.config.getByte(1881);
                        } else if (!ImeGlobal.flags[40] && !ImeGlobal.flags[46]) {
                            ImeGlobal.subListIndex = 0;
                        } else {
                            ImeGlobal.subListIndex = 5;
                        }
                        if (ImeGlobal.uiMode == 2) {
                            ImeGlobal.symMode = true;
                            this.keyState.loadSymbols();
                            this.imeService.switchCandHandler();
                            showCandidates();
                            this.subList.setSelected(ImeGlobal.subListIndex);
                        } else {
                            this.editorState.symListShown = true;
                            this.editorState.moreCandShown = false;
                            this.inputState.redrawFlags = 17;
                            this.pendingText = text;
                        }
                    }
                    break actions;
                case 8:
                    this.shiftHeld = false;
                    if (!showUpdateNotice()) {
                        this.imeService.hideSoft();
                    }
                    break actions;
                case 9:
                    if (!this.editorState.moreCandShown) {
                        KeyboardTables keyboardTables = this.imeService.softKeyboard.keymap.keyboardTables;
                        if (keyboardTables != null) {
                            String symbolList = keyboardTables.symbolList;
                            if (symbolList != null && !symbolList.equals("")) {
                                if (ImeGlobal.flags[9]) {
                                    this.keyState.setFilter(null);
                                }
                                this.pendingText = symbolList;
                                this.inputState.redrawFlags = 17;
                                this.editorState.moreCandShown = true;
                                this.editorState.symListShown = false;
                                this.keyState.refreshState();
                                if (isInputBarActive() && this.keyState.inputLength() > 0) {
                                    String before = this.keyState.getText(true);
                                    this.keyState.cursorPos = this.keyState.findCursor(before, before.length());
                                    this.keyState.cursorPos = this.keyState.clampCursor(this.keyState.cursorPos);
                                    this.inputBarView.postInvalidate();
                                }
                            }
                        }
                    }
                    break actions;
                case 10:
                case 11:
                    if (ImeGlobal.uiMode == 1 && (this.editorState.mode == 33 || this.editorState.mode == 35)) {
                        ImeGlobal.flags[14] = !ImeGlobal.flags[14];
                        this.inputState.needRelayout = true;
                        break actions;
                    }
                    if (ImeGlobal.composingText != null) {
                        resetInput();
                    }
                    if (action == 10) {
                        if (!ImeGlobal.flags[1] && !ImeGlobal.flags[2]) {
                            this.editorState.setShift((byte) 1);
                        } else {
                            this.editorState.setShift((byte) 0);
                        }
                    } else if (ImeGlobal.flags[2]) {
                        this.editorState.setShift((byte) 0);
                    } else {
                        this.editorState.setShift((byte) 2);
                    }
                    this.inputState.needRelayout = true;
                    this.editorState.refresh(this);
                    if (this.editorState.enLayout == 1) {
                        processKey(null, (byte) 2);
                    }
                    if (this.editorState.moreCandShown) {
                        this.imeService.moreCandView.resetSize();
                    }
                    break actions;
                case 13:
                    if (ImeGlobal.sdcardReady) {
                        Launcher.launch(this.imeService, (byte) 9, null);
                        break actions;
                    }
                    Toast.makeText(this.imeService, this.imeService.getResources().getString(R.string.sdcard_removed), 0).show();
                    break actions;
                case 15:
                case 16:
                    if (!ImeGlobal.symMode && !this.editorState.isListMode()) {
                        if (ImeGlobal.flags[4] && this.keyState.candCount > 0 && this.imeService.candidateView != null) {
                            this.imeService.candidateView.submitForce(0);
                        }
                        boolean toEnglish;
                        switch (this.editorState.inputType) {
                            case 16:
                                toEnglish = false;
                                break;
                            case 32:
                                toEnglish = true;
                                break;
                            default:
                                toEnglish = action == 16;
                                break;
                        }
                        if (toEnglish) {
                            this.editorState.applyMode();
                            this.editorState.setShift((byte) 0);
                            ImeGlobal.flags[3] = this.editorState.enLayout == 1;
                        } else {
                            this.editorState.setMode(this.editorState.defaultMode);
                        }
                        this.editorState.saveMode(this.editorState.mode);
                        resetInput();
                        this.inputState.needRelayout = true;
                        break actions;
                    }
                    return;
                case 21:
                    if (this.optionMenu == null) {
                        this.optionMenu = new ImeOptionMenu(this.imeService);
                    }
                    if (ImeGlobal.uiMode == 2) {
                        if (this.imeService.inputHandler != null) {
                            this.imeService.inputHandler.hideSubPanel();
                        }
                        this.imeService.changeCandState(true);
                        if (this.imeService.candidateView.getWindowToken() != null) {
                            resetInput();
                            switch (this.editorState.inputType) {
                                case 16:
                                    this.optionMenu.showMenu((byte) 5, this.editorState.enLayout == 1);
                                    break;
                                case 32:
                                    this.optionMenu.showMenu((byte) 4, false);
                                    break;
                                default:
                                    this.optionMenu.showMenu((byte) 5, this.editorState.enLayout != 1);
                                    break;
                            }
                        }
                        break actions;
                    }
                    this.optionMenu.showMenu((byte) 1, false);
                    break actions;
                case 22:
                    if (this.imeService.moreCandView.isShowing()) {
                        if (ImeGlobal.flags[44] && !ImeGlobal.pageWord.isAvailable()) {
                            cancelQuery(false);
                            ImeGlobal.pageWord.index = -12;
                        }
                        this.imeService.moreCandView.pageUp();
                    }
                    break actions;
                case 23:
                    if (this.imeService.moreCandView.isShowing()) {
                        if (ImeGlobal.flags[44] && !ImeGlobal.pageWord.isAvailable()) {
                            cancelQuery(false);
                            ImeGlobal.pageWord.index = -12;
                        }
                        this.imeService.moreCandView.pageDown();
                    }
                    break actions;
                case 24:
                    break;
                case 25:
                    if (this.editorState.enLayout == 1) {
                        this.editorState.enLayout = 0;
                    } else {
                        this.editorState.enLayout = 1;
                    }
                    ImeGlobal.flags[3] = this.editorState.enLayout == 1;
                    this.editorState.setShift((byte) 0);
                    this.editorState.refresh(this);
                    resetInput();
                    this.inputState.needRelayout = true;
                    break actions;
                case 26:
                    switch (this.editorState.inputKind) {
                        case 1:
                        case 2:
                            if (this.editorState.inputType == 32) {
                                if (ImeGlobal.flags[4]) {
                                    inputKey(null);
                                } else if (this.keyState.assocWord == null && this.keyState.assocIndex < 0) {
                                    if (this.editorState.moreCandShown) {
                                        this.imeService.moreCandView.resetSize();
                                    }
                                } else {
                                    synchronized (ImeGlobal.pinyinCore) {
                                        ImeGlobal.pinyinCore.PlQueryCmd(0, 42);
                                        this.keyState.candCount = ImeGlobal.pinyinCore.PlCount(0);
                                    }
                                    if (ImeGlobal.assocFlag) {
                                        this.keyState.candCount++;
                                    }
                                    ImeGlobal.candType = 1;
                                    showCandidates();
                                    if (this.editorState.moreCandShown) {
                                        this.imeService.moreCandView.resetSize();
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (!ImeGlobal.flags[9]) {
                                ImeGlobal.hwCore.HWQueryCmd(0, 8196);
                                int count = ImeGlobal.hwCore.HWCount();
                                if (count > 0) {
                                    ImeGlobal.hwCandidates = new CoreString[count];
                                    for (int i = 0; i < count; i++) {
                                        ImeGlobal.hwCandidates[i] = new CoreString();
                                        ImeGlobal.hwCore.HWGetStr(ImeGlobal.hwCandidates[i], i, 0);
                                    }
                                } else {
                                    ImeGlobal.hwCandidates = null;
                                }
                                showCandidates();
                                if (this.editorState.moreCandShown) {
                                    this.imeService.moreCandView.resetSize();
                                }
                                break;
                            }
                            if (this.keyState.assocWord == null && this.keyState.assocIndex < 0) {
                                if (this.editorState.moreCandShown) {
                                    this.imeService.moreCandView.resetSize();
                                }
                                break;
                            }
                            synchronized (ImeGlobal.pinyinCore) {
                                ImeGlobal.pinyinCore.PlQueryCmd(0, 42);
                                this.keyState.candCount = ImeGlobal.pinyinCore.PlCount(0);
                            }
                            if (ImeGlobal.assocFlag) {
                                this.keyState.candCount++;
                            }
                            ImeGlobal.candType = 1;
                            showCandidates();
                            if (this.editorState.moreCandShown) {
                                this.imeService.moreCandView.resetSize();
                            }
                            break;
                        default:
                            break;
                    }
                    break actions;
                case 27:
                    if (!this.editorState.symListShown && !ImeGlobal.symMode) {
                        break actions;
                    }
                    this.imeService.moreCandView.getCurrentKeyMap().setFocusLocked(true);
                    break actions;
                case 31:
                    ImeGlobal.config.addCount(1576);
                    ImeGlobal.popup.setPopupHandler((byte) 2);
                    ImeGlobal.popup.show(this.imeService.softKeyboard);
                    this.keyState.clearHistory();
                    this.imeService.candidateView.invalidate();
                    break actions;
                case 36:
                    if (TvKeyNavigator.getInstance(this.imeService).getKeyCode() == 23) {
                        showPopupTip((byte) 0, 983040, 36);
                    }
                    deleteBack();
                    break actions;
                case 37:
                    this.shiftHeld = false;
                    editText(action);
                    break actions;
                case 38:
                    if (!handleEditKey(action)) {
                        this.shiftHeld = false;
                        commitText(" ");
                    }
                    break actions;
                case 39:
                    if (!handleEditKey(action)) {
                        finishMultiTap();
                        this.shiftHeld = false;
                        int editFlags = this.imeService.editFlags;
                        if (ImeGlobal.config.isEnabled(1815) && ImeGlobal.actionLogger != null) {
                            if ((editFlags & 0xff) == 2) {
                                ImeGlobal.actionLogger.log((byte) 6, ImeGlobal.packageName);
                            } else if ((editFlags & 0xff) == 3) {
                                ImeGlobal.actionLogger.log((byte) 10, ImeGlobal.packageName);
                            }
                        }
                        switch (editFlags < 0 || editFlags > 255 ? 0 : editFlags) {
                            case 0:
                            case 1:
                                this.imeService.sendDownUpKeyEvents(66);
                                if (ImeGlobal.config.isEnabled(1813) && ImeService.bgWorker != null) {
                                    ImeService.bgWorker.record(10, 0, 0);
                                }
                                break;
                            default:
                                this.inputConnection.performEditorAction(this.imeService.editFlags);
                                break;
                        }
                    }
                    break actions;
                case 40:
                    this.shiftHeld = false;
                    handleEditKey(action);
                    break actions;
                case 41:
                    if (!handleEditKey(action)) {
                        this.shiftHeld = false;
                        this.imeService.sendDownUpKeyEvents(61);
                        if (ImeGlobal.config.isEnabled(1813) && ImeService.bgWorker != null) {
                            ImeService.bgWorker.record(9, 0, 0);
                        }
                    }
                    break actions;
                case 42:
                    this.inputConnection.setSelection(0, 0);
                    break actions;
                case 43:
                    editText(action);
                    break actions;
                case 44:
                    editText(action);
                    break actions;
                case 45:
                    editText(action);
                    break actions;
                case 46:
                    this.shiftHeld = false;
                    this.inputConnection.performContextMenuAction(android.R.id.paste);
                    break actions;
                case 47:
                    this.inputConnection.performContextMenuAction(android.R.id.selectAll);
                    break actions;
                case 48:
                    this.inputConnection.beginBatchEdit();
                    this.inputConnection.performContextMenuAction(android.R.id.selectAll);
                    this.imeService.sendDownUpKeyEvents(67);
                    this.shiftHeld = false;
                    this.inputConnection.endBatchEdit();
                    break actions;
                case 49:
                    if (ImeGlobal.composingText != null && ImeGlobal.composingText != "" && this.editorState.inputKind == 3) {
                        resetInput();
                    }
                    moveCursor(19);
                    break actions;
                case 50:
                    if (ImeGlobal.composingText != null && ImeGlobal.composingText != "" && this.editorState.inputKind == 3) {
                        resetInput();
                    }
                    moveCursor(20);
                    break actions;
                case 51:
                    if (isInputBarActive()) {
                        this.inputBarView.handleLeftArrow();
                        break actions;
                    }
                    if (ImeGlobal.composingText != null && ImeGlobal.composingText.length() > 0 && this.editorState.inputKind == 3) {
                        resetInput();
                    }
                    moveCursor(21);
                    break actions;
                case 52:
                    if (isInputBarActive()) {
                        this.inputBarView.handleRightArrow();
                        break actions;
                    }
                    if (ImeGlobal.composingText != null && ImeGlobal.composingText != "" && this.editorState.inputKind == 3) {
                        resetInput();
                    }
                    moveCursor(22);
                    break actions;
                case 54:
                    resetInput();
                    break actions;
                case 61:
                    if (this.shiftHeld) {
                        this.shiftHeld = false;
                        break actions;
                    }
                    this.shiftHeld = true;
                    break actions;
                case 62:
                case 63:
                    resetInput();
                    ((InputMethodManager) this.imeService.getSystemService("input_method")).showInputMethodPicker();
                    break actions;
                case 68:
                    this.shiftHeld = false;
                    editText(action);
                    break actions;
                case 70:
                    this.shiftHeld = false;
                    editText(70);
                    break actions;
                case 72:
                    if (ImeGlobal.shouldShowExperience()) {
                        Launcher.launch(this.imeService, (byte) 37, "1");
                        ImeUserExperienceActivity.listener = new EventCallback(this);
                        break actions;
                    }
                    showSessionPanel();
                    break actions;
                case 73:
                    showModeMenu();
                    break actions;
                case 74:
                case 75:
                case 76:
                    if (action != 76) {
                        this.editorState.setMode((byte) 33);
                        this.editorState.keyLayout = 2;
                        if (action == 75) {
                            this.editorState.keyLayout = 1;
                        }
                    } else {
                        this.editorState.setMode((byte) 34);
                        this.editorState.keyLayout = 1;
                    }
                    this.editorState.applyMode();
                    resetInput();
                    this.inputState.needRelayout = true;
                    break actions;
                case 77:
                    if (this.editorState.canToggleEn()) {
                        ImeGlobal.flags[48] = !ImeGlobal.flags[48];
                    }
                    break actions;
                case 79:
                    if (PopupController.isOpen) {
                        togglePopup(false);
                        ImeGlobal.config.setBoolean(1723, true);
                    } else {
                        togglePopup(true);
                    }
                    if (TvKeyNavigator.getInstance(this.imeService).getState() == 1) {
                        TvKeyNavigator.getInstance(this.imeService).setState(0);
                    }
                    break actions;
                case 110:
                    if (this.imeService.candidateView != null) {
                        this.imeService.candidateView.setNotiAni();
                    }
                    break actions;
                case 111:
                    if (this.imeService.candidateView != null && this.imeService.candidateView.candBar != null) {
                        this.imeService.candidateView.candBar.resetAnimation();
                    }
                    break actions;
                case 116:
                case 118:
                    if (!this.editorState.isListMode()) {
                        this.keyState.clearHistory();
                    }
                    this.editorState.applyMode();
                    if (action == 116 && this.inputState.pendingAnim != 0) {
                        this.imeService.softKeyboard.startKeymapAni(this.inputState.pendingAnim);
                        this.inputState.pendingAnim = 0;
                    }
                    resetInput();
                    this.inputState.needRelayout = true;
                    break actions;
                case 117:
                    if (this.imeService.softKeyboard.keymap != null && this.imeService.softKeyboard.keymap.listItemsAlt != null && this.subList.canHide()) {
                        this.editorState.hideByUser = true;
                        this.imeService.hideSoft();
                    }
                    break actions;
                case 123:
                    switch (ImeGlobal.uiMode) {
                        case 1:
                            this.imeService.moreCandView.switchSymList();
                            break;
                        case 2:
                            this.keyState.loadSymbols();
                            this.imeService.candidateView.setStrings();
                            this.imeService.candidateView.setEditPos((byte) 1, true);
                            break;
                        default:
                            break;
                    }
                    break actions;
                case 124:
                    CandState.reset();
                    this.imeService.reloadSkin(false);
                    ImeGlobal.config.reload(true);
                    if (ImeGlobal.emojiManager != null) {
                        ImeGlobal.emojiManager.reset();
                    }
                    break actions;
                default:
                    break actions;
            }
            // actions 1, 6 and 24 end here and open the option menu
            if (this.optionMenu == null) {
                this.optionMenu = new ImeOptionMenu(this.imeService);
            }
            this.optionMenu.showMenu((byte) 3, false);
        }
        this.keyInput.reset();
        ImeGlobal.trace[1] = 0;
    }

    private boolean handleEditKey(int keyCode) {
        boolean handled = true;
        ImeGlobal.trace[3] = 1;
        if (this.imeService.softKeyboard.editorPanel == null || !ImeGlobal.flags[39] || !this.imeService.softKeyboard.editorPanel.handleKey(keyCode)) {
            ImeGlobal.trace[3] = 2;
            ImeGlobal.trace[4] = (byte) keyCode;
            switch (keyCode) {
                case 36: {
                    ImeGlobal.trace[11] = 1;
                    showKeyTip((byte) 0, 983040, 36);
                    ImeGlobal.trace[11] = 2;
                    if (this.keyState != null && this.keyState.inputLength() > 0) {
                        ImeGlobal.logEvent((byte) 18, (byte) 1, (byte) -92);
                        ImeGlobal.logEvent((byte) 18, (byte) 6, (byte) this.keyState.cursorPos);
                    } else {
                        ImeGlobal.logEvent((byte) 19, (byte) 1, (byte) -92);
                        if (this.inputConnection != null) {
                            ExtractedText extractedText = this.inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
                            if (extractedText != null) {
                                int startOffset = extractedText.startOffset;
                                ImeGlobal.logEvent((byte) 19, (byte) 6, (byte) (extractedText.selectionEnd + startOffset));
                            }
                        }
                    }
                    ImeGlobal.trace[11] = 3;
                    boolean deleted = this.keyState.deleteChar();
                    ImeGlobal.trace[11] = 4;
                    if (deleted) {
                        ImeGlobal.trace[11] = 11;
                        if (this.editorState.inputType == 16) {
                            processKey(null, (byte) 2);
                        } else if (this.editorState.inputType == 32) {
                            ImeGlobal.subListIndex = 0;
                            if (this.subList != null) {
                                this.subList.reset();
                            }
                            inputKey(null);
                        }
                        ImeGlobal.trace[11] = 0;
                        return handled;
                    }
                    ImeGlobal.trace[11] = 12;
                    if (ImeGlobal.candShown && !ImeGlobal.symMode) {
                        ImeGlobal.trace[11] = 21;
                        if (this.inputState.holding) {
                            this.imeService.softKeyboard.endHold();
                            this.holdEnded = true;
                        }
                        ImeGlobal.trace[11] = 22;
                        showKeyTip((byte) 0, -1, 1);
                        deleteHwChar();
                        ImeGlobal.trace[11] = 23;
                        resetInput();
                        ImeGlobal.trace[11] = 24;
                        if (this.dxPanel != null && this.dxPanel.isActive() && this.dxPanel.isEmpty()) {
                            commitText("");
                        }
                        ImeGlobal.trace[11] = 0;
                        return handled;
                    }
                    ImeGlobal.trace[11] = 31;
                    if (this.editorState.moreCandShown) {
                        deleteHwChar();
                        ImeGlobal.trace[11] = 32;
                        resetInput();
                        ImeGlobal.trace[11] = 0;
                        return handled;
                    }
                    ImeGlobal.trace[11] = 0;
                    break;
                }
                case 38:
                    if (this.editorState.inputKind == 3 && ImeGlobal.hwComposing) {
                        if (this.editorState.hwStage >= 1) {
                            if (this.keyState.candCount > 0) {
                                if (this.editorState.moreCandShown) {
                                    ImeGlobal.selectedWord.copy(this.imeService.moreCandView.getCurrentKeyMap().getSelected());
                                } else {
                                    this.imeService.candidateView.copyFirstWord();
                                }
                                commitCandidate(ImeGlobal.selectedWord);
                                if (this.keyInput.closeAfter) {
                                    handleAction(4);
                                }
                            } else {
                                resetInput();
                            }
                        } else {
                            endHandwriting(true);
                        }
                        if (this.editorState.moreCandShown) {
                            handleAction(4);
                        }
                        return handled;
                    }
                    if (!this.editorState.symListShown && !ImeGlobal.symMode) {
                        if (ImeGlobal.uiMode != 2 && !ImeOptions.spaceCommitsFirst) {
                            if (ImeGlobal.flags[4]) {
                                if (this.keyState.candCount > 0) {
                                    commitCandidate(ImeGlobal.selectedWord);
                                    if (this.keyInput.closeAfter) {
                                        handleAction(4);
                                    }
                                    return handled;
                                }
                                commitComposing();
                                return handled;
                            }
                            finishMultiTap();
                            resetInput();
                        } else {
                            if (this.keyState.candCount > 0) {
                                if (ImeGlobal.uiMode != 2) {
                                    CoreString word = this.imeService.candidateView.candBar.getFocusWord();
                                    if (word != null) {
                                        commitCandidate(word);
                                    } else {
                                        commitText(String.valueOf(' '));
                                        resetInput();
                                    }
                                } else {
                                    commitCandidate(ImeGlobal.selectedWord);
                                }
                                if (this.keyInput.closeAfter) {
                                    handleAction(4);
                                }
                                return handled;
                            }
                            if (ImeGlobal.flags[4]) {
                                commitComposing();
                                return handled;
                            }
                            finishMultiTap();
                            resetInput();
                        }
                    }
                    return false;
                case 39:
                    if (this.editorState.inputKind == 3) {
                        if (this.editorState.hwStage >= 1 && !ImeGlobal.flags[9]) {
                            if (this.keyState.candCount > 0) {
                                if (this.editorState.moreCandShown) {
                                    ImeGlobal.selectedWord.copy(this.imeService.moreCandView.getCurrentKeyMap().getSelected());
                                } else {
                                    this.imeService.candidateView.copyFirstWord();
                                }
                                commitCandidate(ImeGlobal.selectedWord);
                            }
                        } else {
                            endHandwriting(true);
                        }
                        resetInput();
                        break;
                    }
                    if (ImeGlobal.flags[4]) {
                        commitComposing();
                        return handled;
                    }
                    if (!this.editorState.symListShown && !ImeGlobal.symMode) {
                        if (ImeGlobal.candShown) {
                            resetInput();
                            break;
                        }
                        if (this.editorState.moreCandShown) {
                            resetInput();
                        }
                    }
                    break;
                case 40:
                    switch (this.editorState.inputKind) {
                        case 3:
                            if (!ImeGlobal.hwComposing && !ImeGlobal.candShown) {
                                break;
                            }
                            commitText("");
                            if (ImeGlobal.config.isEnabled(1822) && ImeGlobal.hwLogger != null) {
                                ImeGlobal.hwLogger.clearTrace();
                            }
                            ImeGlobal.resetHandwriting();
                            resetInput();
                            return handled;
                        default:
                            if (!ImeGlobal.candShown && !ImeGlobal.flags[4]) {
                                break;
                            }
                            commitText("");
                            synchronized (ImeGlobal.pinyinCore) {
                                ImeGlobal.pinyinCore.PlQueryCmd(0, 2);
                            }
                            resetInput();
                            return handled;
                    }
                    break;
                default:
                    break;
            }
            ImeGlobal.trace[3] = 0;
            handled = false;
        }
        return handled;
    }

    private boolean selectByDigit(ImeInputState key) {
        if (ImeGlobal.flags[4] && this.editorState.keyLayout == 2) {
            switch (this.editorState.inputType) {
                case 16:
                    if (this.editorState.enLayout == 1) {
                        processKey(key, (byte) 2);
                        return true;
                    }
                    break;
                case 32:
                    if (this.editorState.mode == 33 && !ImeOptions.altPinyin) {
                        processKey(key, (byte) 1);
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    private boolean handleInputKey(ImeInputState key) {
        boolean handled = true;
        if (this.keyInput.source == 2) {
            ImeGlobal.logEvent((byte) 8, (byte) 1, (byte) this.keyInput.code);
        } else {
            ImeGlobal.logEvent((byte) 8, (byte) 2, (byte) this.keyInput.code);
        }
        int code = key.code;
        if (ImeGlobal.uiMode != 2 || key.isLetterKey || code < 48 || code > 57 || !this.imeService.candidateView.handlerNumInput(code)) {
            switch (this.editorState.keyHandling) {
                case 1:
                    if (key.isLetterKey) {
                        inputKey(key);
                        return handled;
                    }
                    if (code >= 48 && code <= 57) {
                        if (ImeGlobal.flags[4]) {
                            selectByDigit(key);
                            return handled;
                        }
                        break;
                    }
                    if (code >= 97 && code <= 122) {
                        inputKey(key);
                        return handled;
                    }
                    if (code != 39 && code != 42) {
                        if (code > 0 && code < 128 && selectByDigit(key)) {
                            return handled;
                        }
                        break;
                    }
                    if (ImeGlobal.flags[4]) {
                        if (this.editorState.mode == 35) {
                            if (code == 42) {
                                if (!ImeGlobal.wubiVariant) {
                                    key.code = 122;
                                }
                            } else {
                                key.code = 122;
                            }
                        }
                        inputKey(key);
                        return handled;
                    }
                    break;
                case 2:
                    if (ImeGlobal.flags[1]) {
                        releaseShift();
                    }
                    if (code >= 97 && code <= 122) {
                        if ((key.metaState & 1) != 0) {
                            key.code = code - 32;
                        }
                        break;
                    }
                    if (code == 46 && this.editorState.keyLayout == 2) {
                        if (ImeGlobal.flags[46]) {
                            this.pendingState = 2;
                            this.keyState.candCount = 1;
                            ImeGlobal.candType = 10;
                            ImeGlobal.hwComposing = true;
                            ImeGlobal.composingText = String.valueOf('.');
                            setComposing(String.valueOf('.'));
                            showCandidates();
                            return handled;
                        }
                        if (ImeGlobal.flags[40]) {
                            this.pendingState = 3;
                            this.keyState.candCount = 1;
                            ImeGlobal.candType = 11;
                            ImeGlobal.hwComposing = true;
                            ImeGlobal.composingText = String.valueOf('.');
                            setComposing(String.valueOf('.'));
                            showCandidates();
                            return handled;
                        }
                    }
                    break;
                case 3:
                    if (key.isLetterKey) {
                        if (ImeGlobal.flags[1]) {
                            releaseShift();
                        }
                        processKey(key, (byte) 2);
                        return handled;
                    }
                    if (code >= 48 && code <= 57) {
                        if (ImeGlobal.flags[4]) {
                            selectByDigit(key);
                            return handled;
                        }
                        break;
                    }
                    if (code >= 97 && code <= 122) {
                        if (ImeGlobal.flags[1]) {
                            releaseShift();
                        }
                        processKey(key, (byte) 2);
                        return handled;
                    }
                    if (code == 39) {
                        if (ImeGlobal.flags[4]) {
                            processKey(key, (byte) 2);
                            return handled;
                        }
                        break;
                    }
                    if (code > 0 && code < 128 && selectByDigit(key)) {
                        return handled;
                    }
                    break;
                case 4:
                    if ((key.metaState & 1) != 0 && code >= 97 && code <= 122) {
                        code -= 32;
                        key.code = code;
                    }
                    if (ImeGlobal.uiMode == 1 && this.editorState.multiTap && this.keyInput.source == 2) {
                        composeChar((char) key.code);
                        return handled;
                    }
                    break;
                default:
                    break;
            }
            handled = false;
        }
        return handled;
    }

    public void resetKeys() {
        if (this.keyDown != null) {
            this.keyDown.reset();
        }
        if (this.keyInput != null) {
            this.keyInput.reset();
        }
        if (!this.editorState.multiTap) {
            this.keyIndex = 0;
        }
    }

    public void update() {
        switch (ImeGlobal.uiMode) {
            case 1:
                if (this.keyInput.code == 0) {
                    handleKeyDown();
                } else {
                    handleKeyInput();
                }
                if (this.imeService.moreCandView.isShowing()) {
                    this.imeService.moreCandView.postInvalidate();
                    break;
                }
                this.imeService.softKeyboard.update();
                break;
            case 2:
                if (this.keyInput.code != 0) {
                    handleKeyInput();
                    updateStatusIcon();
                }
                break;
            default:
                break;
        }
        if (this.inputState.candBarOn) {
            this.imeService.candidateView.update();
        } else if (this.editorState.isListMode() && this.inputState.tvMode == 2) {
            this.imeService.candidateView.update();
        }
        if (!this.inputState.needRelayout && (this.inputState.redrawFlags & 0x10) == 0) {
            if (this.inputState.floatingBar) {
                if (this.popupWindow != null && this.popupWindow.isShowing() && this.imeService.softKeyboard.getWindowToken() != null && this.keyState.barVisible) {
                    this.inputBarView.updateHeight();
                    this.inputBarView.invalidate();
                }
            } else if (this.popupWindow != null && this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
            }
            if (this.hintDirty) {
                this.hintDirty = false;
                if (this.hintShown) {
                    this.hintView.updateWin(this.imeService.softKeyboard, this.hintX, this.hintY);
                } else {
                    this.hintView.postInvalidateDelayed(127L, 0, 0, this.hintView.hintWidth, this.hintView.hintHeight);
                }
            }
        } else {
            this.inputState.redrawFlags &= ~0x10;
            this.imeService.startRunner(0);
        }
    }

    private void handleKeyDown() {
        boolean hinted = false;
        if (this.keyDown.code == 0) {
            showHint(null);
            this.holdEnded = false;
        } else {
            int type = this.keyDown.code & 0xff0000;
            int code = this.keyDown.code & 0xffff;
            if (this.editorState.multiTap) {
                if (!this.keyDown.repeated) {
                    if (this.keyIndex == this.keyDown.keyIndex) {
                        if (this.cycleCount > 1) {
                            this.imeService.startRunner(-1);
                            if (ImeGlobal.candShown) {
                                resetInput();
                            }
                            this.cycleIndex++;
                            if (this.cycleIndex >= this.cycleCount) {
                                this.cycleIndex = 0;
                            }
                        }
                    } else {
                        finishMultiTap();
                        if (ImeGlobal.candShown) {
                            resetInput();
                        }
                        this.keyIndex = this.keyDown.keyIndex;
                        if (this.imeService.softKeyboard.keymap.keys[this.keyIndex].code > 65535) {
                            this.cycleCount = 0;
                            this.keyIndex = 0;
                        } else {
                            // the 16th char holds the number of characters on the key
                            char[] chars = this.imeService.softKeyboard.keymap.keys[this.keyIndex].getChars(true);
                            this.cycleCount = chars[15];
                            this.cycleChars = new int[this.cycleCount];
                            int start = 0;
                            byte count = 0;
                            for (byte i = 0; i < 15; i++) {
                                if (i == 5) {
                                    start = count;
                                }
                                if (chars[i] != '\0') {
                                    this.cycleChars[count] = chars[i];
                                    count++;
                                }
                            }
                            if (this.cycleCount > 1) {
                                this.cycleIndex = (byte) start;
                            } else {
                                this.cycleIndex = 0;
                                this.keyIndex = 0;
                            }
                        }
                    }
                }
                if (this.cycleCount > 1) {
                    this.keyDown.code = this.cycleChars[this.cycleIndex];
                    this.pendingState = 0;
                    code = this.cycleChars[this.cycleIndex];
                    type = 0;
                }
            }
            if (this.inputState.keyHintOn && this.pendingState == 0 && !this.keyDown.isLetterKey) {
                switch (type) {
                    case 0:
                        if (code != 0 && isHintEnabled()) {
                            String.valueOf((char) (code >= 97 && code <= 122 && (this.keyDown.metaState == 2 || this.keyDown.metaState == 1) ? code - 32 : code));
                            hinted = true;
                        }
                        break;
                    case 65536: {
                        String hint = this.keyDown.text;
                        hinted = true;
                        break;
                    }
                    case 720896: {
                        String.valueOf(symbols[code & 0xf]);
                        hinted = true;
                        break;
                    }
                    default:
                        break;
                }
                if (!hinted) {
                    showHint(null);
                }
            } else {
                showHint(null);
            }
        }
    }

    public void cancelQuery(boolean clearCount) {
        if (clearCount) {
            ImeGlobal.queryCount = 0;
        }
        if (this.queryHandler != null) {
            this.queryHandler.cancel();
        }
    }

    public void togglePopup(boolean open) {
        if (this.popupController == null) {
            this.popupController = new PopupController(this.imeService);
        }
        if (open) {
            this.popupController.open();
        } else {
            this.popupController.close();
        }
    }

    public void commitText(String str) {
        finishMultiTap();
        this.shiftHeld = false;
        if (str != null) {
            this.inputConnection = this.imeService.getCurrentInputConnection();
            if (this.inputConnection != null) {
                ImeGlobal.config.addCount(1908);
                if (this.imeService.softKeyboard.editorPanel != null && ImeGlobal.flags[39]) {
                    this.imeService.softKeyboard.editorPanel.setText(str, false);
                } else {
                    if (this.imeService.softKeyboard.editorPanel != null && ImeGlobal.flags[38]) {
                        this.imeService.softKeyboard.editorPanel.dismiss();
                    }
                    this.inputConnection.commitText(str, 1);
                }
                ImeGlobal.logText((byte) 19, str);
                if (this.imeService.isFullscreenMode()) {
                    finishComposing();
                }
                if (this.editorState.inputType == 16 && ImeGlobal.config.isEnabled(1815)) {
                    if (this.editorState.enLayout == 0) {
                        ImeGlobal.config.addValue(1674, str.length());
                    } else {
                        ImeGlobal.config.addValue(1672, str.length());
                    }
                }
                if (ImeService.bgWorker != null && ImeGlobal.config.isEnabled(1813)) {
                    ImeService.bgWorker.append(str);
                }
            }
        }
        this.keyInput.reset();
        switch (ImeGlobal.uiMode) {
            case 1:
                if (!this.editorState.symListShown && this.editorState.inputType != 48) {
                    if (this.imeService.moreCandView.isShowing()) {
                        if (this.imeService.moreCandView.subList != null) {
                            if (this.imeService.moreCandView.subList.listType != 0) {
                                this.imeService.moreCandView.setListItems(null);
                                break;
                            }
                            this.imeService.moreCandView.cleanSelected_FocusCellIndex();
                        }
                        break;
                    }
                    if (this.imeService.softKeyboard.subList != null) {
                        if (this.imeService.softKeyboard.subList.listType != 0) {
                            this.imeService.softKeyboard.setListItems(null);
                            break;
                        }
                        this.imeService.softKeyboard.cleanSelected_FocusCellIndex();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void showHint(String str) {
        if (this.hintView != null) {
            this.hintDirty = true;
            if (str == null) {
                this.hintView.setHintStr(null);
                this.hintShown = false;
            } else {
                this.hintShown = true;
                this.hintView.setHintStr(str);
                if (this.inputState.hintAtKey) {
                    this.hintX = this.imeService.softKeyboard.keymap.anchorX;
                    this.hintY = ImeGlobal.keyboardTop - this.imeService.softKeyboard.keymap.anchorY;
                } else {
                    this.hintX = ImeGlobal.screenWidth >> 1;
                    this.hintY = (ImeGlobal.screenHeight - ImeGlobal.keyboardTop - this.hintView.hintHeight >> 1) + ImeGlobal.keyboardTop;
                }
                this.hintX += this.hintView.offsetX;
                this.hintY -= this.hintView.offsetY;
                this.hintX -= this.hintView.hintWidth >> 1;
            }
        }
    }

    private void commitPaired(String str) {
        commitText(str);
        if (ImeGlobal.uiMode == 1 && ImeGlobal.config.isEnabled(1815) && ImeGlobal.inputLogger != null) {
            ImeGlobal.inputLogger.record(str, this.inputState.keyboardId);
        }
        if (str.length() == 2) {
            char open = str.charAt(0);
            char close = str.charAt(1);
            if (open + 1 == close || open == '{' || open == '<' || open == '[' || open == '\uff5b'
                    || open == '\uff1c' || open == '\uff3b') {
                // a bracket pair was committed: step the cursor back between the brackets
                CharSequence textBeforeCursor = this.inputConnection.getTextBeforeCursor(1, 0);
                if ((textBeforeCursor != null && textBeforeCursor.length() > 0 ? textBeforeCursor.charAt(0) : '\0')
                        == close) {
                    this.inputConnection.clearMetaKeyStates(2);
                    this.imeService.sendDownUpKeyEvents(21);
                }
            }
        }
    }

    private void setComposing(String str) {
        if (this.imeService.softKeyboard.editorPanel != null && ImeGlobal.flags[39]) {
            this.imeService.softKeyboard.editorPanel.setText(str, true);
        } else if (this.inputConnection != null) {
            if (str != null && str.length() != 0) {
                this.inputConnection.setComposingText(str, 1);
            } else {
                this.inputConnection.setComposingText("", 1);
                finishComposing();
            }
        }
    }

    private void composeChar(char c) {
        setComposing(String.valueOf(c));
        this.pendingState = 1;
        this.imeService.startRunner(1487);
    }

    public void showPopupTip(byte tip, int type, int code) {
        if (isTipEnabled(tip)) {
            if (this.popupController == null) {
                this.popupController = new PopupController(this.imeService);
            }
            switch (tip) {
                case 0:
                    if (!isInputBarActive() && ImeGlobal.flags[4]) {
                        if (type == 983040 && code == 36) {
                            this.popupController.onDelete();
                        }
                        if (this.popupController.showing) {
                            this.popupController.mark((byte) 0, true);
                            this.popupController.hide();
                        }
                    }
                    break;
                case 1:
                    this.popupController.update();
                    if (this.popupController.hasGuide) {
                        this.popupController.mark((byte) 1, true);
                        this.popupController.showGuide();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void inputKey(ImeInputState key) {
        int findMode = 0;
        switch (this.editorState.mode) {
            case 33:
                findMode = 1;
                break;
            case 34:
                findMode = 3;
                break;
            case 35:
                if (ImeGlobal.wubiVariant) {
                    findMode = 5;
                    break;
                }
                findMode = 4;
                break;
            default:
                break;
        }
        if (findMode > 0) {
            processKey(key, (byte) findMode);
        }
    }

    public void processKey(ImeInputState key, byte findMode) {
        boolean cancel = false;
        ImeGlobal.assocFlag = false;
        this.keyState.assocCount = 0;
        this.keyState.findMode = findMode;
        CandState.offset = 0;
        if (key != null) {
            endHandwriting(true);
            this.editorState.inputKind = 1;
            ImeGlobal.subListIndex = 0;
            switch (findMode) {
                case 2:
                    ImeGlobal.subListIndex = 0;
                    break;
                case 4:
                    if (ImeOptions.longWubiCode) {
                        this.keyState.matchLimit = 6;
                    } else {
                        this.keyState.matchLimit = 4;
                    }
                    this.matchLen = 4;
                    break;
                case 5:
                    this.matchLen = 0;
                    this.matchLen = (byte) ImeGlobal.pinyinCore.PlGetMatchLen();
                    if (this.matchLen > 63) {
                        this.matchLen = 63;
                    } else if (this.matchLen == 0) {
                        this.matchLen = 63;
                    }
                    this.keyState.matchLimit = this.matchLen;
                    break;
                default:
                    break;
            }
            boolean committed;
            if (this.editorState.mode == 35 && this.keyState.candCount > 0 && this.keyState.inputLength() >= this.keyState.matchLimit) {
                this.keyState.reset();
                this.keyState.addKey(key);
                commitText(ImeGlobal.selectedWord.value);
                committed = true;
            } else {
                committed = false;
            }
            if (!committed) {
                this.keyState.addKey(key);
            }
        }
        this.keyState.setMode(this.editorState.mode);
        this.composedText = this.keyState.getSpelling();
        ImeGlobal.flags[9] = false;
        switch (this.editorState.mode) {
            case 33:
                if (ImeOptions.correctLevel > 0) {
                    if (!ImeGlobal.flags[14] && !ImeGlobal.flags[5] && (ImeGlobal.subListIndex <= 0
                            || this.keyState.subLabels == null || this.keyState.subLabels[ImeGlobal.subListIndex - 1].charAt(0) != '英')
                            && DelayedQueryHandler.isEnabled(this.imeService, this.keyState.keyCount)) {
                        CoreString coreString = new CoreString();
                        synchronized (ImeGlobal.pinyinCore) {
                            ImeGlobal.pinyinCore.PlGetStr(coreString, 0, 0);
                            if (coreString.isAvailable()) {
                                int matched = ImeGlobal.pinyinCore.PlMatchInfo(0)[1];
                                if ((this.editorState.keyLayout == 2 && !ImeOptions.altPinyin ? ImeGlobal.pinyinCore.PlIsLongJP() : 0) <= 0
                                        && DelayedQueryHandler.shouldQuery(coreString.value.length(), this.keyState.keyCount - matched)) {
                                    if (this.queryHandler == null) {
                                        this.queryHandler = new DelayedQueryHandler(this.imeService.getBaseContext(), this);
                                    }
                                    String keys;
                                    if (ImeOptions.altPinyin) {
                                        if (this.keyState.pendingCount() <= 0) {
                                            keys = ImeGlobal.uiMode == 2 ? this.keyState.buildKeyString(this.imeService.inputHandler.keyboard.keys, true)
                                                    : this.keyState.buildKeyString(this.imeService.softKeyboard.keymap.keys, true);
                                        } else {
                                            keys = null;
                                        }
                                    } else if (this.editorState.keyLayout == 1) {
                                        keys = ImeGlobal.uiMode == 2 ? this.keyState.buildKeyString(this.imeService.inputHandler.keyboard.keys, false)
                                                : this.keyState.buildKeyString(this.imeService.softKeyboard.keymap.keys, false);
                                    } else if (this.keyState.pendingCount() <= 0) {
                                        keys = new String(this.keyState.keyBuffer, 0, this.keyState.keyCount);
                                    } else {
                                        keys = null;
                                    }
                                    String[] words = new String[16];
                                    for (int i = 0; i < 16; i++) {
                                        ImeGlobal.pinyinCore.PlGetStr(coreString, i, 0);
                                        if (!coreString.isAvailable()) {
                                            break;
                                        }
                                        words[i] = coreString.value;
                                    }
                                    this.queryHandler.query(keys, words);
                                } else {
                                    cancel = true;
                                }
                            } else {
                                cancel = true;
                            }
                        }
                    } else {
                        cancel = true;
                    }
                    if (cancel) {
                        cancelQuery(true);
                    }
                }
                break;
            case 35:
                if (!ImeGlobal.wubiVariant) {
                    this.composedText = this.composedText.replace('z', '*');
                }
                if (ImeGlobal.flags[4] && this.composedText.length() >= this.matchLen && this.keyState.candCount > 0) {
                    CoreString coreString = new CoreString();
                    ImeGlobal.pinyinCore.PlGetStr(coreString, 0, 0);
                    coreString.index = 0;
                    if (coreString.isBW_OldDef()) {
                        ImeGlobal.selectedWord.copy(coreString);
                        if (this.keyState.candCount > 1) {
                            ImeGlobal.pinyinCore.PlGetStr(coreString, 1, 0);
                            if (!coreString.isAvailable()) {
                                commitCandidate(ImeGlobal.selectedWord);
                                return;
                            }
                            break;
                        }
                        commitCandidate(ImeGlobal.selectedWord);
                        return;
                    }
                }
                break;
            default:
                break;
        }
        if (ImeGlobal.uiMode == 1) {
            if (this.editorState.moreCandShown) {
                if (this.editorState.mode == 33 && ImeGlobal.subListIndex == 0) {
                    this.imeService.moreCandView.resetSubList();
                }
                if (this.imeService.moreCandView.isShowing()) {
                    this.imeService.moreCandView.resetSize();
                }
            } else if (this.editorState.mode == 33) {
                this.imeService.softKeyboard.adjustPyMask(this.composedText);
                if (ImeGlobal.subListIndex == 0) {
                    this.imeService.softKeyboard.resetSubList();
                }
            } else if (this.editorState.inputType == 16 && this.editorState.enLayout == 1 && ImeGlobal.flags[4] && this.editorState.keyLayout == 2 && this.keyState.candCount == 0) {
                this.keyState.candCount = 1;
                ImeGlobal.candType = 7;
            }
        }
        showCandidates();
        this.commitFlag = true;
        this.needsFlush = true;
    }

    public void commitCandidate(CoreString coreString) {
        this.commitFlag = true;
        ImeGlobal.trace[5] = 0;
        ImeGlobal.trace[6] = (byte) coreString.index;
        switch (coreString.index) {
            case -20:
                commitText(coreString.value);
                this.keyState.consume(coreString.value.length());
                ImeGlobal.assocFlag = coreString.hasFlag((short) 1);
                if (ImeGlobal.assocFlag) {
                    this.composedText = null;
                    this.keyState.reset();
                    this.keyState.setFilter(null);
                    this.keyState.findMode = 1;
                    showAssociation(false, coreString.value, 0, null);
                } else {
                    resetInput();
                }
                if (this.editorState.moreCandShown) {
                    handleAction(4);
                }
                TvKeyNavigator.getInstance(this.imeService).reset();
                break;
            case -19:
                setComposing(coreString.value);
                finishComposing();
                resetInput();
                TvKeyNavigator.getInstance(this.imeService).reset();
                break;
            case -18:
                if (coreString.isAvailable()) {
                    String str = "";
                    if (this.keyState.getCommitted() != null) {
                        str = "" + this.keyState.getCommitted();
                    }
                    if (coreString.isAvailable()) {
                        str = str + coreString.value;
                    }
                    if (str.length() > 0 && str.length() <= 8) {
                        String code = this.keyState.getCode();
                        ImeGlobal.pinyinCore.PlAdjustCnWordbyUni(str, code, 0);
                    }
                    commitText(str);
                    this.keyState.saveHistory();
                    this.keyState.resetHistory();
                    if (this.keyState.assocCount > 0) {
                        this.composedText = null;
                        this.keyState.reset();
                        this.keyState.setFilter(null);
                        showAssociation(false, str, 0, null);
                    } else {
                        resetInput();
                    }
                }
                TvKeyNavigator.getInstance(this.imeService).reset();
                break;
            case -14:
                if (this.keyState.historyCount() > 0) {
                    this.keyState.clearHistory();
                }
                this.imeService.candidateView.symBar.refresh();
                this.keyState.clearCommitted();
                TvKeyNavigator.getInstance(this.imeService).reset();
                break;
            case -10:
                if (this.keyState.historyCount() > 0) {
                    this.keyState.clearHistory();
                }
                if (ImeGlobal.flags[39] && this.imeService.softKeyboard != null && this.imeService.softKeyboard.editorPanel != null) {
                    this.imeService.softKeyboard.editorPanel.hideCandidates();
                }
                this.imeService.candidateView.symBar.clearSelection();
                this.imeService.candidateView.symBar.refresh();
                TvKeyNavigator.getInstance(this.imeService).reset();
                break;
            default: {
                ImeGlobal.trace[5] = 1;
                if (coreString.isEmoji()) {
                    ImeGlobal.trace[5] = 11;
                    if (ImeGlobal.flags[39] && this.imeService.softKeyboard != null && this.imeService.softKeyboard.editorPanel != null) {
                        this.imeService.softKeyboard.editorPanel.hideCandidates();
                    }
                    ImeGlobal.trace[5] = 11;
                    coreString.value = ImeGlobal.emojiManager.getEmoji(coreString.emojiIndex);
                    if (ImeGlobal.flags[9] && ImeGlobal.hwComposing) {
                        finishComposing();
                    }
                    ImeGlobal.trace[5] = 12;
                    String emojiText = (this.keyState.getCommitted() != null ? "" + this.keyState.getCommitted() : "") + coreString.value;
                    ImeGlobal.trace[5] = 13;
                    if (this.editorState.inputType == 32 && this.editorState.mode == 33 && this.keyState.historyCount() > 0) {
                        if (this.keyState.getCommitted() != null) {
                            this.keyState.consume(this.keyState.getCommitted().length());
                        }
                        this.keyState.clearHistory();
                    }
                    ImeGlobal.trace[5] = 14;
                    commitText(emojiText);
                    resetInput();
                    ImeGlobal.trace[5] = 0;
                    TvKeyNavigator.getInstance(this.imeService).reset();
                    break;
                }
                ImeGlobal.trace[5] = 3;
                String value = coreString.value;
                char charAt = value.charAt(0);
                if (coreString.index == -13) {
                    this.imeService.softKeyboard.adjustPyMask(null);
                    if (this.editorState.moreCandShown) {
                        KeymapState.dirty = true;
                    }
                    commitText(value);
                    resetInput();
                    this.keyState.saveHistory();
                    this.keyState.resetHistory();
                    TvKeyNavigator.getInstance(this.imeService).reset();
                    break;
                }
                ImeGlobal.trace[5] = 4;
                ImeGlobal.trace[7] = this.editorState.inputKind;
                ImeGlobal.trace[6] = 0;
                switch (this.editorState.inputKind) {
                    case 1:
                    case 2: {
                        if (ImeGlobal.uiMode == 1) {
                            this.imeService.softKeyboard.adjustPyMask(null);
                            if (this.editorState.moreCandShown) {
                                KeymapState.dirty = true;
                            }
                        }
                        if (this.editorState.inputType == 16) {
                            this.keyState.select(value, this.keyState.keyCount);
                            if (this.upperCommit) {
                                String text = this.keyState.getText(false);
                                this.keyState.learn(text, false);
                                this.keyState.markEdit();
                                commitText(text);
                                appendSpace(text, false);
                                ImeGlobal.logText((byte) 19, text);
                                resetInput();
                                break;
                            }
                            boolean skipQuery = coreString.index == -15;
                            if (!skipQuery) {
                                synchronized (ImeGlobal.pinyinCore) {
                                    ImeGlobal.pinyinCore.PlQueryCmd(coreString.index, 1);
                                }
                            }
                            String committed = this.keyState.getCommitted();
                            commitText(committed);
                            appendSpace(committed, false);
                            ImeGlobal.assocFlag = coreString.hasFlag((short) 1);
                            if (ImeGlobal.assocFlag) {
                                this.composedText = null;
                                this.keyState.reset();
                                this.keyState.setFilter(null);
                                showAssociation(false, value, 0, null);
                            } else {
                                resetInput();
                            }
                            this.keyState.learn(value, !skipQuery);
                            break;
                        }
                        int[] match;
                        synchronized (ImeGlobal.pinyinCore) {
                            match = ImeGlobal.pinyinCore.PlMatchInfo(coreString.index);
                        }
                        if (coreString.isPhrase()) {
                            commitText(this.keyState.getCommitted());
                            commitText(value);
                            if (coreString.hasFlag((short) 1)) {
                                ImeGlobal.assocFlag = true;
                                this.composedText = null;
                                this.keyState.reset();
                                this.keyState.setFilter(null);
                                this.keyState.findMode = 1;
                                showAssociation(false, value, 0, null);
                            } else {
                                resetInput();
                            }
                            this.keyState.saveHistory();
                            this.keyState.resetHistory();
                            TvKeyNavigator.getInstance(this.imeService).reset();
                            return;
                        }
                        if (coreString.isSymLX()) {
                            this.keyState.clearHistory();
                            commitText(value);
                            resetInput();
                            TvKeyNavigator.getInstance(this.imeService).reset();
                            return;
                        }
                        if (ImeGlobal.flags[9]) {
                            commitText(value);
                            this.keyState.consume(match[0]);
                            synchronized (ImeGlobal.pinyinCore) {
                                ImeGlobal.pinyinCore.PlQueryCmd(coreString.index, 1);
                            }
                            ImeGlobal.assocFlag = coreString.hasFlag((short) 1);
                            startAssociation(coreString.value, coreString.index, true, null);
                            break;
                        }
                        if (this.keyState.findMode == 5) {
                            match[1] = this.keyState.keyCount;
                        }
                        this.keyState.select(value, match[1]);
                        this.keyState.applyMatch(match);
                        synchronized (ImeGlobal.pinyinCore) {
                            ImeGlobal.pinyinCore.PlQueryCmd(coreString.index, 1);
                        }
                        if (this.keyState.getRemaining() == null) {
                            ImeGlobal.assocFlag = coreString.hasFlag((short) 1);
                            if (this.editorState.moreCandShown) {
                                handleAction(4);
                            }
                            this.keyState.consume(this.keyState.getCommitLength());
                            String committed = this.keyState.getCommitted();
                            if (committed != null && committed.length() > 0) {
                                startAssociation(committed, coreString.index, true, null);
                            }
                            break;
                        }
                        this.keyState.candCount = 0;
                        ImeGlobal.subListIndex = 0;
                        if (ImeGlobal.uiMode == 1) {
                            this.imeService.softKeyboard.resetSubList();
                        }
                        inputKey(null);
                        break;
                    }
                    case 3: {
                        ImeGlobal.hwComposing = false;
                        int[] match = queryMatch(coreString.index, !ImeGlobal.flags[9]);
                        ImeGlobal.assocFlag = coreString.hasFlag((short) 1);
                        if (ImeGlobal.flags[9]) {
                            if (coreString.isSymLX()) {
                                this.keyState.clearHistory();
                                commitText(value);
                                resetInput();
                            } else if (charAt > '\0' && charAt < '\u0080') {
                                commitText(value);
                                resetInput();
                            } else {
                                commitText(value);
                                if (ImeOptions.hwAssocMode == 2 && ImeGlobal.candType == 1) {
                                    startAssociation(value, coreString.index, false, match);
                                } else if (this.keyState.assocCount == 0) {
                                    resetInput();
                                } else {
                                    startAssociation(value, coreString.index, false, match);
                                }
                            }
                        } else {
                            int count = ImeGlobal.hwCore.HWCount();
                            if (count > 0) {
                                ImeGlobal.hwComposing = true;
                                byte[] prefixLength = new byte[1];
                                ImeGlobal.composingText = ImeGlobal.hwCore.HWGetShow(0, prefixLength);
                                ImeGlobal.hwPrefix = ImeGlobal.composingText.substring(0, prefixLength[0]);
                                ImeGlobal.hwCandidates = new CoreString[count];
                                for (int i = 0; i < count; i++) {
                                    ImeGlobal.hwCandidates[i] = new CoreString();
                                    ImeGlobal.hwCore.HWGetStr(ImeGlobal.hwCandidates[i], i, 0);
                                }
                                setComposing(ImeGlobal.composingText);
                                showCandidates();
                            } else {
                                String prefix = ImeGlobal.hwPrefix != null ? ImeGlobal.hwPrefix : "";
                                ImeGlobal.hwPrefix = null;
                                commitText(prefix + value);
                                if (ImeGlobal.assocFlag) {
                                    this.composedText = null;
                                    this.keyState.reset();
                                    this.keyState.setFilter(null);
                                    this.keyState.findMode = 1;
                                    startAssociation(value, coreString.index, false, match);
                                } else if (ImeOptions.hwAssocMode > 0) {
                                    if (charAt > '\0' && charAt < '\u0080') {
                                        if (charAt >= '0' && charAt <= '9') {
                                            this.keyState.candCount = 9;
                                            ImeGlobal.candType = 3;
                                            ImeGlobal.flags[9] = true;
                                            showCandidates();
                                        } else {
                                            resetInput();
                                        }
                                    } else {
                                        startAssociation(value, coreString.index, false, match);
                                    }
                                } else {
                                    resetInput();
                                }
                                if (this.editorState.moreCandShown) {
                                    handleAction(4);
                                }
                            }
                        }
                        if (this.editorState.moreCandShown && !this.inputState.needRelayout) {
                            this.imeService.moreCandView.resetSize();
                        }
                        break;
                    }
                    default:
                        resetInput();
                        break;
                }
                TvKeyNavigator.getInstance(this.imeService).reset();
                ImeGlobal.trace[5] = 0;
                break;
            }
        }
    }

    public void showAssociation(boolean query, String str, int index, int[] match) {
        this.keyState.candCount = 0;
        if (query) {
            if (this.editorState.inputKind == 3) {
                this.keyState.queryHwAssoc(str, match, false);
            } else {
                this.keyState.queryAssoc(str, index, false);
            }
        }
        if (ImeGlobal.assocFlag) {
            this.keyState.candCount++;
        }
        if (this.keyState.assocCount > 0) {
            this.keyState.candCount++;
        }
        if (this.keyState.candCount > 0) {
            ImeGlobal.candType = 1;
            showCandidates();
            if (this.editorState.moreCandShown && this.imeService.moreCandView.isShowing()) {
                this.imeService.moreCandView.resetSize();
            }
        } else {
            resetInput();
        }
    }

    public void updateHintBar(char[] chars, boolean flag, boolean keepText) {
        if (this.keyState.candCount > 0 || ImeGlobal.hwComposing) {
            resetInput();
        }
        if (this.inputState.keyHintOn) {
            this.hintView.setHintStr(null);
            this.hintView.dismiss();
        }
        if (this.inputState.hintBarOn) {
            this.hintView.setBarChars(chars, flag);
            if (chars == null) {
                if (this.keyDown != null && this.keyDown.code >= 720945 && this.keyDown.code <= 720950) {
                    ImeGlobal.logEvent((byte) 8, (byte) 3, (byte) (this.keyDown.code - 720945 + 240));
                }
                if (!keepText) {
                    commitText(this.hintView.getChosenStr());
                }
                this.inputState.barShowing = false;
                this.hintView.dismiss();
            } else {
                if (this.keyDown != null) {
                    ImeGlobal.logEvent((byte) 8, (byte) 3, (byte) this.keyDown.code);
                }
                this.inputState.barShowing = true;
                this.hintView.hintWidth = ImeGlobal.screenWidth;
                this.hintView.updateWin(this.imeService.softKeyboard, 0, ImeGlobal.keyboardTop - ImeGlobal.frameRect.top - this.hintView.offsetY);
            }
        }
    }

    public void editText(int action) {
        if (this.inputConnection != null) {
            ExtractedText extractedText = this.inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
            if (extractedText != null) {
                CharSequence text = extractedText.text;
                if (text != null) {
                    switch (action) {
                        case 37:
                            if (extractedText.selectionEnd == extractedText.selectionStart) {
                                this.inputConnection.deleteSurroundingText(0, 1);
                                break;
                            }
                            this.imeService.sendDownUpKeyEvents(67);
                            break;
                        case 43:
                            if (text != null) {
                                int length = text.length();
                                this.inputConnection.setSelection(length, length);
                            }
                            break;
                        case 44:
                            if (extractedText.selectionEnd != extractedText.selectionStart) {
                                this.shiftHeld = false;
                                this.inputConnection.performContextMenuAction(android.R.id.cut);
                            }
                            break;
                        case 45:
                            if (extractedText.selectionEnd != extractedText.selectionStart) {
                                this.inputConnection.performContextMenuAction(android.R.id.copy);
                                this.shiftHeld = false;
                            }
                            break;
                        case 68:
                        case 70: {
                            int selectionStart = extractedText.selectionStart;
                            int selectionEnd = extractedText.selectionEnd;
                            CharSequence selected = selectionStart == selectionEnd ? ""
                                    : selectionStart > selectionEnd ? text.subSequence(selectionEnd, selectionStart)
                                    : text.subSequence(selectionStart, selectionEnd);
                            int target = action == 70 ? 3 : 4;
                            Launcher.launch(this.imeService, (byte) target, selected.toString());
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public boolean handleArrowKey(int keyCode) {
        if (19 <= keyCode && keyCode <= 23) {
            if (ImeGlobal.candShown && !this.editorState.moreCandShown) {
                this.imeService.candidateView.onKeyDown(keyCode, null);
                return true;
            }
            if (ImeGlobal.uiMode == 1 && this.editorState.multiTap) {
                finishMultiTap();
                return true;
            }
        }
        return false;
    }

    public void setupEditor(int editorInfo) {
        byte mode;
        if (ImeGlobal.uiMode == 2) {
            this.editorState.enLayout = ImeGlobal.config.getByte(165);
            this.editorState.defaultMode = ImeGlobal.config.getByte(166);
            mode = ImeGlobal.config.getByte(164);
        } else if (ImeGlobal.landscape) {
            this.editorState.enLayout = ImeGlobal.config.getByte(157);
            this.editorState.defaultMode = ImeGlobal.config.getByte(158);
            mode = ImeGlobal.config.getByte(156);
        } else {
            this.editorState.enLayout = ImeGlobal.config.getByte(161);
            this.editorState.defaultMode = ImeGlobal.config.getByte(162);
            mode = ImeGlobal.config.getByte(160);
        }
        ImeGlobal.flags[3] = this.editorState.enLayout == 1;
        this.editorState.moreCandShown = false;
        this.editorState.symListShown = false;
        ImeGlobal.flags[46] = false;
        ImeGlobal.flags[40] = false;
        ImeGlobal.flags[43] = false;
        ImeGlobal.flags[28] = false;
        ImeGlobal.flags[41] = true;
        ImeGlobal.editorKind = 0;
        ImeGlobal.specialEditor = false;
        this.specialKey = false;
        switch (editorInfo & 0xf) {
            case 2:
            case 3:
            case 4:
                this.editorState.setMode((byte) 49);
                ImeGlobal.flags[43] = true;
                break;
            default: {
                int variation = editorInfo & 0xff0;
                switch (variation) {
                    case 16:
                        ImeGlobal.flags[46] = true;
                        this.editorState.setShift((byte) 0);
                        ImeGlobal.flags[41] = false;
                        break;
                    case 32:
                        ImeGlobal.flags[40] = true;
                        this.editorState.setShift((byte) 0);
                        ImeGlobal.flags[41] = false;
                        break;
                    case 128:
                    case 144:
                    case 224:
                        ImeGlobal.flags[28] = true;
                        this.editorState.setShift((byte) 0);
                        ImeGlobal.flags[41] = false;
                        break;
                    default:
                        if (mode == 16) {
                            this.editorState.setShift((byte) 0);
                        } else {
                            this.editorState.setMode(this.editorState.defaultMode);
                        }
                        this.specialKey = true;
                        switch (variation) {
                            case 1904:
                                ImeGlobal.flags[41] = false;
                                ImeGlobal.editorKind = 2;
                                ImeGlobal.specialEditor = true;
                                break;
                            case 3840:
                                ImeGlobal.flags[41] = false;
                                ImeGlobal.editorKind = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                }
                if (ImeGlobal.flags[28]) {
                    this.editorState.enLayout = 0;
                    ImeGlobal.flags[3] = false;
                    break;
                }
                ImeGlobal.flags[3] = this.editorState.enLayout == 1;
                break;
            }
        }
        if (this.editorState.inputType == 48) {
            if (mode == 16) {
                this.editorState.prevMode = 17;
            } else {
                this.editorState.prevMode = this.editorState.defaultMode;
            }
            this.editorState.saveMode(this.editorState.prevMode);
        } else {
            this.editorState.saveMode(this.editorState.mode);
        }
    }

    public void sendCandKey(int keyCode) {
        this.imeService.candidateView.onKeyDown(keyCode, null);
    }

    private void moveCursor(int keyCode) {
        if (this.inputConnection != null) {
            if (!this.shiftHeld) {
                try {
                    ExtractedText extractedText = this.inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
                    CharSequence text = extractedText.text;
                    if (extractedText.selectionStart == 0) {
                        if (keyCode == 21 || keyCode == 19 || text == null) {
                            return;
                        }
                        if (text.length() == 0) {
                            return;
                        }
                    } else {
                        if (text == null) {
                            return;
                        }
                        if (extractedText.selectionEnd >= text.length() && (keyCode == 22 || keyCode == 20)) {
                            return;
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (this.shiftHeld) {
                this.inputConnection.sendKeyEvent(new KeyEvent(0, 59));
            }
            this.imeService.sendDownUpKeyEvents(keyCode);
            if (this.shiftHeld) {
                this.inputConnection.sendKeyEvent(new KeyEvent(1, 59));
            }
        }
    }

    public void showKeyTip(byte tip, int type, int code) {
        if (this.modeHelper == null) {
            this.modeHelper = new KeyTipHelper(this.imeService);
        }
        switch (tip) {
            case 0:
                if (!isInputBarActive()) {
                    if (ImeGlobal.flags[4]) {
                        if (type == 983040 && code == 36) {
                            this.modeHelper.onDelete();
                            break;
                        }
                        if (this.modeHelper.showing) {
                            this.modeHelper.show((byte) 0);
                        }
                    }
                    this.modeHelper.hide();
                }
                break;
            case 1:
                if (type == 983040) {
                    this.modeHelper.onFunctionKey(code);
                }
                break;
            case 2:
                if (code > 0) {
                    this.modeHelper.pending = true;
                    break;
                }
                if (this.modeHelper.pending) {
                    this.modeHelper.flush(true);
                    this.modeHelper.pending = false;
                }
                break;
            case 3:
                if (code > 0 && this.modeHelper.canShow(tip)) {
                    this.modeHelper.show((byte) 3);
                }
                break;
            default:
                break;
        }
    }

    public void showSettingDialog(byte type) {
        MenuDialogLayout layout = new MenuDialogLayout(this.imeService);
        layout.init(type);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.imeService);
        switch (type) {
            case 25:
                builder.setTitle(R.string.keywav);
                break;
            case 26:
                builder.setTitle(R.string.vibrate);
                break;
            case 27:
                builder.setTitle(R.string.candsize);
                break;
            default:
                break;
        }
        builder.setView(layout);
        builder.setPositiveButton(R.string.bt_confirm, layout);
        this.dialog = builder.create();
        Window window = this.dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (ImeGlobal.uiMode == 2) {
            attributes.token = this.imeService.candidateView.getWindowToken();
        } else {
            attributes.token = this.imeService.softKeyboard.getWindowToken();
        }
        attributes.type = 1003;
        window.setAttributes(attributes);
        this.dialog.show();
    }

    public void setSublist(CandidateView2 subList) {
        this.subList = subList;
        this.imeService.candidateView.setSublist(subList);
    }

    public void resetInput() {
        if (this.imeService.softKeyboard.editorPanel != null && ImeGlobal.flags[38] && !ImeGlobal.flags[39]) {
            this.imeService.softKeyboard.editorPanel.dismiss();
        }
        if (this.modeHelper != null) {
            this.modeHelper.hide();
        }
        if (this.popupController != null) {
            this.popupController.hide();
        }
        this.keyState.stopQuery();
        ImeGlobal.flags[4] = false;
        ImeGlobal.flags[10] = false;
        ImeGlobal.flags[11] = ImeGlobal.flags[39];
        if (!this.inputState.floatingBar && this.composedText != null) {
            setComposing(null);
        }
        this.composedText = null;
        this.keyState.reset();
        this.keyState.candCount = 0;
        ImeGlobal.candType = 0;
        cancelQuery(true);
        if (this.inputState.candBarOn) {
            this.imeService.candidateView.setStrings();
        }
        switch (ImeGlobal.uiMode) {
            case 1:
                if (this.imeService.moreCandView.isShowing()) {
                    this.imeService.moreCandView.setListItems(null);
                } else {
                    this.imeService.softKeyboard.setListItems(null);
                }
                this.imeService.candidateView.setEditPos((byte) 0, true);
                break;
            case 2:
                this.imeService.candidateView.setListItems(null);
                this.imeService.candidateView.setEditPos((byte) 0, true);
                break;
            default:
                break;
        }
        if (ImeGlobal.flags[1]) {
            if (ImeGlobal.uiMode == 2) {
                this.imeService.handleShiftStat();
            } else {
                releaseShift();
            }
        }
        this.editorState.refresh(this);
        this.imeService.changeCandState(false);
        if (ImeGlobal.hwCandidates != null) {
            finishComposing();
            ImeGlobal.hwCandidates = null;
        }
        if (ImeGlobal.hwComposing) {
            finishHandwriting();
        }
        ImeGlobal.composingText = null;
        ImeGlobal.hwPrefix = null;
        ImeGlobal.hwComposing = false;
        ImeGlobal.candShown = false;
        this.lastText = null;
        this.upperCommit = false;
        ImeGlobal.assocFlag = false;
        this.keyState.assocCount = 0;
        this.keyState.assocWord = null;
        this.keyState.assocIndex = -1;
        this.keyState.setFilter(null);
        ImeGlobal.selectedWord.value = null;
        switch (ImeGlobal.uiMode) {
            case 1:
                this.imeService.softKeyboard.adjustPyMask(null);
                if (!this.editorState.moreCandShown && !this.editorState.symListShown) {
                    break;
                }
                KeymapState.dirty = true;
                handleAction(4);
                break;
            case 2:
                if (ImeGlobal.symMode) {
                    handleAction(4);
                }
                break;
            default:
                break;
        }
        ImeGlobal.symMode = false;
        ImeGlobal.flags[9] = false;
        this.editorState.inputKind = 0;
        this.keyState.refreshState();
    }

    private void finishHandwriting() {
        if (this.editorState.inputKind == 3 && ImeGlobal.hwCore != null) {
            queryMatch(0, true);
            if (ImeGlobal.hwCore.HWCount() > 0) {
                ImeGlobal.resetHandwriting();
            }
        }
    }

    private void showModeMenu() {
        if (this.keyState.modeItem != null) {
            byte type = this.keyState.modeItem.getType();
            byte subType = this.keyState.modeItem.getSubType();
            this.keyState.showModeMenu(type, subType);
        } else {
            ImeGlobal.popup.setPopupHandler((byte) 4);
            this.imeService.candidateView.invalidate();
            if (ImeGlobal.uiMode == 2) {
                ImeGlobal.popup.show(this.imeService.candidateView);
            } else {
                ImeGlobal.popup.show(this.imeService.softKeyboard);
            }
        }
        this.keyState.clearHistory();
        ImeGlobal.config.markEvent(1690);
    }

    void showSessionPanel() {
        if (this.sessionController == null) {
            this.sessionController = new SessionController(this);
        }
        if (this.dxPanel == null) {
            this.dxPanel = new EditPanel(this.imeService, this.inputConnection);
        } else {
            this.dxPanel.refresh();
        }
        this.imeService.candidateView.invalidate();
        this.sessionController.show();
        ImeGlobal.config.markEvent(1688);
        this.keyState.clearHistory();
    }

    public void clearComposing() {
        this.shiftHeld = false;
        handleEditKey(40);
    }

    public void finishMultiTap() {
        if (this.pendingState > 0) {
            this.pendingState = 0;
            finishComposing();
            if (this.keyIndex > 0) {
                this.keyIndex = 0;
                this.cycleIndex = 0;
                this.cycleCount = 0;
            }
            this.imeService.startRunner(-1);
            if (ImeGlobal.flags[1]) {
                releaseShift();
            }
        }
    }

    public void setHandwriting() {
        this.imeService.softKeyboard.setHWStat();
    }

    public void hidePanels() {
        this.imeService.moreCandView.dismiss();
        this.inputState.redrawFlags = 0;
        if (this.inputState.floatingBar) {
            if (this.popupWindow != null) {
                if (ImeGlobal.flags[4]) {
                    showInputBar();
                } else {
                    this.popupWindow.dismiss();
                }
            }
        } else if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }
    }

    public void hideHint() {
        this.inputState.barShowing = false;
        this.hintShown = false;
        if (this.hintView != null) {
            this.hintView.dismiss();
        }
    }

    public void closeDialogs() {
        if (ImeGlobal.popup != null && (!this.imeService.isInputViewShown() || !PopupController.isOpen)) {
            ImeGlobal.popup.dismiss();
        }
        if (this.optionMenu != null) {
            this.optionMenu.close();
            this.optionMenu = null;
        }
        if (this.wordDialog != null) {
            this.wordDialog.close();
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        this.keyState.reset();
        dismissThemeOrn();
    }

    public void dismissThemeOrn() {
        if (AppState.themeType == 3 && AppState.theme.getOrnamentCount(true) > 0 && this.themeOrn != null) {
            this.themeOrn.dismiss();
        }
    }

    private void commitComposing() {
        String label = this.subList != null ? this.subList.getSelectedLabel() : null;
        if (this.keyState.prepareCommit(label, true)) {
            commitText(this.editorState.mode != 33 && this.editorState.mode != 35 ? this.keyState.getText(false) : ImeGlobal.selectedWord.value);
            resetInput();
            if (this.editorState.moreCandShown) {
                handleAction(4);
            }
        }
    }

    private void handleKeyInput() {
        String label = null;
        int actionCode = 4;
        if (this.holdEnded) {
            this.holdEnded = false;
            this.keyDown.reset();
            this.keyInput.reset();
        } else {
            ImeGlobal.lastKeyCode = this.keyInput.code;
            int type = this.keyInput.code & 0xff0000;
            int code = 0xffff & this.keyInput.code;
            this.commitFlag = isCommitKey(type, code);
            boolean emptyDelete = code == 36 && this.keyState.inputLength() == 0 && !ImeGlobal.flags[9];
            if (ImeGlobal.uiMode == 1 && type == 0 && ImeGlobal.config.isEnabled(1815)
                    && (code > 31 && code < 48 || code > 57 && code < 65 || code > 90 && code < 97 || code > 122)
                    && ImeGlobal.inputLogger != null) {
                ImeGlobal.inputLogger.record(String.valueOf((char) code), this.inputState.keyboardId);
            }
            if (ImeGlobal.config.isEnabled(1815) && ImeGlobal.uiMode == 1 && this.keyInput.source != 2) {
                int keyboardId = this.inputState.keyboardId;
                if (keyboardId > 0 && keyboardId <= 14) {
                    ImeConfig config = ImeGlobal.config;
                    keyboardId += 1656;
                    config.addCount(keyboardId - 1);
                }
            }
            if ((type != 983040 || code != 36) && type != 917504) {
                this.keyState.markEdit();
            }
            switch (type) {
                case 65536:
                    resetInput();
                    if (ImeGlobal.uiMode == 1 && ImeGlobal.config.isEnabled(1815) && ImeGlobal.inputLogger != null) {
                        ImeGlobal.inputLogger.record(this.keyInput.text, this.inputState.keyboardId);
                    }
                    commitText(this.keyInput.text);
                    break;
                case 131072: {
                    String link = this.keyInput.text;
                    if (link != null) {
                        resetInput();
                        AppState.openLink(link.substring(2));
                        this.editorState.setKeymap((byte) 52);
                        this.inputState.needRelayout = true;
                    }
                    break;
                }
                case 458752:
                    if (this.subList != null) {
                        ImeGlobal.logEvent((byte) 9, (byte) 1, (byte) ImeGlobal.subListIndex);
                    }
                    if (ImeGlobal.config.isEnabled(1815) && ImeGlobal.subListIndex == this.keyState.subCount
                            && ImeGlobal.subListIndex > 0 && this.keyState.subLabels[ImeGlobal.subListIndex - 1].charAt(0) == '英') {
                        ImeGlobal.config.markEvent(1714);
                    }
                    inputKey(null);
                    break;
                case 524288:
                case 917504: {
                    boolean listShown = this.editorState.symListShown || ImeGlobal.symMode;
                    if (this.keyInput.closeAfter) {
                        this.keyState.assocWord = null;
                        handleAction(4);
                    }
                    if (ImeGlobal.selectedWord.value == null && ImeGlobal.selectedWord.index != -14) {
                        break;
                    }
                    if (listShown) {
                        String value = ImeGlobal.selectedWord.value;
                        boolean isEmoji;
                        if (ImeGlobal.selectedWord.isEmoji()) {
                            if (ImeGlobal.editorKind != 2) {
                                ImeGlobal.selectedWord.value = ImeGlobal.emojiManager.getEmoji(ImeGlobal.selectedWord.emojiIndex);
                            }
                            isEmoji = true;
                        } else {
                            isEmoji = false;
                        }
                        commitPaired(ImeGlobal.selectedWord.value);
                        if (isEmoji && ImeGlobal.subListIndex == 3) {
                            ImeGlobal.config.setValue(1881, 3);
                        } else if (ImeGlobal.subListIndex == 4) {
                            ImeGlobal.config.setValue(1881, 4);
                        }
                        ImeGlobal.recentSyms.add(value);
                        ImeGlobal.selectedWord.value = null;
                        break;
                    }
                    commitCandidate(ImeGlobal.selectedWord);
                    break;
                }
                case 589824: {
                    String value;
                    if (this.subList.listType == 3) {
                        value = ImeGlobal.selectedWord.value;
                        if (this.keyState.caseFlags[0] == 1) {
                            value = value.toUpperCase();
                        }
                        if (ImeGlobal.flags[1]) {
                            releaseShift();
                        }
                        this.keyState.select(value, value.length());
                        this.upperCommit = true;
                    } else {
                        value = null;
                    }
                    ImeGlobal.logEvent((byte) 9, (byte) 1, (byte) (this.subList.getSelectedIndex() + 1));
                    if (this.keyState.getRemaining() == null) {
                        this.keyState.learn(this.keyState.getText(false), false);
                        this.keyState.markEdit();
                        String text = this.keyState.getText(false);
                        commitText(text);
                        appendSpace(text, false);
                        ImeGlobal.logText((byte) 19, text);
                        resetInput();
                        break;
                    }
                    ImeGlobal.logText((byte) 17, value);
                    processKey(null, (byte) 2);
                    break;
                }
                case 655360: {
                    if (this.keyInput.closeAfter) {
                        handleAction(4);
                    }
                    int index;
                    switch (this.editorState.inputKind) {
                        case 1:
                        case 2:
                            if (ImeGlobal.flags[4]) {
                                if (this.keyState.candCount > 0) {
                                    if (this.editorState.moreCandShown) {
                                        ImeGlobal.selectedWord.copy(this.imeService.moreCandView.getCurrentKeyMap().getSelected());
                                    } else {
                                        this.imeService.candidateView.copyFirstWord();
                                    }
                                    int[] match;
                                    synchronized (ImeGlobal.pinyinCore) {
                                        match = ImeGlobal.pinyinCore.PlMatchInfo(0);
                                    }
                                    if (this.editorState.mode == 35 && ImeGlobal.wubiVariant) {
                                        match[1] = this.keyState.keyCount;
                                    }
                                    if (this.keyState.commitPrefix(match[1])) {
                                        if (this.subList != null) {
                                            label = this.subList.getSelectedText();
                                            index = this.subList.getSelectedIndex();
                                            this.subList.reset();
                                        } else {
                                            index = 0;
                                            label = null;
                                        }
                                        if (ImeGlobal.uiMode == 1 && ImeGlobal.config.isEnabled(1815)
                                                && ImeGlobal.inputLogger != null) {
                                            ImeGlobal.inputLogger.record(ImeGlobal.selectedWord.value, this.inputState.keyboardId);
                                        }
                                        commitCandidate(ImeGlobal.selectedWord);
                                        break;
                                    }
                                    if (this.subList != null) {
                                        this.subList.reset();
                                    }
                                    index = 0;
                                    break;
                                }
                                if (this.subList != null) {
                                    this.subList.reset();
                                    index = 0;
                                    break;
                                }
                                index = 0;
                                break;
                            }
                            finishMultiTap();
                            if (this.subList != null) {
                                label = this.subList.getSelectedText();
                                index = this.subList.getSelectedIndex();
                                if (this.pendingState <= 0 && !ImeGlobal.candShown) {
                                    this.subList.saveSelection();
                                    this.subList.clearFocus();
                                    break;
                                }
                                this.subList.reset();
                                break;
                            }
                            index = 0;
                            break;
                        case 3:
                            if (this.keyState.candCount > 0) {
                                if (this.editorState.moreCandShown) {
                                    ImeGlobal.selectedWord.copy(this.imeService.moreCandView.getCurrentKeyMap().getSelected());
                                } else {
                                    this.imeService.candidateView.copyFirstWord();
                                }
                            }
                            if (this.subList != null) {
                                label = this.subList.getSelectedText();
                                index = this.subList.getSelectedIndex();
                                this.subList.reset();
                            } else {
                                index = 0;
                            }
                            if (this.keyState.candCount > 0) {
                                commitCandidate(ImeGlobal.selectedWord);
                            }
                            ImeGlobal.resetHandwriting();
                            if (ImeGlobal.flags[39] && this.imeService.softKeyboard.editorPanel != null) {
                                this.imeService.softKeyboard.editorPanel.hideCandidates();
                            }
                            break;
                        default:
                            if (this.subList != null) {
                                label = this.subList.getSelectedText();
                                index = this.subList.getSelectedIndex();
                                this.subList.reset();
                                break;
                            }
                            index = 0;
                            break;
                    }
                    if (this.keyState.candCount > 0) {
                        resetInput();
                    }
                    if (label != null) {
                        index++;
                        ImeGlobal.logEvent((byte) 9, (byte) 1, (byte) index);
                        if (label.startsWith("Z+")) {
                            resetInput();
                            AppState.openLink(label.substring(2));
                            this.editorState.setKeymap((byte) 52);
                            this.inputState.needRelayout = true;
                            break;
                        }
                        if (label.startsWith("F")) {
                            String number = label.substring(1);
                            int functionKey = 0;
                            try {
                                functionKey = Integer.parseInt(number);
                            } catch (Exception e) {
                            }
                            if (functionKey > 0) {
                                handleAction(functionKey);
                            }
                            break;
                        }
                        byte emoji = ImeGlobal.emojiManager.indexOf(label);
                        commitPaired(emoji > -1 ? ImeGlobal.emojiManager.getEmoji(emoji) : label);
                    }
                    break;
                }
                case 720896:
                    if (this.keyInput.code >= 720945 && this.keyInput.code <= 720950) {
                        ImeGlobal.logEvent((byte) 8, (byte) 1, (byte) (this.keyInput.code - 720945 + 240));
                    }
                    inputKey(this.keyInput);
                    break;
                case 786432: {
                    ImeGlobal.flags[9] = false;
                    if (this.editorState.mode == 37) {
                        this.imeService.softKeyboard.keymap.hwState = 0;
                        ImeGlobal.flags[8] = false;
                    }
                    this.editorState.inputKind = 3;
                    this.needsFlush = true;
                    if (this.editorState.mode != 36 && this.editorState.mode != 37) {
                        this.keyState.setFilter(null);
                    } else {
                        this.keyState.setFilter(ImeGlobal.hwFilter);
                    }
                    this.keyState.candCount = ImeGlobal.hwCandidates != null ? ImeGlobal.hwCandidates.length : 0;
                    ImeGlobal.candType = 4;
                    ImeGlobal.hwComposing = true;
                    ImeGlobal.composingText = "";
                    int first;
                    for (first = 0; this.keyState.isHidden(first); first++) {
                    }
                    if (ImeGlobal.hwCandidates != null && ImeGlobal.hwCandidates.length > first
                            && ImeGlobal.hwCandidates[first] != null) {
                        ImeGlobal.composingText = ImeGlobal.hwCandidates[first].value;
                        if (ImeGlobal.emojiManager != null) {
                            byte emoji = ImeGlobal.emojiManager.indexOf(ImeGlobal.composingText);
                            if (emoji > -1) {
                                ImeGlobal.composingText = ImeGlobal.emojiManager.getEmoji(emoji);
                            }
                        }
                    }
                    if (this.imeService.softKeyboard.editorPanel != null && !ImeGlobal.flags[38] && ImeGlobal.composingText.length() > 1) {
                        if (this.editorState.mode == 36) {
                            this.imeService.softKeyboard.editorPanel.attach(this.imeService.softKeyboard.hwPanel);
                        } else if (this.editorState.mode == 37) {
                            this.imeService.softKeyboard.editorPanel.attach(this.imeService.softKeyboard.hwFullPanel);
                        }
                    }
                    showCandidates();
                    break;
                }
                case 983040:
                    ImeGlobal.logEvent((byte) 8, (byte) 1, (byte) (code + 128));
                    if (!ImeGlobal.symMode || code != 1) {
                        actionCode = code;
                    }
                    handleAction(actionCode);
                    code = actionCode;
                    break;
                default:
                    if (handleInputKey(this.keyInput)) {
                        if (ImeGlobal.uiMode == 1 && this.editorState.inputType == 48) {
                            handleAction(4);
                        }
                        break;
                    }
                    commitChar(this.keyInput.code);
                    this.commitFlag = false;
                    break;
            }
            if (ImeGlobal.deleteState != 2 && this.commitFlag && emptyDelete) {
                ImeGlobal.deleteState = 1;
            }
            if (this.needsFlush && !this.commitFlag) {
                this.keyState.resetHistory();
                this.needsFlush = false;
            }
            showKeyTip((byte) 1, type, code);
            this.keyInput.reset();
        }
    }

    public void updateStatusIcon() {
        if (ImeGlobal.uiMode != 1) {
            int icon;
            switch (this.editorState.mode) {
                case 17:
                    if (this.editorState.enLayout == 1) {
                        icon = R.drawable.imea1;
                    } else {
                        icon = R.drawable.imes1;
                    }
                    if (ImeGlobal.flags[1]) {
                        icon++;
                        break;
                    }
                    if (ImeGlobal.flags[2]) {
                        icon += 2;
                    }
                    break;
                case 33:
                    icon = R.drawable.imepy;
                    break;
                case 34:
                    icon = R.drawable.imebh;
                    break;
                case 35:
                    if (ImeGlobal.wubiVariant) {
                        icon = R.drawable.imevar;
                        break;
                    }
                    icon = R.drawable.imewb;
                    break;
                default:
                    icon = R.drawable.imesz;
                    break;
            }
            if (icon == 0) {
                this.imeService.hideStatusIcon();
                this.statusIcon = 0;
            } else if (this.statusIcon != icon) {
                this.imeService.showStatusIcon(icon);
                this.statusIcon = icon;
            }
        }
    }

    private void releaseShift() {
        this.editorState.setShift((byte) 0);
        if (ImeGlobal.uiMode == 1) {
            this.inputState.needRelayout = true;
            this.imeService.startRunner(0);
        }
    }

    private void deleteHwChar() {
        if (ImeGlobal.hwComposing) {
            String str = "";
            if (ImeGlobal.composingText != null) {
                int length = ImeGlobal.composingText.length();
                if (length > 1) {
                    str = ImeGlobal.composingText.substring(0, length - 1);
                }
            }
            if (ImeGlobal.config.isEnabled(1822) && ImeGlobal.hwLogger != null) {
                ImeGlobal.hwLogger.clearTrace();
            }
            this.inputConnection.setComposingText(str, 1);
            endHandwriting(true);
        }
    }

    public void handleBack() {
        boolean dismissed = false;
        if (ImeGlobal.popup != null && ImeGlobal.popup.isShowing()) {
            dismissed = true;
            ImeGlobal.popup.dismiss();
        }
        if (!dismissed && !showUpdateNotice()) {
            if (ImeGlobal.flags[4] || ImeGlobal.candShown) {
                resetInput();
            }
            this.imeService.hideSoft();
        }
    }

    public void initInputBar() {
        if (this.inputBarView == null) {
            this.inputBarView = new InputBarView(this.imeService);
        }
        if (this.popupWindow == null) {
            this.popupWindow = new PopupWindow(this.inputBarView, 0, 0);
            this.popupWindow.setAnimationStyle(0);
            this.popupWindow.setTouchable(false);
            this.popupWindow.setBackgroundDrawable(null);
        } else {
            this.popupWindow.dismiss();
        }
    }

    public void releaseInputBar() {
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
    }

    public void postQuery() {
        if (this.queryHandler != null) {
            this.queryHandler.needsRefresh = true;
            if (this.editorState.moreCandShown) {
                this.imeService.moreCandView.post(this.queryHandler);
                this.imeService.moreCandView.postTime = (int) (System.currentTimeMillis() & 0xffffffL);
            } else {
                this.imeService.softKeyboard.post(this.queryHandler);
            }
        }
    }

    private boolean isHintEnabled() {
        boolean enabled = true;
        if (ImeGlobal.imeState.hintConfig.hintAll <= 0) {
            if (this.keyDown.source != 6 && this.keyDown.source != 5 && this.keyDown.source != 7) {
                if (this.keyDown.source == 0 && ImeGlobal.imeState.hintConfig.hintTypes[0] == 0) {
                    enabled = false;
                } else if (this.keyDown.source == 4 && ImeGlobal.imeState.hintConfig.hintTypes[4] == 0) {
                    enabled = false;
                } else if (this.keyDown.source == 3 && ImeGlobal.imeState.hintConfig.hintTypes[3] == 0) {
                    enabled = false;
                } else if (this.keyDown.source == 2 && ImeGlobal.imeState.hintConfig.hintTypes[2] == 0) {
                    enabled = false;
                } else if (this.keyDown.source == 1 && ImeGlobal.imeState.hintConfig.hintTypes[1] == 0) {
                    enabled = false;
                }
            } else {
                enabled = false;
            }
        }
        return enabled;
    }

    public void showCandPopup() {
        if (!ImeGlobal.popup.isShowing()) {
            ImeGlobal.popup.setPopupHandler((byte) 3);
            Rect leftRect;
            Rect rightRect;
            if (this.imeService.candidateView.candViewShown && this.imeService.candidateView.candBar != null) {
                leftRect = this.imeService.candidateView.candBar.getLeftRect();
                rightRect = this.imeService.candidateView.candBar.getRightRect();
            } else {
                rightRect = null;
                leftRect = null;
            }
            ((KeymapPopupPainter) ImeGlobal.popup.painter).setAnchors(leftRect, rightRect);
            ImeGlobal.popup.show(this.imeService.softKeyboard);
        }
    }

    public void finishComposing() {
        if (ImeGlobal.flags[39] && this.imeService != null && this.imeService.softKeyboard != null && this.imeService.softKeyboard.editorPanel != null) {
            this.imeService.softKeyboard.editorPanel.finishComposing();
        } else if (this.inputConnection != null) {
            this.inputConnection.finishComposingText();
        }
    }

    public void showCandidates() {
        this.keyState.refreshState();
        ImeGlobal.flags[4] = this.keyState.getRemaining() != null;
        if (!ImeGlobal.flags[4]) {
            ImeGlobal.flags[4] = this.keyState.getText(false).length() > 0;
        }
        if (ImeGlobal.flags[4]) {
            String selectedLabel = this.editorState.mode == 33 && ImeGlobal.subListIndex > 0 && this.subList != null ? this.subList.getSelectedLabel() : null;
            ImeGlobal.flags[11] = this.keyState.prepareCommit(selectedLabel, false);
            ImeGlobal.flags[10] = !ImeGlobal.flags[11];
            this.keyState.barVisible = true;
            this.keyState.shownText = this.composedText;
            ImeGlobal.candShown = true;
        } else {
            ImeGlobal.flags[10] = false;
            ImeGlobal.flags[11] = ImeGlobal.flags[39];
            this.keyState.shownText = null;
            ImeGlobal.candShown = this.keyState.candCount > 0 && this.keyState.findMode != 6;
        }
        if (!ImeGlobal.candShown) {
            if (ImeGlobal.symMode) {
                ImeGlobal.candShown = true;
            } else if (this.editorState.hwStage > 0) {
                ImeGlobal.candShown = ImeGlobal.hwComposing;
            }
        }
        ImeGlobal.candShown &= this.inputState.candBarOn;
        switch (ImeGlobal.uiMode) {
            case 1:
                if (this.editorState.isListMode()) {
                    this.imeService.moreCandView.setListItems(this.keyState.subLabels);
                } else {
                    this.imeService.softKeyboard.setListItems(this.keyState.subLabels);
                }
                this.imeService.candidateView.setEditPos((byte) 2, true);
                break;
            case 2:
                if (ImeGlobal.symMode) {
                    this.imeService.candidateView.setListItems(this.keyState.subLabels);
                    this.imeService.candidateView.setEditPos((byte) 2, true);
                    break;
                }
                if (ImeGlobal.candStyle == 1) {
                    this.imeService.candidateView.setListItems(this.keyState.subLabels);
                    if (this.subList != null) {
                        this.subList.setSelected(ImeGlobal.subListIndex - 1);
                    }
                    if (ImeGlobal.flags[4]) {
                        if (!this.keyState.hasSelection() && !ImeGlobal.candShown) {
                            this.imeService.candidateView.setEditPos((byte) 0, true);
                            break;
                        }
                        if (CandidateView.style == 1) {
                            this.imeService.candidateView.setEditPos((byte) 1, true);
                            break;
                        }
                        this.imeService.candidateView.setEditPos((byte) 3, true);
                        break;
                    }
                    if (ImeGlobal.candShown) {
                        this.imeService.candidateView.setEditPos((byte) 3, true);
                        break;
                    }
                    this.imeService.candidateView.setEditPos((byte) 0, true);
                    break;
                }
                this.imeService.candidateView.setListItems(null);
                this.imeService.candidateView.setEditPos((byte) 2, true);
                break;
            default:
                break;
        }
        if (!ImeGlobal.flags[4] && !ImeGlobal.candShown) {
            this.imeService.changeCandState(false);
        } else {
            this.imeService.changeCandState(true);
            if (this.editorState.inputKind == 3) {
                if (ImeGlobal.hwComposing) {
                    setComposing(ImeGlobal.composingText);
                }
            } else if (ImeGlobal.flags[4]) {
                if (this.inputState.floatingBar) {
                    if (this.keyInput.code != 983044 && (this.inputState.redrawFlags == 0 || (this.inputState.redrawFlags & 2) != 0)) {
                        showInputBar();
                    }
                } else {
                    setComposing(this.keyState.getText(false));
                }
            }
        }
        if (ImeGlobal.candShown && this.editorState.inputType != 48 && !this.editorState.isListMode()) {
            this.imeService.candidateView.setStrings();
        } else if (this.editorState.multiTap && this.keyIndex > 0 && this.keyDown.keyIndex == 0) {
            this.cycleIndex = (byte) this.cycleCount;
            this.imeService.softKeyboard.reclick();
        }
    }

    public int getBarOffset() {
        return ImeGlobal.uiMode == 2 ? ImeGlobal.topMargin
                : ImeGlobal.candHeight + ImeGlobal.topMargin;
    }

    public void showInputBar() {
        if (ImeGlobal.uiMode != 1 || ImeGlobal.candHeight > 0) {
            this.inputBarView.updateHeight();
            View view;
            if (ImeGlobal.uiMode == 2) {
                view = this.imeService.candidateView;
            } else {
                view = this.imeService.softKeyboard;
            }
            if (!this.popupWindow.isShowing() && view != null && view.getWindowToken() != null && view.isShown()) {
                this.popupWindow.showAtLocation(view, 0, 0, 0);
                if (this.hintView.isOn()) {
                    hideHint();
                }
            }
            if (this.keyState.editable && !this.popupWindow.isTouchable()) {
                this.popupWindow.setTouchable(true);
            }
            this.popupWindow.update(view, ImeGlobal.barX, -(ImeGlobal.barHeight + getBarOffset()), ImeGlobal.barWidth,
                    ImeGlobal.barHeight);
        }
    }

    public void endHandwriting(boolean reset) {
        if (ImeGlobal.hwComposing) {
            ImeGlobal.hwComposing = false;
            finishComposing();
            resetInput();
            ImeGlobal.resetHandwriting();
        }
    }

    private boolean isCommitKey(int type, int code) {
        boolean commit = true;
        if (code != 36) {
            if (type != 983040 && type != 917504 && type != 524288) {
                if (type != 786432) {
                    commit = false;
                }
            } else {
                commit = this.keyState.inputLength() > 0 || this.editorState.inputKind == 3 && (ImeGlobal.hwComposing || ImeGlobal.candShown);
            }
        }
        return commit;
    }

    private boolean showUpdateNotice() {
        if (ImeOptions.updateNotice && ImeGlobal.notiManager != null && !ImeGlobal.noticeSuppressed) {
            Notice notice = ImeGlobal.notiManager.getNotice(16);
            if (notice != null && !notice.shown && (ImeGlobal.config.getInt(1883) == 0 || ImeGlobal.networkState == 3)) {
                notice.markShown();
                ImeGlobal.notiManager.save();
                Intent intent = new Intent();
                intent.setClass(this.imeService, ImeUpdateActivity.class);
                intent.putExtra("from_keyboard", true);
                intent.putExtra("type", (byte) 7);
                intent.addFlags(268435456);
                intent.addFlags(134217728);
                this.imeService.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    public void deleteBack() {
        if (!ImeGlobal.flags[9]) {
            this.keyState.markDelete();
        }
        this.shiftHeld = false;
        ImeGlobal.config.addCount(1910);
        if (!handleEditKey(36)) {
            if (ImeGlobal.config.isEnabled(1813) && ImeService.bgWorker != null) {
                ImeService.bgWorker.record(8, getSelectionStart(), 0);
            }
            this.imeService.sendDownUpKeyEvents(67);
        }
    }

    private int getSelectionStart() {
        int start = 0;
        if (this.inputConnection != null) {
            ExtractedText extractedText = this.inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
            if (extractedText != null) {
                start = extractedText.selectionStart;
            }
        }
        return start;
    }

    public boolean isInputBarActive() {
        return ImeGlobal.flags[45] && this.keyState.editable && this.inputBarView != null && this.popupWindow != null && this.popupWindow.isShowing();
    }

    public boolean isTipEnabled(byte tip) {
        boolean enabled = true;
        if (ImeGlobal.uiMode == 1 && ImeGlobal.tipEnabled && AppState.themeType == 0) {
            if ((ImeGlobal.config.getByte(2110) & 1 << tip) >> tip == 1) {
                enabled = false;
            }
        } else {
            enabled = false;
        }
        return enabled;
    }

    private boolean toggleAssociation(String str, boolean query) {
        if (ImeGlobal.uiMode == 1) {
            this.imeService.softKeyboard.resetSubList();
        }
        if (ImeGlobal.flags[4] && str != null) {
            commitText(str);
        }
        switch (this.editorState != null && this.editorState.inputKind == 3 ? ImeOptions.hwAssocMode : ImeOptions.assocMode) {
            case 1:
                ImeGlobal.flags[9] = !ImeGlobal.flags[9];
                break;
            case 2:
                ImeGlobal.flags[9] = true;
                break;
            default:
                break;
        }
        return ImeGlobal.flags[9];
    }

    private void startAssociation(String str, int index, boolean query, int[] match) {
        boolean assoc = toggleAssociation(str, query);
        if (!ImeGlobal.assocFlag && !assoc && this.keyState.assocCount <= 0) {
            resetInput();
        } else {
            cancelQuery(true);
            this.composedText = null;
            this.keyState.reset();
            if (this.editorState.mode != 36 && this.editorState.mode != 37) {
                this.keyState.setFilter(null);
            } else {
                this.keyState.setFilter(ImeGlobal.hwFilter);
            }
            this.keyState.findMode = 1;
            showAssociation(assoc, str, index, match);
        }
    }

    private void appendSpace(String str, boolean single) {
        if (str != null) {
            boolean needSpace = !(single && str.length() <= 1);
            if (ImeOptions.autoSpace && needSpace && !ImeGlobal.flags[46] && !ImeGlobal.flags[28]
                    && !ImeGlobal.flags[40]) {
                commitText(" ");
            }
        }
    }

    private void commitChar(int code) {
        boolean reset;
        switch (this.editorState.inputKind) {
            case 3:
                if (!ImeGlobal.flags[9] && this.keyState.candCount > 0) {
                    if (this.editorState.moreCandShown) {
                        ImeGlobal.selectedWord.copy(this.imeService.moreCandView.getCurrentKeyMap().getSelected());
                    } else {
                        this.imeService.candidateView.copyFirstWord();
                    }
                    commitCandidate(ImeGlobal.selectedWord);
                    this.keyState.clearHistory();
                }
                ImeGlobal.resetHandwriting();
                reset = true;
                break;
            default:
                if (ImeGlobal.flags[4]) {
                    if (this.keyState.candCount > 0) {
                        int length;
                        if (this.editorState.inputType == 16) {
                            length = this.keyState.keyCount;
                        } else {
                            synchronized (ImeGlobal.pinyinCore) {
                                length = ImeGlobal.pinyinCore.PlMatchInfo(0)[1];
                            }
                            if (this.editorState.mode == 35 && ImeGlobal.wubiVariant) {
                                length = this.keyState.keyCount;
                            }
                        }
                        if (this.keyState.commitPrefix(length)) {
                            this.imeService.candidateView.submit(0);
                            reset = true;
                            break;
                        }
                    }
                    return;
                }
                reset = ImeGlobal.hwComposing || ImeGlobal.candShown || this.keyState.candCount > 0;
                break;
        }
        if (reset) {
            resetInput();
        }
        String str = String.valueOf((char) code);
        if (ImeGlobal.uiMode == 2 && this.editorState.inputType == 32) {
            commitPaired(TextConvert.convert(str));
        } else {
            commitText(str);
        }
    }

    public void lockHintCell(int cell) {
        this.hintView.lockonCell(cell);
    }

    public byte getChatMode() {
        boolean chatting;
        if (ImeGlobal.packageName != null && !ImeGlobal.packageName.equals("com.tencent.mm")) {
            chatting = false;
        } else if (this.imeService.inputType != 180289) {
            chatting = false;
        } else if (!ImeGlobal.flags[46] && !ImeGlobal.flags[28] && !ImeGlobal.flags[40]
                && !ImeGlobal.flags[21] && !ImeGlobal.flags[23] && !ImeGlobal.flags[17]) {
            List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) this.imeService.getSystemService("activity"))
                    .getRunningTasks(1);
            chatting = runningTasks != null && runningTasks.size() > 0
                    && runningTasks.get(0).topActivity.getShortClassName().equals(".ui.chatting.ChattingUI");
        } else {
            chatting = false;
        }
        return chatting ? (byte) 2 : (byte) 1;
    }

    public int[] queryMatch(int index, boolean handwriting) {
        int[] match = null;
        boolean apply = true;
        if (handwriting) {
            if (this.imeService.softKeyboard != null && this.imeService.softKeyboard.strokeView != null) {
                this.imeService.softKeyboard.strokeView.clear();
            }
            if (ImeGlobal.hwCore != null) {
                if (ImeGlobal.config.isEnabled(1822) && ImeGlobal.hwLogger != null && index >= 0) {
                    ImeGlobal.hwLogger.append(index);
                }
                match = ImeGlobal.hwCore.HWQueryCommit(index);
                if (match == null || match.length < 2 || ImeGlobal.hwCore.HWCount() > 0) {
                    apply = false;
                }
            }
        } else if (ImeGlobal.pinyinCore != null) {
            synchronized (ImeGlobal.pinyinCore) {
                match = ImeGlobal.pinyinCore.PlMatchInfo(index);
            }
        }
        if (apply) {
            this.keyState.applyHwMatch(match, handwriting);
        }
        return match;
    }

    public void reset() {
        this.keyIndex = 0;
        this.cycleIndex = 0;
        this.statusIcon = 0;
    }
}
