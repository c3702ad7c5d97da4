/*
 * Watches an EditText, turns typed emoticon codes into image spans, and stops text from running
 * past an allowed line. onTextChanged records the edit range and checks new text against the codes
 * in EmoticonTable.bitmapCache. afterTextChanged then swaps that range for the copy that carries
 * the spans. When the listener is an EmoticonTable, afterTextChanged also finds where the text
 * overflows and opens a confirm dialog. Confirming trims the overflow, while cancelling undoes the
 * edit through deleteInput. Before each edit it makes itself, the watcher raises suppressCount so
 * afterTextChanged skips it.
 */
package com.baidu.input.multimedia.graffiti;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.widget.EditText;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EmoticonTextWatcher implements TextWatcher {
    private EditText editText;
    /**
     * True from when onTextChanged finds codes in the new text until afterTextChanged replaces
     * that range with spannable.
     */
    private boolean pendingEmoticon;
    /**
     * Each EmoticonSpan made by insertEmoticons is added here. The list is cleared only when the
     * text becomes empty.
     */
    public List emoticonSpans;
    /**
     * The undo range of the edit that opened the dialog, -1 when there is none. While the dialog
     * waits, selEnd grows to cover more edits.
     */
    private int selStart;
    private int selEnd;
    /**
     * The start and inserted count from the latest onTextChanged call. The emoticon replace and
     * deleteInput both use them.
     */
    private int editStart;
    private int editCount;
    private SpannableStringBuilder spannable;
    /**
     * The last offset kept on confirm; trimAfterCursor deletes everything after it.
     */
    private int cutPosition;
    private AlertDialog.Builder alertBuilder;
    /**
     * Set when the confirm dialog is shown and cleared by resetEditState.
     */
    private boolean awaitingConfirm;
    /**
     * pendingDelete and spaceMode choose which deleteInput branch undoes the edits made while the
     * dialog waits.
     */
    private boolean pendingDelete;
    private boolean spaceMode;
    /**
     * The last single character inserted outside confirm mode. A space here puts later edits into
     * space mode.
     */
    private char lastChar;
    /**
     * Offsets of spaces next to the edit. With one or two entries, deleteInput widens its range on
     * one or both sides.
     */
    private List spaceOffsets;
    /**
     * How many coming afterTextChanged calls to skip because the watcher made the edit; raise it
     * before each such edit.
     */
    private int suppressCount;
    /**
     * The text removed by the latest replacing edit, which deleteInput puts back.
     */
    private StringBuilder deletedText;
    private AlertDialog confirmDialog;
    private Context mContext;
    private GraffitiBase listener;
    private Rect bounds;
    /**
     * Line of the character before the edit, measured in beforeTextChanged, before the change
     * takes effect.
     */
    private int lineAtEdit;

    /**
     * Copies rect, so the caller's Rect can change without moving bounds. It starts with no undo
     * range and no dialog pending.
     */
    public EmoticonTextWatcher(Context context, EditText edittext
            , Rect rect, int i, int j, GraffitiBase peoplegraffiti) {
        selStart = -1;
        selEnd = -1;
        lineAtEdit = -1;
        awaitingConfirm = false;
        pendingDelete = false;
        spaceMode = false;
        suppressCount = 0;
        bounds = new Rect(rect);
        editText = edittext;
        mContext = context;
        listener = peoplegraffiti;
    }

    /**
     * Positive trims the overflow and negative undoes the edit, and both get this Editable.
     * afterTextChanged keeps the returned dialog and shows it again later.
     */
    private AlertDialog showConfirmDialog(Editable editable) {
        alertBuilder =
                (new AlertDialog.Builder(mContext))
                        .setTitle(R.string.app_name)
                        .setMessage(ImeMultiMediaActivity.stringTable[60])
                        .setPositiveButton(R.string.bt_confirm
                                , new ConfirmListener(this, editable))
                        .setNegativeButton(R.string.bt_cancel
                                , new ClearInputListener(this));
        return alertBuilder.show();
    }

    /**
     * Undoes the overflowing edit according to state. A pending delete removes selStart..selEnd.
     * Space mode removes the edit plus the spaces next to it. Otherwise the inserted range is
     * removed and any replaced text is put back. suppressCount is raised before each edit so
     * afterTextChanged ignores it.
     */
    final void deleteInput() {
        Editable editablediff = editText.getText();
        if (awaitingConfirm && pendingDelete) {
            suppressCount++;
            // The range is checked because the text may have changed since it was recorded.
            if (selStart <= selEnd && selEnd <= editablediff.length() && selStart >= 0)
                editablediff.delete(selStart, selEnd);
            selStart = -1;
            selEnd = -1;
            pendingDelete = false;
        } else if (awaitingConfirm && spaceMode) {
            Editable editablediff1 = editText.getEditableText();
            if (spaceOffsets != null && spaceOffsets.size() > 0) {
                int i = editStart;
                int j = editStart + editCount;
                // With spaceOffsets [4] and editStart 5, the edit follows the space, so i becomes
                // 4 and the space goes too. Otherwise the character after the edit is taken.
                if (spaceOffsets.size() == 1) {
                    if (editStart == ((Integer) spaceOffsets.get(0)).intValue() + 1)
                        i--;
                    else
                        j++;
                } else if (spaceOffsets.size() == 2) {
                    i--;
                    j++;
                }
                // The deletion is skipped if the widened range runs past either end of the text.
                if (i >= 0 && i <= j && j <= editablediff1.length()) {
                    suppressCount++;
                    editablediff1.delete(i, j);
                }
            }
        } else {
            // Example: "ab" replaced by "x" at 5 deletes [5,6) and inserts "ab" at 5 again.
            int k = editStart + editCount;
            Editable editablediff2 = editText.getEditableText();
            suppressCount++;
            editablediff2.delete(editStart, k);
            if (deletedText != null && deletedText.length() > 0)
                editablediff2.insert(editStart, deletedText);
        }
        // Every branch leaves confirm mode and clears the space offsets.
        resetEditState();
    }

    private void resetEditState() {
        awaitingConfirm = false;
        if (spaceOffsets != null)
            spaceOffsets.clear();
        spaceMode = false;
    }

    /**
     * Keeps text up to and including cutPosition. For example, cutPosition 9 in 15 characters
     * deletes offsets 10 to 14.
     */
    final void trimAfterCursor(Editable editable) {
        if (cutPosition + 1 <= editText.getEditableText().length())
            editText.getEditableText()
                    .delete(cutPosition + 1, editText.getEditableText().length());
        resetEditState();
    }

    /**
     * Copies s into the shared spannable and puts an EmoticonSpan over each place a code key from
     * EmoticonTable.bitmapCache appears. It returns true if any span was added. Offsets count from
     * the start of s, which matches the range that afterTextChanged replaces.
     */
    private boolean insertEmoticons(String s) {
        if (spannable == null)
            spannable = new SpannableStringBuilder();
        // The builder is reused, so old text and spans are cleared first.
        spannable.clear();
        spannable.append(s);
        boolean flag = false;
        for (Map.Entry entry : (Set<Map.Entry>) EmoticonTable.bitmapCache.entrySet()) {
            String s1 = (String) entry.getKey();
            int i = 0;
            while (i < s.length()) {
                int k = s.indexOf(s1, i);
                // ":-)" 属于 "O:-)" 的一部分时跳过
                if (s1.equals(":-)") && k != -1 && k - 1 >= 0 && s.substring(k - 1, k - 1 + "O:-)"
                        .length()).equals("O:-)")) {
                    // In "aO:-)b", ":-)" is found at 2 with 'O' before it, so scanning goes on at
                    // 5, past the whole "O:-)".
                    k--;
                    i = k + "O:-)".length();
                    continue;
                }
                if (k == -1)
                    break;
                Bitmap bitmap = (Bitmap) entry.getValue();
                int l = bitmap.getWidth();
                int j = bitmap.getHeight();
                BitmapDrawable bitmapdrawable = new BitmapDrawable(bitmap);
                bitmapdrawable.setBounds(0, -j, l, 0);
                EmoticonSpan emoticonspan = new EmoticonSpan(bitmapdrawable, 1);
                if (emoticonSpans == null)
                    emoticonSpans = new ArrayList();
                emoticonSpans.add(emoticonspan);
                // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge does
                // not join the span.
                spannable.setSpan(emoticonspan, k, k + s1.length(), 33);
                // Scanning goes on after this match, so no part of it is spanned twice by the same
                // key.
                i = k + s1.length();
                flag = true;
            }
        }
        return flag;
    }

    public final void setBounds(Rect rect) {
        bounds = new Rect(rect);
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // The button state is refreshed even for edits that are skipped.
        if (listener != null)
            listener.refreshButtonState();
        // Uses up one skip for an edit the watcher made itself.
        if (suppressCount > 0) {
            suppressCount--;
            return;
        }
        if (pendingEmoticon) {
            // During this replace pendingEmoticon is still true, so the nested onTextChanged does
            // not scan the replacement again and clears the flag.
            editable.replace(editStart, editStart + editCount, spannable);
            pendingEmoticon = false;
        }
        if (listener != null && listener instanceof EmoticonTable) {
            Layout layout = editText.getLayout();
            if (layout != null) {
                // i is the vertical limit, three times bounds.bottom minus the vertical padding. j
                // is the usable width. k is the last allowed line.
                int i = bounds.bottom * 3
                        - editText.getPaddingTop()
                        - editText.getPaddingBottom();
                int j = AppState.screenWidth
                        - editText.getPaddingLeft()
                        - editText.getPaddingRight();
                int k = layout.getLineForVertical(i);
                if (listener instanceof EmoticonTable) {
                    cutPosition = ((EmoticonTable) listener).findLineBreak(layout, k, j, editable.length());
                    // A newline at the cut moves it back one, so the newline is removed along with
                    // the overflow.
                    if (cutPosition < editable.length()
                            && editable.charAt(cutPosition) == '\n')
                        cutPosition--;
                    // If the character before the edit was on line k before the change and is now
                    // lower, the edit pushed earlier text down. The cut then goes just before the
                    // edit.
                    if (editStart - 1 >= 0
                            && editCount > 0
                            && layout.getLineForOffset(editStart - 1) > k
                            && lineAtEdit == k)
                        cutPosition = editStart - 1;
                    // Example: cutPosition 18 in 20 characters leaves offset 19 past it, so the
                    // dialog opens; 19 would not. The dialog can't be cancelled, so one of its
                    // buttons must settle it.
                    if (cutPosition < editable.length() - 1) {
                        if (confirmDialog == null) {
                            confirmDialog = showConfirmDialog(editable);
                            confirmDialog.setCancelable(false);
                        } else {
                            confirmDialog.show();
                        }
                        awaitingConfirm = true;
                        return;
                    }
                }
            } else if (editText.getLayout() == null && pendingEmoticon) {
                editable.replace(editStart, editStart + editCount, spannable);
                pendingEmoticon = false;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
        // Only a replacement, where characters are both removed and added, saves the removed text;
        // replacing "ab" with "x" stores "ab". Other edits clear it unless the watcher is the one
        // editing.
        if (j != 0 && k != 0)
            deletedText = new StringBuilder(charsequence.subSequence(i, i + j));
        else if (suppressCount == 0)
            deletedText = null;
        // Measured on the old layout, so afterTextChanged can tell whether the edit moved this
        // character to a later line.
        if (editText != null
                && editText.getLayout() != null
                && i - 1 >= 0)
            lineAtEdit = editText.getLayout().getLineForOffset(i - 1);
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
        // The text was emptied, so all recorded spans are dropped.
        if (charsequence.length() == 0) {
            if (emoticonSpans != null && emoticonSpans.size() > 0)
                emoticonSpans.clear();
        } else {
            // Only new characters are scanned, and not while an emoticon replace is running.
            if (i >= 0 && k > 0 && !pendingEmoticon) {
                String s = charsequence.subSequence(i, i + k).toString();
                if (insertEmoticons(s))
                    pendingEmoticon = true;
                else
                    pendingEmoticon = false;
            } else {
                pendingEmoticon = false;
            }
            editStart = i;
            editCount = k;
            // Outside confirm mode, this edit becomes the undo range and both undo modes are
            // reset.
            if (!awaitingConfirm) {
                selStart = i;
                selEnd = i + k;
                // Records the character when exactly one was inserted.
                if (k == 1 && lastChar >= '\0' && selEnd <= charsequence.length()) {
                    lastChar = charsequence.charAt(selStart);
                }
                pendingDelete = false;
                spaceMode = false;
            } else if (suppressCount == 0) {
                // If the last character typed was a space, space mode starts and the offset of
                // that space (selStart) is recorded.
                if (!spaceMode && lastChar == ' ') {
                    spaceMode = true;
                    if (spaceOffsets == null)
                        spaceOffsets = new ArrayList();
                    spaceOffsets.add(Integer.valueOf(selStart));
                }
                if (spaceMode) {
                    pendingDelete = false;
                    // In space mode, each single space typed is also recorded.
                    if (i >= 0
                            && i + k <= charsequence.length()
                            && k == 1
                            && charsequence.charAt(i) == ' ')
                        spaceOffsets.add(Integer.valueOf(i));
                    editStart = i;
                    editCount = k;
                } else {
                    // Otherwise selEnd grows to cover this edit: its inserted end, or start+before
                    // for a pure deletion.
                    pendingDelete = true;
                    spaceMode = false;
                    if (k != 0)
                        selEnd = i + k;
                    else
                        selEnd = i + j;
                }
            }
        }
    }
}
