/*
 * A ListView with a pull-down header that triggers a refresh. init measures the header once and
 * hides it with a negative top padding equal to its height. onTouchEvent moves between DONE,
 * PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING according to the drag distance, and
 * changeHeaderViewByState redraws the header for the current state. Pulling works only after
 * setonRefreshListener, and a release past the threshold calls the listener. The owner ends a
 * refresh with onRefreshComplete, or with setState followed by changeHeaderViewByState.
 */
package com.baidu.input.layout.ciku;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.input.pub.AssetFiles;
import com.baidu.input_baidutv.R;

public final class FreshWordsListView extends ListView implements AbsListView.OnScrollListener {


    /**
     * Header states; LOADING blocks touch-driven changes like REFRESHING does, but has no header
     * drawing of its own.
     */
    static final int RELEASE_TO_REFRESH = 0x00;
    static final int PULL_TO_REFRESH = 0x01;
    static final int REFRESHING = 0x02;
    static final int DONE = 0x03;
    static final int LOADING = 0x04;

    // 开始下拉时的Y坐标
    private int startY;
    /**
     * Set by onScroll; a pull can start only while this is 0, that is, while the header row is
     * first.
     */
    private int firstVisibleItem;
    /**
     * The measured header height; both the hiding padding and the release threshold are derived
     * from it.
     */
    private int headerHeight;
    private int headerWidth;

    // 箭头是否已翻转，切回下拉状态时用于播放回转动画
    private boolean arrowFlipped;
    /**
     * False until setonRefreshListener is called, so until then onTouchEvent only passes events on
     * to ListView.
     */
    private boolean refreshEnabled;

    /**
     * True from the touch that starts a pull at the top until ACTION_UP; MOVE events change state
     * only while it is set.
     */
    private boolean pulling;//刷新触发

    /**
     * Header texts read from the assets in init; indexes 28, 29 and 30 are used.
     */
    private String[] messages;

    private LinearLayout headerView;

    private TextView tipsText;
    private ImageView arrowImage;
    private ProgressBar progressBar;

    // 释放后需要刷新
    private RotateAnimation flipUpAnimation;
    // 返回到原始状态
    private RotateAnimation flipDownAnimation;

    // 当前处理什么状态，可选值有: PULL_To_REFRESH, RELEASE_TO_REFRESH, REFRESHING, DONE, LOADING;
    private int state;

    private LayoutInflater inflater;
    private RefreshListener refreshListener;

    public FreshWordsListView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Called only on a release past the threshold, after the header has switched to REFRESHING.
     */
    private void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * The header has not been laid out yet, so it is measured by hand to learn its height; missing
     * LayoutParams default to full width and wrapped height.
     */
    private void measureHeaderView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A parent spec of 0 is UNSPECIFIED mode, so the header picks its own width.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int lpHeight = params.height;
        int childHeightSpec;
        // Only a positive fixed height is forced; wrap and fill heights are measured without
        // limit, so the content decides.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        child.measure(childWidthSpec, childHeightSpec);
    }

    private void init(Context context) {
        // A separate copy of the texts, read from the "cikur" asset instead of being taken from
        // the activity.
        messages = AssetFiles.readAssetStrings(context, "cikur");
        // A transparent cache color hint lets the background show through while the list scrolls.
        setCacheColorHint(0x00000000);
        inflater = LayoutInflater.from(context);


        // Inflated without a parent, so it has no LayoutParams and measureHeaderView supplies
        // defaults.
        headerView = (LinearLayout) inflater.inflate(R.layout.listhead, null);

        arrowImage = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
        progressBar = (ProgressBar) headerView.findViewById(R.id.head_progressBar);
        tipsText = (TextView) headerView.findViewById(R.id.head_tipsTextView);


        measureHeaderView(headerView);

        //这个高度就是隐藏headerView的高度
        headerHeight = headerView.getMeasuredHeight();
        headerWidth = headerView.getMeasuredWidth();
        //进行一点上移，隐藏起来
        headerView.setPadding(0, -1 * headerHeight, 0, 0);

        headerView.invalidate();

        // A non-selectable header at adapter position 0, which is why FreshWordsLayout shifts
        // click positions down by one.
        addHeaderView(headerView, null, false);
        // Listening to its own scrolling keeps firstVisibleItem current for onTouchEvent.
        setOnScrollListener(this);

        //松开刷新向上，刷新后向下
        flipUpAnimation = new RotateAnimation(0f, -180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // The arrow turns about its centre from 0 to -180 degrees over 250 ms, and fillAfter holds
        // the turned pose afterwards.
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);

        // The reverse turn, from -180 back to 0 over 200 ms, used when a drag falls back below the
        // threshold.
        flipDownAnimation = new RotateAnimation(-180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(200);
        flipDownAnimation.setFillAfter(true);

        // The header starts hidden, and touch handling stays off until a listener is set.
        state = DONE;
        refreshEnabled = false;
    }

    /**
     * Only redraws, so the state must be set first; LOADING and any other value fall to default
     * and change nothing.
     */
    public void changeHeaderViewByState() {
        switch (state) {

            case RELEASE_TO_REFRESH: {//松开刷新
                arrowImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                // Turns the arrow to point up, and fillAfter keeps it there.
                arrowImage.startAnimation(flipUpAnimation);

                tipsText.setText(messages[28]);
                break;
            }
            case PULL_TO_REFRESH: {//下拉可以刷新
                progressBar.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);

                // 防止重复执行动画
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.VISIBLE);

                // Change state from: RELEASE_TO_REFRESH -> PULL_TO_REFRESH
                if (arrowFlipped) {
                    // Coming back from RELEASE_TO_REFRESH, the arrow turns down once, and the
                    // cleared flag makes later PULL redraws skip the animation.
                    arrowFlipped = false;
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(flipDownAnimation);

                    tipsText.setText(messages[29]);
                } else {
                    tipsText.setText(messages[29]);
                }
                break;
            }
            case REFRESHING: {//更新中

                // Zero padding shows the whole header while the request runs.
                headerView.setPadding(0, 0, 0, 0);

                progressBar.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.GONE);
                tipsText.setText(messages[30]);
                break;
            }
            case DONE://刷新结束
                // Hides the header again with a padding of minus its height, and resets the arrow
                // image after the rotations.
                headerView.setPadding(0, -1 * headerHeight, 0, 0);
                progressBar.setVisibility(View.GONE);
                arrowImage.clearAnimation();
                arrowImage.setImageResource(R.drawable.setting_list_arrow);
                tipsText.setText(messages[29]);
                break;
            default:
                break;
        }
    }

    /**
     * 当刷新动作完毕时候的调用方法
     */
    public void onRefreshComplete() {
        // FreshWordsHandler calls this for every message, whatever the outcome.
        state = DONE;
        changeHeaderViewByState();
    }

    @Override
    public void onScroll(AbsListView arg0, int firstVisiblerItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisiblerItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, events go straight to ListView; they are passed on after handling as
        // well, so normal scrolling keeps working.
        if (refreshEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //拖动开始

                    if (firstVisibleItem == 0 && !pulling) {
                        // 只有headerView能看见的时候才按下此标记
                        pulling = true;
                        // Drag distance is measured from here, and only a touch while the first
                        // row is visible starts a pull.
                        startY = (int) event.getY();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    //拖动结束

                    if (state != REFRESHING && state != LOADING) {
                        if (state == DONE) {
                        }
                        // A release short of the threshold hides the header again.
                        if (state == PULL_TO_REFRESH) {
                            state = DONE;
                            changeHeaderViewByState();
                        }
                        // A release past the threshold starts the refresh and notifies the
                        // listener; REFRESHING then ignores touches until the owner ends it.
                        if (state == RELEASE_TO_REFRESH) {
                            state = REFRESHING;
                            changeHeaderViewByState();
                            notifyRefresh();
                        }
                    }

                    // Every release ends the gesture, so the next pull must start again at the
                    // top.
                    pulling = false;
                    arrowFlipped = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    //移动中

                    int tempY = (int) event.getY();
                    //第一次触摸
                    if (!pulling && firstVisibleItem == 0) {
                        // 只有headerView能看见的时候才按下此标记
                        pulling = true;
                        // A gesture that began lower down can still start a pull once the list
                        // reaches the top.
                        startY = tempY;
                    }
                    // The blocks below run in sequence, so one MOVE can pass through several
                    // states, for example DONE to PULL_TO_REFRESH followed by that state's padding
                    // update.
                    if (state != REFRESHING && pulling && state != LOADING) {
                        if (state == RELEASE_TO_REFRESH) {
                            // Keeps the list pinned at the top while the header is pulled.
                            setSelection(0);
                            // 下拉距离不足，回到下拉状态
                            if (((tempY - startY) / 3 < headerHeight) && (tempY - startY) > 0) {
                                // The drag is still positive but dy/3 is below headerHeight, so
                                // the state falls back and the arrow plays its return turn.
                                state = PULL_TO_REFRESH;
                                changeHeaderViewByState();
                            }
                            // 推回顶部，返回原来
                            else if (tempY - startY <= 0) {
                                // Dragged back to or above the start point, so the header is
                                // hidden.
                                state = DONE;
                                changeHeaderViewByState();
                            }
                        }

                        if (state == PULL_TO_REFRESH) {
                            setSelection(0);

                            // 下拉到足够距离时变为RELEASE_TO_REFRESH
                            if (((tempY - startY) / 3 >= headerHeight)) {
                                // dy/3 must reach headerHeight, so a 60 px header needs 180 px of
                                // finger travel; integer division rounds down.
                                state = RELEASE_TO_REFRESH;
                                // Records the flip, so that a later fall back to PULL_TO_REFRESH
                                // turns the arrow back.
                                arrowFlipped = true;
                                changeHeaderViewByState();
                            }
                            // 推回顶部则变为DONE
                            else if (tempY - startY <= 0) {
                                state = DONE;
                                changeHeaderViewByState();
                            }
                        }

                        // 如果还处于DONE的状态且正在下拉，改为PULL_TO_REFRESH的状态
                        if (state == DONE) {
                            // Any downward movement from the start point begins a pull.
                            if (tempY - startY > 0) {
                                state = PULL_TO_REFRESH;
                                changeHeaderViewByState();
                            }
                        }

                        if (state == PULL_TO_REFRESH) {
                            // One third of the drag reveals the header: with a headerHeight of 60
                            // and a dy of 90, the padding is -30 and half the header shows.
                            headerView.setPadding(0, -1 * headerHeight + (tempY - startY) / 3, 0, 0);
                        }


                        if (state == RELEASE_TO_REFRESH) {
                            // Same formula past the threshold, so the padding becomes positive and
                            // the header moves below the top edge.
                            headerView.setPadding(0, (tempY - startY) / 3 - headerHeight, 0, 0);
                        }

                    }

                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * An overload that accepts only a BaseAdapter and hands it to ListView.
     */
    public void setAdapter(BaseAdapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * Sets the value without redrawing, so callers follow it with changeHeaderViewByState.
     */
    public void setState(int state) {
        this.state = state;
    }

    //下拉刷新监听器接口
    public void setonRefreshListener(RefreshListener li) {
        // Setting a listener is the only way to enable touch handling; a null listener still
        // enables it, but notifyRefresh then does nothing.
        this.refreshListener = li;
        refreshEnabled = true;
    }
}
