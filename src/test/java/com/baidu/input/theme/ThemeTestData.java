/*
 * Builds, in memory, the zip packages that the theme tests install. Skin packages combine the
 * app's own skin assets with generated PNG images; theme packages hold a config, a background and
 * a thumbnail. png turns a one-colour bitmap into PNG bytes, and zip packs alternating name and
 * content arguments into one archive. read pulls asset bytes so that skin can copy the built-in
 * keyboard files, and write puts finished bytes on disk. prepare resets the shared resource
 * tables, the storage card choice, ThemeManager and the settings before a test builds and installs
 * anything.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the skin and theme packages the tests install, in the formats the code reads. */
public final class ThemeTestData {
    /**
     * Loads the tables with the storage card where all tests keep it (ImeHarness.useCard); ThemeManager
     * forgets the previous test's lists, as a new process would.
     */
    static void prepare(Context c) {
        ResourceCache.loadResources(c, true);
        ImeHarness.useCard();
        // Released before the settings reference is dropped, so lists cached by an earlier test
        // are not reused by the next one.
        ThemeManager.release();
        // Dropping the static settings object keeps a flag set by an earlier test from carrying
        // over.
        AppState.settings = null;
    }

    /**
     * Fills a w by h ARGB bitmap with one colour and returns it PNG-encoded; PNG is lossless, so
     * the quality argument of 100 has no effect.
     */
    static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    /**
     * Arguments alternate between entry name and content: even positions must be Strings, and odd
     * positions a String (written as UTF-8) or a byte[]. For example, zip("a.ini", "x", "b.png",
     * bytes) gives two entries in that order. An odd-length array throws
     * ArrayIndexOutOfBoundsException, and any other content type throws ClassCastException.
     */
    static byte[] zip(Object... nameData) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(o);
        for (int i = 0; i < nameData.length; i += 2) {
            z.putNextEntry(new ZipEntry((String) nameData[i]));
            Object v = nameData[i + 1];
            z.write(v instanceof String ? ((String) v).getBytes("UTF-8") : (byte[]) v);
            z.closeEntry();
        }
        // Closing writes the archive's central directory; only after this are the collected bytes
        // a complete zip.
        z.close();
        return o.toByteArray();
    }

    static byte[] skin(Context c, String name, String token) throws Exception {
        // A keys colour of 0 keeps the asset's own keys image.
        return skin(c, name, token, 0);
    }

    /**
     * A type-4 skin: default.css, gen.ini and the built-in keyboard files for both orientations
     * (style file, candidate bar file and images under res/, the keys image in one colour when
     * given), Name= in info, the token in desc, a thumbnail in size.
     */
    static byte[] skin(Context c, String name, String token, int keysColor) throws Exception {
        // Collected as name, content pairs in the order zip expects.
        java.util.List<Object> e = new java.util.ArrayList<Object>();
        e.add("default.css"); e.add("body{}");
        // Both orientation folders get the same files, all copied from the portrait assets.
        for (String dir : new String[] {"port/", "land/"}) {
            e.add(dir + "gen.ini"); e.add("[GLO]\n");
            for (String f : c.getAssets().list("skin/port")) {
                // Only the candidate bar file and the file named by ResourceCache.dirs[22] move
                // into the dirs[24] subfolder; every other portrait asset stays at the folder's
                // top level.
                boolean res = f.equals(ResourceCache.dirs[22]) || f.equals("candbar");
                e.add(dir + (res ? ResourceCache.dirs[24] : "") + f);
                e.add(read(c, "skin/port/" + f));
            }
            for (String f : c.getAssets().list("skin/res")) {
                e.add(dir + ResourceCache.dirs[24] + f);
                // Only keys.png is swapped for a 48 by 12 single-colour image, and only when
                // keysColor is non-zero; otherwise the asset copy is used.
                e.add(keysColor != 0 && f.equals("keys.png") ? png(48, 12, keysColor) : read(c, "skin/res/" + f));
            }
        }
        // This info entry uses CRLF line ends, while the dirs[45] entry that follows uses LF.
        e.add(ResourceCache.dirs[23] + ResourceCache.exts[6]); e.add("Name=" + name + "\r\nStyle=flat\r\n");
        e.add(ResourceCache.dirs[45]); e.add("Name=" + name + "\n");
        e.add(ResourceCache.dirs[46]); e.add(token);
        // The thumbnail always has the same size and colour, whatever keysColor is.
        e.add(ResourceCache.dirs[34]); e.add(png(40, 24, 0xff3366cc));
        return zip(e.toArray());
    }

    /** A type-2 theme: config with [PAN] depth 1 (stretch) and its background image. */
    public static byte[] theme(String name, String token) throws Exception {
        // The default background colour is the same one used for the thumbnail.
        return theme(name, token, 0xff00aa00);
    }

    /**
     * Entries are written in this order: config, background, name, token, thumbnail. The config
     * sets key 27 of [PAN] to 1, and only the background takes the given colour.
     */
    static byte[] theme(String name, String token, int color) throws Exception {
        return zip(ResourceCache.dirs[33], "[PAN]\n27=1\n",
                ResourceCache.dirs[16], png(50, 30, color),
                ResourceCache.dirs[45], "Name=" + name + "\n",
                ResourceCache.dirs[46], token,
                ResourceCache.dirs[34], png(40, 24, 0xff00aa00));
    }

    static byte[] read(Context c, String asset) throws Exception {
        java.io.InputStream in = c.getAssets().open(asset);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Copies in 4 KB chunks until read reports no more bytes.
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        in.close();
        return o.toByteArray();
    }

    static String write(String path, byte[] data) throws Exception {
        // Creates missing parent folders, then overwrites any existing file. Returning the path
        // lets the result be passed straight on.
        new File(path).getParentFile().mkdirs();
        FileOutputStream f = new FileOutputStream(path);
        f.write(data);
        f.close();
        return path;
    }
}
