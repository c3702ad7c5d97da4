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
    if (keyboard.inputMode == 34) {
      keyRes = keyConverter.convert((byte)7);
    } else {
      keyRes = keyConverter.convert((byte)2);
    }
    metaState = (keyRes & 0xff0000);
    keyCode = keyRes & 0xffff;
    if (metaState > 0) {
      if (keyboard.layout == 48) {
        keyCode = keyConverter.convert((byte)0);
        if ((keyCode >= '1') && (keyCode <= '9')) {
          keyRes = keyCode;
        } else if ((keyCode == '0') && (!AppState.zeroKeyMode)) {
          keyRes = keyCode;
        }
        hardKey = false;
      } else if (CandidateView.editPos != 2) {
        hardKey = false;
      } else { // special editPos here
        keyCode = keyConverter.convert((byte)0);
        if ((keyCode>='1')&&(keyCode<='9')) {
          keyRes = keyCode;
        }
        hardKey = false;
      }
    } else if (keyCode == 0) {
      hardKey = false;
    } else if (CandidateView.editPos != 2) {
      // see if any letter/digit/punctation is available
      if (keyboard.layout == 48) {
        keyRes = keyConverter.convert((byte)0);
        hardKey = false;
      } else {
        temp = keyConverter.getChars(true);
        hardKey = temp[17] > 0 & keyConverter.keyChar > 0;
      }
    } else { // special editPos here
      keyCode = keyConverter.convert((byte)0);
      if ((keyCode>='1')&&(keyCode<='9')) {
        keyRes = keyCode;
      }
      hardKey = false;
    }

    if (ImeSettings.shuangpin && keyboard.inputMode == 33) {
      keyResult.composing = candidateBuilder.build(true, keyConverter, 0);
    }
    if (hardKey) {
      //should intercept the key event
      keyResult.metaFlag = (AppState.metaStates[1] || AppState.metaStates[2]) ? (byte)1 : 0;
      keyResult.intercepted = true;
      keyResult.keyValue = keyConverter.keyChar;
    } else {
      if (metaState == 983040) { // mod key has been depressed
        switch (keyCode) {
        case 1:
          if (AppState.metaStates[4]) {
            switch (keyboard.inputMode) {
            case 33:
              if (ImeSettings.shuangpin && AppState.interceptApostrophe) {
                keyResult.intercepted = true;
                keyResult.keyValue = keyConverter.keyChar;
                keyResult.target = inputTarget;
                return true;
              }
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
          switch(keyboard.layout) {
          case 16:
            if (keyboard.subMode == 0)
              keyRes = 983046;
            else if (keyboard.inputMode != 17)
              keyRes = ((AppState.metaStates[2] && !AppState.metaStates[4]) ?
                        983046 : 983051);
            else
              keyRes = 983050;
            break;
          case 32:
            if (AppState.metaStates[4]) {
              keyRes = 983066;
              AppState.setMetaLock(!AppState.metaStates[5], keyboard.getState());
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
      keyResult.keyValue = keyRes;
      keyResult.intercepted = false;
    }
    keyResult.target = inputTarget;
    return true;
  }

}
