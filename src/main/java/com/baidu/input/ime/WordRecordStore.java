/*
 * Keeps per-keyboard commit and character counters in two parallel arrays indexed by keyboard id.
 * A running total of commits decides when save writes a line.
 */
package com.baidu.input.ime;

import java.io.FileOutputStream;

import com.baidu.input.pub.AppState;

/**
 * Counts the committed texts per keyboard (setting 1815): commits and characters for each keyboard
 * id. save appends the counts to a file in the data directory and starts over.
 */
public final class WordRecordStore {

    private static final String FILE_NAME = "word_records";
    private static final int KEYBOARDS = 32;

    private final int[] commits = new int[KEYBOARDS];
    private final int[] chars = new int[KEYBOARDS];
    private int total;

    public final void record(String text, byte keyboardId) {
        // Empty texts and ids outside 0 to 31 are ignored, so total counts only recorded commits.
        if (text == null || text.length() == 0 || keyboardId < 0 || keyboardId >= KEYBOARDS) {
            return;
        }
        commits[keyboardId]++;
        chars[keyboardId] += text.length();
        total++;
    }

    /** Without now the counts are written only after 100 commits. */
    public final void save(boolean now) {
        if (total == 0 || (!now && total < 100)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int id = 0; id < KEYBOARDS; id++) {
            if (commits[id] > 0) {
                // Each used keyboard adds id:commits:chars; to the line, so 3 commits of 12
                // characters on keyboard 5 write 5:3:12;.
                sb.append(id).append(':').append(commits[id]).append(':').append(chars[id]).append(';');
            }
        }
        sb.append('\n');
        try {
            // Opened for appending, so each save adds one line after the earlier ones.
            FileOutputStream out = new FileOutputStream(AppState.dataPath + FILE_NAME, true);
            out.write(sb.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
        }
        // The counters are cleared even if the write threw.
        java.util.Arrays.fill(commits, 0);
        java.util.Arrays.fill(chars, 0);
        total = 0;
    }
}
