package com.baidu.input.pub;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;

import com.baidu.AuxData;
import com.baidu.InstallPromptTask;
import com.baidu.SkinConfig;
import com.baidu.input.HandWritingCore;
import com.baidu.input.ime.EmojiTable;
import com.baidu.input.ime.HandWritingRecorder;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.InputLogger;
import com.baidu.input.ime.PhraseCache;
import com.baidu.input.ime.WordHistory;
import com.baidu.input.ime.WordRecordStore;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.multimedia.RecordStore;
import com.baidu.input.noti.NotiManager;
import com.baidu.input_baidutv.ImeService;
import com.baidu.util.ChiperEncrypt;

import java.io.UnsupportedEncodingException;

/**
 * Global state shared by the input method.
 */
public final class AppState {
	public static short viewWidth, viewHeight, viewLeft, viewTop, barWidth,
			barHeight, keyWidth, keyHeight, rowHeight, columnWidth, textSize,
			hintSize, iconSize;

	public static float scale, density, fontScale;

	public static int versionCode, 
			inputType, imeOptions, selectionStart, requestCode, cursorPos,
			candidateCount;

	public static String versionName, channelId, dataPath, 
			skinPath, lastWord, composingText, commitText, requestText, hwText,
			hwResultText, downloadUrl, downloadPath, noticeText;

	/**
	 * Read and cleared only through takePendingText.
	 */
	private static String pendingText, pendingArg2;
	public static String pendingArg1, pendingArg3;

	public static byte orientation, inputState, skinType, keyboardType,
			langType, layoutType, pendingType, resultState,
			keyboardMode, shiftState, soundLevel, vibrateLevel, symbolPage,
			panelType, hwMode, networkType;

	public static boolean isLandscape, isFullscreen, isPassword, isInputting,
			isShowing, isSymbolMode, isEnglishMode, hasPending, requestPending,
			isFirstRun, vibrateEnabled, isHardKeyboard, isCapsLock,
			isPreviewShown, isSearchMode, isUrlMode, isEmailMode, isNumberMode,
			isPhoneMode, isDateMode, extraConfigEnabled, debugEnabled;

	public static long startTime, lastSaveTime;

	public static ImeService imeService;
	public static KeymapPopupView keymapPopup;
	public static Rect clipRect;
	public static SkinConfig imeSkin;
	public static AuxData imePanels;
	// candidateString and composingString are one word (the candidate a commit takes): the session's
	// fillCandidates writes page slot 0 into it and CandidateView.getStrs / the hardware space read it.
	public static CoreString composingString = new CoreString(), candidateString = composingString, commitString;
	public static CoreString[] candidates;
	public static boolean[] keyStates;
	public static String[] symbolNames, symbolValues;
	public static AlertDialog alertDialog;
	/** input engine */
	public static PlumEngine imeEngine;
	public static HandWritingCore handWriting;
	public static int[] hwVersions;
	public static WordHistory wordHistory;
	public static EmojiTable emojiTable;
	/** input handler */
	public static SettingsStore settings;
	public static RecordStore recordStore, backupRecordStore;
	public static InputLogger imeListener;
	public static NotiManager notiManager;
	public static InstallPromptTask installPrompt;
	public static HandWritingRecorder handWritingRecorder;
	public static WordRecordStore wordRecordStore;
	public static PhraseCache phraseCache;
	public static ChiperEncrypt cipher;

	/**
	 * 4x5 color matrix that halves red, green and blue and leaves alpha unchanged.
	 */
	public static final float[] dimMatrix = new float[] {
		0.5F, 0.0F, 0.0F, 0.0F, 0.0F,
		0.0F, 0.5F, 0.0F, 0.0F, 0.0F,
		0.0F, 0.0F, 0.5F, 0.0F, 0.0F,
		0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
	public static final int[] colorPalette = new int[] {
		 -16777216, -16263771, -6274273,
		 -6965677, -932328, -243040,
		 -11621614, -10823978};
	public static final String nullString = null;
	public static String packageName = null;
	private static long lastActionTime = 0L;
	public static boolean soundEnabled = true;
	/**
	 * Engine config block. pushConfig writes indices 0 to 26; the rest keep their prior values.
	 */
	public static byte[] coreConfig = new byte[48];
	public static int[] colorTable = null;
	/**
	 * Index 5 holds the last mirror setting and index 36 holds whether correction was sent to the
	 * engine.
	 */
	public static boolean[] stateFlags = new boolean[53];
	public static byte[] workBuffer = new byte[32];
	public static boolean needReload = false;
	public static boolean needRelayout = false;
	public static boolean needRedraw = false;
	public static boolean needSave = false;
	public static boolean needUpdate = false;
	public static boolean autoCommit = true;
	public static boolean oriChanged = false;
	public static int retryCount = 0;
	public static boolean isDownloading = false;
	public static boolean isUpdating = false;
	public static int pageIndex = 0;
	public static boolean isSyncing = false;
	public static int[] margins = new int[4];
	public static boolean isLoggedIn = false;
	public static boolean isInitialized = false;
	public static long lastCheckTime = 0L;
	public static boolean isPaused = false;
	public static boolean isStopped = false;
	public static int errorCount = 0;
	public static long lastUploadTime = 0L;
	public static int updateCount = 0;
	public static boolean isClosing = false;

	/**
	 * send byte values to user log
	 * @param eventId
	 * @param param1
	 * @param param2
	 */
	public static final void sendByteEvent(byte eventId, byte param1,byte param2) {
		// Logs only when flag 1814 is set and a listener exists; settings must already be created.
		if ((settings.isFlagSet(1814)) && imeListener != null) {
			imeListener.writeTriple(eventId, param1, param2);
		}
	}

	/**
	 * send long to the user log
	 * @param eventId
	 * @param longValue
	 */
	public static final void sendLongEvent(byte eventId, long longValue) {
		if ((settings.isFlagSet(1814)) && imeListener != null) {
			imeListener.writeTimeValue(eventId, longValue);
		}
	}

	/**
	 * send string to user log; strings longer than 255 bytes are skipped
	 * @param eventId
	 * @param stringValue
	 */
	public static final void sendStringEvent(byte eventId, String stringValue) {
		// Strings over 255 UTF-8 bytes are skipped without notice; 100 CJK characters take 300
		// bytes and are dropped.
		if ((settings.isFlagSet(1814))
				&& imeListener != null && stringValue != null) {
			byte[] dataBytes = null;
			try {
				dataBytes = stringValue.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			if (dataBytes != null && dataBytes.length <= 0xff) {
				imeListener.writeRecord(eventId, dataBytes);
			}
		}
	}

	/**
	 * store the result received with the com.baidu.input.mm broadcast
	 */
	public static final void setPendingResult(byte type, String url,
			String langStr, String til_str, String ttl_str,
			String picPath) {
		// With neither url nor picPath, only hasPending is cleared; older text and arguments stay.
		if (url == null && picPath == null) {
			hasPending = false;
		} else {
			pendingText = (url == null) ? "false" : url;
			pendingArg1 = langStr;
			pendingArg2 = picPath;
			hasPending = true;
			pendingType = type;
		}
		
		// pendingArg3 takes ttl_str, but only when til_str is non-empty.
		if(til_str!=null&&til_str.length()>0){
			pendingArg3 = ttl_str;
		}else{
			pendingArg3 = null;
		}
	}

	/**
	 * With useNewHW false, only an existing instance is reinitialized. Library versions stay 0
	 * unless exactly three are returned.
	 */
	public static final void initHandWriting(boolean useNewHW,
			Context context) {
		if (useNewHW) {
			AssetFiles.extractDataFiles(context);
			handWriting = new HandWritingCore();
		}

		if (handWriting != null) {
			String resPath[] = new String[]{
					dataPath + ResourceCache.hwFiles[0],
					dataPath + ResourceCache.hwFiles[1],
					dataPath + ResourceCache.hwFiles[2]};

			if (handWriting.HWInit(resPath)) {
				configHandWriting(0, false);
				hwVersions = new int[4];
				hwVersions[0] = handWriting.HWGetCoreVersion();
				int tmpArray[] = handWriting.HWGetLibsVersion();
				if (tmpArray != null && tmpArray.length == 3) {
					hwVersions[1] = tmpArray[0];
					hwVersions[2] = tmpArray[1];
					hwVersions[3] = tmpArray[2];
				}
			}
		}
	}   

	/**
	 * Hand-writing is closed but its instance is kept; imeEngine is closed but not cleared.
	 */
	public static final void shutdownEngines() {
		closeHandWriting(false);
		// close input engine
		if (imeEngine != null) {
			imeEngine.close();
		}
	}

	public static final void ensureCipher() {
		if (AppState.cipher == null) {
			AppState.cipher = new ChiperEncrypt();
			AppState.cipher.init();
		}
	}
	
	/**
	 * Clearing the field lets ensureCipher build a fresh instance later.
	 */
	public static final void releaseCipher() {
		if (AppState.cipher != null) {
			AppState.cipher.destroy();
			AppState.cipher = null;
		}
	}
	
	public static final void queryHandWriting() {
		if (handWriting != null) {
			handWriting.HWQueryCmd(8194, 0);
		}
	}

	/**
	 * return the pending result and clear it
	 * @return the picture path for type 2, the text otherwise
	 */
	public static final String takePendingText() {
		// Type 2 returns the picture path. pendingArg1, pendingArg3 and pendingType are left as
		// they are.
		String result = (pendingType == 2) ? pendingArg2 :pendingText;
		pendingText = null;
		pendingArg2 = null;
		hasPending = false;
		return result;
	}

	public static final void resetPending() {
		requestPending = false;
		requestCode = 0;
		requestText = null;
		pendingArg1 = null;
		pendingArg2 = null;
		// Type 1 makes a later takePendingText return the text rather than the picture path.
		pendingType = 1;
	}

	public static final boolean isKeyboardModeActive() {
		// Active only when flag 1802 is clear and the mode is positive and not 3.
		return !settings.isFlagSet(1802) && keyboardMode > 0 && keyboardMode != 3;
	}
	
	/**
	 * Builds the engine only once. The cipher is ensured even when the engine already exists.
	 */
	public static final void initEngine(Context context) {
		if (imeEngine == null && context != null) {
			context = context.getApplicationContext();
			// Settings must exist before flag 1915 is read.
			if (settings == null) {
				settings = new SettingsStore(false);
			}
			
			// Flag 1915 deletes the first system file once; clearing and saving the flag stops
			// this on the next start.
			if (settings.isFlagSet(1915)) {
				context.deleteFile(ResourceCache.sysFiles[0]);
				settings.setFlag(1915, false);
				settings.save(true);
			}
			
			// Asset files are prepared before the engine initializes from them.
			AssetFiles.prepareAssetFiles(context, false,ResourceCache.sysFiles);
			AssetFiles.prepareAssetFiles(context, true,ResourceCache.iptFiles);	
			imeEngine = new PlumEngine();
			imeEngine.init(context);
			imeEngine.verifyCoreFile(context);
			initHandWriting(false, context);
		}
		ensureCipher();
	}

	/**
	 * reload the engine data files
	 * 
	 * @param context
	 */
	public static final void reloadEngine(Context context) {
		// Nothing is reloaded before initEngine has built the engine; the cipher is still ensured.
		if (imeEngine != null) {
			AssetFiles.prepareAssetFiles(context, false,ResourceCache.sysFiles);
			AssetFiles.prepareAssetFiles(context, true,ResourceCache.iptFiles);
			imeEngine.init(context);
			initHandWriting(false, context);
		}
		ensureCipher();
	}

	/**
	 * push the input settings to the engine
	 * @param mirror
	 * @param isBasic
	 */
	public static final void pushConfig(boolean mirror,boolean isBasic) {
		stateFlags[5] = mirror;
		coreConfig[0] = (byte) (ImeSettings.zicifreqEnabled ? 1 : 0);
		coreConfig[1] = (byte) (ImeSettings.zicifreqMirror ? 1 : 0);
		coreConfig[2] = (byte) (ImeSettings.gbkMode ? 1 : 0);
		coreConfig[3] = (byte) (mirror ? 1 : 0);
		coreConfig[4] = (byte) (ImeSettings.juzi ? 1 : 0);
		coreConfig[5] = (byte) (ImeSettings.mixEnchSentence ? 1: 0);
		coreConfig[6] = (byte) (ImeSettings.big5 ? 1 : 0);
		coreConfig[7] = (byte) (ImeSettings.bhCut ? 1 : 0);
		coreConfig[8] = (byte) (ImeSettings.wbpy ? 1: 0);
		coreConfig[9] = (byte) (ImeSettings.shuangpin ? 1: 0);
		coreConfig[10] = 0;
		coreConfig[11] = 0;
		coreConfig[12] = ImeSettings.enSort;
		coreConfig[13] = 0;// reserved
		coreConfig[14] = 0;// reserved
		coreConfig[15] = 0;// reserved
		
		if (isBasic) {
			coreConfig[16] = (byte) (ImeSettings.corrected ? 1: 0);
		} else {
			coreConfig[16] = 0;
		}
		
		stateFlags[36] = coreConfig[16] == 1;
		coreConfig[17] = ImeSettings.phraseIndex;
		coreConfig[18] = 0;
		coreConfig[19] = 0;
		coreConfig[20] = 1;
		coreConfig[21] = (byte)((ImeSettings.juzi && ImeSettings.juziAndMixed)? 1 : 0);
		coreConfig[22] = (byte) (ImeSettings.emojiFlags[0] ? 1: 0);
		coreConfig[23] = (byte) (ImeSettings.emojiFlags[1] ? 1: 0);
		
		coreConfig[24] = 0;
		coreConfig[25] = 0;
		coreConfig[26] = (byte)((extraConfigEnabled == false)?0:1);
		// imeEngine must be non-null here; the lock keeps this config call apart from other users
		// synchronized on the engine.
		synchronized (imeEngine) {
			imeEngine.PlConfig(coreConfig, 1);
		}
		// Hand-writing is configured after the engine so both use the same mirror setting.
		configHandWriting(0, mirror);
	}

	/**
	 * set up the config for hand-writing
	 * 
	 * @param type
	 * 	recognition mode, 0 selects HW_RECO_RANGE_REGULAR
	 */
	public static final void configHandWriting(int type, boolean isMirror) {

		// Density 2.0 sends {256, 5, 10, 0, mirror, big5, 18}; density 1.0 sends {256, 8, 3, 0,
		// mirror, big5, 15}. hwResultText is cleared even when no hand-writing core exists.
		stateFlags[5] = isMirror;
		if (handWriting != null) {
			int tmpMode = (type == 0) ? HandWritingCore.HW_RECO_RANGE_REGULAR: type;
			int data[] = new int[]{
					tmpMode,
					(density >= 1.5) ? 5 : 8,
					(density >= 1.5) ? 10 : 3,
					0,
					isMirror ? 1 : 0,
					ImeSettings.big5?1:0,
					(density)>=1.5 ? 18:15
						};
			
			handWriting.HWSetConfig(data);
		}
		hwResultText = null;
	}

	/**
	 * close the hand-writing core, optionally dropping the instance
	 */
	public static final void closeHandWriting(boolean releaseInstance) {
		if (handWriting != null) {
			handWriting.HWClose();
		}
		
		if (releaseInstance) {
			handWriting = null;
		}
	}

	/** Client parameters for request URLs (SystemInfo.buildUrlParams; NetworkTask). */
	public static String urlParams;
	/** InputHandler: association shown; wubi uses '*' as wildcard. */
	public static boolean assocFlag, wubiVariant;
	/** InputHandler: the handwriting text before the recognized prefix. */
	public static String hwPrefix;
	/** InputHandler key hints: above 0 shows them for every key source, else per source in hintTypes. */
	public static byte hintAll = 1;
	public static byte[] hintTypes = new byte[8];
	/** InputHandler: editor kind from the input type variation (1, 2) and whether it is special. */
	public static byte editorKind;
	public static boolean specialEditor;
	/** InputHandler: top margin of the floating input bar; 1 while a delete clears the composing text. */
	public static int topMargin;
	public static byte deleteState;
	public static int queryCount, lastKeyCode;
	/** InputHandler: list labels shown with handwriting keymaps 36 and 37 (null: no list). */
	public static String[] hwFilter;
	/** InputHandler: the visible window frame, used to place the key hint. */
	public static Rect frameRect = new Rect();
	/** ImeService, MediaPanel: id of the editor field the multimedia screen was opened from. */
	public static int mmFieldId;

	/** Sizes in pixels (ImeService, HintView, ComposeEngine, CandidateView2, HandWritingView, InputBarView, AbsSoftView). */
	public static byte padding;
	public static int textPadding, touchSlop, cornerSize, strokeMargin, touchColorBase;
	/** Keyboard, panel and bar geometry. */
	public static int keyboardTop, miniCtrlSize, offsetY, anchorY, anchorOffset, contentLeft, contentWidth, extraWidth, sizeLevel;
	public static short keyboardHeight, barLeft, barRight;
	public static boolean tallLayout;
	/** Candidate list state (ImeInputSession, CandidateView2, HandWritingController, TvKeyNavigator, ComposeEngine). */
	/** Notice badge counts by kind (0-3), cleared when their screen is opened. */
	public static int[] notiCounts = new int[4];
	public static int listIndex, candIndex, candidateOffset;
	public static boolean[] listItemLocks;
	public static byte candidateType, candState;
	public static boolean candAlwaysShown, candFocused, scoredWordsActive, hasExtraWord, hasComposing;
	public static String extraWord, pendingCommit, excludedWords;
	public static Rect pendingRect, highlightRect;
	/** Reload/redraw requests and view modes (ImeService, AbsSoftView, PopupController, CandidateView2). */
	public static byte reloadFlags, redrawFlag, refreshFlag, popupState, layoutMode, displayMode, miniCtrlMode, softKeyState;
	public static boolean needReset, needRefresh, configChanged, compactMode, keepAlive, disabled, touchDisabled, featureEnabled, digitKeyboard, showGuide;
	public static int keymapCount;
	/** Multimedia result, cloud candidate and service state (ImeService, DelayedQueryHandler, PeriodicTask). */
	public static String mmText, manInfo;
	public static boolean mmActive, mmRetry, mmReceiverRegistered, suspended, isMiBox, sdcardReady;
	public static byte mmEditMode, cloudState;
	public static CoreString cloudCandidate;
	public static int suspendCount;
	/** Hardware keyboard and settings mirrors (ImeService, KeyEventHandler, MetaKeyHandler, ImeSettings, ComposeEngine). */
	public static boolean hardKeyPressed, hardComposing, hardInputActive, keepHardMode, fullWidth, directShift, zeroKeyMode, interceptApostrophe, starKeyEnabled, hasEnterAction;
	public static byte hardInputType, capsMode, enterActionType, dictTimeSlot;
	public static short dictTime;
	/** InputHandler, SoftKeyboardView: the candidates are shown. */
	public static boolean candidateShown;
	/** StoreSkinView, ShareResultRunnable, ImeThemeActivity: when the skin store list was last loaded (0 forces a reload). */
	public static long storeLoadTime;
	/** ThemeApplyTask, ThemeInstaller, ThemeImageUtil set it after a theme change; SoftKeyboardView redraws. */
	public static boolean needsRedraw;

	public static CoreString latestMessage;
	public static Rect pressedRect;
	public static String appId, appTitle, cacheDir, cfgPath, cfgPathAlt, clientId, clientVersion, cpuInfo,
			currentVersion, extraParam, identity, platCode, proxyHost, 
			stringCH, typeId;
	public static String[] bdChars, fhChars;
	public static boolean altKeymapLabel, altMapEnabled, biwordInstalled, candModeChanged,
			candRefreshed, candidateReady, candidatesDirty, contactsUpdated, coreCheckEnabled,
			deviceIdFromPhone, dictChanged, dictUpdated, dictUpdating, englishMode,
			floatingMode, forceCandidates, gestureCancelled, gpuEnabled, gramHintEnabled, hardKeyboardForced,
			hasCfgAlt, hasCustomX, hasStatusBar, hintVisible, hwDisabled, importing, initialized,
			initializing, installerBusy, installing, isPortrait, keepAnimation, keepFloatView, largePicMode,
			latinMode, lowResolution, menuShowing, noticePending, platformFlag, pressedRectDrawn, proxyOptionHidden,
			remapKeys, resetKeyboard, resetPending, scaleOverride, settingsChanged, settingsReset,
			showGramIcon, shuangpinTouched, skinChanged, skinFallback, skipMenuLogo, skipNotice,
			slideSelect, smallScreen, spChanged, spDigitMode, spFileChanged, spMapDirty, swipeHandled,
			taskRunning, themeChanged, touchConsumed, useAltDensity,
			voiceCanceled, whiteHighlight, wideScreen, wordsBusy;
	public static boolean[] panelSelectedFlags;
	public static byte dockMode, fontSize, platformCode;
	public static com.baidu.ClientHelper client;
	public static com.baidu.input.ime.AppTracker appTracker;
	public static float altDensity, baseDensity, floatY, keyScale, textScale,
			touchScale, widthRatio, zoomFactor;
	public static int dockWidthPercent, barImageFlag, barOffsetY, baseSpacing, baseWidth, bottomInset,
			bottomPadding, candAreaHeight, candBarHeight, candGap, candMode,
			candRefreshMode, candStatus, candUpdateType, candViewHeight,
			changeFlags, clipHeight, clipLeft, clipRight, clipWidth, composeState, displayHeight, dragThreshold, effectLevel, extraHeight,
			featureLock, floatLeft, floatRight, inputMode, inputViewHeight,
			layoutStyle, leftPadding, miniCtrlSlots, miniMode,
			moveThreshold, navBarHeight, padPx, panelIndex, panelMode, pendingFlags,
			popupBaseWidth, popupBaseY, popupExtraY, proxyPort, refreshCount, renderMode, repaintState,
			screenScale, selectedCandidate, sideMargin, skinFlag, slideOffset,
			smallGap, statusBarHeight, swipeMinDistance, symListType, targetNumber,
			textOffset, touchExtra, verticalOffset, viewMode, viewRight, widthOffset, zoomOffset;
	public static int[] coreFileInfo, wordCounts;
	public static long lastDailyReport, lastSyncTime;
	public static short density150, gapPx, largePicMaxSize, leftOffset, picMaxSize, rightOffset, screenHeight,
			screenWidth, sdkVersion;
	public static short[] hwPoints, hwStrokes;
	/** Keyboard layout dropped when the mini keyboard changes */
	public static Object cachedLayout;
	/** MoreCandidateWordView: name of a user keymap for the list page; null lets the field type choose it. */
	public static String customKeymap;

	/**
	 * CellManager: after a cell is uninstalled the engine writes its word and cell data out, so
	 * the removal is kept. The caller holds the engine lock.
	 */
	public static final void updateCellState() {
		imeEngine.PlFlush();
	}
}
