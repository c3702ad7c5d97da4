/*
 * Draws the overlay above the camera preview and handles its cancel button. setRect must be called
 * first: it stores the frame and places the button, and onDraw draws nothing while the frame is
 * null. Each draw puts the hint text above the frame, the button's normal or pressed nine-patch
 * with its label, a mask over the four sides of the frame, and either scanBitmap or a two-pixel
 * border inside it. A press inside the button selects the pressed image, and the release closes
 * the capture activity.
 */
package com.baidu.input.multimedia.qrcode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeCaptureActivity;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

/**
 * This view is overlaid on top of the camera preview. It draws the viewfinder
 * rectangle, a translucent mask outside it, a hint text and a cancel button.
 * 
 */
public final class ViewfinderView extends View {

    private final Paint maskPaint;
    private final Paint textPaint;
    private final int maskColor;
    private final int cornerColor;
    private Rect touchRect = new Rect();
    private Rect pressedRect;
    private Paint buttonPaint;
    private Rect frameRect;
    private Bitmap scanBitmap;
    private Context mContext;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(final Context context, final AttributeSet attributes) {
        super(context, attributes);
        mContext = context;
        maskPaint = new Paint();
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xcc000000);

        buttonPaint = new Paint();
        buttonPaint.setColor(0xff333333);

        maskColor = 0x33ffffff;
        cornerColor = 0xccffffff;
        pressedRect = null;

        // The button backgrounds are nine-patch images, so they stretch to whatever touchRect
        // setRect chooses.
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.mm_theme_btn);
        back = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
        
        final Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(),
                R.drawable.mm_theme_btn_pressed);
        active_back = new NinePatch(bitmap1, bitmap1.getNinePatchChunk(), null);
    }

    /**
     * Clears the result bitmap and redraws the viewfinder.
     */
    public final void drawViewfinder() {
        scanBitmap = null;
        invalidate();
    }
    
    private NinePatch back;
    private NinePatch active_back;

    @Override
    public final void onDraw(final Canvas canvas) {
        if(frameRect==null){
        	return;
        }
        
        String text =ImeMultiMediaActivity.stringTable[48];
        
        textPaint.setTextSize(22f * AppState.scale);
        // Hint text that is too wide is shrunk to an equal share of the screen width per
        // character: 30 characters on a 720-pixel screen gives size 24.
        if(textPaint.measureText(text)>AppState.screenWidth){
        	textPaint.setTextSize(AppState.screenWidth/text.length());
        }
        
        // The baseline sits 23 scaled pixels above the frame.
        canvas.drawText(text, AppState.screenWidth/2, frameRect.top-23*AppState.scale, textPaint);
        if(pressedRect!=null){
        	active_back.draw(canvas, touchRect);
        }else{
        	back.draw(canvas, touchRect);
        }
       
        textPaint.setTextSize(touchRect.height()/2);
        Paint.FontMetrics fms = textPaint.getFontMetrics();
        // The font's top is negative, so this offset puts the text's middle on the button's
        // centre; with top -20 and bottom 5 it is 12.5 - 5, cast to 7.
        int y = (int) ((fms.bottom - fms.top)/2 - fms.bottom);
        
        canvas.drawText(mContext.getString(R.string.bt_cancel), touchRect.centerX(), y + touchRect.centerY(), textPaint);
        
        maskPaint.setColor(maskColor);
        // The four mask pieces cover everything outside the frame. The border reaches right+1 and
        // bottom+1, so the side and bottom pieces start one pixel further out.
        canvas.drawRect(0f, 0f, AppState.screenWidth, frameRect.top, maskPaint);
        canvas.drawRect(0f, frameRect.top, frameRect.left, frameRect.bottom+1, maskPaint);
        canvas.drawRect(frameRect.right+1, frameRect.top, AppState.screenWidth, frameRect.bottom+1,
                maskPaint);
        canvas.drawRect(0f, frameRect.bottom+1, AppState.screenWidth, AppState.screenHeight, maskPaint);

        if (scanBitmap != null) {
            maskPaint.setAlpha(255);
            canvas.drawBitmap(scanBitmap, frameRect.left, frameRect.top, maskPaint);
        } else {
            maskPaint.setColor(cornerColor);
            // These are the top, left, right and bottom bars, each two pixels thick.
            canvas.drawRect(frameRect.left, frameRect.top, frameRect.right + 1, frameRect.top + 2, maskPaint);
            canvas.drawRect(frameRect.left, frameRect.top + 2, frameRect.left + 2, frameRect.bottom - 1, maskPaint);
            canvas.drawRect(frameRect.right - 1, frameRect.top, frameRect.right + 1, frameRect.bottom - 1,
                    maskPaint);
            canvas.drawRect(frameRect.left, frameRect.bottom - 1, frameRect.right + 1, frameRect.bottom + 1,
                    maskPaint);
        }
        
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            
            if (touchRect != null && touchRect.contains(x, y)) {
                
            	pressedRect=touchRect;           
                buttonPaint.setColor(0xff999999);
                invalidate(touchRect);
            }
            break;
        case MotionEvent.ACTION_UP:
            // The release point is not tested against the button area, so any release after a
            // press inside the button closes the activity.
            if (pressedRect != null&&pressedRect.equals(touchRect)) {
                buttonPaint.setColor(0xff333333);
                invalidate(touchRect);
                ((ImeCaptureActivity)getContext()).delBlank();
                ((Activity) mContext).finish();
            }
            
            break;
        }

        // Every event is consumed, so touches never reach views beneath.
        return true;
    }

    /**
     * Sets the viewfinder frame and places the cancel button, centred under
     * the frame, between the given vertical bounds.
     */
    public final void setRect(final Rect rect1 , int top, int bottom) {
        this.frameRect = rect1;
        // The button is 110 scaled pixels wide and centred on the frame, e.g. 165 pixels at scale
        // 1.5.
        touchRect.left=(int) (frameRect.centerX()-55f*AppState.scale);
        touchRect.right=(int) (frameRect.centerX()+55f*AppState.scale);
        touchRect.top=top;
        touchRect.bottom=bottom;
    }

   
}
