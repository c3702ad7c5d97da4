/*
 * Runs a TV input method that moves between a soft keyboard driven by remote keys (keyboardMode 1)
 * and hardware-keyboard input (keyboardMode 2), where 0 means neither is active. Framework
 * callbacks drive the flow: onCreate builds shared state, onInitializeInterface creates the
 * keyboard and candidate views, onStartInput and onStartInputView read the editor through
 * applyEditorInfo and rebuild through resetSysState, and onWindowHidden, onFinishInput and
 * onDestroy tear down and persist through save2Core. Most state is static in AppState and shared
 * with the controller objects, and workBuffer slots 8, 10 and 16 record how far each long sequence
 * got. The service is also the Runnable that startRunner posts for deferred relayout and redraw.
 */
package com.baidu.input_baidutv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.widget.Toast;

import com.baidu.CandidateLayout;
import com.baidu.NetworkTask;
import com.baidu.TvKeyMap;
import com.baidu.TvKeyNavigator;
import com.baidu.MetaKeyHandler;
import com.baidu.PeriodicTask;
import com.baidu.StartupTask2;
import com.baidu.BaseKeyHandler;
import com.baidu.KeyEventHandler;
import com.baidu.ConfigParser;
import com.baidu.CrashLogTask;
import com.baidu.input.ime.HintView;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.InputLogger;
import com.baidu.input.ime.PhraseCache;
import com.baidu.input.ime.HandWritingRecorder;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.ime.keymap.KeymapTouchHandler;
import com.baidu.input.ime.keymap.MoreCandidateWordView;
import com.baidu.input.ime.keymap.SoftKeyboardView;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.EventReceiver;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;

public final class ImeService extends InputMethodService implements Runnable {
   private Resources resources;
   public com.baidu.input.ime.InputHandler imeController;
   /**
    * Progress of the handed-in text delivered by handleMmInput: 0 idle, 1 text just taken from
    * AppState, 2 failed or retried with a toast shown, 3 committed into the field and waiting to
    * be cleared by onUnbindInput or the next start.
    */
   private byte mmState;
   /**
    * Copy of the configuration taken at each onStartInput; onConfigurationChanged compares against
    * it to skip a rebuild when hardware mode sees an unchanged configuration.
    */
   private Configuration lastConfig;
   public static boolean sessionActive = false;
   /**
    * Created lazily in onStartInput and dropped in onFinishInput, so startRunner does nothing
    * outside that window.
    */
   private Handler handler;
   public CandidateView candidateView;
   public BaseKeyHandler inputHandler;
   /**
    * Set in onCreate; holds composing text, candidates and key segment tables, and is reset on
    * every start and on hideSoft.
    */
   public static com.baidu.input.ime.ImeInputSession keyState;
   public MoreCandidateWordView moreCandView;
   private EventReceiver appReceiver;
   /**
    * Created on the first start with setting 1813 on, started on each later one, and dropped by
    * onDestroy unless keepAlive is set.
    */
   public static com.baidu.input.ime.BackgroundWorker bgWorker;
   /**
    * Last toast shown by handleMmInput; closeToast cancels it and clears the reference.
    */
   private Toast toast;
   /**
    * Moves the remote's focus over the keys of whichever map is bound; resetSysState binds the
    * soft map and run binds the more-candidates page.
    */
   private TvKeyNavigator hwKeyHandler;
   private EventReceiver shutdownReceiver;
   /**
    * Candidate layout for hardware mode, created once from the keyboard type at the first hardware
    * key map load and only rebound to a new skin after that.
    */
   private com.baidu.input.ime.cand.AbstractCandidateLayout candHandler;
   /**
    * Sublist handed to the controller in hardware mode; resetSysState styles it from candBinding
    * and copies its height into inputState.candHeight.
    */
   private com.baidu.input.ime.CandidateView2 subCandList;
   /**
    * Derived from candHandler's context after each hardware key map load.
    */
   private CandidateLayout candBinding;
   /**
    * Set from the editor's IME_FLAG_NO_EXTRACT_UI bit; when true onEvaluateFullscreenMode never
    * asks the framework for fullscreen.
    */
   private boolean noExtractUi = false;
   public SoftKeyboardView softKeyboard;
   public com.baidu.input.ime.ImeKeyState editorState;
   public com.baidu.input.ime.PlayerState inputState;
   /**
    * The editor's imeOptions after applyEditorInfo masks them: only the action code when no
    * action-suppressing flag is set, otherwise the flags with the action byte cleared.
    */
   public int editFlags;
   /**
    * Kept from the last EditorInfo together with inputType so key handlers can run applyEditorInfo
    * again without one.
    */
   public int fieldId;
   public int inputType;
   private PeriodicTask startupTask;
   /**
    * Slot 0: the last editor had input type 0 (TYPE_NULL); 1: the configuration changed since the
    * last view start; 2: AppState.isPortrait at the last reload; 3: the crash-log task still has
    * to run once after creation.
    */
   private boolean[] resetFlags = new boolean[4];


   /**
    * Called when the client unbinds; finishes a committed handoff, may start the one-off startup
    * task and hides the keyboard.
    */
   @Override
   public final void onUnbindInput() {
      // A switch to hardware input recorded by onKeyDown does not outlive the binding.
      com.baidu.input.pub.AppState.hardKeyPressed = false;
      // Startup task starts only when setting 1800 is on, not suspended and the storage card is
      // ready (initDirectories); 1800 is cleared first so it runs once.
      if(com.baidu.input.pub.AppState.settings.isFlagSet(1800) && StartupTask2.isIdle() && com.baidu.input.pub.AppState.suspendCount == 0) {
         SystemInfo.initDirectories(this);
         if(com.baidu.input.pub.AppState.sdcardReady) {
            com.baidu.input.pub.AppState.settings.setFlag(1800, false);
            (new StartupTask2(this)).start();
         }
      }

      // A handoff already committed (state 3) is finished here; dropping its pending data keeps
      // the next field from receiving it again.
      if(this.mmState == 3) {
         com.baidu.input.pub.AppState.resetPending();
         this.mmState = 0;
      }

      // Composing text is finished before hideSoft, which resets keyState and sets keyboardMode to
      // 0.
      this.imeController.finishComposing();
      this.hideSoft();
   }

   /**
    * Builds the shared state once per service instance; the views come later, in
    * onInitializeInterface.
    */
   @Override
   public final void onCreate() {
      super.onCreate();
      // Kept for screen metric, string and array lookups in later callbacks.
      this.resources = this.getResources();
      ResourceCache.loadResources(this, false);
      SystemInfo.initDirectories(this);
      SystemInfo.updateScreenMetrics(this.resources);
      SystemInfo.initAppInfo(this);
      // workBuffer[10] tracks the service lifecycle: 1 here and 2 at the end of onCreate, 3 and 4
      // in onInitializeInterface, 5 in onDestroy.
      com.baidu.input.pub.AppState.workBuffer[10] = 1;
      com.baidu.input.pub.AppState.initEngine(this);
      // device and client parameters of the service's requests (periodic task, statistics)
      SystemInfo.initRequestHeaders(this);
      // A model-name match turns on key code translation through TvKeyNavigator.fromKeyCode in
      // onKeyDown and onKeyUp.
      if(Build.MODEL != null && Build.MODEL.toLowerCase().contains("mibox")) {
         com.baidu.input.pub.AppState.isMiBox = true;
      }

      com.baidu.input.pub.AppState.commitString = new CoreString();
      com.baidu.input.pub.AppState.manInfo = this.resources.getString(R.string.maninfo);
      // Session, key state, player state and controller exist before LayoutConfig, the touch
      // handler and the candidate layouts below are bound to them.
      this.keyState = new com.baidu.input.ime.ImeInputSession(this);
      this.editorState = new com.baidu.input.ime.ImeKeyState();
      this.inputState = new com.baidu.input.ime.PlayerState();
      this.imeController = new com.baidu.input.ime.InputHandler(this);
      this.hwKeyHandler = TvKeyNavigator.getInstance(this);

      com.baidu.input.ime.LayoutConfig.init(this.editorState);
      KeymapTouchHandler.bindService(this);
      com.baidu.input.ime.cand.AbstractCandidateLayout.bindService(this);
      // reloadFlags 3 makes the first applyEditorInfo rebuild the base skin (bit 2) and the
      // hardware key map (bit 1); needReset makes onStartInputView apply the editor info if
      // onStartInput has not.
      com.baidu.input.pub.AppState.reloadFlags = 3;
      com.baidu.input.pub.AppState.needReset = true;
      // The first applyEditorInfo loads the settings (ImeSettings.skt1 and the rest).
      com.baidu.input.pub.AppState.configChanged = true;
      ConfigParser.setContext(this);
      NetworkTask.setContext(this);
      this.moreCandView = new MoreCandidateWordView(this);
      this.shutdownReceiver = new EventReceiver(this);
      // Receives the system shutdown broadcast; onDestroy unregisters it.
      this.registerReceiver(this.shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
      com.baidu.input.pub.AppState.imeService = this;
      // Counts up to three creations on API 8 or later while the app carries
      // ApplicationInfo.FLAG_EXTERNAL_STORAGE (262144), that is, runs from external storage.
      if(com.baidu.input.pub.AppState.sdkVersion >= 8 && com.baidu.input.pub.AppState.settings.getShort(1888) < 3 && (this.getApplicationInfo().flags & 262144) != 0) {
         com.baidu.input.pub.AppState.settings.incrementShort(1888);
      }

      // Lets onInitializeInterface start the crash-log task once, after creation.
      this.resetFlags[3] = true;
      com.baidu.input.pub.AppState.workBuffer[10] = 2;
      // The periodic task has no host and uses this service as context; onDestroy cancels whatever
      // it scheduled.
      this.startupTask = new PeriodicTask((com.baidu.TaskHost)null, 0, this);
      this.startupTask.scheduleNext();
   }

   /**
    * Enters hardware-keyboard input (keyboardMode 2) for the given editor input type: resets key
    * input, configures the editor, decides whether hardware candidates can be drawn and, unless
    * suspended, rebuilds through resetSysState.
    */
   private void prepareInputMode(int editorInputType) {
      ImeSettings.showDragLine = false;
      this.imeController.keyInput.reset();
      // The hardsym asset is read on first use only and cached in ResourceCache for every later
      // entry into hardware mode.
      if(ResourceCache.prefixes == null) {
         ResourceCache.prefixes = com.baidu.input.pub.AssetFiles.readAssetStrings(this, "hardsym");
      }

      this.inputState.hardInput = ImeSettings.hardInput;
      com.baidu.input.pub.AppState.keyboardMode = 2;
      this.resetFlags[0] = editorInputType == 0;
      this.imeController.setupEditor(editorInputType);
      // Hardware candidate input needs skin 0's input bar; without one both hardInput and
      // hardCandReady end false for this field.
      if(this.inputState.hardInput) {
         if(com.baidu.ThemeRenderer.instances[0].inputBar == null) {
            this.inputState.hardCandReady = false;
            this.inputState.hardInput = false;
         } else {
            this.inputState.hardCandReady = true;
            com.baidu.input.pub.AppState.imePanels = com.baidu.ThemeRenderer.instances[0].inputBar;
         }
      }

      // While suspended (suspendCount > 0) nothing is rebuilt and the mode drops to 0 with the
      // hardware flag cleared; while wordsBusy is set the rebuild still runs but the mode is left
      // at 0.
      if(com.baidu.input.pub.AppState.suspendCount == 0) {
         this.resetSysState();
         if(com.baidu.input.pub.AppState.wordsBusy) {
            com.baidu.input.pub.AppState.keyboardMode = 0;
         }
      } else {
         com.baidu.input.pub.AppState.keyboardMode = 0;
         com.baidu.input.pub.AppState.isHardKeyboard = false;
      }

      // Clears the configuration-changed mark that onStartInput and onStartInputView read to force
      // a soft keyboard reset.
      this.resetFlags[1] = false;
   }

   /**
    * Deletes one ideographic space (U+3000) at the cursor and returns whether the editor accepted
    * the deletion; an empty field or a null extracted text returns false.
    */
   public final boolean canEditMMres(boolean forbidBlank) {
      boolean isEditState = false;
      // Flags 0 asks for a one-time snapshot of the field's text and selection.
      ExtractedText eText = this.imeController.inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
      if(eText != null && eText.text != null && eText.text.length() > 0) {
         // Removes an ideographic space placed next to the cursor
         if(eText.selectionStart > 0) {
            // The character before the cursor is checked first; the one after it is looked at only
            // when the cursor sits at position 0 and forbidBlank is true.
            if(eText.text.charAt(eText.selectionStart - 1) == 12288) {
               isEditState = this.imeController.inputConnection.deleteSurroundingText(1, 0);
            }
         } else if(forbidBlank && eText.selectionStart < eText.text.length() && eText.text.charAt(eText.selectionStart) == 12288) {
            isEditState = this.imeController.inputConnection.deleteSurroundingText(0, 1);
         }
      }

      return isEditState;
   }

   /**
    * Delivers text handed in through AppState. With blankAllowed true (from onStartInputView) it
    * only removes a space at the cursor and marks the text active; with false (from onStartInput)
    * it commits the text into the matching editable field and checks that it landed. Failures show
    * a toast while counter 1889 stays positive.
    */
   private void handleMmInput(boolean blankAllowed) {
      boolean showToast = false;
      // The connection is refreshed first because the focused field can differ from the last call.
      this.imeController.inputConnection = this.getCurrentInputConnection();
      // Taking the pending text moves it into mmText; the literal "false" means nothing to insert,
      // and mmRetry marks the take as a retry (state 2) with a toast.
      if(com.baidu.input.pub.AppState.hasPending) {
         this.mmState = 1;
         com.baidu.input.pub.AppState.mmText = com.baidu.input.pub.AppState.takePendingText();
         if(com.baidu.input.pub.AppState.mmText.equals("false")) {
            this.mmState = 0;
         } else if(com.baidu.input.pub.AppState.mmRetry) {
            this.mmState = 2;
            showToast = true;
         }
      }

      // Recomputed on every call; only the blankAllowed branch can set it back to true.
      com.baidu.input.pub.AppState.mmActive = false;
      if(com.baidu.input.pub.AppState.mmText != null) {
         if(blankAllowed) {
            this.canEditMMres(true);
            // A retry state 2 is consumed here and counts down counter 1889, which the toast below
            // needs to be positive.
            if(this.mmState != 3 && !com.baidu.input.pub.AppState.mmText.equals("false")) {
               com.baidu.input.pub.AppState.mmActive = true;
               if(this.mmState == 2) {
                  this.mmState = 0;
                  com.baidu.input.pub.AppState.settings.decrementByte(1889);
               }

            } else {
               this.mmState = 0;
               com.baidu.input.pub.AppState.resetPending();
            }
         } else if(this.imeController.inputConnection.getExtractedText(new ExtractedTextRequest(), 0) != null) {
            // A committed handoff (state 3) in a read-only different field with a real id shows
            // the toast; in any other field its pending data is dropped. Either way the state
            // returns to 0.
            if(this.mmState == 3) {
               if(!this.editorState.editable && com.baidu.input.pub.AppState.mmFieldId != this.fieldId && this.fieldId != -1) {
                  showToast = true;
               } else {
                  com.baidu.input.pub.AppState.resetPending();
               }

               this.mmState = 0;
            } else if(this.mmState == 1) {
               this.mmState = 0;
               // Commits only into an editable field whose id equals mmFieldId, the one the text
               // was meant for.
               if(this.editorState.editable && com.baidu.input.pub.AppState.mmFieldId == this.fieldId && this.imeController.inputConnection != null) {
                  // canEditMMres(false) must delete a space just before the cursor; if nothing is
                  // deleted the commit is abandoned and the toast shown.
                  if(!this.canEditMMres(false)) {
                     showToast = true;
                  } else if(!com.baidu.input.pub.AppState.mmText.equals("false")) {
                     String mmText;
                     // stateFlags[46] selects trimming of surrounding whitespace before
                     // committing.
                     if(com.baidu.input.pub.AppState.stateFlags[46]) {
                        mmText = com.baidu.input.pub.AppState.mmText.trim();
                     } else {
                        mmText = com.baidu.input.pub.AppState.mmText;
                     }

                     // The text is committed in segments separated by '#'
                     String[] sArray = (com.baidu.input.pub.AppState.pendingArg1 != null ? mmText + com.baidu.input.pub.AppState.pendingArg1 : mmText).split(String.valueOf('#'));

                     // Example: text "ab" with pendingArg1 "#x" becomes "ab#x" and is committed as
                     // "ab" then "x"; trailing empty pieces are dropped by split.
                     for(int si = 0; si < sArray.length; ++si) {
                        this.imeController.commitText(sArray[si]);
                     }

                     ExtractedText extracted = this.imeController.inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
                     // Except for pendingType 2, success means the trimmed text appears somewhere
                     // in the field afterwards; pendingType 2 counts as committed without that
                     // check.
                     if(com.baidu.input.pub.AppState.pendingType != 2) {
                        String trimmed = mmText.trim();
                        if(extracted != null && extracted.text != null && extracted.text.toString().indexOf(trimmed) >= 0) {
                           this.mmState = 3;
                        } else {
                           showToast = true;
                        }
                     } else {
                        this.mmState = 3;
                     }
                  }
               } else {
                  showToast = true;
               }
            }

            // State 2 makes the next blankAllowed pass count down counter 1889.
            if(showToast && com.baidu.input.pub.AppState.settings.getShort(1889) > 0) {
               this.mmState = 2;
               StringBuilder toastMsg = new StringBuilder();
               // pendingType 1 shows the text followed by the mm_inputhere message; any other type
               // shows mm_pic_error.
               if(com.baidu.input.pub.AppState.pendingType == 1) {
                  toastMsg.append(com.baidu.input.pub.AppState.mmText);
                  toastMsg.append(this.getString(R.string.mm_inputhere));
               } else {
                  toastMsg.append(this.getString(R.string.mm_pic_error));
               }

               this.toast = Toast.makeText(this, toastMsg.toString(), Toast.LENGTH_LONG);
               this.toast.show();
            }

         }
      }
   }

   /**
    * Shows (true) or hides (false) the candidate strip. With candMode 2 and not pinned the
    * candidate view is reinitialised first, and the handwriting view resized when handMode is
    * above 1.
    */
   public final void changeCandState(boolean candEnabled) {
      if(this.inputState.candMode == 2 && !this.inputState.candPinned) {
         this.candidateView.init();
         if(this.editorState.handMode > 1 && this.softKeyboard != null) {
            this.softKeyboard.resizeHandView();
         }
      }

      // Showing needs a candidate bar and either keyboard type 2 or candMode 2; the isShown check
      // avoids showing an already visible view again.
      if(candEnabled) {
         if(this.inputState.hasCandidateBar && (com.baidu.input.pub.AppState.keyboardType == 2 || this.inputState.candMode == 2) && !this.candidateView.isShown()) {
            this.setCandidatesViewShown(true);
         }

      } else {
         // resetInput itself calls changeCandState(false), so only the pending keys are cleared here.
         this.imeController.resetKeys();
         // Hiding is skipped when type-2 keyboards keep candidates always shown, or when candMode
         // 2 is pinned; otherwise the controller's panels are hidden with the strip.
         if(com.baidu.input.pub.AppState.keyboardType != 2 || !com.baidu.input.pub.AppState.candAlwaysShown) {
            if(!this.inputState.candPinned || this.inputState.candMode != 2) {
               this.setCandidatesViewShown(false);
               this.imeController.hidePanels();
            }
         }
      }
   }

   /**
    * Frees the soft key map bitmap, closes all 19 key map slots and the more-candidates skins, and
    * with release true also drops every skin instance and theme bitmap. keymapCount 0 makes maps
    * rebuild on demand. Callers passing false rebuild skins above 0 themselves (applyEditorInfo,
    * onKeyboardHeightChanged).
    */
   public final void cleanKeyMaps(boolean release) {
      com.baidu.input.pub.AppState.keymapCount = 0;
      if(this.softKeyboard != null) {
         if(this.softKeyboard.keyMap != null) {
            this.softKeyboard.keyMap.recycleBitmap();
         }

         for(byte si = 0; si < 19; ++si) {
            this.softKeyboard.closeKeyMap(si);
         }

         this.softKeyboard.keyMap = null;
      }

      if(this.moreCandView != null) {
         this.moreCandView.cleanSkins();
      }

      // The theme buffer index flips on every call; onWindowHidden flips it as well.
      com.baidu.ThemeRenderer.toggleBufferIndex();
      if(release) {
         // Runs from SKIN_COUNT-1 down to 0 inclusive, whereas the callers that pass false stop
         // above 0 and keep the base skin.
         for(byte si = (byte)(com.baidu.ThemeRenderer.SKIN_COUNT - 1); si >= 0; --si) {
            com.baidu.ThemeRenderer.setInstance(si, false);
         }

         com.baidu.input.pub.AppState.imeSkin = null;
         com.baidu.input.pub.AppState.imePanels = null;
         com.baidu.ThemeRenderer.releaseBitmaps();
         com.baidu.ThemeRenderer.releaseAll();
      }

   }

   /**
    * Reads the editor's type and imeOptions into editFlags and stateFlags, resets candidates and
    * controller, reloads settings after a configuration change, and carries out the reloads in
    * reloadFlags: bit 2 rebuilds the base skin, otherwise bit 4 the other skins, and bit 1 the
    * hardware key map with its handler and candidate layout. Ends by clearing needReset.
    */
   private void applyEditorInfo(int typeCode, int flags, int fid) {
      this.fieldId = fid;
      this.editFlags = flags;
      // 268435456 is EditorInfo.IME_FLAG_NO_EXTRACT_UI.
      this.noExtractUi = (this.editFlags & 268435456) == 268435456;
      // The five action flags are cleared first so only the current editor's action remains set.
      com.baidu.input.pub.AppState.stateFlags[17] = false;
      com.baidu.input.pub.AppState.stateFlags[21] = false;
      com.baidu.input.pub.AppState.stateFlags[23] = false;
      com.baidu.input.pub.AppState.stateFlags[27] = false;
      com.baidu.input.pub.AppState.stateFlags[19] = false;
      // 131072 is InputType.TYPE_TEXT_FLAG_MULTI_LINE; multi-line fields keep no action code and
      // set none of the action flags.
      if((131072 & typeCode) == 0) {
         // 1610612736 covers IME_FLAG_NO_ENTER_ACTION and IME_FLAG_NO_ACCESSORY_ACTION; when
         // neither is set the action byte picks a flag: 2 go, 3 search, 4 send, 5 next, 6 done.
         // Example: imeOptions 3 leaves editFlags 3 and sets stateFlags[21].
         if((flags & 1610612736) == 0) {
            this.editFlags = flags & 255;
            switch(this.editFlags) {
            case 2:
               com.baidu.input.pub.AppState.stateFlags[23] = true;
               break;
            case 3:
               com.baidu.input.pub.AppState.stateFlags[21] = true;
               break;
            case 4:
               com.baidu.input.pub.AppState.stateFlags[27] = true;
               break;
            case 5:
               com.baidu.input.pub.AppState.stateFlags[17] = true;
               break;
            case 6:
               com.baidu.input.pub.AppState.stateFlags[19] = true;
               break;
            default:
               break;
            }
         } else {
            this.editFlags = flags & -256;
         }

         // 4080 is TYPE_MASK_VARIATION and 16 is TYPE_TEXT_VARIATION_URI, which sets
         // stateFlags[23], the same flag as the go action.
         if((typeCode & 4080) == 16) {
            com.baidu.input.pub.AppState.stateFlags[23] = true;
         }
      } else {
         this.editFlags = flags & -256;
      }

      com.baidu.input.pub.AppState.lastWord = null;
      this.keyState.setCandidates((String[])null);
      this.imeController.reset();
      SystemInfo.updateScreenMetrics(this.resources);
      // Hardware input survives only for editors with a non-zero input type; TYPE_NULL clears it.
      com.baidu.input.pub.AppState.isHardKeyboard = com.baidu.input.pub.AppState.isHardKeyboard & typeCode != 0;
      // configChanged is consumed here, so settings reload once per configuration change and once
      // at first start.
      ImeSettings.loadSettings(this, com.baidu.input.pub.AppState.configChanged);
      com.baidu.input.pub.AppState.configChanged = false;
      com.baidu.input.ime.LayoutConfig.reset();

      if(this.imeController.hintView == null) {
         this.imeController.hintView = new HintView(this);
      }

      // Reload requests wait while suspended; otherwise they are copied and cleared before
      // running, so each request is carried out once.
      if(com.baidu.input.pub.AppState.reloadFlags != 0 && com.baidu.input.pub.AppState.suspendCount == 0) {
         byte option = com.baidu.input.pub.AppState.reloadFlags;
         com.baidu.input.pub.AppState.reloadFlags = 0;
         if((option & 2) != 0) {
            this.inputState.hintShown = false;
            this.inputState.hintPending = false;
            // Releasing all skins then rebuilding instance 0 reloads the whole theme; the hint
            // state and app tracker are reset with it.
            this.cleanKeyMaps(true);
            com.baidu.ThemeRenderer.setInstance((byte)0, true);
            if(com.baidu.input.pub.AppState.appTracker != null) {
               com.baidu.input.pub.AppState.appTracker.reset();
            }
         } else if((option & 4) != 0) {
            this.cleanKeyMaps(false);

            // Instance 0 is kept and higher instances rebuilt; with a hardware keyboard type the
            // background is rebuilt and the candidate layout rebound to skin 0's candidate bar.
            for(byte si = (byte)(com.baidu.ThemeRenderer.SKIN_COUNT - 1); si > 0; --si) {
               com.baidu.ThemeRenderer.setInstance(si, false);
            }

            if(com.baidu.input.pub.AppState.keyboardType != 0) {
               if(com.baidu.ThemeRenderer.current != null) {
                  com.baidu.ThemeRenderer.current.buildBackground();
               }

               if(this.candHandler != null && com.baidu.ThemeRenderer.instances[0] != null) {
                  this.candHandler.setContext(com.baidu.ThemeRenderer.instances[0].candidateBar);
               }
            }
         }

         // Reload the hardware keyboard map, from assets for the default key map
         if((option & 1) != 0 && com.baidu.input.pub.AppState.keyboardType != 0) {
            StringBuilder sb = new StringBuilder();
            byte[] sp;
            // A key map chosen on the settings screen (BDT4) is read from the data directory; the
            // default one from assets, picking the file by hardware keyboard type 1 or 2.
            if(!ImeSettings.bdt4.equals(ResourceCache.defaultLabel)) {
               sp = com.baidu.input.pub.AssetFiles.readFileBytes(sb.append(com.baidu.input.pub.AppState.dataPath).append(ResourceCache.dirs[12]).toString(), false);
            } else {
               sp = com.baidu.input.pub.AssetFiles.readAssetBytes(this, sb.append(ResourceCache.dirs[11]).append(com.baidu.input.pub.AppState.keyboardType == 1?ResourceCache.dirs[26]:ResourceCache.dirs[27]).toString());
            }

            // Keyboard type 1 uses KeyEventHandler; any other non-zero type uses MetaKeyHandler. A
            // new handler is built on every bit-1 reload and loads the bytes read above.
            if(com.baidu.input.pub.AppState.keyboardType == 1) {
               this.inputHandler = new KeyEventHandler(this);
            } else {
               this.inputHandler = new MetaKeyHandler(this);
            }

            this.inputHandler.keyMap.load(sp, true);
            if(com.baidu.ThemeRenderer.current != null) {
               com.baidu.ThemeRenderer.current.buildBackground();
            }

            // Created once, full-width for type 1 and arrow-driven otherwise; later reloads only
            // refresh its context from skin 0.
            if(this.candHandler == null) {
               if(com.baidu.input.pub.AppState.keyboardType == 1) {
                  this.candHandler = new com.baidu.input.ime.cand.FullWidthCandidateLayout();
               } else {
                  this.candHandler = new com.baidu.input.ime.cand.ArrowCandidateLayout();
               }
            }

            if(this.subCandList == null) {
               this.subCandList = new com.baidu.input.ime.CandidateView2();
            }

            if(com.baidu.ThemeRenderer.instances[0] != null) {
               this.candHandler.setContext(com.baidu.ThemeRenderer.instances[0].candidateBar);
               com.baidu.input.pub.AppState.imeSkin = com.baidu.ThemeRenderer.instances[0].hintConfig;
            }

            // Built after setContext, so it reflects the current skin's candidate bar.
            this.candBinding = CandidateLayout.createFrom(this.candHandler.imeContext);
         }

         // Records the orientation this reload was built for; onConfigurationChanged compares it
         // to decide on a full reload.
         this.resetFlags[2] = com.baidu.input.pub.AppState.isPortrait;
      }

      // Cleared so onStartInputView does not apply the same editor info a second time.
      com.baidu.input.pub.AppState.needReset = false;
      com.baidu.input.pub.AppState.stateFlags[9] = false;
      CandidateRenderer.animState = 0;
      this.imeController.hideHint();
      // Hardware hint strings are loaded once, only with a hardware keyboard type; resetSysState
      // reads entries 0 to 4.
      if(com.baidu.input.pub.AppState.keyboardType != 0 && ResourceCache.backupList == null) {
         ResourceCache.backupList = this.resources.getStringArray(R.array.hardtip);
      }

   }

   /**
    * Refreshes the hardware handler's shift state only when it reads 0; inputHandler exists only
    * after a bit-1 key map load in applyEditorInfo.
    */
   public final void handleShiftStat() {
      if(this.inputHandler.getShiftState() == 0) {
         this.inputHandler.updateShiftState();
      }

   }

   /**
    * Does nothing when no toast is kept.
    */
   public final void closeToast() {
      if(this.toast != null) {
         this.toast.cancel();
         this.toast = null;
      }

   }

   /**
    * Prepares for a new editor: clears controller, session and panels, records input type and
    * package, applies the editor info, creates the recorders enabled by settings, counts app
    * starts and, unless wordsBusy is set, enters hardware input and delivers handed-in text.
    * workBuffer[8] climbs from 0 to 15 and returns to 0 only when the whole sequence completes.
    */
   @Override
   public final void onStartInput(EditorInfo attribute, boolean restarting) {
      com.baidu.input.pub.AppState.workBuffer[8] = 0;
      if(this.lastConfig == null) {
         this.lastConfig = new Configuration();
      }

      this.lastConfig.updateFrom(this.resources.getConfiguration());
      this.imeController.resetKeys();
      this.imeController.reset();
      this.inputState.needRelayout = false;
      this.inputState.hasCandidateBar = false;
      com.baidu.input.pub.AppState.workBuffer[8] = 1;
      // A fresh start or a configuration change drops the mode to 0; a plain restart keeps the
      // current mode.
      if(!restarting || this.resetFlags[1]) {
         com.baidu.input.pub.AppState.keyboardMode = 0;
      }

      this.imeController.finishComposing();
      com.baidu.input.pub.AppState.workBuffer[8] = 2;
      this.imeController.finishMultiTap();
      this.imeController.closeDialogs();
      com.baidu.input.pub.AppState.workBuffer[8] = 3;
      if(this.imeController.dxPanel != null) {
         this.imeController.dxPanel.clean();
         this.imeController.dxPanel = null;
      }

      if(this.keyState != null) {
         this.keyState.reset();
      }

      this.inputType = attribute.inputType;
      // The trimmed package name keys the phrase cache lookups and counts below.
      com.baidu.input.pub.AppState.packageName = attribute.packageName.trim();
      this.hideStatusIcon();
      com.baidu.input.pub.AppState.workBuffer[8] = 4;
      // The field counts as editable when either initial selection end is 0 or more; -1 for both
      // marks an editor without text access.
      this.editorState.editable = attribute.initialSelStart >= 0 || attribute.initialSelEnd >= 0;
      this.applyEditorInfo(attribute.inputType, attribute.imeOptions, attribute.fieldId);
      com.baidu.input.pub.AppState.workBuffer[8] = 5;
      if(this.handler == null) {
         this.handler = new Handler();
      }

      if(com.baidu.input.pub.AppState.notiManager == null) {
         com.baidu.input.pub.AppState.notiManager = new NotiManager(this.getApplicationContext());
      }

      com.baidu.input.pub.AppState.notiManager.loadRecords();
      this.inputState.setStateFlag((byte)10, false);
      com.baidu.input.pub.AppState.workBuffer[8] = 6;
      // Settings 1813, 1814, 1815 and 1822 enable the background worker, the input logger, the
      // word record store and the handwriting recorder; each object is created once and reused on
      // later starts.
      if(com.baidu.input.pub.AppState.settings.isFlagSet(1813)) {
         if(this.bgWorker == null) {
            this.bgWorker = new com.baidu.input.ime.BackgroundWorker();
         }

         this.bgWorker.start();
      }

      com.baidu.input.pub.AppState.workBuffer[8] = 7;
      if(com.baidu.input.pub.AppState.settings.isFlagSet(1814)) {
         if(com.baidu.input.pub.AppState.imeListener == null) {
            com.baidu.input.pub.AppState.imeListener = new InputLogger();
         }

         com.baidu.input.pub.AppState.imeListener.start();
      }

      // Event 22 records the time of each fresh start in an editable field.
      if(!restarting && this.editorState.editable) {
         com.baidu.input.pub.AppState.sendLongEvent((byte)22, System.currentTimeMillis());
      }

      com.baidu.input.pub.AppState.workBuffer[8] = 8;
      if(com.baidu.input.pub.AppState.settings.isFlagSet(1815) && com.baidu.input.pub.AppState.wordRecordStore == null) {
         com.baidu.input.pub.AppState.wordRecordStore = new com.baidu.input.ime.WordRecordStore();
      }

      com.baidu.input.pub.AppState.workBuffer[8] = 9;
      if(com.baidu.input.pub.AppState.settings.isFlagSet(1822) && com.baidu.input.pub.AppState.handWritingRecorder == null) {
         com.baidu.input.pub.AppState.handWritingRecorder = new HandWritingRecorder();
      }

      com.baidu.input.pub.AppState.workBuffer[8] = 10;
      if(com.baidu.input.pub.AppState.appTracker == null) {
         com.baidu.input.pub.AppState.appTracker = new com.baidu.input.ime.AppTracker(this);
      }

      TvKeyNavigator.keyboardHidden = false;
      com.baidu.input.pub.AppState.workBuffer[8] = 11;
      // On a fresh start the phrase cache looks up the package; search-action fields (flag 21)
      // bump counter 1907 and kind 8, otherwise go or URI fields (flag 23) bump 1906 and kind 4.
      if(!restarting) {
         if(com.baidu.input.pub.AppState.phraseCache == null) {
            com.baidu.input.pub.AppState.phraseCache = new PhraseCache(this);
         }

         int phraseLen = com.baidu.input.pub.AppState.phraseCache.lookupWord(com.baidu.input.pub.AppState.packageName);
         if(com.baidu.input.pub.AppState.stateFlags[21]) {
            com.baidu.input.pub.AppState.settings.incrementByteCapped(1907);
            com.baidu.input.pub.AppState.phraseCache.bumpCount((byte)8, com.baidu.input.pub.AppState.packageName);
         } else if(com.baidu.input.pub.AppState.stateFlags[23]) {
            com.baidu.input.pub.AppState.settings.incrementByteCapped(1906);
            com.baidu.input.pub.AppState.phraseCache.bumpCount((byte)4, com.baidu.input.pub.AppState.packageName);
         }

         if(com.baidu.input.pub.AppState.settings.isFlagSet(1813) && this.bgWorker != null && this.editorState.editable && phraseLen > 0) {
            // Record type priority: flag 46 gives 2, then flag 28 gives 5, search (21) gives 1,
            // flag 43 gives 3, and 0 otherwise.
            int eType = 0;
            if(com.baidu.input.pub.AppState.stateFlags[46]) {
               eType = 2;
            } else if(com.baidu.input.pub.AppState.stateFlags[28]) {
               eType = 5;
            } else if(com.baidu.input.pub.AppState.stateFlags[21]) {
               eType = 1;
            } else if(com.baidu.input.pub.AppState.stateFlags[43]) {
               eType = 3;
            }

            this.bgWorker.record(1, phraseLen, eType);
         }

         if(this.editorState.editable && phraseLen > 0) {
            // The lookup result is narrowed to a byte for the event.
            com.baidu.input.pub.AppState.sendByteEvent((byte)21, (byte)11, (byte)phraseLen);
         }

         com.baidu.input.pub.AppState.appTracker.onAppStarted(phraseLen);
      }

      com.baidu.input.pub.AppState.workBuffer[8] = 12;
      // Composing and raw text of the previous field are dropped so none of it reaches the new
      // one.
      if(this.keyState.committedText != null) {
         this.keyState.committedText = null;
      }

      if(this.keyState.rawText != null) {
         this.keyState.rawText = null;
      }

      this.keyState.composing = false;
      this.keyState.mediaPending = false;
      this.keyState.nextSymbol = 0;
      // The key segment tables are reloaded if any of the four is missing.
      if(this.keyState.keySegments == null || this.keyState.segmentIndexA == null || this.keyState.segmentIndexB == null || this.keyState.extraChars == null) {
         this.keyState.loadKeySegments(this);
      }

      // While wordsBusy is set, the startup task, hardware mode and handoff are all left for a
      // later start.
      if(!com.baidu.input.pub.AppState.wordsBusy) {
         com.baidu.input.pub.AppState.workBuffer[8] = 13;
         // Unlike onUnbindInput, storage state is not refreshed here; the last known sdcardReady
         // decides.
         if(com.baidu.input.pub.AppState.settings.isFlagSet(1800) && com.baidu.input.pub.AppState.sdcardReady && com.baidu.input.pub.AppState.suspendCount == 0 && StartupTask2.isIdle()) {
            com.baidu.input.pub.AppState.settings.setFlag(1800, false);
            (new StartupTask2(this)).start();
         }

         com.baidu.input.pub.AppState.workBuffer[8] = 14;
         // Hardware mode is entered before any view shows when isHardKeyboard is still set from
         // earlier typing.
         if(com.baidu.input.pub.AppState.isHardKeyboard) {
            this.prepareInputMode(attribute.inputType);
         }

         com.baidu.input.pub.AppState.workBuffer[8] = 15;
         this.handleMmInput(false);
         com.baidu.input.pub.AppState.workBuffer[8] = 0;
      }
   }

   /**
    * Runs each time the keyboard view is shown: applies pending editor info, sets up the soft
    * keyboard when needed, refreshes notification counts and a periodic dictionary notification on
    * fresh starts, rebuilds the layout and finishes any handoff in blankAllowed mode.
    */
   @Override
   public final void onStartInputView(EditorInfo attribute, boolean restarting) {
      this.editorState.editable = attribute.initialSelStart >= 0 || attribute.initialSelEnd >= 0;
      if(com.baidu.input.pub.AppState.needReset) {
         this.applyEditorInfo(attribute.inputType, attribute.imeOptions, attribute.fieldId);
      }

      // Hardware mode (2) is left as is. Otherwise the soft keyboard is set up again unless this
      // is a restart already in mode 1 with no configuration change and a non-TYPE_NULL editor
      // last time.
      if(com.baidu.input.pub.AppState.keyboardMode != 2 && (!restarting || com.baidu.input.pub.AppState.keyboardMode != 1 || this.resetFlags[1] || this.resetFlags[0])) {
         com.baidu.input.pub.AppState.keyboardMode = 1;
         this.resetFlags[0] = attribute.inputType == 0;
         this.imeController.setupEditor(attribute.inputType);
      }

      // The private commands "ime_on" here and "ime_off" in onWindowHidden tell the editor the
      // keyboard state while mmEditMode is 1.
      if(this.isMmEdit()) {
         this.getCurrentInputConnection().performPrivateCommand("ime_on", null);
      }

      KeymapTouchHandler.needsRefresh = true;

      TvKeyNavigator.keyboardHidden = false;
      if(!restarting) {
         com.baidu.input.pub.AppState.startTime = System.currentTimeMillis();
         // Slots: 0 unread messages, 1 the low bit of setting 1803, 2 messages of type 10, 3 a
         // copy of slot 0 plus one when slot 1 is 0, only with flag 2150 set. Example: 3 unread
         // and bit 0 give slot 3 the value 4.
         if(com.baidu.input.pub.AppState.notiCounts != null) {
            com.baidu.input.pub.AppState.notiCounts[0] = 0;
            com.baidu.input.pub.AppState.notiCounts[3] = 0;
            com.baidu.input.pub.AppState.notiCounts[2] = 0;
            com.baidu.input.pub.AppState.notiCounts[1] = 0;
         }

         com.baidu.input.pub.AppState.latestMessage = null;
         if(com.baidu.input.pub.AppState.notiManager != null) {
            if(com.baidu.input.pub.AppState.notiCounts == null) {
               com.baidu.input.pub.AppState.notiCounts = new int[4];
            }

            com.baidu.input.pub.AppState.notiCounts[0] = com.baidu.input.pub.AppState.notiManager.countUnread();
            com.baidu.input.pub.AppState.notiCounts[2] = com.baidu.input.pub.AppState.notiManager.countOfType(10);
            com.baidu.input.pub.AppState.notiCounts[1] = com.baidu.input.pub.AppState.settings.getShort(1803) & 1;
            if(com.baidu.input.pub.AppState.settings.isFlagSet(2150)) {
               com.baidu.input.pub.AppState.notiCounts[3] = com.baidu.input.pub.AppState.notiCounts[0];
               if(com.baidu.input.pub.AppState.notiCounts[1] == 0) {
                  com.baidu.input.pub.AppState.notiCounts[3]++;
               }
            }

            com.baidu.input.pub.AppState.latestMessage = com.baidu.input.pub.AppState.notiManager.getLatestMessage();
         }

         // How many starts pass between two dictionary notifications, by network type
         int threshold = 10;
         // Example: network type 3 gives 2, so counter 1913 at 2 or more is reset to 0 and the
         // notification file read; unknown types keep 10.
         switch(com.baidu.input.pub.AppState.networkType) {
         case 0:
            threshold = 6;
            break;
         case 1:
         case 2:
            threshold = 4;
            break;
         case 3:
            threshold = 2;
         }

         if(com.baidu.input.pub.AppState.settings.getShort(1913) >= threshold) {
            com.baidu.input.pub.AppState.settings.setShort(1913, 0);
            // The file is decoded as UTF-16LE; a missing or empty file posts nothing, though the
            // counter is already reset.
            byte[] cikuInfo = com.baidu.input.pub.AssetFiles.readFileBytes(com.baidu.input.pub.AppState.dataPath + "notification", true);
            if(cikuInfo != null && cikuInfo.length > 0) {
               try {
                  String message = new String(cikuInfo, "UTF-16LE");
                  NotificationManager notiMgr = (NotificationManager)this.getSystemService("notification");
                  Notification notification = new Notification(R.drawable.noti, this.getString(R.string.ciku_biword), System.currentTimeMillis());
                  // FLAG_AUTO_CANCEL removes the notification when tapped, and notify with id 68
                  // replaces an earlier one with that id.
                  notification.flags = Notification.FLAG_AUTO_CANCEL;
                  Intent intent = com.baidu.input.pub.ImeLauncher.createUpdateIntent(this, 4, -1, true);
                  PendingIntent contentIntent = PendingIntent.getActivity(this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                  notification.setLatestEventInfo(this, this.getString(R.string.ciku_biword), message, contentIntent);
                  notiMgr.notify(68, notification);
               } catch (Exception ignored) {
                  ;
               }
            }
         }

         // With setting 1887 at 1 and flag 1805 on the proxy is refreshed; once a network is
         // present 1887 becomes 18, so the check stops matching.
         if(com.baidu.input.pub.AppState.settings.getShort(1887) == 1 && com.baidu.input.pub.AppState.settings.isFlagSet(1805)) {
            SystemInfo.updateNetworkProxy(this);
            if(com.baidu.input.pub.AppState.networkType > 0) {
               com.baidu.input.pub.AppState.settings.setShort(1887, 18);
            }
         }
      }

      this.inputState.setStateFlag((byte)6, false);
      com.baidu.input.pub.AppState.stateFlags[14] = false;
      // Not suspended: rebuild for the current mode and relayout the keyboard view created by
      // onInitializeInterface.
      if(com.baidu.input.pub.AppState.suspendCount == 0) {
         this.resetSysState();
         this.softKeyboard.requestLayout();
      }

      // A one-time guide opens panel 1 and posts run at once; it waits while the more-candidates
      // page is open or the configuration has just changed.
      if(com.baidu.input.pub.AppState.showGuide && !this.moreCandView.isShowing() && !this.resetFlags[1]) {
         com.baidu.input.pub.AppState.showGuide = false;
         this.imeController.showPanel(1);
         com.baidu.input.pub.AppState.stateFlags[47] = true;
         this.startRunner(0);
      }

      this.resetFlags[1] = false;
      // blankAllowed true only activates the text and consumes states 2 and 3; committing happens
      // in onStartInput.
      this.handleMmInput(true);
      if(!restarting) {
         com.baidu.input.pub.AppState.sendByteEvent((byte)22, (byte)4, this.inputState.themeIndex);
      }

   }

   /**
    * True only with a live connection and mmEditMode 1.
    */
   public final boolean isMmEdit() {
      if(this.imeController.inputConnection != null) {
         return com.baidu.input.pub.AppState.mmEditMode == 1;
      } else {
         return false;
      }
   }

   /**
    * Leaves the editor: cancels posted runs and drops the handler, ends handwriting, closes the
    * toast and composing, marks the editor info for reapplying at the next view start and, unless
    * suspended, frees key maps.
    */
   @Override
   public final void onFinishInput() {
      super.onFinishInput();
      if(this.handler != null) {
         this.handler.removeCallbacks(this);
         this.handler = null;
      }

      if(this.inputState.handwriting) {
         this.inputState.handwriting = false;
         this.softKeyboard.loadHW(false);
         com.baidu.input.pub.AppState.hwStrokes = null;
         com.baidu.input.pub.AppState.hwPoints = null;
      }

      this.closeToast();
      this.imeController.finishComposing();
      com.baidu.input.pub.AppState.needReset = true;
      if(com.baidu.input.pub.AppState.suspendCount == 0) {
         this.cleanKeyMaps(false);
      }

      // The mode drops to 0 only when the input view is gone, so a visible keyboard keeps its mode
      // across fields.
      if(!this.isInputViewShown()) {
         com.baidu.input.pub.AppState.keyboardMode = 0;
      }

      com.baidu.input.pub.AppState.pendingCommit = null;
   }

   /**
    * Any composing text left from an earlier client is finished when a new one binds.
    */
   @Override
   public final void onBindInput() {
      this.imeController.finishComposing();
   }

   /**
    * Handles rotation and keyboard changes: closes the key map popup and marks the change; unless
    * hardware mode sees an identical configuration, it saves settings, picks what applyEditorInfo
    * will reload and passes the change to the framework, which otherwise never sees it.
    */
   @Override
   public final void onConfigurationChanged(Configuration cfg) {
      if(com.baidu.input.pub.AppState.keymapPopup != null && com.baidu.input.pub.AppState.keymapPopup.isShowing()) {
         com.baidu.input.pub.AppState.keymapPopup.dismiss();
      }

      this.resetFlags[1] = true;
      com.baidu.input.pub.AppState.configChanged = true;
      // Example: in hardware mode with lastConfig equal to cfg only the two marks above are set.
      if(com.baidu.input.pub.AppState.keyboardMode != 2 || this.lastConfig == null || !this.lastConfig.equals(cfg)) {
         if(com.baidu.input.pub.AppState.keyboardMode == 1) {
            this.softKeyboard.endHold();
            this.inputState.holding = false;
         }

         this.closeToast();
         this.imeController.finishComposing();
         com.baidu.input.pub.AppState.settings.save(false);
         boolean hardKeyExposed = false;
         // Orientation 1 is ORIENTATION_PORTRAIT.
         if(cfg.orientation == 1) {
            hardKeyExposed = true;
         }

         // A changed orientation since the last reload requests a full reload (3); otherwise a
         // hardware keyboard that is not hidden (hardKeyboardHidden 2 is HARDKEYBOARDHIDDEN_YES)
         // adds the key map bit.
         if(this.resetFlags[2] != hardKeyExposed) {
            com.baidu.input.pub.AppState.reloadFlags = 3;
         } else if(cfg.hardKeyboardHidden != 2) {
            com.baidu.input.pub.AppState.reloadFlags = (byte)(com.baidu.input.pub.AppState.reloadFlags | 1);
         }

         com.baidu.input.pub.AppState.needReset = true;
         super.onConfigurationChanged(cfg);
      }
   }

   /**
    * Hides the input view while suspended or in hardware mode; when the framework itself would
    * hide it, the mode also drops to 0.
    */
   @Override
   public final boolean onEvaluateInputViewShown() {
      if(com.baidu.input.pub.AppState.suspendCount <= 0 && com.baidu.input.pub.AppState.keyboardMode != 2) {
         if(super.onEvaluateInputViewShown()) {
            return true;
         } else {
            com.baidu.input.pub.AppState.keyboardMode = 0;
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Screen type 1 forces fullscreen and 2 forbids it; otherwise fullscreen follows the framework
    * only with the extract view setting on, compact mode off and the editor allowing extract UI.
    * Before the keyboard view exists the answer is false.
    */
   @Override
   public final boolean onEvaluateFullscreenMode() {
      boolean fullscrn = false;
      if(this.softKeyboard != null) {
         switch(this.softKeyboard.getScreenType()) {
         case 1:
            fullscrn = true;
            break;
         case 2:
            fullscrn = false;
            break;
         default:
            if(ImeSettings.exView && !com.baidu.input.pub.AppState.compactMode) {
               fullscrn = super.onEvaluateFullscreenMode() && !this.noExtractUi;
            } else {
               fullscrn = false;
            }
         }
      }

      return fullscrn;
   }

   @Override
   public final void onComputeInsets(InputMethodService.Insets insets) {
      super.onComputeInsets(insets);
      // Outside fullscreen the application's content area ends where the visible keyboard begins,
      // so the editor is laid out above it.
      if(!this.isFullscreenMode()) {
         insets.contentTopInsets = insets.visibleTopInsets;
      }

   }

   /**
    * Stops the periodic task, hides and frees views and skins, and forces every store to write.
    * Unless keepAlive is set it shuts the engines, releases the cipher, unregisters the shutdown
    * receiver and ends the process.
    */
   @Override
   public final void onDestroy() {
      super.onDestroy();
      if(this.startupTask != null) {
         this.startupTask.cancelScheduled();
      }

      this.hideSoft();
      this.cleanKeyMaps(true);
      this.save2Core(true);
      if(!com.baidu.input.pub.AppState.keepAlive) {
         // Shutdown holds the engine's monitor, so other code synchronised on imeEngine does not
         // run at the same time.
         synchronized(com.baidu.input.pub.AppState.imeEngine) {
            com.baidu.input.pub.AppState.shutdownEngines();
            com.baidu.input.pub.AppState.imeEngine = null;
         }

         com.baidu.input.pub.AppState.releaseCipher();
         if(this.bgWorker != null) {
            this.bgWorker = null;
         }

         this.unregisterReceiver(this.shutdownReceiver);
         com.baidu.input.pub.AppState.workBuffer[10] = 5;
         // System.exit ends the whole process; nothing after this runs.
         System.exit(0);
      }

   }

   /**
    * Runs when the keyboard window hides: notifies the editor, counts the hide, clears input,
    * popups, panels and dialogs, opens the list editor if one was requested, then saves without
    * forcing a flush.
    */
   @Override
   public final void onWindowHidden() {
      if(this.isMmEdit()) {
         this.getCurrentInputConnection().performPrivateCommand("ime_off", null);
      }

      com.baidu.input.pub.AppState.sendByteEvent((byte)19, (byte)7, (byte)0);
      if(com.baidu.input.pub.AppState.settings.isFlagSet(1815)) {
         if(com.baidu.input.pub.AppState.phraseCache != null) {
            com.baidu.input.pub.AppState.phraseCache.bumpCount((byte)2, com.baidu.input.pub.AppState.packageName);
         }
      }

      this.imeController.resetKeys();
      if(com.baidu.input.pub.AppState.keymapPopup != null && com.baidu.input.pub.AppState.keymapPopup.isShowing()) {
         com.baidu.input.pub.AppState.keymapPopup.dismiss();
      }

      // In soft keyboard mode a pending multi-tap is finished and a key hold released.
      if(com.baidu.input.pub.AppState.keyboardMode == 1) {
         this.imeController.finishMultiTap();
         this.inputState.holding = false;
      }

      this.closeToast();
      this.imeController.resetInput();
      this.imeController.finishComposing();
      this.imeController.reset();
      if(this.imeController.dxPanel != null) {
         this.imeController.dxPanel.clean();
         this.imeController.dxPanel = null;
      }

      if(com.baidu.input.pub.AppState.keyboardMode == 1 && this.inputState.handwriting) {
         this.softKeyboard.resetHW(false);
      }

      this.imeController.hideHint();
      this.imeController.closeDialogs();
      // A view still reported shown keeps soft keyboard mode; otherwise redraw requests clear, the
      // mode drops to 0 and symbol and edit modes end.
      if(this.isInputViewShown()) {
         com.baidu.input.pub.AppState.keyboardMode = 1;
      } else {
         this.inputState.redrawFlags = 0;
         com.baidu.input.pub.AppState.keyboardMode = 0;
         this.editorState.symbolMode = false;
         this.editorState.editMode = false;
      }

      // The list editor starts only after the window is hidden; FLAG_ACTIVITY_NEW_TASK (268435456)
      // is needed to start an activity from a service, and it receives the language type and the
      // soft key map's list items.
      if(this.editorState.openListEditor) {
         this.editorState.openListEditor = false;
         Intent intent = new Intent();
         intent.setClass(this, ImeListEditorActivity.class);
         intent.setFlags(268435456);
         intent.putExtra("langtype", this.editorState.inputType);
         intent.putExtra("label", softKeyboard.keyMap.listItems);
         this.startActivity(intent);
      }

      com.baidu.ThemeRenderer.toggleBufferIndex();
      // alwaysFlush false is passed on to every store.
      this.save2Core(false);
   }

   /**
    * Forwards selection changes to the compose engine and the dx panel. The panel reacts only when
    * checkSelection accepts the new range: the first change after waitingSelection was set just
    * clears that mark; later ones update the panel when ready, or clean it when composing is
    * locked or the update throws.
    */
   @Override
   public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
      super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
      if(this.softKeyboard != null && this.softKeyboard.composeEngine != null) {
         this.softKeyboard.composeEngine.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
      }

      if(this.imeController.dxPanel != null && this.imeController.dxPanel.checkSelection(newSelStart, newSelEnd)) {
         if(!this.imeController.dxPanel.waitingSelection) {
            if(this.imeController.dxPanel.isReady()) {
               if(this.imeController.composingLocked) {
                  this.imeController.dxPanel.clean();
               } else {
                  try {
                     this.imeController.dxPanel.onSelectionChanged(oldSelStart, oldSelEnd, newSelStart, newSelEnd);
                  } catch (Exception e) {
                     this.imeController.dxPanel.clean();
                  }
               }
            }
         } else {
            this.imeController.dxPanel.waitingSelection = false;
         }
      }

   }

   /**
    * Deferred work posted by startRunner. In mode 0 it only finishes multi-tap. needRelayout
    * rebuilds through resetSysState and counts the relayout in 1912; the low two bits of
    * redrawFlags then choose between opening the more-candidates page (1) and redrawing candidates
    * and keyboard (2).
    */
   @Override
   public final void run() {
      if(com.baidu.input.pub.AppState.keyboardMode != 0) {
         if(this.inputState.needRelayout) {
            this.inputState.needRelayout = false;
            com.baidu.input.pub.AppState.settings.incrementShort(1912);
            this.resetSysState();
            this.softKeyboard.requestLayout();
            this.inputState.setStateFlag((byte)5, false);
            com.baidu.input.pub.AppState.sendByteEvent((byte)8, (byte)4, this.inputState.themeIndex);
         }

         if(this.inputState.redrawFlags != 0) {
            // Case 1 clears redrawFlags; case 2 leaves it as is.
            switch((byte)(this.inputState.redrawFlags & 3)) {
            case 1:
               this.inputState.redrawFlags = 0;
               this.imeController.keyDown.reset();
               this.imeController.keyInput.reset();
               // In hand modes 1 and 2 symbol mode resets candIndex to -1; in modes 3 and 4 only
               // when the candidate bar also has focus.
               switch(this.editorState.handMode) {
               case 1:
               case 2:
                  if(this.editorState.symbolMode) {
                     com.baidu.input.pub.AppState.candIndex = -1;
                  }
                  break;
               case 3:
               case 4:
                  if(this.editorState.symbolMode && com.baidu.input.pub.AppState.candFocused) {
                     com.baidu.input.pub.AppState.candIndex = -1;
                  }
               }

               this.moreCandView.setKeymapType(this.imeController.pendingText); // the page's skin name (MOR/LIS) handleAction wrote
               this.moreCandView.show(this.softKeyboard);
               if(this.moreCandView.isShowing()) {
                  this.hwKeyHandler.bind(this.moreCandView.getCurrentKeyMap(), this.softKeyboard.candidateDrawer); // the remote moves over the page's keys
               }
               // With candMode 2 the candidate handler is switched for the page and the keyboard
               // laid out again.
               if(this.inputState.candMode == 2) {
                  this.switchCandHandler();
                  this.softKeyboard.requestLayout();
               }
               break;
            case 2:
               this.imeController.keyDown.reset();
               this.imeController.keyInput.reset();
               if(this.inputState.hasCandidateBar) {
                  this.candidateView.postInvalidate();
               }

               this.softKeyboard.postInvalidate();
            }
         }
      }

      this.imeController.finishMultiTap();
   }

   /**
    * Saves settings and then each store that exists and whose setting is on; alwaysFlush is passed
    * unchanged to every store, true from onDestroy and false from onWindowHidden.
    */
   public final void save2Core(boolean alwaysFlush) {
      this.keyState.flushIfNeeded(alwaysFlush);
      com.baidu.input.pub.AppState.settings.save(true);
      if(com.baidu.input.pub.AppState.settings.isFlagSet(1815) && com.baidu.input.pub.AppState.wordRecordStore != null) {
         com.baidu.input.pub.AppState.wordRecordStore.save(alwaysFlush);
      }

      if(this.keyState != null) {
         com.baidu.input.pub.AppState.wordHistory.save(alwaysFlush);
      }

      if(com.baidu.input.pub.AppState.settings.isFlagSet(1813) && this.bgWorker != null) {
         this.bgWorker.save(alwaysFlush);
      }

      if(com.baidu.input.pub.AppState.settings.isFlagSet(1814) && com.baidu.input.pub.AppState.imeListener != null) {
         com.baidu.input.pub.AppState.imeListener.flush(alwaysFlush);
      }

      if(com.baidu.input.pub.AppState.settings.isFlagSet(1815) && com.baidu.input.pub.AppState.phraseCache != null) {
         com.baidu.input.pub.AppState.phraseCache.flush(alwaysFlush);
      }

      if(com.baidu.input.pub.AppState.recordStore != null) {
         com.baidu.input.pub.AppState.recordStore.save(alwaysFlush);
      }

      if(com.baidu.input.pub.AppState.backupRecordStore != null) {
         com.baidu.input.pub.AppState.backupRecordStore.save(alwaysFlush);
      }

      if(com.baidu.input.pub.AppState.settings.isFlagSet(1822) && com.baidu.input.pub.AppState.handWritingRecorder != null) {
         com.baidu.input.pub.AppState.handWritingRecorder.flush(alwaysFlush);
      }

   }

   // 0 posts now, a negative value cancels, a positive value is a delay in milliseconds
   public final void startRunner(int delaySort) {
      // Does nothing while handler is null, that is before onStartInput or after onFinishInput.
      if(this.handler != null) {
         if(delaySort == 0) {
            this.handler.post(this);
         } else if(delaySort < 0) {
            this.handler.removeCallbacks(this);
         } else {
            this.handler.postDelayed(this, (long)delaySort);
         }
      }

   }

   /**
    * Chooses the source the candidate view draws from, then reinitialises it. stateFlags[42]
    * always selects the soft keyboard's drawer.
    */
   public final void switchCandHandler() {
      if(com.baidu.input.pub.AppState.stateFlags[42]) {
         this.candidateView.setCandler(this.softKeyboard.candidateDrawer);
      } else {
         // Soft mode uses the drawer outside symbol and edit modes; inside them candMode 2 clears
         // the handler and other values keep the previous one. Hardware mode turns on the
         // candidate bar and uses the hardware layout and sublist; mode 0 changes nothing.
         switch(com.baidu.input.pub.AppState.keyboardMode) {
         case 1:
            if(!this.editorState.symbolMode && !this.editorState.editMode) {
               this.candidateView.setCandler(this.softKeyboard.candidateDrawer);
            } else if(this.inputState.candMode == 2) {
               this.candidateView.setCandler(null);
            }
            break;
         case 2:
            this.inputState.hasCandidateBar = true;
            this.imeController.setSublist(this.subCandList);
            this.candidateView.setCandler(this.candHandler);
         }
      }

      this.candidateView.init();
   }

   /**
    * Rebuilds input state for the current keyboardMode: engine key map and scheme, soft map or
    * hardware candidate style, key and hint reset, candidate handler and visibility, then
    * mode-specific setup. workBuffer[16] marks each stage from 0 to 14.
    */
   public final void resetSysState() {
      com.baidu.input.pub.AppState.workBuffer[16] = 0;
      com.baidu.ThemeRenderer.shiftState = this.editorState.inputMode;
      com.baidu.ThemeRenderer.actionState = this.editorState.keymapType;
      // The engine's key map is cleared only when the editor state reports a key map different
      // from last time.
      if(!this.editorState.isSameKeymap()) {
         com.baidu.input.pub.AppState.imeEngine.PlCleanKeyMap();
      }

      com.baidu.input.pub.AppState.workBuffer[16] = 1;
      if(com.baidu.input.pub.AppState.imeEngine != null) {
         // With ImeSettings.shuangpin on and a pinyin key map, PlSetSP gets cfgPathAlt when
         // hasCfgAlt is set and inputMode is 1, and cfgPath otherwise; all other cases pass "".
         if(ImeSettings.shuangpin && this.editorState.isPinyin()) {
            if(com.baidu.input.pub.AppState.hasCfgAlt && this.editorState.inputMode == 1) {
               com.baidu.input.pub.AppState.imeEngine.PlSetSP(com.baidu.input.pub.AppState.cfgPathAlt);
            } else {
               com.baidu.input.pub.AppState.imeEngine.PlSetSP(com.baidu.input.pub.AppState.cfgPath);
            }

            // The sptable asset is loaded once into keyState's code table; a missing asset leaves
            // it null for the next rebuild to retry.
            if(this.keyState.codeTable == null) {
               byte[] spTableData = com.baidu.input.pub.AssetFiles.readAssetBytes(this, "sptable");
               if(spTableData != null) {
                  this.keyState.loadSegmentTable(spTableData);
               }
            }
         } else {
            com.baidu.input.pub.AppState.imeEngine.PlSetSP("");
         }
      }

      com.baidu.input.pub.AppState.workBuffer[16] = 2;
      // Keymap types 36 and 37 select the alternate skin state.
      com.baidu.ThemeRenderer.updateSkinState(this.editorState.keymapType == 36 || this.editorState.keymapType == 37);
      // Soft mode loads the soft map, rebuilding it on a keymap change, and rebinds remote
      // navigation to it; hardware mode styles the sublist from candBinding and takes its height.
      if(com.baidu.input.pub.AppState.keyboardMode == 1) {
         com.baidu.input.pub.AppState.workBuffer[16] = 3;
         this.softKeyboard.loadSoftMap(!this.editorState.isSameKeymap());
         this.hwKeyHandler.bind(this.softKeyboard.keyMap, this.softKeyboard.candidateDrawer);
      } else {
         com.baidu.input.pub.AppState.workBuffer[16] = 4;
         if(this.subCandList != null) {
            this.subCandList.setStyle(this.candBinding);
            this.inputState.candHeight = (short)this.subCandList.height;
         }

         if(!this.editorState.isSameKeymap()) {
            // On a keymap change fullWidth follows keyboard type 1 and the key state is bound to
            // the controller again.
            com.baidu.input.pub.AppState.fullWidth = com.baidu.input.pub.AppState.keyboardType == 1;
            this.editorState.bind(this.imeController);
         }

         com.baidu.input.pub.AppState.keymapCount = 0;
      }

      // Example: a screen 1920 pixels wide gives 640.
      SoftKeyboardView.defaultTrailColor = com.baidu.input.pub.AppState.screenWidth / 3;
      com.baidu.input.pub.AppState.workBuffer[16] = 5;
      this.imeController.resetKeys();
      this.closeToast();
      this.imeController.composingLocked = false;
      if(this.inputState.hintShown || this.inputState.hintPending) {
         this.imeController.hintView.init();
      }

      com.baidu.input.pub.AppState.workBuffer[16] = 6;
      if(this.inputState.hardInput) {
         this.imeController.hintView.init();
      }

      com.baidu.input.pub.AppState.workBuffer[16] = 7;
      if(this.softKeyboard.composeEngine != null && com.baidu.input.pub.AppState.stateFlags[39] && this.inputState.redrawFlags == 0) {
         this.softKeyboard.composeEngine.invalidate();
      }

      // Composition length is capped at 63 on every rebuild.
      this.keyState.maxLength = 63;
      com.baidu.input.pub.AppState.workBuffer[16] = 8;
      this.switchCandHandler();
      com.baidu.input.pub.AppState.workBuffer[16] = 9;
      // Candidates show at once when a bar exists and either type-2 keyboards keep them always
      // shown or candMode 2 pins them; in hardware mode only with hardware candidate input on.
      if(this.inputState.hasCandidateBar && (com.baidu.input.pub.AppState.keyboardType == 2 && com.baidu.input.pub.AppState.candAlwaysShown || this.inputState.candMode == 2 && this.inputState.candPinned)) {
         if(com.baidu.input.pub.AppState.keyboardMode == 2) {
            if(this.inputState.hardInput) {
               this.changeCandState(true);
            }
         } else {
            this.changeCandState(true);
         }
      }

      com.baidu.input.pub.AppState.workBuffer[16] = 10;
      this.imeController.showCandidates();
      com.baidu.input.pub.AppState.workBuffer[16] = 11;
      // Soft mode re-evaluates fullscreen. Hardware mode may build a hint, then clears hardware
      // composing, sets up the input bar and prepares the handler for keyboard type 1 or not,
      // falling through into case 0, which does nothing.
      switch(com.baidu.input.pub.AppState.keyboardMode) {
      case 1:
         this.updateFullscreenMode();
         break;
      case 2:
         // The hint text depends on counters 1891, 1886 and 1885 and is built only for the default
         // key map with hardware keyboard type 2.
         if(ImeSettings.bdt4.equals(ResourceCache.defaultLabel) && com.baidu.input.pub.AppState.keyboardType == 2 && this.editorState.editable) {
            StringBuilder hint = new StringBuilder();
            // Example: inputType 16 with decrementByte(1891) returning true joins hardtip entries
            // 0 and 2 with a newline; inputType 32 uses counter 1886 and entries 3 and 4 for
            // keymap 34, else counter 1885 and entries 0 and 1.
            switch(this.editorState.inputType) {
            case 16:
               if(com.baidu.input.pub.AppState.settings.decrementByte(1891)) {
                  hint.append(ResourceCache.backupList[0]);
                  hint.append('\n');
                  hint.append(ResourceCache.backupList[2]);
               }
               break;
            case 32:
               if(this.editorState.keymapType == 34) {
                  if(com.baidu.input.pub.AppState.settings.decrementByte(1886)) {
                     hint.append(ResourceCache.backupList[3]);
                     hint.append('\n');
                     hint.append(ResourceCache.backupList[4]);
                  }
               } else if(com.baidu.input.pub.AppState.settings.decrementByte(1885)) {
                  hint.append(ResourceCache.backupList[0]);
                  hint.append('\n');
                  hint.append(ResourceCache.backupList[1]);
               }
            }

            if(hint.length() > 0) {
            }
         }

         com.baidu.input.pub.AppState.hardComposing = false;
         this.imeController.initInputBar();
         this.inputHandler.prepare(com.baidu.input.pub.AppState.keyboardType == 1);
      case 0:
      }

      com.baidu.input.pub.AppState.workBuffer[16] = 12;
      // In hardware mode inputMode takes the keyboard type before editorState.update reads it.
      if(com.baidu.input.pub.AppState.keyboardMode == 2) {
         this.editorState.inputMode = (byte)com.baidu.input.pub.AppState.keyboardType;
      }

      this.editorState.update(this.imeController.shiftState);
      // The connection is refreshed before update() so output goes to the current field.
      this.imeController.inputConnection = this.getCurrentInputConnection();
      com.baidu.input.pub.AppState.redrawFlag = 1;
      com.baidu.input.pub.AppState.workBuffer[16] = 13;
      this.imeController.update();
      com.baidu.input.pub.AppState.workBuffer[16] = 14;
   }

   /**
    * Routes key presses. While wordsBusy or playback is on, every key is swallowed. With the soft
    * keyboard shown, remote keys go to the navigator and fall back to the framework; otherwise key
    * codes select back, arrow, centre and menu handling, printable keys may switch to hardware
    * input, and the rest go to the hardware handler.
    */
   @Override
   public final boolean onKeyDown(int keyCode, KeyEvent event) {
      if(com.baidu.input.pub.AppState.isMiBox) {
         // The translated code is used by the navigator and by the switch below.
         keyCode = TvKeyNavigator.fromKeyCode(keyCode);
      }

      if(com.baidu.input.pub.AppState.wordsBusy) {
         return true;
      } else if(this.inputState.isPlaying()) {
         return true;
      } else if(com.baidu.input.pub.AppState.keyboardMode == 1 && this.hwKeyHandler != null && this.softKeyboard.isShown()) {
         boolean handled;
         // Menu goes to the navigator as a whole event, back and OK keys as press type 1,
         // directions as type 0; other keys are left to the framework.
         if(keyCode == TvKeyMap.MENU) {
            handled = this.hwKeyHandler.onKeyEvent(event);
         } else if(keyCode == TvKeyMap.BACK) {
            handled = this.hwKeyHandler.onKey(keyCode, (byte)1);
         } else if(keyCode == TvKeyMap.OK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            handled = this.hwKeyHandler.onKey(keyCode, (byte)1);
         } else if(this.hwKeyHandler.isDirectionKey(keyCode)) {
            handled = this.hwKeyHandler.onKey(keyCode, (byte)0);
         } else {
            handled = false;
         }

         if(!handled) {
            handled = super.onKeyDown(keyCode, event);
         }

         return handled;
      } else {
         boolean mmBack;
         switch(keyCode) {
         // KEYCODE_BACK. In soft mode it is swallowed while a blocking popup, the more-candidates
         // page or popup type 8 is open; otherwise the controller handles it and the key is
         // consumed, except in a search-action handoff edit, where false lets the framework handle
         // it too. Hardware mode does the same only while candidates show, else falls through to
         // false.
         case 4:
            mmBack = this.isMmEdit() && com.baidu.input.pub.AppState.stateFlags[21];
            switch(com.baidu.input.pub.AppState.keyboardMode) {
            case 1:
               if(com.baidu.input.pub.AppState.stateFlags[4] || this.softKeyboard != null && com.baidu.input.ime.PopupController.suppressed || this.softKeyboard != null && this.moreCandView != null && this.moreCandView.isShowing() || com.baidu.input.pub.AppState.keymapPopup != null && com.baidu.input.pub.AppState.keymapPopup.isShowing() && com.baidu.input.pub.AppState.keymapPopup.getType() == 8) {
                  return true;
               }

               this.imeController.handleBack();
               return !mmBack;
            case 2:
               if(this.candidateView.isCandShowing()) {
                  this.imeController.handleBack();
                  return !mmBack;
               }
            default:
               return false;
            }
         // DPAD up, down, left and right go to the controller.
         case 19:
         case 20:
         case 21:
         case 22:
            return this.imeController.handleArrowKey(keyCode);
         default:
            // Other keys in phone or number fields (type classes 3 and 2) are left to the editor.
            if((this.inputType & EditorInfo.TYPE_MASK_CLASS) == 3 || (this.inputType & EditorInfo.TYPE_MASK_CLASS) == 2) {
               return false;
            }
            break;
         case 23:
            // DPAD_CENTER leaves hardware mode, unless it picks a shown candidate: editor flags are
            // applied again first so the soft keyboard rebuilds from the current field.
            if(com.baidu.input.pub.AppState.keyboardMode == 2 && !com.baidu.input.pub.AppState.candidateShown) {
               this.applyEditorInfo(this.inputType, this.editFlags, this.fieldId);
               com.baidu.input.pub.AppState.hardKeyPressed = false;
               com.baidu.input.pub.AppState.keyboardMode = 1;
               com.baidu.input.pub.AppState.isHardKeyboard = false;
            }
            return this.imeController.handleArrowKey(keyCode);
         // Volume up, volume down and camera are never handled here.
         case 24:
         case 25:
         case 27:
            return false;
         // KEYCODE_MENU is swallowed under the same blocking conditions as back; otherwise it
         // continues below.
         case 82:
            if(com.baidu.input.pub.AppState.keyboardMode == 1 && (com.baidu.input.pub.AppState.stateFlags[4] || this.softKeyboard != null && com.baidu.input.ime.PopupController.suppressed || this.softKeyboard != null && this.moreCandView != null && this.moreCandView.isShowing() || com.baidu.input.pub.AppState.keymapPopup != null && com.baidu.input.pub.AppState.keymapPopup.isShowing() && com.baidu.input.pub.AppState.keymapPopup.getType() == 8)) {
               return true;
            }
            break;
         case 80:
         case 84:
            return false;
         }

         // A printable key typed on a hardware keyboard switches to hardware input
         if(this.editorState.editable && !com.baidu.input.pub.AppState.isHardKeyboard && com.baidu.input.pub.AppState.keyboardMode != 2 && ImeSettings.hasHard) {
            int unikey = event.getUnicodeChar();
            // Only printable ASCII counts: 32..47 are space and punctuation, 58..127 are letters
            // and symbols. Digits 48..57 count only on a 12-key keypad, where they are its letter
            // keys, so a numeric keypad press does not flip the editor into hardware mode.
            if(unikey >= 32 && unikey < 48 || unikey <= 127 && unikey > 57 || com.baidu.input.pub.AppState.keyboardType == 1 && unikey >= 48 && unikey <= 57) {
               // hardKeyPressed is set only when keyboardType is 0.
               com.baidu.input.pub.AppState.hardKeyPressed = com.baidu.input.pub.AppState.keyboardType == 0;
               // Key map reload bit 1 is requested and applied at once through applyEditorInfo
               // before hardware mode is entered.
               com.baidu.input.pub.AppState.reloadFlags = (byte)(com.baidu.input.pub.AppState.reloadFlags | 1);
               this.applyEditorInfo(this.inputType, this.editFlags, this.fieldId);
               com.baidu.input.pub.AppState.isHardKeyboard = true;
               this.prepareInputMode(this.inputType);
               // With softKeyState above 0 the view's visibility is evaluated again, which
               // onEvaluateInputViewShown turns off in mode 2.
               if(com.baidu.input.pub.AppState.softKeyState > 0) {
                  this.updateInputViewShown();
                  this.softKeyboard.requestLayout();
               }
            }
         }

         // With no hardware keyboard type, for TYPE_NULL editors outside hardware input, or before
         // a hardware handler exists, the framework handles the key.
         if(com.baidu.input.pub.AppState.keyboardType == 0) {
            return super.onKeyDown(keyCode, event);
         }

         if(!com.baidu.input.pub.AppState.isHardKeyboard && this.inputType == 0) {
            return super.onKeyDown(keyCode, event);
         }

         if(this.inputHandler == null) {
            return super.onKeyDown(keyCode, event);
         }

         // A key arriving in mode 0, other than menu or search, enters hardware mode first.
         if(com.baidu.input.pub.AppState.keyboardMode == 0 && keyCode != 82 && keyCode != 84) {
            this.prepareInputMode(this.inputType);
         }

         // The hardware handler gets the key only in a non-zero mode; keys it does not handle
         // reach the framework.
         return com.baidu.input.pub.AppState.keyboardMode != 0 && this.inputHandler.onKeyDown(keyCode, event)?true:super.onKeyDown(keyCode, event);
      }
   }

   /**
    * Mirrors onKeyDown for releases, with the same translation and swallowing rules.
    */
   @Override
   public final boolean onKeyUp(int keyCode, KeyEvent event) {
      if(com.baidu.input.pub.AppState.isMiBox) {
         keyCode = TvKeyNavigator.fromKeyCode(keyCode);
      }

      if(com.baidu.input.pub.AppState.wordsBusy) {
         return true;
      } else if(this.inputState.isPlaying()) {
         return true;
      } else if(com.baidu.input.pub.AppState.keyboardMode == 1 && this.hwKeyHandler != null && this.softKeyboard.isShown()) {
         boolean handled;
         if(keyCode == TvKeyMap.MENU) {
            handled = this.hwKeyHandler.onKeyEvent(event);
         } else if(keyCode == TvKeyMap.BACK) {
            handled = this.hwKeyHandler.onKey(keyCode, (byte)2);
         } else if(keyCode == TvKeyMap.OK || keyCode == 23 || keyCode == 66) {
            handled = this.hwKeyHandler.onKey(keyCode, (byte)2);
         } else if(this.hwKeyHandler.isDirectionKey(keyCode)) {
            handled = this.hwKeyHandler.consumeBack();
         } else {
            handled = false;
         }

         if(!handled) {
            handled = super.onKeyUp(keyCode, event);
         }

         return handled;
      } else {
         switch(keyCode) {
         case 4:
         case 82:
            // Back and menu releases are swallowed in soft mode under the same blocking conditions
            // as the press.
            if(com.baidu.input.pub.AppState.keyboardMode == 1) {
               if(com.baidu.input.pub.AppState.stateFlags[4]) {
                  return true;
               }

               if(this.softKeyboard != null && com.baidu.input.ime.PopupController.suppressed) {
                  return true;
               }

               if(this.softKeyboard != null && this.moreCandView != null && this.moreCandView.isShowing()) {
                  return true;
               }

               if(com.baidu.input.pub.AppState.keymapPopup != null && com.baidu.input.pub.AppState.keymapPopup.isShowing() && com.baidu.input.pub.AppState.keymapPopup.getType() == 8) {
                  return true;
               }
            }
            break;
         case 24:
         case 25:
         case 27:
         case 80:
         case 84:
            return false;
         default:
            if((this.inputType & EditorInfo.TYPE_MASK_CLASS) == 3 || (this.inputType & EditorInfo.TYPE_MASK_CLASS) == 2) {
               return false;
            }
            break;
         }

         // Order: no hardware keyboard type, back, TYPE_NULL editors outside hardware input and a
         // missing handler all go to the framework; otherwise the handler gets the release in a
         // non-zero mode.
         return com.baidu.input.pub.AppState.keyboardType == 0?super.onKeyUp(keyCode, event):(keyCode == 4?super.onKeyUp(keyCode, event):(!com.baidu.input.pub.AppState.isHardKeyboard && this.inputType == 0?super.onKeyUp(keyCode, event):(this.inputHandler == null?super.onKeyUp(keyCode, event):(com.baidu.input.pub.AppState.keyboardMode != 0 && this.inputHandler.onKeyUp(keyCode, event)?true:super.onKeyUp(keyCode, event)))));
      }
   }

   /**
    * Hides the keyboard: logs event 8, resets the session, ends handwriting in both forms, hides
    * the window, asks the framework to hide and sets mode 0.
    */
   public final void hideSoft() {
      com.baidu.input.pub.AppState.sendByteEvent((byte)8, (byte)7, (byte)0);
      this.keyState.reset();
      if(this.editorState.handMode > 0) {
         this.imeController.endHandwriting(true);
      }

      if(this.inputState.handwriting) {
         this.inputState.handwriting = false;
         if(this.softKeyboard != null) {
            this.softKeyboard.loadHW(false);
         }

         com.baidu.input.pub.AppState.hwStrokes = null;
         com.baidu.input.pub.AppState.hwPoints = null;
      }

      this.hideWindow();
      this.requestHideSelf(0);
      com.baidu.input.pub.AppState.keyboardMode = 0;
   }

   /**
    * Stores the height level offset by 3 and, when it changed, frees key maps and skins above 0
    * and rebuilds layout and views. Example: height 5 stores level 2, and a second call with 5
    * does nothing.
    */
   public final void onKeyboardHeightChanged(int height) {
      height -= 3;
      if(ImeSettings.rawLevel != height) {
         ImeSettings.rawLevel = (byte)height;
         this.cleanKeyMaps(false);

         for(byte si = (byte)(com.baidu.ThemeRenderer.SKIN_COUNT - 1); si > 0; --si) {
            com.baidu.ThemeRenderer.setInstance(si, false);
         }

         this.resetSysState();
         this.softKeyboard.requestLayout();
         this.candidateView.requestLayout();
      }

   }

   /**
    * Called by the framework whenever the interface is built: stops input, creates new keyboard
    * and candidate views and installs them, creates the popup once, and runs the crash-log task
    * once after creation when setting 1800 is off.
    */
   @Override
   public final void onInitializeInterface() {
      com.baidu.input.pub.AppState.workBuffer[10] = 3;
      this.imeController.resetKeys();
      this.imeController.resetInput();
      if(this.softKeyboard != null && this.inputState.handwriting) {
         this.softKeyboard.resetHW(false);
      }

      // The old input bar is released before the views it belongs to are replaced.
      this.imeController.releaseInputBar();
      this.imeController.finishComposing();
      this.softKeyboard = new SoftKeyboardView(this);
      this.setInputView(this.softKeyboard);
      this.candidateView = new CandidateView(this);
      this.setCandidatesView(this.candidateView);
      if(com.baidu.input.pub.AppState.keymapPopup == null) {
         com.baidu.input.pub.AppState.keymapPopup = new KeymapPopupView(this);
      }

      this.inputState.handwriting = false;
      if(!com.baidu.input.pub.AppState.settings.isFlagSet(1800) && this.resetFlags[3]) {
         this.resetFlags[3] = false;
         (new CrashLogTask()).start();
      }

      com.baidu.input.pub.AppState.workBuffer[10] = 4;
   }

   /**
    * Stores the switch state in stateFlags[37] and forces a candidate and controller redraw.
    */
   public final void refreshSwitchWithHW(boolean refresh) {
      com.baidu.input.pub.AppState.stateFlags[37] = refresh;
      CandidateRenderer.needRedraw = true;
      com.baidu.input.pub.AppState.redrawFlag = 1;
      this.imeController.update();
   }

   /**
    * Reloads the theme, toggling night mode and saving it as flag 32 when refresh is true; theme
    * index 0 first opens panel 4. The rebuild is deferred: needRelayout plus an immediate post
    * make run call resetSysState and clear state flag 5.
    */
   public final void reloadSkin(boolean refresh) {
      if(this.inputState.themeIndex == 0) {
         this.imeController.showPanel(4);
      }

      if(refresh) {
         ImeSettings.nightMode = !ImeSettings.nightMode;
         com.baidu.input.pub.AppState.settings.setFlag(32, ImeSettings.nightMode);
      }

      this.inputState.setStateFlag((byte)5, true);
      this.inputState.hintShown = false;
      this.inputState.hintPending = false;
      this.cleanKeyMaps(true);
      com.baidu.ThemeRenderer.setInstance((byte)0, true);
      com.baidu.input.pub.AppState.stateFlags[14] = false;
      this.inputState.needRelayout = true;
      this.startRunner(0);
   }

   public final void registerAppRec() {
      if(this.appReceiver == null) {
         this.appReceiver = new EventReceiver(this);
      }

      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.PACKAGE_ADDED");
      filter.addAction("android.intent.action.PACKAGE_CHANGED");
      // Package broadcasts carry a package: URI, so the filter needs this data scheme for the two
      // actions to match.
      filter.addDataScheme("package");
      this.registerReceiver(this.appReceiver, filter);
   }

   /**
    * Registers the shared receiver for the handoff broadcast once per process, guarded by the
    * static mmReceiverRegistered flag; it reuses the object registered for shutdown.
    */
   public final void registerMmRec() {
      if(!com.baidu.input.pub.AppState.mmReceiverRegistered) {
         if(this.shutdownReceiver == null) {
            this.shutdownReceiver = new EventReceiver(this);
         }

         this.registerReceiver(this.shutdownReceiver, new IntentFilter("com.baidu.input.mm"));
         com.baidu.input.pub.AppState.mmReceiverRegistered = true;
      }

   }

   /**
    * Does nothing if no package receiver is registered.
    */
   public final void unregisterAppRec() {
      if(this.appReceiver != null) {
         this.unregisterReceiver(this.appReceiver);
         this.appReceiver = null;
      }

   }
}
