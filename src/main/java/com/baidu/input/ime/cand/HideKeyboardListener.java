/*
 * Mode listener that, when a mode is selected, calls hideSoft if the view's controller and service
 * both exist, then always launches activity code 33 through ImeLauncher; cancelling does nothing.
 */
package com.baidu.input.ime.cand;

import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ModeListener;

	class HideKeyboardListener implements ModeListener {
		final CandidateView candidateView;
		
		HideKeyboardListener(CandidateView view)
		{
			candidateView = view;
		}
		
		@Override
		public void onModeSelected(byte mode) {
			
			if(candidateView.inputController != null && candidateView.inputController.imeService != null)
			{
				
				candidateView.inputController.imeService.hideSoft();
			}
			
			ImeLauncher.launchActivity(candidateView.getContext(), (byte)33, null);

		}
		
		@Override
		public void onModeCanceled(byte mode) {
			
		}
	}
