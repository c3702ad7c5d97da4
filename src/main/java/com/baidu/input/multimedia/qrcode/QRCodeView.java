/*
 * Shows the text of a scanned code in a scrolling panel and drives the complete and share buttons
 * around it. setResultData decodes the bytes and runs parseContent, which uses isSkinLink to
 * decide whether the text holds a downloadable link and fills downloadLink, fileName, displayText,
 * linkType and asciiLink. onCompelet reads those fields: share opens a chooser with the text; the
 * other button launches ImeUpdateActivity for an ASCII link, passes plain text on through
 * setUploadResult, or restarts the capture screen when nothing was scanned. hasResult gates that
 * choice and is what isLast reports.
 */
package com.baidu.input.multimedia.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.multimedia.ShareCallback;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeCaptureActivity;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.ImeUpdateActivity;
import com.baidu.input_baidutv.R;

import java.net.URL;
import java.net.URLDecoder;

public final class QRCodeView extends ScrollView implements ShareCallback {

	private TextView titleView;
	private Button completeButton;
	private Button shareButton;
	private String content;
	private TextView contentView;
	private LinearLayout container;
	private ImageView skinImage;
	private Context mContext;
	private boolean hasResult = false;
	private String downloadLink;
	private String fileName;
	private boolean asciiLink = false;
	private byte linkType;
	private String displayText;
	private float textSize;

	public QRCodeView(Context context,
			RelativeLayout relativeLayout, byte style, String string) {
		super(context);
		mContext = context;

		completeButton = (Button) relativeLayout
				.findViewById(R.id.bt_complete);
		completeButton.setText(ImeMultiMediaActivity.stringTable[9]);
		shareButton = (Button) relativeLayout.findViewById(R.id.bt_share);

		// Share stays disabled until setResultData receives a non-empty result.
		setViewState(shareButton, false, false);

		titleView = (TextView) relativeLayout.findViewById(R.id.locate_title);
		titleView.setText(ImeMultiMediaActivity.stringTable[23]);

		textSize = 22f;

		contentView = new TextView(context);
		contentView.setTextColor(0xee404040);
		contentView.setTextSize(textSize);
		contentView.setBackgroundColor(0);
		contentView.setLineSpacing(0, 1.25f);

		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		skinImage = new ImageView(context);
		skinImage.setVisibility(GONE);
		// The skin picture stays hidden until isSkinLink finds a link, and keeps a scaled gap
		// below it.
		skinImage.setPadding(0, 0, 0, (int) (25 * AppState.scale));
		container.addView(skinImage);
		RelativeLayout relative = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		relative.addView(contentView, lp);
		container.addView(relative);
		addView(container);

	}

	/**
	 * A string that java.net.URL accepts counts only if isSkinLink accepts it too. Its query
	 * parameters n and a become name and author lines in displayText: "n=Blue%20Sky&a=Tom" shows
	 * "Blue Sky" and "Tom", while fileName keeps the still encoded "Blue%20Sky". Any exception,
	 * such as a malformed URL, switches to searching the text for an embedded link.
	 */
	private boolean parseContent() {
		boolean complete = false;

		try {
			URL url = new URL(content);
			String query;

			if (isSkinLink(content)) {
				downloadLink = content;
				query = url.getQuery();
				if (query != null) {
					String[] params = query.split("[&]");

					if (params != null) {
						StringBuilder builder = new StringBuilder();
						String[] pair;
						for (String param : params) {
							pair = param.split("[=]");
							if ("n".equals(pair[0])) {
								builder.append(mContext
										.getString(R.string.mm_name));
								fileName = pair[1];
								builder.append(URLDecoder.decode(pair[1],
										"UTF-8")).append('\n');
							} else if ("a".equals(pair[0])) {
								builder.append(mContext
										.getString(R.string.mm_auther));
								builder.append(URLDecoder.decode(pair[1],
										"UTF-8")).append('\n');
							}
						}
						displayText = builder.toString();
					}
				}
				complete = true;
			}
		} catch (Exception e) {
			// not a plain URL: look for a link embedded in the text
			int startIndex = content.indexOf("http://");
			if (startIndex >= 0) {
				downloadLink = content.substring(startIndex);
				complete = isSkinLink(downloadLink);
				if (complete) {
					int index = content.indexOf(getContext().getString(
							R.string.mm_qrcode_skinname));
					int index1 = content.indexOf("\n");
					try {
						// fileName runs from one character after the label's position to the first
						// line break. A missing label gives -1 and so starts at 0, and an
						// out-of-range pair leaves fileName as it was.
						fileName = content.substring(index + 1, index1);
					} catch (Exception exception) {
					}
				}
			}
		}
		return complete;
	}

	/**
	 * The two launchers differ only in the type extra, 4 here and 5 in startUpdateFromContext;
	 * onCompelet uses this one for linkType 2 and the other for 1.
	 */
	private void startUpdateFromView(String url, String filename) {
		ImeMultiMediaActivity.loginPending = true;
		Intent i = new Intent();
		i.putExtra("type", (byte) 4);
		i.putExtra("dlink", url);
		i.putExtra("name", filename);
		i.putExtra("exhibit", true);
		i.setClass(getContext(), ImeUpdateActivity.class);
		((Activity) this.getContext()).startActivity(i);
	}

	private void startUpdateFromContext(String url, String filename) {
		ImeMultiMediaActivity.loginPending = true;
		Intent i = new Intent();
		i.putExtra("type", (byte) 5);
		i.putExtra("dlink", url);
		i.putExtra("name", filename);
		i.putExtra("exhibit", true);
		i.setClass(getContext(), ImeUpdateActivity.class);
		((Activity) mContext).startActivity(i);
	}

	/**
	 * Adding 4 to indexOf turns a miss (-1) into 3 and any hit into at least 4. exts[11] is tried
	 * first, and linkType records 1 or 2 for the extension that was searched last. The link up to
	 * four characters past the match must be ASCII; asciiLink then becomes true, the skin picture
	 * is shown and true is returned.
	 */
	private boolean isSkinLink(String string) {
		boolean isSkin = false;
		int endIndex = string.indexOf(ResourceCache.exts[11]) + 4;
		linkType = 1;
		if (endIndex < 4) {
			endIndex = string.indexOf(ResourceCache.exts[1]) + 4;
			linkType = 2;
		}
		if (endIndex >= 4) {
			String url = string.substring(0, endIndex);
			for (int i = 0; i < url.length(); i++) {
				char c = url.charAt(i);
				if (c < 0 || c > 127) {
					asciiLink = false;
					return false;
				}
			}
			asciiLink = true;

			skinImage.setVisibility(VISIBLE);
			skinImage
					.setImageResource(R.drawable.mm_qrcode_skin);
			isSkin = true;
		}
		return isSkin;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		int height = getHeight(), width = getWidth();
		// Padding is one eighth of each dimension and is recomputed on every draw: an 800x480 view
		// gets 100 on the left and right and 60 on the top and bottom.
		setPadding(width >> 3, height >> 3, width >> 3, height >> 3);
		super.onDraw(canvas);
	}

	/**
	 * Only the action and type are set, with no text, and usage counter 70 is bumped.
	 */
	public final Intent getMmIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		ImeMultiMediaActivity.multimediaLog
		.incrementShort(70);
		return intent;
	}

	/**
	 * Drops the view's references; the other methods use these fields and must not run afterwards.
	 */
	public final void onDestory() {
		titleView = null;
		completeButton = null;
		shareButton = null;
		content = null;
		contentView = null;
		container = null;
		skinImage = null;
		downloadLink = null;
		fileName = null;
		System.gc();
	}

	/**
	 * Without tint only the enabled state changes. With tint, a TextView (a Button included) gets
	 * white or grey text, and an ImageButton full or half alpha.
	 */
	public final void setViewState(View view, boolean enabled, boolean tint) {
		view.setEnabled(enabled);
		if (tint) {
			if (view instanceof TextView) {
				((TextView) view).setTextColor(enabled ? 0xffffffff : 0xff66696b);
			} else if (view instanceof ImageButton) {
				((ImageButton) view).setAlpha(enabled ? 255 : 128);
			}
		}
	}

	@Override
	public void setResultData(byte[] resultData, byte view) {
		if (resultData != null && resultData.length > 0) {
			// Decoded with the platform's default charset.
			content = new String(resultData);
			String temContent = content;
			boolean bo = parseContent();
			if (bo) {
				completeButton.setText(R.string.bt_download);
				// displayText from the query wins; otherwise the text is cut before the
				// download-link label if that label is present.
				if (displayText != null) {
					temContent = displayText;
				} else {
					int index = this.content.indexOf(getContext()
							.getString(R.string.mm_dn_link));
					if (index >= 0) {
						temContent = content.substring(0, index);
					}
				}
			} else {
				completeButton
						.setText(ImeMultiMediaActivity.stringTable[9]);
			}
			contentView.setText(temContent);
			hasResult = true;
			setViewState(shareButton, true, false);
		} else {
			content = null;
			contentView
					.setText(view == 0 ? ImeMultiMediaActivity.stringTable[18]
							: ImeMultiMediaActivity.stringTable[73]);
			hasResult = false;
			setViewState(shareButton, false, false);

			completeButton
					.setText(ImeMultiMediaActivity.stringTable[47]);
		}
		setViewState(completeButton, true, true);
	}

	public final boolean onCancel() {
		return true;
	}

	public final String onCompelet(int btnID, byte currentState, boolean sdCard) {
		switch (btnID) {
		case R.id.bt_share: {
			if (content != null) {
				ImeMultiMediaActivity.loginPending = true;
				((ImeMultiMediaActivity) getContext())
						.startIntentChoose(new String[] { null, content, null }, null,
								(byte) 4, false);
			}
			break;
		}
		// Every button other than share lands here.
		default: {
			if (hasResult) {
				if (asciiLink) {
					// name prefers fileName, else the last path segment up to its first dot, so
					// ".../blue.x" gives "blue"; with neither, nothing is launched.
					int nameIndex = downloadLink.lastIndexOf("/");
					String name = null;
					String addition = null;

					String url = null;
					if (nameIndex >= 0) {
						addition = (String) downloadLink.subSequence(
								nameIndex + 1, downloadLink.length());
					}
					if (this.fileName != null) {
						name = this.fileName;

					} else if (addition != null) {
						name = addition.substring(0, addition.indexOf('.'));
					}
					// AppState.urlParams is joined to the link with '&'.
					StringBuilder builder = new StringBuilder(downloadLink);
					builder.append('&');
					builder.append(AppState.urlParams);
					url = builder.toString();
					if (name != null) {
						if (linkType == 1) {
							startUpdateFromContext(url, name);
						} else if (linkType == 2) {
							startUpdateFromView(url, name);
						}
					}
				} else {
					if (btnID != R.id.bt_share) {
						ImeMultiMediaActivity.multimediaLog
								.incrementShort(68);
					}
					((ImeMultiMediaActivity) getContext()).setUploadResult(
							(byte) 1, new String[] { null, content, null },
							(byte) 45);
				}
			} else {
				// nothing scanned yet: restart the capture screen
				((ImeMultiMediaActivity) getContext()).killOnDestroy = false;
				Intent intent = new Intent();
				intent.setClass(getContext(), ImeCaptureActivity.class);
				intent.putExtra("key", 48424);
				intent.putExtra("again", true);
				getContext().startActivity(intent);
				((Activity) getContext()).finish();
			}
		}
		}
		return null;
	}

	public final void onCancelUpload() {
	}

	public void onCancelShare() {
	}

	public final void onConfigChanged(Configuration newConfig) {
	}

	public final boolean isLast() {
		return hasResult;
	}

	@Override
	public boolean checkMultiClick() {
		return true;
	}

	public void setStartType(byte type) {

	}

	@Override
	public void onFinishPicPath() {

	}
}
