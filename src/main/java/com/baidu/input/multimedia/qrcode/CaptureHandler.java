/*
 * Drives a QR scan through handler messages. startPreview opens the camera, wires a surface
 * callback and a frame decoder, asks for one preview frame and arms a 30-second timeout. The
 * decoder answers with message 0 carrying the text, or with 1 to try another frame; each frame
 * request is one-shot, so scanning goes on only while new requests are made. Messages 4 to 6 run
 * the autofocus loop, and 5 also releases the camera. stopDecoding and releaseCamera tear down the
 * decoder and the camera separately.
 */
package com.baidu.input.multimedia.qrcode;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeCaptureActivity;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 * 
 */
public final class CaptureHandler extends Handler {

    private ImeCaptureActivity activity = null;
    private CameraPreviewManager surfaceCallback=null;
    private final int timeoutMillis = 30000;
    private AutoFocusHandler autoFocusCallback=null;
    private Camera camera = null;
    private boolean autoFocusing = false;
    private PreviewFrameDecoder previewCallback = null;
    private SurfaceHolder surfaceHolder=null;
    
    public CaptureHandler(final ImeCaptureActivity imeCaptureActivity) {
        activity = imeCaptureActivity;
        autoFocusCallback = new AutoFocusHandler();
    }

    /**
     * Returns false if the camera cannot be opened. An already open camera is reused, but a new
     * decoder and surface callback are built on every call.
     */
    public final boolean startPreview(final SurfaceHolder viewSurface, Rect rect,final Activity mActivity ) {
    	try {
        	 if (camera == null) {
                 camera = Camera.open();
             }
        } catch (final Exception e) {
            return false;
        }
        
        if(camera != null){
        	surfaceCallback = new CameraPreviewManager(this, camera ,mActivity);
        	previewCallback = new PreviewFrameDecoder(this, camera, rect);
        	surfaceHolder= viewSurface;
        	surfaceHolder.addCallback(surfaceCallback);   	
            camera.setOneShotPreviewCallback(previewCallback);
            sendMessageDelayed(obtainMessage(3), timeoutMillis);
        	
            return true;
        }
        else
        	return false;
    }

    public final void requestPreviewFrame() {
        if (camera!=null)
            camera.setOneShotPreviewCallback(previewCallback);
    }

    /**
     * Removing pending 0 and 1 messages and clearing the decoder's buffer ends the loop: a frame
     * arriving afterwards makes the decoder return at once.
     */
    public final void stopDecoding() {
        removeMessages(0);
        removeMessages(1);
        if(previewCallback!=null){
        	previewCallback.clean();
        	previewCallback = null;
        }
    }

    public final void releaseCamera() {
        if (camera!=null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.setErrorCallback(null);
            camera.release();
            camera = null;
        }
    }

    public final void handleMessage(final Message msg) {
        switch (msg.what) {
        case 0:
            final String result = (String) msg.obj;
            activity.handleDecode(result);
            break;   
        case 1:
            requestPreviewFrame();
            break;
        case 2:
            requestPreviewFrame();
            break;
        case 3:
        	// scan timed out
        	if (camera==null) {
        		activity.finish();
        	} else {
	        	if (AppState.backupRecordStore !=null)
	        		AppState.backupRecordStore.addRecord(17);
	            activity.handleDecode(null);
        	}
            break;
        case 4:
        	autoFocusing = true;
        	autoFocusCallback.setHandler(this);
            camera.autoFocus(autoFocusCallback);
            break;
        case 5:
        	autoFocusing = false;
            releaseCamera();
            break;
        case 6:
        	// Autofocus is re-armed only while the flag set by message 4 is on, so after message 5
        	// clears it a late 6 does nothing.
        	if(autoFocusing)
                camera.autoFocus(autoFocusCallback);
        	break;
        default:
            break;
        }
    }

}
