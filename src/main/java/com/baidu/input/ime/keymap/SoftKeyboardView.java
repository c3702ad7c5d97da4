/*
 * Shows the soft keyboard, keeping a 19-slot cache of keyboard handlers built lazily per layout
 * type. loadSoftMap resolves a type, loadMapByIdx picks or builds its handler, and applyKeyMap
 * initializes it and wires its candidate view and sublist. onTouchEvent routes each touch to
 * locked-input hint selection, the candidate view, the key map via dispatchTouch, or the
 * mini-control height buttons. onDraw either slides the previous and current layouts across the
 * clip area after startKeymapAni, or draws the current layout; the candidates come next, then the
 * mini controls. Handwriting views are loaded on demand by setHWStat and shown once a frame has
 * been drawn.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;

import com.baidu.KeyLayout;
import com.baidu.ThemeRenderer;
import com.baidu.TvKeyNavigator;
import com.baidu.input.ime.AbsSoftView;
import com.baidu.input.ime.ComposeEngine;
import com.baidu.input.ime.HWComposeView;
import com.baidu.input.ime.HandWritingController;
import com.baidu.input.ime.HandWritingView;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.ImeKeyState;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.R;

public final class SoftKeyboardView extends AbsSoftView {

	// 保存所有键盘的K图
	private KeymapTouchHandler[] keyMaps = new KeymapTouchHandler[19];
	public KeymapTouchHandler keyMap; // current keyboard layout

	public ComposeEngine composeEngine;
	public HandWritingView handWritingView; // handwriting view
	public HandWritingController handWritingHandler;
	private boolean handWritingShown;
	private boolean pendingHWShow;
	public HWComposeView composeView;

	public CandidateRenderer candidateDrawer;
	/** the key map is loaded and the height set, so touches can be handled */
	private boolean keyMapReady;
	/**
	 * animDirection is nonzero only while a slide runs, and its sign picks the slide direction;
	 * pendingMapType is the layout being left, or -1 once the slide ends.
	 */
	private byte animDirection, pendingMapType;
	public byte pendingAnimType;

	/**
	 * Starts at 340 ms plus 60 ms per scale unit and is cut by 15 on every animated frame, so
	 * later frames advance faster.
	 */
	private int animDuration;

	private long animStartTime;

	private Paint paint4;

	public SoftKeyboardView(ImeService service) {
		super(service, (byte) 1);

		setFocusable(true);
	}

	/*
	 * 调节键盘高度
	 * 
	 * @param dir 0 toggle, 1 increase, -1 decrease
	 */
	private final void adjustKeyboardHeight(int dir) {
		// Setting 68 stores the height as a signed byte whose magnitude stays within 63..79 and
		// whose sign is a separate flag; e.g. 71 with dir 1 becomes 75, -77 with dir 1 becomes -79
		// after clamping, and dir 0 turns 71 into -71.
		boolean negative = false;

		int kbHeightAdj = AppState.settings.getByte(68);
		if (kbHeightAdj < 0) {
			negative = true;
			kbHeightAdj = 0 - kbHeightAdj;
		}

		switch (dir) {
		case 1:
			if (kbHeightAdj >= 79) {
				return;
			}

			kbHeightAdj += 4;
			if (kbHeightAdj > 79) {
				kbHeightAdj = 79;
			}

			// Each direction and sign bumps its own counter in the settings store.
			if (negative) {
				AppState.settings.incrementShort(1708);
			} else {
				AppState.settings.incrementShort(1702);
			}
			break;
		case -1:
			if (kbHeightAdj <= 63) {
				return;
			}

			kbHeightAdj -= 4;
			if (kbHeightAdj < 63) {
				kbHeightAdj = 63;
			}

			if (negative) {
				AppState.settings.incrementShort(1710);
			} else {
				AppState.settings.incrementShort(1704);
			}
			break;
		default:
			if (negative) {
				AppState.settings.incrementShort(1712);
			} else {
				AppState.settings.incrementShort(1706);
			}

			// Toggle keeps the magnitude and only flips the sign applied below.
			negative = !negative;
			break;
		}

		if (negative) {
			kbHeightAdj = 0 - kbHeightAdj;
		}

		AppState.settings.setByte(68, kbHeightAdj);
		KeymapTouchHandler.keySender.setMask(124);
	}

	/*
	 * 分发touch消息
	 * 
	 * @param action touch消息类型
	 * 
	 * @param x		pointer x坐标
	 * 
	 * @param y		pointer y坐标
	 * 
	 * @param movesNr move消息个数
	 */
	private final void dispatchTouch(int action, int x, int y, int movesNr) {
		// keyState.enabled is true only while move events are dispatched; down and up turn it off
		// before the key map sees them.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			KeymapTouchHandler.keyState.enabled = false;
			keyMap.onTouchDown(x, y);
			// A gesture in progress passes -1, so no key-specific media plays.
			startMedia(keyMap.gestureActive ? -1 : keyMap.activeKey);
			// Hold repeat starts only for single-pointer touches; with several pointers any
			// running hold is ended.
			if (keyMap.multiPointer) {
				endHold();
			} else {
				startHold(getHoldKey());
			}
			break;

		case MotionEvent.ACTION_UP:
			KeymapTouchHandler.keyState.enabled = false;
			keyMap.onTouchUp(x, y);
			inputController.showHint(null);
			endHold();
			break;

		default:
			KeymapTouchHandler.keyState.enabled = true;
			keyMap.onTouchMove(x, y, movesNr);
			break;
		}

		if (handWritingHandler != null && handWritingHandler != null
				&& !handWritingHandler.isEmpty()) {
			trailSize = 0;
		}
	}

	/** setup correct key map according to text mode */
	private final void applyKeyMap() {
		// init must run before reset, which reads keyMap.subList.
		keyMap.init();
		reset();

		if (!AppState.stateFlags[42]) {
			setHWStat();
		}

		if (hasSubList) {
			// List items are replaced only in keyboard mode 1 with input type 16: the URL list for
			// flags 46 or 40, the password list for flag 28; other input types keep their current
			// items.
			if (AppState.keyboardMode == 1) {
				if (textState.inputType == 16) {
					if (AppState.stateFlags[46]) {
						keyMap.listItems = getResources().getStringArray(R.array.LISTURL);
						keyMap.listItemsAlt = keyMap.listItems;
					} else if (AppState.stateFlags[40]) {
						keyMap.listItems = getResources().getStringArray(R.array.LISTURL);
						keyMap.listItemsAlt = keyMap.listItems;
					} else if (AppState.stateFlags[28]) {
						keyMap.listItems = getResources().getStringArray(R.array.LISTPSWD);
						keyMap.listItemsAlt = keyMap.listItems;
					}
				}
			} else {
				keyMap.listItems = null;
				keyMap.listItemsAlt = null;
			}

			// A list index of -1 means no saved selection to restore.
			if (textState.inputKind == 3
				&& AppState.listIndex != -1) {
				subList.setSelectedIndex(AppState.listIndex);
			}

			subList.reset();
		}

		initMiniCtrl();
		// keyboardHeight was set by the keymap's init before keyMapReady; onTouchEvent ignores
		// touches while the height is 0 or less. With a key map the view draws and takes touches.
		keyMapReady = true;
		active = true;
	}

	/**
	 * Draws candidates only when they are shown, status is below 2 and the view has height; while
	 * stepAnimation reports more frames it posts another invalidate, otherwise it clears state
	 * flag 1.
	 */
	private final void drawCandidates(Canvas canvas) {
		if (AppState.candidateShown && candidateDrawer != null
			&& AppState.candStatus < 2
			&& candidateDrawer.viewRect.height() > 0) {
			candViewShown = true;
			candidateDrawer.draw(canvas);
			if (candidateDrawer.stepAnimation()) {
				postInvalidate();
			} else {
				inputState.setStateFlag((byte) 1, false);
			}
		}
	}

	/**
	 * Rebinds per-layout pieces from the new keyMap and arms a slide if startKeymapAni queued one;
	 * pendingAnimType is consumed here, so the slide plays once.
	 */
	private final void reset() {
		candViewShown = false;

		candidateDrawer = keyMap.candidateView;

		paint4 = new Paint();
		setSublist(keyMap.subList);
		inputController.setSublist(subList);
		initMedia();

		// switched from other layout, animation
		if (pendingAnimType != 0) {
			animDirection = pendingAnimType;
			pendingAnimType = 0;

			inputState.setStateFlag((byte) 2, true);
			animStartTime = System.currentTimeMillis();
			// E.g. scale 2.0 gives 120 + 340 = 460 ms.
			animDuration = (int) (AppState.scale * 60.0f) + 340;
		}

		handWritingShown = false;
	}

	/**
	 * Acts only on a laid-out special layout: non-empty text loads hot letters, while empty or
	 * null text resets them and redraws when handMode is 3 or more.
	 */
	public final void adjustPyMask(String s) {
		if (AppState.keyboardHeight > 0 && keyMap != null && keyMap.specialLayout) {
			if (s != null && s.length() != 0) {
				KeymapTouchHandler.loadHotLetters(s);
			} else {
				KeymapTouchHandler.resetHotLetters();
				if (textState != null && textState.handMode >= 3) {
					update();
				}
			}
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// This is the only path that leaves the event unconsumed; every other path returns true.
		if (AppState.keyboardMode != 1) {
			return false;
		}
		if (textState.hideByUser || AppState.keyboardHeight <= 0) {
			return true;
		}

		boolean processed = false;

		// Coordinates come from the pointer handler's end point for the current pointer count, not
		// from the event itself.
		int x = pointerHandler.getEndPoint(pointerHandler.pointerCount).x;
		int y = pointerHandler.getEndPoint(pointerHandler.pointerCount).y;
		int action = pointerHandler.action;
		keyMap.multiPointer = pointerHandler.hasMoved;
		keyMap.pointerIndex = pointerHandler.pointerCount;

		// locked input
		if (inputState.lockedInput) {
			// block multi touch
			if (pointerHandler.pointerCount <= 1) {
				// selecting lock ends?
				if (action == MotionEvent.ACTION_UP) {
					inputController.updateHintBar(null, true, false);
					resetKeys();
					dispatchTouch(MotionEvent.ACTION_UP, -1, -1, 0);
				} else { // tell engine which col is selected
					inputController.lockHintCell(x);
				}

				invalidate();
			}
			return true;
		}

		// mini keyboard control buttons
		boolean miniCtrlPressed = AppState.miniCtrlSlots > 0
				&& miniCtrlStates != null
				&& (miniCtrlStates[0] || miniCtrlStates[1] || miniCtrlStates[2]);

		// candidates view
		if (!miniCtrlPressed && candViewShown && !keyMap.gestureActive
				&& !keyMap.isActiveKeyEnabled()) {
			// An 8-pixel box above and right of the touch, tested against the candidate view;
			// x=100, y=50 gives 100,42 to 108,50.
			Rect dirtyRect = new Rect(x, y - 8, x + 8, y);

			// touch inside candidates view
			if (Rect.intersects(candidateDrawer.viewRect, dirtyRect)) {
				// ignore multi touch
				if (pointerHandler.pointerCount > 1) {
					return true;
				}

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					AppState.gestureCancelled = false;
					processed = candidateDrawer.onTouchDown(x, y);
					if (processed) {
						startMedia(-1);
					}
					break;

				case MotionEvent.ACTION_UP:
					// A cancelled gesture leaves processed false, so up and move events fall
					// through to the key map instead of the candidates.
					if (AppState.gestureCancelled) {
						candidateDrawer.resetState(false, false);
						processed = false;
					} else {
						processed = candidateDrawer.onTouchUp(x, y);
						if (processed) {
							resetKeys();
						}
					}
					break;
				default:
					if (AppState.gestureCancelled) {
						processed = false;
					} else {
						int historyX = pointerHandler.getStartPoint(pointerHandler.pointerCount).x;
						processed = candidateDrawer.onTouchEvent(x, y, historyX);
					}
					break;
				}

				// Any nonzero candidate status keeps the event from reaching the keys.
				if (AppState.candStatus != 0) {
					processed = true;
				}
			} else {
				// For a touch outside the candidates, a -1,-1 up releases any candidate press; the
				// event counts as handled only while media plays.
				candidateDrawer.onTouchUp(-1, -1);
				processed = inputState.isPlaying();
			}
		}

		if (processed) {
			if (handWritingShown) {
				handWritingView.dragging = false;
				AppState.stateFlags[8] = false;
			}
			// When the candidates took the event, drag and shared key state are reset so no key
			// fires.
			KeymapTouchHandler.keyState.reset();
		} else {

			if (pointerHandler.pointerCount > 2) { // ignore multi touch
				return true;
			}

			if (!miniCtrlPressed) {
				if (action == MotionEvent.ACTION_MOVE) {
					// Move events go to each pointer from 1 up to the smaller of maxPointers and
					// activePointers, with pointerIndex set first so the key map knows which
					// pointer moved.
					int c = 1;
					int n = Math.min(pointerHandler.maxPointers, pointerHandler.activePointers);

					while (c <= n) {
						keyMap.pointerIndex = c;
						x = pointerHandler.getEndPoint(c).x;
						y = pointerHandler.getEndPoint(c).y;

						dispatchTouch(action, x, y, event.getHistorySize());
						++c;
					}
				} else {
					dispatchTouch(action, x, y, 0);
				}
			}

			// mini keyboard
			if (AppState.miniCtrlMode > 0) {
				// Height buttons react only when mini state 3 is set, one pointer is down and no
				// key input is pending; otherwise all three pressed flags are cleared.
				if (miniCtrlStates[3] && (pointerHandler.pointerCount == 1)
						&& !keyMap.hasPendingInput()) {
					switch (action) {
					case MotionEvent.ACTION_UP:
						// 高度调节
						if (miniCtrlStates[0]) {
							adjustKeyboardHeight(0);
						} else if (miniCtrlStates[1]) {
							adjustKeyboardHeight(1);
						} else if (miniCtrlStates[2]) {
							adjustKeyboardHeight(-1);
						}
						miniCtrlStates[0] = false;
						miniCtrlStates[1] = false;
						miniCtrlStates[2] = false;						
						break;
					default:
						miniCtrlStates[0] = false;
						miniCtrlStates[1] = false;
						miniCtrlStates[2] = false;
						// miniCtrlRects hold offsets from the keyboard bottom, so each is
						// converted to view y; bounds are exclusive and only the first hit is
						// marked.
						Rect btnRect = new Rect();
						for (int k = 0; k < 3; k++) { // 已是拖动消息，判断所在矩阵，给出对应状态
							btnRect.left = miniCtrlRects[k].left;
							btnRect.right = miniCtrlRects[k].right;
							btnRect.top = AppState.keyboardHeight - miniCtrlRects[k].top;
							btnRect.bottom = AppState.keyboardHeight
									- miniCtrlRects[k].bottom;
							if (x > btnRect.left && x < btnRect.right
									&& y > btnRect.top && y < btnRect.bottom) {
								miniCtrlStates[k] = true;
								break;
							}
						}
						break;
					}
				} else {
					miniCtrlStates[0] = false;
					miniCtrlStates[1] = false;
					miniCtrlStates[2] = false;
				}
			}
		}

		// Any pointer movement clears the drawn trail.
		if (pointerHandler.hasMoved) {
			trailSize = 0;
			trailFade = 0;
		}

		inputController.update();

		return true;

	}

	@Override
	protected final KeyLayout getHoldKey() {
		// Active key 0 is never held, and nothing is held without a key map.
		return keyMap != null && keyMap.activeKey > 0 ?
			keyMap.keys[keyMap.activeKey] : null;
	}

	public final ImeKeyState getStat() {
		return textState;
	}

	public final void reclick() {
		// Replays a down at the current pointer's start point; a null point does nothing.
		Point p = pointerHandler.getStartPoint(pointerHandler.pointerCount);
		if (p != null) {
			dispatchTouch(MotionEvent.ACTION_DOWN, p.x, p.y, 0);
			inputController.update();
		}
	}

	@Override
	protected final boolean cantGoon(int surface, int type) {
		// Always returns true after clearing pressed keys and the shared key state.
		if (keyMap != null) {
			keyMap.clearPressedKeys();
			KeymapTouchHandler.keyState.reset();
		}
		return true;
	}

	public final void cleanSelected_FocusCellIndex() {
		if (keyMap != null && keyMap.subList != null) {
			keyMap.subList.clearSelectedIndex();
			keyMap.subList.clearPendingIndex();
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		if (AppState.keyboardMode != 1) {
			return;
		}

		if (keyMap == null) {
			return;
		}

		// During a slide the old layout is drawn offset by dx in one clip and the new one offset
		// by dx plus or minus shift in the other, so both move together.
		if (animDirection != 0) { // animation
			canvas.drawColor(0xFF000000);

			long elapsed;
			int dx;
			int shift;

			elapsed = System.currentTimeMillis() - animStartTime;
			shift = AppState.clipRight - AppState.clipLeft;

			// dx grows linearly: 100 ms into a 400 ms slide over 800 px gives 200. At the end dx
			// is the full width and pendingMapType is cleared, so the old layout is no longer
			// drawn.
			if (elapsed >= animDuration) { // ends
				animDirection = 0;
				inputState.setStateFlag((byte) 2, false);
				pendingMapType = -1;
				dx = shift;
			} else {
				dx = (int) elapsed * shift / animDuration;
			}
			animDuration -= 15;
			if (animDirection < 0) {
				dx = -dx;
			}

			if (animDirection < 0) {
				canvas.clipRect(AppState.clipLeft, 0, AppState.clipLeft + dx
						+ shift, AppState.keyboardHeight, Region.Op.REPLACE);
			} else {
				canvas.clipRect(AppState.clipLeft + dx, 0, AppState.clipRight,
						AppState.keyboardHeight, Region.Op.REPLACE);
			}

			// old keyboard layout
			if (animDirection != 0 && pendingMapType >= 0)
				keyMaps[pendingMapType].drawKeyboard(canvas, paint4, dx);

			// new keyboard layout
			if (animDirection < 0) {
				dx += shift;
				canvas.clipRect(AppState.clipLeft + dx, 0, AppState.clipRight,
						AppState.keyboardHeight, Region.Op.REPLACE);
			} else {
				dx -= shift;
				canvas.clipRect(AppState.clipLeft, 0, AppState.clipLeft + dx
						+ shift, AppState.keyboardHeight, Region.Op.REPLACE);
			}

			keyMap.drawKeyboard(canvas, paint4, dx);

			// Redraws the bar bitmap over the strips left and right of the clip area.
			if (AppState.miniCtrlMode > 0) {
				canvas.clipRect(0, 0, AppState.clipLeft, AppState.keyboardHeight,
						Region.Op.REPLACE);
				canvas.clipRect(AppState.clipRight, 0, AppState.screenWidth,
						AppState.keyboardHeight, Region.Op.UNION);
				canvas.drawBitmap(ThemeRenderer.barBitmap, 0, 0-AppState.barOffsetY,
						null);
			}

			drawCandidates(canvas);

			inputController.update();
		} else { // no animation
			// On first list draw, starts the scrollbar stick timer.
			if (AppState.keyboardMode == 1 && isListNeedStick()) {
				setFirstLoad(false);
				setNeedStickScrollBar(true);
				postDelayed(holdRunnable, 1500L);
			}
			keyMap.drawKeyboard(canvas, paint4, 0);
			candViewShown = false;

			drawCandidates(canvas);

			if (AppState.keyboardMode == 1) {
				// While a list scrolls it redraws every 15 ms; once scrolling stops, the stick
				// timer restarts and state flag 3 is cleared.
				if (needScroll() || needScrollBack()) {
					postInvalidateDelayed(15);
				} else {
					if (needStickScrollBar()) {
						setFirstLoad(false);
						removeCallbacks(holdRunnable);
						postDelayed(holdRunnable, 1500L);
					}
					inputState.setStateFlag((byte) 3, false);
				}
			}

			// A handwriting popup requested by resetHW(true) is shown only after a frame has been
			// drawn.
			if (pendingHWShow && handWritingView != null) {
				pendingHWShow = false;
				handWritingShown = true;
				showHWPopupWindow();
			}
			TvKeyNavigator.getInstance(inputController.imeService).showKeyboardPanel();
		}

		if (!textState.hideByUser && AppState.miniCtrlMode > 0) {
			drawMiniCtrl(canvas, paint4, AppState.keyboardHeight, true);
		}

		// True when bit 2 is set and bit 16 is clear.
		if ((inputState.redrawFlags & 18) == 2) {
			inputController.hidePanels();
			inputController.imeService.startRunner(0); // relaid out now: on the next key, its bind would undo that key's move
		}

		if (AppState.needsRedraw) {
			inputController.flushDraw();
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is always the screen width and height the current keyboard height, whatever the
		// specs say.
		setMeasuredDimension(AppState.screenWidth, AppState.keyboardHeight);

		if (AppState.stateFlags[4]) {
			if (textState.hideByUser || AppState.miniCtrlMode > 0) {
				inputController.showInputBar();
				adjustPyMask(inputController.composedText);
			}
		}
	}

	@Override
	protected final void onRelease() {
		keyMap = null;
	}

	public final void resetHW(boolean show) {
		if (handWritingView != null) {
			handWritingView.resetPopWin(show);
		}
		handWritingShown = false;
		pendingHWShow = show;
	}

	public final void resetKeys() {
		if (keyMap != null) {
			keyMap.resetKeys();
		}
		if (AppState.miniCtrlMode == 1 || AppState.miniCtrlMode == 2) {
			miniCtrlStates[0] = false;
			miniCtrlStates[1] = false;
			miniCtrlStates[2] = false;
		}
	}

	public final void resizeHandView() {
		if (handWritingView != null) {
			handWritingView.resize();
		}
	}

	public final void update() {
		if (!inputState.animating) {
			// Invalidates unless animating or bit 1 of redrawFlags is set; media plays either way.
			if (inputState.redrawFlags == 0 || (inputState.redrawFlags & 1) == 0) {
				invalidate();
			}
		}

		playMedia();
	}

	/**
	 * Change hw state according to current text attributes
	 */
	public final void setHWStat() {
		// Handwriting is off for state flag 28, hand mode 0, input-type bit 131072 or the global
		// disable; an already started view is then hidden.
		if (AppState.stateFlags[28]
				|| (textState.handMode == 0)
				|| (inputController.imeService.inputType & 131072) != 0 || AppState.hwDisabled) {

			inputState.hwEnabled = false;
			if (inputState.hwStarted) {
				resetHW(false);
			}
		} else {
			// The view and character tables load once, guarded by hwStarted.
			if (!inputState.hwStarted) {
				inputState.hwStarted = true;

				loadHW(true);

				AppState.bdChars = getResources().getStringArray(
						R.array.BDchar);
				AppState.fhChars = getResources().getStringArray(
						R.array.FHchar);
			}

			resetHW(true);
			if (textState.handMode >= 3) {
				// Enabled only for hand mode 3 or more, and then only if soft input and
				// handwriting are both allowed; the view is untouchable while state flag 1 is set.
				inputState.hwEnabled = ImeSettings.softInput
						& inputState.hwAllowed;

				if (AppState.stateFlags[1]) {
					handWritingView.setTouchable(false);
				} else {
					handWritingView.setTouchable(true);
				}
			} else {
				inputState.hwEnabled = false;
				handWritingView.setTouchable(true);
			}
		}
	}

	/**
	 * Load or unload the hand writing view.
	 */
	public final void loadHW(boolean state) {
		if (state) {
			boolean advHW = AppState.settings.isFlagSet(1924);
			handWritingView = new HandWritingView(getContext(), advHW);
			handWritingHandler = handWritingView.getEventHandler();

			composeView = new HWComposeView(this);
			composeEngine = new ComposeEngine(inputController);
		} else {
			// Unloading drops the view and handler, and dismisses the compose engine only when
			// state flag 39 is set.
			if (handWritingView != null) {
				handWritingView.clean();
				handWritingView = null;
			}
			handWritingHandler = null;
			if (composeEngine != null && AppState.stateFlags[39]) {
				composeEngine.dismiss();
			}
			AppState.stateFlags[37] = false;
		}

		handWritingShown = false;
	}

	// loads K map by type natural index
	public final void loadMapByIdx(byte b, boolean reset) {
		// Handlers are built on first use and then kept; the handler class depends on the type,
		// e.g. 15 gives a ColorKeyMap and 3 the base handler.
		if (keyMaps[b] == null) {
			switch (b) {
			case 1:
			case 2:
			case 4:
			case 5:
			case 10:
				keyMaps[b] = new KeyboardStateHandler(b);
				break;

			case 11:
			case 15:
			case 16:
			case 17:
				keyMaps[b] = new ColorKeyMap(b);
				break;
			case 12:
			case 13:
				keyMaps[b] = new CandidateHighlightLayer(b);
				break;
			default:
				keyMaps[b] = new KeymapTouchHandler(b);
				break;
			}
		}

		if (reset) {
			// Only on reset is orientation taken from the layout and the text state rebound.
			AppState.isPortrait =
				keyMaps[b].keyboardLayout.flagByte == 0;

			textState.bind(inputController);
		}
		setFirstLoad(true); 

		// keyMap is swapped before applyKeyMap, which reads it throughout.
		keyMap = keyMaps[b];
		applyKeyMap();
	}

	public final void closeKeyMap(byte b) {
		// A freed slot is rebuilt by the next loadMapByIdx for that type.
		if (keyMaps[b] != null) {
			keyMaps[b].clean();
			keyMaps[b] = null;
		}
	}

	public final void setListItems(String[] list) {
		if (keyMap != null) {
			keyMap.setListItems(list);
		}
	}

	/**
	 * load current keyboard map
	 */
	public final void loadSoftMap(boolean reset) {
		removeCallbacks(holdRunnable);

		byte kblIndex = textState.resolveMapType(false);
		inputState.kind = kblIndex;

		if (AppState.altMapEnabled && AppState.stateFlags[14]
			&& textState.inputType == 32) {
			// Type 15 (a ColorKeyMap) replaces the resolved type for input type 32;
			// inputState.kind still holds the resolved one.
			kblIndex = 15;
		}

		loadMapByIdx(kblIndex, reset);
	}

	public final byte getScreenType() {
		// Returns 0 when no map is loaded.
		return keyMap != null ? keyMap.keyboardLayout.flagByte
			: (byte) 0;
	}

	public final void startKeymapAni(int direction) {
		// Must run before the next load: reset consumes pendingAnimType, and pendingMapType keeps
		// the layout being left so onDraw can draw it from the cache.
		if (keyMap == null) {
			pendingAnimType = 0;
			return;
		}

		pendingAnimType = (byte) direction;
		pendingMapType = keyMap.layoutType;
	}

	public final void showHWPopupWindow() {
		// An already showing keymap popup is only marked to restore handwriting. Otherwise, unless
		// setting 1924 is set, the popup shows in mode 8 with a refresh queued 31 ms later;
		// failing that, the handwriting view's own popup is used.
		if (AppState.keymapPopup != null && AppState.keymapPopup.isShowing()) {
			// 已经有候选浮动框存在
			AppState.keymapPopup.restoreHwPopup = true;
		} else if(AppState.keymapPopup != null && AppState.settings != null && !AppState.settings.isFlagSet(1924)){
			AppState.keymapPopup.setPopupHandler((byte) 8);
			AppState.keymapPopup.show(this);
			postDelayed(new SoftKeyboardRefreshTask(this), 31);
		} else if (handWritingView != null) {
			handWritingView.showPopWin(textState.handMode, true);
		}
	}
}
