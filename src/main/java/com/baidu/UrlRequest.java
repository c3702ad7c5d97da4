/*
 * Network request whose URL is a fixed base address followed by the input text, encrypted with the
 * app cipher and Base64-encoded; the reply goes to the host's toUI under this request's type.
 */
package com.baidu;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.PlumEngine;
import com.baidu.input.pub.ResourceCache;

/**
 * 提交链接
 */
public final class UrlRequest extends NetworkTask
{
    @Override
    protected void onResponse(byte[] rawData)
    {
        if (rawData != null && rawData.length > 4)
        {
            // Replies longer than four bytes are passed as {"true", body}; shorter or missing ones
            // as null.
            final String[] array = { "true", new String(rawData) };
            callback.toUI(this.taskType, array);
        }
        else
        {
            callback.toUI(this.taskType, null);
        }
    }

    public UrlRequest(TaskHost2 host, String input, byte type)
    {
        super(host);
        this.taskType = type;
        final String[] params = { input };
        // The engine and cipher are created if needed before the input is encrypted.
        if (AppState.imeEngine == null)
            AppState.imeEngine = new PlumEngine();
        AppState.ensureCipher();
        StringBuilder url = new StringBuilder();
        url.append(ResourceCache.uris[6]);
        final String inputText = AppState.cipher.encryptAesB64String(input, "UTF-8");
        // If encryption gives null, the URL is the base address alone.
        if (inputText != null)
            url.append(inputText);
        this.url = url.toString();
        this.delayFirst = false;
    }
}
