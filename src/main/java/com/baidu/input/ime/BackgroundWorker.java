/*
 * Collects usage records as text in one buffer and appends them to a file. record stamps each
 * event with the seconds since start, append adds raw text and flushes first when the buffer would
 * pass 4096 chars, and save writes the buffer and empties it.
 */
package com.baidu.input.ime;

import java.io.FileOutputStream;

import com.baidu.input.pub.AppState;

/**
 * Usage records of the input method (setting 1813): events as "{type,a,b,seconds}" and free text
 * records, kept in memory and appended to a file in the data directory by save.
 */
public final class BackgroundWorker {

    private static final String FILE_NAME = "usage_records";
    private static final int LIMIT = 4096;

    private final StringBuilder buffer = new StringBuilder();
    private long startTime;

    public BackgroundWorker() {
        startTime = System.currentTimeMillis();
    }

    /** Starts a new input session; event times count from here. */
    public final void start() {
        startTime = System.currentTimeMillis();
    }

    public final void record(int type, int a, int b) {
        // Integer division drops the partial second: 2500 ms elapsed gives 2.
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        append("{" + type + "," + a + "," + b + "," + seconds + "}");
    }

    public final void append(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        // The flush happens before the new text goes in; a single text longer than LIMIT is still
        // appended whole after that flush.
        if (buffer.length() + text.length() > LIMIT) {
            save(true);
        }
        buffer.append(text);
    }

    /** Without now the records are written only once half the buffer is used. */
    public final void save(boolean now) {
        if (buffer.length() == 0 || (!now && buffer.length() < LIMIT / 2)) {
            return;
        }
        try {
            // The true flag opens the file for appending, so records from earlier saves are kept.
            FileOutputStream out = new FileOutputStream(AppState.dataPath + FILE_NAME, true);
            out.write(buffer.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
        }
        // The buffer is emptied even when the write threw, so those records are dropped.
        buffer.setLength(0);
    }
}
