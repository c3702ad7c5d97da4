/*
 * Answers a pull-to-refresh release with a non-quiet ensureWords, so every result is toasted.
 */
package com.baidu.input.layout.ciku;

class RefreshCallback implements RefreshListener {
	final FreshWordsLayout layout;
	
	RefreshCallback(FreshWordsLayout layout) {
		this.layout = layout;
	}
	
    //实现下拉刷新监听器
  	@Override
        public void onRefresh() {
        // 重新加载数据
  	    layout.ensureWords(false);
  	}
}
