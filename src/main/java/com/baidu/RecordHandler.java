/*
 * Main-thread handler for the recognition controller. Depending on the message code it changes the
 * input view's state, resets the controller, shows a toast or stores a prediction result; unknown
 * codes go to the base Handler.
 */
package com.baidu;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.R;

/**
 * 录音处理
 * */
class RecordHandler extends Handler
{
    RecordHandler(RecognitionController owner)
    {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 3:
                // Completion is checked only when the low byte of arg1 is 1 and the view is not in
                // state 5.
                if ((byte)msg.arg1 == 1
                        && owner.inputView.getState() != 5)
                    owner.checkCompletion();
                return;
            case 8:
                // Codes 8 and 9 both reset the controller; 8 also sets view state 0 with arg1 as
                // its argument.
                owner.reset();
                owner.inputView.setState((byte)0, msg.arg1);
                return;
            case 9:
                owner.reset();
                return;
            case 15:
                // The busy toast shows only for a positive arg1, but any open alert dialog is
                // dismissed either way.
                if (msg.arg1 > 0)
                    Toast
                            .makeText(
                                    RecognitionController.mContext,
                                    RecognitionController.mContext.getResources().getString(
                                            R.string.rec_busy), Toast.LENGTH_SHORT)
                            .show();
                if (AppState.alertDialog != null)
                    AppState.alertDialog.dismiss();
                return;
            case 16:
                Toast.makeText(RecognitionController.mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
                return;
            case 11:
                PredictionResult pr = (PredictionResult)msg.obj;
                // Results are stored under the controller's lock, and only those whose index is
                // -1.
                synchronized(owner){
                    if(pr.index == -1)
                    {
                        owner.putResult(pr);
                    }
                }                
                return;
            case 5:
                // arg1 values 3, 4 and 5 set state 0 with codes -13, -14 and -15; other values
                // leave the state unchanged before the check below.
                if (msg.arg1 == 3)
                    owner.inputView.setState((byte)0, -13);
                else if (msg.arg1 == 4)
                    owner.inputView.setState((byte)0, -14);
                else if (msg.arg1 == 5)
                    owner.inputView.setState((byte)0, -15);
                if (owner.inputView.getState() != 0)
                    owner.inputView.setState((byte)4, R.string.multimedia_processing);
                return;
            case 13:
                owner.inputView.setState((byte)2, 0);
                return;
            case 14:
                // State 3 with arg1 is applied only when the view is not in state 0.
                if (owner.inputView.getState() != 0)
                    owner.inputView.setState((byte)3, msg.arg1);
                return;
            default:
                super.handleMessage(msg);
                return;
        }
    }

    final RecognitionController owner;

}
