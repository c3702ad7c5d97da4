/*
 * Adapts a ModeListener to an AbsCustPref. Selecting a mode calls the preference's handleClick,
 * and cancelling does nothing.
 */
package com.baidu.input.pref;

import com.baidu.input_baidutv.ModeListener;

class CustPrefListener implements ModeListener {   

   final AbsCustPref pref;
   
   CustPrefListener(AbsCustPref p){
      pref= p;
   }

   @Override
   public void onModeCanceled(byte mode) {
   }

   @Override
   public void onModeSelected(byte mode) {
      pref.handleClick();
   }

}
