/*
 * Runs one share step on a new thread started by start(). Without picMode it tells the callback
 * that path processing is finished, passes upload result 2 and the stored share type to the
 * activity, and dismisses dialog 7. With picMode it clears the cancel flag and calls onCompelet
 * with the share button's id, subtype 1 and no message channel.
 */
package com.baidu.input.multimedia;

import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

public class ShareUploadTask implements Runnable {

    //上传图片


    private ImeMultiMediaActivity activity;
    
    private ShareCallback callback;

    private boolean picMode;

    private boolean cancelled = false;

    private byte shareType;

    public ShareUploadTask(ImeMultiMediaActivity activity,
            ShareCallback callback, boolean redMode, byte type) {
        super();
        this.activity = activity;
        this.callback = callback;
        this.picMode = redMode;
        this.shareType = type;
    }
    
    public void cancel(){
        this.cancelled = true;
    }
    
    public boolean isCancelled(){
        return this.cancelled;
    }

    public void run() {
        if (!picMode) {
            callback.onFinishPicPath();
            activity.setUploadResult((byte) 2, null, shareType);//上传结果
            activity.dismissDialog(7);
        } else {
            cancelled = false;
            callback.onCompelet(R.id.bt_share, (byte) 1, false);
        }
    }

    public void start() {
        new Thread(this).start();
    }

}
