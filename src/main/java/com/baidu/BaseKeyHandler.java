/*
 * Runs the shared key-down path of the hardware keyboards. onKeyInit picks the key from keyMap,
 * the subclass's handleKey fills keyInfo, and the controller is updated when a code results.
 * downKeyCode and downHandled pair each down with its up, so the up of a consumed key is consumed
 * as well. Shift changes reach the keyboard state through updateShiftState.
 */
package com.baidu;

import android.view.KeyEvent;

import com.baidu.input.ime.ImeInputSession;
import com.baidu.input.ime.ImeInputState;
import com.baidu.input.ime.ImeKeyState;
import com.baidu.input.ime.InputHandler;
import com.baidu.input_baidutv.ImeService;

/**
 * Base of the hardware keyboard handlers. A key down selects the key of the loaded key map, the
 * subclass turns it into the controller's key input (keyInfo) and the controller processes it.
 * Shift and Alt are sticky: 0 off, 1 one-shot, 2 locked, 3 physically held.
 */
public abstract class BaseKeyHandler {

  protected final ImeService service;
  protected final InputHandler ime;
  protected final ImeKeyState inputState;
  protected final ImeInputSession composer;
  /** The controller's key input, filled by handleKey. */
  protected final ImeInputState keyInfo;
  /** Key map of the hardware keyboard (assets dirs[11]+dirs[26]/[27] or the one chosen as BDT4). */
  public final KeyMapTable keyMap = new KeyMapTable();
  /** The key map entry of the current key. */
  protected KeyLayout keyLayout;
  /** Index of the current key in the key map. */
  protected short inputTarget;
  protected byte shiftState;
  protected byte altState;
  /**
   * Code of the latest key down and whether the controller took it; both are reset on every down,
   * so only the most recent key's up can be consumed.
   */
  private int downKeyCode;
  private boolean downHandled;

  public BaseKeyHandler(ImeService service) {
    this.service = service;
    this.ime = service.imeController;
    this.inputState = service.editorState;
    this.composer = ImeService.keyState;
    this.keyInfo = ime.keyInput;
  }

  /**
   * Fills keyInfo for the key; returns true when the key is for the controller.
   */
  protected abstract boolean handleKey(int keyCode, KeyEvent event);

  /**
   * Called first for each key down; returns true when the key is left to the editor. By default
   * the key must be in the key map.
   */
  protected boolean onKeyInit(KeyEvent event) {
    keyLayout = keyMap.isReady() ? keyMap.selectKey(event.getKeyCode()) : null;
    // Read after selectKey, so the index belongs to the key just selected.
    inputTarget = keyMap.selectedIndex;
    return keyLayout == null;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    downKeyCode = keyCode;
    downHandled = false;
    // Keys outside the key map, or rejected by handleKey, return false and go on to the editor
    // untouched.
    if (onKeyInit(event)) {
      return false;
    }
    if (!handleKey(keyCode, event)) {
      return false;
    }
    // A handled key that produced no code is passed on, except Delete.
    if (keyInfo.code == 0) {
      if (keyCode != KeyEvent.KEYCODE_DEL) {
        return false;
      }
      // Delete carries no code of its own: it becomes the controller's delete action (36), which
      // removes a composing character or sends the delete to the editor.
      keyInfo.setMask(36);
    }
    // Set only once the controller has taken the key, which is what lets onKeyUp consume the
    // matching up.
    downHandled = true;
    ime.update();
    return true;
  }

  /**
   * Ends a physically held Shift or Alt; the up of a key the controller took is consumed too.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_SHIFT_LEFT:
    case KeyEvent.KEYCODE_SHIFT_RIGHT:
      if (shiftState == 3) {
        shiftState = 0;
        updateShiftState();
      }
      break;
    case KeyEvent.KEYCODE_ALT_LEFT:
    case KeyEvent.KEYCODE_ALT_RIGHT:
    case KeyEvent.KEYCODE_SYM:
      if (altState == 3) {
        altState = 0;
      }
      break;
    default:
      break;
    }
    // The up is consumed only for the key whose down was taken; clearing the flag on that up keeps
    // a second up of the same code from being consumed.
    boolean handled = downHandled && keyCode == downKeyCode;
    if (keyCode == downKeyCode) {
      downHandled = false;
    }
    return handled;
  }

  /**
   * Starts hardware input: meta states are cleared; a full keyboard (type 1) hands its key map
   * to the core.
   */
  public void prepare(boolean fullKeyboard) {
    shiftState = 0;
    altState = 0;
    downHandled = false;
    // keyInfo is reset before the key maps are applied, and the shift display is updated last,
    // after both states are zero.
    keyInfo.reset();
    if (fullKeyboard && keyMap.isReady()) {
      keyMap.applyKeyMaps();
    }
    updateShiftState();
  }

  public final byte getShiftState() {
    return shiftState;
  }

  /**
   * Hands the shift state to the keyboard state (English only): one-shot and held Shift show as
   * shift once, a locked Shift as locked.
   */
  public final void updateShiftState() {
    inputState.update(shiftState == 2 ? 2 : shiftState == 0 ? 0 : 1);
  }

  /** Drops the sticky modifiers, e.g. when a menu opens over the input. */
  public void hideSubPanel() {
    shiftState = 0;
    altState = 0;
    // The meta states are also cleared on the editor's connection when one is open, so no Shift or
    // Alt stays active there.
    if (ime.inputConnection != null) {
      ime.inputConnection.clearMetaKeyStates(KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON
          | KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON
          | KeyEvent.META_ALT_RIGHT_ON);
    }
    updateShiftState();
  }
}
