package com.baidu.input.ime;

import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ModeListener;

class EventCallback implements ModeListener {
  final InputHandler inputHandler;

  EventCallback(InputHandler inputHandler) {
    this.inputHandler = inputHandler;
  }

  @Override
  public void onModeSelected(byte mode) {
    // The selected mode value is not used. applyMode reads its own state; the confirmed question
    // stood before the voice key (action 72), whose panel opens now.
    inputHandler.editorState.applyMode();
    inputHandler.showSessionPanel();
  }

  @Override
  public void onModeCanceled(byte mode) {
    // Acts only while the player is in the selected state and the candidate bar exists.
    if (inputHandler.imeService != null
        && inputHandler.imeService.candidateView != null
        && inputHandler.imeService.inputState.isSelected
        && inputHandler.imeService.candidateView.candler != null) {
      inputHandler.imeService.candidateView.candler.clearPressed();
      // Marks the renderer ready before update() redraws the view.
      CandidateRenderer.needRedraw = true;
      AppState.repaintState = 1;
      inputHandler.imeService.candidateView.update();
    }
  }

}
