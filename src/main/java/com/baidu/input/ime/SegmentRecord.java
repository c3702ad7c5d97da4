/*
 * Keeps the kind, start position and key count of one undo step for ImeInputSession; kind is
 * fixed, while start and count stay adjustable.
 */
package com.baidu.input.ime;

/**
 * An undo record of ImeInputSession: kind 1 is a segment picked from the list, kind 0 a
 * committed segment. start is the key position before the step, count the keys it took.
 */
final class SegmentRecord {
    final byte kind;
    int start;
    int count;

    SegmentRecord(ImeInputSession session, byte kind, int item, int start, int count) {
        this.kind = kind;
        this.start = start;
        this.count = count;
    }
}
