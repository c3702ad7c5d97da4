package com.baidu.input.ime;

import com.baidu.SkinConfig;
import com.baidu.input.pub.AppState;

/**
 * 播放器状态.
 */
public final class PlayerState {
  public boolean isVisible;
  public boolean isLocked;
  public boolean isEnabled;
  public boolean isSelected;
  public boolean isHighlighted;
  public boolean isDefault;
  public boolean isMuted;
  public boolean hasHints;
  public boolean hasCandidates;
  private boolean isFading;
  private boolean isScrolling;
  private boolean isBouncing;
  private boolean isRotating;
  private boolean isBlinking;
  private boolean isShaking;
  public byte mode;
  public byte kind;
  public short level;
  public boolean isLooping;
  public boolean isRepeating;
  public boolean isWrapping;
  public int frameIndex = 0;
  public byte pendingType = 0;

  // kind is the id of the keyboard shown (callers: mapType, keyboardId, panelId); setStateFlag
  // sets the popup/animation flags (callers: postEvent, setFlag, markDirty, setMode); redrawFlags
  // is the redraw bit set (callers: stateFlags, viewFlags).
  /** Redraw request bits: 0x02 keyboard, 0x10 relayout pending; ImeService.run opens the more-candidates page on low bits 1 (callers: pendingAction). */
  public int redrawFlags;
  /** Set after a mode or skin change; ImeService.run (posted by startRunner) reloads the keymap and clears it. */
  public boolean needRelayout;
  public boolean needsRefresh;
  public boolean active;
  public boolean animating;
  public boolean suspended;
  public boolean holding;
  public boolean lockedInput;
  public boolean slideInput;
  public byte pendingAnim;
  public byte themeIndex;
  public byte tvMode;
  // candidate bar
  public byte candMode;
  public boolean candPinned;
  public short candHeight;
  public boolean barShowing;
  public boolean floatingBar;
  /** The keymap has a candidate strip (skin section CAN); candidates show only then. */
  public boolean hasCandidateBar;
  public boolean hasAuxBar;
  // candidate list beside the keyboard
  public byte listLayout;
  public byte listPosition;
  public boolean listOnTop;
  public boolean listOverlay;
  public short listHeight;
  public byte swipeDirection;
  // hints and popups
  public boolean hintShown;
  public boolean hintPending;
  public boolean hintAtKey;
  public boolean hintBarOn;
  public boolean keyHintOn;
  public boolean popupEnabled;
  public boolean popupVisible;
  // handwriting and hardware input
  public boolean handwriting;
  public boolean hwAllowed;
  public boolean hwEnabled;
  public boolean hwStarted;
  public boolean hardInput;
  public boolean hardCandReady;

  /**
   * Returns true for the listed type codes and false for any other.
   */
  public static final boolean isAnimatedType(byte type) {
    boolean solid;
    switch (type) {
    case 3:
    case 6:
    case 7:
    case 11:
    case 13:
    case 15:
    case 18:
      solid = true;
      break;
    default:
      solid = false;
      break;
    }
    return solid;
  }

  /**
   * With a null config, both flags end up false and the else branch runs, so sc is never
   * dereferenced there.
   */
  public final void updateCandidates(SkinConfig sc) {
    if (sc != null && sc.subConfig != null) {
      hasCandidates
          = (sc.subConfig.offsetX > 0 || sc.subConfig.keyX != null);
      // Candidates show only when hints are enabled in ImeSettings.
      hasCandidates
          &= ImeSettings.showHint;
      hasHints = sc.subConfig.originX > 0;
    } else {
      hasCandidates = false;
      hasHints = false;
    }
    if (hasCandidates || hasHints) {
      isDefault = (sc.mode == 0);
      AppState.imeSkin = sc;
    } else {
      AppState.imeSkin = null;
    }

  }

  public final boolean isRotating() {
    return isRotating;
  }

  /**
   * 设置指定类型的状态.
   * @param type  类型
   * @param value 值
   */
  public final void setStateFlag(byte type, boolean value) {
    switch (type) {
    case 1:
      isFading = value;
      break;
    case 2:
      isScrolling = value;
      break;
    case 3:
      isBouncing = value;
      break;
    case 4:
      isRotating = value;
      break;
    case 5:
      isBlinking = value;
      break;
    case 6:
      isShaking = value;
      break;
    case 10:
      isScrolling
          = isBouncing
          = isBlinking
          = isFading
          = isRotating
          = isShaking
          = value;
      break;
    }
  }

  public final boolean isPlaying() {
    return isFading
        || isScrolling
        || isBouncing
        || isRotating
        || isBlinking
        || isShaking;
  }
}
