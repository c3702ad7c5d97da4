/*
 * Text field laid over a graffiti view that works with an EmoticonTable callback. It measures line
 * spacing and the first line's offset for that callback, widens selections so they never split an
 * emoticon key held in EmoticonTable.bitmapCache, and relays IME visibility and night-mode
 * commands. Touches are refused while the callback reports that it is not touchable. Paste and
 * start-selection menu actions set flags that stay set until setToPaste or setToStartSel clears
 * them.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.ImeMultiMediaActivity;

import java.util.Map;

public class GraEditTxt extends EditText implements View.OnClickListener{
    private GrafView gv;
    private GraffitiBase callback;
    private boolean toPaste = false;
    private boolean toStartSel = false;
    boolean selectionAdjusting=false;
    
    public GraEditTxt(Context context, GraffitiBase callback, GrafView gv) {
        super(context);
        this.callback = callback;
        this.setOnClickListener(this);
        this.gv = gv;
    }

    /* Measures line spacing with a two-line sample text, then restores the text
     * */
    private void adjustLinePadding() {
        // The text and cursor are saved because the text is swapped for two empty lines, which
        // gives the layout two baselines to measure.
        String temp = this.getText().toString();
        int selStart = this.getSelectionStart();
        this.setText("\n\n");
        // Without a layout nothing is passed on, so if the spacing still reads -1 the next
        // onLayout tries again.
        if(this.getLayout() != null){
        	int line0 = getLayout().getLineBaseline(0) + getPaddingTop();
        	int line1 = getLayout().getLineBaseline(1) + getPaddingTop();
        	// Line spacing is the gap between the two baselines; for example, baselines at 30 and
        	// 72 give 42.
        	int offset = line1 - line0;
        	
        	if(callback instanceof EmoticonTable){
            	((EmoticonTable)callback).setLineSpacing((float)offset);
            }
            
            Paint.FontMetrics fm = this.getPaint().getFontMetrics(); 
            // The offset is top padding plus the rounded-up font height plus 3.5 dp; for example,
            // ascent -20.5 and descent 5.2 give 26, plus 7 at density 2, so 33 past the padding.
            float height = (float)Math.ceil(fm.descent-fm.ascent);
            height += AppState.density * 3.5f;
            float middleLine = getPaddingTop() + height;
            if(callback instanceof EmoticonTable){
            	((EmoticonTable)callback).setLineOffset(middleLine);
            }
            gv.invalidate();
        }
        this.setText(temp);
        this.setSelection(selStart);
    }

    public boolean isToPaste() {
        return toPaste;
    }

    public boolean isToStartSel() {
        return toStartSel;
    }

    public void onClick(View v) {
        if(callback instanceof EmoticonTable){
        	((EmoticonTable)callback).showKeyboard();
        }
    }
    
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (callback instanceof EmoticonTable) {
            if(((EmoticonTable)callback).getLineSpacing() == -1) {
                adjustLinePadding();
            }
        }
    }

    @Override
    public boolean onPrivateIMECommand(String action, Bundle data) {
        // The ime_on and ime_off commands cast the callback directly, so they require it to be an
        // EmoticonTable.
        if(action.equals("ime_on"))
        {
        	((EmoticonTable)callback).setImeHidden(false);
        }
        else if(action.equals("ime_off"))
        {
        	((EmoticonTable)callback).setImeHidden(true);
        }
        else if(action.equals(String.valueOf(1)) || action.equals(String.valueOf(0))){
        	// Command "1" turns night mode on and "0" turns it off, applied only when the graffiti
        	// view's context is an ImeMultiMediaActivity; every command still reaches the
        	// superclass.
        	boolean isNight = false;
        	if(action.equals(String.valueOf(1))){
        		isNight = true;
        	}
        	if(gv.getContext() instanceof ImeMultiMediaActivity){
        		((ImeMultiMediaActivity)gv.getContext()).setNightMode(isNight);
        	}
        }
        return super.onPrivateIMECommand(action, data);
    }
    
    @Override
    protected final void onSelectionChanged(int selStart, int selEnd) {
    	
        if (selStart > selEnd) {
            selStart = selEnd;
        } else if (selStart >= selEnd) {
            selStart = selEnd = 0;
        }
        // Only non-empty selections are widened. The callback caused by this method's own
        // setSelection is skipped, because selectionAdjusting is raised before that call and
        // lowered on the following pass.
        if (selStart!= selEnd&&!selectionAdjusting) {
            String selectedStr = this.getText().subSequence(selStart, selEnd).toString();
            boolean intrp = false;
            // Widen the selection so it never cuts an emoticon in half
            for (Object entry : EmoticonTable.bitmapCache.entrySet()) {
                String key = (String) ((Map.Entry) entry).getKey();
                char startChar = key.charAt(0);
                // First check: the selection starts with the key's first letter and cuts the key
                // short on the right. For example, a 4-character key at selStart 10 with selEnd 12
                // moves selEnd to 14 when text 10 to 14 equals the key.
                if (selectedStr.charAt(0) == startChar) {
                    if (selStart + key.length()> this.getText().length() || selStart + key.length()<= selEnd) {
                        continue;
                    }
                    String strs = this.getText().subSequence(selStart, selStart + key.length()).toString();
                    String str = key;

                    if (strs.equals(str)) {
                        selEnd = selStart + key.length();
                        intrp = true;
                        break;
                    }

                }

                // Second check: the key's last letter appears in the selection and the key would
                // begin left of selStart. For example, key length 4, selStart 10 and a match at
                // index 1 give start 8, and text 8 to 12 equal to the key moves selStart to 8.
                int index = selectedStr.indexOf(key.charAt(key.length() - 1));
                if (index == -1) {
                    continue;
                }
                int start = selStart + index - key.length() + 1;
                if (start < 0 || start >= selStart) {
                    continue;
                }
                int end = selStart + index + 1;
                if (end > this.getEditableText().length()) {
                    end = this.getEditableText().length();
                }
                String strs = this.getEditableText().subSequence(start,end).toString();
                String str = key;

                if (strs.equals(str)) {
                    selStart = start;
                    intrp = true;
                    break;
                }

            }
            // At most one key, on one side, is fixed per pass; the new selection fires this method
            // again, and the flag skips that call.
            if (intrp) {
            	selectionAdjusting=true;
                Selection.setSelection(this.getEditableText(), selStart, selEnd);
            }
        }else{
        	selectionAdjusting = false;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    public final boolean onTextContextMenuItem(int id) {
        // The superclass handles the action first; the flags only record which action was chosen.
        boolean flag = super.onTextContextMenuItem(id);

        if (android.R.id.paste == id) {
            toPaste = true;
        } else if (android.R.id.selectAll == id
                || android.R.id.startSelectingText == id) {
            if (id == android.R.id.startSelectingText) {
                toStartSel = true;
            }

            ((EmoticonTable)callback).showKeyboard();
        }
        return flag;
    }

    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super leaves the touch unconsumed.
        if (callback != null && !callback.isTouchable()) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    public void setToPaste(boolean toPaste) {
        this.toPaste = toPaste;
    }

    public void setToStartSel(boolean toStartSel) {
        this.toStartSel = toStartSel;
    }

    /**
     * Calls the superclass directly, so no flag is set and the keyboard is not shown.
     */
    public final void showSlcSelect(){
        super.onTextContextMenuItem(android.R.id.startSelectingText);
    }
    

}
