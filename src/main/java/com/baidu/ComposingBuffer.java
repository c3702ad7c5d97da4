package com.baidu;

import java.util.ArrayList;
import java.util.List;

public class ComposingBuffer {

	private List candidates = new ArrayList();
	private StringBuilder text = new StringBuilder();
	public int startOffset;
	private boolean multiCandidate = false;

	/**
	 * Whether a candidate span covers exactly the given range.
	 */
	private boolean matchesRange(int startOffset, int endOffset) {
		// Offsets are absolute, while span positions are relative to startOffset.
		boolean bool = false;
		for (int i = 0; i < candidates.size(); i++) {
			PendingBatch candidate = (PendingBatch) candidates.get(i);
			if (startOffset - this.startOffset == candidate.position &&
				endOffset - this.startOffset == candidate.position + candidate.total) {
				bool = true;
				break;
			}
		}
		return bool;
	}

	public boolean equalsText(String text) {
		// Surrounding whitespace in the buffer is ignored, but not in the argument.
		return text.equals(this.text.toString().trim());
	}
	
	public PendingBatch getCandidate(int n) {
		return (PendingBatch)candidates.get(n);
	}

	public void addCandidates(int x, int total, List items) {
		PendingBatch candidate = new PendingBatch();
		candidate.position = x;
		candidate.total = total;
		candidate.items = items;

		// Only lists with more than one item are recorded, and only if more than one remains after
		// blank words are dropped.
		if (items != null && items.size() > 1) {
			multiCandidate = true;
			// Removing inside an ascending loop shifts the next item into index i, so it is
			// skipped and adjacent blank words can survive.
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) != null && "".equals(((ScoredWord)items.get(i)).word)){
					candidate.items.remove(i);
				}
			}
			if (candidate.items.size() > 1) {
				candidates.add(candidate);
			}
		}
	}
	
	/**
	 * Replaces the text range with s; the span at index x moves the word
	 * equal to s to the front, or is dropped when it has no such word.
	 * 
	 * @param s	new candidate string
	 * @param x	index of candidate list
	 * @param startOffset
	 * @param endOffset
	 */
	public void replaceText(String s, int x, int startOffset, int endOffset) {
		// Length difference, used to shift every later span; for example replacing 3 characters
		// with 5 moves them by +2.
		int change = s.length() - (endOffset - startOffset);
		boolean foundMatchedComposingText = false;
		int composingIndex = -1;
		int rmIndex = -1;
		ScoredWord toReplace = null;
		ScoredWord swap;
		// Spans before x are left as they are; spans after x are assumed to lie after the range.
		for (int i = x; i < candidates.size(); i++) {
			PendingBatch candidate = (PendingBatch) candidates.get(i);
			if (i == x) {
				candidate.total = s.length();
				swap = (ScoredWord)candidate.items.get(0);
				for (int k = 0; k < candidate.items.size(); k++) {
					if (((ScoredWord)candidate.items.get(k)).word.equals(s)) {
						composingIndex = k;
						foundMatchedComposingText = true;
						toReplace = (ScoredWord)candidate.items.get(k);
						break;
					}
				}
				if (foundMatchedComposingText) {
					// Swaps the match with item 0, so the chosen word leads the list.
					candidate.items.set(0, toReplace);
					candidate.items.set(composingIndex, swap);
				} else {
					rmIndex = i;
				}
			} else {
				candidate.position += change;
			}
		}
		if (rmIndex > -1) {
			candidates.remove(rmIndex);
		}
		text.replace(startOffset, endOffset, s);
	}

	/**
	 * insert str to startOffset
	 * 
	 * @param s	new inserted string
	 * @param offset	start pos
	 * @param isBoundToPrevious	drop the span that contains the offset
	 */
	public void insertText(String s, int offset, boolean isBoundToPrevious) {
		int rmIndex = -1;
		for (int i = 0; i < candidates.size(); i++) {
			PendingBatch c = (PendingBatch)candidates.get(i);
			// A span starting exactly at offset is pushed right, not grown.
			if (c.position >= offset) {
				c.position += s.length();
			} else if (isBoundToPrevious && offset > c.position &&
					offset <= c.position + c.total) {
				rmIndex = i;
			}
		}
		// At most one span is removed, the last one that matched.
		if (rmIndex > -1) {
			candidates.remove(rmIndex);
		}
		text.insert(offset, s);
	}

	public boolean rangesMatch(int startOffset0, int endOffset0,
			int startOffset1, int endOffset1) {
		boolean b0 = true;
		boolean b1 = true;
		// An empty range counts as a match.
		if (startOffset0 != endOffset0) {
			b0 = matchesRange(startOffset0, endOffset0);
		}
		if (startOffset1 != endOffset1) {
			b1 = matchesRange(startOffset1, endOffset1);
		}
		return b0 && b1;
	}

	public int getCandidateCount() {
		return candidates.size();
	}

	/**
	 * if a candidate list with more than one entry was added to this buffer,
	 * then return true.
	 */
	public boolean isMultiCandidate() {
		return multiCandidate;
	}

	public void clear() {
		if (candidates != null) {
			candidates.clear();
		}
		startOffset = 0;
		text = new StringBuilder();
		multiCandidate = false;
	}

	public int getTextLength() {
		return text.length();
	}

	public void replaceLastChar() {
		if (text.length() > 0) {
			// The final character becomes U+3002, the ideographic full stop.
			text.deleteCharAt(text.length() - 1);
			text.append("\u3002");
		}
	}

	public void deleteText(int length, int offset) {
		int rmIndex = -1;
		for (int i = 0; i < candidates.size(); i++) {
			PendingBatch c = (PendingBatch) candidates.get(i);
			// Spans starting after offset move left by length; a span holding offset is dropped.
			if (offset >= c.position && offset < c.position + c.total) {
				rmIndex = i;
			} else if (offset < c.position) {
				c.position -= length;
			}
		}
		if (rmIndex >= 0) {
			candidates.remove(rmIndex);
		}
		text.delete(offset, offset + length);
	}

	@Override
	public String toString() {
		return "[" + startOffset + ',' + text + "]";
	}

	public void appendText(String s) {
		text.append(s);
	}
	
	public boolean sourceContains(String s) {
		// Checks whether the argument contains the buffer text, not the other way round.
		return s.contains(text);
	}
}
