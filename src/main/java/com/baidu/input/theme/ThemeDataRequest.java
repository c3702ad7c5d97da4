/*
 * Fetches theme data over the network. The constructor stores the task type and URL, and
 * onResponse decodes the reply bytes as UTF-8 and passes them, tagged "success", to the callback
 * when one is set.
 */
package com.baidu.input.theme;

import com.baidu.NetworkTask;
import com.baidu.TaskHost2;

import java.io.UnsupportedEncodingException;

public class ThemeDataRequest extends NetworkTask {

	public ThemeDataRequest(TaskHost2 host, byte taskType, String url) {
		super(host);
		this.taskType = taskType;
		this.url = url;
		delayFirst = false;
	}

	@Override
	protected void onResponse(byte[] cache) throws UnsupportedEncodingException {
    	String data = new String(cache, "UTF-8");
		if(callback != null) {
		    callback.toUI(taskType, new String[]{"success", data});
		}
	}

}
