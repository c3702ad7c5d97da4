/*
 * Shows the new-word list stored on the device and refreshes it from the network. The constructor
 * loads the local file and, depending on the result and on isInputRunning, starts a fetch.
 * ensureWords either requests at once or defers the request through a launched screen and a
 * callback. requestWords puts the header into its refreshing state and starts an UpdateRequest.
 * toUI receives task results and never touches views itself: it sets message or pendingTip and
 * posts to FreshWordsHandler, which ends the refresh and then reloads or toasts.
 */
package com.baidu.input.layout.ciku;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.NetworkTask;
import com.baidu.TaskHost2;
import com.baidu.UpdateRequest;
import com.baidu.VersionTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeCellManActivity;
import com.baidu.input_baidutv.ImeUserExperienceActivity;
import com.baidu.input_baidutv.R;

public final class FreshWordsLayout extends FrameLayout implements AdapterView.OnItemClickListener, TaskHost2 {

    /**
     * Text for the next toast; toUI writes it before posting what 2, and the handler reads it.
     */
    String message;
    boolean toastPending; // 是否需要弹出提示信息的标志
    Context mContext;
    /**
     * Taken from the hosting ImeCellManActivity; indexes 7, 35, 36 and 37 serve as toast texts.
     */
    String[] messages;
    /**
     * Kept after loading so that onItemClick can read the link at position*4+3; it holds every
     * parsed line even when the display is cut to maxCount.
     */
    private String[] words;//0:名称，1:描述，2:时间：3.超链接

    /**
     * A positive value also selects larger name text, and only 0 enables pull-to-refresh.
     */
    private int maxCount; // 最大个数限制，0表示不限
    /**
     * Only its nullness is used: after a successful install, a non-null value reloads the list
     * instead of showing a toast.
     */
    private String pendingTip; // 服务器返回的附加提示
    /**
     * Created together with the layout, so it is bound to the looper of the thread that constructs
     * the layout.
     */
    private Handler handler = new FreshWordsHandler(this); // 处理界面更新消息的Handler

    /**
     * Holds the task whose reply is pending; toUI replaces it with a VersionTask, and
     * onActivityDestroy aborts it and drops the reference.
     */
    private NetworkTask request; // 网络请求

    FreshWordsListView listView;

    /**
     * Call when the host activity is destroyed, so that the pending task is marked aborted and is
     * no longer held here.
     */
    public void onActivityDestroy() {
        if (request != null) {
            request.setAborted(true);
            request = null;
        }
    }

    /**
     * The context must be an ImeCellManActivity, because messages comes from its cikurStrings; a
     * max of 0 means no limit.
     */
    public FreshWordsLayout(Context context, boolean isInputRunning, AttributeSet attrs, int max) {
        super(context, attrs);
        mContext = context;
        maxCount = max;
        messages = ((ImeCellManActivity) mContext).cikurStrings;
        //动画
        Animation operatingAnim = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.words_refresh_anim);
        operatingAnim.setInterpolator(context, android.R.anim.linear_interpolator);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        listView = new FreshWordsListView(context);
        listView.setBackgroundResource(R.color.list_even);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
            LayoutParams.FILL_PARENT);

        contentLayout.addView(listView, param);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(this);

        // 设置Listener
        if (max == 0)
            listView.setonRefreshListener(new RefreshCallback(this));

        addView(contentLayout);

        // Without an SD card nothing is loaded or fetched, and the list keeps no adapter.
        if (!AppState.sdcardReady) {
            Toast.makeText(mContext, mContext.getString(R.string.mm_nosd), Toast.LENGTH_SHORT).show();
        } else if (!loadLocalWords()) {
            // No local entries exist, so this fetch is not quiet and every result is toasted.
            ensureWords(false); // 尝试直接获取远程数据
        } else if (isInputRunning) {
            // Local words are already shown, so true makes this check quiet through toastPending.
            ensureWords(true); // 检查新数据
        }
    }

    // 查看是否已经登录
    final void ensureWords(boolean isInputRunning) {
        // When isKeyboardModeActive() is true, the request is deferred: activity code 37 is
        // launched, and a FetchCallback stored in the static ImeUserExperienceActivity.listener
        // later carries the flag to requestWords.
        if (AppState.isKeyboardModeActive()) { // 未登录
            ImeLauncher.launchActivity(getContext(), (byte) 37, "22");
            // 注册Listener
            ImeUserExperienceActivity.listener = new FetchCallback(this, isInputRunning);
        } else {
            requestWords(isInputRunning);
        } //if-else
    } //ensureWords

    // 检查新数据
    final void requestWords(boolean isInputRunning) {
        //先进入刷新状态，然后请求
        listView.setState(2);
        // REFRESHING shows the whole header and the progress bar until the handler calls
        // onRefreshComplete.
        listView.changeHeaderViewByState();
        // A true flag makes the fetch quiet, so the handler toasts only the failure text.
        if (isInputRunning) toastPending = true;
        request = new UpdateRequest(this, (byte) 3, 0, 0);
        request.connect();
    }

    // 显示本地生词信息
    final boolean loadLocalWords() {
        boolean existed = false;
        // A null buffer means the file could not be read; the list then gets an empty adapter and
        // the method returns false.
        byte[] buf = AssetFiles.readFileBytes(ResourceCache.dirs[8] + ResourceCache.dirs[40], false);
        if (buf == null) {
            WordsAdapter adapter = new WordsAdapter(mContext, null, null, null, maxCount > 0);
            listView.setAdapter(adapter);
        } else {
            // Every 4 lines make one entry (name, description, time, link), and a trailing
            // incomplete group is ignored. For example, 10 lines give 2 entries, and a maxCount of
            // 1 cuts that to 1.
            words = AssetFiles.parseUtf16Lines(buf);
            int len = (words != null) ? words.length : 0;
            len = len / 4;
            // With fewer than 4 lines the current adapter stays in place and the method returns
            // false, so the constructor then fetches.
            if (len > 0) {
                if (maxCount > 0 && len > maxCount) len = maxCount;
                String[] names = new String[len];
                String[] desces = new String[len];
                String[] times = new String[len];
                try {
                    // k indexes the entry and p its first line; the link at p+3 is not copied,
                    // since onItemClick reads it from words.
                    for (int k = 0, p = 0; k < len; p = p + 4, k++) {
                        names[k] = words[p];
                        desces[k] = words[p + 1];
                        times[k] = words[p + 2];
                    }
                } catch (Exception e) {
                }
                // A positive maxCount also makes the adapter use larger name text.
                WordsAdapter adapter = new WordsAdapter(mContext, names, desces, times, maxCount > 0);
                listView.setAdapter(adapter);

                existed = true;
            } //if
        }
        return existed;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // If nothing was loaded, words is null, and the caught exception turns the click into a
        // no-op.
        try {
            // Position 0 is the header added by FreshWordsListView, so row 1 is entry 0. For
            // example, position 3 reads words[2*4+3] = words[11].
            if (position > 0) position--;
            StringBuilder buffer = new StringBuilder();
            buffer.append(words[position * 4 + 3]);
            // A non-null AppState.extraParam is appended after a '&'.
            if (AppState.extraParam != null) {
                buffer.append('&');
                buffer.append(AppState.extraParam);
            } //if

            String url = buffer.toString();
            // Same deferral as in ensureWords: OpenUrlCallback opens the URL once the launched
            // screen reports a selection.
            if (AppState.isKeyboardModeActive()) { // 未登录
                ImeLauncher.launchActivity(getContext(), (byte) 37, "22");
                // 注册Listener
                ImeUserExperienceActivity.listener = new OpenUrlCallback(this, url);
            } else {
                ImeLauncher.launchActivity(mContext, (byte) 30, url);
                ImeCellManActivity.childActivityOpen = true;
            } //if-else
        } catch (Exception e) {
        }
    }

    /**
     * Handles results for action codes 3 and 4, and a null or empty response counts as failure.
     * Every branch posts what 1 or what 2, which ends the header refresh, except the "T" branch,
     * which keeps the header refreshing while the VersionTask runs.
     */
    @Override
    public void toUI(final int actionCode, final String[] response) {
        // 判断服务器返回结果
        boolean isError = (response == null) || (response.length == 0);
        Message msg = Message.obtain();
        if (actionCode == 3) {
            if (isError) {
                msg.what = 2;
                // Failure text; it is also the only text that still shows during a quiet check.
                message = messages[7];
                handler.sendMessage(msg);
            } else {
                final String valid = response[0];
                // If response[2] is present it becomes pendingTip, which later decides between
                // reloading the list and showing a toast.
                if (valid.equals("T")) {
                    if (response.length > 2)
                        pendingTip = response[2];
                    else
                        pendingTip = null;
                    // 继续请求版本信息
                    request = new VersionTask(this);
                    // The request field now holds this second task, so onActivityDestroy aborts
                    // this step too.
                    request.connect();
                } else {
                    msg.what = 2;
                    // For any other first field, response[1] is shown when entries are listed, and
                    // messages[37] otherwise.
                    if (listView != null && listView.getCount() > 0)
                        message = response[1];
                    else
                        message = messages[37];
                    handler.sendMessage(msg);
                } //if-else
            } //if-else
        } else if (actionCode == 4) {
            // Only a first field of exactly "true" counts as success.
            if (isError || !response[0].equals("true")) {
                msg.what = 2;
                message = messages[7];
                handler.sendMessage(msg);
            } else {
                // An installCell result of 0 or more counts as success.
                String path = AppState.dataPath + ResourceCache.dirs[20];
                boolean refresh = (AppState.imeEngine.installCell(path) >= 0);
                if (refresh) {
                    // Without a server tip, success is toasted with a full stop appended; with a
                    // tip, the list is reloaded from the local file instead.
                    if (pendingTip == null) {
                        String tip = messages[35];
                        msg.what = 2;
                        message = tip + "。";
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(1); // 重新加载本地数据
                    }
                } else {
                    msg.what = 2;
                    // The install failed: messages[36] is shown when entries are listed, and
                    // messages[37] otherwise.
                    if (listView != null && listView.getCount() > 0)
                        message = messages[36];
                    else
                        message = messages[37];
                    handler.sendMessage(msg);
                }
                // Cleared so that a later install without a new tip is toasted again.
                pendingTip = null;
            }//if-else
        }
    }
}
