/*
 * On message 1, sets the owner's state to 0 with -18, but only when owner.speechSource equals
 * RecognitionController.sessionId; other messages go to Handler.
 */
package com.baidu;

import android.os.Handler;
import android.os.Message;

class CandidateHandler extends Handler {
  final CandidateOwner owner;

  CandidateHandler(CandidateOwner owner) {
    super();
    this.owner=owner;
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
    case 1:
      if (owner.speechSource.equals(RecognitionController.sessionId))
        owner.setState((byte)0, -18);
      break;
    default:
      super.handleMessage(msg);
    }
  }
}
