/*
 * Turns the current key into keyInfo for the IME. The layout code is split into a modifier part
 * and a key code. A plain hardware letter key is passed on with repeatDelay, and other keys may be
 * remapped by modifier rules. keyIndex is always set to inputTarget and true is always returned.
 */
package com.baidu;

import android.view.KeyEvent;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;

//键盘事件处理
public final class KeyEventHandler extends BaseKeyHandler {

  public KeyEventHandler(ImeService ime) {
    super(ime);
  }

  @Override
  protected final boolean handleKey(int ki, KeyEvent ke) {
    int keyRes, keyCode, metaState;
    char[] temp;
    boolean hardKey;
    //获取修饰键参数值
    if (inputState.mode == 34) {
      keyRes = keyLayout.getCodeByType((byte)7);
    } else {
      keyRes = keyLayout.getCodeByType((byte)2);
    }
    // Bits 16-23 hold the modifier and the low 16 bits the code: 0x0F0001 gives metaState 983040
    // and keyCode 1.
    metaState = (keyRes & 0xff0000);
    keyCode = keyRes & 0xffff;
    if (metaState > 0) {
      // With a modifier, input type 48 and edit position 2 replace digit keys by the plain code of
      // type 0; '0' is replaced only in type 48 and only when zeroKeyMode is off.
      if (inputState.inputType == 48) {
        keyCode = keyLayout.getCodeByType((byte)0);
        if ((keyCode >= '1') && (keyCode <= '9')) {
          keyRes = keyCode;
        } else if ((keyCode == '0') && (!AppState.zeroKeyMode)) {
          keyRes = keyCode;
        }
        hardKey = false;
      } else if (CandidateView.editPos != 2) {
        hardKey = false;
      } else { // special editPos here
        keyCode = keyLayout.getCodeByType((byte)0);
        if ((keyCode>='1')&&(keyCode<='9')) {
          keyRes = keyCode;
        }
        hardKey = false;
      }
    } else if (keyCode == 0) {
      hardKey = false;
    } else if (CandidateView.editPos != 2) {
      // see if any letter/digit/punctation is available
      if (inputState.inputType == 48) {
        hardKey = false;
      } else {
        temp = keyLayout.collectCodes(true);
        // A letter key needs a nonzero collected code at slot 17 and a positive repeatDelay; &
        // evaluates both sides.
        hardKey = temp[17] > 0 & keyLayout.repeatDelay > 0;
      }
    } else { // special editPos here
      keyCode = keyLayout.getCodeByType((byte)0);
      if ((keyCode>='1')&&(keyCode<='9')) {
        keyRes = keyCode;
      }
      hardKey = false;
    }

    if (ImeSettings.shuangpin && inputState.mode == 33) {
      keyInfo.mappedResult = composer.buildKeyCodes(true, keyLayout, 0);
    }
    if (hardKey) {
      //should intercept the key event
      keyInfo.metaState = (AppState.stateFlags[1] || AppState.stateFlags[2]) ? (byte)1 : 0;
      keyInfo.isLetterKey = true;
      keyInfo.code = keyLayout.repeatDelay;
    } else {
      // Only the exact modifier 0x0F0000 is remapped; other modifier values keep keyRes.
      if (metaState == 983040) { // mod key has been depressed
        switch (keyCode) {
        case 1:
          if (AppState.stateFlags[4]) {
            switch (inputState.mode) {
            case 33:
              // With shuangpin and apostrophe interception, key 1 is passed on as a letter key and
              // handling stops here.
              if (ImeSettings.shuangpin && AppState.interceptApostrophe) {
                keyInfo.isLetterKey = true;
                keyInfo.code = keyLayout.repeatDelay;
                keyInfo.keyIndex = inputTarget;
                return true;
              }
              // Otherwise key 1 becomes an apostrophe (39), or in mode 35 '*' (42) or 'z' (122).
              keyRes = 39;
              break;
            case 35:
              keyRes = ((AppState.starKeyEnabled) ? 42 : 122);
              break;
            default:
              keyRes = 39;
              break;
            }
          }
          break;
        case 10:
        case 11:
        case 15:
        case 16:
          // Keys 10, 11, 15 and 16 map to 0x0F00xx codes chosen by input type; in type 32 with
          // state flag 4 the config is also pushed with flag 5 inverted.
          switch(inputState.inputType) {
          case 16:
            if (inputState.enLayout == 0)
              keyRes = 983046;
            else if (inputState.mode != 17)
              keyRes = ((AppState.stateFlags[2] && !AppState.stateFlags[4]) ?
                        983046 : 983051);
            else
              keyRes = 983050;
            break;
          case 32:
            if (AppState.stateFlags[4]) {
              keyRes = 983066;
              AppState.pushConfig(!AppState.stateFlags[5], inputState.isPinyin());
            } else {
              keyRes = 983056;
            }
            break;
          default:
            keyRes = 983055;
            break;
          }
          break;
        default:
          break;
        }
      }
      keyInfo.code = keyRes;
      keyInfo.isLetterKey = false;
    }
    keyInfo.keyIndex = inputTarget;
    return true;
  }

}
