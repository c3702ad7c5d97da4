/*
 * Hosts one multimedia editor screen, chosen by the byte extra "type" in the launching intent, and
 * routes the screen's return, share, complete, login and privacy buttons to the matching
 * ShareCallback view. onCreate reads the intent extras and loads resources, settings and strings
 * into AppState and ImeSettings. It then either shows a chooser dialog (types 1 and 2) or builds
 * the view at once; after a chooser pick, onClick builds the view and may start a camera or picker
 * activity. Results from those activities, the account activity and the share chooser return
 * through onActivityResult and go to mediaView. Uploads end in setUploadResult or delBlank, which
 * broadcast a result and finish, and onDestroy releases the wake lock, saves the counters and by
 * default ends the process.
 */
package com.baidu.input_baidutv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.NetworkTask;
import com.baidu.LogRequest;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.multimedia.GeoLocateView;
import com.baidu.input.multimedia.ShareUploadTask;
import com.baidu.input.multimedia.ShareCallback;
import com.baidu.input.multimedia.PickImageView;
import com.baidu.input.multimedia.SoundRecordView;
import com.baidu.input.multimedia.RecordStore;
import com.baidu.input.multimedia.graffiti.GrafView;
import com.baidu.input.multimedia.qrcode.QRCodeView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SettingsStore;
import com.baidu.input.pub.SystemInfo;
import com.baidu.util.AccountLoader;
import com.baidu.util.ImageSaver;
import com.baidu.util.account.AccountSession;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The activity listens to its own dialogs (cancel and button clicks) and to the view buttons, so
 * onCancel and both onClick overloads choose the flow by mediaType and by button id.
 */
public final class ImeMultiMediaActivity extends Activity
		implements DialogInterface.OnCancelListener,
				DialogInterface.OnClickListener, View.OnClickListener 
{

    /**
     * Request codes for startActivityForResult. onActivityResult handles REQ_CODE_SHARE before it
     * looks at the result code, and the other codes only when the result is RESULT_OK.
     */
    private final static int REQ_CODE_ADD = 1;
    private final static int REQ_CODE_CAPTURE = 2;
    private static final int REQ_CODE_PICK = 3;
    private final static int REQ_CODE_LOGIN = 7;
    private final static int REQ_CODE_SHARE = 13;

	/**
	 * Flag for mediaView.setResultData on success. The capture path gets the same value as
	 * compressImage's result minus one.
	 */
	public final static byte MEDIA_RESULT_OK = 0;

	/**
	 * Values for the "result" extra of the broadcast sent by delBlank and setUploadResult.
	 * RESULT_ACTIVITY_NOT_FINISH makes setUploadResult attach a picture path, while 1 attaches the
	 * URL text fields.
	 */
	public final static byte RESULT_FINISH = 0;
	public final static byte RESULT_ACTIVITY_NOT_FINISH = 2;

	/**
	 * Dialog ids for showDialog, each mapped to a dialog in onCreateDialog.
	 */
	static final int DLG_LO_MG = 1;
	private final static int DLG_MSGINFO = 2;
	public final static int DLG_PROGRESS = 3;
	private final static int DLG_SELECT = 5;
	private final static int DLG_PRIVATE_SET = 6;
	private final static int DLG_LOGIN = 7;
	private final static int DLG_BLESS = 8;
	public final static int DLG_SMS= 9;
	/**
	 * Template path given to the views whose constructors take one. onCreate sets it from string
	 * table entries starting at 101, or to an empty string when that lookup fails.
	 */
	private String startPath;

	/**
	 * A full wake lock is held from onCreate to onDestroy, so the screen stays on while the editor
	 * is open.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Byte extra "from" from the launch intent, passed on to the GrafView, QRCodeView and
	 * SoundRecordView constructors.
	 */
	private byte fromSource;
	/**
	 * Selects the view and the flow in almost every handler. It is read from the "type" extra and
	 * may be replaced by the template index in onCreate.
	 */
	byte mediaType;
	/**
	 * Taken from the "rect_btm" extra only while it is still -1.
	 */
	public int rectBottom = -1;
	/**
	 * Decoded lazily by drawShareLogoAndText or getMinWidth and then reused.
	 */
	private Bitmap logoBitmap;
	/**
	 * Created lazily in drawFrameBg or getMinWidth. drawShareLogoAndText and drawBlessQrcode use
	 * it without a null check, so drawFrameBg sets it up before calling them.
	 */
	private Paint paint;
	/**
	 * Controls how bt_complete proceeds (values 1, 2 or 3). It is forced to 1 for types 3 and 4
	 * and to 3 for type 7; otherwise it comes from the "finish_type" extra.
	 */
	byte finishType;
	/**
	 * Set by onClick right after showFlowDialog, to a callback tied to the action that opened the
	 * data-usage dialog.
	 */
	public ActionCallback loginpar;
	
	/**
	 * Account field 0, read in setupMediaView. Null means no account is logged in.
	 */
	private String accountName;
	private TextView loginButton;
	/**
	 * Static login state. setupMediaView sets it true when an account field exists, and a login
	 * result sets it from the "result" extra.
	 */
	public static boolean isLoggedIn = false;
	/**
	 * When true, onDestroy ends the whole process after its cleanup.
	 */
	public boolean killOnDestroy = true;
	
	/**
	 * Strings read from the "multimedia" asset and used by fixed index throughout. onCreate loads
	 * them only while the field is null, so they stay loaded for the life of the process.
	 */
	public static String[] stringTable;
	/**
	 * Which button to replay after a successful login: 1 for complete, 2 for share.
	 */
	byte pendingAction;

	/**
	 * Counter store created by initMMLog. setupMediaView increments a per-type counter and
	 * onDestroy saves it.
	 */
	public static SettingsStore multimediaLog;
	/**
	 * Upload task, created on the first share or on the first finishType 2 completion, then
	 * reused.
	 */
	public ShareUploadTask uploadThread;

	/**
	 * The active editor. It is both a ShareCallback and a View, and is cast to View when it is
	 * added and in onKeyDown. It is null until setupMediaView runs and again after onDestroy.
	 */
	ShareCallback mediaView;

	/**
	 * Blocks repeated share or complete taps. An accepted tap clears it; setUploadFinish sets it
	 * again, and so does showing the no-network dialog.
	 */
	boolean clickEnabled = true;
	/**
	 * Static flag telling onStop that this activity is stopping because it deliberately launched
	 * another one, so it should not finish. onStop clears the flag once it has used it.
	 */
	public static boolean loginPending;
	/**
	 * When true, a successful login replays the action stored in pendingAction. The login button
	 * clears it before it starts a login.
	 */
	boolean loginActionPending = false;
	/**
	 * Taken from settings flag 32 in onCreate, and applied to the night overlay by setNightMode.
	 */
	public boolean nightMode;

	/**
	 * Handler bound to this activity through MediaHandler.
	 */
	public Handler handler = new MediaHandler(this);
	
	/**
	 * 0/1 copy of the privacy choice while the privacy dialog is open. savePrivateSetting stores 1
	 * as private.
	 */
	byte privateFlag;
	private View nightLayout;
	private Button shareButton;
	private Button completeButton;
	
	/**
	 * Sent with text share results as the "oriChanged" extra. It is set by onConfigurationChanged,
	 * or in onCreate when the launching orientation differs from the current one.
	 */
	public boolean orientationChanged;

	/**
	 * Inflates the layout for the type (the paint layout for 5, 6 and 7) and creates the matching
	 * view. It then wires the buttons to this activity and shows login state and night mode.
	 * onCreate calls it directly for types 3 to 7; for types 1 and 2 it runs after the chooser
	 * dialog returns a pick.
	 */
	private final void setupMediaView(byte type) {

		View view;
		if (type == 6 || type == 5 || type == 7)
			{
				setContentView(R.layout.multimedia_paint);
			}
		else
			setContentView(R.layout.multimeida);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.mmroot);

		// Every case except 4 increments a per-type usage counter before it builds its view. Types
		// 5, 6 and 7 share GrafView, which receives the type to tell them apart.
		switch (type) {
		case 5:
			multimediaLog.incrementShort(60);
			mediaView = new GrafView(this,layout,type,fromSource,startPath);
			break;
		
		case 6:
			multimediaLog.incrementShort(54);
			mediaView = new GrafView(this,layout,type,fromSource,startPath);
			break;
		case 7:
			multimediaLog.incrementShort(78);
			mediaView = new GrafView(this,layout,type,fromSource,startPath);
			break;
		case 4:
			mediaView = new QRCodeView(this, layout, fromSource, startPath);
			break;
		case 1:
			multimediaLog.incrementShort(20);
			mediaView = new GeoLocateView(this,layout);
			break;
		case 2:
			multimediaLog.incrementShort(34);
			mediaView = new PickImageView(this, layout);
			break;
		case 3:
			multimediaLog.incrementShort(48);
			mediaView = new SoundRecordView(this, layout,fromSource,startPath);
			break;
		}
		

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.contentlayout);

		// The view is added only when the content frame has no child yet.
		if (frameLayout.getChildCount() < 1)
			frameLayout.addView((View)mediaView);

		// The share, complete and private buttons are optional in the layout and are wired only
		// when present. The share button always starts disabled here. The return button is looked
		// up without a null check.
		shareButton = (Button) findViewById(R.id.bt_share);
		if (shareButton != null) {
			shareButton.setEnabled(false);
			shareButton.setOnClickListener(this);
		}

		TextView newTxtView = (TextView) findViewById(R.id.bt_login);
		loginButton = newTxtView;
		
		view = findViewById(R.id.bt_return);
	
		view.setOnClickListener(this);

		completeButton = (Button) findViewById(R.id.bt_complete);
		if (completeButton != null) {		
			completeButton.setOnClickListener(this);
		}
		view = findViewById(R.id.bt_private);
		if (view != null) {

			if (view instanceof TextView)
				((TextView) view).getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);

			view.setOnClickListener(this);

		}
	
		if (newTxtView != null) {

			// Account field 0 sets the login label. Null leaves it enabled and clickable so it can
			// start a login; otherwise it shows the logged-in text and is disabled. This method
			// only ever sets isLoggedIn to true.
			accountName = AccountSession.readField((byte) 0);
			if (accountName == null) {
				newTxtView.setText(R.string.mm_not_login);
				newTxtView.setEnabled(true);
				newTxtView.setOnClickListener(this);
				newTxtView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			} else {

				isLoggedIn = true;
				newTxtView.setText(R.string.mm_login);
				newTxtView.setEnabled(false);
				newTxtView.setOnClickListener(null);
				newTxtView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			}
		}

		// The night overlay is looked up after the layout is set, so setNightMode can apply the
		// stored flag at once.
		nightLayout = layout.findViewById(R.id.nightlayout);
		setNightMode(nightMode);
	}
	
	/**
	 * 
	 * 确认用户是否存在某一目录，不存在则创建。
	 * 
	 * @param path
	 *            目录的路径。
	 * 
	 */
	private void ensureDirectory(String path) {
		// Only the final path segment is created, so the parent directory must already exist. The
		// result of mkdir is not checked.
		File producttmp = new File(path);
		if (!producttmp.exists()) {

			producttmp.mkdir();

		}
	}

	/**
	 * 创建私密设置对话框。
	 * 
	 * @param title
	 *            标题。
	 * @return 私密设置对话框。
	 */
	private AlertDialog.Builder buildPrivateDialog(String title) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageView = inflater.inflate(R.layout.multimedia_private, null);
		RadioGroup radioGroup = (RadioGroup) messageView
				.findViewById(R.id.private_radio);

		// privateFlag 1 means private. It matches the radio index, so child 1 is checked when the
		// setting is on.
		privateFlag = ImeSettings.mmPrivate ? (byte) 1
				: (byte) 0;

		// Child 0 gets string 78 and every later child gets string 79. The child whose index
		// equals privateFlag is checked, so a private setting checks child 1.
		for (int i = 0; i < radioGroup.getChildCount(); i++) {

			String showText = i == 0 ? stringTable[78] : stringTable[79];

			RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);

			radioButton.setText(showText);

			if (i == privateFlag)
				radioButton.setChecked(true);
		}

		// Radio changes go to ModeRadioListener. Both dialog buttons share one
		// PrivateConfirmListener, which is given the group so it can read the selection.
		radioGroup.setOnCheckedChangeListener(new ModeRadioListener(this));

		builder.setView(messageView);

		PrivateConfirmListener listener = new PrivateConfirmListener(this, radioGroup);

		builder.setPositiveButton(R.string.bt_confirm, listener);
		builder.setNeutralButton(R.string.bt_cancel, listener);

		return builder;
	}

	/**
	 * 显示流量提示对话框。
	 */
	private final void showFlowDialog() {
		// Builds the data-usage warning in code, with a white, left-aligned message. The dialog is
		// kept in AppState.alertDialog so onDestroy can dismiss it if it is still showing.
		LinearLayout mainLinearLayout = new LinearLayout(this);
		mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mainLinearLayout.setPadding(AppState.padding, 0, AppState.padding, AppState.bottomPadding);

		mainLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView tv = new TextView(this);
		tv.setTextSize(AppState.fontSize);
		tv.setGravity(Gravity.LEFT);
		tv.setTextColor(Color.WHITE);
		tv.setText(getString(R.string.flow_message));
		mainLinearLayout.addView(tv, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.flow_title);
		builder.setView(mainLinearLayout);
		builder.setIcon(R.drawable.noti);
		// Confirm and cancel go to ConfirmClickListener and CancelClickListener2. Because the
		// dialog is not cancelable, the back key cannot close it and the user must press one of
		// the two buttons.
		builder.setPositiveButton(R.string.bt_confirm,
				new ConfirmClickListener(this));
		builder.setNegativeButton(R.string.bt_cancel,
				new CancelClickListener2(this));
		builder.setCancelable(false);
		AppState.alertDialog = builder.create();
		AppState.alertDialog.show();
	}

	/**
	 * @param title
	 *            对话框标题文字。
	 * @param contents
	 *            对话框显示内容文字，为null时不显示。
	 * @param leftBtnName
	 *            否定按钮显示的文字，为null时不显示。
	 * @param showLeft
	 *            否定按钮点击是否回调本界面。
	 * @param middleBtnName
	 *            确定按钮显示的文字，为null时不显示。
	 * @param showMiddle
	 *            确定按钮点击是否回调本界面。
	 * @param rightBtnName
	 *            中立按钮显示的文字，为null时不显示。
	 * @param showRight
	 *            中立按钮点击是否回调本界面。
	 * @return 一个AlertDialog.Builder。
	 */
	private AlertDialog.Builder buildMessageDialog(String title, String contents,
			String leftBtnName, boolean showLeft, String middleBtnName,
			boolean showMiddle, String rightBtnName, boolean showRight) {

		// A button's clicks reach this activity's onClick(DialogInterface, int) only when its flag
		// is true; with a null listener the button just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		if (contents != null) {
			builder.setMessage(contents);
		}
		if (leftBtnName != null) {
			builder.setNegativeButton(leftBtnName, showLeft ? this : null);
		}
		if (middleBtnName != null) {
			builder.setPositiveButton(middleBtnName, showMiddle ? this : null);
		}
		if (rightBtnName != null) {
			builder.setNeutralButton(rightBtnName, showRight ? this : null);
		}
		return builder;
	}

	/**
	 * Draws the logo and two text lines as a block centred horizontally around the vertical centre
	 * y. logoColor -1 draws the logo as it is, with a 5dp gap. Any other colour tints the logo's
	 * alpha mask, scales its width to 57% of top and uses an 8dp gap; for example, top 100 gives a
	 * width of 57 px, with the height scaled to keep the aspect ratio.
	 */
	private void drawShareLogoAndText(Canvas cav, int w, int h,
			int left, int top, int right, int bottom,
			int y, int logoColor, int logoTextColor, int logoWebColor,
			int logoTextSize, int logoWebSize) {
		if (logoBitmap == null)
			logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_frame_logo);
		String mBlog = stringTable[80];
		String mBlogWeb = stringTable[81];
		
		
		int space = logoColor != -1 ? (int) (8f * AppState.density)
				: (int) (5f * AppState.density);
		int drawWidth = logoColor != -1 ? (int) (top * 0.57)
				: logoBitmap.getWidth();
		int drawHeight = (int) (drawWidth / (float) logoBitmap.getWidth() * logoBitmap
				.getHeight());

		int metaSpace = (int) (3f * AppState.density);

		paint.setColor(-12303292);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(logoTextSize);
		// The start x centres the logo, the gap and the first text line, measured at logoTextSize.
		// With w 480, a logo 40 wide, text 120 wide and a gap of 10, it is (480-40-120-10)>>1 =
		// 155.
		int start = (w - drawWidth - (int) paint.measureText(mBlog) - space) >> 1;
		int logoTop = y - (drawHeight >> 1);

		if (logoColor != -1) {
			paint.setColor(logoColor);
			cav.drawBitmap(logoBitmap.extractAlpha(),
					new Rect(0, 0, logoBitmap.getWidth(), logoBitmap
							.getHeight()), new Rect(start, logoTop, start
							+ drawWidth, logoTop + drawHeight), paint);
		} else
			cav.drawBitmap(logoBitmap, start, logoTop, null);


		// Each line height is measured at its own text size. The first baseline sits height1 below
		// a top edge chosen so that both lines plus metaSpace centre on y, lifted by a further
		// 3dp.
		Paint.FontMetrics fm = paint.getFontMetrics();
		float height1 = (float) (Math.ceil(fm.descent - fm.ascent));

		paint.setTextSize(logoWebSize);
		fm = paint.getFontMetrics();
		float height2 = (float) (Math.ceil(fm.descent - fm.ascent));

		int x = start + drawWidth + space;
		y = (int) (y - (height1 + height2 + metaSpace) / 2f - 3f
				* AppState.density);

		y += (int) (height1);

		paint.setTextSize(logoTextSize);
		paint.setColor(logoTextColor);
		cav.drawText(mBlog, (int)x, (int) y, paint);

		paint.setTextSize(logoWebSize);
		paint.setColor(logoWebColor);
		// The second baseline is metaSpace plus the second line's height below the first.
		cav.drawText(mBlogWeb, (int) x, (int)(y + metaSpace + height2),
				paint);

	}

	/**
	 * 
	 * 报告媒体加载失败的统计。
	 * 
	 * @param requestStatus
	 *            请求码。
	 */
	private final void reportStat(int requestStatus) {

		// Maps the media type and request code to a record id. Type 5 gives 14 for capture and 15
		// for pick, type 6 gives 11 and 12, and type 2 gives 5 and 6. Any other combination, or a
		// missing backupRecordStore, records nothing.
		int so = -1;

		if (AppState.backupRecordStore != null) {

			if (mediaType == 5) {
				if (requestStatus == REQ_CODE_CAPTURE)
					so = 14;
				else if (requestStatus == REQ_CODE_PICK) {
					so = 15;
				}
			} else if (mediaType == 6) {
				if (requestStatus == REQ_CODE_CAPTURE)
					so = 11;
				else if (requestStatus == REQ_CODE_PICK) {
					so = 12;
				}
			} else if (mediaType == 2) {

				if (requestStatus == REQ_CODE_CAPTURE)
					so = 5;
				else if (requestStatus == REQ_CODE_PICK) {
					so = 6;
				}

			}

			if (so > -1)
				AppState.backupRecordStore.addRecord(so);

		}

	}

	/**
	 * Draws the QR bitmap and two text lines as one block centred around y, using the wider of the
	 * two strings as the text width. The bitmap is decoded on each call and recycled at the end,
	 * and paint must already exist.
	 */
	private void drawBlessQrcode(Canvas cav, int y, int w, int h) {

		paint.setColor(-12442112);

		Bitmap qrcodeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mm_bless_qrcode);

		
		int space = (int) (15f * AppState.density);
		int mBlessTextSize= (int) (12f * AppState.density);
		String mBlessFree = stringTable[83];
		String mBlessTimes = stringTable[84];

		paint.setTextSize(mBlessTextSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float height = (float) (Math.ceil(fm.descent - fm.ascent));

		float txtW0 = paint.measureText(mBlessFree);
		float txtW1 = paint.measureText(mBlessTimes);

		float txtW = txtW1 > txtW0 ? txtW1 : txtW0;
		int start = (int) (w - (qrcodeBitmap.getWidth() + space + txtW)) >> 1;
		cav.drawBitmap(qrcodeBitmap, start, y - (qrcodeBitmap.getHeight()>>1),
				paint);

		int x = start + space + qrcodeBitmap.getWidth();

		int metaSpace = (int) (2f * AppState.density);
		int top;

		// The first baseline sits metaSpace above y, and the second sits one line height plus
		// metaSpace below the first, so the pair straddles the bitmap's centre.
		cav.drawText(mBlessFree, x, top = y - metaSpace,
				paint);
		cav.drawText(mBlessTimes, x, (int) (top + metaSpace + height),
				paint);

		qrcodeBitmap.recycle();
	}

	/**
	 * 将图片压缩保存到指定路径。
	 * @param abstractPath
	 *            图片路径
	 * @param bmp
	 *            Bitmap对象
	 * @param comFormat
	 *            压缩格式
	 * @return true：保存成功，false：保存失败
	 */
	public static final boolean compressImg(String abstractPath, Bitmap bmp,
			Bitmap.CompressFormat comFormat) {
		// A null bitmap returns false without touching the file. Otherwise any existing file is
		// deleted, the bitmap is written at quality 60, and the flag becomes true once compress
		// returns without throwing. The stream is always closed in finally.
		boolean flag = false;
		FileOutputStream fos = null;
		if (bmp == null) {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
			return flag;
		}
		try {
			File file = new File(abstractPath);
			if (file.exists()) {
				file.delete();
			}
			fos = new FileOutputStream(file);
			bmp.compress(comFormat, 60, fos);
			flag = true;
		} catch (Exception e) {
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
		return flag;
	}

	/**
	 * Broadcasts the multimedia action with result RESULT_FINISH and then finishes.
	 * cancelAndFinish and the back key for most types end here.
	 */
	public final void delBlank() {
		Intent myintent = new Intent();
		myintent.setAction("com.baidu.input.mm");
		myintent.putExtra("result", RESULT_FINISH);
		sendBroadcast(myintent);
		finish();
	}

	
	/**
	 * Copies privateFlag into ImeSettings.mmPrivate and saves it as "is_mm_private" in the
	 * preference file named after the package plus "_preferences". The save uses a synchronous
	 * commit.
	 */
	final void savePrivateSetting() {

		ImeSettings.mmPrivate = privateFlag == 1;


		SharedPreferences sp = getSharedPreferences(getPackageName()
				+ "_preferences", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();

			if (ed != null) {

				ed.putBoolean("is_mm_private",
						ImeSettings.mmPrivate);
				ed.commit();
			}
		}

	}

	/**
	 * 取消行为触发。
	 */
	private final void cancelAndFinish() {
		delBlank();
	}
	/**
	 * Creates the shared counter store once per process and tags it with the app version. Later
	 * calls do nothing.
	 */
	public static void initMMLog() {
		if (multimediaLog == null) {
			multimediaLog = new SettingsStore(true);
			multimediaLog.applyVersion(AppState.versionName);
		}
	}

	/**
	 * showTitle also appends the waiting text to the message. The optional cancel button uses
	 * UploadCancelListener, and the optional dismiss hook uses UploadDismissListener.
	 * canceledableOutside goes to setCancelable, which controls whether the back key can cancel
	 * the dialog.
	 */
	public ProgressDialog createProcessDialog(final String message,
			boolean showTitle, boolean canceledableOutside, boolean addCancelButton, boolean setDismissListener) {
		ProgressDialog dialog = new ProgressDialog(this);

		if (showTitle)
			dialog.setTitle(R.string.app_name);

		if (addCancelButton)
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.bt_cancel), new UploadCancelListener(this));

		if (setDismissListener)
			dialog.setOnDismissListener(new UploadDismissListener(this));

		StringBuilder sb=new StringBuilder();
		sb.append(message);
		if(showTitle)
			sb.append(getString(R.string.waiting));
		dialog.setMessage(sb.toString());
		
		dialog.setCancelable(canceledableOutside);

		return dialog;
	}

	/**
	 * Default frame: the share background tile, border style 0 and a border rectangle.
	 */
	public void drawFrameBg(Canvas cav, int w, int h, int left, int top,
			int right, int bottom) {

		drawFrameBg(cav, w, h, left, top, right, bottom, (byte)0, R.drawable.share_frame_bg, true);
	}
	/**
	 * Tiles the bitmap over the frame band only. A tile is drawn when it reaches the top or bottom
	 * margin or the left or right margin. For example, with tiles 50 high, h 400, top 60 and
	 * bottom 80, the rows at y 0, 50, 300 and 350 are drawn across the whole width; other rows are
	 * drawn only in columns that reach a side margin.
	 */
	public void drawFrameBg(Canvas cav, int w, int h, int left, int top,
			int right, int bottom, byte border, int resID, boolean isBorderRect) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), resID);
		// 只在四周边框区域平铺背景
		for (int x = 0; x < w; x += bmp.getWidth()) {
			for (int y = 0; y < h; y += bmp.getHeight()) {
			
				if(( y <=top||  (y + bmp.getHeight() ) >=(h - bottom) ) 
								|| (x <=left|| (x + bmp.getWidth())>=(w  - right) ))
				cav.drawBitmap(bmp, x, y, null);
			}
		}
		bmp.recycle();

		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);

		}
		
		// The optional border is a 2dp stroke around the inner rectangle from left, top to
		// w-right, h-bottom.
		if(isBorderRect)
		{
			paint.setColor(-6052957);
			
			int mBorderSize=(int)(2f * AppState.density);
			paint.setStrokeWidth(mBorderSize);
			paint.setStyle((Paint.Style.STROKE));


			cav.drawRect(left, top, w - right, h - bottom, paint);

		}
		// Border style 0 places an untinted logo in the middle of the bottom band, with 12dp and
		// 7dp text. Any other style tints the logo and moves it to the middle of the top band,
		// uses 16dp and 10dp text, and adds the QR block in the middle of the bottom band.
		drawShareLogoAndText(cav, w, h, left, top, right, bottom, 
				
				border==0 ? h-(bottom>>1) :(int)(top>>1), border == 0 ? -1 : -9420544, border == 0 ? -12303292 : -9420544, border == 0 ? -12303292 : -6195161,
						border == 0 ? (int)(12f * AppState.density) : (int)(16f * AppState.density),
								border == 0 ? (int)(7f * AppState.density) : (int)(10f * AppState.density));
		
		if(border!=0){
			drawBlessQrcode(cav, h - (bottom>>1), w, h);

		}

	}

	 /**
	  * Smallest frame width that fits the logo and the first text line at 12dp, plus a 35dp
	  * margin. It creates paint and logoBitmap when needed and leaves paint's text size at 12dp.
	  */
	 public int getMinWidth(){
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.GRAY);

		}
		String mBlog;
		
		int textSize = (int) (12 * AppState.density);
		paint.setTextSize(textSize);
		mBlog = stringTable[80];
		if(logoBitmap==null)
			logoBitmap	= BitmapFactory.decodeResource(getResources(), R.drawable.share_frame_logo);
		return (int) paint.measureText(mBlog)
				+ logoBitmap.getWidth()+(int)(35f * AppState.density);
	}

	
	 /**
	  * Sets loginPending before launching so that onStop does not finish this activity. The result
	  * comes back as REQ_CODE_LOGIN.
	  */
	 public void handleLogin(){
        loginPending = true;
		Intent intent = new Intent();
		intent.setClass(this, ImeAccountActivity.class);
		intent.putExtra("type", (byte)1);
		startActivityForResult(intent, ImeMultiMediaActivity.REQ_CODE_LOGIN);
	 }
	/**
	 * response for result event
	 * 
	 * @param requestCode
	 *            a request code
	 * @param resultCode
	 *            a response code
	 * @param data
	 *            inform to response
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// The share chooser result is handled whatever the result code, so the view is told about
		// every return from sharing.
		if(requestCode == REQ_CODE_SHARE)
			mediaView.onCancelShare();
		else if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ImeMultiMediaActivity.REQ_CODE_ADD:
					// Needs data with a "param" string extra; its bytes go to the view with the OK
					// flag.
					mediaView.setResultData(data.getStringExtra("param").getBytes(),
						ImeMultiMediaActivity.MEDIA_RESULT_OK);
				loginPending = false;
				break;
			case ImeMultiMediaActivity.REQ_CODE_CAPTURE:
			case ImeMultiMediaActivity.REQ_CODE_PICK: {
				// Capture and pick results are both processed from the temp image path that the
				// camera was told to write to.
				String localPath=ResourceCache.dirs[39]+stringTable[14];	

				ImageSaver saver = new ImageSaver(data, localPath);
				byte result = saver.compressImage(null, this);
				// A negative result from compressImage means failure. Otherwise result - 1 is
				// passed on as the result flag, so 1 becomes 0 (MEDIA_RESULT_OK).
				if(result>=0){
					 try {
						 mediaView.setResultData(saver.data, (byte)(result - 1));
					 }
					 catch(OutOfMemoryError e1){
						 result = -1;
					 } 
					 catch(Exception e2){
						 result = -1;
					 }
				}
				// On failure a stat is recorded. Type 2 then closes the activity, while other
				// types show a toast and stay open.
				if (result < 0) {
					reportStat(requestCode);
					if (mediaType == 2)
						cancelAndFinish();
					else
						Toast.makeText(this, stringTable[11], Toast.LENGTH_SHORT)
								.show();
					
				}
				saver.close();
				break;
			}
			

			// Missing data counts as not logged in. After a successful login the label is
			// disabled, and if loginActionPending is set, the complete or share button is clicked
			// again according to pendingAction. If the view or the login label is missing, the
			// activity finishes instead.
			case REQ_CODE_LOGIN:

				if (loginButton != null && mediaView != null) {


					if (data != null) {
						isLoggedIn = data.getBooleanExtra("result", false);
					} else
						isLoggedIn = false;

					if (isLoggedIn) {

						loginButton.setText(R.string.mm_login);
						loginButton.setEnabled(false);
						loginButton.setOnClickListener(null);
						loginButton.getPaint().setFlags(
								Paint.ANTI_ALIAS_FLAG);

						if (loginActionPending) {
							if (pendingAction == 1)
								completeButton.performClick();
							else if (pendingAction == 2)
								shareButton.performClick();

						}

					} else {

						
						loginButton.setText(R.string.mm_not_login);
						loginButton.setEnabled(true);
						loginButton.setOnClickListener(this);
						loginButton.getPaint().setFlags(
								Paint.ANTI_ALIAS_FLAG);

					}

					
					break;
				} else {

					finish();
				}

			}
		}
		else {
			// Any result other than OK closes the activity, except for types 1, 5 and 6, which
			// stay open.
			switch (mediaType) {
			case 1:
			case 5:
			case 6:
				break;
			default:
				cancelAndFinish();
				break;
			}
		}
		

	}

	/**
	 * Cancelling any dialog that uses this listener closes the activity.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		cancelAndFinish();
	}

	/**
	 * A non-negative which is an item index from the DLG_LO_MG chooser; negative values are the
	 * standard button constants. Types 1 and 2 build their view only now and pass which + 1 as the
	 * start type.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {

		if (which >= 0) {
			switch (mediaType) {
			case 1:

				setTheme(android.R.style.Theme);
				setupMediaView(mediaType);
				// Only the first item sets loginPending, which keeps onStop from finishing the
				// activity while another screen covers it.
				if (which == 0)
					loginPending = true;
				mediaView.setStartType((byte)(which + 1));
				break;
			case 2: {

				setTheme(android.R.style.Theme);
				setupMediaView(mediaType);
				mediaView.setStartType( (byte)(which + 1));
				// loginPending is set before the camera or picker starts so the activity survives
				// onStop. It is cleared again only if starting that activity throws.
				loginPending = true;

				try {
					if (which == 0) {
						
						String temppath=ResourceCache.dirs[39]+stringTable[14];			
						
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes its full image to the temp path, which
						// onActivityResult reads back.
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(temppath)));
						startActivityForResult(cameraIntent,
								ImeMultiMediaActivity.REQ_CODE_CAPTURE);
						break;
					} else if (which == 1) {
						Intent intent = new Intent(Intent.ACTION_PICK);
		                intent.setType("image/*");
		                startActivityForResult(intent, REQ_CODE_PICK);
		                break;
					} else
						break;
				} catch (Exception e) {
				}
				loginPending = false;
				break;
			}
				
			}
	
		} else {
			switch (which) {
			// The positive button sets loginPending and launches target 27 through ImeLauncher.
			// Any other button closes the activity unless the type is 3.
			case DialogInterface.BUTTON_POSITIVE:
				try {
						loginPending = true;
						ImeLauncher.launchActivity(this, (byte) 27, null);
						break;	
				} catch (Exception e) {
					break;
				}
			default:				
				if (mediaType != 3) 
					cancelAndFinish();
				
				break;
			}
		}

	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		// Return asks the view first. When onCancel returns false the activity stays open; without
		// a view it closes.
		case R.id.bt_return:
			if (mediaView != null ? mediaView.onCancel() : true) {
				cancelAndFinish();
			}		
			break;
		case R.id.bt_share:
		{
			// For every type except 4, clickEnabled blocks a second share tap until it is reset.
			if (mediaType != 4) {
				if (!clickEnabled)
					break;
				else
					clickEnabled = false;

			}
			if (mediaView != null) {

				// On the view's last step, networkType 0 shows the select dialog and keyboard mode
				// shows the data-usage dialog with a MediaStartCallback. Otherwise the upload task
				// starts, with a progress dialog for every type except 4. Before the last step,
				// the tap is passed to onCompelet.
				if (mediaView.isLast()) {		
					SystemInfo.updateNetworkProxy(this);
					SystemInfo.initPlatformFlag(this);
					if(AppState.networkType == 0 &&mediaType != 4){
						showDialog(DLG_SELECT);
						clickEnabled = true;
					}
					else if (AppState.isKeyboardModeActive()){
						showFlowDialog();
						loginpar = new MediaStartCallback(this, this);
					}
					else {
						if (mediaType != 4)
							showDialog(DLG_PROGRESS);
						// The task is created once and reused; start is called on each accepted
						// share.
						if (uploadThread == null)	
							uploadThread = new ShareUploadTask(this, mediaView, true, mediaType);
						uploadThread.start();

						pendingAction = 2;
					}
					
				} else {

					mediaView.onCompelet(R.id.bt_share,
							(byte) 1, false);

				}
			}
		}
			break;
		// In keyboard mode a login goes through the data-usage dialog first. Otherwise it starts
		// at once, with no action to replay afterwards.
		case R.id.bt_login:
			if (AppState.isKeyboardModeActive()){
				showFlowDialog();
				loginpar = new LoginCallback(this);
			}
			else {
				loginActionPending = false;
				handleLogin();
			}
			break;
		case R.id.bt_complete:
		{
			// The click guard applies only when the view's checkMultiClick returns true.
			if (mediaType != 4)
			{
				if(mediaView.checkMultiClick()){
					if (!clickEnabled)
						break;
					else
						clickEnabled = false;
				}
			}
			if (mediaView != null) {

				// Finish types: 1 uploads when the view reports it is on its last step, 2 logs in
				// and uploads through ShareUploadTask, 3 completes directly after the network
				// checks.
				if (finishType == 1) {

					if (mediaView.isLast()) {
						
						SystemInfo.updateNetworkProxy(this);
						SystemInfo.initPlatformFlag(this);
						if(AppState.networkType == 0 &&mediaType != 4){
							showDialog(DLG_SELECT);
							clickEnabled = true;
						}
						else if (AppState.isKeyboardModeActive()){
							showFlowDialog();
							loginpar = new MediaCompleteCallback(this);
						}
						else{
							pendingAction = 1;
							if (mediaType != 4)
								showDialog(DLG_PROGRESS);
							mediaView.onCompelet(R.id.bt_complete, finishType, false);
						}
					}
					else
						mediaView.onCompelet(0, finishType, false);
				} 
				else if (finishType == 2) {

					// Sends log request 3 when some network is present, then shows the login
					// progress dialog while the upload task runs.
					SystemInfo.updateNetworkProxy(this);
					SystemInfo.initPlatformFlag(this);

					if (AppState.networkType != 0)
						new LogRequest((byte) 3).connect();

					showDialog(DLG_LOGIN);
					if (uploadThread == null)
						uploadThread = new ShareUploadTask(this, mediaView, false, mediaType);
					uploadThread.start();
				} else if (finishType == 3) {

					SystemInfo.updateNetworkProxy(this);
					SystemInfo.initPlatformFlag(this);

					if(AppState.networkType == 0&&mediaType != 4){
						showDialog(DLG_SELECT);
						clickEnabled=true;
					}
					else if (AppState.isKeyboardModeActive()){
						showFlowDialog();
						loginpar = new MediaSimpleCallback(this);
					}
					else{
						mediaView.onCompelet(R.id.bt_complete,
								finishType, false);
					}

				}

			}

		}

			break;
		// Opens the privacy dialog; its confirm listener reads the radio group.
		case R.id.bt_private:
			showDialog(DLG_PRIVATE_SET);
			break;
			
		default: 
			break;
		}

	}

	/**
	 * response configuration changed.
	 * 
	 * @param newConfig
	 *            new configuration
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		// Screen metrics are refreshed before the view reacts. The flag is reported later with
		// text share results.
		super.onConfigurationChanged(newConfig);

		SystemInfo.updateScreenMetrics(getResources());
		if (mediaView != null)
			mediaView.onConfigChanged(newConfig);
		if (mediaView instanceof GeoLocateView)
			((GeoLocateView) mediaView).invalidate();
		
		orientationChanged = true;
	}

	/**
	 * initialize all sub view and select information.
	 * 
	 * @param state
	 *            state info
	 */
	@Override
	protected final void onCreate(Bundle state) {

		// The wake lock is acquired first and released only in onDestroy.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "mutimedia");
		wakeLock.acquire();

		if (rectBottom == -1)
			rectBottom = getIntent().getIntExtra("rect_btm", -1);

		fromSource = getIntent().getByteExtra("from", (byte) 0);

		mediaType = getIntent().getByteExtra("type", (byte) 0);

		// Resources, directories, network, screen metrics and settings are set up before the
		// string table and the views, because the later steps read ResourceCache.dirs and
		// AppState.
		ResourceCache.loadResources(this, false);
		SystemInfo.initDirectories(this);

		SystemInfo.updateNetworkProxy(this);
		SystemInfo.initPlatformFlag(this);

		SystemInfo.updateScreenMetrics(getResources());

		SystemInfo.initAppInfo(this);
		SystemInfo.initRequestHeaders(this);

		ImeSettings.loadSettings(this, true);
		this.nightMode=AppState.settings.isFlagSet(32);

		initMMLog();

		NetworkTask.setContext(this);
		orientationChanged=false;
		if (stringTable == null)
			stringTable = AssetFiles.readAssetStrings(this, "multimedia");

		// tIndex and gIndex select a template: tIndex becomes the media type, and gIndex selects
		// string entry 100 + gIndex, so gIndex 1 reads entry 101.
		byte tIndex = getIntent().getByteExtra("tIndex", (byte) 0);

		int index = getIntent().getByteExtra("gIndex", (byte) 1);
		// Types 3 and 4 always complete with finishType 1, and type 7 with 3.
		if (mediaType == 4 || mediaType == 3)
			finishType = 1;
		else{
			if (mediaType == 7)
				finishType = 3;
			else
				finishType = getIntent().getByteExtra("finish_type",
						(byte) 1);
		}

		// 模板方式启动时，从字符串表中取出对应的模板路径
		if (tIndex != 0 && mediaType == 0) {

			boolean status = false;

			// The lookup needs a tIndex other than -1 and an entry in range; otherwise the type
			// falls back to 6 with an empty start path. For example, gIndex 3 reads entry 103 only
			// when the table holds more than 103 entries.
			if (tIndex != -1 && stringTable != null
					&& stringTable.length > 0 && index - 1 + 101 < stringTable.length) {
				mediaType = tIndex;
				startPath = stringTable[index - 1 + 101];

				status = true;

			} 

			if (!status) {
				mediaType = 6;
				startPath = "";
			}

		}

		// Directories 39 and 54 are created before any view runs. Directory 39 holds the temp
		// image used by capture and pick.
		ensureDirectory(ResourceCache.dirs[39]);
		ensureDirectory(ResourceCache.dirs[54]);

		// Types 3 to 6 get the plain platform theme before super.onCreate. Types 1 and 2 get it
		// later, when the chooser builds their view.
		switch (mediaType) {
		case 3:
		case 4:
		case 5:
		case 6:
			setTheme(android.R.style.Theme);
			break;
				
		// Type 0 means no usable media type was passed and no template was resolved, so the
		// activity closes before any view or dialog is built.
		case 0:
			super.onCreate(state);
			finish();
			return;
		}

		super.onCreate(state);

		if (AppState.sdkVersion >= 5)
			AccountLoader.promptLoginIfNeeded(this);

		// The title is removed here, before setupMediaView sets any content view, since the window
		// feature has to be requested first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The record store used by reportStat is created once per process.
		if (AppState.backupRecordStore == null) {

			AppState.backupRecordStore = new RecordStore((byte) 2);
			AppState.backupRecordStore.init();
		}

		switch (mediaType) {
		case 1:
		case 2:
			showDialog(ImeMultiMediaActivity.DLG_LO_MG);
			break;
		case 3:
		case 5:
		case 6:
		case 7:
			setupMediaView(mediaType);
			break;
		// Type 4 gets its data at once from the "param" extra, with flag 0 when "init" is true
		// (the default) and 1 otherwise. An "orientation" extra that differs from the current
		// orientation sets orientationChanged.
		case 4: {
			setupMediaView(mediaType);
			byte[] param = getIntent().getByteArrayExtra("param");
			boolean init = getIntent().getBooleanExtra("init", true);
			mediaView.setResultData(param, init ? (byte) 0 : (byte) 1);
			int imeOri = getIntent().getIntExtra("orientation", -1);
			if(imeOri != -1 && imeOri != getResources().getConfiguration().orientation)
				orientationChanged = true;
		}
			break;
		}

		// Resets the static flag so a value left over from earlier cannot stop onStop from
		// finishing this activity.
		loginPending = false;
		
	}

	/**
	 * Builds the dialog for each id used with showDialog; an unknown id returns null. DLG_LO_MG
	 * lists two choices for types 1 and 2 and sends item clicks and cancels to this activity.
	 */
	@Override
	protected final Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		String message = null;

		switch (id) {
		case DLG_LO_MG:

			String[] items = null;

			if (mediaType == 1) {
				items = new String[] { stringTable[3], stringTable[4] };
				message = stringTable[6];
			} else if (mediaType == 2) {
				items = new String[] { stringTable[1], stringTable[2] };
				message = stringTable[7];
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_item, items);

			AlertDialog.Builder builder = buildMessageDialog(message, null, getResources()
					.getString(R.string.bt_cancel), true, null, false, null,
					false);

			builder.setAdapter(adapter, this);
			builder.setOnCancelListener(this);

			dialog = builder.create();

			break;
		case DLG_MSGINFO:
			String title = AppState.appTitle;

			builder = buildMessageDialog(title, stringTable[8], null, false,
					null, false, getString(R.string.bt_close), false);

			dialog = builder.create();

			break;
		case DLG_PRIVATE_SET:
			dialog = buildPrivateDialog(AppState.appTitle).create();
			break;
		case DLG_LOGIN:
			ProgressDialog progbar = new ProgressDialog(this);

			progbar.setTitle(R.string.app_name);
			progbar.setMessage(ImeMultiMediaActivity.stringTable[82]);
			progbar.setCancelable(false);
			dialog = progbar;
		break;
		// In the select dialog, cancel only dismisses, while the middle button reaches onClick as
		// BUTTON_POSITIVE.
		case DLG_SELECT:
			dialog = buildMessageDialog(AppState.appTitle,stringTable[16],getString(R.string.bt_cancel),false
					,stringTable[17],true,null,false).create();

			break;
		case DLG_BLESS:
			dialog = buildMessageDialog(AppState.appTitle, stringTable[92], null, false, null, false, getString(R.string.bt_close),
					false).create();
			break;
		// The upload progress dialog has a cancel button and ignores the back key. The other
		// progress dialog can be cancelled and reports its dismissal.
		case DLG_PROGRESS:
			dialog = createProcessDialog(stringTable[0], true, false,true, false);
			break;
		case DLG_SMS:
			dialog = createProcessDialog(stringTable[93], false, true,false, true);
			break;
			
		}

		return dialog;
	}

	@Override
	protected final void onDestroy() {

		// Tears down the view, any data-usage dialog still showing and the wake lock, then saves
		// the counters created in onCreate. When killOnDestroy is set, the process ends, which
		// also discards all static state.
		super.onDestroy();

		if (mediaView != null) {
			mediaView.onDestory();
			mediaView = null;
		}
		
		if (AppState.alertDialog != null && AppState.alertDialog.isShowing()) {
			AppState.alertDialog.dismiss();
			AppState.alertDialog = null;
		}

		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		multimediaLog.save(true);
		if(killOnDestroy)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * notify event.
	 * 
	 * @param keyCode
	 *            event type
	 * @param event
	 *            event data.
	 * @return event exec result.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the activity for every type except 3 and 7, where the view may consume the
		// key and the activity closes only when the view returns false. After closing, the key
		// still falls through to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (mediaType != 3
					&& mediaType != 7) {
				delBlank();

			} else {
				if (!((View)mediaView).onKeyDown(keyCode, event))
					delBlank();
				else
					return true;
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected final void onStop() {
		
		// If the activity stops without finishing, it is closed unless loginPending shows that
		// another activity was started on purpose. That one stop uses up the flag.
		super.onStop();

		if (!isFinishing()) {

			if (loginPending) {

				loginPending = false;

			} else
				cancelAndFinish();

		}

	}



	/**
	 * Shows or hides the night overlay. Before setupMediaView has run, it only stores the flag.
	 */
	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;

		if (nightLayout != null) {
			nightLayout.setVisibility(this.nightMode ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Re-enables share and complete taps once an upload has ended.
	 */
	public void setUploadFinish(){
		clickEnabled = true;
	}

	/**
	 * Broadcasts the upload outcome and finishes. Result 2 adds the picture path returned by
	 * onCompelet. Result 1 adds the URL, title, verify code and notice built from aResultTxt, and
	 * returns without broadcasting when aResultTxt is null. Any other result broadcasts only the
	 * code.
	 */
	public void setUploadResult(byte mResult, String[] aResultTxt, byte mTitleIndex) {
		Intent myintent = new Intent();
		myintent.setAction("com.baidu.input.mm");
		myintent.putExtra("result", mResult);
		switch(mResult){
			case RESULT_ACTIVITY_NOT_FINISH:// 请求成功，分享图片
				myintent.putExtra("pic_path", mediaView.onCompelet(R.id.bt_complete, (byte) 2, true));
				break;
			case 1: {// 请求成功，分享文字
					if (aResultTxt == null) return;
					String url=aResultTxt[1];
					String vrCode = null;
					String times = null;
					// Title index 45 carries only the URL. Other titles also read a code at index
					// 2 and a count at index 3.
					if (mTitleIndex != 45) {
						vrCode = aResultTxt[2];
						times = aResultTxt[3];
					}
						
						myintent.putExtra("url", url);
						myintent.putExtra("til_str", stringTable[mTitleIndex]);
						
						if (vrCode != null) 
							myintent.putExtra("verify_code", stringTable[75] + vrCode);
					
						// A count that does not parse as a number stays 0.
						int vTimes = 0;
						if(times != null) {
							
							try {
									vTimes = Integer.valueOf(times);
							} catch (NumberFormatException mE) {}
						}
						
						// In private mode the notice holds the count, the code and the strings
						// around them when a code exists, and is empty otherwise. In public mode
						// it is the count between strings 46 and 74; for example, times "5" gives
						// string 46 + "5" + string 74.
						String ttlNotie = 

								ImeSettings.mmPrivate ? 
								
										(vrCode != null ? vTimes + stringTable[76] + vrCode + stringTable[77]
				                : ""):stringTable[46] + vTimes + stringTable[74];
						if(mTitleIndex != 45)
						myintent.putExtra("ttl_notie",ttlNotie);
						
						myintent.putExtra("oriChanged",orientationChanged);
				}
				break;
				
		}
		sendBroadcast(myintent);
		finish();
	}

	/**
	 * Builds share text from aFiles (alias at index 1, optional URL at index 2) and starts the
	 * view's share intent with REQ_CODE_SHARE. Returns false when there is no view, fewer than two
	 * entries or no intent, or when the launch throws, which also shows a toast.
	 */
	public final boolean startIntentChoose(String[] aFiles, String content, byte mQrcodePos, boolean mOnlyShare) {
		if(mediaView!=null&&aFiles!=null&&aFiles.length>1){
			Intent intent= mediaView.getMmIntent();
			
			String vAlias = aFiles[1];
			String vUrl = aFiles.length > 2? aFiles[2]:null;

			String desc= null; 
			if(vUrl != null)
							desc = vAlias + stringTable[75] + vUrl;
			else 
							desc = vAlias;
			// Every position except 7 appends string 49.
			if(mQrcodePos != 7)
							desc += " " + stringTable[49];
							
			if(intent!=null){

				// Position 1 with content, and position 3, replace the text with a template whose
				// "##" is filled in, which also drops the suffix from string 49.
				if(mQrcodePos == 1)
								{if(content!=null)
											desc = stringTable[50].replace("##", "#" + content + " " + (vUrl==null ? vAlias:vAlias + stringTable[75]+ vUrl)+" ");
								}
				else if(mQrcodePos == 3)
								desc = stringTable[68].replace("##", vUrl!=null ? vAlias + stringTable[75]+ vUrl : vAlias);
				
				intent.putExtra("sms_body", desc);
				intent.putExtra("android.intent.extra.TEXT", desc);
				// Unless mOnlyShare is set, the intent is redirected to ImeUserExperienceActivity
				// with key 9, keeping the extras already set.
				if(!mOnlyShare){
						intent.setClass(this, ImeUserExperienceActivity.class);
						intent.putExtra("key", (byte) 9);
				}
				try{
					this.startActivityForResult(intent, REQ_CODE_SHARE);
					return true;
				}
				catch(Exception e)
				{
					Toast.makeText(this, stringTable[90], Toast.LENGTH_SHORT).show();
					return false;
				}
			}
				
		}
		return false;
		
	}

}
