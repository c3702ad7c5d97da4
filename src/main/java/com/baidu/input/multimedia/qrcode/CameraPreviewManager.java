/*
 * Connects an Android camera preview to a surface's lifecycle. surfaceCreated attaches the holder
 * to the camera. surfaceChanged records the format and size, then posts message 2 to the internal
 * SurfaceHandler after 350 ms. configureAndStartPreview picks a preview size from that stored
 * size, sets focus and display orientation, starts the preview and posts message 4 to the handler
 * passed to the constructor. surfaceDestroyed clears the shared previewing flag and posts message
 * 5 to that same handler.
 */
package com.baidu.input.multimedia.qrcode;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public final class CameraPreviewManager
  implements SurfaceHolder.Callback
{
  int format;
  int height = 0;

  /**
   * If the camera rejects the holder with an IOException, the camera is released and the field
   * nulled; previewing then keeps its earlier value.
   */
  final void attachSurface(SurfaceHolder holder) {
    try {
      this.camera.setPreviewDisplay(holder);
      previewing = true;
    } catch (IOException e) {
      this.camera.release();
      this.camera = null;
    }
  }

  private Camera camera;
  /**
   * This flag is static, so every instance shares it: it is set true on a successful attach and
   * false when the surface is destroyed.
   */
  static boolean previewing = false;

  private Activity activity;

  /**
   * Turns a display rotation constant (0 to 3) into degrees and sets the display orientation
   * relative to camera 0's mounting angle; values outside 1 to 3 count as 0 degrees.
   */
  private void setCameraOrientation(int rotation)
  {
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(0, cameraInfo);
    int j = 0;	
    switch (rotation)
    {
    case 1:
      j = 90;
      break;
    case 2:
      j = 180;
      break;
    case 3:
      j = 270;
    }

    // a front-facing camera is mirrored, so its rotation is compensated the other way
    int degrees= cameraInfo.facing == 1 ? 
    ((360 - (j + cameraInfo.orientation) % 360) % 360):
    (( cameraInfo.orientation - j + 360) % 360);
    // Example: a back camera mounted at 90 with rotation 1 gives (90 - 90 + 360) % 360 = 0; a
    // front camera at 270 with rotation 0 gives (360 - 270) % 360 = 90. Any exception from
    // setDisplayOrientation is swallowed.
    try {
      camera.setDisplayOrientation(degrees);
    } catch (Exception e) {
    }
	 
 }

  final void configureAndStartPreview()
  {
    float ratio;
    // Dividing the short side by the long side keeps the ratio at or below 1, so portrait and
    // landscape shapes compare alike; e.g. 720x1280 gives 0.5625.
    if (width>height) ratio=((float)height/(float)width);
    else ratio=((float)width/(float)height);
    Camera.Parameters parameters = camera.getParameters();
    if (Build.VERSION.SDK_INT >= 5) {
      List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
      Camera.Size bestSize = null;
      if (sizes != null) {
        // pick the preview size whose aspect ratio is closest to the surface's
        float bestDiff= 1.0F;
        float sizeRatio;
        for (int i=0;i< sizes.size(); i++) {
          Camera.Size size = sizes.get(i);
          if (size==null) continue;
          if (size.width > size.height) 
         sizeRatio= (float )size.height / (float)size.width;
         else sizeRatio=(float ) size.width / (float)size.height;
          float diff = Math.abs(sizeRatio - ratio);
          if (!(diff < bestDiff )) continue;
              bestSize = size;
			  bestDiff=diff;
        }
      }
      // With no usable supported size, the surface's own dimensions are used with the larger one
      // first.
      if (bestSize == null) {
        if (width > height) {
         parameters.setPreviewSize(width, height);
        } else {
         parameters.setPreviewSize(height, width);
        }
      }
      else {
       parameters.setPreviewSize(bestSize.width, bestSize.height);
      }
     if (Build.VERSION.SDK_INT >= 5)
     { 
        // Auto focus mode is requested only when the device reports the autofocus feature.
        if (activity.getPackageManager().hasSystemFeature("android.hardware.camera.autofocus")) {
          parameters.setFocusMode("auto");
        }
      }
    }
    if (Build.VERSION.SDK_INT >= 8) {
     int  rotation= activity.getWindowManager().getDefaultDisplay().getRotation();
     // API 9 and later use the camera-info calculation; on API 8, rotation 0 sets 90 degrees,
     // rotation 1 sets 0, and other rotations leave the orientation unchanged.
     if (Build.VERSION.SDK_INT >= 9) 
     {
       setCameraOrientation(rotation);
     }
     else 
     {
       switch (rotation) {
       case 0:
        if (Build.VERSION.SDK_INT >= 8) {
         camera.setDisplayOrientation(90);
        }
        break;
       case 1:
        if (Build.VERSION.SDK_INT >= 8) {
         camera.setDisplayOrientation(0);
        }
        break;
       default:
        break;
       }
     }
     
   }

   // Parameters are applied before startPreview; message 4 then tells the outer handler that the
   // preview is running.
   camera.setParameters(parameters);
   camera.startPreview();
   this.handler.obtainMessage(4).sendToTarget();
 }

 @Override
 public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    this.format = format;
    this.width = width;
    this.height = height;
    // No holder is passed, so the delayed message 2 carries a null obj.
    sendMessage((byte)2, 350, null);
  }

   @Override
   public void surfaceCreated(SurfaceHolder holder)
  {
    attachSurface(holder);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    previewing = false;
    this.handler.obtainMessage(5).sendToTarget();
  }

  public CameraPreviewManager(Handler handler, Camera camera, Activity activity) {
    this.activity=activity;
    this.camera=camera;
    this.handler=handler;
  }

  /**
   * Posts to the internal messageHandler, not to the constructor's handler; obj is set only when a
   * holder is given.
   */
  private void sendMessage(byte what, int delay, SurfaceHolder holder)
  {
    Message message = new Message();
    if (holder != null)
      message.obj = holder;
    message.what = what;
    this.messageHandler.sendMessageDelayed(message, delay);
  }

  private Handler handler; 
  int width = 0;

    private Handler messageHandler = new SurfaceHandler(this);
}
