/*
 * Receives one preview frame at a time, turns its central region into grey ARGB pixels and passes
 * them to the barcode decoder. A failed decode posts message 1 to the handler after 200 ms, so
 * another frame is requested. A successful one posts message 0 with the text, chosen between a
 * GB2312 and a UTF-8 reading of the decoded bytes. After clean empties the buffer, every frame is
 * ignored.
 */
package com.baidu.input.multimedia.qrcode;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.barcode;

public final class PreviewFrameDecoder implements Camera.PreviewCallback {
    private barcode decoder = new barcode();
    private Handler handler;
    private int[] pixels;

    public PreviewFrameDecoder(final Handler activeHandler, final Camera curCamera,
    final Rect mFramingRect) {
        handler = activeHandler;
        final Camera.Parameters parameters = curCamera.getParameters();
        final int width = parameters.getPreviewSize().width;
        final int height = parameters.getPreviewSize().height;
        pixels = new int[width * height];
    }

    public final void clean(){
    	pixels=null;
    }
    public final void onPreviewFrame(final byte[] arg0, final Camera curCamera) {
        if(pixels==null)
        	return;
        final Camera.Parameters parameters = curCamera.getParameters();
        final int width = parameters.getPreviewSize().width;
        final int height = parameters.getPreviewSize().height;

        if ((width * height) > pixels.length) {
            pixels = new int[width * height];
        }

        // only the central part of the frame is converted to grey ARGB
        final int top = height / 5;
        final int bottom = height * 4 / 5;
        final int left = width / 5;
        final int right = width * 4 / 5;
        for (int i = top, y; i < bottom; i++) {
            for (int j = left, index; j < right; j++) {
                index = (i) * width + j;
                y = (arg0[index] & 0xff);
                // The grey level is copied into red, green and blue under full alpha, e.g. 0x80
                // becomes 0xff808080.
                pixels[index] = 0xff000000 + y + (y << 16) + (y << 8);
            }
        }
        final byte[] str = new byte[1500];
        final int len = decoder.decode(pixels, str, width, height);

        if (len <= 0) {
            final Message message = handler.obtainMessage(1);
            handler.sendMessageDelayed(message, 200);

        } else {
        	String strUTF8 = null;
            String strGBK = null;
            try {
                // Both readings use only the first len-1 of the len decoded bytes.
                strGBK = new String(str, 0, len - 1, "GB2312");
                strUTF8 = new String(str, 0, len - 1, "UTF-8");

                // count suspicious bytes of each decoding and keep the cleaner one
                final byte[] bytesGBK = strGBK.getBytes("GB2312");
                int gbkCount = 0;
                for (int i = 0; i < bytesGBK.length; i++) {
                    int charAt = 0xff & bytesGBK[i];
                    // A byte above 0xA0 starts a two-byte character, which is counted when the
                    // byte is above 0xD7, and the following byte is skipped. A single byte is
                    // counted when it is a control character or '?', which getBytes writes for
                    // characters the charset cannot hold.
                    if (charAt > 0x00A0){
                        if (charAt < 0x00A0 || charAt > 0x00D7){
                            gbkCount++;
                        }
                        i++;
                    } else if (charAt < 0x0020 || charAt == 0x003F) {
                        gbkCount++;
                    }
                }

                // The UTF-8 reading is also scored by its GB2312 bytes, so both scores use the
                // same scale.
                final byte[] bytesUTF8 = strUTF8.getBytes("GB2312");
                int utf8Count = 0;
                for (int i = 0; i < bytesUTF8.length; i++) {
                    int charAt = 0xff & bytesUTF8[i];
                    if (charAt > 0x00A0){
                        if (charAt < 0x00A0 || charAt > 0x00D7){
                            utf8Count++;
                        }
                        i++;
                    } else if (charAt < 0x0020 || charAt == 0x003F) {
                        utf8Count++;
                    }
                }
                
                // GB2312 wins only with strictly fewer suspicious bytes; a tie keeps the UTF-8
                // reading.
                if(gbkCount < utf8Count){
                    strUTF8 = strGBK;
                }
                
                strUTF8 = strUTF8.trim(); 
                strUTF8 = strUTF8.replace("\r", "");         
            } catch (final Exception e) {
                // Message 0 still goes out, carrying null.
                strUTF8 = null;
            }
            
            final Message message = handler.obtainMessage(0, strUTF8);
            message.sendToTarget();
        }

    }
}
