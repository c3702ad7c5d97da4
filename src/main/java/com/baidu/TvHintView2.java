/*
 * Plays a looping hint animation on a popup overlay as a state machine of bitmap cross-fades,
 * redrawn every 40 ms. setup decodes the bitmaps once into static fields. onShown scales offsets,
 * sizes and positions from the screen and keyboard size, clears the alphas and computes per-frame
 * alpha steps. onDraw picks the current state from per-state millisecond counters, draws it,
 * advances that counter and the alphas, and schedules the next frame. When every state has run,
 * reset restarts the cycle at state 2; state1Frames is never cleared in this class, so the first
 * fade-in only runs once.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.baidu.input.ime.PopupController;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.R;

public class TvHintView2 extends PopupOverlay implements Runnable {
	protected static Bitmap backspaceBitmap = null;
	protected static Bitmap backspaceControllerBitmap = null;
	protected static Bitmap menuBitmap = null;
	protected static Bitmap menuControllerBitmap = null;
	
	protected static Bitmap deleteStartBitmap = null;
	protected static Bitmap deletingFirstBitmap = null;
	protected static Bitmap deletedFirstBitmap = null;
	protected static Bitmap deletingSecondBitmap = null;
	protected static Bitmap deletedSecondBitmap = null;
	
	protected static Bitmap controllerBitmap = null;
	protected static Bitmap menuStartBitmap = null;
	protected static Bitmap menuFocusBitmap = null;
	
	protected Paint paint;
	
	/**
	 * Running opacities from 0 to 255. Cross-fades draw one bitmap at an alpha and the other in
	 * the same frame at 255 minus it, clamped at 0.
	 */
	protected float alphaA;
	protected float alphaB;
	
	/**
	 * lastTime is set when the overlay is shown, and touchTime at each touch down; onTouchDown
	 * compares the two.
	 */
	protected long touchTime;
	protected long lastTime;
	
	/**
	 * Given in 1280x720 design pixels; onShown replaces each with its scaled screen value.
	 */
	public short bottomOffset = 20;
	public short rightOffset = 50;
	public short menuOffset = 0;
	public short menuGap = 4;
	public short menuGapB = 4;
	public short focusOffset = 100;
	
	protected float scaleHeight = 1;
	protected float scaleWidth = 1;
	protected float baseX = 0;
	protected float baseY = 0;
	protected float posAX = 0;
	protected float posAY = 0;
	protected float posCX = 0;
	protected float posCY = 0;
	protected float posEX = 0;
	protected float posEY = 0;
	
	/**
	 * Alpha change per 40 ms frame, computed by computeStep in onShown.
	 */
	protected float fadeInStep = 0;
	protected float fadeInStepSlow = 0;
	protected float fadeOutStep = 0;
	protected float flashStep = 0;
	
	protected byte state = 0;
	
	/**
	 * Milliseconds spent in each animation state, each advanced by 40 per frame drawn in it.
	 * onDraw enters the first state, in its check order, whose counter is still within its limit.
	 */
	protected int state1Frames = 0;
	protected int state2Frames = 0;
	protected int state3Frames = 0;
	
	protected int state7Frames = 0;
	protected int state4Frames = 0;
	protected int state8Frames = 0;
	
	protected int state5Frames = 0;
	protected int state6Frames = 0;
	
	protected int state16Frames = 0;
	protected int state18Frames = 0;
	protected int state20Frames = 0;
	protected int state17Frames = 0;
	protected int state19Frames = 0;
	
	protected int state10Frames = 0;	
	protected int state11Frames = 0;
	protected int state12Frames = 0;
	protected int state13Frames = 0;
	protected int state14Frames = 0;
	protected int state15Frames = 0;
	
	/**
	 * rectB holds the controller bitmaps, rectA the backspace or menu bitmap, and rectE the delete
	 * or menu-state bitmaps. They are created in onShown, set only during states 1, 2 and 5, and
	 * reused by the other states.
	 */
	protected RectF rectA = null;
	protected RectF rectB = null;
	protected RectF rectE = null;
	
	/**
	 * The state chosen by the last onDraw call, starting at 1.
	 */
	protected byte stateId = 1;
	
	/**
	 * Drawn pixel sizes computed in onShown: B for the controller bitmaps, A for backspace, C for
	 * menu, and E for the delete and menu-state bitmaps.
	 */
	private int heightB = 0;
	private int widthB = 0;
	
	private int heightA = 0;
	private int widthA = 0;
	
	private int heightC = 0;
	private int widthC = 0;
	
	private int heightE = 0;
	private int widthE = 0;

	public TvHintView2(KeymapPopupView parent) {
		super(parent);
	}

	@Override
	protected void prepareLayout() {
	}

	@Override
	public void run() {
		// Dismisses the shared keymap popup; runs when this object is posted to the popup view.
		AppState.keymapPopup.dismiss();
	}

	@Override
	protected void setup() {
		// The raw resource is opened only to fill val with the backspace drawable's density, which
		// is the fallback target density.
		TypedValue val = new TypedValue();
		imeService.getResources().openRawResource(R.drawable.tvhint_backspace, val);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		int density = val.density;
		// Screens at least 900 high decode at 480 dpi and screens at least 600 high at 320;
		// smaller screens keep the resource density. The same options decode every bitmap, so they
		// keep the same relative scale.
		if (AppState.screenHeight >= 900) {
			density = 480;
		} else if (AppState.screenHeight >= 600) {
			density = 320;
		}
		opts.inTargetDensity = density;
		
		// The bitmaps are static, so they are shared by all instances and decoded only while null.
		// Repeated setup calls reuse them until onHidden clears them.
		if (backspaceBitmap == null) {
			backspaceBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_backspace, opts);
		}
		
		if (backspaceControllerBitmap == null) {
			backspaceControllerBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_backspace_controller, opts);
		}
		
		if (menuBitmap == null) {
			menuBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_menu, opts);
		}
		
		if (menuControllerBitmap == null) {
			menuControllerBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_menu_controller, opts);
		}
		
		if (deleteStartBitmap == null) {
			deleteStartBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_delete_start, opts);
		}
		
		if (deletingFirstBitmap == null) {
			deletingFirstBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_deleting_1st, opts);
		}
		
		if (deletedFirstBitmap == null) {
			deletedFirstBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_deleted_1st, opts);
		}
		
		if (deletingSecondBitmap == null) {
			deletingSecondBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_deleting_2nd, opts);
		}
		
		if (deletedSecondBitmap == null) {
			deletedSecondBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_deleted_2nd, opts);
		}
		
		if (controllerBitmap == null) {
			controllerBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_controller, opts);
		}
		
		if (menuStartBitmap == null) {
			menuStartBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_menu_start, opts);
		}
		
		if (menuFocusBitmap == null) {
			menuFocusBitmap = BitmapFactory.decodeResource(imeService.
					getResources(), R.drawable.tvhint_menu_focus, opts);
		}
		
		paint = new Paint();
	}

	@Override
	protected void onShown() {
		// Starts the one-second window in which onTouchDown ignores touches.
		this.lastTime = System.currentTimeMillis();
		// layout is designed for a 1280x720 screen
		this.scaleWidth = (float)AppState.screenWidth / 1280;
		this.scaleHeight = (float)AppState.screenHeight / 720;
		
		float scaleX = this.scaleWidth * AppState.scale;
		float scaleY = this.scaleHeight * AppState.scale;
		
		// These fields are overwritten with their scaled values, so each call scales whatever
		// value the field holds at that moment. Example: a 1920x1080 screen with AppState.scale 1
		// gives scaleY 1.5, and bottomOffset 20 becomes 30.
		this.bottomOffset = (short)(scaleY * bottomOffset);
		this.rightOffset = (short)(scaleX * rightOffset);
		this.menuOffset = (short)(scaleY * menuOffset);
		this.menuGap = (short)(scaleY * menuGap);
		this.menuGapB = (short)(scaleY * menuGapB);
		this.focusOffset = (short)(scaleY * focusOffset);
		
		// Every size is derived from the backspace controller bitmap. Its height is fitted to the
		// keyboard height minus bottomOffset, and its width keeps the bitmap's aspect ratio. Example:
		// a 200x100 bitmap with heightB 150 gives widthB 300.
		float ratio = (float)backspaceControllerBitmap.getWidth() / (float)backspaceControllerBitmap.getHeight();
		
		// The controller height fills the keyboard height less bottomOffset, truncated to short
		// like the width.
		this.heightB = (short)(AppState.keyboardHeight - this.bottomOffset);
		this.widthB = (short)(ratio * this.heightB);
		
		// The ratio of drawn size to decoded size. Every other bitmap is scaled by the same
		// factors so it keeps its proportion to the controller. Example: heightB 150 over a
		// 100-high bitmap gives 1.5, so a 40-high backspace bitmap is drawn 60 high.
		float scaleHeight = (float)this.heightB / (float)backspaceControllerBitmap.getHeight();
		float scaleWidth = (float)this.widthB / (float)backspaceControllerBitmap.getWidth();
		
		this.heightA = (short)(backspaceBitmap.getHeight() * scaleHeight);
		this.widthA = (short)(backspaceBitmap.getWidth() * scaleWidth);
		
		this.heightC = (short)(menuBitmap.getHeight() * scaleHeight);
		this.widthC = (short)(menuBitmap.getWidth() * scaleWidth);
		
		this.heightE = (short)(deleteStartBitmap.getHeight() * scaleHeight);
		this.widthE = (short)(deleteStartBitmap.getWidth() * scaleWidth);
		
		// The controller sits rightOffset in from the right screen edge and menuOffset above the
		// bottom.
		this.baseX = AppState.screenWidth - this.rightOffset - this.widthB;
		this.baseY = AppState.screenHeight - (this.heightB + this.menuOffset);
		
		// Each hint is centred horizontally on the controller by shifting it left by half the
		// width difference. Example: widthB 300 and widthA 200 give posAX = baseX + 50.
		// Vertically, A and C sit menuGap and menuGapB above the screen bottom, and E sits
		// focusOffset above it.
		this.posAX = this.baseX - ((this.widthA - this.widthB) >> 1);
		this.posAY = AppState.screenHeight - (this.heightA + this.menuGap);
		
		this.posCX = this.baseX - ((this.widthC - this.widthB) >> 1);
		this.posCY = AppState.screenHeight - (this.heightC + this.menuGapB);

		this.posEX = this.baseX - ((this.widthE - this.widthB) >> 1);
		this.posEY = AppState.screenHeight - (this.heightE + this.focusOffset);
		
		// Both layers start transparent, so state 1 fades the controller in from 0.
		this.alphaA = this.alphaB = 0f;
	    
		// Example: 500 ms is 12.5 frames, so fadeInStep and fadeOutStep are 20.4 per frame. 1500
		// ms gives 6.8 and 300 ms gives 34.
		this.fadeInStep = computeStep(0, 255, 500);
		this.fadeInStepSlow = computeStep(0, 255, 1500);
		this.fadeOutStep = computeStep(0, 255, 500);
		this.flashStep = computeStep(0, 255, 300);
		this.rectA = new RectF();
		this.rectB = new RectF();
		this.rectE = new RectF();
	}

	@Override
	protected void onHidden() {
		// Clearing these static references makes the next setup call decode these bitmaps again.
		backspaceBitmap = null;
		backspaceControllerBitmap = null;
		menuBitmap = null;
		menuControllerBitmap = null;
		
		deleteStartBitmap = null;
		deletingFirstBitmap = null;
		deletedFirstBitmap = null;
		deletingSecondBitmap = null;
		deletedSecondBitmap = null;
		
		controllerBitmap = null;
		
		this.rectA = null;
		this.rectB = null;
		this.rectE = null;
		
		PopupController.suppressed = false;
	}

	@Override
	protected int measureHeight(int dh) {
		return 0;
	}
	
	// alpha change per 40 ms frame to go from src to dst within the given time
	protected float computeStep(int src, int dst, int time) {
		// The 40 ms matches the delay onDraw passes to postInvalidateDelayed when it schedules the
		// next frame.
		return ((float) dst - src) / ((float) time / 40.0f);
	}

	@Override
	protected void onTouchDown(int x, int y) {
		// Touches in the first second after onShown leave the overlay up; any later touch
		// dismisses the popup.
		this.touchTime = System.currentTimeMillis();
		if (this.touchTime - this.lastTime > 1000) {
			AppState.keymapPopup.dismiss();
		}
	}

	@Override
	protected void onTouchMove(int x, int y) {
	}

	@Override
	protected void onTouchUp(int x, int y) {
	}
	
	protected void drawBitmap(Canvas canvas, RectF frame, Bitmap bitmap, float alpha) {
		// A null bitmap draws nothing. The float frame and the alpha are truncated to int.
		if (bitmap != null) {
			Drawable dr = new BitmapDrawable(bitmap);
			dr.setBounds((int)frame.left, (int)frame.top, (int)frame.right, (int)frame.bottom);
			dr.setAlpha((int)alpha);
			dr.draw(canvas);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// each animation state lasts a fixed time, counted in 40 ms frames
		if (this.state1Frames <= 500) {
			// State 1 draws while its counter is 0, 40, ... 480, thirteen frames, and stops once
			// the counter reaches 520.
			stateId = 1;
		} else if (this.state2Frames <= 1500) {
			stateId = 2;
		} else if (this.state3Frames <= 300) {
			stateId = 3;
		} else if (this.state10Frames <= 500) {
			// After the first three states the order is 10, 15, 11, 13, 12, 14, 4, 5, 6, 16, 17,
			// 18, 19, 20, 8, not numeric, so reordering these checks changes the animation
			// sequence.
			stateId = 10;
		} else if (this.state15Frames <= 1000) {
			stateId = 15;
		} else if (this.state11Frames <= 300) {
			stateId = 11;
		} else if (this.state13Frames <= 1000) {
			stateId = 13;
		} else if (this.state12Frames <= 300) {
			stateId = 12;
		} else if (this.state14Frames <= 1000) {
			stateId = 14;
		} else if (this.state4Frames <= 1500) {
			stateId = 4;
		} else if (this.state5Frames <= 1500) {
			stateId = 5;
		} else if (this.state6Frames <= 300) {
			stateId = 6;
		} else if (this.state16Frames <= 500) {
			stateId = 16;
		} else if (this.state17Frames <= 1000) {
			stateId = 17;
		} else if (this.state18Frames <= 300) {
			stateId = 18;
		} else if (this.state19Frames <= 300) {
			stateId = 19;
		} else if (this.state20Frames <= 1000) {
			stateId = 20;
		} else if (this.state8Frames <= 1500) {
			stateId = 8;
		} else {
			// All counters except state1Frames are cleared, so this same frame already draws state
			// 2 and the new cycle skips the first fade-in.
			this.reset();
	    	this.stateId = 2;
		}
		
		switch (stateId) {
		case 1: 
			// rectB is set only here, so every later state and cycle draws the controllers in this
			// frame.
			this.rectB.set(this.baseX, this.baseY, this.baseX + this.widthB, this.baseY + this.heightB);
			this.drawBitmap(canvas, this.rectB, backspaceControllerBitmap, this.alphaA);
			this.state1Frames += 40;
			this.alphaA += this.fadeInStep;
			this.alphaA = (this.alphaA > 255f) ? 255f : this.alphaA;
			break;
		case 2: 
			// rectA and rectE are placed here. State 5 moves rectA to the menu position, and each
			// new cycle that starts here moves it back.
			this.rectA.set(this.posAX, this.posAY, this.posAX + this.widthA, this.posAY + this.heightA);
			this.rectE.set(this.posEX, this.posEY, this.posEX + this.widthE, this.posEY + this.heightE);
			this.drawBitmap(canvas, this.rectB, backspaceControllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectA, backspaceBitmap, this.alphaB);
			this.drawBitmap(canvas, this.rectE, deleteStartBitmap, this.alphaB);
			this.state2Frames += 40;
			this.alphaB += this.fadeInStepSlow;
			this.alphaB = (this.alphaB > 255f) ? 255f : this.alphaB;
			break;
		case 3: 
			this.drawBitmap(canvas, this.rectB, backspaceControllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectA, backspaceBitmap, this.alphaB);
			this.drawBitmap(canvas, this.rectE, deleteStartBitmap, this.alphaB);
			this.state3Frames += 40;
			break;
		case 4: 
			// Both alphas are first lowered to the smaller of the two so they fade out together.
			// controllerBitmap fades out while menuControllerBitmap comes in at 255 minus alphaA.
			this.alphaB = (this.alphaB < alphaA) ? this.alphaB : alphaA;
			alphaA = this.alphaB;
			this.drawBitmap(canvas, this.rectB, controllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectB, menuControllerBitmap, 255f - this.alphaA < 0f ? 0f : 255f - this.alphaA);
			this.drawBitmap(canvas, this.rectE, deletedSecondBitmap, this.alphaB);
			this.drawBitmap(canvas, this.rectA, backspaceBitmap, this.alphaB);
			this.state4Frames += 40;
			this.alphaB -= this.fadeOutStep;
			this.alphaA -= this.fadeOutStep;
			this.alphaB = this.alphaB < 0f ? 0f : this.alphaB;
			this.alphaA = this.alphaA < 0f ? 0f : this.alphaA;
			break;
		case 5: 
			this.rectA.set(this.posCX, this.posCY, this.posCX + this.widthC, this.posCY + this.heightC);
			// The first frame of state 5 makes the menu controller fully opaque. alphaB then fades
			// the menu hints in slowly from whatever state 4 left.
			if (this.state5Frames == 0) {
				this.alphaA = 255f;
			}
			this.drawBitmap(canvas, this.rectB, menuControllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectA, menuBitmap, this.alphaB);
			this.drawBitmap(canvas, this.rectE, menuStartBitmap, this.alphaB);
			this.state5Frames += 40;
			this.alphaB += this.fadeInStepSlow;
			this.alphaB = (this.alphaB > 255f) ? 255f : this.alphaB;
			break;
		case 6: 
			this.drawBitmap(canvas, this.rectB, menuControllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectA, menuBitmap, this.alphaB);
			this.drawBitmap(canvas, this.rectE, menuStartBitmap, this.alphaB);
			this.state6Frames += 40;
			break;
		case 7:
			this.alphaB = (this.alphaB < alphaA) ? this.alphaB : alphaA;
			this.alphaA = this.alphaB;
			this.drawBitmap(canvas, this.rectB, menuControllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectA, menuBitmap, this.alphaB);
			this.drawBitmap(canvas, this.rectE, menuFocusBitmap, this.alphaB);
			this.state7Frames += 40;
			this.alphaB -= this.fadeOutStep;
			this.alphaA -= this.fadeOutStep;
			this.alphaB = this.alphaB < 0f ? 0f : this.alphaB;
			this.alphaA = this.alphaA < 0f ? 0f : this.alphaA;
			break;
		case 8: 
			// controllerBitmap fades out as backspaceControllerBitmap returns at 255 minus alphaA,
			// and the menu hints fade out with alphaB.
			this.drawBitmap(canvas, this.rectB, controllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectB, backspaceControllerBitmap, 255f - this.alphaA < 0f ? 0f : 255f - this.alphaA);
			this.drawBitmap(canvas, this.rectA, menuBitmap, this.alphaB);
			this.drawBitmap(canvas, this.rectE, menuFocusBitmap, this.alphaB);
			this.state8Frames += 40;
			this.alphaB -= this.fadeOutStep;
			this.alphaA -= this.fadeOutStep;
			this.alphaB = this.alphaB < 0f ? 0f : this.alphaB;
			this.alphaA = this.alphaA < 0f ? 0f : this.alphaA;
			break;
		case 9:
			this.popupView.post(this);
			return;
		case 10:
			// As alphaA falls, backspaceControllerBitmap fades out and controllerBitmap fades in,
			// while the backspace and delete-start hints stay fully opaque.
			this.drawBitmap(canvas, this.rectB, controllerBitmap, 255f - this.alphaA < 0f ? 0f : 255f - this.alphaA);
			this.drawBitmap(canvas, this.rectB, backspaceControllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectA, backspaceBitmap, 255f);
			this.drawBitmap(canvas, this.rectE, deleteStartBitmap, 255f);
			this.state10Frames += 40;
			this.alphaB -= this.fadeOutStep;
			this.alphaA -= this.fadeOutStep;
			this.alphaB = this.alphaB < 0f ? 0f : this.alphaB;
			this.alphaA = this.alphaA < 0f ? 0f : this.alphaA;
			break;
		case 11:
			// Both alphas are forced to 255 at the start of every state-11 frame, so
			// deletingFirstBitmap shows fully and deleteStartBitmap, drawn at 255 minus it, not at
			// all.
			this.alphaA = this.alphaB = 255f;
			this.drawBitmap(canvas, this.rectB, backspaceControllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectB, controllerBitmap, 255f - this.alphaA < 0f ? 0f : 255f - this.alphaA);
			this.drawBitmap(canvas, this.rectA, backspaceBitmap, 255f);
			this.drawBitmap(canvas, this.rectE, deletingFirstBitmap, this.alphaB);
			this.drawBitmap(canvas, this.rectE, deleteStartBitmap, 255f - this.alphaB < 0f ? 0f : 255f - this.alphaB);
			
			this.state11Frames += 40;
			this.alphaB += this.flashStep;
			this.alphaA += this.flashStep;
			this.alphaB = this.alphaB > 255f ? 255f : this.alphaB;
			this.alphaA = this.alphaA > 255f ? 255f : this.alphaA;
			break;
		case 12:
			// States 11 and 13 leave both alphas at 255, and the clamped increments keep them
			// there. deletingSecondBitmap therefore shows fully over deletedFirstBitmap.
			this.drawBitmap(canvas, this.rectB, backspaceControllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectB, controllerBitmap, 255f - this.alphaA < 0f ? 0f : 255f - this.alphaA);
			this.drawBitmap(canvas, this.rectA, backspaceBitmap, 255f);
			this.drawBitmap(canvas, this.rectE, deletingSecondBitmap, this.alphaB);
			this.drawBitmap(canvas, this.rectE, deletedFirstBitmap, 255f - this.alphaB < 0f ? 0f : 255f - this.alphaB);
			
			this.state12Frames += 40;
			this.alphaB += this.flashStep;
			this.alphaA += this.flashStep;
			this.alphaB = this.alphaB > 255f ? 255f : this.alphaB;
			this.alphaA = this.alphaA > 255f ? 255f : this.alphaA;
			break;
		case 13: 
			// States 13, 14 and 15 are static full-opacity frames that differ only in the bitmap
			// drawn in rectE.
			this.drawBitmap(canvas, this.rectB, controllerBitmap, 255f);
			this.drawBitmap(canvas, this.rectE, deletedFirstBitmap, 255f);
			this.drawBitmap(canvas, this.rectA, backspaceBitmap, 255f);
			this.state13Frames += 40;
			break;
		case 14: 
			this.drawBitmap(canvas, this.rectB, controllerBitmap, 255f);
			this.drawBitmap(canvas, this.rectE, deletedSecondBitmap, 255f);
			this.drawBitmap(canvas, this.rectA, backspaceBitmap, 255f);
			this.state14Frames += 40;
			break;
		case 15:
			this.drawBitmap(canvas, this.rectB, controllerBitmap, 255f);
			this.drawBitmap(canvas, this.rectE, deleteStartBitmap, 255f);
			this.drawBitmap(canvas, this.rectA, backspaceBitmap, 255f);
			this.state15Frames += 40;
			break;
		case 16:
			// Only alphaA fades here, so the menu controller gives way to controllerBitmap while
			// the menu hints stay opaque.
			this.drawBitmap(canvas, this.rectB, menuControllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectB, controllerBitmap, 255f - this.alphaA < 0f ? 0f : 255f - this.alphaA);
			this.drawBitmap(canvas, this.rectA, menuBitmap, 255f);
			this.drawBitmap(canvas, this.rectE, menuStartBitmap, 255f);
			this.state16Frames += 40;
			this.alphaA -= this.fadeOutStep;
			this.alphaA = this.alphaA < 0f ? 0f : this.alphaA;
			break;
		case 17:
			this.drawBitmap(canvas, this.rectB, controllerBitmap, 255f);
			this.drawBitmap(canvas, this.rectA, menuBitmap, 255f);
			this.drawBitmap(canvas, this.rectE, menuStartBitmap, 255f);
			this.state17Frames += 40;
			break;
		case 18:
			// alphaA rises by flashStep, bringing the menu controller back over controllerBitmap.
			// rectE cross-fades menuStartBitmap at alphaB against menuFocusBitmap.
			this.drawBitmap(canvas, this.rectB, menuControllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectB, controllerBitmap, 255f - this.alphaA < 0f ? 0f : 255f - this.alphaA);
			this.drawBitmap(canvas, this.rectA, menuBitmap, 255f);
			this.drawBitmap(canvas, this.rectE, menuStartBitmap, this.alphaB);
			this.drawBitmap(canvas, this.rectE, menuFocusBitmap, 255f - this.alphaB < 0f ? 0f : 255f - this.alphaB);
			
			this.alphaB += this.flashStep;
			this.alphaA += this.flashStep;
			this.alphaB = this.alphaB > 255f ? 255f : this.alphaB;
			this.alphaA = this.alphaA > 255f ? 255f : this.alphaA;
			this.state18Frames += 40;
			break;
		case 19:
			this.drawBitmap(canvas, this.rectB, menuControllerBitmap, this.alphaA);
			this.drawBitmap(canvas, this.rectB, controllerBitmap, 255f - this.alphaA < 0f ? 0f : 255f - this.alphaA);
			this.drawBitmap(canvas, this.rectA, menuBitmap, 255f);
			this.drawBitmap(canvas, this.rectE, menuFocusBitmap, 255f);
			// The menu controller fades out again at flash speed while menuFocusBitmap stays fully
			// shown.
			this.alphaA -= this.flashStep;
			this.alphaA = this.alphaA < 0f ? 0f : this.alphaA;
			this.state19Frames += 40;
			break;
		case 20:
			this.drawBitmap(canvas, this.rectB, controllerBitmap, 255f);
			this.drawBitmap(canvas, this.rectA, menuBitmap, 255f);
			this.drawBitmap(canvas, this.rectE, menuFocusBitmap, 255f);
			this.state20Frames += 40;
			// Both alphas are left at 255, which is where state 8 starts its fade-out.
			this.alphaA = this.alphaB = 255f;
			break;
		}
		// Every state except 9, which returns early, requests the next frame. This 40 ms delay is
		// the frame length that all the counters and steps assume.
		this.popupView.postInvalidateDelayed(40);
	}
	
	private final void reset(){
		this.state2Frames = 0;
		this.state3Frames = 0;
		
		this.state7Frames = 0;
		this.state4Frames = 0;
		this.state8Frames = 0;
		
		this.state5Frames = 0;
		this.state6Frames = 0;
		
		this.state10Frames = 0;
		this.state11Frames = 0;
		this.state12Frames = 0;
		this.state13Frames = 0;
		this.state14Frames = 0;
		this.state15Frames = 0;
		
		this.state16Frames = 0;
		this.state18Frames = 0;
		this.state20Frames = 0;
		this.state17Frames = 0;
		this.state19Frames = 0;
		
		// State 8 ends with alphaA at 0, so inverting it starts the new cycle at 255 and state 2
		// draws the backspace controller fully opaque.
		this.alphaA = 255f - this.alphaA;
	}
	
	public void setState(byte state) {
		// A state of 0 also marks the overlay hidden; other values are only stored.
		this.state = state;
		if (this.state == 0) {
			this.hidden = true;
		}
	}
}
