/*
 * Reads the entries of a zip held in the public input stream and loads each entry's bytes into
 * entryData. ready or seekEntry must run first, since both reset input and open the ZipInputStream
 * that nextEntryName and readNextEntry use, so input must support reset. entryData keeps the last
 * loaded entry until the next read or clean.
 */
package com.baidu.input.pub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The ZipReader class is used to interface with the ZipInputStream
 * and associated file streams.
 */
public final class ZipReader {
    private ZipInputStream zipStream;
    public byte[] entryData;
    public InputStream input;

    /**
     * Read data for the current ZipEntry from the zip stream.
     */
    private final void readEntryData() {
        // Collects the current entry in 4 KB reads; any failure leaves entryData null.
        try {
            byte[] buf = new byte[0x1000];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            while ((len = zipStream.read(buf)) != -1) baos.write(buf, 0, len);
            entryData = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
            entryData = null;
        }
    }

    public final void seekEntry(String name) {
        if (input == null) {
            entryData = null;
            return;
        }
        try {
            input.reset();
            zipStream = new ZipInputStream(input);
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                String n = entry.getName();
                // Only the entry name is lowercased, so name must already be lowercase to match;
                // when nothing matches, entryData keeps its old value.
                if (n.toLowerCase().equals(name)) break;
            }// while
            if (entry != null) {
                readEntryData();
                zipStream.closeEntry();
            }
        } catch (Exception e) {
        }

    }

    public final void clean() {
        zipStream = null;
        entryData = null;
    }

    /**
     * Moves past an entry without loading its data, leaving entryData unchanged.
     */
    public final String nextEntryName() throws IOException {
        ZipEntry entry;
        return (entry = zipStream.getNextEntry()) != null ? entry.getName() : null;
    }

    /**
     * Returns the entry name with its bytes in entryData, or null with entryData cleared at the
     * end of the archive.
     */
    public final String readNextEntry() throws IOException {
        ZipEntry entry;
        if ((entry = zipStream.getNextEntry()) == null) entryData = null;
        else {
            readEntryData();
            zipStream.closeEntry();
            return entry.getName();
        }
        return null;
    }

    public final boolean ready() {
        if (input == null) return false;

        try {
            input.reset();
            zipStream = new ZipInputStream(input);
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
