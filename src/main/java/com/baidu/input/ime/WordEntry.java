/*
 * History record holding a word with its hit count and rank.
 */
package com.baidu.input.ime;

final class WordEntry {
    String word;
    short hits;
    short rank;
}
