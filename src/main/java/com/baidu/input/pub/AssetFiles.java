/*
 * Copies data files from the app's assets into the data directory, reads and writes whole files as
 * byte arrays, and parses three small formats: an .ini-style key/value text, a UTF-16 line list
 * and a length-prefixed byte table. Asset reads go through readAssetBytes, which readAssetStrings
 * hands to parseUtf16Lines. Local reads go through readFileBytes, which also feeds detectFormat
 * and unzipFile. prepareAssetFiles reports its results through AppState fields and extractedPaths,
 * so it must run before code that reads those paths. Most I/O failures are caught and show up as
 * null, zero sizes or missing files instead of exceptions.
 */
package com.baidu.input.pub;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Helpers for copying assets into the data directory and for reading and
 * writing files.
 */
public final class AssetFiles {
    /**
     * Absolute paths built by prepareAssetFiles, one per requested file; on a first-run call,
     * entries 0xA and 0xD become an empty string when that file could not be provided.
     */
    public static String[] extractedPaths;

    /**
     * Byte size of each extracted data file, indexed like ResourceCache.hwFiles; the read buffer
     * is allocated at this size and written out whole.
     */
    private static final int[] expectedSizes = {
            1737584, 1455132, 6908
    };
    /**
     * Number of numbered asset chunks that make up each data file, indexed like expectedSizes.
     */
    private static final int[] chunkCounts = {
            2, 2, 1
    };

    /**
     * Removes the app-private files named in ResourceCache.hwFiles; does nothing when the context
     * or the name list is null.
     */
    public static void deleteDataFiles(Context context) {
        if (context != null && ResourceCache.hwFiles != null) {
            for (int i = 0; i < ResourceCache.hwFiles.length; i++)
                context.deleteFile(ResourceCache.hwFiles[i]);
        }
    }

    /**
     * Rebuilds each data file in ResourceCache.hwFiles that is not yet in the data directory, by
     * reading its asset chunks into one buffer and writing it to app-private storage; an existing
     * file is never refreshed here, so deleteDataFiles must run first to force a rebuild.
     */
    public static void extractDataFiles(Context context) {
        FileOutputStream os = null;
        InputStream is = null;
        for (int i = 0; i < ResourceCache.hwFiles.length; i++) {
            File df = new File(AppState.dataPath + ResourceCache.hwFiles[i]);
            if (df.exists()) continue;
            // The buffer has the fixed expected size, so the file written below always has that
            // length, even if reading fails; i must stay below the length of expectedSizes.
            byte[] fd = new byte[expectedSizes[i]];
            int len = 0;
            // Each data file is stored in the assets as one or more numbered chunks.
            try {
                // Chunk names are ResourceCache.dirs[32] plus the chunk number, passed to
                // ResourceCache.appendExt with code 14 + i, so file 0 uses code 14 and file 1 uses
                // code 15.
                for (int chunk = 0; chunk < chunkCounts[i]; chunk++) {
                    is = context.getAssets().open(ResourceCache.appendExt(
                            ResourceCache.dirs[32] + chunk, (byte) (14 + i)));
                    if (is != null) {
                        len = is.read(fd, len, is.available());
                        is.close();
                        is = null;
                    }
                }
            } catch (IOException e) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e1) {
                    }
                    is = null;
                }
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
            }
            // The write runs even when the reads above failed, and openFileOutput in MODE_PRIVATE
            // replaces any earlier content.
            try {
                os = context.openFileOutput(ResourceCache.hwFiles[i], Context.MODE_PRIVATE);
                os.write(fd);
                os.close();
                os = null;
            } catch (IOException e) {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e1) {
                    }
                    os = null;
                }
            } finally {
                if (os != null)
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
            }
        }
    }

    /**
     * Runs only while settings flag 0x72c is set: deletes a fixed list of files under
     * ResourceCache.dirs[8], then copies paired assets there with staggered modification times.
     */
    public static final void restoreCopiedAssets(Context context) {
        File keyFile;
        int keyLen = 27;
        // 0x72c is set again by SettingsStore.upgradeFromVersion
        if (!AppState.settings.isFlagSet(0x72c)) return;
        // Because the flag is cleared before the work starts, a failure partway through is not
        // retried on a later call until the flag is set again.
        AppState.settings.setFlag(0x72c, false);
        // The copysk list holds 27 names of files to delete, followed by pairs of a target file
        // name and an asset name.
        String[] keys = AssetFiles.readAssetStrings(context, "copysk");
        int nKeys = keys.length;
        for (int i = 0; i < keyLen; i++) {
            keyFile = new File(ResourceCache.dirs[8] + keys[i]);
            if (keyFile.exists()) keyFile.delete();
        }
        // Each pair is stamped one second earlier than the one before it: the pair at index 27
        // gets now minus 1000 ms and the pair at 29 gets now minus 2000 ms.
        long lastModified = System.currentTimeMillis();
        for (int i = keyLen; i < nKeys; i += 2) {
            keyFile = new File(ResourceCache.dirs[8] + keys[i]);
            lastModified -= 1000;
            if (keyFile.exists() && keyFile.length() > 0) {
                // From index 51 on, an existing non-empty file is kept and only re-stamped; before
                // index 51 it is deleted and copied fresh.
                if (i >= 51) {
                    keyFile.setLastModified(lastModified);
                    continue;
                }
                keyFile.delete();
            }
            try {
                InputStream is = context.getAssets().open(keys[i + 1]);
                if (is != null) {
                    int size = is.available();
                    // An empty asset is not copied, so a target deleted above stays missing.
                    if (size > 0) {
                        byte[] buf = new byte[size];
                        is.read(buf);
                        is.close();
                        FileOutputStream fos = new FileOutputStream(keyFile);
                        fos.write(buf);
                        fos.close();
                        keyFile.setLastModified(lastModified);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empties the directory dataPath + xDir and returns that path; when recreate is true it also
     * makes the directory again, plus its ResourceCache.dirs[24] subfolder.
     */
    public static final String resetDirectory(boolean recreate, String xDir) {
        String zDir = AppState.dataPath + xDir;
        try {
            File directory = new File(zDir);
            if (directory.exists()) {
                File[] files = directory.listFiles();
                // The recursive call builds the subfolder name from this directory's own name,
                // resolves it against dataPath, and never recreates anything.
                for (File file : files)
                    if (file.isDirectory())
                        resetDirectory(false, directory.getName() +
                                File.separator + file.getName());
                    else file.delete();
                // File.delete only removes an empty directory, so the contents have to go first.
                directory.delete();
            }
            if (recreate) {
                directory.mkdir();
                directory = new File(zDir + ResourceCache.dirs[24]);
                if (!directory.exists()) directory.mkdir();
            }
        } catch (Exception exception) {
        }
        // The path is returned even if a step above threw.
        return zDir;
    }

    /**
     * Load configuration files.
     *
     * @param context context facility.
     */
    public static final void prepareAssetFiles(Context context, boolean first,
                                               String[] files) {
        // Makes sure each named file exists in the data directory: a non-empty existing file is
        // kept, and any other file is copied from the asset folder ResourceCache.dirs[32]. fSizes
        // holds each file's size, or 0 when the copy failed, and decides the AppState values set
        // at the end.
        InputStream is = null;
        FileOutputStream fos = null;
        int[] fSizes = new int[files.length];
        AssetFiles.extractedPaths = new String[files.length];
        for (int i = 0; i < fSizes.length; i++) {
            extractedPaths[i] = AppState.dataPath + files[i];
            File file = new File(extractedPaths[i]);
            if (file.exists()) {
                fSizes[i] = (int) file.length();
                // A zero-length file at index 9 is deleted before it is recopied; zero-length
                // files at other indices are simply overwritten by openFileOutput.
                if (fSizes[i] <= 0) {
                    switch (i) {
                        case 0x9:
                            file.delete();
                            break;
                    }
                } else continue;
            }
            try {
                is = context.getAssets().open(ResourceCache.dirs[32] + files[i]);
                if (is != null) {
                    fSizes[i] = is.available();
                    byte[] buf = new byte[fSizes[i]];
                    is.read(buf);
                    is.close();
                    fos = context.openFileOutput(files[i], Context.MODE_PRIVATE);
                    fos.write(buf);
                    fos.close();
                } else
                    fSizes[i] = 0;
            } catch (Exception e) {
                fSizes[i] = 0;
            }
        }
        // A first-run call needs at least 14 names, because indexes 0xA and 0xD are read; other
        // calls need at least 4, for indexes 2 and 3.
        if (first) {
            // When the file at 0xA is missing, its path is blanked, so later code sees no file.
            AppState.hasCustomX = fSizes[0xA] > 0;
            if (!AppState.hasCustomX) extractedPaths[0xA] = "";
            if (fSizes[0xD] == 0) {
                extractedPaths[0xD] = "";
                AppState.biwordInstalled = false;
            } else
                AppState.biwordInstalled = true;
        } else {
            AppState.hasCfgAlt = fSizes[0x3] > 0;
            AppState.cfgPath = extractedPaths[0x2];
            AppState.cfgPathAlt = extractedPaths[0x3];
        }
        // Keymap names are reloaded after every call, whatever was copied.
        ResourceCache.loadKeymapNames(context.getResources());
    }

    /**
     * Parse the .ini configuration file.
     *
     * @param j_fileData the data of the text file.
     * @param names      the list of the theme names & its platform.
     */
    public static final void parseConfigText(byte[] j_fileData, String[] names) {
        // Reads key=value lines ended by a carriage return, ignoring line feeds. The value of
        // name, style, description, minimecode or supportplatform goes into names[0], [1], [2],
        // [3] or [4], so names needs at least five slots. For example "name=Blue\r\n" buffers
        // "name", switches to slot 0 at '=', buffers "Blue", stores it at the carriage return and
        // ignores the line feed.
        if (j_fileData == null) return;
        int state = 0;
        int strState = 0;
        boolean skipSpaces = true;
        byte[] buf = new byte[j_fileData.length];
        String str = "";
        int i = 0;
        int len = j_fileData.length;
        // The first three bytes are checked only when the data holds at least three bytes.
        if ((len >= 3) && ((j_fileData[0] & 0xff) == 0xEF) && ((j_fileData[1] & 0xff) == 0xBB) && ((j_fileData[2] & 0xff) == 0xBF))
            //Skip UTF-8 header, if there is one
            i = 3;
        for (; i < len; i++) {
            // Keys are matched without regard to case; an unknown key leaves strState as it was,
            // which after any earlier line is -1, so its value is dropped.
            if (j_fileData[i] == '=') {
                try {
                    str = new String(buf, 0, state, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                str = str.toLowerCase();
                if (str.equals("name")) strState = 0x0;
                else if (str.equals("style")) strState = 0x1;
                else if (str.equals("supportplatform")) strState = 0x4;
                else if (str.equals("description")) strState = 0x2;
                else if (str.equals("minimecode")) strState = 0x3;
                skipSpaces = true;
                state = 0;
            } else if (j_fileData[i] == (byte) 13) {
                try {
                    str = new String(buf, 0, state, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                if (strState == (byte) 0) names[0] = str;
                else if (strState == (byte) 1) names[1] = str;
                else if (strState == (byte) 4) names[4] = str;
                else if (strState == (byte) 2) names[2] = str;
                else if (strState == (byte) 3) names[3] = str;
                // -1 matches no slot, so text before the next '=' is not stored.
                strState = -1;
                state = 0;
            } else {
                if (j_fileData[i] != (byte) 10) {
                    // leading spaces of a value are dropped
                    if (j_fileData[i] != (byte) 32) skipSpaces = false;
                    if (!skipSpaces)
                        buf[state++] = j_fileData[i];
                }
            }
        }// for
        // A last line with no carriage return is kept only when its key is supportplatform.
        if (strState == 0x4) {
            try {
                str = new String(buf, 0, state, "utf-8");
            } catch (UnsupportedEncodingException ex) {
            }
            names[4] = str;
        }
    }

    /**
     * Replaces the file at name with data, and returns true only when the whole write finished
     * without an exception.
     */
    public static final boolean writeFile(String name, byte[] data) {
        boolean ok = false;
        try {
            File file = new File(name);
            if (file.exists()) file.delete();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            ok = true;
        } catch (Exception exception) {
        }
        return ok;
    }// writeFile

    public static final void deleteFile(String name) {
        File file = new File(name);
        try {
            if (file.exists()) file.delete();
        } catch (Exception exception) {
        }
    }// deleteFile

    /**
     * Classifies a text file. It returns 0 when the file is under three bytes, unreadable or holds
     * a rejected character; otherwise it returns 1 or 2, depending on whether the last value
     * character seen was a digit 1–9 or a lowercase letter. '#' and '//' start a comment and '['
     * starts a section, and both are skipped to the end of the line. For example "a=1\n" sets 2 at
     * 'a', ignores '=', then sets 1 at '1', so the result is 1.
     */
    public static final int detectFormat(String name) {
        byte[] buf = readFileBytes(name, false);
        int len = buf == null ? 0 : buf.length;
        if (len < 3) return 0;
        int result = 0;
        int cdType = 0;
        int iType = 0;
        int i = 0;
        while (i < len) {
            int ch = buf[i];
            if ((cdType != 0) && (ch != (byte) 93) && (ch != (byte) 10)) {
                i++;
                continue;
            }
            switch (ch) {
                case 35:
                    iType = '#';
                    cdType = 1;
                    break;
                case 47:
                    // A single '/' not followed by a second one makes the file invalid.
                    if (buf[i + 1] != (byte) 47) return 0;
                    iType = 47;
                    cdType = 1;
                    break;
                case 91:
                    iType = '[';
                    cdType = 1;
                    break;
                case 93:
                    // A ']' outside a '[' section returns 0, and that includes a ']' inside a '#'
                    // or '//' comment.
                    if (iType != (byte) 91) return 0;
                    iType = 0;
                    cdType = 0;
                    break;
                case 10:
                    iType = 0;
                    cdType = 0;
                    break;
                case 32:
                case 13:
                case 39:
                case 61:
                    break;
                // Byte -63 must start the six-byte GBK text shown, which is then skipped whole;
                // any other text starting with that byte returns 0.
                case -63:
                    try {
                        String session = new String(buf, i, 6, "GBK");
                        if (!session.equals("零声母")) return 0;
                        i += 6;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return 0;
                    }
                    break;
                default:
                    // '0' falls outside the accepted digit range and returns 0, and so do
                    // uppercase letters and other symbols.
                    if ((ch > 0x30) && (ch <= 0x39)) result = 1;
                    else if ((ch >= 0x61) && (ch <= 0x7A)) result = 2;
                    else return 0;
                    break;
            }
            i++;
        }// while
        return result;
    }

    /**
     * Deletes a directory tree depth first; a null, missing or non-directory path is ignored.
     */
    public static final void deleteRecursively(String xDir) {
        String zDir;
        if (xDir == null) return;

        zDir = xDir;
        if (!zDir.endsWith("/")) zDir += "/";
        File directory = new File(zDir);
        if (!(directory.exists() && directory.isDirectory())) return;

        String[] fileList = directory.list();
        for (int i = 0; i < fileList.length; i++) {
            String szName = zDir + fileList[i];
            File theFile = new File(szName);
            if (theFile.isDirectory()) deleteRecursively(szName);
            else theFile.delete();
        }
        directory.delete();
    }// deleteRecursively

    /**
     * Load arbitrary asset data into an in-memory block.
     *
     * @param context     Android context.
     * @param datafile    the file path & name.
     * @return the newly allocated in-memory data pointer.
     */
    public static final byte[] readAssetBytes(Context context, String datafile) {
        // Reads a whole asset into a buffer sized by available(); any exception, including a
        // missing asset, gives null.
        byte[] data = null;
        try {
            InputStream is = context.getAssets().open(datafile);
            if (is != null) {
                byte[] buf = new byte[is.available()];
                is.read(buf);
                is.close();
                data = buf;
            }
        } catch (Exception e) {
        }
        return data;
    }

    public static final String[] readAssetStrings(Context context, String name) {
        // Asset names are resolved inside the folder ResourceCache.dirs[21]; a missing asset gives
        // null, not an empty array.
        byte[] data = readAssetBytes(context, ResourceCache.dirs[21] + name);
        return data == null ? null : AssetFiles.parseUtf16Lines(data);
    }

    /**
     * Reads a whole local file and deletes it afterwards when clean is set; returns null when the
     * file is missing, unreadable or too large.
     */
    public static final byte[] readFileBytes(String fname, boolean clean) {
        byte[] data = null;
        File file = new File(fname);
        boolean ok = file.exists();
        try {
            if (ok) {
                FileInputStream fis = new FileInputStream(file);
                int fSize = fis.available();
                // The size cap depends on density: with scale at least 1.5 the file must be under
                // 2^23 bytes (8 MiB), otherwise under 2^22 bytes (4 MiB), so a 5,000,000-byte file
                // passes only the first cap.
                if ((fSize >> (AppState.scale >= 1.5f ? 23 : 22)) <= 0) {
                    byte[] buf = new byte[fSize];
                    fis.read(buf);
                    fis.close();
                    if (clean) file.delete();
                    data = buf;
                }
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Bytes 0–1 give the entry count, low byte first, and byte 2 gives the buffer length; after
     * that, each entry is a length byte followed by that many one-byte characters. For example 02
     * 00 03, then 02 h i, then 03 a b c, yields {"hi", "abc"}.
     */
    public static final String[] readAssetTable(Context context, String name) {
        byte[] data = readAssetBytes(context, name);
        if (data == null) return null;

        int tblLen = data[1] << 8 | (data[0] & 0xFF);
        int fLen = data[2];
        int buffIndex = -1;
        int lineBytes = 0;
        String[] strings = new String[tblLen];
        char[] strBuff = new char[fLen];
        for (int i = 3; i < data.length; i++) {
            if (buffIndex < 0) {
                // No entry length may exceed byte 2, and the entries must not outnumber the count,
                // or the arrays overflow.
                fLen = data[i];
                buffIndex++;
                i++;
            }
            strBuff[buffIndex] = (char) data[i];
            buffIndex++;
            if (buffIndex >= fLen) {
                strings[lineBytes] = new String(strBuff, 0, fLen);
                lineBytes++;
                buffIndex = -1;
            }
        }
        return strings;
    }

    /**
     * Obtain the name of the image subdirectory for the screen density.
     *
     * @return the requested directory name, ending with a slash.
     */
    public static final String getDensityFolder() {
        // Thresholds are checked from the top down, so scale 2.0 gives "720/", 1.5 gives "480/"
        // and 0.75 gives "240/".
        return (AppState.scale >= 3.f ? "x80" :
                AppState.scale >= 2.f ? "720" :
                        AppState.scale >= 1.5f ? "480" :
                                AppState.scale >= 1.f ? "320" : "240") +
                "/";
    }

    /**
     * Extracts a zip file into destination, creating that folder if needed; entries whose
     * canonical path falls outside destination are skipped.
     */
    public static void unzipFile(String source, String destination) {
        if (source == null) return;

        byte[] bytecode = readFileBytes(source, false);
        if (bytecode == null) return;

        ZipReader zip = new ZipReader();
        // A ByteArrayInputStream supports reset, which ZipReader.ready needs in order to start
        // from the first entry.
        zip.input = new ByteArrayInputStream(bytecode);
        if (!zip.ready()) return;

        destination = destination.endsWith("/") ? destination : destination + "/";
        File dstFile = new File(destination);
        if (!dstFile.exists()) dstFile.mkdirs();

        try {
            String entryName;
            String tmpPath;
            String lastPath = tmpPath = destination;
            String basePath = dstFile.getCanonicalPath() + File.separator;
            while ((entryName = zip.readNextEntry()) != null) {
                entryName = destination + entryName;
                if (!new File(entryName).getCanonicalPath().startsWith(basePath)) continue;
                // Only the deepest missing folder level is created with mkdir, and only when the
                // parent differs from the previous entry's parent.
                tmpPath = entryName.substring(0, entryName.lastIndexOf("/") + 1);
                if (!lastPath.equals(tmpPath)) {
                    File f = new File(tmpPath);
                    if (!f.exists()) f.mkdir();
                }
                lastPath = tmpPath;

                File f = new File(entryName);
                // Directory entries are not written as files; the first exception ends the loop,
                // so later entries are not extracted.
                if (!f.isDirectory()) writeFile(entryName, zip.entryData);
            }
        } catch (Exception e) {
        }
        zip.clean();
    }

    /**
     * Decodes UTF-16 little-endian text that follows a two-byte header, splitting it into lines
     * ended by a carriage return; a backslash followed by 'n' becomes a newline. For example FF FE
     * 61 00 0D 00 0A 00 62 00 0D 00 yields {"a", "b"}. Text after the last carriage return is
     * dropped, and an index error lands in the catch and returns null.
     */
    public static final String[] parseUtf16Lines(byte[] data) {
        String[] strings;
        try {
            char[] s1 = new char[data.length >> 1];
            int rCnt = 0;
            for (int i = 2, j = 0, flag = data.length; i < flag; i += 2) {
                int value = (data[i + 1] & 0XFF) << 8 | (data[i] & 0XFF);
                switch (value) {
                    case 13:
                        rCnt++;
                        s1[j] = (char) value;
                        // The code unit after a carriage return is skipped unread.
                        i += 2;
                        break;
                    case 92:
                        if (data[i + 2] == 110) {
                            s1[j] = '\n';
                            i += 2;
                        } else s1[j] = (char) value;
                        break;
                    default:
                        s1[j] = (char) value;
                        break;
                }
                j++;
            }// for

            strings = new String[rCnt];
            int flag = s1.length;
            int cIndex = 0;
            int sIndex = 0;
            String temp;
            for (int i = 0, lastPos = 0; i < flag; i++) {
                // s1 is longer than the decoded text, so the first unfilled '\0' marks the end.
                if (s1[i] == '\0') return strings;
                if (s1[i] == '\r') {
                    temp = new String(s1, lastPos, cIndex);
                    strings[sIndex] = temp;
                    sIndex++;
                    lastPos = i + 1;
                    cIndex = 0;
                } else cIndex++;
            }
        } catch (Exception e) {
            strings = null;
        }
        return strings;
    }// parseUtf16Lines

}
