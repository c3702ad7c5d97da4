/*
 * Locates an image and prepares it for sending. The constructor takes the Uri from the intent's
 * data and falls back to an existing cache file path. compressImage first reads only the image
 * bounds, then reopens the stream. A small-screen image with a cache name is re-encoded as PNG
 * into a private file; otherwise the raw bytes go into data and a downscale factor is returned.
 * close drops both references.
 */
package com.baidu.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ImageSaver {
    /**
     * Null when neither the intent nor the cache file gave one; compressImage then returns -1.
     */
    public Uri uri = null;
    /**
     * Filled only on the non-cache path of compressImage, with the unscaled file bytes.
     */
    public byte[] data;

    public ImageSaver(Intent intent, String picCacheName) {
        if (null != intent)
            uri = intent.getData();

        if ((null == uri) && (null != picCacheName)) {
            File picFile = new File(picCacheName);
            if (picFile.exists())
                uri = Uri.fromFile(picFile);
        }
    }

    /**
     * 压缩图片
     * @param cache 缓存文件名，为null时不缓存
     * @param context Context对象
     * @return 压缩比, -1表示解析过程失败，-2表示图片已保存到缓存文件
     */
    public final byte compressImage(String cache, Context context) {
        if (null == uri)
            return -1;
        int scale = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        InputStream istream = null;
        try {
            istream = context.getContentResolver().openInputStream(uri);
            if (null == istream) {
                return -1;
            }
            BitmapFactory.decodeStream(istream, null, options);

            // The bounds pass has used up the first stream, so a fresh one is opened for the real
            // read.
            istream.close();
            istream = context.getContentResolver().openInputStream(uri);
            // With a null cache this branch is always skipped, whatever the size.
            if ((null != cache) && (SystemInfo.isSmallScreen(options.outWidth, options.outHeight))) {
                Bitmap bmpPic = BitmapFactory.decodeStream(istream);
                // Private mode writes to the app's files directory and replaces any earlier file
                // of that name.
                FileOutputStream os = context.openFileOutput(cache, Context.MODE_PRIVATE);
                bmpPic.compress(Bitmap.CompressFormat.PNG, 100, os);
                bmpPic.recycle();
                bmpPic = null;
                os.close();
                return -2;
            } else {
                short iPicMaxSize = (AppState.largePicMode ? AppState.largePicMaxSize : AppState.picMaxSize);
                // Scale starts at 2 even when the image already fits the limit.
                scale = 2;
                // The larger side is compared; for example 2000x1500 with a limit of 640 tries 2
                // and 3 and stops at 4, since 2000/4 is 500.
                int size = options.outWidth > options.outHeight
                        ? options.outWidth : options.outHeight;
                // 压缩比以byte计，超出范围时回绕
                while ((size / scale) > iPicMaxSize)
                    scale = (byte) (scale + 1);
                // available() is only an estimate and a read may stop early, so the stream is
                // read to its end.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = istream.read(buffer)) > 0)
                    bytes.write(buffer, 0, n);
                data = bytes.toByteArray();
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while decoding or buffering gives the same -1 as other
            // failures.
            return -1;
        } catch (Exception e) {
            return -1;
        } finally {
            // Runs on every path, including the -2 early return, so the open stream is always
            // closed.
            if (null != istream) {
                try {
                    istream.close();
                } catch (Exception e) { }
                istream = null;
            }
        }
        return (byte)scale;
    }

    /**
     * 回收引用的属性
     */
    public final void close() {
        uri = null;
        data = null;
    }
}
