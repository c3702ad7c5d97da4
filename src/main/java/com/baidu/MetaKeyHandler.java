/*
 * Turns a hardware KeyEvent into a code in keyInfo for the IME, with sticky shift and alt.
 * handleKey first folds physically held modifiers into shiftState and altState, then asks keyMap
 * for a mapped value. Without a mapping, modifier keys cycle their state and return false, Enter
 * and space get fixed codes, and other keys use their Unicode character. One-shot modifiers are
 * cleared after use, and mode-dependent codes are normalized before keyInfo is filled. The return
 * value tells whether that final fill ran.
 */
package com.baidu;

import android.view.KeyEvent;

import com.baidu.input.ime.ImeKeyState;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;

public final class MetaKeyHandler extends BaseKeyHandler
{
    public MetaKeyHandler(ImeService is)
    {
        super(is);
    }

    /**
     * Keeps the editor's own meta state in line by clearing its shift bits too, when a connection
     * exists.
     */
    private final void clearShiftMeta()
    {
        shiftState = 0;
        
        if (null != ime.inputConnection)
            ime.inputConnection.clearMetaKeyStates(KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON
                | KeyEvent.META_SHIFT_RIGHT_ON);
    }

    private final void clearAltMeta()
    {
        altState = 0;
        
        if (null != ime.inputConnection)
            ime.inputConnection.clearMetaKeyStates(KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON
                | KeyEvent.META_ALT_RIGHT_ON);
    }

    @Override
    protected final boolean onKeyInit(KeyEvent keyevent)
    {
        // Built once, on the first key; altCode is that key's character under META_ALT_ON.
        if (keyLayout == null)
        {
            keyLayout = new KeyLayout();
            keyLayout.altCode = keyevent.getUnicodeChar(2);
        }

        return false;
    }

    @Override
    protected final boolean handleKey(int keyCode, KeyEvent event)
    {
        boolean isEditing = false;

        boolean isOpt = false;
        // Holding Alt or Sym with another key forces altState to 3; otherwise a latched altState
        // above 0 counts as alt. States are 0 off, 1 one-shot (cleared after the next key), 2
        // latched, and 3 set from a held modifier.
        if (keyCode != KeyEvent.KEYCODE_SYM && keyCode != KeyEvent.KEYCODE_ALT_LEFT
            && keyCode != KeyEvent.KEYCODE_ALT_RIGHT)
        {
            if (event.isAltPressed() || event.isSymPressed())
            {
                altState = 3;
                isOpt = true;
            }
            else
            {
                isOpt = altState > 0;
            }
        }

        boolean isShift = false;
        if (keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT && keyCode != KeyEvent.KEYCODE_SHIFT_LEFT)
        {
            if (event.isShiftPressed())
            {
                shiftState = 3;
                isShift = true;
            }
            else
            {
                isShift = shiftState > 0;
            }
        }

        int metaKeyValue = 0;
        if (inputState.mode == 49)
        {
        }
        if (keyMap.isReady())
        {
            metaKeyValue = keyMap.findValue(keyCode, shiftState, altState);
            // keyMap's 983041 is treated as no mapping.
            if (metaKeyValue == 983041)
            {
                metaKeyValue = 0;
            }
        }
        if (metaKeyValue == 0)
        {
            keyInfo.reset();
        }

        boolean isAlphabetPress = false;
        int mappedCode = 0;
        int keyCodeValue = 0;

        if (metaKeyValue != 0)
        {
            isEditing = true;
            // One-shot modifiers are consumed by the mapped key.
            if (altState == 1)
                clearAltMeta();

            if (shiftState == 1)
                clearShiftMeta();

            // In mode 34 the mapped code is kept for keyInfo.altCode, and 39 becomes the key value
            // when stateFlags[4] is off. In other modes, a mapping equal to the plain character is
            // dropped so the key takes the ordinary character path.
            if (inputState.mode == 34)
            {
                mappedCode = keyMap.getMappedCode(metaKeyValue);

                if (!AppState.stateFlags[4] 
                    && mappedCode == 39)
                    metaKeyValue = 39;
            }
            else
            {
                int c = event.getUnicodeChar(0);
                if (c == metaKeyValue)
                {
                    metaKeyValue = 0;
                }
            }
        }

        if (metaKeyValue == 0)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_SYM:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    // Alt or Sym presses move altState from 0 to 1 to 2, and the next press clears
                    // it; state 3 is cleared too.
                    if (altState < 2)
                    {
                        altState++;
                    }
                    else
                    {
                        clearAltMeta();
                    }
                    
                    return false;

                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    boolean capOn;
                    
                    // With directShift the service handles shift itself and shiftState stays 0.
                    if (AppState.directShift)
                    {
                        clearShiftMeta();
                        ime.onShiftKey(keyCode);
                        
                        return false;
                    }

                    // capOn is taken before the change, so it is false only when shiftState was 3.
                    // Presses then move shift from 0 to 1 to 2 and then clear it.
                    capOn = shiftState != 3;

                    if (shiftState < 2)
                    {
                        shiftState++;
                    }
                    else
                    {
                        clearShiftMeta();
                    }

                    boolean fiveWay = AppState.stateFlags[4];
                    // Every branch here returns false, so a shift key never reaches the cases
                    // below. For type 16 with stateFlags[4] set, the shift display refreshes and
                    // candidates are cleared only when capOn. For type 32 with both set, shift is
                    // dropped, 983066 is recorded and AppState.pushConfig gets the negation of
                    // stateFlags[5].
                    switch (inputState.inputType)
                    {
                        default:
                            return false;
                            
                        case 16:
                            if (fiveWay)
                            {
                                if (capOn)
                                {
                                    updateShiftState();
                                    composer.setCandidates(null);
                                    ime.update();
                                }
                            }
                            else
                            {
                                updateShiftState();
                            }
                            
                            return false;
                            
                        case 32:
                            if (fiveWay && capOn)
                            {
                                clearShiftMeta();
                                keyInfo.code = 983066;
                                AppState.pushConfig(!AppState.stateFlags[5], inputState.isPinyin());
                                ime.update();
                            }
                            
                            return false;
                    }

                case KeyEvent.KEYCODE_DEL:
                    isEditing = true;
                    keyCodeValue = metaKeyValue;
                    break;

                case KeyEvent.KEYCODE_ENTER:
                    isEditing = true;
                    keyCodeValue = 983079;
                    break;

                default:
                    // Meta state 1 is META_SHIFT_ON and 2 is META_ALT_ON, so shift wins when both
                    // apply.
                    if (isShift)
                        keyCodeValue = event.getUnicodeChar(1);
                    else if (isOpt)
                        keyCodeValue = event.getUnicodeChar(2);
                    else
                        keyCodeValue = event.getUnicodeChar();

                    if (keyCodeValue != 0)
                    {
                        isEditing = true;

                    	switch (keyCodeValue)
                    	{
                    	case ' ':
                    		keyCodeValue = 983078;
                    		break;

                    	case 61185:
                    		keyCodeValue = 983081;
                    		break;

                    	default:
                            // Uppercase letters fold to lowercase and set isAlphabetPress, later
                            // stored as keyInfo.metaState 1. A non-letter typed under one-shot
                            // shift with nothing composed drops the shift.
                            if (keyCodeValue >= 'A' && keyCodeValue <= 'Z')
                            {
                                keyCodeValue += 32;
                                isAlphabetPress = true;
                            }
                            else if (!(keyCodeValue >= 'a' && keyCodeValue <= 'z'))
                            {
                                if (shiftState == 1 && composer.getComposeSize() == 0)
                                {
                                    clearShiftMeta();
                                    updateShiftState();
                                }
                            }

                            // For input type 16 with a nonzero enLayout, a shiftState of 3
                            // refreshes the display when nothing is composed, or drops to latched
                            // (2) when capsMode is 1. With enLayout 0, one-shot shift is cleared
                            // and the display refreshed whenever shiftState differs from capsMode.
                            if (inputState.inputType == 16)
                            {
                                if (inputState.enLayout != 0)
                                {
                                    if (shiftState == 3)
                                    {
                                        if (composer.getCurrentChar() == null)
                                        {
                                            updateShiftState();
                                        }
                                        else
                                        {
                                            if (AppState.capsMode == 1)
                                            {
                                            	shiftState = 2;
                                                updateShiftState();
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    if (shiftState == 1)
                                        clearShiftMeta();
                                    
                                    if (shiftState != AppState.capsMode)
                                        updateShiftState();
                                }
                            }
                    		break;
                    	}
                    }
                    else
                    {
                        keyCodeValue = metaKeyValue;
                    }
                    break;
            }
        }
        else
        {
            keyCodeValue = metaKeyValue;
        }

        // One-shot modifiers end after this key, whichever path produced it.
        if (altState == 1)
            clearAltMeta();

        if (shiftState == 1)
            clearShiftMeta();

        if (isEditing)
        {
            // 983065 and 983064 resolve by mode: 17 keeps 983065, 33 and 34 switch mode through
            // ImeKeyState.modeForKey and become 983158, and any other mode turns the key into 0.
            // 983055 and 983056 resolve to 983055 only for input type 16.
            if (keyCodeValue == 983065 
                || keyCodeValue == 983064)
            {
                if (inputState.mode == 17)
                {
                    keyCodeValue = 983065;
                }
                else if (inputState.mode == 33)
                {
                    inputState.setMode(ImeKeyState.modeForKey(4, false));
                    keyCodeValue = 983158;
                }
                else if (inputState.mode == 34)
                {
                    inputState.setMode(ImeKeyState.modeForKey(0, false));
                    keyCodeValue = 983158;
                }
                else
                {
                    keyCodeValue = 0;
                }
            }
            else if (keyCodeValue == 983055 
                || keyCodeValue == 983056)
            {
                if (inputState.inputType == 16)
                {
                    keyCodeValue = 983055;
                }
                else
                {
                    keyCodeValue = 983056;
                }
            }

            keyInfo.code = keyCodeValue;
            keyInfo.metaState = (byte) (isAlphabetPress ? 1 : 0);
            keyInfo.altCode = mappedCode;
            // In shuangpin mode 33 the composer also precomputes key codes for this key.
            if (ImeSettings.shuangpin && inputState.mode == 33)
            {
                keyInfo.mappedResult = composer.buildKeyCodes(false, null, keyInfo.code);
            }
            keyInfo.isLetterKey = false;
        }

        return isEditing;
    }
}
