/*
 * A view that shows a downloaded blessing picture beside its text and can compose both into a
 * shareable JPEG. requireNewBless asks for a content list, which returns as type 72. A good reply
 * stores a pending id, text and share text, and starts downloading the picture as type 73 into
 * blessBmpPath. The pending values become current only when that picture decodes, so a failed step
 * keeps the previous id and text. Outcomes go to the handler given to the constructor, as message
 * 0 for an error or 1 for success when a popup was requested. Both requests are stored in
 * host.view.uploader so that the graffiti view's onCancelUpload can abort them.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.ContentListRequest;
import com.baidu.DownloadTask;
import com.baidu.TaskHost2;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

public class HelpBlessView extends View implements TaskHost2{
	private Context mContext;
	private Bitmap blessResBitmap;
	private Bitmap blessBitmap;
	private String blessBmpPath;
	private String shareFilePath;
	
	private Rect blessRect;
	
	private Handler uiHandler;
	private GraffitiDialogHost host;
	
	/**
	 * False until the first onDraw computes blessRect.
	 */
	boolean laidOut;
	
	private String blessContent;
	private String shareContent;
	private String savedSharePath;
	
	private String blessUrl;
	private String pendingContent;
	private String pendingShareContent;
	private int pendingBlessId;
	private int id;
	/**
	 * When set, the next picture result also reports success; it is cleared after one use.
	 */
	private boolean toShowPop;
	
	/**
	 * Set only after a fresh picture decodes. share composes a new image once and then reuses
	 * savedSharePath.
	 */
	boolean needShare;
	
	public HelpBlessView(Context context, Handler mainHandler, GraffitiDialogHost dialogHost) {
		super(context);
		mContext = context;
		uiHandler = mainHandler;
		host = dialogHost;
		setBackgroundResource(R.drawable.gf_bk_bless);
		
		initResources();
	}
	
	private void drawBlessBmp(Canvas canvas) {
		if((blessBitmap != null) && !blessBitmap.isRecycled())
			canvas.drawBitmap(blessBitmap, new Rect(0, 0, blessBitmap.getWidth(), blessBitmap.getHeight()), blessRect, null);
	}
	
	/**
	 * Fits the picture between 5dp margins, keeping its aspect ratio, and centres it by halving
	 * the space left of host.blessRect. Example at density 1 with a 200x300 picture in a 250-pixel
	 * view: the height is capped at 240, the width becomes 240/300*200 = 160, and left is
	 * (host.blessRect.left - 160) >> 1. blessBitmap must already be decoded, because its size is
	 * read here.
	 */
	private void computeBlessRect(){
		int top = (int)(5 * AppState.density);
		int height = blessBitmap.getHeight();
		if(height > this.getHeight() - (top << 1))
			height = this.getHeight() - (top << 1);
		int width = (int)(((float)height / (float)blessBitmap.getHeight()) * (float)blessBitmap.getWidth());
		int left = host.blessRect.left - width >> 1;
		blessRect = new Rect();
		blessRect.left = left;
		blessRect.right = left + width;
		blessRect.top = top;
		blessRect.bottom = height;
		updateLayout();
	}
	
	private void sendMessageWhat(int what){
		Message message = new Message();
		message.what = what;
		uiHandler.sendMessage(message);
	}
	
	private void initResources(){
		blessResBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mm_help_bless);	
		laidOut = false;
		this.blessBmpPath = ResourceCache.dirs[39] + "help_bless.png";
		this.shareFilePath = ResourceCache.dirs[39] + "help_bless_share.png";
	}
	
	private void updateLayout(){
		if(((blessBitmap != null) && !blessBitmap.isRecycled()) && ((blessResBitmap != null) && !blessResBitmap.isRecycled())){
			
		}
	}
	
	private String getBlessSizeName(){
		String sizeName;
		// Below 1.5 gives small, below 2 gives middle, otherwise big; a density of exactly 1.5
		// therefore gets middle.
		if(AppState.density < 1.5)
			sizeName = "small";
		else if(AppState.density < 2)
			sizeName = "middle";
		else
			sizeName = "big";
		return sizeName;
	}
	
	public void downloadBlessBmp(){
		// Clearing uploadCancelled first lets this result pass through toUI.
		host.uploadCancelled = false;
		host.view.uploader = new DownloadTask(this, (byte) 73, blessUrl, blessBmpPath, false, false);
    	host.view.uploader.setCheckHtml(false);
    	host.view.uploader.connect();
	}
	
	public void requireNewBless(){
		host.uploadCancelled = false;
		// Requests using the current id; the reply arrives in toUI as type 72.
		host.view.uploader = new ContentListRequest(this, id, getBlessSizeName());
    	host.view.uploader.setCheckHtml(false);
    	host.view.uploader.connect();
	}
	
	public String getContent(){
		return blessContent;
	}
	
	public String getShareContent(){
		return shareContent;
	}
	
	@Override
	protected void onDraw(Canvas canvas){
	
		// Computed on the first draw, once the view has a height.
		if(!laidOut){
			computeBlessRect();
			laidOut = true;
		}
		host.helpShowing = true;
		host.setBtnEnable(true);
		
		canvas.drawBitmap(host.fuBitmap, this.getWidth() - host.fuBitmap.getWidth(), this.getHeight() - host.fuBitmap.getHeight(), null);
		drawBlessBmp(canvas);
		// Text starts 30dp below host.blessRect and runs for at most 220dp, shortened so it ends
		// at the view's bottom. Its band runs from the picture's right edge to the mirror of that
		// edge about host.blessRect's centre. For example, a right edge of 100 and a centre of 160
		// give 100 + 120 = 220.
		int textTop = (int)(host.blessRect.bottom + 30 * AppState.density);
		int textLength = (int) (220 * AppState.density);
		if (textLength + textTop > this.getHeight())
			textLength = this.getHeight() - textTop;
			
		host.drawTextBlock(canvas, (int)(16 * AppState.density), textLength, blessRect.right, blessRect.right + ((host.blessRect.centerX() - blessRect.right) << 1), 
				(int) (25 * AppState.density), textTop, blessContent, this.getHeight());
		host.drawBlessTitle(canvas, this, ImeMultiMediaActivity.stringTable[98], 12);
		
		// The night-mode dim is drawn last so that it covers everything.
		if(((ImeMultiMediaActivity)mContext).nightMode) {
		    canvas.drawColor(0x7f000000);
	    }	
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(host.enabled)
			host.handleBlessTouch(event, this);
		return true;
	}
	
	@Override
	public void toUI(int tastType, String[] resultData){
		boolean resultError;
		// A result arriving after a cancel is dropped and the flag is reset, so only that one
		// result is ignored.
		if(host.uploadCancelled){
			host.uploadCancelled = false;
			return;
		}
		
		resultError = (resultData == null);
		switch(tastType){
		case 73:
			if(!resultError){
				if(host.progressDialog != null && host.progressDialog.isShowing())
					host.progressDialog.dismiss();
				// The old picture is recycled before the new file is decoded.
				if (blessBitmap!= null) {
					blessBitmap.recycle();
	    			System.gc();
	    		}
				blessBitmap = BitmapFactory.decodeFile(blessBmpPath);
				needShare = (blessBitmap != null);
				resultError = (blessBitmap == null);
				host.enabled = true;
				if(!resultError){
					// The pending values become current only here, after a successful decode.
					id = pendingBlessId;
					blessContent = pendingContent;
					shareContent = pendingShareContent;
					pendingBlessId = 0;
					pendingContent = null;
					pendingShareContent = null;
				}
				postInvalidate();
			}
			// An error always sends 0; success sends 1 only when a popup was requested.
			if(toShowPop || resultError)
				sendMessageWhat(resultError ? 0 : 1);
			if(toShowPop)
				toShowPop = false;
			break;
		case 72:
			// A reply counts only with more than five entries and "true" first. Entries 1, 3, 4
			// and 5 give the id, text, picture URL and share text, and the download starts at
			// once.
			if(!resultError && (resultData.length > 5) && resultData[0].equals("true")){
				this.pendingBlessId = Integer.parseInt(resultData[1]);
				this.pendingContent = resultData[3];
				blessUrl = resultData[4];
				pendingShareContent = resultData[5];
				downloadBlessBmp();
			} else {
				sendMessageWhat(0);
			}
		}
	}
	
	/**
	 * Saving and sharing produce the same file; the argument only chooses where it is written.
	 */
	public String save(String s){
		return share(s);
	}
	
	public void setToShowPop(boolean show){
		toShowPop = show;
	}
	
	/**
	 * Composes a frame around a tiled background that holds the picture at the left and the text
	 * to its right. The text width is split into pieces of at most textLength, and each piece adds
	 * textTop to the width. Example at density 1 with a 100x200 picture and text 500 wide:
	 * blessMaxHeight is 210, textLength is 210, 500/210 rounds up to 3, blessRight = 105 + 3*25 +
	 * 5 = 185, and the bitmap is 199 by 338.
	 */
	public String share(String s){
		String filePath = null;
		Bitmap resultBm = null;
		if(needShare){
			needShare = false;
			int blessLeft = (int)(5 * AppState.density);
			int blessTop = (int)(5 * AppState.density);
			int blessMaxHeight = blessBitmap.getHeight() + (blessTop << 1);
			int shareFrameWidth = (int)(56 * AppState.density);
			int shareFrameHeight = (int)(7 * AppState.density);
			int shareFrameHeight2 = (int)(72 * AppState.density);
			int textLength = (int)(225 * AppState.density);
			if(textLength > blessMaxHeight)
				textLength = blessMaxHeight;
			int blessBottom = shareFrameWidth + ((blessMaxHeight - textLength) >> 1);
			int textTop = (int)(25 * AppState.density);
			int textLeft = blessLeft + blessBitmap.getWidth();
			int textSize = (int)(16 * AppState.density);
			Paint paint = host.view.textPaint;
			paint.setTextSize(textSize);
			int textWidth = (int)host.measureTextWidth(blessContent, paint);
			int blessRight = textLeft + ((textWidth / textLength + (textWidth % textLength == 0 ? 0 : 1)) * textTop + blessLeft);
			textLeft += shareFrameHeight;
			
			int desWidth = blessRight + (shareFrameHeight << 1);
			int desHeight = shareFrameWidth + shareFrameHeight2 + blessMaxHeight;
			resultBm = Bitmap.createBitmap(desWidth, desHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBm);
			((ImeMultiMediaActivity)mContext).drawFrameBg(canvas, resultBm.getWidth(), resultBm.getHeight(), shareFrameHeight, shareFrameWidth, shareFrameHeight, shareFrameHeight2, (byte) 1, R.drawable.mm_bless_frame, false);
			host.tileBitmap(canvas, blessRight, blessMaxHeight, R.drawable.mm_bk_bless, shareFrameHeight, (int)(56 * AppState.density));
			canvas.drawBitmap(blessBitmap, blessLeft + shareFrameHeight, shareFrameWidth + blessTop, null);
			host.drawTextBlock(canvas, textSize, textLength, textLeft, shareFrameHeight + blessRight - blessLeft, textTop, blessBottom, blessContent, blessMaxHeight + shareFrameWidth);
			
			// A null argument writes to the default share file.
			if(s == null)
				filePath = this.shareFilePath;
			else
				filePath = s;
			boolean compressOK = ImeMultiMediaActivity.compressImg(filePath, resultBm, Bitmap.CompressFormat.JPEG);
			savedSharePath = filePath;
			resultBm.recycle();
			System.gc();
			// This call returns null when compression fails. Later calls without a new picture
			// return savedSharePath.
			if(!compressOK)
				filePath = null;
		} else {
			filePath = savedSharePath;
		}
		return filePath;
	}
}
