/*
 * Shows one notification item and runs its action. load fills in the title, the formatted date and
 * the web content, and sets the confirm button's label, icon and enabled state from the item type.
 * onClick routes the delete button to a confirmation dialog, refresh to a page reload, and confirm
 * to handleNotiAction. handleNotiAction maps the type to an Intent through create helpers; these
 * return null when the network (and, for downloads, the SD card) is unavailable. It starts the
 * intent with key 48424 after setting ImeNotiCenterActivity.launchedFromNoti. clean dismisses any
 * dialog, stops the web view and dismisses the item.
 */
package com.baidu.input.noti;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.LogRequest;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeNotiCenterActivity;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.ImeUpdateActivity;
import com.baidu.input_baidutv.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotiDetailView
  extends FrameLayout
  implements View.OnClickListener
{
  /**
   * Holds whichever dialog was shown last (delete confirmation or cell-version warning) so clean
   * can dismiss it.
   */
  private AlertDialog dialog;
  private Animation loadingAnimation;
  /**
   * The item currently shown, set by load; while it is null, load leaves the views untouched.
   */
  NotiItem info;
  WebView webView;
  private WebViewClient webViewClient;
  ImageView loadingView;
  private TextView titleView;
  private TextView dateView;
  TextView noNetView;
  private TextView deleteView;
  private TextView refreshView;
  private TextView confirmView;

  public NotiDetailView(Context context)
  {
    super(context);
    this.webViewClient = new NotiWebViewClient(this);
    LinearLayout layout=null;
    LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
    layout = (LinearLayout)inflater.inflate(R.layout.noti_detail, null);
    this.titleView = ((TextView)layout.findViewById(R.id.noti_detail_title));
    this.dateView = ((TextView)layout.findViewById(R.id.noti_detail_date));
    this.webView = ((WebView)layout.findViewById(R.id.noti_detail));
    this.noNetView = ((TextView)layout.findViewById(R.id.noti_detail_nonet));
    this.loadingView = ((ImageView)layout.findViewById(R.id.noti_detail_loading));
    this.deleteView = ((TextView)layout.findViewById(R.id.noti_detail_delete));
    this.refreshView = ((TextView)layout.findViewById(R.id.noti_detail_refresh));
    this.confirmView = ((TextView)layout.findViewById(R.id.noti_detail_confirm));
    this.loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.words_refresh_anim);
    this.webView.setBackgroundColor(-1315859);
    this.deleteView.setOnClickListener(this);
    this.refreshView.setOnClickListener(this);
    this.confirmView.setOnClickListener(this);
    addView(layout);
  }

  /**
   * initDirectories runs before AppState.sdcardReady is read, so the check sees fresh state; when
   * not ready, a toast is shown and false returned.
   */
  private boolean checkSdcardAvailable() {
    SystemInfo.initDirectories(getContext());
    if (!(AppState.sdcardReady))
    {
      Toast.makeText(getContext(), R.string.sdcard_removed, Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  /**
   * Refreshes the network state first; a networkType of 0 or below counts as offline and shows a
   * toast.
   */
  private boolean checkNetworkAvailable() {
    SystemInfo.updateNetworkProxy(getContext());
    if (AppState.networkType <= 0)
    {
      Toast.makeText(getContext(), R.string.str_network_unavailable, Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  /**
   * Network is required even for the local case. If the file at dirs[8] + dirs[13] exists, it is
   * launched directly with code 8 and null is returned, so handleNotiAction starts nothing more;
   * otherwise an ImeUpdateActivity intent with type 7 and auto=true is returned.
   */
  final Intent createInstallIntent() {
    if (!checkNetworkAvailable())
      return null;
    String str = null;
    Object filepath = null;
    File file = null;
    str = ResourceCache.dirs[8] + ResourceCache.dirs[13];
    file = new File(str);
    if (file.exists())
    {
      ImeLauncher.launchActivity(getContext(), (byte)8, str);
    }
    else if (checkNetworkAvailable())
    {
      filepath = new Intent();
      ((Intent)filepath).putExtra("type", (byte)7);
      ((Intent)filepath).putExtra("auto", true);
      ((Intent)filepath).setClass(getContext(), ImeUpdateActivity.class);
      return (Intent)filepath;
    }
    return null;
  }

  /**
   * Returns an ImeUpdateActivity intent with type 3, or null when offline.
   */
  private Intent createUpdateCheckIntent() {
    if (!checkNetworkAvailable())
      return null;
    Intent intent = new Intent(getContext(), ImeUpdateActivity.class);
    intent.putExtra("type", (byte)3);
    return intent;
  }

  /**
   * Returns the inner_ver of the first engine cell whose server_guid equals the parsed number, or
   * -1 if none matches or the text is not an integer (e.g. "abc", or an empty string).
   */
  private int findCellInnerVersion(String serverver)
  {
   int ver = -1;
    CellInfo[] cellInfos = null;
    int i = 0;
    int j = 0;
    int k = 0;
    try {
      k = Integer.valueOf(serverver).intValue();
    } catch (NumberFormatException e) {
      return -1;
    }
    // The array is sized and filled with fresh CellInfo objects before the engine lock is taken;
    // PlCellGetinfo fills it and returns how many entries are valid, and only those j entries are
    // searched.
    i = AppState.imeEngine.PlCellCount();
    cellInfos = new CellInfo[i];
    int m=0;
    while (m < i) {
      cellInfos[m] = new CellInfo();
      ++m;
    }
    synchronized (AppState.imeEngine)
    {
      j = AppState.imeEngine.PlCellGetinfo(cellInfos);
    }

    m = 0; 
    while (m < j) {
      if (cellInfos[m].server_guid == k)
      {
        ver = cellInfos[m].inner_ver;
        break;
      }
      ++m;
    }
    
    return ver;
  }

  /**
   * Returns false after showing a warning dialog, blocking the action. Type 9 is blocked when its
   * cell (name with every "w" removed, e.g. "w123" becomes 123) is not installed. Type 17 is
   * blocked when the version from the JSON payload is already installed. All other types pass.
   */
  private boolean checkNotiAllowed(NotiItem info) {
    if (info == null)
      return false;
    switch (info.type) {
      case 9:
        int index = findCellInnerVersion(info.name.replace("w", ""));
        if (index < 0)
        {
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
	        alertDialogBuilder.setTitle(ResourceCache.extraFiles[14]);

	        alertDialogBuilder
	              .setMessage(ResourceCache.extraFiles[16])
	              .setNeutralButton(R.string.bt_confirm, null).setCancelable(false);
        		this.dialog = alertDialogBuilder.create();
        		this.dialog.show();
        		return false;
        }
        break;
      case 17:
      	String ver = null;
        try {
          // A JSON parse failure leaves ver null, which skips the check and allows the action; a
          // missing key yields an empty string from optString, which parses to -1 and also allows
          // it.
          ver = new JSONObject(info.jsonPayload).optString(NotiItem.keys[20]);
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
        
        if (ver != null)
        {
	        if (findCellInnerVersion(ver) >= 0)
	        {
	          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
	          alertDialogBuilder.setTitle(ResourceCache.extraFiles[14]);

	          alertDialogBuilder
	            .setMessage(ResourceCache.extraFiles[15])
	            .setNeutralButton(R.string.bt_confirm, null).setCancelable(false);
        		this.dialog = alertDialogBuilder.create();
        		this.dialog.show();
        		return false;
        	 }
        }
        break;
      default:
        break;
      }

    return true;
  }
  /**
   * Types 32 and 33 start a download directly and build no intent; types 9 and 17 must pass
   * checkNotiAllowed first; unlisted types do nothing.
   */
  private void handleNotiAction(NotiItem info) {
    Intent intent = null;
    if (info == null)
      return;
    switch (info.type) {
    case 11:
      intent = createActionIntentForType(info.version);
      break;
    case 12:
      intent = createUpdateCheckIntent();
      break;
    case 19:
    case 18:
      String ver=null;
      try {
        JSONObject jsonObject = new JSONObject(info.jsonPayload);
        // The null fallback makes a missing key give null rather than an empty string; any parse
        // error also leaves ver null.
        ver=jsonObject.optString(NotiItem.keys[25], null );
      }
      catch (Exception e) {
      }
      intent = createUpdateIntent(info.extra, ver, info.type);
      break;
    case 32:
    case 33:
      startDownloadAction(info.extra);
      break;
    case 9:
    case 17:
      if (!(checkNotiAllowed(info))) 
      {
        return ;
      }
      intent = createDownloadIntent(info.extra);
      break;
    case 16:
      intent = createInstallIntent();
      break;
    case 48:
      intent = createKeyedIntent(info.extra, info.key);
      break;
    default:
      return ;
    }

    // A null intent means a helper refused (no network, no SD card, or a direct launch already
    // happened), so nothing is started.
    if (intent == null) {
      return ;
    }
    ImeNotiCenterActivity.launchedFromNoti = true;
    intent.putExtra("key", 48424);
    getContext().startActivity(intent);
    return ;
  }

  /**
   * Requires both network and SD card; returns an ImeUpdateActivity intent with type 6 and the
   * link in dlink.
   */
  final Intent createDownloadIntent(String extra) {
    if ((!(checkNetworkAvailable())) || (!(checkSdcardAvailable())))
      return null;
    Intent intent = new Intent();
    intent.putExtra("type", (byte)6);
    intent.putExtra("dlink", extra);
    intent.setClass(getContext(), ImeUpdateActivity.class);
    return intent;
  }

  /**
   * The item's version is passed on as the type argument of ImeLauncher.createUpdateIntent.
   */
  private Intent createActionIntentForType(int type)
  {
    Intent intent = null;
    if (!checkNetworkAvailable())
      return null;
    intent = ImeLauncher.createUpdateIntent(getContext(), 3, type, false);
      
    return intent;
  }
  private void startDownloadAction(String string)
  {
    ImeLauncher.launchActivity(getContext(), (byte)30, string);
  }

  /**
   * A non-empty dlink gives an ImeUpdateActivity intent (type 4 for item type 18, else 5) carrying
   * name, dlink and exhibit. A null or empty dlink opens ImeThemeActivity instead, at index 3 for
   * type 18 or 4 otherwise, with refresh set.
   */
  final Intent createUpdateIntent(String dlink, String tname, int type) {
    if ((!(checkNetworkAvailable())) || (!(checkSdcardAvailable())))
      return null;
    Intent intent = new Intent();
    if ((dlink != null) && (!(dlink.equals(""))))
    {
        intent.setClass(getContext(), ImeUpdateActivity.class);
        if (type == 18)
          intent.putExtra("type", (byte)4);
        else
          intent.putExtra("type", (byte)5);
        intent.putExtra("name", tname);
        intent.putExtra("dlink", dlink);
        intent.putExtra("exhibit", true);
    }
    else
    {
        intent = new Intent(getContext(), ImeThemeActivity.class);
        if (type == 18)
          intent.putExtra("index", 3);
        else
          intent.putExtra("index", 4);
        intent.putExtra("refresh", true);
    }
    
    return intent;
  }
  
  /**
   * Returns null when offline; otherwise ImeLauncher builds the intent from the link and key.
   */
  final Intent createKeyedIntent(String website, int key) {
    if (!(checkNetworkAvailable()))
      return null;
    return ImeLauncher.createDownloadLinkIntent(getContext(), website, key);
  }
  /**
   * The dialog is dismissed and nulled first; the web cache is cleared including disk files; the
   * item is dismissed only when one is loaded.
   */
  public void clean() {
    if (this.dialog != null) {
      this.dialog.dismiss();
      this.dialog = null;
    }
    this.webView.stopLoading();
    this.webView.clearCache(true);
    if (this.info == null)
      return;
    this.info.dismiss();
  }

  public NotiItem getInfo() {
    return this.info;
  }

  public void load(NotiItem info) {
    this.info = info;
    if (this.info == null)
      return;
    this.titleView.setText(this.info.title);
    // The date pattern comes from extraFiles[13], and timestamp is treated as epoch milliseconds.
    SimpleDateFormat sf = new SimpleDateFormat(ResourceCache.extraFiles[13]);
    String ssf= sf.format(new Date(this.info.timestamp));
    this.dateView.setText( ssf);
    WebSettings settings = this.webView.getSettings();
    settings.setDefaultTextEncodingName("UTF-8");
    // Cache mode 1 is WebSettings.LOAD_CACHE_ELSE_NETWORK, so a cached page is shown before the
    // network is tried.
    settings.setCacheMode(1);
    settings.setUseWideViewPort(true);
    this.webView.setScrollBarStyle(0);
    this.webView.setWebViewClient(this.webViewClient);
    this.webView.setVisibility(View.VISIBLE);
    this.noNetView.setVisibility(View.INVISIBLE);
    if ((this.info.filePath == null) || (this.info.filePath.equals(""))) {
      this.refreshView.setVisibility(View.INVISIBLE);
      this.webView.clearCache(false);
      this.webView.clearView();
    }
    else {
      this.refreshView.setVisibility(View.VISIBLE);
      this.loadingView.setVisibility(View.VISIBLE);
      this.loadingView.startAnimation(this.loadingAnimation);
      String filepath = null;
      File file = new File(this.info.filePath);
      filepath=(file.exists()) ? "file://" + this.info.filePath : this.info.filePath;
      this.webView.loadUrl(filepath);
    }

    boolean confirmstatus = true;
    Drawable drawable = null;
    int color = 0;
    String strbtntext = null;
    switch (this.info.type) {
    case 9:
      strbtntext = ResourceCache.extraFiles[4];
      // Type 9's button is enabled only when extra, its download link, is non-empty.
      confirmstatus = (this.info.extra != null) && (!(this.info.extra.equals("")));
      color = R.drawable.noti_optimise; break;
    case 11:
      strbtntext = ResourceCache.extraFiles[5];
      confirmstatus = true;
      color = R.drawable.noti_optimise; break;
    case 12:
      strbtntext = ResourceCache.extraFiles[6];
      confirmstatus = true;
      color = R.drawable.noti_optimise; break;
    case 16:
      // Label and icon follow the same file check that createInstallIntent uses: install when the
      // file is present, otherwise the update style.
      if (new File(ResourceCache.dirs[8] + ResourceCache.dirs[13]).exists()) {
        strbtntext = ResourceCache.extraFiles[3];
        confirmstatus = true;
        color = R.drawable.noti_install; } else {
        strbtntext = ResourceCache.extraFiles[5];
        confirmstatus = true;
        color = R.drawable.noti_optimise; }
      break;
    case 32:
    case 33:
      // Types 32 and 33 are disabled when extra is null or empty.
      strbtntext = ResourceCache.extraFiles[2];
      if ((this.info.extra == null) || (this.info.extra.equals("")))
        confirmstatus = false;
      color = R.drawable.noti_check; break;
    case 48:
    case 17:
    case 18:
    case 19:
      strbtntext =ResourceCache.extraFiles[11];
      confirmstatus =true;
      color = R.drawable.noti_download;
      break;
    default:
      break;
    }
    this.confirmView.setText(strbtntext);
    this.confirmView.setOnClickListener(this);
    this.confirmView.setEnabled(confirmstatus);
    drawable = getContext().getResources().getDrawable(color);
    // A disabled button gets its icon at alpha 51 (about 20%) and grey text; an enabled one gets a
    // fully opaque icon and dark text.
    if (!(confirmstatus)) {
      drawable.setAlpha(51);
      this.confirmView.setTextColor(-4144960);
    }
    else {
      drawable.setAlpha(255);
      this.confirmView.setTextColor(-12369085);
    }
    this.confirmView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null); 
    // Only type 48 sends a log request, carrying the item's version.
    if (this.info.type != 48)
      return;
      new LogRequest((byte)4, String.valueOf(this.info.version)).connect();
      return ;
  }

  @Override
  public void onClick(View view) {
    String filepath = null;
    AlertDialog.Builder builder  = null;
    switch (view.getId()) {
    case R.id.noti_detail_delete:
    	// The positive button hands control to NotiDeleteListener; cancel just closes the dialog.
    	builder = new AlertDialog.Builder(getContext());
   		builder.setTitle(R.string.app_name);
    	builder.setMessage(ResourceCache.extraFiles[9]);
    	builder.setNegativeButton( R.string.bt_cancel, null );
   	 	builder.setPositiveButton( R.string.bt_confirm, new NotiDeleteListener(this) );
      	this.dialog = builder.create();
      	this.dialog.show();
      	break;
    case R.id.noti_detail_confirm:
      handleNotiAction(this.info);
      break;
    case R.id.noti_detail_refresh:
     if (!(checkNetworkAvailable())) {
        return;
      }
      this.noNetView.setVisibility(View.INVISIBLE);
      this.webView.setVisibility(View.VISIBLE);
      this.loadingView.setVisibility(View.VISIBLE);
      this.loadingView.startAnimation(this.loadingAnimation);
       File file = new File(this.info.filePath);
       filepath = (file.exists()) ? "file://" + this.info.filePath : this.info.filePath;
      this.webView.loadUrl(filepath);
    }
  }
}
