/*
 * Holds one input session's composing state and drives the shared engine in AppState.imeEngine,
 * taking its lock around engine calls. Keystrokes go into composeBuffer through addInputChar.
 * updateEncase turns the uncommitted entries into rawText, codeBuffer and case flags. findAndShow
 * runs the lookup and stores the display string's per-word lengths in wordLengths, and
 * fillCandidates pages results into CoreString slots. commitText and commitSegment move the
 * committedCount and selectionStart boundaries forward and push SegmentRecords onto undoStack;
 * deleteChar and undoSegment pop them off again, and reset clears the whole session.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.KeyLayout;
import com.baidu.ScoredWord;
import com.baidu.ComposingTextTracker;
import com.baidu.ThemeRenderer;
import com.baidu.TvKeyNavigator;
import com.baidu.input.multimedia.MediaType;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.PlumEngine;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;
import java.util.List;

// 输入会话状态
public final class ImeInputSession {
    /**
     * Owning service; gives access to the controller, the input bar, the popup, the candidate
     * view, editorState and resources.
     */
    ImeService imeService;
    /**
     * Lookup mode passed to PlFind. Mode 1 routes findAndShow through commitSegment, mode 6 builds
     * the list with inserted labels, and mode 3 skips apostrophe deduplication in addInputChar.
     */
    public byte inputMode;
    /**
     * Set by loadCandidateList: 1 when inputMode is 1 and letters are still unconfirmed, 2 for
     * inputMode 1 otherwise, 0 for any other mode. commitSegment picks its engine command from it.
     */
    public byte stateMode;
    /**
     * Characters of the uncommitted entries as last rebuilt by updateEncase; null after reset.
     */
    public StringBuilder rawText;
    /**
     * Text produced by committed segments. It grows at the end in commitText and shrinks from the
     * end in undoSegment and deleteChar; null when nothing is committed.
     */
    public StringBuilder committedText;
    /**
     * One ImeInputState per key. Entries below committedCount belong to committed segments, and
     * entries from selectionStart on are still unconfirmed. addInputChar creates the list together
     * with undoStack; reset sets both back to null.
     */
    private List composeBuffer;
    /**
     * SegmentRecord stack: kind 0 is pushed by commitText, kind 1 by commitSegment. Deletion and
     * undo walk it from the newest entry.
     */
    private List undoStack;
    /**
     * 62 packed values read by loadSegmentTable; encodeIndex maps a value to a code by its
     * position in this table.
     */
    public int[] codeTable;
    /**
     * Input count of each split, indexed by hint number (0..62). commitText fills it in mode 34
     * and addSpaceSplits in mode 33; deleteChar reads the last one.
     */
    private int[] spaceSplits;

    /**
     * Creates the shared word history and emoji list on first use only, so every later session
     * reuses the same instances.
     */
    public ImeInputSession(ImeService service) {
        imeService = service;
        if (AppState.wordHistory == null) {
            AppState.wordHistory = new WordHistory();
            AppState.wordHistory.init(service);
        }
        if (AppState.emojiTable == null) {
            AppState.emojiTable = new EmojiTable(service);
        }
    }

    /**
     * Width in display characters of word index within the string returned by PlGetShow.
     */
    private final int getSegmentLength(int index) {
        return wordLengths[index];
    }

    /**
     * Maps a cursor position in display text to a composeBuffer index. Committed segments consumed
     * sumSegmentLengths inputs but show only sumSegmentTextLengths characters, so the difference
     * is added. Example: one segment of 4 inputs shown as 2 chars and cursor 3 gives 4 + 3 - 2 =
     * 5.
     */
    private final int toBufferIndex(int pos) {
        return sumSegmentLengths() + pos - sumSegmentTextLengths();
    }

    /**
     * Builds a '|'-separated list of table codes for one key code. It reads two byte lists from
     * the engine, PlGetSPMapSheng and then PlGetSPMapYun. In each list, bytes up to a comma (44)
     * pack big-endian into one value, and each value is mapped through encodeIndex.
     * StringBuilder.append(int) writes that code as decimal digits.
     */
    private String encodeCodeString(int code) {
        StringBuilder builder = new StringBuilder();
        byte[] bytes = new byte[128];
        int count = AppState.imeEngine.PlGetSPMapSheng((byte) code, bytes);
        int value = 0;
        for (int idx = 0; idx < count; idx++) {
            if (44 == bytes[idx]) {
                builder.append(encodeIndex(value));
                builder.append('|');
                value = 0;
            } else {
                // Shifts in one unsigned byte; a run longer than four bytes keeps only its last
                // four. Example: 0x61, 0x69 gives 0x6169.
                value = value << 8 | bytes[idx] & 0xff;
            }
        }
        // Flushes a value left without a trailing comma; a packed value of 0 is skipped here.
        // value is reset so the second list starts clean.
        if (value != 0) {
            builder.append(encodeIndex(value));
            builder.append('|');
            value = 0;
        }
        int countYun = AppState.imeEngine.PlGetSPMapYun((byte) code, bytes);
        for (int idx = 0; idx < countYun; idx++) {
            if (44 == bytes[idx]) {
                builder.append(encodeIndex(value));
                builder.append('|');
                value = 0;
            } else {
                value = value << 8 | bytes[idx] & 0xff;
            }
        }
        // The final value of the second list gets no trailing '|'.
        if (value != 0) {
            builder.append(encodeIndex(value));
        }
        return builder.toString();
    }

    /**
     * Linear search of codeTable. Indices 0..23 map to 129..152, and indices 24 and up to idx +
     * 153 (index 24 gives 177). With no match or no table it returns -1, which encodeCodeString
     * then appends as "-1".
     */
    private int encodeIndex(int code) {
        if (codeTable != null) {
            for (int idx = 0; idx < codeTable.length; idx++) {
                if (codeTable[idx] == code) {
                    if (idx < 24) {
                        return idx + 129;
                    }
                    return idx + 153;
                }
            }
        }
        return -1;
    }

    /**
     * Confirms one segment when inputMode is 1. Command 34 is sent first, then the list item
     * before listIndex is queried with command 31 or 33. When stateMode is 1 and the answer is
     * 1..63, it is taken as the number of inputs confirmed. The return value is that answer, or
     * listIndex unchanged when listIndex is 0 or less; findAndShow passes it to PlFind as the
     * selection.
     */
    private final int commitSegment() {
        int cW = AppState.listIndex;
        AppState.imeEngine.PlQueryCmd(0, 34);
        if (AppState.listIndex > 0) {
            cW = AppState.imeEngine.PlQueryCmd(AppState.listIndex - 1, stateMode == 1 ? 31 : 33);
            if (stateMode == 1 && cW > 0 && cW < 64) {
                // Records start and count so undoSegment and removeSegmentAt can roll
                // selectionStart back to this point.
                undoStack.add(new SegmentRecord(this, (byte) 1, AppState.listIndex - 1, selectionStart, cW));
                selectionStart += cW;
                // stateFlags[45] makes the input bar event go out once; clearPopup clears the flag
                // and sends the paired event.
                if (imeService.imeController.inputBarView != null && !AppState.stateFlags[45]) {
                    AppState.sendByteEvent((byte) 18, (byte) 9, (byte) 3);
                    AppState.stateFlags[45] = true;
                }
                // Puts the cursor at the end of the text: the non-space length of the full
                // composing text, mapped through toCharIndex.
                if (composing) {
                    String text = getComposingText(true);
                    cursorPos = countNonSpace(text, text.length());
                    cursorPos = toCharIndex(cursorPos);
                }
                AppState.listIndex = 0;
                // Makes the next non-composing backspace undo this segment instead of removing a
                // single input.
                pendingSegmentReset = true;
            }
        }
        return cW;
    }

    /**
     * True when any entry from selectionStart onward is a letter key. Also true when the buffer is
     * null or has nothing past selectionStart; false only when unconfirmed entries exist and none
     * is a letter key.
     */
    private final boolean hasUnconfirmed() {
        if (composeBuffer != null && composeBuffer.size() > selectionStart) {
            for (int idx = selectionStart; idx >= 0 && idx < composeBuffer.size(); idx++) {
                if (((ImeInputState) composeBuffer.get(idx)).isLetterKey) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Makes a visible touchable popup non-touchable and sends the closing input bar event only
     * while composing with an input bar. popupState is reset in every case.
     */
    private void clearPopup() {
        if (imeService.imeController.inputBarView != null && composing) {
            if (imeService.imeController.popupWindow != null && imeService.imeController.popupWindow.isShowing() && imeService.imeController.popupWindow.isTouchable()) {
                imeService.imeController.popupWindow.setTouchable(false);
                imeService.imeController.popupWindow.update();
            }
            if (AppState.stateFlags[45]) {
                AppState.stateFlags[45] = false;
                AppState.sendByteEvent((byte) 18, (byte) 9, (byte) 4);
            }
        }
        AppState.popupState = 0;
    }

    /**
     * Rebuilds the uncommitted word text from composingText using wordLengths, dropping a leading
     * apostrophe from any word longer than one character. Example: "ni'hao" with lengths {2,4}
     * gives "ni" + "hao" = "nihao". Any exception, such as a length past the text end, leaves the
     * result null.
     */
    private final String buildEnglishText() {
        String result = null;
        if (wordLengths != null && composeBuffer != null && !composeBuffer.isEmpty()) {
            String text = composingText;
            if (text != null) {
                int size = composeBuffer.size();
                StringBuffer buffer = new StringBuffer();
                try {
                    int idx = committedCount;
                    int offset = 0;
                    for (; idx < size; idx++) {
                        byte len = wordLengths[idx - committedCount];
                        String word = text.substring(offset, offset + len);
                        if (word.length() > 1 && word.charAt(0) == '\'') {
                            word = word.substring(1);
                        }
                        buffer.append(word);
                        offset += len;
                    }
                    result = buffer.toString();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Total inputs consumed by committed segments.
     */
    private final int sumSegmentLengths() {
        int sum = 0;
        if (segmentCount > 0) {
            int total = 0;
            for (int idx = 0; idx < segmentCount; idx++) {
                total += segmentLengths[idx];
            }
            sum = total;
        }
        return sum;
    }

    /**
     * Total display characters produced by committed segments.
     */
    private final int sumSegmentTextLengths() {
        int sum = 0;
        if (segmentCount > 0) {
            int total = 0;
            for (int idx = 0; idx < segmentCount; idx++) {
                total += segmentTextLengths[idx];
            }
            sum = total;
        }
        return sum;
    }

    /**
     * Rebuilds rawText, codeBuffer and encaseFlags from the uncommitted entries and sends the
     * flags to the engine. At most 63 entries fit, because codeBuffer needs one byte for its 0
     * terminator.
     */
    public final void updateEncase(byte mode) {
        resetCodeBuffer();
        boolean upper = false;
        if (composeBuffer != null) {
            int count = composeBuffer.size() - committedCount;
            if (count > 0) {
                // In mode 34 on keyboard type 2, a zero altCode, an apostrophe (39) in first place
                // or two apostrophes in a row set upper. Example: altCodes a, ', ', b stop at k =
                // 2.
                if (mode == 34 && AppState.keyboardType == 2) {
                    int prev = 0;
                    int k = 0;
                    while (k < count) {
                        int ch = ((ImeInputState) composeBuffer.get(committedCount + k)).altCode;
                        if (ch == 0) {
                            upper = true;
                            break;
                        }
                        if (ch == 39 && (k == 0 || prev == 39)) {
                            upper = true;
                            break;
                        }
                        k++;
                        prev = ch;
                    }
                }
                rawText = new StringBuilder();
                int idx;
                for (idx = 0; idx < count; idx++) {
                    ImeInputState state = (ImeInputState) composeBuffer.get(committedCount + idx);
                    int ch;
                    // Letter keys always use code. In mode 34 other keys use altCode unless upper
                    // was set.
                    if (state.isLetterKey) {
                        ch = state.code;
                    } else if (mode == 34) {
                        if (upper) {
                            ch = state.code;
                        } else {
                            ch = state.altCode;
                        }
                    } else {
                        ch = state.code;
                    }
                    // Bit 0 of metaState marks a position as upper case.
                    if ((state.metaState & 1) != 0) {
                        encaseFlags[idx] = 1;
                    } else {
                        encaseFlags[idx] = 0;
                    }
                    rawText.append((char) ch);
                    codeBuffer[idx] = (byte) ch;
                    codeLength++;
                }
                codeBuffer[idx] = 0;
                // The position after the last entry is forced upper when stateFlags[1] is set.
                // Every later position follows stateFlags[2], so the flags also cover characters
                // not yet typed.
                if (idx >= 0 && idx < encaseFlags.length) {
                    if (AppState.stateFlags[1] && idx < encaseFlags.length) {
                        encaseFlags[idx] = 1;
                        idx++;
                    }
                    for (; idx < encaseFlags.length; idx++) {
                        if (AppState.stateFlags[2]) {
                            encaseFlags[idx] = 1;
                        } else {
                            encaseFlags[idx] = 0;
                        }
                    }
                }
                AppState.imeEngine.PlSetEncase(encaseFlags);
            }
        }
    }

    /**
     * Returns committedText followed by the composing text. When composing and the input bar flag
     * is set, the composing text is split at the width of the words confirmed between
     * committedCount and selectionStart. Example: committed "你", composingText "nihao", lengths
     * {2,3}, one confirmed word gives "你ni hao" with a space, or "你nihao" without.
     */
    public final String getComposingText(boolean withSpace) {
        StringBuilder builder = new StringBuilder();
        boolean hasCommitted = false;
        if (committedText != null && committedText.length() != 0) {
            builder.append(committedText);
            hasCommitted = true;
        }
        if (composing && AppState.stateFlags[45]) {
            String rest = composingText;
            boolean separate = true;
            if (selectionStart > committedCount) {
                int idx = committedCount;
                int len = 0;
                for (; idx < selectionStart; idx++) {
                    len += wordLengths[idx - committedCount];
                }
                if (len > 0 && len <= composingText.length()) {
                    builder.append(composingText.substring(0, len));
                    rest = composingText.substring(len);
                }
            } else {
                // With nothing confirmed, the space only separates committed text from the
                // composing text.
                separate = hasCommitted;
            }
            if (rest != null && rest.length() > 0) {
                if (withSpace && separate) {
                    builder.append(' ');
                }
                builder.append(rest);
            }
        } else if (composingText != null && composingText.length() > 0) {
            builder.append(composingText);
        }
        return builder.toString();
    }

    /**
     * Unless forced, does nothing until flushCounter (fed by flushEnglishWord) reaches 512. The
     * engine is flushed and cleaned only if something was counted, and the counter is zeroed
     * either way.
     */
    public final void flushIfNeeded(boolean force) {
        if (!force) {
            if (flushCounter < 512) {
                return;
            }
        }
        synchronized (AppState.imeEngine) {
            if (flushCounter > 0) {
                AppState.imeEngine.PlFlush();
                AppState.imeEngine.PlClean();
            }
        }
        flushCounter = 0;
    }

    /**
     * Pixel width of the bitmaps for nextSymbol from getModeCmd. withPair adds the second bitmap
     * plus a gap of 4 density units. The result is 0 when nextSymbol is 0 or below, or its type
     * has no mapping.
     */
    public final int getSymbolWidth(boolean withPair) {
        int width = 0;
        if (nextSymbol > 0) {
            if (getModeCmd(nextSymbol, false) != -1) {
                width += ThemeRenderer.getAlphaBitmap(getModeCmd(nextSymbol, false)).getWidth();
            }
            if (withPair && getModeCmd(nextSymbol, true) != -1) {
                width += ThemeRenderer.getAlphaBitmap(getModeCmd(nextSymbol, true)).getWidth() + (int) (4.0F * AppState.density);
            }
        }
        return width;
    }

    /**
     * Collects encodeCodeString results for a key. From a layout it reads its five codes, and a
     * digit keyboard keeps only digits 48..57, appended with no separator. Otherwise it keeps
     * lowercase letters 97..122 and apostrophe 39, joined by '|'. Without a layout it encodes the
     * single code.
     */
    public String buildKeyCodes(boolean fromLayout, KeyLayout layout, int code) {
        StringBuilder builder = new StringBuilder();
        if (fromLayout && layout != null) {
            for (byte idx = 0; idx < 5; idx++) {
                int keyCode = layout.getCodeByType(idx);
                if (AppState.digitKeyboard) {
                    if (keyCode >= 48 && keyCode <= 57) {
                        builder.append(encodeCodeString(keyCode));
                    }
                } else if (keyCode >= 97 && keyCode <= 122 || keyCode == 39) {
                    if (builder.length() > 0) {
                        builder.append('|');
                    }
                    builder.append(encodeCodeString(keyCode));
                }
            }
        } else {
            builder.append(encodeCodeString(code));
        }
        return builder.toString();
    }

    /**
     * Builds a comma-separated description of the pending prefix and the unconfirmed inputs; the
     * result is null when layouts is null or nothing is produced.
     */
    public final String buildCandidateText(KeyLayout[] layouts, boolean useText) {
        String result;
        if (layouts != null) {
            StringBuilder builder = new StringBuilder();
            int remaining = composeBuffer.size() - selectionStart;
            if (getPendingCount() > 0) {
                String prefix = getPrefixCandidate();
                int length;
                if (prefix != null) {
                    length = prefix.length();
                } else {
                    length = 0;
                }
                // Prefix characters are separated by commas. If the last one is not an apostrophe
                // and inputs remain, ",'" is added. Example: prefix "ni" with inputs left gives
                // "n,i,'".
                for (int idx = 0; idx < length; idx++) {
                    builder.append(prefix.charAt(idx));
                    if (idx < length - 1) {
                        builder.append(',');
                    } else if (idx == length - 1 && prefix.charAt(idx) != '\'' && remaining > 0) {
                        builder.append(',');
                        builder.append('\'');
                    }
                }
            }
            if (remaining > 0) {
                int pos = selectionStart;
                for (int n = 0; n < remaining; n++) {
                    ImeInputState state = (ImeInputState) composeBuffer.get(pos++);
                    short layoutIndex = state.keyIndex;
                    // Only keyIndex 1..layouts.length-1 selects a layout. A letter key then
                    // contributes all lowercase codes of its five slots together, such as "abc";
                    // other keys add their own code character.
                    if (layoutIndex > 0 && layoutIndex < layouts.length) {
                        if (builder.length() > 0) {
                            builder.append(',');
                        }
                        if (useText) {
                            builder.append(state.label);
                        } else if (state.isLetterKey) {
                            for (byte slot = 0; slot < 5; slot++) {
                                int keyCode = layouts[layoutIndex].getCodeByType(slot);
                                if (keyCode >= 97 && keyCode <= 122) {
                                    builder.append((char) keyCode);
                                }
                            }
                        } else {
                            builder.append((char) state.code);
                        }
                    } else if (useText) {
                        if (builder.length() > 0) {
                            builder.append(',');
                        }
                        builder.append(state.label);
                    }
                }
            }
            result = builder.length() > 0 ? builder.toString() : null;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Opens the media activity for a tab and group. Tabs other than 4 first need the sdcard, and
     * tab 1 also a network; a failed check shows a toast and opens nothing.
     */
    public final void openMultimedia(byte tabIndex, byte groupIndex) {
        if (tabIndex != 4) {
            SystemInfo.initDirectories(imeService);
            int msgRes = 0;
            if (!AppState.sdcardReady) {
                msgRes = R.string.mm_nosd;
            }
            if (msgRes == 0 && tabIndex == 1) {
                SystemInfo.updateNetworkProxy(imeService);
                if (AppState.networkType == 0) {
                    msgRes = R.string.mm_nonet;
                }
            }
            if (msgRes > 0) {
                Toast.makeText(imeService, msgRes, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("tIndex", tabIndex);
        intent.putExtra("gIndex", groupIndex);
        intent.putExtra("from", (byte) 1);
        intent.putExtra("finish_type", imeService.imeController.getChatMode());
        // The bottom edge passed to the activity is the keyboard top plus the candidate view
        // height.
        intent.putExtra("rect_btm", AppState.keyboardTop + imeService.candidateView.getHeight());
        intent.putExtra("night", ImeSettings.nightMode);
        intent.setClass(imeService, ImeMultiMediaActivity.class);
        // FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_MULTIPLE_TASK; a service context must use a new
        // task to start an activity.
        intent.addFlags(268435456);
        intent.addFlags(134217728);
        // In keyboard mode the experience activity is launched first, and the prepared intent is
        // handed to an ImeLaunchListener instead of being started here.
        if (AppState.isKeyboardModeActive()) {
            ImeLauncher.launchActivity(AppState.imeService.getApplicationContext(), (byte) 37, "2");
            ImeUserExperienceActivity.listener = new ImeLaunchListener(this, intent);
        } else {
            AppState.mmFieldId = imeService.fieldId;
            // Remembers the field, commits an ideographic space (U+3000) and hides the keyboard
            // before starting the activity.
            imeService.imeController.commitText(String.valueOf('\u3000'));
            imeService.hideSoft();
            imeService.startActivity(intent);
            imeService.registerMmRec();
        }
    }

    /**
     * Commits text for the next count inputs after committedCount. prevWidth is measured before
     * committedText changes, so the cursor can be moved by the net change afterwards. text is read
     * whenever composeBuffer exists, so callers pass non-null text in that case.
     */
    public final void commitText(String text, int count) {
        int prevWidth = 0;
        if (composing && composeBuffer != null) {
            String prefix = getComposingText(true);
            prevWidth = toCharIndex(countNonSpace(prefix, prefix.length()));
        }
        if (text != null) {
            if (committedText == null) {
                committedText = new StringBuilder();
            }
            AppState.sendStringEvent((byte) 18, text);
            committedText.append(text);
        }
        if (composeBuffer != null) {
            if (composing) {
                // In editor type 32, mode 34, each apostrophe input ends a split, stored from
                // index hintCount on. Example: inputs a, b, ', c, ' give runs 3 and 2.
                if (imeService.editorState.inputType == 32
                        && imeService.editorState.mode == 34) {
                    if (spaceSplits == null) {
                        spaceSplits = new int[63];
                    }
                    int pos = hintCount;
                    int run = 0;
                    for (int idx = 0; idx < count; idx++) {
                        run++;
                        if (((ImeInputState) composeBuffer.get(committedCount + idx)).code == 39) {
                            spaceSplits[pos] = run;
                            pos++;
                            run = 0;
                        }
                    }
                }
                if (imeService.imeController.inputBarView != null && !AppState.stateFlags[45]) {
                    AppState.sendByteEvent((byte) 18, (byte) 9, (byte) 3);
                    AppState.stateFlags[45] = true;
                }
                // Cursor moves by chars added minus inputs consumed. Example: prevWidth 5, text
                // "你好", count 5 gives 2 + 5 - 5 = 2.
                cursorPos = text.length() + prevWidth - count;
            }
            // The kind-0 record lets undoSegment roll back this commit. The segment arrays hold at
            // most 64 segments, and their byte values wrap above 127.
            undoStack.add(new SegmentRecord(this, (byte) 0, count, committedCount, count));
            committedCount += count;
            // Confirmed inputs cannot lie inside the committed range, so selectionStart is pulled
            // up to committedCount.
            if (selectionStart < committedCount) {
                selectionStart = committedCount;
            }
            segmentLengths[segmentCount] = (byte) count;
            segmentTextLengths[segmentCount] = (byte) text.length();
            segmentCount++;
        }
        composingText = null;
        needsRefresh = true;
    }

    /**
     * With reset, re-runs the lookup with command 42 and recounts. Otherwise it remembers text as
     * pendingWord and clears pendingIndex to -1. Text of 1..7 characters then searches by the last
     * length codes ending at codes[codes[0] + 1].
     */
    public final void lookupWord(String text, int[] codes, boolean reset) {
        if (reset) {
            synchronized (AppState.imeEngine) {
                AppState.imeEngine.PlQueryCmd(0, 42);
                candidateTotal = AppState.imeEngine.PlCount(0);
            }
        } else {
            pendingWord = text;
            pendingIndex = -1;
            if (text != null && text.length() > 0 && text.length() < 8 && codes != null) {
                int first = codes[0];
                int length = text.length();
                if (first >= length) {
                    // Example: codes[0] = 3 and length 2 copy codes[3] and codes[4] in that order.
                    char[] cs = new char[length];
                    for (int idx = 0; idx < length; idx++) {
                        cs[length - 1 - idx] = (char) codes[first + 1 - idx];
                    }
                    synchronized (AppState.imeEngine) {
                        AppState.imeEngine.PlFindLianbyHW(cs, length);
                        candidateTotal = AppState.imeEngine.PlCount(0);
                    }
                }
            }
        }
    }

    /**
     * codes[0] is the count, and split lengths start at index count + 2. spaceSplits is allocated
     * only in editor type 32, mode 33, when the array length is exactly 2 * count + 2.
     */
    public final void addSpaceSplits(int[] codes) {
        int idx = 0;
        int count = codes[0];
        if (imeService.editorState.inputType == 32
                && imeService.editorState.mode == 33
                && codes.length == count * 2 + 2 && spaceSplits == null) {
            spaceSplits = new int[63];
        }
        for (; idx < count; idx++) {
            // hintCount stops at 63, the size of spaceSplits. Entries are stored only in mode 33
            // with an allocated table, but the counter advances either way.
            if (hintCount < 63) {
                if (imeService.editorState.inputType == 32
                        && imeService.editorState.mode == 33 && spaceSplits != null) {
                    spaceSplits[hintCount] = codes[idx + 2 + count];
                }
                hintCount++;
            }
        }
        // Makes the next non-composing backspace undo a segment.
        pendingSegmentReset = true;
    }

    /**
     * Learns the previous word first, then loads 1..8 characters from codes[2..] as a typed,
     * non-English word. A null array or any other count clears the count.
     */
    public final void setEnglishPrefix(int[] codes, boolean keepPrefix) {
        int idx = 0;
        flushEnglishWord();
        if (codes == null) {
            englishCount = 0;
        } else {
            englishCount = codes[0];
        }
        if (englishCount > 0 && englishCount <= 8) {
            englishMode = false;
            fromPrediction = false;
            for (; idx < englishCount; idx++) {
                englishBuffer[idx] = (char) codes[idx + 2];
            }
        } else {
            englishCount = 0;
        }
    }

    /**
     * Fills strings with up to strings.length candidates from position start; the source depends
     * on mode. Filled slots are fresh copies, and empty slots are null. strings needs at least one
     * element, since slot 0 is copied at the end.
     */
    public final void fillCandidates(CoreString[] strings, byte mode, int start) {
        int length = strings.length;
        switch (mode) {
            case 1:
                CoreString candidate = new CoreString();
                for (byte slot = 0; slot < length; slot++) {
                    // Positions below keyTypeCount go through keyTypeMap from buildFunctionKeys;
                    // later ones continue the engine indices. Example: keyTypeCount 4, nextKeyType
                    // 3, start 6 gives engine index 5.
                    if (start < candidateTotal) {
                        int keyType;
                        if (start < keyTypeCount) {
                            keyType = keyTypeMap[start];
                        } else {
                            keyType = nextKeyType + (start - keyTypeCount);
                        }
                        switch (keyType) {
                            case -20:
                                // Negative ids are built locally: -20 committed text, -18 cloud
                                // candidate, -14 an empty media entry, -10 the extra word.
                                candidate.value = committedText != null && committedText.length() > 0 ? committedText.toString() : "";
                                candidate.index = -20;
                                if (AppState.imeEngine.PlCtGetCount(candidate.value) > 0) {
                                    candidate.setFlag((short) 1);
                                }
                                strings[slot] = new CoreString();
                                strings[slot].copy(candidate);
                                break;
                            case -18:
                                strings[slot] = new CoreString();
                                strings[slot].copy(AppState.cloudCandidate);
                                break;
                            case -14:
                                candidate.index = -14;
                                candidate.value = null;
                                strings[slot] = new CoreString();
                                strings[slot].copy(candidate);
                                break;
                            case -10:
                                candidate.value = AppState.extraWord;
                                candidate.index = -10;
                                strings[slot] = new CoreString();
                                strings[slot].copy(candidate);
                                break;
                            default:
                                synchronized (AppState.imeEngine) {
                                    AppState.imeEngine.PlGetStr(candidate, keyType, 0);
                                    if (candidate.isAvailable()) {
                                        candidate.index = keyType;
                                        if (AppState.emojiTable != null && candidate.isSymLX()) {
                                            byte emojiCode = AppState.emojiTable.indexOf(candidate.value);
                                            if (emojiCode > -1) {
                                                candidate.emojiIndex = emojiCode;
                                            }
                                        } else if (inputMode != 6 && !candidate.isLX() && AppState.imeEngine.PlQueryCmd(keyType, 40) > 0) {
                                            candidate.setFlag((short) 1);
                                        }
                                        strings[slot] = new CoreString();
                                        strings[slot].copy(candidate);
                                    } else {
                                        // When the engine has no string at this index,
                                        // candidateTotal is cut to start so paging stops here.
                                        candidateTotal = start;
                                        strings[slot] = null;
                                    }
                                    break;
                                }
                        }
                        start++;
                    } else {
                        strings[slot] = null;
                    }
                }
                break;
            case 3:
                // Mode 3 lists AppState.fhChars in order, indexed by position.
                String[] words = AppState.fhChars;
                candidateTotal = words.length;
                for (byte slot = 0; slot < length; slot++) {
                    if (start < candidateTotal) {
                        strings[slot] = new CoreString();
                        strings[slot].value = words[start];
                        strings[slot].index = start;
                        start++;
                    } else {
                        strings[slot] = null;
                    }
                }
                break;
            case 4:
                candidateTotal = AppState.candidates == null ? 0 : AppState.candidates.length;
                for (byte slot = 0; slot < length; slot++) {
                    // Skips heart entries before each slot, so one slot can advance start by more
                    // than one.
                    for (; isHeartSymbol(start); start++) {
                    }
                    if (start < candidateTotal) {
                        if (AppState.candidates[start] != null) {
                            strings[slot] = new CoreString();
                            strings[slot].copy(AppState.candidates[start]);
                            strings[slot].index = start;
                            if (AppState.emojiTable != null) {
                                byte emojiCode = AppState.emojiTable.indexOf(strings[slot].value);
                                if (emojiCode > -1) {
                                    strings[slot].emojiIndex = emojiCode;
                                }
                            }
                            if (AppState.imeEngine.PlCtGetCount(strings[slot].value) > 0) {
                                strings[slot].setFlag((short) 1);
                            }
                            // Only the first candidate, and only if it is a single character, gets
                            // PlGetHWPinyin data through setPinyin.
                            if (start == 0 && strings[slot].value != null && strings[slot].value.length() == 1) {
                                char first = strings[slot].value.charAt(0);
                                byte[] pinyin = AppState.imeEngine.PlGetHWPinyin(first);
                                strings[slot].setPinyin(pinyin);
                            }
                            start++;
                        } else {
                            candidateTotal = start;
                            strings[slot] = null;
                        }
                    } else {
                        strings[slot] = null;
                    }
                }
                break;
            case 6:
                AppState.wordHistory.fillCandidates(strings, start);
                break;
            case 7:
                // Mode 7 shows codeBuffer as one candidate. Flagged lowercase bytes are shifted
                // down 32 ('a' 97 to 'A' 65) in codeBuffer itself, which stays changed after the
                // call.
                for (byte slot = 0; slot < codeLength; slot++) {
                    if (codeBuffer[slot] >= 97 && codeBuffer[slot] <= 122 && encaseFlags[slot] == 1) {
                        codeBuffer[slot] = (byte) (codeBuffer[slot] - 32);
                    }
                }
                strings[0] = new CoreString();
                strings[0].value = new String(codeBuffer, 0, codeLength);
                strings[0].index = -15;
                strings[1] = null;
                break;
            case 8:
                if (AppState.emojiTable != null) {
                    AppState.emojiTable.fillCandidates(strings, start);
                }
                break;
            case 9:
                AppState.scoredWordsActive = true;
                // Entry 0 of candidateList is skipped, so candidate k comes from entry k + 1.
                candidateTotal = ComposingTextTracker.candidateList.size() - 1;
                for (byte slot = 0; slot < length; slot++) {
                    if (start < candidateTotal) {
                        strings[slot] = new CoreString();
                        strings[slot].value = ((ScoredWord) ComposingTextTracker.candidateList.get(start + 1)).word;
                        strings[slot].index = -13;
                        start++;
                    } else {
                        strings[slot] = null;
                    }
                }
                break;
            case 10:
            case 11:
                // The URL array is read from resources once and cached.
                if (candidateUrls == null) {
                    candidateUrls = imeService.getResources().getStringArray(R.array.CANDURL);
                }
                candidateTotal = candidateUrls.length;
                for (byte slot = 0; slot < length; slot++) {
                    if (start < candidateTotal) {
                        strings[slot] = new CoreString();
                        strings[slot].value = candidateUrls[start];
                        strings[slot].index = -19;
                        start++;
                    } else {
                        strings[slot] = null;
                    }
                }
                break;
            default:
                candidateTotal = 0;
                for (byte slot = 0; slot < length; slot++) {
                    strings[slot] = null;
                }
        }
        // Slot 0 becomes the shared composing string.
        AppState.composingString.copy(strings[0]);
    }

    /**
     * Learns the previous word first, then counts length predicted characters; englishBuffer is
     * left untouched. Lengths outside 1..8 clear the count.
     */
    public final void setEnglishLength(int length) {
        flushEnglishWord();
        englishCount = length;
        if (englishCount > 0 && englishCount <= 8) {
            englishMode = false;
            fromPrediction = true;
        } else {
            englishCount = 0;
        }
    }

    /**
     * True when no entry exists at committedCount + offset.
     */
    public final boolean isAtEnd(int offset) {
        return composeBuffer == null || committedCount + offset >= composeBuffer.size();
    }

    /**
     * Maps a non-space display count to a position counted in characters for committed text and in
     * words after it. Targets within committed text return unchanged. Example: committed "你",
     * lengths {2,3}, target 4: len 1 to 3 gives 2, then 3 to 6 gives 3, so the result is 3.
     */
    public final int toCharIndex(int target) {
        int idx = 0;
        int result;
        if (composeBuffer != null && !composeBuffer.isEmpty()) {
            if (committedText != null && target <= committedText.length()) {
                result = target;
            } else {
                int len;
                if (committedText == null) {
                    len = 0;
                } else {
                    len = committedText.length();
                }
                result = len;
                while (committedCount + idx < composeBuffer.size() && len < target) {
                    len += getSegmentLength(idx);
                    result++;
                    idx++;
                }
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Returns the start of getComposingText(true) spanning count units. A unit is one committed
     * character or one uncommitted word, and spaces count nothing. Example: "你ni hao" with count 2
     * gives "你ni". The whole text is returned when count reaches the buffer end.
     */
    public final String getPrefixText(int count) {
        String result;
        if (count <= 0) {
            result = "";
        } else {
            result = getComposingText(true);
            if (toBufferIndex(count) != composeBuffer.size()) {
                int idx = 0;
                int pos = 0;
                while (count > 0 && pos < result.length()) {
                    char ch = result.charAt(pos);
                    if (ch == ' ' || committedText != null && committedText.length() > idx) {
                        pos++;
                        if (ch == ' ') {
                            continue;
                        }
                        // Skips the space that may follow the last committed character.
                        if (pos < result.length() && result.charAt(pos) == ' ') {
                            pos++;
                        }
                    } else {
                        pos = getSegmentLength(idx - (committedText == null ? 0 : committedText.length())) + pos;
                    }
                    count--;
                    idx++;
                }
                result = result.substring(0, pos);
            }
        }
        return result;
    }

    /**
     * True only for a candidate that is exactly U+2665 while the current theme list layout kind is
     * 2 or 3. Missing data returns false.
     */
    public final boolean isHeartSymbol(int index) {
        boolean matched = true;
        if (index >= 0 && AppState.candidates != null && AppState.candidates.length > index && AppState.candidates[index] != null && AppState.candidates[index].value != null && com.baidu.ThemeRenderer.current != null && com.baidu.ThemeRenderer.current.listLayout != null) {
            switch (com.baidu.ThemeRenderer.current.listLayout.kind) {
                case 2:
                case 3:
                    if (AppState.candidates[index].value.length() == 1 && AppState.candidates[index].value.charAt(0) == '\u2665') {
                        return matched;
                    }
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * count must not exceed text.length().
     */
    public final int countNonSpace(String text, int count) {
        int result = 0;
        for (int idx = 0; idx < count; idx++) {
            if (text.charAt(idx) != ' ') {
                result++;
            }
        }
        return result;
    }

    /**
     * Like lookupWord but selects by index with command 41. It stores pendingIndex and clears
     * pendingWord, so at most one of them is active.
     */
    public final void setSearchIndex(String text, int index, boolean reset) {
        if (reset) {
            synchronized (AppState.imeEngine) {
                AppState.imeEngine.PlQueryCmd(0, 42);
                candidateTotal = AppState.imeEngine.PlCount(0);
            }
        } else {
            pendingIndex = index;
            pendingWord = null;
            synchronized (AppState.imeEngine) {
                AppState.imeEngine.PlQueryCmd(index, 41);
                candidateTotal = AppState.imeEngine.PlCount(0);
            }
        }
    }

    /**
     * A null array clears both the list and its count.
     */
    public final void setCandidates(String[] ss) {
        if (ss == null) {
            candidates = null;
            candidateCount = 0;
        } else {
            candidates = ss;
            candidateCount = candidates.length;
        }
    }

    /**
     * Maps a media type to a pair of alpha bitmap ids: 1 to 9/10, 2 to 11/12, 3 to 13/14, 5 to
     * 15/16, 6 to 17/18. The first id of each pair is returned when pressed. Any other type gives
     * -1.
     */
    public final byte getModeCmd(byte type, boolean pressed) {
        byte code;
        switch (type) {
            case 1:
                code = pressed ? (byte) 9 : (byte) 10;
                break;
            case 2:
                code = pressed ? (byte) 11 : (byte) 12;
                break;
            case 3:
                code = pressed ? (byte) 13 : (byte) 14;
                break;
            case 5:
                code = pressed ? (byte) 15 : (byte) 16;
                break;
            case 6:
                code = pressed ? (byte) 17 : (byte) 18;
                break;
            default:
                code = -1;
                break;
        }
        return code;
    }

    public final void addInputChar(ImeInputState input) {
        // The first input creates the buffer, the undo stack and 64-slot segment arrays; reset
        // nulls them again.
        if (composeBuffer == null) {
            composeBuffer = new ArrayList();
            undoStack = new ArrayList();
            segmentCount = 0;
            segmentLengths = new byte[64];
            segmentTextLengths = new byte[64];
        }
        int size = composeBuffer.size();
        // Input beyond maxLength is dropped.
        if (size < maxLength) {
            // Outside mode 3 an apostrophe is dropped when the entry before or after the insertion
            // point is already one. The insertion point is the cursor while composing (except
            // shuangpin in mode 1), otherwise the end.
            if (input.code == 39 && size > 0 && inputMode != 3) {
                int idx = size - 1;
                if (composing && (inputMode != 1 || !ImeSettings.shuangpin)) {
                    idx = toBufferIndex(cursorPos) - 1;
                }
                int nextIdx = idx + 1;
                if (idx >= 0 && idx < size && ((ImeInputState) composeBuffer.get(idx)).code == 39
                        || nextIdx >= 0 && nextIdx < size && ((ImeInputState) composeBuffer.get(nextIdx)).code == 39) {
                    return;
                }
            }
            // A copy is stored, so the caller may reuse its ImeInputState.
            ImeInputState copy = new ImeInputState();
            copy.copyFrom(input);
            if (composing) {
                int pos = toBufferIndex(cursorPos);
                // Confirmed segments touching the insertion point are unconfirmed first.
                removeSegmentAt(pos, false);
                composeBuffer.add(pos, copy);
                cursorPos++;
            } else {
                composeBuffer.add(copy);
            }
            composingText = null;
            needsRefresh = true;
            // A new input means the next backspace removes an input rather than undoing a segment.
            pendingSegmentReset = false;
        }
    }

    /**
     * Learns the previous word first. Only text of two or more characters starts an English word,
     * and it is buffered unless it comes from code. englishBuffer holds 63 characters.
     */
    public final void setEnglishWord(String text, boolean fromCode) {
        flushEnglishWord();
        if (text != null && text.length() > 1) {
            englishMode = true;
            englishCount = text.length();
            fromPrediction = fromCode;
            if (!fromPrediction) {
                System.arraycopy(text.toCharArray(), 0, englishBuffer, 0, englishCount);
            }
        }
    }

    public final void resetCodeBuffer() {
        codeBuffer[0] = 0;
        codeLength = 0;
    }

    public final boolean hasCandidates() {
        return candidates != null && candidateCount > 0;
    }

    /**
     * Drops one counted character. With an empty buffer, stateFlags[9] clear and a predicted word,
     * the engine is sent command (1, 5).
     */
    public final void deleteEnglishChar() {
        if (englishCount > 0) {
            englishCount--;
        } else {
            englishCount = 0;
        }
        if (getComposeSize() == 0 && !AppState.stateFlags[9] && fromPrediction) {
            synchronized (AppState.imeEngine) {
                AppState.imeEngine.PlQueryCmd(1, 5);
            }
        }
    }

    /**
     * Teaches the engine the counted word and adds its length to flushCounter. A typed word goes
     * to PlAdjustEnWord or PlAdjustCnWordbyHW depending on englishMode. A predicted word only
     * sends command 3 while pending characters exist.
     */
    public final void flushEnglishWord() {
        if (englishCount > 0) {
            synchronized (AppState.imeEngine) {
                flushCounter = (short) (flushCounter + englishCount);
                if (!fromPrediction) {
                    if (englishMode) {
                        AppState.imeEngine.PlAdjustEnWord(new String(englishBuffer, 0, englishCount), 0);
                    } else {
                        AppState.imeEngine.PlAdjustCnWordbyHW(englishBuffer, englishCount);
                    }
                } else if (countPendingChars() > 0) {
                    AppState.imeEngine.PlQueryCmd(0, 3);
                    // Re-running the lookup recomputes candidateTotal. One is added for each front
                    // entry buildFunctionKeys inserts for the extra word and the media symbol.
                    if (AppState.stateFlags[9]) {
                        AppState.imeEngine.PlQueryCmd(0, 42);
                        candidateTotal = AppState.imeEngine.PlCount(0);
                        if (candidateTotal >= 1) {
                            AppState.imeEngine.PlGetStr(new CoreString(), candidateTotal - 1, 0);
                        }
                        if (AppState.hasExtraWord) {
                            candidateTotal++;
                        }
                        if (nextSymbol > 0) {
                            candidateTotal++;
                        }
                    }
                }
            }
            clearEnglishCount();
        }
    }

    /**
     * Learns the word, clears the count, then resets the engine, in that order.
     */
    public final void finishComposition() {
        flushEnglishWord();
        clearEnglishCount();
        resetEngine();
    }

    public final void clearEnglishCount() {
        englishCount = 0;
        synchronized (AppState.imeEngine) {
            AppState.imeEngine.PlQueryCmd(0, 2);
        }
    }

    /**
     * Sums the positive per-group counts (command 9) over the groups reported by command 8.
     */
    public final int countPendingChars() {
        int total = 0;
        synchronized (AppState.imeEngine) {
            int groups = AppState.imeEngine.PlQueryCmd(0, 8);
            if (groups > 0) {
                for (int idx = 0; idx < groups; idx++) {
                    int n = AppState.imeEngine.PlQueryCmd(idx, 9);
                    if (n > 0) {
                        total += n;
                    }
                }
            }
            return total;
        }
    }

    public final void resetEngine() {
        synchronized (AppState.imeEngine) {
            AppState.imeEngine.PlQueryCmd(0, 6);
        }
        // Called after the engine lock is released.
        AppState.queryHandWriting();
    }

    /**
     * Rebuilds the map from candidate positions to engine indices or special negative ids: first
     * -20 (everything committed), -10 (extra word) and -14 (media symbol), then engine indices.
     * Example: extra word only, no cloud gives [-10, 0, 1] with keyTypeBase 2. After a cloud
     * result arrives it becomes [-10, 0, -18, 1].
     */
    public final void buildFunctionKeys() {
        if (keyTypeMap == null) {
            keyTypeMap = new byte[16];
        }
        keyTypeCount = 0;
        if (composeBuffer != null && composeBuffer.size() > 0 && composeBuffer.size() <= committedCount && committedText != null && committedText.length() > 0) {
            keyTypeMap[keyTypeCount++] = -20;
            candidateTotal = 1;
        }
        if (AppState.hasExtraWord) {
            keyTypeMap[keyTypeCount++] = -10;
        }
        if (nextSymbol > 0) {
            keyTypeMap[keyTypeCount++] = -14;
        }
        // Once a cloud candidate has arrived (cloudState 2), keyTypeBase holds the entries before it.
        int end = keyTypeCount + 1;
        if (AppState.cloudState > 1 && keyTypeBase > 0) {
            end = keyTypeBase;
        }
        for (nextKeyType = 0; keyTypeCount < end; nextKeyType++) {
            keyTypeMap[keyTypeCount] = nextKeyType;
            keyTypeCount++;
        }
        // Saved so a later rebuild puts the cloud entry at this position.
        keyTypeBase = keyTypeCount;
        if (AppState.cloudState > 1) {
            keyTypeMap[keyTypeCount++] = -18;
        }
        // One engine index always follows; later positions are computed in fillCandidates from
        // nextKeyType.
        keyTypeMap[keyTypeCount] = nextKeyType;
        nextKeyType++;
        keyTypeCount++;
    }

    /**
     * Applies the list item at listIndex and switches to mode 6. Item 0 is word history, item 3 is
     * the emoji table, and any other item runs an engine lookup. Items above 3 are shifted down
     * one to skip the label slot.
     */
    public final void selectCandidate() {
        if (candidates != null && AppState.listIndex >= 0 && AppState.listIndex < candidates.length) {
            inputMode = 6;
            if (AppState.listIndex == 0) {
                candidateTotal = AppState.wordHistory.getCount();
                AppState.candidateType = 6;
            } else if (AppState.listIndex == 3) {
                candidateTotal = 0;
                if (AppState.emojiTable != null) {
                    candidateTotal = AppState.emojiTable.getCount();
                }
                AppState.candidateType = 8;
            } else {
                synchronized (AppState.imeEngine) {
                    int cW = AppState.listIndex;
                    if (cW > 3) {
                        cW--;
                    }
                    candidateTotal = AppState.imeEngine.PlFind(codeBuffer, cW, 6);
                    candidateTotal = AppState.imeEngine.PlCount(0);
                    AppState.candidateType = 1;
                }
            }
            buildFunctionKeys();
        }
    }

    /**
     * Parses big-endian values from bytes; a value is stored at each 13 and cleared at each 10.
     * Example: 0x61 0x69 13 10 stores 0x6169. At most 62 values fit.
     */
    public void loadSegmentTable(byte[] data) {
        codeTable = new int[62];
        int idx = 0;
        int value = 0;
        for (int pos = 0; pos < data.length; pos++) {
            if (data[pos] == 13) {
                codeTable[idx++] = value;
            } else if (data[pos] == 10) {
                value = 0;
            } else {
                value = value << 8 | data[pos] & 0xff;
            }
        }
    }

    /**
     * Compares the buffer size with committedCount plus the length of text. Fewer inputs returns
     * false; a null buffer also returns false.
     */
    public final boolean tryCommitComposing(String text, boolean commit) {
        boolean result;
        if (composeBuffer == null) {
            result = false;
        } else {
            int size = composeBuffer.size();
            int target = committedCount;
            if (text != null) {
                target += text.length();
            }
            if (size < target) {
                result = false;
            } else if (size == target) {
                if (commit) {
                    if (committedText != null && imeService.editorState.inputType == 32
                            && countPendingChars() > 0) {
                        setEnglishLength(committedText.length());
                        if (text != null) {
                            finishComposition();
                        }
                    }
                    AppState.composingString.value = getComposingText(false);
                }
                result = true;
            } else {
                // Without commit, extra inputs count as committable only when none from
                // selectionStart is a letter key.
                if (!commit) {
                    for (int idx = selectionStart; idx < size; idx++) {
                        if (((ImeInputState) composeBuffer.get(idx)).isLetterKey) {
                            return false;
                        }
                    }
                    return true;
                }
                StringBuilder builder = new StringBuilder();
                if (committedText != null) {
                    builder.append(committedText);
                    if (imeService.editorState.inputType == 32) {
                        if (countPendingChars() > 0) {
                            setEnglishLength(committedText.length());
                        }
                        finishComposition();
                    }
                }
                // With commit set, extra inputs are emitted as raw text when stateFlags[11] is
                // set. Otherwise buildEnglishText is tried and rawText is the fallback; the
                // emitted word is also taught to the engine.
                if (AppState.stateFlags[11]) {
                    if (rawText != null) {
                        builder.append(rawText);
                        AppState.imeEngine.PlAdjustEnWord(rawText.toString(), 0);
                    }
                } else {
                    String prefix = buildEnglishText();
                    if (prefix != null) {
                        builder.append(prefix);
                        AppState.imeEngine.PlAdjustEnWord(prefix, 0);
                    } else if (rawText != null) {
                        builder.append(rawText);
                        AppState.imeEngine.PlAdjustEnWord(rawText.toString(), 0);
                    }
                }
                AppState.composingString.value = builder.toString();
                result = true;
            }
        }
        return result;
    }

    /**
     * Picks the engine list mode and stateMode, then copies the list strings and lock flags into
     * parallel arrays.
     */
    public final void loadCandidateList() {
        int mode;
        if (inputMode == 1) {
            if (hasUnconfirmed() || AppState.stateFlags[36]) {
                mode = 5;
                stateMode = 1;
            } else {
                stateMode = 2;
                mode = 6;
            }
        } else {
            stateMode = 0;
            mode = 1;
        }
        int count;
        synchronized (AppState.imeEngine) {
            count = AppState.imeEngine.PlCount(mode);
        }
        if (count > 0) {
            CoreString string = new CoreString();
            // Mode 6 reserves slots 0 and 3 for labels. Engine items 0..1 go to 1..2 and later
            // items move up by two. Example: 4 engine items give [label, e0, e1, label, e2, e3].
            if (inputMode == 6) {
                count += 2;
                candidates = new String[count];
                AppState.listItemLocks = new boolean[count];
                candidates[0] = ResourceCache.commonLabel;
                candidates[3] = ResourceCache.emojiLabel;
                AppState.listItemLocks[0] = false;
                AppState.listItemLocks[3] = false;
                synchronized (AppState.imeEngine) {
                    for (int idx = 0; idx < count - 2; idx++) {
                        AppState.imeEngine.PlGetStr(string, idx, mode);
                        if (idx < 2) {
                            candidates[idx + 1] = string.value;
                            AppState.listItemLocks[idx + 1] = string.isListItemLock();
                        } else {
                            candidates[idx + 2] = string.value;
                            AppState.listItemLocks[idx + 2] = string.isListItemLock();
                        }
                    }
                }
            } else {
                candidates = new String[count];
                AppState.listItemLocks = new boolean[count];
                PlumEngine engine = AppState.imeEngine;
                synchronized (engine) {
                    for (int idx = 0; idx < count; idx++) {
                        AppState.imeEngine.PlGetStr(string, idx, mode);
                        candidates[idx] = string.value;
                        AppState.listItemLocks[idx] = string.isListItemLock();
                    }
                }
            }
            // A last entry starting with U+82F1 is dropped; every entry must be non-empty here.
            if (candidates[count - 1].charAt(0) == '\u82f1') {
                count--;
                String[] trimmed = new String[count];
                boolean[] flags = new boolean[count];
                for (int idx = 0; idx < count; idx++) {
                    trimmed[idx] = candidates[idx];
                    flags[idx] = AppState.listItemLocks[idx];
                }
                candidates = trimmed;
                AppState.listItemLocks = flags;
            }
            candidateCount = count;
        } else {
            candidates = null;
            AppState.listItemLocks = null;
        }
    }

    public final int getPendingCount() {
        synchronized (AppState.imeEngine) {
            return AppState.imeEngine.PlQueryCmd(0, 35);
        }
    }

    /**
     * Takes the first getPendingCount words of the controller's composed text. Example: "nihaoma",
     * lengths {2,3,2}, 2 pending gives "nihao". The result is null when there is no text, nothing
     * is pending, or the lengths overrun the text.
     */
    public final String getPrefixCandidate() {
        String result = null;
        String source;
        if (imeService != null && imeService.imeController != null) {
            source = imeService.imeController.composedText;
        } else {
            source = null;
        }
        if (source != null && source.length() > 0) {
            int pending = getPendingCount();
            if (pending > 0) {
                int total = 0;
                for (int idx = 0; idx < pending; idx++) {
                    total += wordLengths[idx];
                }
                if (total > 0 && total <= source.length()) {
                    result = source.substring(0, total);
                }
            }
        }
        return result;
    }

    /**
     * workBuffer[17] marks progress 1..5 and returns to 0 at the end, so a nonzero value shows
     * which step was left by an exception. loadCandidateList locks the same engine again, which
     * Java's reentrant monitors allow.
     */
    public final String findAndShow() {
        AppState.workBuffer[17] = 1;
        synchronized (AppState.imeEngine) {
            int sel = inputMode == 1 ? commitSegment() : AppState.listIndex;
            AppState.workBuffer[17] = 2;
            candidateTotal = AppState.imeEngine.PlFind(codeBuffer, sel, inputMode);
            AppState.workBuffer[17] = 3;
            this.loadCandidateList();
            AppState.workBuffer[17] = 4;
            AppState.candidateType = 1;
            candidateTotal = AppState.imeEngine.PlCount(0);
            AppState.workBuffer[17] = 5;
            // wordLengths is allocated or zeroed to 64 entries before PlGetShow writes the
            // per-word widths of the returned display string.
            if (wordLengths == null) {
                wordLengths = new byte[64];
            } else {
                for (int idx = 0; idx <= 63; idx++) {
                    wordLengths[idx] = 0;
                }
            }
            String result = AppState.imeEngine.PlGetShow(0, wordLengths);
            AppState.workBuffer[17] = 0;
            return result;
        }
    }

    public final void disableComposing() {
        composing = false;
    }

    public final int getComposeSize() {
        return composeBuffer != null ? composeBuffer.size() : 0;
    }

    /**
     * Includes committed entries and stops at the first entry whose code is 0.
     */
    public final String getComposingString() {
        if (composeBuffer != null && composeBuffer.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            for (int idx = 0; idx < composeBuffer.size(); idx++) {
                int ch = ((ImeInputState) composeBuffer.get(idx)).code;
                if (ch == 0) {
                    break;
                }
                buffer.append((char) ch);
            }
            return buffer.toString();
        } else {
            return "";
        }
    }

    /**
     * First uncommitted entry, or null.
     */
    public final ImeInputState getCurrentChar() {
        return composeBuffer != null && composeBuffer.size() > committedCount ? (ImeInputState) composeBuffer.get(committedCount) : null;
    }

    public final int getHintCount() {
        return hintCount;
    }

    public final boolean isUndoEmpty() {
        return undoStack == null || undoStack.size() == 0;
    }

    /**
     * With committed text, maps its length through countNonSpace and toCharIndex; otherwise 0.
     */
    public final int getCursorCharIndex() {
        int length = getCommittedLength();
        return length > 0 ? toCharIndex(countNonSpace(getComposingText(true), length)) : length;
    }

    /**
     * Display width up to the end of the latest confirmed (kind 1) segment: committed widths plus
     * the word widths from committedCount up to that record's end. Example: segment text {2},
     * record covering two positions, lengths {3,2} gives 7. Without confirmation it is the
     * committed width alone.
     */
    public final int getLastSegmentWidth() {
        int idx = 0;
        int width;
        if (committedCount < selectionStart) {
            width = 0;
            for (; idx < segmentCount; idx++) {
                width += segmentTextLengths[idx];
            }
            for (int undoIdx = undoStack.size() - 1; undoIdx >= 0; undoIdx--) {
                SegmentRecord record = (SegmentRecord) undoStack.get(undoIdx);
                if (record.kind == 1) {
                    for (int pos = committedCount; pos < record.start + record.count; pos++) {
                        width += wordLengths[pos - committedCount];
                    }
                    return width;
                }
            }
            return width;
        } else {
            width = 0;
            for (; idx < segmentCount; idx++) {
                width += segmentTextLengths[idx];
            }
            return width;
        }
    }

    /**
     * Display width before the latest undo entry. For kind 1 it is committed widths plus the words
     * before its start; for kind 0 it is all committed segments except the last. An empty stack
     * gives 0.
     */
    public final int getPrevSegmentWidth() {
        int width = 0;
        if (undoStack != null && undoStack.size() > 0) {
            SegmentRecord last = (SegmentRecord) undoStack.get(undoStack.size() - 1);
            if (last.kind == 1) {
                int total = 0;
                for (int idx = 0; idx < segmentCount; idx++) {
                    total += segmentTextLengths[idx];
                }
                for (int pos = committedCount; pos < last.start; pos++) {
                    total += wordLengths[pos - committedCount];
                }
                width = total;
            } else {
                int total = 0;
                for (int idx = 0; idx < segmentCount - 1; idx++) {
                    total += segmentTextLengths[idx];
                }
                width = total;
            }
        }
        return width;
    }

    /**
     * Width of the latest undo entry: its words for kind 1, or the last segment's text length for
     * kind 0.
     */
    public final int getLastTextWidth() {
        int width = 0;
        if (undoStack != null && undoStack.size() > 0) {
            SegmentRecord last = (SegmentRecord) undoStack.get(undoStack.size() - 1);
            if (last.kind == 1) {
                for (int pos = last.start; pos < last.start + last.count; pos++) {
                    width += wordLengths[pos - committedCount];
                }
            } else {
                width = segmentTextLengths[segmentCount - 1];
            }
        }
        return width;
    }

    /**
     * Pops the latest record and rolls it back; false when the stack is empty or a kind-0 record
     * finds no segment.
     */
    public final boolean undoSegment() {
        if (undoStack != null && undoStack.size() > 0) {
            SegmentRecord last = (SegmentRecord) undoStack.remove(undoStack.size() - 1);
            if (undoStack.isEmpty()) {
                pendingSegmentReset = false;
            }
            // Kind 1 only moves selectionStart back and tells the engine with command (1, 32).
            if (last.kind != 0) {
                selectionStart = last.start;
                synchronized (AppState.imeEngine) {
                    AppState.imeEngine.PlQueryCmd(1, 32);
                }
                needsRefresh = true;
                return true;
            }
            if (segmentCount > 0) {
                int lastIdx = segmentCount - 1;
                byte segLen = segmentLengths[lastIdx];
                committedCount -= segLen;
                byte textLen = segmentTextLengths[lastIdx];
                segmentCount--;
                if (composing) {
                    // The cursor gains back the inputs and loses the chars. Example: 4 inputs
                    // shown as 2 chars move cursor 5 to 7.
                    cursorPos = cursorPos - textLen + segLen;
                }
                // Removes the segment's characters from the end, one hint per character; nothing
                // committed left clears the text and hints.
                if (committedCount <= 0) {
                    committedText = null;
                    hintCount = 0;
                } else {
                    int charIdx = committedText.length() - 1;
                    for (byte k = 0; k < textLen; k = (byte) (k + 1)) {
                        hintCount--;
                        committedText.deleteCharAt(charIdx);
                        charIdx--;
                    }
                }
                synchronized (AppState.imeEngine) {
                    AppState.imeEngine.PlQueryCmd(1, 2);
                }
                selectionStart = committedCount;
                // selectionStart returns to committedCount, or to the end of the most recent
                // kind-1 record starting at or after it.
                int idx = undoStack.size() - 1;
                while (idx >= 0) {
                    SegmentRecord prev = (SegmentRecord) undoStack.get(idx);
                    if (prev.kind != 1) {
                        idx--;
                        continue;
                    }
                    if (prev.start >= committedCount) {
                        int start = prev.start;
                        selectionStart = prev.count + start;
                    }
                    break;
                }
                needsRefresh = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Handles one backspace and returns false when the session ends up empty or reset.
     * workBuffer[12] records progress codes and is 0 after every normal exit.
     */
    public final boolean deleteChar() {
        boolean result = true;
        AppState.workBuffer[12] = 0;
        if (composeBuffer != null && composeBuffer.size() != 0) {
            AppState.workBuffer[12] = 1;
            if (!composing) {
                AppState.workBuffer[12] = 2;
                if (pendingSegmentReset) {
                    AppState.workBuffer[12] = 0;
                    result = undoSegment();
                } else {
                    AppState.workBuffer[12] = 21;
                    int size = composeBuffer.size();
                    // When everything is committed, the last committed character is removed
                    // directly without touching the segment arrays.
                    if (size > 1) {
                        AppState.workBuffer[12] = 22;
                        if (committedCount >= size) {
                            committedCount--;
                            selectionStart--;
                            committedText.deleteCharAt(committedCount);
                            AppState.workBuffer[12] = 23;
                        } else {
                            size--;
                            composeBuffer.remove(size);
                            // Removing the last unconfirmed input calls deleteChar again with
                            // pendingSegmentReset forced, so the segment is undone.
                            if (size <= selectionStart) {
                                pendingSegmentReset = true;
                                deleteChar();
                                pendingSegmentReset = false;
                            }
                            AppState.workBuffer[12] = 24;
                        }
                        needsRefresh = true;
                        AppState.workBuffer[12] = 0;
                    } else {
                        AppState.workBuffer[12] = 25;
                        reset();
                        AppState.workBuffer[12] = 0;
                        result = false;
                    }
                }
            } else {
                AppState.workBuffer[12] = 3;
                // Cursor inside committed text with segments present; cursor 0 with inputs does
                // nothing.
                if (segmentCount > 0 && toBufferIndex(cursorPos) <= committedCount) {
                    AppState.workBuffer[12] = 31;
                    if (cursorPos != 0 || composeBuffer == null || composeBuffer.isEmpty()) {
                        AppState.workBuffer[12] = 32;
                        // Finds the newest kind-0 record. When splits exist, the last split's
                        // inputs are removed from the end of the last segment.
                        int undoIdx = undoStack.size() - 1;
                        SegmentRecord record;
                        while (true) {
                            if (undoIdx < 0) {
                                record = null;
                                break;
                            }
                            record = (SegmentRecord) undoStack.get(undoIdx);
                            if (record.kind == 0) {
                                break;
                            }
                            undoIdx--;
                        }
                        if (record != null && spaceSplits != null) {
                            AppState.workBuffer[12] = 33;
                            int lastIdx = segmentCount - 1;
                            int splitLen = spaceSplits[hintCount - 1];
                            int offset = 0;
                            for (int k = 0; k < lastIdx; k++) {
                                offset += segmentLengths[k];
                            }
                            // Removes from the highest index down so earlier indices stay valid.
                            // Example: lengths {3,5} with split 2 remove entries 7 then 6.
                            for (int k = segmentLengths[lastIdx] - 1; k >= segmentLengths[lastIdx] - splitLen; k--) {
                                composeBuffer.remove(offset + k);
                            }
                            AppState.workBuffer[12] = 34;
                            int newEnd;
                            // A segment that showed several chars loses one char and splitLen
                            // inputs. A single-char segment and its record are dropped.
                            if (segmentTextLengths[lastIdx] > 1) {
                                segmentTextLengths[lastIdx]--;
                                segmentLengths[lastIdx] -= splitLen;
                                record.count -= splitLen;
                                newEnd = record.start + record.count;
                            } else {
                                newEnd = record.start;
                                undoStack.remove(record);
                                segmentCount--;
                            }
                            AppState.workBuffer[12] = 35;
                            // Kind-1 records inside the removed span are dropped and later ones
                            // shift down by splitLen.
                            for (int k = undoStack.size() - 1; k >= 0; k--) {
                                SegmentRecord other = (SegmentRecord) undoStack.get(k);
                                if (other.kind == 1 && other.start >= newEnd && other.count > 0) {
                                    if (other.start + other.count <= newEnd + splitLen) {
                                        undoStack.remove(k);
                                    } else if (other.start >= newEnd + splitLen) {
                                        other.start -= splitLen;
                                    }
                                }
                            }
                            AppState.workBuffer[12] = 36;
                            // Deletes the char before the cursor; hintCount must be at least 1 for
                            // spaceSplits to be read.
                            committedText.deleteCharAt(--cursorPos);
                            if (committedText.length() == 0) {
                                committedText = null;
                            }
                            committedCount -= splitLen;
                            selectionStart -= splitLen;
                            hintCount--;
                            AppState.workBuffer[12] = 37;
                            synchronized (AppState.imeEngine) {
                                AppState.imeEngine.PlQueryCmd(1, 5);
                            }
                            needsRefresh = true;
                            AppState.workBuffer[12] = 0;
                            return composeBuffer != null && !composeBuffer.isEmpty();
                        } else {
                            AppState.workBuffer[12] = 0;
                            return this.undoSegment();
                        }
                    } else {
                        AppState.workBuffer[12] = 0;
                    }
                } else {
                    // Cursor in uncommitted text: the input before it is removed. If that input is
                    // confirmed, touching segments are unconfirmed first.
                    AppState.workBuffer[12] = 51;
                    if (cursorPos >= 1) {
                        AppState.workBuffer[12] = 52;
                        int idx = toBufferIndex(cursorPos) - 1;
                        if (idx < selectionStart) {
                            removeSegmentAt(idx, true);
                        }
                        AppState.workBuffer[12] = 53;
                        composeBuffer.remove(idx);
                        cursorPos--;
                        needsRefresh = true;
                        if (composeBuffer == null || composeBuffer.isEmpty()) {
                            AppState.workBuffer[12] = 55;
                            this.reset();
                            AppState.workBuffer[12] = 0;
                            result = false;
                        } else {
                            AppState.workBuffer[12] = 54;
                        }
                    } else if (cursorPos == 0 && composeBuffer != null && !composeBuffer.isEmpty()) {
                        AppState.workBuffer[12] = 0;
                    } else {
                        AppState.workBuffer[12] = 56;
                        reset();
                        AppState.workBuffer[12] = 0;
                        result = false;
                    }
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    public final int getCommittedLength() {
        return committedText != null ? committedText.length() : 0;
    }

    public final String getCommittedText() {
        return committedText == null ? null : committedText.toString();
    }

    /**
     * Flags the commit, then opens the media type and group found by findMedia, if any.
     */
    public final void onMediaCommit() {
        mediaPending = true;
        if (pendingMedia != null) {
            byte type = pendingMedia.getType();
            byte subtype = pendingMedia.getSubtype();
            AppState.keymapPopup.dismiss();
            openMultimedia(type, subtype);
        }
    }

    /**
     * Unconfirms kind-1 records at or after committedCount that start after pos or contain pos.
     * Non-strict mode also drops those ending exactly at pos. Each removal moves selectionStart to
     * that record's start. Example: records [2,3) and [3,5) with pos 3: strict drops only the
     * second (selectionStart 3), non-strict both (2).
     */
    public final void removeSegmentAt(int pos, boolean strict) {
        if (pos < selectionStart) {
            // Walking from the end lets remove(idx) keep earlier indices valid.
            for (int idx = undoStack.size() - 1; idx >= 0; idx--) {
                SegmentRecord record = (SegmentRecord) undoStack.get(idx);
                if (record.kind == 1 && record.start >= committedCount && record.count > 0) {
                    if (record.start > pos || record.start <= pos && record.start + record.count > pos || !strict && record.start <= pos && record.start + record.count >= pos) {
                        selectionStart = record.start;
                        undoStack.remove(idx);
                        synchronized (AppState.imeEngine) {
                            AppState.imeEngine.PlQueryCmd(1, 32);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses the "mmkeyseg" asset once. The layout is a count byte, then per segment a length
     * byte, that many big-endian 2-byte chars, and index A and index B bytes; an optional final
     * block of length plus chars fills extraChars. Example: 0x00 0x41 is 'A'. Char reads stop
     * early if data runs out.
     */
    public final void loadKeySegments(Context context) {
        byte[] data = AssetFiles.readAssetBytes(imeService, "mmkeyseg");
        int pos;
        if (keySegments == null && data != null && data.length > 0) {
            byte count = data[0];
            keySegments = new char[count][];
            segmentIndexA = new byte[count];
            segmentIndexB = new byte[count];
            pos = 1;
            for (int seg = 0; pos < data.length && seg < count; seg++) {
                int p = pos + 1;
                byte len = data[pos];
                keySegments[seg] = new char[len];
                for (int k = 0; k < len && p + 1 < data.length; k++) {
                    char ch = (char) ((data[p] & 255) << 8 | data[p + 1] & 255);
                    p += 2;
                    keySegments[seg][k] = ch;
                }
                int q = p + 1;
                byte indexA = data[p];
                segmentIndexA[seg] = indexA;
                pos = q + 1;
                byte indexB = data[q];
                segmentIndexB[seg] = indexB;
            }
        } else {
            pos = 0;
        }
        if (extraChars == null && data != null && pos < data.length) {
            int p = pos + 1;
            byte len = data[pos];
            extraChars = new char[len];
            for (int k = 0; k < len && p + 1 < data.length; k++) {
                char ch = (char) ((data[p] & 255) << 8 | data[p + 1] & 255);
                p += 2;
                extraChars[k] = ch;
            }
        }
    }

    /**
     * Offers the media entry when text ends with a key segment: nextSymbol and pendingMedia take
     * the segment's type (index A) and template group (index B). Other text, or none (new input),
     * clears them.
     */
    public final void findMedia(String text) {
        nextSymbol = 0;
        pendingMedia = null;
        // Every segment is tested, so the last match in table order wins.
        for (int seg = 0; keySegments != null && text != null && seg < keySegments.length; seg++) {
            if (text.endsWith(new String(keySegments[seg]))) {
                nextSymbol = segmentIndexA[seg];
                pendingMedia = new MediaType(segmentIndexA[seg], segmentIndexB[seg]);
            }
        }
    }

    /**
     * Clears the engine with command 30 and all composing, segment and undo state; addInputChar
     * recreates the arrays. inputMode, codeBuffer, candidates and English word state are kept.
     * clearPopup also closes the input bar state, and TV navigation mode 2 is exited.
     */
    public final void reset() {
        synchronized (AppState.imeEngine) {
            AppState.imeEngine.PlQueryCmd(0, 30);
        }
        stateMode = 0;
        rawText = null;
        committedText = null;
        composeBuffer = null;
        undoStack = null;
        composingText = null;
        committedCount = 0;
        selectionStart = 0;
        cursorPos = 0;
        hintCount = 0;
        spaceSplits = null;
        segmentCount = 0;
        segmentTextLengths = null;
        segmentLengths = null;
        needsRefresh = true;
        wordLengths = null;
        pendingSegmentReset = false;
        clearPopup();
        if (TvKeyNavigator.getInstance(imeService).getMode() == 2) {
            TvKeyNavigator.getInstance(imeService).exitMode(true);
        }
    }

    /**
     * Media type from findMedia. A value above 0 adds the -14 entry in buildFunctionKeys and
     * drives getSymbolWidth.
     */
    public byte nextSymbol = 0;
    public boolean mediaPending = false;
    public boolean reserved = false;
    /**
     * When set, inputs and deletions happen at cursorPos instead of at the end.
     */
    public boolean composing;
    /**
     * Number of leading composeBuffer entries consumed by commitText segments.
     */
    private int committedCount;
    /**
     * Cursor in display units; toBufferIndex maps it to a buffer index.
     */
    public int cursorPos;
    /**
     * Buffer index where unconfirmed input begins; kept at or above committedCount.
     */
    private int selectionStart;
    /**
     * Inputs consumed by each committed segment, paired with segmentTextLengths (chars produced);
     * 64 slots each.
     */
    private byte[] segmentLengths;
    private byte[] segmentTextLengths;
    /**
     * When set, a non-composing backspace undoes a segment instead of removing one input.
     */
    private boolean pendingSegmentReset;
    /**
     * Number of hints recorded; indexes spaceSplits and drops one per removed committed char.
     */
    private int hintCount;
    public boolean needsRefresh;
    public byte maxLength;
    /**
     * Display text of the composing input. It is set to null whenever inputs or commits change, so
     * it has to be rebuilt.
     */
    public String composingText;
    /**
     * One flag per code position; 1 marks upper case for PlSetEncase and fillCandidates mode 7.
     */
    public byte[] encaseFlags = new byte[64];
    /**
     * Candidate position to engine index or negative special id, built by buildFunctionKeys; 16
     * slots.
     */
    private byte[] keyTypeMap;
    private byte keyTypeCount;
    public int keyTypeBase;
    private byte nextKeyType;
    private int segmentCount;
    /**
     * Per-word display widths written by PlGetShow; index 0 is the word at committedCount.
     */
    private byte[] wordLengths;
    public String pendingWord;
    public int pendingIndex;
    public String[] candidates;
    public int candidateCount;
    /**
     * Candidate count used to bound paging in fillCandidates.
     */
    public int candidateTotal = 0;
    private boolean englishMode;
    /**
     * True for a predicted word (setEnglishLength), whose characters are not buffered.
     */
    private boolean fromPrediction;
    private char[] englishBuffer = new char[63];
    private int englishCount = 0;
    /**
     * Characters learned since the last engine flush; flushIfNeeded acts at 512.
     */
    private short flushCounter = 0;
    /**
     * Zero-terminated key codes built by updateEncase and passed to PlFind.
     */
    public byte[] codeBuffer = new byte[64];
    public byte codeLength = 0;
    /**
     * Suffixes checked by findMedia; segmentIndexA and segmentIndexB hold each one's type and
     * group.
     */
    public char[][] keySegments;
    public MediaType pendingMedia;
    public MediaType pendingMediaB;
    public byte[] segmentIndexA;
    public char[] extraChars;
    public byte[] segmentIndexB;
    /**
     * Loaded from resources on first use in fillCandidates.
     */
    private String[] candidateUrls;
}
