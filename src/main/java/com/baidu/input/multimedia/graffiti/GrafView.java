/*
 * A drawing surface that passes most of its work to one active GraffitiBase mode. Drawing, touch,
 * keys, configuration changes, upload callbacks and completion calls are forwarded to currentMode,
 * which setStartType or the tab switches choose. The many public bitmaps, canvases, paints, rects
 * and flags form a shared workspace that the modes read and write through this view. The view
 * itself handles several tasks: resetting after a keyboard resize, checking the screen direction
 * and asking to confirm a change, handling the upload result that may open a share chooser, and
 * the camera, gallery or clear choice. onDestory must come last, because it nulls the modes that
 * onDraw, onKeyDown and the other forwarding methods dereference.
 */
package com.baidu.input.multimedia.graffiti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.NetworkTask;
import com.baidu.TaskHost2;
import com.baidu.input.multimedia.ShareCallback;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

import java.io.File;

/**
 * Implements TaskHost2 and ShareCallback so that network and share results reach it, and
 * DialogInterface.OnClickListener for the image source dialog, whose choices 0, 1 and 2 onClick
 * handles.
 */
public class GrafView extends View implements TaskHost2,
	ShareCallback, DialogInterface.OnClickListener {
	public TextView titleView;
	
	/**
	 * Eight opaque ARGB palette colours; index 0 is black and index 7 is white.
	 */
	public final int[] colors = new int[] { 0xff000000,0xffbf6ffd,0xff35acfc,
		0xff59ee17,0xfffdf912,0xffffaf47,0xffff3548,0xffffffff};
	static byte viewType;
	static byte editType;
	static int lineColor = 0xff414348;
	/**
	 * Uses the same RGB as lineColor with alpha 0x7d, so it is roughly half opaque.
	 */
	static int lineShadowColor = 0x7d414348;
	public Path drawPath;
	public BitmapFitter bitmapFitter;
	public Paint textPaint;
	public int viewWidth;
	/**
	 * toUI compares this with R.id.bt_share to decide whether an upload result leads to sharing.
	 */
	public int clickedButtonId;
	public int pageIndex;
	public int viewHeight;
	public Rect regionRect;
	public Rect boundsRect;
	public Rect selectionRect;
	public int touchX;
	public int updateCount = 0;
	public int touchY;//当前touch点的y值

	public Canvas brushCanvas;
	public Bitmap brushBitmap;
	public Canvas layerCanvas;
	public Bitmap layerBitmap;
	public Bitmap cropBitmap;
	public Canvas cropCanvas;
	public Rect cropRect;
	public Bitmap resultBitmap;
	public Canvas resultCanvas;
	public int scrollY;
	public boolean orientationPending = false;
	public int orientation;
	public int screenDirection;
	public float pointX;
	public float pointY;

	public String imagePath;
	public String systemPath;

	public String userSharePath;
	public String systemSharePath;
	public String saveDir;

	public Paint backgroundPaint;

	public int layerIndex;
	public Paint curvePaint;
	public boolean checkKeyboard = true;

	public Paint rectPaint;
	public byte fromSource;

	public int undoBase;

	public int undoCount;

	public boolean zoomed;
	public int zoomLevel;
	public Rect zoomRect;
	public Bitmap zoomBitmap;
	public boolean zoomEnabled;
	public int pointIndex;

	public int segmentCount;
	public int[] pointsX;
	public int[] pointsY;
	public String[] labels;

	public Rect[] itemRects;
	public Rect[] iconRects;

	/**
	 * currentMode receives all forwarded calls. mode1 keeps the painter and mode2 the emoticon
	 * table, so tab switches reuse the same instances.
	 */
	private GraffitiBase currentMode;
	private GraffitiBase mode1;
	private GraffitiBase mode2;

	public Bitmap foregroundBitmap;
	public boolean foregroundShown;

	public boolean imageLoaded = false;

	public Rect[] polygonRects;

	public boolean fitTop = false;
	public int fitWidth;
	public int fitHeight;
	public boolean drawing;
	public boolean dirty;
	public boolean initialized = false;

	public boolean touchEnabled = false;

	public TabView arrowTab;
	public Bitmap rotateBitmap;
	public Matrix rotateMatrix;
	public boolean backgroundMode = false;

	public Rect moveRect;
	public int emoticonIndex = 0;
	/**
	 * The shared dirty flag, saved for the painter and for the emoticon mode by the tab switches
	 * and handed back when each mode is entered again.
	 */
	private boolean painterFinished = false;
	private boolean emoticonFinished = false;
	public int touchStartX = -1;
	public int touchStartY = -1;
	public boolean previewing = false;
	public boolean modeFinished;

	/**
	 * -1 means none. When checkDirection finds it set, it redraws the toolbar and resets it to -1.
	 */
	public int pendingPicIndex;
	public int selectedIndex;
	public int toolIndex;
	public boolean rotating = false;

	public Bitmap previewBitmap;
	public Canvas previewCanvas;
	public Bitmap undoBitmap;
	public Canvas undoCanvas;

	public boolean startedOnce = false;
	public View rootView;

	static int uploadErrorCode;
	static byte uploadResultType;
	static byte menuState;

	public boolean refreshPending = false;
	public boolean reloadPending = false;
	/**
	 * -1 until onDraw measures it; resetState sets it back to -1.
	 */
	public int bottomOffset = -1;
	public int selectedEmoticon = -1;
	public boolean emoticonMode = false;

	public Context mContext;
	public String startPath;
	
	public NetworkTask uploader;
	
	public Dialog rotateDialog;
	public Dialog clickDialog;
	public int dialogState = -1; //表示上传后选择图片类型对话框是否应该稍后再产生和显示 0:不稍后显示，1:稍后显示，-1:无对话框
	
	public GrafView(Context context) {
		super(context);
	}


	/**
	 * view is the inflated root layout. The title, arrow tab, bottom and top bars looked up here
	 * and in onSizeChanged and onDraw come from it.
	 */
	public GrafView(Context context, View view, byte startType,
			byte fromSource, String startPath) {
		super(context);
		rootView = view;
		
		arrowTab = (TabView) view.findViewById(R.id.arrView);
		if (arrowTab != null) arrowTab.setGrafView(this);

		this.fromSource = fromSource;
		this.startPath = startPath;
		// Stays false until onFinishPicPath or a successful upload in toUI sets it.
		this.picReady = false;	
		titleView = (TextView)view.findViewById(R.id.graf_title);

		view.setBackgroundColor(0xfff1f2f2);
		this.setStartType(startType);
	}

	/** 启动画图模式 */
	@Override
	public final void setStartType(byte b) {
		// Codes 6, 5 and 7 select the painter, drawer and dialog-host modes. Only the painter is
		// also kept as mode1, so clickTab1 returns to this same instance. init receives
		// painterFinished, which stays false until toTab2 records dirty.
		switch (b) {
	  
		case 6:
				this.currentMode = new GraffitiPainter(this.getContext(), this);
				mode1 = currentMode;
				break;
		case 5:
				this.currentMode = new GraffitiDrawer(this.getContext(), this);
				break;
		case 7:
				this.currentMode = new GraffitiDialogHost(this.getContext(), this);
				break;
		default:
				break;
		}
		currentMode.init(rootView, this.painterFinished);	
	}
	//屏幕方向改变时弹出的提示框
	protected final void showRotateDialog() {
		// The dialog is built once and then reused.
		if (this.rotateDialog == null)
			this.rotateDialog = createRotateDialog();
		// Not cancelable, so the user must choose confirm, handled by TransDirListener, or cancel,
		// handled by CancelDirListener.
		this.rotateDialog.setCancelable(false);
		this.rotateDialog.show();
	}
	private final AlertDialog createRotateDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(ImeMultiMediaActivity.stringTable[15]);
		builder.setTitle(R.string.app_name);
		builder.setPositiveButton(R.string.bt_confirm, new TransDirListener(this));
		builder.setNegativeButton(R.string.bt_cancel, new CancelDirListener(this));
		return builder.create();
	}
	

	@Override
	protected final void onSizeChanged(int cx, int cy, int pcx, int pcy) {
		super.onSizeChanged(cx, cy, pcx, pcy);
		// A reset is considered only while keyboard checking is on, the bottom bar is visible and
		// no rotation is in progress. It then runs when the previous height was non-zero and
		// either of two things holds: the visible frame's top equals the height lost, or the gap
		// below the frame no longer matches the bottomOffset measured in onDraw. Example: a change
		// from 800 to 500 with a frame top of 300 resets; the first sizing, with pcy 0, never
		// does.
		A: {
			LinearLayout bottom = (LinearLayout) rootView.findViewById(R.id.bottom);	
			
			if (!this.checkKeyboard
					|| (bottom).getVisibility() != View.VISIBLE
					|| this.rotating)
				break A;
			Rect rect = new Rect();
			this.getWindowVisibleDisplayFrame(rect);
			if ((rect.top != pcy - cy || pcy == 0)
					&& !(this.bottomOffset != -1
							&& this.bottomOffset != AppState.screenHeight
							- rect.bottom && pcy != 0)) {
				break A;
			}
			this.resetState();
		}
	}

	
	/**
	 * 状态复原
	 */
	private void resetState()
	{
		if (this.cropBitmap != null && !this.cropBitmap.isRecycled()) {
			this.cropBitmap.recycle();
			this.cropBitmap = null;
		}
		this.cropRect = null;
		// Clearing bottomOffset makes the next onDraw measure it again.
		bottomOffset = -1;
		this.currentMode.onPrepare();
		this.currentMode.layoutCanvas(false, false);
	}
	
	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The direction check waits for a layout pass after the flag is set. The flag is then
		// cleared so later layouts skip the check.
		if (this.orientationPending) {
			this.checkDirection();
			this.orientationPending = false;
		}
	}

	
	@Override
	protected final void onDraw(Canvas canvas) {
		Rect rect = new Rect();
		this.getWindowVisibleDisplayFrame(rect);
		// cy is the visible window height, which shrinks when the soft keyboard covers part of the
		// window.
		int cy = rect.bottom - rect.top;
		// Measured once, and only when both bars exist: the screen height minus the visible
		// frame's bottom. For example, 1280 - 1280 = 0 when no keyboard is shown.
		if (this.bottomOffset == -1) {
			LinearLayout bottom = (LinearLayout) rootView.findViewById(R.id.bottom);
			RelativeLayout top = (RelativeLayout) rootView.findViewById(R.id.top);
			if (bottom != null && top != null)
				this.bottomOffset = AppState.screenHeight
						- rect.bottom;
		}
		this.currentMode.resize(cy);

		//画布适配、一些临时变量的设置在此
		if (!this.initialized) {
			this.initialized = true;				
			this.currentMode.onFocusChanged(false);
			this.currentMode.layoutCanvas(false,false);
			this.touchEnabled = true;
		}
		// toUI sets dialogState to 1 and this block handles it: the progress dialog closes and
		// dialog 2 opens. The state returns to -1, so this happens only once.
		if (this.dialogState == 1)
		{
			this.dialogState = -1;
			((Activity)this.getContext()).dismissDialog(ImeMultiMediaActivity.DLG_PROGRESS);
			((Activity)this.getContext()).showDialog(2);
		}
		// While the rotation prompt is showing, only the bottom bar is drawn.
		if(rotateDialog != null && rotateDialog.isShowing())
			this.currentMode.drawBottomBar(canvas);
		else
			this.currentMode.onDraw(canvas);
	}

	@Override
	public final void onConfigChanged(Configuration newConfig) {
		this.currentMode.onConfigChanged(newConfig);
	}


	/** 切换 */
	public final void clickTab1() {
		// The shared dirty flag is stored as emoticonFinished for the mode being left, and that
		// mode's work is saved unless a preview is showing. The painter is then reused with its
		// own stored flag, or created when absent.
		if (this.currentMode != null) {
			if(currentMode instanceof EmoticonTable) ((EmoticonTable)currentMode).hideKeyboard();
			this.emoticonFinished = this.dirty;
			if (!this.previewing)
				this.currentMode.save();			
			this.currentMode.onRefresh();
		}
		if (this.mode1 == null) {
			this.mode1 = new GraffitiPainter(this.mContext, this);
		}
		else {
			this.mode1.setFinished(this.painterFinished);
		}
		this.currentMode = this.mode1;
	}
	
	/** 切换 */
	public final void toTab2() {
		// Mirrors clickTab1 without a save: dirty is stored as painterFinished, and the emoticon
		// table, created on first use, gets back its emoticonFinished flag.
		if (this.currentMode != null) {
			this.painterFinished = this.dirty;
			this.currentMode.onRefresh();
		}
		if (this.mode2 == null) 
			this.mode2 = new EmoticonTable(this.mContext, this);			
		this.mode2.setFinished(this.emoticonFinished);
		this.currentMode = this.mode2;	
	}


	protected final void setBtnEnable(Boolean enabled) {
		// completeButton is a shared field that a mode must assign before this is called.
		completeButton.setEnabled(enabled);
	}

	public final void setViewState(View view, boolean enabled, boolean applyText) {
		view.setEnabled(enabled);
		if (applyText && view instanceof TextView)
			((TextView)view).setEnabled(enabled);
	}


	@Override
	public final boolean onCancel() {
		return this.currentMode.onCancel();
	}
	@Override
	public void onFinishPicPath() {
		this.picReady = true;
	}
	
	@Override
	public final void onCancelUpload() {
		// Marks the running task as aborted and tells the activity that the upload has ended, then
		// notifies the mode.
		if (this.uploader != null)
			this.uploader.setAborted(true);
		if (this.getContext() instanceof ImeMultiMediaActivity)
			((ImeMultiMediaActivity)this.getContext()).setUploadFinish();
		this.currentMode.onCancelUpload();
	}
	protected boolean picReady;
	@Override
	public void onCancelShare() {
		this.picReady = false;
	}
	@Override
	public final void onDestory() {
		// The mode is torn down first, while the shared bitmaps still exist. Then the crop, brush,
		// layer, result, foreground, rotate, preview and undo bitmaps are recycled unless already
		// recycled, and references are dropped so they and the context can be collected. After
		// this, currentMode is null and the forwarding methods must not be called.
		this.currentMode.onDestory();
		if(this.cropBitmap != null && !this.cropBitmap.isRecycled()){
			this.cropBitmap.recycle();
		}
		this.cropCanvas = null;
		if(this.brushBitmap != null && !this.brushBitmap.isRecycled()){
			this.brushBitmap.recycle();
		}
		this.brushCanvas = null;
		if(this.layerBitmap != null && !this.layerBitmap.isRecycled()){
			this.layerBitmap.recycle();
		}
		this.layerCanvas = null;
		if(this.resultBitmap != null && !this.resultBitmap.isRecycled()){
			this.resultBitmap.recycle();
		}
		this.resultCanvas = null;
		if(this.foregroundBitmap != null && !this.foregroundBitmap.isRecycled()){
			this.foregroundBitmap.recycle();
		}
		
		if(this.rotateBitmap != null && !this.rotateBitmap.isRecycled()){
			this.rotateBitmap.recycle();
		}
		if(this.previewBitmap != null && !this.previewBitmap.isRecycled()){
			this.previewBitmap.recycle();
		}
		this.previewCanvas = null;
		if(this.undoBitmap != null && !this.undoBitmap.isRecycled()){
			this.undoBitmap.recycle();
		}
		this.undoCanvas = null;
		
		this.imagePath = null;
		this.systemPath = null;
		this.userSharePath = null;
		this.systemSharePath = null;
		this.currentMode = null;
		this.mode1 = null;
		this.mode2 = null;
		this.curvePaint = null;
		this.rectPaint = null;
		this.backgroundPaint = null;
		this.boundsRect = null;
		this.drawPath = null;
		this.regionRect = null;
		
		this.pointsX = null;
		this.pointsY = null;
		this.labels = null;

		this.itemRects = null;
		this.iconRects = null;
		this.polygonRects = null;
		this.selectionRect = null;
		this.displayRect = null;
		this.undoRect = null;
		this.arrowTab = null;
		this.titleView = null;
		
		this.uploader = null;
		this.rotateDialog = null;
		this.mContext = null;
		this.rootView = null;
		
		this.bitmapFitter = null;
		System.gc();
	}
	@Override
	public boolean checkMultiClick() {
		return true;
	}

	static short standardWidth;
	static short standardHeight;
	
	static byte fontSize;
	static short standardSize;
	
	@Override
	public final String onCompelet(int key, byte yourId, boolean complete) {
		return this.currentMode.onCompelet(key, yourId, complete);
	}


	@Override
	public final void setResultData(byte[] data, byte yourId) {
		this.currentMode.loadImageBytes(data, yourId);
	}

	

	/**
	 * Accepts the new screen direction. The mode's saved files are deleted, the brush bitmap is
	 * recycled, the mode and its tools are reset, and an emoticon table that is not current is
	 * laid out again. Clearing initialized makes the next onDraw repeat setup, and clearing
	 * rotating lets onSizeChanged resume its check.
	 */
	public final void transDir() {
		if (this.rotateDialog != null && this.rotateDialog.isShowing())
			this.rotateDialog.dismiss();
		this.currentMode.deleteSavedFiles();
		this.orientation = this.screenDirection;
		if(this.brushBitmap != null && !this.brushBitmap.isRecycled()){
			this.brushBitmap.recycle();
}		
		this.currentMode.resetState(true);
		this.currentMode.setToolState(true, true);
		if(this.currentMode != this.mode2 
				&& this.mode2 != null && mode2 instanceof EmoticonTable){
			((EmoticonTable)mode2).layoutCanvas(false, false);
		}
		this.initialized = false;
		this.rotating = false;
	}

	// 取消旋转时恢复原来的屏幕方向
	protected final void cancelDir() {
		if (this.rotateDialog != null && this.rotateDialog.isShowing())
			this.rotateDialog.dismiss();
		// orientation uses 1 for portrait and 2 for landscape, like screenDirection, while
		// setRequestedOrientation takes the ActivityInfo codes, where 1 is portrait and 0 is
		// landscape. So a landscape screen (2) is forced back to portrait with 1, and a portrait
		// screen (1) is forced back to landscape with 0.
		if (this.screenDirection == 2) {
			this.orientation = 1;
			((Activity)mContext).setRequestedOrientation(1);
		} else if (this.screenDirection == 1) {
			this.orientation = 2;
			((Activity)mContext).setRequestedOrientation(0);
		}
	}
	
	protected final void checkDirection() {
		// screenDirection is 2 when the screen is wider than it is tall and 1 otherwise; a square
		// screen counts as 1. A change is applied at once when the mode is empty and no preview
		// shows; otherwise the user is asked first. With no change, any dialog is closed, the
		// bottom bar is recycled and the next onDraw repeats setup.
		this.screenDirection = 1;
		if (AppState.screenWidth > AppState.screenHeight)
			this.screenDirection = 2;
		if (this.orientation != this.screenDirection) {
			//图片为空且不在预览界面，则直接转方向
			if (!this.currentMode.isEmpty() || this.previewing) {
				this.showRotateDialog();
			} else {
				this.transDir();
			}
		} else {
			if (this.rotateDialog != null)
				this.rotateDialog.dismiss();
			if(pendingPicIndex != -1){
				this.currentMode.drawToolbar(-1);
				pendingPicIndex = -1;
			}
			this.initialized = false;
			this.currentMode.recycleBottomBar();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return this.currentMode.onKeyDown(keyCode, msg);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent evt) {
		// Always returns true so that the view keeps receiving the gesture. Events are forwarded
		// only once touchEnabled is set, which onDraw does during setup.
		if (this.currentMode != null && this.touchEnabled) {
			this.currentMode.handleMotion(evt);
		}
		return true;
	}

	/** 回调 */
	@Override
	public final void toUI(int requestCode, String[] resultData) {	
		// Success needs at least two entries, the first equal to "true". For the share button, the
		// mode writes the share file: a path with the upload not cancelled opens the chooser,
		// while no path sets dialogState 1. Other buttons pass the result to the activity. A
		// failure records uploadErrorCode when backupRecordStore exists and also sets dialogState
		// 1.
		if(resultData!=null && resultData.length>1 && resultData[0].equals("true") ){
			dialogState = 0;//暂不弹出
			if(clickedButtonId == R.id.bt_share){
				final String filePath = onCompelet(R.id.bt_share,(byte)2,true);
				final ImeMultiMediaActivity ime = (ImeMultiMediaActivity)this.getContext();
				boolean cancel = false;
				if(ime.uploadThread != null)
					cancel = ime.uploadThread.isCancelled();
				if(filePath != null && !cancel){
					ime.startIntentChoose(resultData, null, (byte)5, false);
				}
				else if(filePath == null)
					dialogState = 1;
			}
			else{
				((ImeMultiMediaActivity)this.getContext()).setUploadResult((byte)1, resultData, uploadResultType);
			}
			this.picReady = true;
		} else {
			if(AppState.backupRecordStore != null){
				AppState.backupRecordStore.addRecord(uploadErrorCode);
			}
			dialogState = 1;
		}
		((ImeMultiMediaActivity)this.mContext).dismissDialog(ImeMultiMediaActivity.DLG_PROGRESS);

		// onDraw is where dialog 2 appears, so dialogState 1 needs a redraw. postInvalidate may be
		// called from any thread.
		if(dialogState == 1){			
			this.postInvalidate();
		}		
		if (this.getContext() instanceof ImeMultiMediaActivity) 
			((ImeMultiMediaActivity)this.getContext()).setUploadFinish();
	}

	@Override
	public final Intent getMmIntent() {
		return this.currentMode.getMmIntent();
	}
	@Override
	public final boolean isLast() {
		return true;
	}
	@Override
	public final void onClick(DialogInterface dlg, int which) {
		if(this.clickDialog != null){
			this.clickDialog.dismiss();
			this.clickDialog = null;
		}
		// Choice 0 opens the camera with its output file under ResourceCache.dirs[39], request
		// code 2. Choice 1 opens the gallery picker for images, request code 3. Choice 2 clears
		// the image. loginPending is set before either launch, and a launch failure, such as no
		// matching app, is dropped silently.
		if (which == 0) {
			try{
				ImeMultiMediaActivity.loginPending = true;
				String path = ResourceCache.dirs[39] + ImeMultiMediaActivity.stringTable[14]; 
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				((Activity)mContext).startActivityForResult(intent, 2);
			}catch(Exception e){}
		} else if (which == 1) {
			try{
				ImeMultiMediaActivity.loginPending = true;
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");	
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				((Activity)mContext).startActivityForResult(intent, 3);
			}catch(Exception e){}
		} else if (which == 2)
			this.currentMode.clearImage();

	}

	public Rect displayRect;
	public Rect undoRect;

	public final void clickTab2()
	{
		((Activity)this.getContext()).getWindow()
			.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.currentMode.clickTab2();
	}

	public Button leftButton;
	public Button rightButton;
	
	public boolean needRedraw;
	public boolean needSave;

	// State shared by the GraffitiBase modes: each mode reaches it through its view.
	static byte DEFAULT_TYPE;
	static int LOG_COMPLETE;
	static int LOG_SHARE;
	static int PREF_KEY;
	static int LABEL_LEFT;
	static int LABEL_RIGHT;
	static int HINT_SAVED;
	static int defaultOffset;

	public Paint paint;
	public Paint strokePaint;
	public Paint curPaint;
	public Paint bitmapPaint;
	public Paint savedDraw;
	public Path path;
	public Rect canvasRect;
	public Rect dirtyRect;
	public Rect hintRect;
	public Rect activeRect;
	public Rect selectedRect;
	public Rect hintBitmapRect;
	public Rect scrollThumbRect;
	public Rect[] hitRects;
	public Rect[] toolRects;
	public Rect[] colorRects;
	public int[] iconIds;
	public int[] maskIconIds;

	public Bitmap bgBitmap;
	public Matrix bgMatrix;
	public byte scaleMode;
	public boolean hasBackground;
	public Bitmap bottomBarBitmap;
	public Canvas bottomBarCanvas;
	public Bitmap hintBitmap;
	public Canvas hintCanvas;
	public Bitmap hintBackground;
	public Bitmap leftBitmap;
	public Canvas leftCanvas;
	public Bitmap rightBitmap;
	public Canvas rightCanvas;
	public Bitmap scrollBitmap;
	public Bitmap cachedBitmap;

	public String tempPath;
	public String orientationPath;
	public String outputPath;
	public String tempOutputPath;
	public boolean useTempOutput;

	public Button completeButton;
	public Button shareButton;

	public int bottomBarHeight;
	public int bottomBarOffset;
	public int layerTop;
	public int boxLeft;
	public int centerX;
	public int halfStroke;
	public int lastX;
	public int lastY;
	public int midX;
	public int midY;
	public float downX;
	public float downY;
	public float deltaX;
	public float deltaY;
	public int hitIndex;
	public int lastAction;
	public int hintY;
	public int scrollStart;
	public int savedScroll;
	public int extraHeight;
	public int firstShapeId;
	public int secondShapeId;
	public String hintText;

	public boolean touchDown;
	public boolean handled;
	public boolean optionsReady;
	public boolean strokeStarted;
	public boolean strokeFinished;
	public boolean scrolling;
	public boolean hintVisible;
	public boolean bottomVisible = true;
	public boolean hasSavedStrokes;
	public boolean saved;
	public boolean newPath;
	public boolean pathDone;
	public boolean clearPending;
	public boolean skipStrokeDraw;
	public boolean scrollEnabled;
	public boolean modified;
	public boolean sizeChanged;
	public boolean inputHidden;
	public boolean refreshOnLayout;
	public boolean arrowVisible;
	public boolean dataLoaded;
	public boolean introDismissed;
	public boolean pendingIntro;
	public boolean blessFrame;
	public boolean picDirty;
}
