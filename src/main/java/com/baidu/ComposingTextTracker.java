package com.baidu;

import android.os.Handler;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks composing text and candidate selections between the input editor and the backing buffer.
 * Handles editor state sync, selection changes, and candidate list management for IME composition.
 */
public class ComposingTextTracker implements Runnable {

    private ImeService ime;
    public boolean waitingSelection;
    private boolean selectionPending;
    public ComposingBuffer wordBuffer;
    private int[] selectionRange;    // Selection coordinates; [2] and [3] hold the latest start and end
    private int rangeStart;          // Current candidate range start offset
    private int rangeEnd;            // Current candidate range end offset
    private int lastCursor;          // Last known cursor position
    private int activeIndex;         // Active candidate segment index (-1 if none)
    private boolean pendingState;    // Value applied to the ready flag by the delayed check
    private boolean ready;           // Ready flag set by the delayed check
    public static List candidateList = new ArrayList<>();// Buffered candidate word list for UI display
    private CharSequence lastText;   // Snapshot of last known editor text
    private InputConnection inputConnection;

    // Action phases scheduled via Handler for delayed post-selection processing
    private byte phase;
    private Handler handler;
    private boolean popupShowing;

    /**
     * Only the constructor creates the Handler, so run() executes on the thread that built this
     * tracker.
     */
    public ComposingTextTracker(ImeService imeService, InputConnection inputConnection) {
        this.phase = 0;
        this.wordBuffer = new ComposingBuffer();
        this.rangeStart = -1;
        this.rangeEnd = -1;
        this.lastCursor = -1;
        this.ready = false;
        this.selectionPending = false;
        this.ime = imeService;
        this.inputConnection = inputConnection;
        handler = new Handler();
        init();
    }

    /** Updates current candidate range, discarding stale previous range state. */
    private void setRange(PendingBatch selectionDealSize, int start, int end) {
        if (rangeStart > -1) {
            rangeEnd = -1;
            rangeStart = -1;
        }
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    /** Handles an edit operation at the given cursor positions; delegates to insert/delete. */
    private void applyEdit(String text, int oldStart, int oldEnd, int newStart, int newEnd) {
        // A collapsed old and new cursor with longer text is typing: old cursor 5, new cursor 8
        // inserts text.substring(5, 8). Otherwise it is a delete between oldEnd and newStart.
        boolean isOldRange = oldStart != oldEnd;
        boolean isSame = newStart == newEnd;
        if (!isOldRange && isSame) {
            if (lastText != null && lastText.length() < text.length()) {
                insertWord(text.substring(oldStart, newStart));
            } else {
                deleteRange(oldEnd, newStart);
            }
        } else {
            // A collapsed cursor turning into a selection changes nothing, and lastCursor is left
            // as it was.
            if (!isOldRange) {
                return;
            }
            if (isSame) {
                String deletedText = text.substring(oldStart, newEnd);
                if (deletedText == null || !deletedText.equals("")) {
                    insertWord(deletedText);
                }
                else {
                    deleteRange(oldEnd, newStart);
                }
            } else {
                // Both old and new are ranges, so this returns before the range reset below.
                insertWord(text.substring(oldStart, newEnd));
                return;
            }
        }
        // Every edit that ends in a collapsed cursor drops the active candidate range.
        resetRange();
        this.selectionPending = false;
        this.lastCursor = newStart;
    }

    /** Inserts a word string into the buffer, handling candidate and non-candidate contexts. */
    private void insertWord(String str) {
        // This offset is relative to the buffer. With startOffset 10 and length 4, cursor 14 gives
        // offset 4: the append position is kept. Cursor 15 cleans the buffer.
        int localOffset = lastCursor - wordBuffer.startOffset;

        if (localOffset <= 0 || localOffset >= wordBuffer.getTextLength()) {
            if (localOffset != wordBuffer.getTextLength()) {
                clean();
            }
            return;
        }
        if (str == null || "".equals(str)) {
            return;
        }

        // The candidate span is (rangeStart, rangeEnd], the same half-open test findCandidateAt
        // uses.
        if (localOffset <= rangeStart || localOffset > rangeEnd) {
            // Cursor outside current candidate range: insert as new text
            wordBuffer.insertText(str, localOffset, false);
        } else if (!this.selectionPending) {
        	wordBuffer.insertText(str, localOffset, true);
        }        
        else {
            // Cursor within candidate range: select candidate and update
            wordBuffer.replaceText(str, activeIndex, rangeStart, rangeEnd);
        }
        syncWithEditor();
    }

    /** Deletes a range from the buffer and syncs with editor. */
    private void deleteRange(int deleteCount, int cursorStart) {
        // With oldEnd 12, newStart 10 and startOffset 5, this deletes 2 characters at buffer
        // offset 5.
        this.wordBuffer.deleteText(deleteCount - cursorStart, cursorStart - this.wordBuffer.startOffset);
        syncWithEditor();
    }

    /** Shows the candidate popup for the given candidate index. */
    private void showCandidates(int index) {
        AppState.candidateOffset = 0;
        candidateList = wordBuffer.getCandidate(index).items;
        AppState.stateFlags[9] = false;
        AppState.candidateType = 9;
        ime.candidateView.setStrings();
        AppState.repaintState = 1;
        // The bar shows the word's alternatives, with the remote's focus on the first.
        AppState.candidateShown = true;
        ime.candidateView.setEditPos((byte) 2, true);
        ime.imeController.update();
    }

    /** Scans candidates to find the one containing the given cursor position; returns its index. */
    private int findCandidateAt(int cursor) {
        // Every lookup records the cursor and clears selectionPending, even when no candidate
        // matches.
        this.lastCursor = cursor;
        this.selectionPending = false;
        int localOffset = cursor - this.wordBuffer.startOffset;
        for (int c = 0; c < this.wordBuffer.getCandidateCount(); c++) {
            PendingBatch candidate = this.wordBuffer.getCandidate(c);
            int poss = candidate.position;
            int ends = poss + candidate.total;
            // A cursor exactly at a candidate's start does not match. With position 3 and total 2,
            // only offsets 4 and 5 select it.
            if (localOffset > poss && localOffset <= ends) {
                setRange(candidate, poss, ends);
                // Staying inside the already active candidate returns -1, so its popup is not
                // shown again.
                if (activeIndex != c) {
                    activeIndex = c;
                    CharSequence afterCursor = inputConnection.getTextAfterCursor(ends - localOffset, 0);
                    CharSequence beforeCursor = inputConnection.getTextBeforeCursor(localOffset - poss, 0);
                    String inputWord = (String) beforeCursor + (String) afterCursor;

                    // If the editor no longer holds the first item's word at this span, the buffer
                    // is stale and is dropped.
                    if (!((ScoredWord) candidate.items.get(0)).word.equals(inputWord)) {
                    	clean();
                    	return -1;
                    }

                    // scheduleSelection always returns true. Only an open type-2 keymap popup
                    // skips moving the cursor.
                    if(!popupShowing && !scheduleSelection())
                    	return -1;

                    return c;
                }
                return -1;
            }
        }
        // The cursor left every candidate: the active range is dropped and any selection collapses
        // to the cursor.
        if (activeIndex >= 0) {
            resetRange();
            inputConnection.setSelection(cursor, cursor);
        }
        return -1;
    }

    private void init() {
        this.selectionRange = new int[4];
        this.pendingState = false;
        this.waitingSelection = false;
        this.activeIndex = -1;
    }

    private void resetRange() {
        this.rangeStart = -1;
        this.rangeEnd = -1;
        this.activeIndex = -1;
    }

    /** Fetches editor text and cleans the buffer if it no longer matches the editor state. */
    private void syncWithEditor() {
        ExtractedTextRequest req = new ExtractedTextRequest();
        ExtractedText et = inputConnection.getExtractedText(req, 0);
        if (et == null || et.text == null) {
        	clean();
        }
        else {
	        CharSequence editorText = et.text;
	        CharSequence subSequence = editorText.subSequence(wordBuffer.startOffset, wordBuffer.startOffset+wordBuffer.getTextLength());
	        if (!wordBuffer.equalsText((String) subSequence)) {
	            clean();
	        }
        }
    }

    /** Moves the cursor to the candidate range start and schedules the selection update after a short delay. */
    private boolean scheduleSelection() {
        this.waitingSelection = true;
        inputConnection.setSelection(this.rangeStart + this.wordBuffer.startOffset, this.rangeStart + this.wordBuffer.startOffset);
        this.phase = 2;
        handler.postDelayed(this, 100L);
        this.selectionPending = true;
        return true;
    }

    /** Records selection coordinates and checks whether the selection is collapsed (cursor, not selection). */
    public boolean checkSelection(int newStart, int newEnd) {
        if (selectionRange != null) {
            selectionRange[2] = newStart;
            selectionRange[3] = newEnd;
        }
        return newStart == newEnd;
    }

    /**
     * The check posts its own Runnable that runs phase 1 and then restores the previous phase, so a
     * pending candidate selection still runs phase 2.
     */
    public void scheduleCheck(boolean isMulti) {
    	pendingState = isMulti;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte saved = phase;
                phase = 1;
                ComposingTextTracker.this.run();
                phase = saved;
            }
        }, 500L);
    }

    public void addCandidates(int c, int candidateLength, List candidates) {
        wordBuffer.addCandidates(c, candidateLength, candidates);
    }

    /** Resets the tracker: restores cursor if a pending range exists, clears buffers and ready state. */
    public void clean() {
        // This puts the cursor back after the range that scheduleSelection selected. Errors are
        // ignored so the rest of the reset still runs.
        if (selectionPending)
        {
            try {
                inputConnection.setSelection(this.rangeEnd + this.wordBuffer.startOffset, this.rangeEnd + this.wordBuffer.startOffset);
            }
            catch (Exception e) {}
        }
        ime.imeController.resetInput();
        this.lastText = null;
        this.wordBuffer.clear();
        candidateList.clear();
        this.ready = false;
        resetRange();
        this.selectionPending = false;
    }

    /** Handles a change of the editor selection. */
    public void onSelectionChanged(int oldStart, int oldEnd, int newStart, int newEnd) {
        if (!this.wordBuffer.rangesMatch(oldStart, oldEnd, newStart, newEnd)) {
        	clean();
        	return;
        }
        popupShowing = false;
        // A type-2 keymap popup on screen suppresses the candidate popup and the cursor move.
        if(AppState.keymapPopup != null
        		&& AppState.keymapPopup.isShowing() 
        		&& AppState.keymapPopup.getPopupType() == 2)
        	popupShowing = true;
        ExtractedTextRequest req = new ExtractedTextRequest();
        ExtractedText et = inputConnection.getExtractedText(req, 0);
        if (et == null || et.text == null) {
            clean();
            return;
        } else {
            String text = (String) et.text;
            if (text == null) {
                return;
            }
            
            if (this.wordBuffer.sourceContains(text)) {
                // The text still holds the buffer's source. It is treated as navigation only if
                // its length matches the last snapshot. Any length change means an outside edit.
                if (this.lastText == null || this.lastText.length() != text.length()) {
                	clean();
                	return;
                }
                else {
	                int candidateIdx = findCandidateAt(newStart);
	                if (candidateIdx >= 0) {
	                    if(!popupShowing) {
		                	ime.imeController.resetInput();
		                    showCandidates(candidateIdx);
	                	}
	                } 
	                else {
	                    ime.imeController.resetInput();
	                }
                }
            } else {
                applyEdit(text, oldStart, oldEnd, newStart, newEnd);
            }
            // This snapshot is what the next length comparison uses.
            this.lastText = text;
        }
    }

    public boolean hasSelection() {
        return this.selectionRange != null && this.selectionRange[2] != this.selectionRange[3];
    }

    public void reset() {
        clean();
        init();
    }

    public boolean canCommit() {
        return true;
    }

    public boolean isReady() {
		return ready;
	}

    public boolean tryCommit()
    {
    	popupShowing = false;
    	// Clearing activeIndex makes findCandidateAt treat the candidate under the cursor as new,
    	// so its index is returned.
    	activeIndex = -1;
    	ExtractedTextRequest req = new ExtractedTextRequest();
        ExtractedText et = inputConnection.getExtractedText(req, 0);
        if (et == null || et.text == null) {
            clean();
            return false;
        } else {
            String text = (String) et.text;
            if (text != null && this.wordBuffer.sourceContains(text)) {
                if (this.lastText == null || this.lastText.length() != text.length()) {
                	clean();
                	return false;
                }
                
                int candidateIdx = findCandidateAt(et.selectionStart);
                if (candidateIdx >= 0) {
                    showCandidates(candidateIdx);
                    return true;
                } 
                return false;
            }
        }
        clean();
    	return false;
    }

    /** Runs scheduled post-selection actions. */
    @Override
    public void run() {
        // Phase 1 acts only for a multi-candidate buffer. canCommit is always true, so ready takes
        // pendingState. The text snapshot then lets onSelectionChanged recognise navigation.
        if (this.phase == 1) {
            boolean isMulti = this.wordBuffer.isMultiCandidate();
        	if (isMulti)
        	{
	        	if (canCommit()) {
	        		this.ready = pendingState;
	        	}
	        	else
	        	{
	        		clean();
	        	}
	            ExtractedTextRequest req = new ExtractedTextRequest();
	            ExtractedText et = inputConnection.getExtractedText(req, 0);
	            if (et != null && et.text != null) {
	                lastText = et.text;
	            } else {
	                clean();
	            }
        	}
    	} else if (this.phase == 2) {
    		if (this.waitingSelection) {
                this.waitingSelection = false;
            }
        	// The editor did not report the parked cursor, so the composition is abandoned.
        	// Otherwise the candidate span is selected.
        	if (selectionRange[2] != this.rangeStart + this.wordBuffer.startOffset) {
                ime.imeController.resetInput();
                clean();
            } else {
                inputConnection.setSelection(this.rangeStart + this.wordBuffer.startOffset, this.rangeEnd + this.wordBuffer.startOffset);
            }
        }
    }

}
