/*
 * Uploads the words exported by the input engine as one multipart form part and imports the
 * server's reply. buildBody exports them to a data file and skips files over 150 KB. It then turns
 * the UTF-16LE content into UTF-8, deflates it and encrypts it to Base64. onResponse writes an
 * accepted reply over that same file and imports it before notifying the callback.
 */
package com.baidu;

import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.AppState;
import com.baidu.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 以表单方式上传本地文件的网络任务
 */
public final class SkinUploadTask extends NetworkTask {
	public SkinUploadTask(TaskHost2 host, int ver, int type) {
		super(host);
		taskType = 32;

		url = new StringBuilder().append(ResourceCache.uris[16])
			.append("ver=")
			.append(ver)
			.append("&wid=")
			.append(type)
			.toString();
		multipart = true;
	}

	@Override
	protected final byte[] buildBody() {
		// Any true value here, or any exception below, makes the method return null, so no body is
		// sent.
		boolean cant = !multipart || !AppState.settings.isFlagSet(1839);
		if (!cant) {
			String path = AppState.dataPath + ResourceCache.dirs[4];
			cant = AppState.imeEngine.exportWords(path, (byte) 1) <= 0;
			// 文件超过150KB时不上传
			cant |= (new File(path).length() >> 10) > 150L;
			if (!cant) {
				try {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					String boundary = "6261696475696D65";
					output.write(new StringBuilder("--").append(boundary).append("\r\n")
						.append("Content-Disposition: form-data;name=\"")
						.append("dy01").append("\";filename=\"ck\"").append("\r\n")
						.append("Content-Type: application/octet-stream").append("\r\n").append("\r\n")
						.toString().getBytes());
					byte[] data = AssetFiles.readFileBytes(path, true);
					if (data != null) {
						// Skips the two-byte byte order mark; data shorter than two bytes throws,
						// and the method returns null.
						int len = data.length;
						//remove bom and change to utf8
						data = new String(data, 2, len - 2, "UTF-16LE").getBytes("UTF-8");
						data = NetworkUtil.deflate(data);
						if (data != null) {
							len = data.length;
							data = AppState.cipher.encryptAesB64(data);
							len = data.length;
							output.write(data);
							output.write(new StringBuilder("\r\n").append("--").append(boundary).append("--").
								append("\r\n").toString().getBytes());
							data = output.toByteArray();
							output.close();
							return data;
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	@Override
	protected final void onResponse(byte[] response) {
		if (response != null && response.length >= 5) {
			// Reads the first four bytes as a little-endian int: bytes 01 02 03 04 give
			// 0x04030201.
			int head = (response[0] & 255);
			head |= (response[1] & 255) << 8;
			head |= (response[2] & 255) << 16;
			head |= (response[3] & 255) << 24;
			// 校验返回数据的文件头标识
			if (head == 1953524066 || head == 2004051042) {
				String path = AppState.dataPath + ResourceCache.dirs[4];
				// The reply is written unchanged over the exported file, then imported with mode
				// 1; any other reply is reported as null.
				AssetFiles.writeFile(path, response);
				AppState.imeEngine.importWords(path, 1);
				String[] result = new String[1];
				result[0] = "true";
				callback.toUI(taskType, result);
				return;
			}
		}
		callback.toUI(taskType, null);
	}
}
