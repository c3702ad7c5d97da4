/*
 * Lets a signed-in user clear the network lexicon: it confirms the action, sends a sync request
 * that writes its reply to a cache file, and then reports the result read from that file. A click
 * checks for a stored session field. With none, the account screen opens; with one, a login check
 * is sent. toUI then routes replies by type: types 11 and 12 lead to the confirmation dialog,
 * whose positive button starts the type-21 request that ends in checkCache. Each request started
 * here first cancels the one held in the inherited request field.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;

import com.baidu.AccountLoginTask;
import com.baidu.SyncRequest;
import com.baidu.TaskHost2;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.util.account.AccountSession;
import com.baidu.input_baidutv.ImeAccountActivity;
import com.baidu.input_baidutv.ImeSubConfigActivity;
import com.baidu.input_baidutv.R;

/**
 * Preference that clears the network lexicon of the logged-in account.
 */
final public class CleanNetWorkCiKuPref extends AbsCustPref implements
    TaskHost2 {
  /**
   * File the type-21 request writes its reply into; checkCache either parses it or deletes it.
   */
  private String cachePath;
  /**
   * Session field 0, read on click or in excute and replaced by result[3] after a successful
   * type-11 reply; the confirm button passes it to the sync request.
   */
  private String bduss;
  
  // 构造函数
  public CleanNetWorkCiKuPref(Context context, AttributeSet attributeset) {
    super(context, attributeset);
    mode = 11;
    showCancel = true;
	// Fixed at construction, so later changes to AppState.cacheDir do not move it.
	cachePath = AppState.cacheDir+ResourceCache.dirs[47];
  }

  // 取消进行中的请求
  private void cancelTask() {
    // Marks the pending task aborted before dropping the reference; with no task this does
    // nothing.
    if (request != null) {
      request.setAborted(true);
      request = null;
    }
  }

  // 进入帐号页面（登录或注册）
  private void handleLogin() {
    ((ImeSubConfigActivity) context).pendingReturn = true;
    // The host context must be an ImeSubConfigActivity: pendingReturn is set, then the account
    // screen opens with extra "type" = 1 and request code 10.
    Intent intent = new Intent();
    intent.setClass(context, ImeAccountActivity.class);
    intent.putExtra("type", (byte) 1);
    ((ImeSubConfigActivity) context).startActivityForResult(intent, 10);
  }

  // 请求失败则删除缓存文件，否则解析返回数据并提示结果
  private void checkCache(boolean netErr) {
    // On failure the cache file is only removed and no dialog is shown.
    if (netErr) {
      AssetFiles.deleteFile(cachePath);
    } else {
      // The reply header is parsed into 12 ints; element 4 equal to 1 counts as success.
      byte abyte0[] = AssetFiles.readFileBytes(cachePath, true);
      int header[] = new int[12];
      SyncRequest.parseHeader(abyte0, header);

      // On success, setting 2421 is reset to 0 and info 74 is shown; any other value shows info
      // 75.
      if (1 == header[4]) {
          AppState.settings.setLong((short)2421, 0L);
          buildAlert((byte) 16, ResourceCache.infos[74], 0, 0, R.string.bt_confirm);
      } else {
          buildAlert((byte) 16, ResourceCache.infos[75], 0, 0, R.string.bt_confirm);
      }
    }
  }

  // 条件判断及处理（条件合格则触发）
  public final void excute() {
    // Without session field 0 nothing happens; with it, the same confirmation that toUI shows is
    // opened.
    bduss = AccountSession.readField((byte) 0);
    if (bduss != null) {
      buildAlert((byte) 20, ResourceCache.infos[14], R.string.bt_confirm,
          R.string.bt_cancel, 0);
    }
  }

  // 点击处理（未登录则进入帐号页面，否则校验登录状态）
  protected final void handleClick() {
    bduss = AccountSession.readField((byte) 0);
    if (bduss == null) {
      handleLogin();
    } else {
      // The progress dialog appears before the task starts; the body is "bduss=" plus the value,
      // e.g. "abc" gives "bduss=abc" as bytes.
      buildProgress((byte) 22, ResourceCache.infos[21]);
      byte abyte6[] = (new StringBuffer()).append("bduss=").append(bduss)
          .toString().getBytes();
      cancelTask();
      request = new AccountLoginTask(this, (byte) 12, abyte6);
      request.connect();
    }
  }

  // 对话框点击事件（发起同步请求）
  public final void onClick(DialogInterface dialoginterface, int i) {
    // super runs first; only the positive button starts the type-21 request, and any other button
    // just cancels the pending task.
    super.onClick(dialoginterface, i);
    if (i == DialogInterface.BUTTON_POSITIVE) {
      buildProgress((byte) 16, ResourceCache.infos[76]);
      cancelTask();
      request = new SyncRequest(this, bduss, (byte)21, cachePath);
      request.connect();
    } else {
      cancelTask();
    }
  }

  // 处理返回结果
  public final void toUI(int type, String result[]) {
    // A null or empty reply counts as a network error, so every branch below can read result[0].
    if (result == null || result.length == 0) {
      buildAlert((byte) 20, context.getString(R.string.network_err), 0, 0,
          R.string.bt_confirm);
      return;
    }
    switch (type) {
    // Types 11 and 12 share this branch; only 11 saves the account from result[3] and result[1],
    // keeping stored fields 1 and 2, and adopts result[3] as bduss.
    case 11: // fall through

    case 12:
      if (result[0].equals("true")) {
        if (11 == type) {
        	String BDUSS = AccountSession.readField((byte)1);
        	String PSRMANID = AccountSession.readField((byte)2);
        	AccountSession.saveAccount(result[3], BDUSS, PSRMANID, result[1], true);
        	bduss = result[3];
        }
        buildAlert((byte) 20, ResourceCache.infos[14], R.string.bt_confirm,
            R.string.bt_cancel, 0);
      } else {
        buildAlert((byte) 20, context.getString(R.string.mm_relogin), 0, 0,
            R.string.bt_confirm);
      }
      break;
    // For type 21, "true" parses the cache file and anything else deletes it.
    case 21:
      if (result[0].equals("true")) {
        checkCache(false);
        break;
      } else {
        checkCache(true);
      }
      break;

    // Other reply types are ignored.
    default:
      return;
    }
  }
}
