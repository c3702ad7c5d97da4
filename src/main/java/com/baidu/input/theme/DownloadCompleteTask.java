/*
 * Handles message id 35 for a detail view: it counts each result and, once the count reaches the
 * expected total, dismisses the activity's progress dialog and hands the skin file list to the
 * gallery and page footer.
 */
package com.baidu.input.theme;

import com.baidu.input_baidutv.ImeThemeActivity;

class DownloadCompleteTask implements Runnable {

	final DetailView detailView;
	final int messageId;
	final String[] items;
	
	DownloadCompleteTask(DetailView detailWind, int id, String[] args) {
		detailView = detailWind;
		messageId = id;
		items = args;
	}
	
	@Override
	public void run() {
		switch (messageId) {
		case 35:
			detailView.downloadedCount ++;
			if (items == null || items.length == 0) {
				// An empty result (a failed download) also advances the gallery; it still counts
				// toward completion.
				detailView.galleryIndex += 1;
			}

			// The test is equality, so the gallery is filled once, on the result that makes the
			// count reach pendingCount; any later results do nothing.
			if (detailView.downloadedCount == detailView.pendingCount) {
				((ImeThemeActivity) detailView.mContext).dismissProgress();
				detailView.galleryAdapter.setData(detailView.skinFiles.length, detailView.skinFiles);
				detailView.pageFooter.setCount(detailView.skinFiles.length);
			}
			break;
		}
	}

}
