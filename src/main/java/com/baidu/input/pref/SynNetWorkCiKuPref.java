/*
 * Syncs the network lexicon from a preference row. A click with no stored session opens the
 * account screen for a result; otherwise it shows a progress dialog and sends an AccountLoginTask
 * carrying the session token. Replies arrive in toUI, which shows an alert or queues a message on
 * SynNetWorkHandler through resetAndSend. checkImportFiles exports local words and grades each
 * file by size. showImportResult parses the downloaded file, imports its sections, records the
 * sync times and reports the outcome.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import com.baidu.AccountLoginTask;
import com.baidu.SyncRequest;
import com.baidu.TaskHost2;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeAccountActivity;
import com.baidu.input_baidutv.ImeSubConfigActivity;
import com.baidu.input_baidutv.R;
import com.baidu.util.account.AccountSession;

/**
 * 同步网络词库的Preference定制，处理网络词库相关UI的更新，以及网络词库的获取
 */
public final class SynNetWorkCiKuPref extends AbsCustPref implements TaskHost2
{

    /**主词库文件检查结果：0 无效，1 有效，2 过大*/
    private byte cikuStatus1;
    /**pinyin文件检查结果：0 无效，1 有效，2 过大*/
    private byte cikuStatus2;
    /**
     * Receives the message codes 1, 2 and 3 queued by resetAndSend.
     */
    protected Handler handler = new SynNetWorkHandler(this);
    SynNetWorkCiKuPref selfPref;
    String bduss;
    /**词库更新文件的路径名称*/
    String cikuFilePath;

    public SynNetWorkCiKuPref(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mode = 10;
        selfPref = this;
        repost = true;
        //获取更新词库的存放路径
        cikuFilePath = AppState.dataPath + ResourceCache.dirs[47];
        //更新显示用户上次的操作时间
        updateSummary();
    }

    /**取消当前本地词库更新请求*/
    final void cancelPendingRequest()
    {
        if (netRequest != null)
        {
            netRequest.setAborted(true);
            netRequest = null;
        }
    }

    /**
     * Drops every queued message and callback first, so only the newest step code stays pending.
     */
    private void resetAndSend(int what)
    {
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(what);
        }
    }

    /**按键触发无账号登录*/
    private void handleLogin()
    {
        ((ImeSubConfigActivity) context).pendingReturn = true;
        Intent loginDialog = new Intent();
        loginDialog.setClass(context, ImeAccountActivity.class);
        loginDialog.putExtra("type", (byte) 1);
        // 跳转至无账号登录UI
        ((ImeSubConfigActivity) context).startActivityForResult(loginDialog, 9);

    }

    /**
     * 显示更新词库情况的提示框
     */
    final void showImportResult()
    {
        //获取词库数据
        byte[] cikuContents = AssetFiles.readFileBytes(cikuFilePath, true);
        //是否新增词条有标记
        boolean refeshCiku = false;

        // 对词库进行合法性校验
        int[] report = new int[12];
        // report is filled by the parser. report[0] == 1 marks a valid header, and the returned
        // refId is used in the success message.
        String refId = SyncRequest.parseHeader(cikuContents, report);

        StringBuffer info = new StringBuffer();

        // 合法性校验成功
        if (1 == report[0])
        {
            // The main section is extracted first. A result of 0 imports it, and -4 still goes on
            // to the pinyin section without importing.
            int result = SyncRequest.extractSection(cikuContents, report, true);
            if (0 == result || -4 == result)
            {
                //保存本地主题词库
                if (0 == result)
                {
                    AppState.imeEngine.importWords(AppState.dataPath + ResourceCache.dirs[2], 1);
                }
                //保存本地pinyin文件
                result = SyncRequest.extractSection(cikuContents, report, false);
                if (0 == result)
                {
                    AppState.imeEngine.importWords(AppState.dataPath + ResourceCache.dirs[3], 2);
                }

            }

            // result now holds the pinyin extraction's outcome whenever the first extraction
            // returned 0 or -4.
            if (0 == result || -4 == result)
            {
                //有更新词条
                if (report[11]>0 && 1 == report[2])
                {
                    refeshCiku = true;
                }
                //更新成功
                if (report[10] > 0 && 1 == report[3]
                        && refId != null && !refId.equals(""))
                {
                    //提示用户更新成功信息
                    String sucesInfo;
                    //导入词库成功，分别给出的提示语提示用户
                    if (ImeSettings.cikuPcImport && 2 == report[5])
                    {
                        sucesInfo = ResourceCache.infos[78];
                    } else
                    {
                        sucesInfo = ResourceCache.infos[77];
                    }
                    // The message template must contain '$' before '&'. The '&' index is looked
                    // up in the buffer after the count for '$' has been inserted, so it holds
                    // whatever the length of that number.
                    int index1 = sucesInfo.indexOf('$');
                    // Example: if report[10] is 1234 and refId is r1, the '$' becomes 1234 and the
                    // '&' becomes r1.
                    info.append(sucesInfo);
                    info.deleteCharAt(index1);
                    info.insert(index1, report[10]);
                    index1 = info.indexOf("&");
                    info.deleteCharAt(index1);
                    info.insert(index1, refId);

                } else if (refeshCiku)
                {
                    info.append(ResourceCache.infos[79]);
                } else
                {
                    info.append(ResourceCache.infos[80]);
                }
                // 本地计时与服务器计时相同，放在成功流程中
                long timeStamp = report[9] * 1000L;

                //同时设置本地云端的时间
                AppState.settings.setLong((short) 2421, timeStamp);
                // Key 2413 is the value updateSummary reads to show the last update time.
                AppState.settings.setLong((short) 2413, System.currentTimeMillis());

                resetAndSend(1);
            } else if (-2 == result)
            {// 下载的文件不正确或损坏
                info.append(ResourceCache.infos[85]);
            } else
            {// 下载词库文件失败
                info.append(ResourceCache.infos[81]);
            }

        } else
        {// 下载的文件不正确或损坏
            info.append(ResourceCache.infos[81]);
        }

        // 有文件过大时追加提示
        if (cikuStatus1 == 2 || cikuStatus2 == 2)
        {
            info.append(ResourceCache.infos[84]);
        }

        // 通知用户下载情况
        buildAlert((byte) 20, info.toString(), 0, 0, R.string.bt_confirm);
        // The extracted section files are deleted after every parse, whether it succeeded or
        // failed.
        AssetFiles.deleteFile(AppState.dataPath + ResourceCache.dirs[2]);
        AssetFiles.deleteFile(AppState.dataPath + ResourceCache.dirs[3]);

    }

    /**更新当前Summary显示*/
    final void updateSummary() {
        // Nothing changes while no time is stored, that is, while the value is 0 or less.
        long utime = AppState.settings.getLong((short) 2413);
        if (utime > 0) {
         StringBuffer showDate = new StringBuffer();
            showDate.append(ResourceCache.infos[82])
               .append(DateUtils.formatDateTime(context, utime,
                     DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR))
               .append(" ").append(
                     DateUtils.formatDateTime(context, utime,
                           DateUtils.FORMAT_SHOW_TIME));
            setSummary(showDate.toString());
        }
    }

   /**
    * Sets ImeSettings.cikuPcImport from the default preferences file, which showImportResult uses
    * to choose between its two success messages.
    */
   private final void loadImportSetting() {
      SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()
            + "_preferences", Context.MODE_PRIVATE);
      if (prefs != null) {
         // 是否推荐PC词
         ImeSettings.cikuPcImport = prefs.getBoolean("CIKUPCIMPORT", true);
      }
   }

   /**保证下载的本地文件没有问题,只做大小检查：
    * 大于0且不超过50000*/
    final boolean checkImportFiles()
    {
        boolean salt = false;
        // 读取导入设置
        loadImportSetting();

        // Grades the export result: above 50000 gives status 2 and the file is deleted; 1 to 50000
        // gives 1; 0 or less gives 0 and the file is deleted. For example, 60000 gives 2.
        String cikuFile = AppState.dataPath + ResourceCache.dirs[2];
        int fileInfo = AppState.imeEngine.exportWords(cikuFile, (byte) 1);
        if (fileInfo > 50000)
        {
            cikuStatus1 = 2;
            AssetFiles.deleteFile(cikuFile);
        } else if (fileInfo > 0)
        {
            cikuStatus1 = 1;
            salt = true;
        } else
        {
            cikuStatus1 = 0;
            AssetFiles.deleteFile(cikuFile);
        }
        // The pinyin export uses the same ranges. The method returns true when at least one of the
        // two files is kept.
        cikuFile = AppState.dataPath + ResourceCache.dirs[3];
        fileInfo = AppState.imeEngine.exportWords(cikuFile, (byte) 2);
        if (fileInfo <= 0)
        {
            AssetFiles.deleteFile(cikuFile);
            cikuStatus2 = 0;
        } else if (fileInfo > 50000)
        {
            AssetFiles.deleteFile(cikuFile);
            cikuStatus2 = 2;
        } else
        {
            cikuStatus2 = 1;
            salt = true;
        }
        return salt;
    }

   /**
    * 已登录账户时自动同步网络词库。
    */
   public final void excute() {
         // Runs only for a stored session; with none it does nothing, unlike handleClick, which
         // opens login.
         bduss = AccountSession.readField((byte) 0);
         if (bduss != null) {
            resetAndSend(2);
         }
   }

   @Override
   /**如果有词库更新的提示语，提示用户是否进行更新网络辞库*/
    protected final void handleClick()
    {
        bduss = AccountSession.readField((byte) 0);
        if (bduss == null)
        {// 无账号更新，跳转至无账号登录UI
            handleLogin();
        } else
        {
            buildProgress((byte) 22, ResourceCache.infos[21]);
            String bdussStr = new StringBuffer().append(
                    "bduss=").append(bduss).toString();
            // The body is the literal "bduss=" followed by the token, encoded in the platform
            // default charset.
            byte[] message = bdussStr.getBytes();
            // Any earlier request is aborted first, so only this task's reply is expected.
            cancelPendingRequest();
            // Code 12 comes back as statusCode in toUI.
            netRequest = new AccountLoginTask(this, (byte) 12, message);
            netRequest.connect();
        }
    }

    @Override
    /**取消当前的网络请求*/
    public final void onClick(DialogInterface file, int which)
    {
        // Any dialog button aborts the request and drops queued steps, so a late reply or message
        // does not continue the sync.
        super.onClick(file, which);
        cancelPendingRequest();
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
	/**获取网络返回的辞库更新数据*/
	public final void toUI(int statusCode, String[] result) {
		// An empty or null result is treated as a network error whatever the status code.
		if (result == null || result.length == 0) {
			buildAlert((byte) 20, context.getString(R.string.network_err), 0, 0,
					R.string.bt_confirm);
		} else {
			switch (statusCode) {
			case 11:// 重登陆
			case 12:// 词库同步请求
				// For 11 and 12, result[0] must be the string "true"; any other value asks the
				// user to log in again.
				if (result[0].equals("true")) {
					if (statusCode == 11) {
						// #保存登录数据
						String un = AccountSession.readField((byte) 1);
						String portrait = AccountSession.readField((byte) 2);
						// After a relogin, result[3] becomes the stored token and also replaces
						// bduss for the following steps.
						AccountSession.saveAccount(result[3],
								un, portrait, result[1],
								true);
						bduss = result[3];
					}
					resetAndSend(2);// 继续同步
				} else {
					buildAlert((byte) 20, context.getString(R.string.mm_relogin), 0,
							0, R.string.bt_confirm);
				}
				break;
			case 22:// 词库下载
				// Only "false" counts as failure here. Any other first value queues step 3.
				if (result[0].equals("false")) {
					// 下载失败/错误，删除本次记录
					AssetFiles.deleteFile(cikuFilePath);
					buildAlert((byte) 20, ResourceCache.infos[81], 0, 0,
							R.string.bt_confirm);
				} else {
					resetAndSend(3);
				}
				break;
			}
		}
	}
}
