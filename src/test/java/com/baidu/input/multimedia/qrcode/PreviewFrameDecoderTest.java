/*
 * Draws a QR code of a URL with CJK text into the luminance plane of a 400×400 camera frame and
 * feeds it to PreviewFrameDecoder. The test then checks that the decoded text reaches the handler.
 * The decoder is called directly and its message is delivered by idling the main looper.
 */
package com.baidu.input.multimedia.qrcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PreviewFrameDecoderTest {
    @Test
    public void previewFrameWithQrCodeGivesItsText() throws Exception {
        int w = 400, h = 400;
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(w, h);
        camera.setParameters(params);
        // a camera frame: the Y plane of a QR code made by the ZXing encoder, in the middle of the view
        BitMatrix qr = new QRCodeWriter().encode("http://localhost/tv?q=\u4f60\u597d", BarcodeFormat.QR_CODE, 200, 200,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // A YUV 4:2:0 frame: 400 × 400 = 160,000 luminance bytes plus 80,000 chroma bytes, 240,000
        // in all. The chroma bytes stay zero.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The 200×200 code is placed at offset 100 on both axes, which centres it. Dark
                // modules get luminance 0 and everything else 255.
                boolean dark = x >= 100 && x < 300 && y >= 100 && y < 300 && qr.get(x - 100, y - 100);
                frame[y * w + x] = (byte) (dark ? 0 : 255);
            }
        }
        Object[] result = new Object[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message with what 0 carries the decoded text in obj. Any other what is
                // recorded as "none", so a failed decode fails the equality check.
                result[0] = msg.what == 0 ? msg.obj : "none";
            }
        };
        new PreviewFrameDecoder(handler, camera, new Rect(0, 0, w, h)).onPreviewFrame(frame, camera);
        // The decoder's result is only delivered once the main looper runs its queued message.
        ShadowLooper.idleMainLooper();
        assertEquals("http://localhost/tv?q=\u4f60\u597d", result[0]);
    }
}
