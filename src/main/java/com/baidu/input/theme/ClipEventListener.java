package com.baidu.input.theme;

/**
 * 项目点击、长按及滚动事件监听
 */
public interface ClipEventListener {
    /**
     * 轻击一个项目时调用
     * 
     * @param clickedViewId
     *            被按下的项目<code>Id</code>
     */
    public void onClipClicked(int clickedViewId);

    /**
     * 滚动到末尾时调用
     * 
     * @param laidOutViewId <code>ViewId</code>
     */
    public void onScrollToEnd(int laidOutViewId);

    /**
     * 长按一个项目时调用
     * 
     * @param clickedViewId
     *            <code>ViewId</code>
     */
    public void onClipLongClicked(int clickedViewId);

}
