/*
 * Pairs a WordEntry candidate with an int index and has no behavior.
 */
package com.baidu.input.ime;

class IndexedEntry {
    WordEntry candidate;
    int index;
}
