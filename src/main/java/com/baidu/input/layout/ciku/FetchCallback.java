/*
 * Resumes a word fetch once the launched screen answers. A selection runs requestWords with the
 * stored flag. A cancel sets the pull header to DONE (3) and redraws it, because setState alone
 * changes no views.
 */
package com.baidu.input.layout.ciku;

import com.baidu.input_baidutv.ModeListener;

class FetchCallback implements ModeListener {
    final FreshWordsLayout layout;
    final boolean reload;

    FetchCallback(FreshWordsLayout layout, boolean reload) {
        this.layout = layout;
        this.reload = reload;
    }

    @Override
    public void onModeSelected(byte mode) {
        layout.requestWords(reload);
    }

    @Override
    public void onModeCanceled(byte mode) {
        if (layout.listView != null) {
            layout.listView.setState(3);
            layout.listView.changeHeaderViewByState();
        }
    }
}
