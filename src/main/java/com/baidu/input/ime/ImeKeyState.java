package com.baidu.input.ime;

import com.baidu.input.pub.AppState;

/**
 * The keyboard state of the input method: the input mode and what follows from it. A mode keeps
 * its language type in the high nibble (16 English, 32 Chinese, 48 numbers and symbols): 17
 * English, 33 pinyin, 34 stroke, 35 wubi, 36 and 37 handwriting, 49 numbers, 51 symbols, 52 the
 * symbol list. Shift lives in AppState.stateFlags[1] (once) and [2] (locked).
 */
public final class ImeKeyState {
    public byte mode = 33;
    /** mode & 0xf0 */
    public byte inputType = 32;
    /** 1 code keys (pinyin, wubi), 2 strokes, 3 handwriting */
    public byte inputKind = 1;
    /** key layout: 1 full keyboard, 2 nine keys; the hardware keyboard type in hardware mode */
    public byte inputMode = 1;
    /** 1 when English predicts words */
    public byte enLayout;
    /** the Chinese mode taken when leaving English */
    public byte defaultMode = 33;
    /** the mode to return to from a number or symbol keymap */
    public byte prevMode = 33;
    /** the keymap to load */
    public byte keymapType = 33;
    /** 0 no handwriting, 1 half-screen, 3 full-screen handwriting */
    public byte handMode;
    /** how typed keys are handled: 1 codes, 2 letters, 3 predicted English, 4 direct */
    public byte keyHandling = 1;
    public boolean editable;
    /** a symbol list is open over the candidates (keyboard mode 2) */
    public boolean symbolMode;
    public boolean editMode;
    public boolean openListEditor;
    public boolean moreCandShown;
    public boolean symListShown;
    /** English on the nine keys without prediction: letters cycle on one key */
    public boolean multiTap;
    public boolean hideByUser;
    public boolean hasSnapshot;
    private byte loadedKeymap = -1;

    public static byte modeForKey(int row, boolean off) {
        switch (row) {
            case 1:
                return 17;
            case 2:
                return (byte) (off ? 36 : 37);
            case 3:
                return 34;
            case 4:
                return 35;
            default:
                return 33;
        }
    }

    public void setMode(byte newMode) {
        this.mode = newMode;
        applyMode();
    }

    /** Shows a number or symbol keymap, remembering the mode to return to. */
    public void setKeymap(byte keymap) {
        if (this.inputType != 48) {
            this.prevMode = this.mode;
        }
        setMode(keymap);
    }

    /** Switches to English with shift 0 (off), 1 (once) or 2 (locked). */
    public void setShift(byte shift) {
        AppState.stateFlags[1] = shift == 1;
        AppState.stateFlags[2] = shift == 2;
        if (this.inputType != 16) {
            setMode((byte) 17);
        } else {
            applyMode();
        }
    }

    /** Works out the type, kind, keymap and key handling of the current mode and layout. */
    public void applyMode() {
        this.inputType = (byte) (this.mode & 0xf0);
        this.handMode = 0;
        this.multiTap = false;
        switch (this.inputType) {
            case 16:
                this.inputKind = (byte) (this.enLayout == 1 ? 1 : 0); // predictions: typed input, as processKey sets it
                if (this.enLayout == 1) {
                    this.keyHandling = 3;
                } else if (this.inputMode == 2) {
                    this.keyHandling = 4;
                    this.multiTap = AppState.keyboardMode == 1;
                } else {
                    this.keyHandling = 2;
                }
                break;
            case 32:
                if (this.mode == 36 || this.mode == 37) {
                    this.inputKind = 3;
                    this.handMode = (byte) (this.mode == 36 ? 1 : 3);
                    this.keyHandling = 0;
                } else {
                    this.inputKind = (byte) (this.mode == 34 ? 2 : 1);
                    this.keyHandling = 1;
                }
                break;
            default:
                this.inputKind = 0;
                this.keyHandling = 4;
                break;
        }
        this.keymapType = this.mode;
    }

    /**
     * The soft keymap (SoftKeyboardView.keyMaps index, skin keyboard bdsktNames[index]) of the
     * current mode: 1/2 pinyin full/nine keys, 3 stroke, 4/5 English full/nine keys, 6 handwriting,
     * 7 numbers, 8 symbols, 9 symbol list, 10 wubi. fullKeys ignores the nine-key layout.
     */
    public byte resolveMapType(boolean fullKeys) {
        boolean nine = this.inputMode == 2 && !fullKeys;
        switch (this.mode) {
            case 17:
                return (byte) (nine ? 5 : 4);
            case 34:
                return 3;
            case 35:
                return 10;
            case 36:
            case 37:
                return 6;
            case 49:
                return 7;
            case 51:
                return 8;
            case 52:
                return 9;
            default:
                return (byte) (nine ? 2 : 1);
        }
    }

    /** A symbol list shows on the more-candidates page: the soft keyboard's twin of symbolMode. */
    public boolean isListMode() {
        return this.symListShown;
    }

    public boolean isPinyin() {
        return this.mode == 33;
    }

    public boolean canSwitchLayout() {
        return this.inputType == 16 || this.mode == 33 || this.mode == 36 || this.mode == 37;
    }

    public boolean canToggleEn() {
        return this.inputType == 32 && this.inputKind != 3;
    }

    public boolean hasComposing() {
        return AppState.composingText != null && AppState.composingText.length() > 0;
    }

    /** The handwriting recognition range: the dash range when dashes are on, else all (0). */
    public int getFilter() {
        return ImeSettings.hasDash ? ImeSettings.handWritingDashRange : 0;
    }

    /** Stores the language type, English layout and Chinese mode as the next default. */
    public void saveMode(byte savedMode) {
        if (AppState.settings == null || (savedMode & 0xf0) == 48) {
            return;
        }
        int base = AppState.keyboardMode == 2 ? 164 : AppState.isPortrait ? 160 : 156;
        AppState.settings.setByte(base, savedMode & 0xf0);
        AppState.settings.setByte(base + 1, this.enLayout);
        if ((savedMode & 0xf0) == 32) {
            this.defaultMode = savedMode;
            AppState.settings.setByte(base + 2, savedMode);
        }
    }

    /** Hands the shift state to the controller after a shift change. */
    public void refresh(InputHandler handler) {
        handler.shiftState = AppState.stateFlags[2] ? 2 : AppState.stateFlags[1] ? 1 : 0;
        applyMode();
    }

    /** Takes the controller's shift state back, e.g. after the keyboard was reset. */
    public void update(int shiftState) {
        if (this.inputType == 16) {
            AppState.stateFlags[1] = shiftState == 1;
            AppState.stateFlags[2] = shiftState == 2;
        }
        applyMode();
    }

    public boolean isSameKeymap() {
        return this.loadedKeymap == this.keymapType;
    }

    /** Records that the keymap of the current mode is loaded for the controller. */
    public void bind(InputHandler handler) {
        this.loadedKeymap = this.keymapType;
    }
}
