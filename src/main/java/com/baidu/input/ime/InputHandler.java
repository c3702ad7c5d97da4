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
import com.baidu.ComposingTextTracker;
import com.baidu.KeyboardTables;
import com.baidu.KeymapPopupPainter;
import com.baidu.SessionController;
import com.baidu.ThemeRenderer;
import com.baidu.TvKeyNavigator;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.cand.ThemeOrnView;
import com.baidu.input.ime.editor.MenuDialogLayout;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.ime.keymap.KeymapTouchHandler;
import com.baidu.input.noti.NotiItem;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.SettingsStore;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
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
    public int shiftState;
    public boolean dirty = false;
    public boolean sentFlag = false;
    private boolean needsFlush;
    private boolean upperCommit;
    public String pendingText;
    public boolean holding = false;
    public String composedText;
    public DelayedQueryHandler queryHandler;
    public ComposingTextTracker dxPanel;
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
    private int keyIndex;
    private byte cycleIndex;
    private int[] cycleChars;
    private int cycleCount;
    public InputConnection inputConnection;
    private ImeOptionMenu optionMenu;
    public PopupController popupController;
    public PopupController modeHelper;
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
        AppState.workBuffer[1] = 1;
        if (AppState.keyboardMode == 1 && AppState.settings.isFlagSet(1815)) {
            AppState.settings.incrementKeyCount(this.inputState.kind, action);
            if (action == 22) {
                AppState.settings.incrementShort(1676);
            } else if (action == 23) {
                AppState.settings.incrementShort(1678);
            }
        }
        AppState.workBuffer[1] = 2;
        if (this.imeService.softKeyboard.composeEngine != null && AppState.stateFlags[39]) {
            AppState.workBuffer[1] = 3;
            if (this.imeService.softKeyboard.composeEngine.onActionKey(action)) {
                AppState.workBuffer[1] = 44;
                return;
            }
        }
        AppState.workBuffer[1] = 4;
        AppState.workBuffer[2] = (byte) action;
        actions: {
            switch (action) {
                case 1:
                    if (!this.editorState.symbolMode && !this.editorState.isListMode()) {
                        if (AppState.stateFlags[4] && this.keyState.candidateTotal > 0 && this.imeService.candidateView != null) {
                            this.imeService.candidateView.submitForce(0);
                        }
                        AppState.stateFlags[48] = false;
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
                                this.editorState.inputMode = 1;
                                this.editorState.applyMode();
                                break;
                            case 37:
                                this.editorState.setMode((byte) 36);
                                this.editorState.inputMode = 2;
                                this.editorState.applyMode();
                                break;
                            default:
                                if (this.editorState.inputType == 16) {
                                    AppState.stateFlags[2] = false;
                                    AppState.stateFlags[1] = false;
                                } else if (AppState.stateFlags[14]) {
                                    AppState.stateFlags[14] = false;
                                }
                                if (this.editorState.inputMode == 2) {
                                    this.editorState.inputMode = 1;
                                    break;
                                }
                                this.editorState.inputMode = 2;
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
                    if (this.editorState.symbolMode) {
                        this.editorState.symbolMode = false;
                        resetInput();
                        this.imeService.switchCandHandler();
                        break actions;
                    }
                    if (this.editorState.symListShown) {
                        this.editorState.moreCandShown = false;
                        this.editorState.symListShown = false;
                        this.inputState.redrawFlags = 18;
                        this.inputState.needRelayout = true;
                        this.keyState.setCandidates(null);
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
                                this.keyState.updateEncase(this.editorState.mode);
                                AppState.configHandWriting(this.editorState.getFilter(), false);
                                switch (this.editorState.inputKind) {
                                    case 1:
                                    case 2:
                                        if (this.keyState.codeLength > 0) {
                                            AppState.listIndex = 0;
                                            inputKey(null);
                                            break;
                                        }
                                        if (this.keyState.pendingWord == null && this.keyState.pendingIndex < 0) {
                                            break;
                                        }
                                        this.keyState.setSearchIndex(this.keyState.pendingWord, -2, true);
                                        if (AppState.assocFlag) {
                                            this.keyState.candidateTotal++;
                                        }
                                        AppState.candidateType = 1;
                                        break;
                                    case 3:
                                        if (AppState.handWriting != null) {
                                            AppState.handWriting.HWQueryCmd(8196, 0);
                                            int count = AppState.handWriting.HWCount();
                                            if (count > 0) {
                                                AppState.candidates = new CoreString[count];
                                                for (int i = 0; i < count; i++) {
                                                    AppState.candidates[i] = new CoreString();
                                                    AppState.handWriting.HWGetStr(AppState.candidates[i], i, 0);
                                                }
                                            }
                                        } else {
                                            AppState.candidates = null;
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
                    this.keyState.setCandidates(null);
                    this.keyState.candidateTotal = 0;
                    this.keyState.inputMode = 0;
                    this.editorState.setMode(this.editorState.prevMode);
                    this.inputState.redrawFlags = 18;
                    this.inputState.needRelayout = true;
                    break actions;
                case 6:
                    if (!this.editorState.symbolMode && !this.editorState.isListMode()) {
                        if (AppState.stateFlags[4] && this.keyState.candidateTotal > 0 && this.imeService.candidateView != null) {
                            this.imeService.candidateView.submitForce(0);
                        }
                        resetInput();
                        this.editorState.setKeymap((byte) 49);
                        this.inputState.needRelayout = true;
                        break actions; // as its twin case 1: the option menu is not for this action
                    }
                    return;
                case 7:
                    if (!AppState.stateFlags[4]) {
                        if (AppState.keyboardMode == 1) {
                            KeyboardTables keyboardTables = this.imeService.softKeyboard.keyMap.keyboardTables;
                            if (keyboardTables == null) {
                                break actions;
                            }
                            text = keyboardTables.localPath;
                            if (AppState.keyboardMode == 1 && (text == null || text.equals(""))) {
                                break actions;
                            }
                        }
                        resetInput();
                        this.keyState.inputMode = 6;
                        synchronized (AppState.imeEngine) {
                            AppState.imeEngine.PlFind(this.keyState.codeBuffer, 0, this.keyState.inputMode);
                        }
                        this.keyState.loadCandidateList();
                        if (action == 7) {
                            AppState.listIndex = AppState.settings.getByte(1881);
                        } else if (!AppState.stateFlags[40] && !AppState.stateFlags[46]) {
                            AppState.listIndex = 0;
                        } else {
                            AppState.listIndex = 5;
                        }
                        if (AppState.keyboardMode == 2) {
                            this.editorState.symbolMode = true;
                            this.keyState.selectCandidate();
                            this.imeService.switchCandHandler();
                            showCandidates();
                            this.subList.setSelectedIndex(AppState.listIndex);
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
                        KeyboardTables keyboardTables = this.imeService.softKeyboard.keyMap.keyboardTables;
                        if (keyboardTables != null) {
                            String symbolList = keyboardTables.sourceUrl;
                            if (symbolList != null && !symbolList.equals("")) {
                                if (AppState.stateFlags[9]) {
                                    this.keyState.setCandidates(null);
                                }
                                this.pendingText = symbolList;
                                this.inputState.redrawFlags = 17;
                                this.editorState.moreCandShown = true;
                                this.editorState.symListShown = false;
                                this.keyState.buildFunctionKeys();
                                if (isInputBarActive() && this.keyState.getComposeSize() > 0) {
                                    String before = this.keyState.getComposingText(true);
                                    this.keyState.cursorPos = this.keyState.countNonSpace(before, before.length());
                                    this.keyState.cursorPos = this.keyState.toCharIndex(this.keyState.cursorPos);
                                    this.inputBarView.postInvalidate();
                                }
                            }
                        }
                    }
                    break actions;
                case 10:
                case 11:
                    if (AppState.keyboardMode == 1 && (this.editorState.mode == 33 || this.editorState.mode == 35)) {
                        AppState.stateFlags[14] = !AppState.stateFlags[14];
                        this.inputState.needRelayout = true;
                        break actions;
                    }
                    if (AppState.composingText != null) {
                        resetInput();
                    }
                    if (action == 10) {
                        if (!AppState.stateFlags[1] && !AppState.stateFlags[2]) {
                            this.editorState.setShift((byte) 1);
                        } else {
                            this.editorState.setShift((byte) 0);
                        }
                    } else if (AppState.stateFlags[2]) {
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
                    if (AppState.sdcardReady) {
                        ImeLauncher.launchActivity(this.imeService, (byte) 9, null);
                        break actions;
                    }
                    Toast.makeText(this.imeService, this.imeService.getResources().getString(R.string.sdcard_removed), Toast.LENGTH_SHORT).show();
                    break actions;
                case 15:
                case 16:
                    if (!this.editorState.symbolMode && !this.editorState.isListMode()) {
                        if (AppState.stateFlags[4] && this.keyState.candidateTotal > 0 && this.imeService.candidateView != null) {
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
                            AppState.stateFlags[3] = this.editorState.enLayout == 1;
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
                    if (AppState.keyboardMode == 2) {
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
                        if (AppState.stateFlags[44] && !AppState.cloudCandidate.isAvailable()) {
                            cancelQuery(false);
                            AppState.cloudCandidate.index = -12;
                        }
                        this.imeService.moreCandView.pageUp();
                    }
                    break actions;
                case 23:
                    if (this.imeService.moreCandView.isShowing()) {
                        if (AppState.stateFlags[44] && !AppState.cloudCandidate.isAvailable()) {
                            cancelQuery(false);
                            AppState.cloudCandidate.index = -12;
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
                    AppState.stateFlags[3] = this.editorState.enLayout == 1;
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
                                if (AppState.stateFlags[4]) {
                                    inputKey(null);
                                } else if (this.keyState.pendingWord == null && this.keyState.pendingIndex < 0) {
                                    if (this.editorState.moreCandShown) {
                                        this.imeService.moreCandView.resetSize();
                                    }
                                } else {
                                    synchronized (AppState.imeEngine) {
                                        AppState.imeEngine.PlQueryCmd(0, 42);
                                        this.keyState.candidateTotal = AppState.imeEngine.PlCount(0);
                                    }
                                    if (AppState.assocFlag) {
                                        this.keyState.candidateTotal++;
                                    }
                                    AppState.candidateType = 1;
                                    showCandidates();
                                    if (this.editorState.moreCandShown) {
                                        this.imeService.moreCandView.resetSize();
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (!AppState.stateFlags[9]) {
                                AppState.handWriting.HWQueryCmd(8196, 0);
                                int count = AppState.handWriting.HWCount();
                                if (count > 0) {
                                    AppState.candidates = new CoreString[count];
                                    for (int i = 0; i < count; i++) {
                                        AppState.candidates[i] = new CoreString();
                                        AppState.handWriting.HWGetStr(AppState.candidates[i], i, 0);
                                    }
                                } else {
                                    AppState.candidates = null;
                                }
                                showCandidates();
                                if (this.editorState.moreCandShown) {
                                    this.imeService.moreCandView.resetSize();
                                }
                                break;
                            }
                            if (this.keyState.pendingWord == null && this.keyState.pendingIndex < 0) {
                                if (this.editorState.moreCandShown) {
                                    this.imeService.moreCandView.resetSize();
                                }
                                break;
                            }
                            synchronized (AppState.imeEngine) {
                                AppState.imeEngine.PlQueryCmd(0, 42);
                                this.keyState.candidateTotal = AppState.imeEngine.PlCount(0);
                            }
                            if (AppState.assocFlag) {
                                this.keyState.candidateTotal++;
                            }
                            AppState.candidateType = 1;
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
                    if (!this.editorState.symListShown && !this.editorState.symbolMode) {
                        break actions;
                    }
                    this.imeService.moreCandView.getCurrentKeyMap().toggleSelected(true);
                    break actions;
                case 31:
                    AppState.settings.incrementShort(1576);
                    AppState.keymapPopup.setPopupHandler((byte) 2);
                    this.keyState.finishComposition();
                    resetInput(); // show refuses while composing (flag 4)
                    AppState.keymapPopup.show(this.imeService.softKeyboard);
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
                        if (AppState.settings.isFlagSet(1815) && AppState.imeListener != null) {
                            if ((editFlags & 0xff) == 2) {
                                AppState.sendStringEvent((byte) 6, AppState.packageName);
                            } else if ((editFlags & 0xff) == 3) {
                                AppState.sendStringEvent((byte) 10, AppState.packageName);
                            }
                        }
                        switch (editFlags < 0 || editFlags > 255 ? 0 : editFlags) {
                            case 0:
                            case 1:
                                this.imeService.sendDownUpKeyEvents(66);
                                if (AppState.settings.isFlagSet(1813) && ImeService.bgWorker != null) {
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
                        if (AppState.settings.isFlagSet(1813) && ImeService.bgWorker != null) {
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
                    if (AppState.composingText != null && AppState.composingText != "" && this.editorState.inputKind == 3) {
                        resetInput();
                    }
                    moveCursor(19);
                    break actions;
                case 50:
                    if (AppState.composingText != null && AppState.composingText != "" && this.editorState.inputKind == 3) {
                        resetInput();
                    }
                    moveCursor(20);
                    break actions;
                case 51:
                    if (isInputBarActive()) {
                        this.inputBarView.handleLeftArrow();
                        break actions;
                    }
                    if (AppState.composingText != null && AppState.composingText.length() > 0 && this.editorState.inputKind == 3) {
                        resetInput();
                    }
                    moveCursor(21);
                    break actions;
                case 52:
                    if (isInputBarActive()) {
                        this.inputBarView.handleRightArrow();
                        break actions;
                    }
                    if (AppState.composingText != null && AppState.composingText != "" && this.editorState.inputKind == 3) {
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
                    if (AppState.isKeyboardModeActive()) {
                        ImeLauncher.launchActivity(this.imeService, (byte) 37, "1");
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
                        this.editorState.inputMode = 2;
                        if (action == 75) {
                            this.editorState.inputMode = 1;
                        }
                    } else {
                        this.editorState.setMode((byte) 34);
                        this.editorState.inputMode = 1;
                    }
                    this.editorState.applyMode();
                    this.editorState.saveMode(this.editorState.mode);
                    resetInput();
                    this.inputState.needRelayout = true;
                    break actions;
                case 77:
                    if (this.editorState.canToggleEn()) {
                        AppState.stateFlags[48] = !AppState.stateFlags[48];
                    }
                    break actions;
                case 79:
                    if (PopupController.suppressed) {
                        togglePopup(false);
                        AppState.settings.setFlag(1723, true);
                    } else {
                        togglePopup(true);
                    }
                    if (TvKeyNavigator.getInstance(this.imeService).getMode() == 1) {
                        TvKeyNavigator.getInstance(this.imeService).exitMode(false);
                    }
                    break actions;
                case 110:
                    if (this.imeService.candidateView != null) {
                        this.imeService.candidateView.setNotiAni();
                    }
                    break actions;
                case 111:
                    if (this.imeService.candidateView != null && this.imeService.candidateView.candler != null) {
                        this.imeService.candidateView.candler.resetAnimation();
                    }
                    break actions;
                case 116:
                case 118:
                    if (!this.editorState.isListMode()) {
                        this.keyState.finishComposition();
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
                    if (this.imeService.softKeyboard.keyMap != null && this.imeService.softKeyboard.keyMap.listItemsAlt != null && !this.subList.isScrolling()) {
                        this.editorState.openListEditor = true;
                        this.imeService.hideSoft();
                    }
                    break actions;
                case 123:
                    switch (AppState.keyboardMode) {
                        case 1:
                            this.imeService.moreCandView.switchSymList();
                            break;
                        case 2:
                            this.keyState.selectCandidate();
                            this.imeService.candidateView.setStrings();
                            this.imeService.candidateView.setEditPos((byte) 1, true);
                            break;
                        default:
                            break;
                    }
                    break actions;
                case 124:
                    CandidateRenderer.lockReady = false;
                    this.imeService.reloadSkin(false);
                    AppState.settings.save(true);
                    if (AppState.emojiTable != null) {
                        AppState.emojiTable.reset();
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
        AppState.workBuffer[1] = 0;
    }

    private boolean handleEditKey(int keyCode) {
        boolean handled = true;
        AppState.workBuffer[3] = 1;
        if (this.imeService.softKeyboard.composeEngine == null || !AppState.stateFlags[39] || !this.imeService.softKeyboard.composeEngine.onKeyDown(keyCode)) {
            AppState.workBuffer[3] = 2;
            AppState.workBuffer[4] = (byte) keyCode;
            switch (keyCode) {
                case 36: {
                    AppState.workBuffer[11] = 1;
                    showKeyTip((byte) 0, 983040, 36);
                    AppState.workBuffer[11] = 2;
                    if (this.keyState != null && this.keyState.getComposeSize() > 0) {
                        AppState.sendByteEvent((byte) 18, (byte) 1, (byte) -92);
                        AppState.sendByteEvent((byte) 18, (byte) 6, (byte) this.keyState.cursorPos);
                    } else {
                        AppState.sendByteEvent((byte) 19, (byte) 1, (byte) -92);
                        if (this.inputConnection != null) {
                            ExtractedText extractedText = this.inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
                            if (extractedText != null) {
                                int startOffset = extractedText.startOffset;
                                AppState.sendByteEvent((byte) 19, (byte) 6, (byte) (extractedText.selectionEnd + startOffset));
                            }
                        }
                    }
                    AppState.workBuffer[11] = 3;
                    boolean deleted = this.keyState.deleteChar();
                    AppState.workBuffer[11] = 4;
                    if (deleted) {
                        AppState.workBuffer[11] = 11;
                        if (this.editorState.inputType == 16) {
                            processKey(null, (byte) 2);
                        } else if (this.editorState.inputType == 32) {
                            AppState.listIndex = 0;
                            if (this.subList != null) {
                                this.subList.reset();
                            }
                            inputKey(null);
                        }
                        AppState.workBuffer[11] = 0;
                        return handled;
                    }
                    AppState.workBuffer[11] = 12;
                    if (AppState.candidateShown && !this.editorState.symbolMode) {
                        AppState.workBuffer[11] = 21;
                        if (this.inputState.holding) {
                            this.imeService.softKeyboard.endHold();
                            this.holdEnded = true;
                        }
                        AppState.workBuffer[11] = 22;
                        showKeyTip((byte) 0, -1, 1);
                        deleteHwChar();
                        AppState.workBuffer[11] = 23;
                        resetInput();
                        AppState.workBuffer[11] = 24;
                        if (this.dxPanel != null && this.dxPanel.isReady() && this.dxPanel.wordBuffer.getTextLength() == 0) {
                            commitText("");
                        }
                        AppState.workBuffer[11] = 0;
                        return handled;
                    }
                    AppState.workBuffer[11] = 31;
                    if (this.editorState.moreCandShown) {
                        deleteHwChar();
                        AppState.workBuffer[11] = 32;
                        resetInput();
                        AppState.workBuffer[11] = 0;
                        return handled;
                    }
                    AppState.workBuffer[11] = 0;
                    break;
                }
                case 38:
                    if (this.editorState.inputKind == 3 && AppState.hasComposing) {
                        if (this.editorState.handMode >= 1) {
                            if (this.keyState.candidateTotal > 0) {
                                if (this.editorState.moreCandShown) {
                                    AppState.candidateString.copy(this.imeService.moreCandView.getCurrentKeyMap().getPressedItem());
                                } else {
                                    this.imeService.candidateView.copyFirstWord();
                                }
                                commitCandidate(AppState.candidateString);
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
                    if (!this.editorState.symListShown && !this.editorState.symbolMode) {
                        if (AppState.keyboardMode != 2 && !ImeSettings.space2Lx) {
                            if (AppState.stateFlags[4]) {
                                if (this.keyState.candidateTotal > 0) {
                                    commitCandidate(AppState.candidateString);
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
                            if (this.keyState.candidateTotal > 0) {
                                if (AppState.keyboardMode != 2) {
                                    CoreString word = this.imeService.candidateView.candler.firstTextCandidate();
                                    if (word != null) {
                                        commitCandidate(word);
                                    } else {
                                        commitText(String.valueOf(' '));
                                        resetInput();
                                    }
                                } else {
                                    commitCandidate(AppState.candidateString);
                                }
                                if (this.keyInput.closeAfter) {
                                    handleAction(4);
                                }
                                return handled;
                            }
                            if (AppState.stateFlags[4]) {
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
                        if (this.editorState.handMode >= 1 && !AppState.stateFlags[9]) {
                            if (this.keyState.candidateTotal > 0) {
                                if (this.editorState.moreCandShown) {
                                    AppState.candidateString.copy(this.imeService.moreCandView.getCurrentKeyMap().getPressedItem());
                                } else {
                                    this.imeService.candidateView.copyFirstWord();
                                }
                                commitCandidate(AppState.candidateString);
                            }
                        } else {
                            endHandwriting(true);
                        }
                        resetInput();
                        break;
                    }
                    if (AppState.stateFlags[4]) {
                        commitComposing();
                        return handled;
                    }
                    if (!this.editorState.symListShown && !this.editorState.symbolMode) {
                        if (AppState.candidateShown) {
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
                            if (!AppState.hasComposing && !AppState.candidateShown) {
                                break;
                            }
                            commitText("");
                            if (AppState.settings.isFlagSet(1822) && AppState.handWritingRecorder != null) {
                                AppState.handWritingRecorder.appendError();
                            }
                            AppState.queryHandWriting();
                            resetInput();
                            return handled;
                        default:
                            if (!AppState.candidateShown && !AppState.stateFlags[4]) {
                                break;
                            }
                            commitText("");
                            synchronized (AppState.imeEngine) {
                                AppState.imeEngine.PlQueryCmd(0, 2);
                            }
                            resetInput();
                            return handled;
                    }
                    break;
                default:
                    break;
            }
            AppState.workBuffer[3] = 0;
            handled = false;
        }
        return handled;
    }

    private boolean selectByDigit(ImeInputState key) {
        if (AppState.stateFlags[4] && this.editorState.inputMode == 2) {
            switch (this.editorState.inputType) {
                case 16:
                    if (this.editorState.enLayout == 1) {
                        processKey(key, (byte) 2);
                        return true;
                    }
                    break;
                case 32:
                    if (this.editorState.mode == 33 && !ImeSettings.shuangpin) {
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
        if (this.keyInput.mode == 2) {
            AppState.sendByteEvent((byte) 8, (byte) 1, (byte) this.keyInput.code);
        } else {
            AppState.sendByteEvent((byte) 8, (byte) 2, (byte) this.keyInput.code);
        }
        int code = key.code;
        if (AppState.keyboardMode != 2 || key.isLetterKey || code < 48 || code > 57 || !this.imeService.candidateView.handlerNumInput(code)) {
            switch (this.editorState.keyHandling) {
                case 1:
                    if (key.isLetterKey) {
                        inputKey(key);
                        return handled;
                    }
                    if (code >= 48 && code <= 57) {
                        if (AppState.stateFlags[4]) {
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
                    if (AppState.stateFlags[4]) {
                        if (this.editorState.mode == 35) {
                            if (code == 42) {
                                if (!AppState.wubiVariant) {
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
                    if (AppState.stateFlags[1]) {
                        releaseShift();
                    }
                    if (code >= 97 && code <= 122) {
                        if ((key.metaState & 1) != 0) {
                            key.code = code - 32;
                        }
                        break;
                    }
                    if (code == 46 && this.editorState.inputMode == 2) {
                        if (AppState.stateFlags[46]) {
                            this.pendingState = 2;
                            this.keyState.candidateTotal = 1;
                            AppState.candidateType = 10;
                            AppState.hasComposing = true;
                            AppState.composingText = String.valueOf('.');
                            setComposing(String.valueOf('.'));
                            showCandidates();
                            return handled;
                        }
                        if (AppState.stateFlags[40]) {
                            this.pendingState = 3;
                            this.keyState.candidateTotal = 1;
                            AppState.candidateType = 11;
                            AppState.hasComposing = true;
                            AppState.composingText = String.valueOf('.');
                            setComposing(String.valueOf('.'));
                            showCandidates();
                            return handled;
                        }
                    }
                    break;
                case 3:
                    if (key.isLetterKey) {
                        if (AppState.stateFlags[1]) {
                            releaseShift();
                        }
                        processKey(key, (byte) 2);
                        return handled;
                    }
                    if (code >= 48 && code <= 57) {
                        if (AppState.stateFlags[4]) {
                            selectByDigit(key);
                            return handled;
                        }
                        break;
                    }
                    if (code >= 97 && code <= 122) {
                        if (AppState.stateFlags[1]) {
                            releaseShift();
                        }
                        processKey(key, (byte) 2);
                        return handled;
                    }
                    if (code == 39) {
                        if (AppState.stateFlags[4]) {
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
                    if (AppState.keyboardMode == 1 && this.editorState.multiTap && this.keyInput.mode == 2) {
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
        switch (AppState.keyboardMode) {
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
        if (this.inputState.hasCandidateBar) {
            this.imeService.candidateView.update();
        } else if (this.editorState.isListMode() && this.inputState.tvMode == 2) {
            this.imeService.candidateView.update();
        }
        if (!this.inputState.needRelayout && (this.inputState.redrawFlags & 0x10) == 0) {
            if (this.inputState.floatingBar) {
                if (this.popupWindow != null && this.popupWindow.isShowing() && this.imeService.softKeyboard.getWindowToken() != null && this.keyState.needsRefresh) {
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
                    this.hintView.postInvalidateDelayed(127L, 0, 0, this.hintView.windowWidth, this.hintView.windowHeight);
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
                            if (AppState.candidateShown) {
                                resetInput();
                            }
                            this.cycleIndex++;
                            if (this.cycleIndex >= this.cycleCount) {
                                this.cycleIndex = 0;
                            }
                        }
                    } else {
                        finishMultiTap();
                        if (AppState.candidateShown) {
                            resetInput();
                        }
                        this.keyIndex = this.keyDown.keyIndex;
                        if (this.imeService.softKeyboard.keyMap.keys[this.keyIndex].typeValue > 65535) {
                            this.cycleCount = 0;
                            this.keyIndex = 0;
                        } else {
                            // the 16th char holds the number of characters on the key
                            char[] chars = this.imeService.softKeyboard.keyMap.keys[this.keyIndex].collectCodes(true);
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
                            showHint(String.valueOf((char) (code >= 97 && code <= 122 && (this.keyDown.metaState == 2 || this.keyDown.metaState == 1) ? code - 32 : code)));
                            hinted = true;
                        }
                        break;
                    case 65536: {
                        String hint = this.keyDown.text;
                        showHint(hint);
                        hinted = true;
                        break;
                    }
                    case 720896: {
                        showHint(String.valueOf(symbols[code & 0xf]));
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
            AppState.queryCount = 0;
        }
        if (this.queryHandler != null) {
            this.queryHandler.cancelQuery();
        }
    }

    public void togglePopup(boolean open) {
        if (this.popupController == null) {
            this.popupController = new PopupController(this.imeService);
        }
        if (open) {
            this.popupController.suppressPopup();
        } else {
            this.popupController.resumePopup();
        }
    }

    public void commitText(String str) {
        finishMultiTap();
        this.shiftHeld = false;
        if (str != null) {
            this.inputConnection = this.imeService.getCurrentInputConnection();
            if (this.inputConnection != null) {
                AppState.settings.incrementByteCapped(1908);
                if (this.imeService.softKeyboard.composeEngine != null && AppState.stateFlags[39]) {
                    this.imeService.softKeyboard.composeEngine.setInput(str, false);
                } else {
                    if (this.imeService.softKeyboard.composeEngine != null && AppState.stateFlags[38]) {
                        this.imeService.softKeyboard.composeEngine.dismiss();
                    }
                    this.inputConnection.commitText(str, 1);
                }
                AppState.sendStringEvent((byte) 19, str);
                if (this.imeService.isFullscreenMode()) {
                    finishComposing();
                }
                if (this.editorState.inputType == 16 && AppState.settings.isFlagSet(1815)) {
                    if (this.editorState.enLayout == 0) {
                        AppState.settings.addToShort(1674, str.length());
                    } else {
                        AppState.settings.addToShort(1672, str.length());
                    }
                }
                if (ImeService.bgWorker != null && AppState.settings.isFlagSet(1813)) {
                    ImeService.bgWorker.append(str);
                }
            }
        }
        this.keyInput.reset();
        switch (AppState.keyboardMode) {
            case 1:
                if (!this.editorState.symListShown && this.editorState.inputType != 48) {
                    if (this.imeService.moreCandView.isShowing()) {
                        if (this.imeService.moreCandView.subList != null) {
                            if (this.imeService.moreCandView.subList.state != 0) {
                                this.imeService.moreCandView.setListItems(null);
                                break;
                            }
                            this.imeService.moreCandView.cleanSelected_FocusCellIndex();
                        }
                        break;
                    }
                    if (this.imeService.softKeyboard.subList != null) {
                        if (this.imeService.softKeyboard.subList.state != 0) {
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
                    this.hintX = this.imeService.softKeyboard.keyMap.anchorX;
                    this.hintY = AppState.keyboardTop - this.imeService.softKeyboard.keyMap.anchorY;
                } else {
                    this.hintX = AppState.screenWidth >> 1;
                    this.hintY = (AppState.screenHeight - AppState.keyboardTop - this.hintView.windowHeight >> 1) + AppState.keyboardTop;
                }
                this.hintX += this.hintView.offsetX;
                this.hintY -= this.hintView.anchorY;
                this.hintX -= this.hintView.windowWidth >> 1;
            }
        }
    }

    private void commitPaired(String str) {
        commitText(str);
        if (AppState.keyboardMode == 1 && AppState.settings.isFlagSet(1815) && AppState.imeListener != null) {
            AppState.imeListener.record(str, this.inputState.kind);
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
        if (this.imeService.softKeyboard.composeEngine != null && AppState.stateFlags[39]) {
            this.imeService.softKeyboard.composeEngine.setInput(str, true);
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
                    if (!isInputBarActive() && AppState.stateFlags[4]) {
                        if (type == 983040 && code == 36) {
                            this.popupController.tick();
                        }
                        if (this.popupController.ready) {
                            this.popupController.showPopup((byte) 0, true);
                            this.popupController.resetCount();
                        }
                    }
                    break;
                case 1:
                    this.popupController.advanceSecond();
                    if (this.popupController.activated) {
                        this.popupController.showPopup((byte) 1, true);
                        this.popupController.resetSecond();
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
                if (AppState.wubiVariant) {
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
        AppState.assocFlag = false;
        this.keyState.findMedia(null);
        int shownTotal = this.keyState.candidateTotal; // the last key's candidates, which wubi's next key may commit
        this.keyState.candidateTotal = 0;
        this.keyState.inputMode = findMode;
        CandidateRenderer.resetOffset();
        if (key != null) {
            endHandwriting(true);
            this.editorState.inputKind = 1;
            AppState.listIndex = 0;
            switch (findMode) {
                case 2:
                    AppState.listIndex = 0;
                    break;
                case 4:
                    if (ImeSettings.wbpy) {
                        this.keyState.maxLength = 6;
                    } else {
                        this.keyState.maxLength = 4;
                    }
                    this.matchLen = 4;
                    break;
                case 5:
                    this.matchLen = 0;
                    this.matchLen = (byte) AppState.imeEngine.PlGetMatchLen();
                    if (this.matchLen > 63) {
                        this.matchLen = 63;
                    } else if (this.matchLen == 0) {
                        this.matchLen = 63;
                    }
                    this.keyState.maxLength = this.matchLen;
                    break;
                default:
                    break;
            }
            boolean committed;
            if (this.editorState.mode == 35 && shownTotal > 0 && this.keyState.getComposeSize() >= this.keyState.maxLength) {
                this.keyState.reset();
                this.keyState.addInputChar(key);
                commitText(AppState.candidateString.value);
                committed = true;
            } else {
                committed = false;
            }
            if (!committed) {
                this.keyState.addInputChar(key);
            }
        }
        this.keyState.updateEncase(this.editorState.mode);
        this.composedText = this.keyState.findAndShow();
        AppState.stateFlags[9] = false;
        switch (this.editorState.mode) {
            case 33:
                if (ImeSettings.yunShuRu > 0) {
                    if (!AppState.stateFlags[14] && !AppState.stateFlags[5] && (AppState.listIndex <= 0
                            || this.keyState.candidates == null || this.keyState.candidates[AppState.listIndex - 1].charAt(0) != '英')
                            && DelayedQueryHandler.prepareFeature(this.imeService, this.keyState.codeLength)) {
                        CoreString coreString = new CoreString();
                        synchronized (AppState.imeEngine) {
                            AppState.imeEngine.PlGetStr(coreString, 0, 0);
                            if (coreString.isAvailable()) {
                                int matched = AppState.imeEngine.PlMatchInfo(0)[1];
                                if ((this.editorState.inputMode == 2 && !ImeSettings.shuangpin ? AppState.imeEngine.PlIsLongJP() : 0) <= 0
                                        && DelayedQueryHandler.isWithinLimit(coreString.value.length(), this.keyState.codeLength - matched)) {
                                    if (this.queryHandler == null) {
                                        this.queryHandler = new DelayedQueryHandler(this.imeService.getBaseContext(), this);
                                    }
                                    String keys;
                                    if (ImeSettings.shuangpin) {
                                        if (this.keyState.getPendingCount() <= 0) {
                                            keys = AppState.keyboardMode == 2 ? this.keyState.buildCandidateText(this.imeService.inputHandler.keyMap.keys, true)
                                                    : this.keyState.buildCandidateText(this.imeService.softKeyboard.keyMap.keys, true);
                                        } else {
                                            keys = null;
                                        }
                                    } else if (this.editorState.inputMode == 2) {
                                        keys = AppState.keyboardMode == 2 ? this.keyState.buildCandidateText(this.imeService.inputHandler.keyMap.keys, false)
                                                : this.keyState.buildCandidateText(this.imeService.softKeyboard.keyMap.keys, false);
                                    } else if (this.keyState.getPendingCount() <= 0) {
                                        keys = new String(this.keyState.codeBuffer, 0, this.keyState.codeLength);
                                    } else {
                                        keys = null;
                                    }
                                    String[] words = new String[16];
                                    for (int i = 0; i < 16; i++) {
                                        AppState.imeEngine.PlGetStr(coreString, i, 0);
                                        if (!coreString.isAvailable()) {
                                            break;
                                        }
                                        words[i] = coreString.value;
                                    }
                                    this.queryHandler.setQueryText(keys, words);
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
                if (!AppState.wubiVariant) {
                    this.composedText = this.composedText.replace('z', '*');
                }
                if (AppState.stateFlags[4] && this.composedText.length() >= this.matchLen && this.keyState.candidateTotal > 0) {
                    CoreString coreString = new CoreString();
                    AppState.imeEngine.PlGetStr(coreString, 0, 0);
                    coreString.index = 0;
                    if (coreString.isBW_OldDef()) {
                        AppState.candidateString.copy(coreString);
                        if (this.keyState.candidateTotal > 1) {
                            AppState.imeEngine.PlGetStr(coreString, 1, 0);
                            if (!coreString.isAvailable()) {
                                commitCandidate(AppState.candidateString);
                                return;
                            }
                            break;
                        }
                        commitCandidate(AppState.candidateString);
                        return;
                    }
                }
                break;
            default:
                break;
        }
        if (AppState.keyboardMode == 1) {
            if (this.editorState.moreCandShown) {
                if (this.editorState.mode == 33 && AppState.listIndex == 0) {
                    this.imeService.moreCandView.resetSubList();
                }
                if (this.imeService.moreCandView.isShowing()) {
                    this.imeService.moreCandView.resetSize();
                }
            } else if (this.editorState.mode == 33) {
                this.imeService.softKeyboard.adjustPyMask(this.composedText);
                if (AppState.listIndex == 0) {
                    this.imeService.softKeyboard.resetSubList();
                }
            } else if (this.editorState.inputType == 16 && this.editorState.enLayout == 1 && AppState.stateFlags[4] && this.editorState.inputMode == 2 && this.keyState.candidateTotal == 0) {
                this.keyState.candidateTotal = 1;
                AppState.candidateType = 7;
            }
        }
        showCandidates();
        this.commitFlag = true;
        this.needsFlush = true;
    }

    public void commitCandidate(CoreString coreString) {
        this.commitFlag = true;
        AppState.workBuffer[5] = 0;
        AppState.workBuffer[6] = (byte) coreString.index;
        switch (coreString.index) {
            case -20:
                commitText(coreString.value);
                this.keyState.setEnglishLength(coreString.value.length());
                AppState.assocFlag = coreString.hasFlag((short) 1);
                if (AppState.assocFlag) {
                    this.composedText = null;
                    this.keyState.reset();
                    this.keyState.setCandidates(null);
                    this.keyState.inputMode = 1;
                    showAssociation(false, coreString.value, 0, null);
                } else {
                    resetInput();
                }
                if (this.editorState.moreCandShown) {
                    handleAction(4);
                }
                TvKeyNavigator.getInstance(this.imeService).exitIfIdle();
                break;
            case -19:
                setComposing(coreString.value);
                finishComposing();
                resetInput();
                TvKeyNavigator.getInstance(this.imeService).exitIfIdle();
                break;
            case -18:
                if (coreString.isAvailable()) {
                    String str = "";
                    if (this.keyState.getCommittedText() != null) {
                        str = "" + this.keyState.getCommittedText();
                    }
                    if (coreString.isAvailable()) {
                        str = str + coreString.value;
                    }
                    if (str.length() > 0 && str.length() <= 8) {
                        String code = this.keyState.getComposingString();
                        AppState.imeEngine.PlAdjustCnWordbyUni(str, code, 0);
                    }
                    commitText(str);
                    this.keyState.flushEnglishWord();
                    this.keyState.clearEnglishCount();
                    if (this.keyState.candidateTotal > 0) {
                        this.composedText = null;
                        this.keyState.reset();
                        this.keyState.setCandidates(null);
                        showAssociation(false, str, 0, null);
                    } else {
                        resetInput();
                    }
                }
                TvKeyNavigator.getInstance(this.imeService).exitIfIdle();
                break;
            case -14:
                if (this.keyState.countPendingChars() > 0) {
                    this.keyState.finishComposition();
                }
                this.imeService.candidateView.candler.buildCandidates();
                this.keyState.onMediaCommit();
                TvKeyNavigator.getInstance(this.imeService).exitIfIdle();
                break;
            case -10:
                if (this.keyState.countPendingChars() > 0) {
                    this.keyState.finishComposition();
                }
                if (AppState.stateFlags[39] && this.imeService.softKeyboard != null && this.imeService.softKeyboard.composeEngine != null) {
                    this.imeService.softKeyboard.composeEngine.commitComposing();
                }
                this.imeService.candidateView.candler.clearPressed();
                this.imeService.candidateView.candler.buildCandidates();
                TvKeyNavigator.getInstance(this.imeService).exitIfIdle();
                break;
            default: {
                AppState.workBuffer[5] = 1;
                if (coreString.isEmoji()) {
                    AppState.workBuffer[5] = 11;
                    if (AppState.stateFlags[39] && this.imeService.softKeyboard != null && this.imeService.softKeyboard.composeEngine != null) {
                        this.imeService.softKeyboard.composeEngine.commitComposing();
                    }
                    AppState.workBuffer[5] = 11;
                    coreString.value = AppState.emojiTable.getEmoji(coreString.emojiIndex);
                    if (AppState.stateFlags[9] && AppState.hasComposing) {
                        finishComposing();
                    }
                    AppState.workBuffer[5] = 12;
                    String emojiText = (this.keyState.getCommittedText() != null ? "" + this.keyState.getCommittedText() : "") + coreString.value;
                    AppState.workBuffer[5] = 13;
                    if (this.editorState.inputType == 32 && this.editorState.mode == 33 && this.keyState.countPendingChars() > 0) {
                        if (this.keyState.getCommittedText() != null) {
                            this.keyState.setEnglishLength(this.keyState.getCommittedText().length());
                        }
                        this.keyState.finishComposition();
                    }
                    AppState.workBuffer[5] = 14;
                    commitText(emojiText);
                    resetInput();
                    AppState.workBuffer[5] = 0;
                    TvKeyNavigator.getInstance(this.imeService).exitIfIdle();
                    break;
                }
                AppState.workBuffer[5] = 3;
                String value = coreString.value;
                char charAt = value.charAt(0);
                if (coreString.index == -13) {
                    this.imeService.softKeyboard.adjustPyMask(null);
                    if (this.editorState.moreCandShown) {
                        KeymapTouchHandler.needsRefresh = true;
                    }
                    commitText(value);
                    resetInput();
                    this.keyState.flushEnglishWord();
                    this.keyState.clearEnglishCount();
                    TvKeyNavigator.getInstance(this.imeService).exitIfIdle();
                    break;
                }
                AppState.workBuffer[5] = 4;
                AppState.workBuffer[7] = this.editorState.inputKind;
                AppState.workBuffer[6] = 0;
                switch (this.editorState.inputKind) {
                    case 1:
                    case 2: {
                        if (AppState.keyboardMode == 1) {
                            this.imeService.softKeyboard.adjustPyMask(null);
                            if (this.editorState.moreCandShown) {
                                KeymapTouchHandler.needsRefresh = true;
                            }
                        }
                        if (this.editorState.inputType == 16) {
                            this.keyState.commitText(value, this.keyState.codeLength);
                            if (this.upperCommit) {
                                String text = this.keyState.getComposingText(false);
                                this.keyState.setEnglishWord(text, false);
                                this.keyState.flushEnglishWord();
                                commitText(text);
                                appendSpace(text, false);
                                AppState.sendStringEvent((byte) 19, text);
                                resetInput();
                                break;
                            }
                            boolean skipQuery = coreString.index == -15;
                            if (!skipQuery) {
                                synchronized (AppState.imeEngine) {
                                    AppState.imeEngine.PlQueryCmd(coreString.index, 1);
                                }
                            }
                            String committed = this.keyState.getCommittedText();
                            commitText(committed);
                            appendSpace(committed, false);
                            AppState.assocFlag = coreString.hasFlag((short) 1);
                            if (AppState.assocFlag) {
                                this.composedText = null;
                                this.keyState.reset();
                                this.keyState.setCandidates(null);
                                showAssociation(false, value, 0, null);
                            } else {
                                resetInput();
                            }
                            this.keyState.setEnglishWord(value, !skipQuery);
                            break;
                        }
                        int[] match;
                        synchronized (AppState.imeEngine) {
                            match = AppState.imeEngine.PlMatchInfo(coreString.index);
                        }
                        if (coreString.isPhrase()) {
                            commitText(this.keyState.getCommittedText());
                            commitText(value);
                            if (coreString.hasFlag((short) 1)) {
                                AppState.assocFlag = true;
                                this.composedText = null;
                                this.keyState.reset();
                                this.keyState.setCandidates(null);
                                this.keyState.inputMode = 1;
                                showAssociation(false, value, 0, null);
                            } else {
                                resetInput();
                            }
                            this.keyState.flushEnglishWord();
                            this.keyState.clearEnglishCount();
                            TvKeyNavigator.getInstance(this.imeService).exitIfIdle();
                            return;
                        }
                        if (coreString.isSymLX()) {
                            this.keyState.finishComposition();
                            commitText(value);
                            resetInput();
                            TvKeyNavigator.getInstance(this.imeService).exitIfIdle();
                            return;
                        }
                        if (AppState.stateFlags[9]) {
                            commitText(value);
                            this.keyState.setEnglishLength(match[0]);
                            synchronized (AppState.imeEngine) {
                                AppState.imeEngine.PlQueryCmd(coreString.index, 1);
                            }
                            AppState.assocFlag = coreString.hasFlag((short) 1);
                            startAssociation(coreString.value, coreString.index, true, null);
                            break;
                        }
                        if (this.keyState.inputMode == 5) {
                            match[1] = this.keyState.codeLength;
                        }
                        this.keyState.commitText(value, match[1]);
                        this.keyState.addSpaceSplits(match);
                        synchronized (AppState.imeEngine) {
                            AppState.imeEngine.PlQueryCmd(coreString.index, 1);
                        }
                        if (this.keyState.getCurrentChar() == null) {
                            AppState.assocFlag = coreString.hasFlag((short) 1);
                            if (this.editorState.moreCandShown) {
                                handleAction(4);
                            }
                            this.keyState.setEnglishLength(this.keyState.getCommittedLength());
                            String committed = this.keyState.getCommittedText();
                            if (committed != null && committed.length() > 0) {
                                startAssociation(committed, coreString.index, true, null);
                            }
                            break;
                        }
                        this.keyState.candidateTotal = 0;
                        AppState.listIndex = 0;
                        if (AppState.keyboardMode == 1) {
                            this.imeService.softKeyboard.resetSubList();
                        }
                        inputKey(null);
                        break;
                    }
                    case 3: {
                        AppState.hasComposing = false;
                        int[] match = queryMatch(coreString.index, !AppState.stateFlags[9]);
                        AppState.assocFlag = coreString.hasFlag((short) 1);
                        if (AppState.stateFlags[9]) {
                            if (coreString.isSymLX()) {
                                this.keyState.finishComposition();
                                commitText(value);
                                resetInput();
                            } else if (charAt > '\0' && charAt < '\u0080') {
                                commitText(value);
                                resetInput();
                            } else {
                                commitText(value);
                                if (ImeSettings.handWritingLian == 2 && AppState.candidateType == 1) {
                                    startAssociation(value, coreString.index, false, match);
                                } else if (this.keyState.candidateTotal == 0) {
                                    resetInput();
                                } else {
                                    startAssociation(value, coreString.index, false, match);
                                }
                            }
                        } else {
                            int count = AppState.handWriting.HWCount();
                            if (count > 0) {
                                AppState.hasComposing = true;
                                byte[] prefixLength = new byte[1];
                                AppState.composingText = AppState.handWriting.HWGetShow(0, prefixLength);
                                AppState.hwPrefix = AppState.composingText.substring(0, prefixLength[0]);
                                AppState.candidates = new CoreString[count];
                                for (int i = 0; i < count; i++) {
                                    AppState.candidates[i] = new CoreString();
                                    AppState.handWriting.HWGetStr(AppState.candidates[i], i, 0);
                                }
                                setComposing(AppState.composingText);
                                showCandidates();
                            } else {
                                String prefix = AppState.hwPrefix != null ? AppState.hwPrefix : "";
                                AppState.hwPrefix = null;
                                commitText(prefix + value);
                                if (AppState.assocFlag) {
                                    this.composedText = null;
                                    this.keyState.reset();
                                    this.keyState.setCandidates(null);
                                    this.keyState.inputMode = 1;
                                    startAssociation(value, coreString.index, false, match);
                                } else if (ImeSettings.handWritingLian > 0) {
                                    if (charAt > '\0' && charAt < '\u0080') {
                                        if (charAt >= '0' && charAt <= '9') {
                                            this.keyState.candidateTotal = 9;
                                            AppState.candidateType = 3;
                                            AppState.stateFlags[9] = true;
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
                TvKeyNavigator.getInstance(this.imeService).exitIfIdle();
                AppState.workBuffer[5] = 0;
                break;
            }
        }
    }

    public void showAssociation(boolean query, String str, int index, int[] match) {
        this.keyState.candidateTotal = 0;
        if (query) {
            if (this.editorState.inputKind == 3) {
                this.keyState.lookupWord(str, match, false);
            } else {
                this.keyState.setSearchIndex(str, index, false);
            }
        }
        if (AppState.assocFlag) {
            this.keyState.candidateTotal++;
        }
        this.keyState.findMedia(str);
        if (this.keyState.nextSymbol > 0) {
            this.keyState.candidateTotal++;
        }
        if (this.keyState.candidateTotal > 0) {
            this.keyState.candidateTotal++;
        }
        if (this.keyState.candidateTotal > 0) {
            AppState.candidateType = 1;
            showCandidates();
            if (this.editorState.moreCandShown && this.imeService.moreCandView.isShowing()) {
                this.imeService.moreCandView.resetSize();
            }
        } else {
            resetInput();
        }
    }

    public void updateHintBar(char[] chars, boolean flag, boolean keepText) {
        if (this.keyState.candidateTotal > 0 || AppState.hasComposing) {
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
                    AppState.sendByteEvent((byte) 8, (byte) 3, (byte) (this.keyDown.code - 720945 + 240));
                }
                if (!keepText) {
                    commitText(this.hintView.getChosenStr());
                }
                this.inputState.barShowing = false;
                this.hintView.dismiss();
            } else {
                if (this.keyDown != null) {
                    AppState.sendByteEvent((byte) 8, (byte) 3, (byte) this.keyDown.code);
                }
                this.inputState.barShowing = true;
                this.hintView.windowWidth = AppState.screenWidth;
                this.hintView.updateWin(this.imeService.softKeyboard, 0, AppState.keyboardTop - AppState.frameRect.top - this.hintView.anchorY);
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
                            ImeLauncher.launchActivity(this.imeService, (byte) target, selected.toString());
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
            if (AppState.candidateShown && !this.editorState.moreCandShown) {
                this.imeService.candidateView.onKeyDown(keyCode, null);
                return true;
            }
            if (AppState.keyboardMode == 1 && this.editorState.multiTap) {
                finishMultiTap();
                return true;
            }
        }
        return false;
    }

    public void setupEditor(int editorInfo) {
        byte mode;
        if (AppState.keyboardMode == 2) {
            this.editorState.enLayout = AppState.settings.getByte(165);
            this.editorState.defaultMode = AppState.settings.getByte(166);
            mode = AppState.settings.getByte(164);
        } else if (!AppState.isPortrait) {
            this.editorState.enLayout = AppState.settings.getByte(157);
            this.editorState.defaultMode = AppState.settings.getByte(158);
            mode = AppState.settings.getByte(156);
        } else {
            this.editorState.enLayout = AppState.settings.getByte(161);
            this.editorState.defaultMode = AppState.settings.getByte(162);
            mode = AppState.settings.getByte(160);
        }
        AppState.stateFlags[3] = this.editorState.enLayout == 1;
        this.editorState.moreCandShown = false;
        this.editorState.symListShown = false;
        AppState.stateFlags[46] = false;
        AppState.stateFlags[40] = false;
        AppState.stateFlags[43] = false;
        AppState.stateFlags[28] = false;
        AppState.stateFlags[41] = true;
        AppState.editorKind = 0;
        AppState.specialEditor = false;
        this.specialKey = false;
        switch (editorInfo & 0xf) {
            case 2:
            case 3:
            case 4:
                this.editorState.setMode((byte) 49);
                AppState.stateFlags[43] = true;
                break;
            default: {
                int variation = editorInfo & 0xff0;
                switch (variation) {
                    case 16:
                        AppState.stateFlags[46] = true;
                        this.editorState.setShift((byte) 0);
                        AppState.stateFlags[41] = false;
                        break;
                    case 32:
                        AppState.stateFlags[40] = true;
                        this.editorState.setShift((byte) 0);
                        AppState.stateFlags[41] = false;
                        break;
                    case 128:
                    case 144:
                    case 224:
                        AppState.stateFlags[28] = true;
                        this.editorState.setShift((byte) 0);
                        AppState.stateFlags[41] = false;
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
                                AppState.stateFlags[41] = false;
                                AppState.editorKind = 2;
                                AppState.specialEditor = true;
                                break;
                            case 3840:
                                AppState.stateFlags[41] = false;
                                AppState.editorKind = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                }
                if (AppState.stateFlags[28]) {
                    this.editorState.enLayout = 0;
                    AppState.stateFlags[3] = false;
                    break;
                }
                AppState.stateFlags[3] = this.editorState.enLayout == 1;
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
            this.modeHelper = new PopupController(this.imeService);
        }
        switch (tip) {
            case 0:
                if (!isInputBarActive()) {
                    if (AppState.stateFlags[4]) {
                        if (type == 983040 && code == 36) {
                            this.modeHelper.tick();
                            break;
                        }
                        if (this.modeHelper.ready && !AppState.keymapPopup.isShowing()) { // shows the hint, never toggles off the one just shown
                            this.modeHelper.showPopup((byte) 0, true);
                        }
                    }
                    this.modeHelper.resetCount();
                }
                break;
            case 1:
                if (type == 983040) {
                    this.modeHelper.advanceSecond();
                }
                break;
            case 2:
                if (code > 0) {
                    PopupController.armed = true;
                    break;
                }
                if (PopupController.armed) {
                    this.modeHelper.resetSecond();
                    PopupController.armed = false;
                }
                break;
            case 3:
                if (code > 0 && this.modeHelper.isAllowed(tip)) {
                    this.modeHelper.showPopup((byte) 3, true);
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
        if (AppState.keyboardMode == 2) {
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
        // The views exist only after the first onInitializeInterface.
        if (this.imeService.softKeyboard != null && this.imeService.softKeyboard.composeEngine != null && AppState.stateFlags[38] && !AppState.stateFlags[39]) {
            this.imeService.softKeyboard.composeEngine.dismiss();
        }
        if (this.modeHelper != null) {
            this.modeHelper.resetCount();
        }
        if (this.popupController != null) {
            this.popupController.resetCount();
        }
        this.keyState.resetEngine();
        AppState.stateFlags[4] = false;
        AppState.stateFlags[10] = false;
        AppState.stateFlags[11] = AppState.stateFlags[39];
        if (!this.inputState.floatingBar && this.composedText != null) {
            setComposing(null);
        }
        this.composedText = null;
        this.keyState.reset();
        this.keyState.candidateTotal = 0;
        AppState.candidateType = 0;
        cancelQuery(true);
        if (this.inputState.hasCandidateBar) {
            this.imeService.candidateView.setStrings();
        }
        switch (AppState.keyboardMode) {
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
        if (AppState.stateFlags[1]) {
            if (AppState.keyboardMode == 2) {
                this.imeService.handleShiftStat();
            } else {
                releaseShift();
            }
        }
        this.editorState.refresh(this);
        this.imeService.changeCandState(false);
        if (AppState.candidates != null) {
            finishComposing();
            AppState.candidates = null;
        }
        if (AppState.hasComposing) {
            finishHandwriting();
        }
        AppState.composingText = null;
        AppState.hwPrefix = null;
        AppState.hasComposing = false;
        AppState.candidateShown = false;
        this.lastText = null;
        this.upperCommit = false;
        AppState.assocFlag = false;
        this.keyState.candidateTotal = 0;
        this.keyState.pendingWord = null;
        this.keyState.pendingIndex = -1;
        this.keyState.setCandidates(null);
        AppState.candidateString.value = null;
        switch (AppState.keyboardMode) {
            case 1:
                this.imeService.softKeyboard.adjustPyMask(null);
                if (!this.editorState.moreCandShown && !this.editorState.symListShown) {
                    break;
                }
                KeymapTouchHandler.needsRefresh = true;
                handleAction(4);
                break;
            case 2:
                if (this.editorState.symbolMode) {
                    handleAction(4);
                }
                break;
            default:
                break;
        }
        this.editorState.symbolMode = false;
        AppState.stateFlags[9] = false;
        this.editorState.inputKind = 0;
        this.keyState.buildFunctionKeys();
    }

    private void finishHandwriting() {
        if (this.editorState.inputKind == 3 && AppState.handWriting != null) {
            queryMatch(0, true);
            if (AppState.handWriting.HWCount() > 0) {
                AppState.queryHandWriting();
            }
        }
    }

    private void showModeMenu() {
        if (this.keyState.pendingMedia != null) {
            byte type = this.keyState.pendingMedia.getType();
            byte subType = this.keyState.pendingMedia.getSubtype();
            this.keyState.openMultimedia(type, subType);
        } else {
            AppState.keymapPopup.setPopupHandler((byte) 4);
            this.imeService.candidateView.invalidate();
            if (AppState.keyboardMode == 2) {
                AppState.keymapPopup.show(this.imeService.candidateView);
            } else {
                AppState.keymapPopup.show(this.imeService.softKeyboard);
            }
        }
        this.keyState.finishComposition();
        AppState.settings.incrementShort(1690);
    }

    void showSessionPanel() {
        if (this.sessionController == null) {
            this.sessionController = new SessionController(this);
        }
        if (this.dxPanel == null) {
            this.dxPanel = new ComposingTextTracker(this.imeService, this.inputConnection);
        } else {
            this.dxPanel.reset();
        }
        this.imeService.candidateView.invalidate();
        this.sessionController.show();
        AppState.settings.incrementShort(1688);
        this.keyState.finishComposition();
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
            if (AppState.stateFlags[1]) {
                releaseShift();
            }
        }
    }

    public void setHandwriting() {
        this.imeService.softKeyboard.setHWStat();
    }

    public void hidePanels() {
        if (this.imeService.moreCandView.isShowing()) { // closed as by its own key: "..." opens it again, the remote's keys return to the keyboard
            this.editorState.moreCandShown = false;
            this.editorState.symListShown = false;
            this.inputState.needRelayout = true;
            TvKeyNavigator.getInstance(this.imeService).bind(this.imeService.softKeyboard.keyMap, this.imeService.softKeyboard.candidateDrawer);
        }
        this.imeService.moreCandView.dismiss();
        this.inputState.redrawFlags = 0;
        if (this.inputState.floatingBar) {
            if (this.popupWindow != null) {
                if (AppState.stateFlags[4]) {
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
        if (AppState.keymapPopup != null && (!this.imeService.isInputViewShown() || !PopupController.suppressed)) {
            AppState.keymapPopup.dismiss();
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
        if (ThemeRenderer.skinMode == 3 && ThemeRenderer.themeImage.computeOffset(true) > 0 && this.themeOrn != null) {
            this.themeOrn.dismiss();
        }
    }

    public void commitComposing() {
        String label = this.subList != null ? this.subList.getSelectedLabel() : null;
        if (this.keyState.tryCommitComposing(label, true)) {
            commitText(this.editorState.mode != 33 && this.editorState.mode != 35 ? this.keyState.getComposingText(false) : AppState.candidateString.value);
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
            AppState.lastKeyCode = this.keyInput.code;
            int type = this.keyInput.code & 0xff0000;
            int code = 0xffff & this.keyInput.code;
            this.commitFlag = isCommitKey(type, code);
            boolean emptyDelete = code == 36 && this.keyState.getComposeSize() == 0 && !AppState.stateFlags[9];
            if (AppState.keyboardMode == 1 && type == 0 && AppState.settings.isFlagSet(1815)
                    && (code > 31 && code < 48 || code > 57 && code < 65 || code > 90 && code < 97 || code > 122)
                    && AppState.imeListener != null) {
                AppState.imeListener.record(String.valueOf((char) code), this.inputState.kind);
            }
            if (AppState.settings.isFlagSet(1815) && AppState.keyboardMode == 1 && this.keyInput.mode != 2) {
                int keyboardId = this.inputState.kind;
                if (keyboardId > 0 && keyboardId <= 14) {
                    SettingsStore config = AppState.settings;
                    keyboardId += 1656;
                    config.incrementByteCapped(keyboardId - 1);
                }
            }
            if ((type != 983040 || code != 36) && type != 917504) {
                this.keyState.flushEnglishWord();
            }
            switch (type) {
                case 65536:
                    String keyText = this.keyInput.text;
                    resetInput();
                    if (AppState.keyboardMode == 1 && AppState.settings.isFlagSet(1815) && AppState.imeListener != null) {
                        AppState.imeListener.record(keyText, this.inputState.kind);
                    }
                    commitText(keyText);
                    break;
                case 131072: {
                    String link = this.keyInput.text;
                    if (link != null) {
                        resetInput();
                        ImeLauncher.launchActivity(this.imeService, (byte) 30, link.substring(2));
                        this.editorState.setKeymap((byte) 52);
                        this.inputState.needRelayout = true;
                    }
                    break;
                }
                case 458752:
                    if (this.subList != null) {
                        AppState.sendByteEvent((byte) 9, (byte) 1, (byte) AppState.listIndex);
                    }
                    if (AppState.settings.isFlagSet(1815) && AppState.listIndex == this.keyState.candidateCount
                            && AppState.listIndex > 0 && this.keyState.candidates[AppState.listIndex - 1].charAt(0) == '英') {
                        AppState.settings.incrementShort(1714);
                    }
                    inputKey(null);
                    break;
                case 524288:
                case 917504: {
                    boolean listShown = this.editorState.symListShown || this.editorState.symbolMode;
                    if (this.keyInput.closeAfter) {
                        this.keyState.pendingWord = null;
                        handleAction(4);
                    }
                    if (AppState.candidateString.value == null && AppState.candidateString.index != -14) {
                        break;
                    }
                    if (listShown) {
                        String value = AppState.candidateString.value;
                        boolean isEmoji;
                        if (AppState.candidateString.isEmoji()) {
                            if (AppState.editorKind != 2) {
                                AppState.candidateString.value = AppState.emojiTable.getEmoji(AppState.candidateString.emojiIndex);
                            }
                            isEmoji = true;
                        } else {
                            isEmoji = false;
                        }
                        commitPaired(AppState.candidateString.value);
                        if (isEmoji && AppState.listIndex == 3) {
                            AppState.settings.setByte(1881, 3);
                        } else if (AppState.listIndex == 4) {
                            AppState.settings.setByte(1881, 4);
                        }
                        AppState.wordHistory.recordWord(value);
                        AppState.candidateString.value = null;
                        break;
                    }
                    commitCandidate(AppState.candidateString);
                    break;
                }
                case 589824: {
                    String value;
                    if (this.subList.state == 3) {
                        value = AppState.candidateString.value;
                        if (this.keyState.encaseFlags[0] == 1) {
                            value = value.toUpperCase();
                        }
                        if (AppState.stateFlags[1]) {
                            releaseShift();
                        }
                        this.keyState.commitText(value, value.length());
                        this.upperCommit = true;
                    } else {
                        value = null;
                    }
                    AppState.sendByteEvent((byte) 9, (byte) 1, (byte) (this.subList.getSelectedIndex() + 1));
                    if (this.keyState.getCurrentChar() == null) {
                        this.keyState.setEnglishWord(this.keyState.getComposingText(false), false);
                        this.keyState.flushEnglishWord();
                        String text = this.keyState.getComposingText(false);
                        commitText(text);
                        appendSpace(text, false);
                        AppState.sendStringEvent((byte) 19, text);
                        resetInput();
                        break;
                    }
                    AppState.sendStringEvent((byte) 17, value);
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
                            if (AppState.stateFlags[4]) {
                                if (this.keyState.candidateTotal > 0) {
                                    if (this.editorState.moreCandShown) {
                                        AppState.candidateString.copy(this.imeService.moreCandView.getCurrentKeyMap().getPressedItem());
                                    } else {
                                        this.imeService.candidateView.copyFirstWord();
                                    }
                                    int[] match;
                                    synchronized (AppState.imeEngine) {
                                        match = AppState.imeEngine.PlMatchInfo(0);
                                    }
                                    if (this.editorState.mode == 35 && AppState.wubiVariant) {
                                        match[1] = this.keyState.codeLength;
                                    }
                                    if (this.keyState.isAtEnd(match[1])) {
                                        if (this.subList != null) {
                                            label = this.subList.getSelectedTag();
                                            index = this.subList.getSelectedIndex();
                                            this.subList.reset();
                                        } else {
                                            index = 0;
                                            label = null;
                                        }
                                        if (AppState.keyboardMode == 1 && AppState.settings.isFlagSet(1815)
                                                && AppState.imeListener != null) {
                                            AppState.imeListener.record(AppState.candidateString.value, this.inputState.kind);
                                        }
                                        commitCandidate(AppState.candidateString);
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
                                label = this.subList.getSelectedTag();
                                index = this.subList.getSelectedIndex();
                                if (this.pendingState <= 0 && !AppState.candidateShown) {
                                    this.subList.commitPendingIndex();
                                    this.subList.clearPendingIndex();
                                    break;
                                }
                                this.subList.reset();
                                break;
                            }
                            index = 0;
                            break;
                        case 3:
                            if (this.keyState.candidateTotal > 0) {
                                if (this.editorState.moreCandShown) {
                                    AppState.candidateString.copy(this.imeService.moreCandView.getCurrentKeyMap().getPressedItem());
                                } else {
                                    this.imeService.candidateView.copyFirstWord();
                                }
                            }
                            if (this.subList != null) {
                                label = this.subList.getSelectedTag();
                                index = this.subList.getSelectedIndex();
                                this.subList.reset();
                            } else {
                                index = 0;
                            }
                            if (this.keyState.candidateTotal > 0) {
                                commitCandidate(AppState.candidateString);
                            }
                            AppState.queryHandWriting();
                            if (AppState.stateFlags[39] && this.imeService.softKeyboard.composeEngine != null) {
                                this.imeService.softKeyboard.composeEngine.commitComposing();
                            }
                            break;
                        default:
                            if (this.subList != null) {
                                label = this.subList.getSelectedTag();
                                index = this.subList.getSelectedIndex();
                                this.subList.reset();
                                break;
                            }
                            index = 0;
                            break;
                    }
                    if (this.keyState.candidateTotal > 0) {
                        resetInput();
                    }
                    if (label != null) {
                        index++;
                        AppState.sendByteEvent((byte) 9, (byte) 1, (byte) index);
                        if (label.startsWith("Z+")) {
                            resetInput();
                            ImeLauncher.launchActivity(this.imeService, (byte) 30, label.substring(2));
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
                        byte emoji = AppState.emojiTable.indexOf(label);
                        commitPaired(emoji > -1 ? AppState.emojiTable.getEmoji(emoji) : label);
                    }
                    break;
                }
                case 720896:
                    if (this.keyInput.code >= 720945 && this.keyInput.code <= 720950) {
                        AppState.sendByteEvent((byte) 8, (byte) 1, (byte) (this.keyInput.code - 720945 + 240));
                    }
                    inputKey(this.keyInput);
                    break;
                case 786432: {
                    AppState.stateFlags[9] = false;
                    if (this.editorState.mode == 37) {
                        this.imeService.softKeyboard.keyMap.activeKey = 0;
                        AppState.stateFlags[8] = false;
                    }
                    this.editorState.inputKind = 3;
                    this.needsFlush = true;
                    if (this.editorState.mode != 36 && this.editorState.mode != 37) {
                        this.keyState.setCandidates(null);
                    } else {
                        this.keyState.setCandidates(AppState.hwFilter);
                    }
                    this.keyState.candidateTotal = AppState.candidates != null ? AppState.candidates.length : 0;
                    AppState.candidateType = 4;
                    AppState.hasComposing = true;
                    AppState.composingText = "";
                    int first;
                    for (first = 0; this.keyState.isHeartSymbol(first); first++) {
                    }
                    if (AppState.candidates != null && AppState.candidates.length > first
                            && AppState.candidates[first] != null) {
                        AppState.composingText = AppState.candidates[first].value;
                        if (AppState.emojiTable != null) {
                            byte emoji = AppState.emojiTable.indexOf(AppState.composingText);
                            if (emoji > -1) {
                                AppState.composingText = AppState.emojiTable.getEmoji(emoji);
                            }
                        }
                    }
                    if (this.imeService.softKeyboard.composeEngine != null && !AppState.stateFlags[38] && AppState.composingText.length() > 1) {
                        if (this.editorState.mode == 36) {
                            this.imeService.softKeyboard.composeEngine.show(this.imeService.softKeyboard.composeView);
                        } else if (this.editorState.mode == 37) {
                            this.imeService.softKeyboard.composeEngine.show(this.imeService.softKeyboard.handWritingView);
                        }
                    }
                    showCandidates();
                    break;
                }
                case 983040:
                    AppState.sendByteEvent((byte) 8, (byte) 1, (byte) (code + 128));
                    if (!this.editorState.symbolMode || code != 1) {
                        actionCode = code;
                    }
                    handleAction(actionCode);
                    code = actionCode;
                    break;
                default:
                    if (handleInputKey(this.keyInput)) {
                        if (AppState.keyboardMode == 1 && this.editorState.inputType == 48) {
                            handleAction(4);
                        }
                        break;
                    }
                    commitChar(this.keyInput.code);
                    this.commitFlag = false;
                    break;
            }
            if (AppState.deleteState != 2 && this.commitFlag && emptyDelete) {
                AppState.deleteState = 1;
            }
            if (this.needsFlush && !this.commitFlag) {
                this.keyState.clearEnglishCount();
                this.needsFlush = false;
            }
            showKeyTip((byte) 1, type, code);
            this.keyInput.reset();
        }
    }

    public void updateStatusIcon() {
        if (AppState.keyboardMode != 1) {
            int icon;
            switch (this.editorState.mode) {
                case 17:
                    if (this.editorState.enLayout == 1) {
                        icon = R.drawable.imea1;
                    } else {
                        icon = R.drawable.imes1;
                    }
                    if (AppState.stateFlags[1]) {
                        icon++;
                        break;
                    }
                    if (AppState.stateFlags[2]) {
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
                    if (AppState.wubiVariant) {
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
        this.editorState.refresh(this);
        if (AppState.keyboardMode == 1) {
            this.inputState.needRelayout = true;
            this.imeService.startRunner(0);
        }
    }

    private void deleteHwChar() {
        if (AppState.hasComposing) {
            String str = "";
            if (AppState.composingText != null) {
                int length = AppState.composingText.length();
                if (length > 1) {
                    str = AppState.composingText.substring(0, length - 1);
                }
            }
            if (AppState.settings.isFlagSet(1822) && AppState.handWritingRecorder != null) {
                AppState.handWritingRecorder.appendError();
            }
            this.inputConnection.setComposingText(str, 1);
            endHandwriting(true);
        }
    }

    public void handleBack() {
        boolean dismissed = false;
        if (AppState.keymapPopup != null && AppState.keymapPopup.isShowing()) {
            dismissed = true;
            AppState.keymapPopup.dismiss();
        }
        if (!dismissed && !showUpdateNotice()) {
            if (AppState.stateFlags[4] || AppState.candidateShown) {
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
                this.imeService.moreCandView.lastTapTime = (int) (System.currentTimeMillis() & 0xffffffL);
            } else {
                this.imeService.softKeyboard.post(this.queryHandler);
            }
        }
    }

    private boolean isHintEnabled() {
        boolean enabled = true;
        if (AppState.hintAll <= 0) {
            if (this.keyDown.mode != 6 && this.keyDown.mode != 5 && this.keyDown.mode != 7) {
                if (this.keyDown.mode == 0 && AppState.hintTypes[0] == 0) {
                    enabled = false;
                } else if (this.keyDown.mode == 4 && AppState.hintTypes[4] == 0) {
                    enabled = false;
                } else if (this.keyDown.mode == 3 && AppState.hintTypes[3] == 0) {
                    enabled = false;
                } else if (this.keyDown.mode == 2 && AppState.hintTypes[2] == 0) {
                    enabled = false;
                } else if (this.keyDown.mode == 1 && AppState.hintTypes[1] == 0) {
                    enabled = false;
                }
            } else {
                enabled = false;
            }
        }
        return enabled;
    }

    public void showCandPopup() {
        if (!AppState.keymapPopup.isShowing()) {
            AppState.keymapPopup.setPopupHandler((byte) 3);
            Rect leftRect;
            Rect rightRect;
            if (this.imeService.candidateView.candViewShown && this.imeService.candidateView.candler != null) {
                leftRect = this.imeService.candidateView.candler.getLockRect();
                rightRect = this.imeService.candidateView.candler.getExitRect();
            } else {
                rightRect = null;
                leftRect = null;
            }
            ((KeymapPopupPainter) AppState.keymapPopup.handler).setAnchors(leftRect, rightRect);
            AppState.keymapPopup.show(this.imeService.softKeyboard);
        }
    }

    public void finishComposing() {
        if (AppState.stateFlags[39] && this.imeService != null && this.imeService.softKeyboard != null && this.imeService.softKeyboard.composeEngine != null) {
            this.imeService.softKeyboard.composeEngine.commitComposing();
        } else if (this.inputConnection != null) {
            this.inputConnection.finishComposingText();
        }
    }

    public void showCandidates() {
        this.keyState.buildFunctionKeys();
        AppState.stateFlags[4] = this.keyState.getCurrentChar() != null;
        if (!AppState.stateFlags[4]) {
            AppState.stateFlags[4] = this.keyState.getComposingText(false).length() > 0;
        }
        if (AppState.stateFlags[4]) {
            String selectedLabel = this.editorState.mode == 33 && AppState.listIndex > 0 && this.subList != null ? this.subList.getSelectedLabel() : null;
            AppState.stateFlags[11] = this.keyState.tryCommitComposing(selectedLabel, false);
            AppState.stateFlags[10] = !AppState.stateFlags[11];
            this.keyState.needsRefresh = true;
            this.keyState.composingText = this.composedText;
            AppState.candidateShown = true;
        } else {
            AppState.stateFlags[10] = false;
            AppState.stateFlags[11] = AppState.stateFlags[39];
            this.keyState.composingText = null;
            AppState.candidateShown = this.keyState.candidateTotal > 0 && this.keyState.inputMode != 6;
        }
        if (!AppState.candidateShown) {
            if (this.editorState.symbolMode) {
                AppState.candidateShown = true;
            } else if (this.editorState.handMode > 0) {
                AppState.candidateShown = AppState.hasComposing;
            }
        }
        AppState.candidateShown &= this.inputState.hasCandidateBar;
        switch (AppState.keyboardMode) {
            case 1:
                if (this.editorState.isListMode()) {
                    this.imeService.moreCandView.setListItems(this.keyState.candidates);
                } else {
                    this.imeService.softKeyboard.setListItems(this.keyState.candidates);
                }
                this.imeService.candidateView.setEditPos((byte) 2, true);
                break;
            case 2:
                if (this.editorState.symbolMode) {
                    this.imeService.candidateView.setListItems(this.keyState.candidates);
                    this.imeService.candidateView.setEditPos((byte) 2, true);
                    break;
                }
                if (AppState.keyboardType == 1) { // candidate style: a 12-key keypad keeps its keys on the composition (hardkeys2)
                    this.imeService.candidateView.setListItems(this.keyState.candidates);
                    if (this.subList != null) {
                        this.subList.setSelectedIndex(AppState.listIndex - 1);
                    }
                    if (AppState.stateFlags[4]) {
                        if (!this.keyState.hasCandidates() && !AppState.candidateShown) {
                            this.imeService.candidateView.setEditPos((byte) 0, true);
                            break;
                        }
                        if (CandidateView.editPos == 1) {
                            this.imeService.candidateView.setEditPos((byte) 1, true);
                            break;
                        }
                        this.imeService.candidateView.setEditPos((byte) 3, true);
                        break;
                    }
                    if (AppState.candidateShown) {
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
        if (!AppState.stateFlags[4] && !AppState.candidateShown) {
            this.imeService.changeCandState(false);
        } else {
            this.imeService.changeCandState(true);
            if (this.editorState.inputKind == 3) {
                if (AppState.hasComposing) {
                    setComposing(AppState.composingText);
                }
            } else if (AppState.stateFlags[4]) {
                if (this.inputState.floatingBar) {
                    if (this.keyInput.code != 983044 && (this.inputState.redrawFlags == 0 || (this.inputState.redrawFlags & 2) != 0)) {
                        showInputBar();
                    }
                } else {
                    setComposing(this.keyState.getComposingText(false));
                }
            }
        }
        if (AppState.candidateShown && this.editorState.inputType != 48 && !this.editorState.isListMode()) {
            this.imeService.candidateView.setStrings();
        } else if (this.editorState.multiTap && this.keyIndex > 0 && this.keyDown.keyIndex == 0) {
            this.cycleIndex = (byte) this.cycleCount;
            this.imeService.softKeyboard.reclick();
        }
    }

    public int getBarOffset() {
        return AppState.keyboardMode == 2 ? AppState.topMargin
                : AppState.candViewHeight + AppState.topMargin;
    }

    public void showInputBar() {
        if (AppState.keyboardMode != 1 || AppState.candViewHeight > 0) {
            this.inputBarView.updateHeight();
            View view;
            if (AppState.keyboardMode == 2) {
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
            if (this.keyState.composing && !this.popupWindow.isTouchable()) {
                this.popupWindow.setTouchable(true);
            }
            this.popupWindow.update(view, AppState.barLeft, -(AppState.barHeight + getBarOffset()), AppState.barWidth,
                    AppState.barHeight);
        }
    }

    public void endHandwriting(boolean reset) {
        if (AppState.hasComposing) {
            AppState.hasComposing = false;
            finishComposing();
            resetInput();
            AppState.queryHandWriting();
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
                commit = this.keyState.getComposeSize() > 0 || this.editorState.inputKind == 3 && (AppState.hasComposing || AppState.candidateShown);
            }
        }
        return commit;
    }

    private boolean showUpdateNotice() {
        if (ImeSettings.autoUp && AppState.notiManager != null && !AppState.skipNotice) {
            NotiItem notice = AppState.notiManager.getPinned(16);
            if (notice != null && !notice.dismissed && (AppState.settings.getShort(1883) == 0 || AppState.networkType == 3)) {
                notice.dismissed = true;
                AppState.notiManager.saveRecords();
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
        if (!AppState.stateFlags[9]) {
            this.keyState.deleteEnglishChar();
        }
        this.shiftHeld = false;
        AppState.settings.incrementByteCapped(1910);
        if (!handleEditKey(36)) {
            if (AppState.settings.isFlagSet(1813) && ImeService.bgWorker != null) {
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
        return AppState.stateFlags[45] && this.keyState.composing && this.inputBarView != null && this.popupWindow != null && this.popupWindow.isShowing();
    }

    public boolean isTipEnabled(byte tip) {
        boolean enabled = true;
        if (AppState.keyboardMode == 1 && ImeSettings.showHint && ThemeRenderer.skinMode == 0) {
            if ((AppState.settings.getByte(2110) & 1 << tip) >> tip == 1) {
                enabled = false;
            }
        } else {
            enabled = false;
        }
        return enabled;
    }

    private boolean toggleAssociation(String str, boolean query) {
        if (AppState.keyboardMode == 1) {
            this.imeService.softKeyboard.resetSubList();
        }
        if (AppState.stateFlags[4] && str != null) {
            commitText(str);
        }
        switch (this.editorState != null && this.editorState.inputKind == 3 ? ImeSettings.handWritingLian : ImeSettings.wordAssCo) {
            case 1:
                AppState.stateFlags[9] = !AppState.stateFlags[9];
                break;
            case 2:
                AppState.stateFlags[9] = true;
                break;
            default:
                break;
        }
        return AppState.stateFlags[9];
    }

    private void startAssociation(String str, int index, boolean query, int[] match) {
        boolean assoc = toggleAssociation(str, query);
        if (!AppState.assocFlag && !assoc && this.keyState.candidateTotal <= 0) {
            resetInput();
        } else {
            cancelQuery(true);
            this.composedText = null;
            this.keyState.reset();
            if (this.editorState.mode != 36 && this.editorState.mode != 37) {
                this.keyState.setCandidates(null);
            } else {
                this.keyState.setCandidates(AppState.hwFilter);
            }
            this.keyState.inputMode = 1;
            showAssociation(assoc, str, index, match);
        }
    }

    private void appendSpace(String str, boolean single) {
        if (str != null) {
            boolean needSpace = !(single && str.length() <= 1);
            if (ImeSettings.addSpace && needSpace && !AppState.stateFlags[46] && !AppState.stateFlags[28]
                    && !AppState.stateFlags[40]) {
                commitText(" ");
            }
        }
    }

    private void commitChar(int code) {
        boolean reset;
        switch (this.editorState.inputKind) {
            case 3:
                if (!AppState.stateFlags[9] && this.keyState.candidateTotal > 0) {
                    if (this.editorState.moreCandShown) {
                        AppState.candidateString.copy(this.imeService.moreCandView.getCurrentKeyMap().getPressedItem());
                    } else {
                        this.imeService.candidateView.copyFirstWord();
                    }
                    commitCandidate(AppState.candidateString);
                    this.keyState.finishComposition();
                }
                AppState.queryHandWriting();
                reset = true;
                break;
            default:
                if (AppState.stateFlags[4]) {
                    if (this.keyState.candidateTotal > 0) {
                        int length;
                        if (this.editorState.inputType == 16) {
                            length = this.keyState.codeLength;
                        } else {
                            synchronized (AppState.imeEngine) {
                                length = AppState.imeEngine.PlMatchInfo(0)[1];
                            }
                            if (this.editorState.mode == 35 && AppState.wubiVariant) {
                                length = this.keyState.codeLength;
                            }
                        }
                        if (this.keyState.isAtEnd(length)) {
                            this.imeService.candidateView.submit(0);
                            reset = true;
                            break;
                        }
                    }
                    return;
                }
                reset = AppState.hasComposing || AppState.candidateShown || this.keyState.candidateTotal > 0;
                break;
        }
        if (reset) {
            resetInput();
        }
        String str = String.valueOf((char) code);
        if (AppState.keyboardMode == 2 && this.editorState.inputType == 32) {
            commitPaired(ResourceCache.stripKnownPrefix(str));
        } else {
            commitText(str);
        }
    }

    public void lockHintCell(int cell) {
        this.hintView.lockonCell(cell);
    }

    public byte getChatMode() {
        boolean chatting;
        if (AppState.packageName != null && !AppState.packageName.equals("com.tencent.mm")) {
            chatting = false;
        } else if (this.imeService.inputType != 180289) {
            chatting = false;
        } else if (!AppState.stateFlags[46] && !AppState.stateFlags[28] && !AppState.stateFlags[40]
                && !AppState.stateFlags[21] && !AppState.stateFlags[23] && !AppState.stateFlags[17]) {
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
            if (this.imeService.softKeyboard != null && this.imeService.softKeyboard.handWritingView != null) {
                this.imeService.softKeyboard.handWritingView.getEventHandler().reset(false);
            }
            if (AppState.handWriting != null) {
                if (AppState.settings.isFlagSet(1822) && AppState.handWritingRecorder != null && index >= 0) {
                    AppState.handWritingRecorder.append(index);
                }
                match = AppState.handWriting.HWQueryCommit(index);
                if (match == null || match.length < 2 || AppState.handWriting.HWCount() > 0) {
                    apply = false;
                }
            }
        } else if (AppState.imeEngine != null) {
            synchronized (AppState.imeEngine) {
                match = AppState.imeEngine.PlMatchInfo(index);
            }
        }
        if (apply) {
            this.keyState.setEnglishPrefix(match, handwriting);
        }
        return match;
    }

    public void reset() {
        this.keyIndex = 0;
        this.cycleIndex = 0;
        this.statusIcon = 0;
    }
    /** Shows the keymap popup with the given handler type (1 guide, 4 mode menu, ...). */
    public void showPanel(int type) {
        AppState.keymapPopup.setPopupHandler((byte) type);
        if (AppState.keyboardMode == 2) {
            AppState.keymapPopup.show(this.imeService.candidateView);
        } else {
            AppState.keymapPopup.show(this.imeService.softKeyboard);
        }
    }

    // Members used by ImeService, MetaKeyHandler and HandWritingView.
    /** ImeService: while set, a selection change clears the composing tracker (dxPanel); cleared when input starts. */
    public boolean composingLocked;

    /** MetaKeyHandler, direct shift: the Shift key goes to the editor as it is, so shift-select ends here. */
    public void onShiftKey(int keyCode) {
        this.shiftHeld = false;
    }

    /** HandWritingView: height of the full-screen writing area, the screen above the keyboard and candidate bar. */
    public int getFloatHeight() {
        return AppState.screenHeight - AppState.keyboardHeight - AppState.candAreaHeight;
    }

    /**
     * SoftKeyboardView: the keyboard has been drawn once after a theme change (AppState.needsRedraw),
     * so the old theme's ornament goes and the candidate bar is redrawn with the new skin.
     */
    public void flushDraw() {
        AppState.needsRedraw = false;
        dismissThemeOrn();
        if (this.imeService.candidateView != null) {
            this.imeService.candidateView.invalidate();
        }
    }
}
