/*
 * Uploads the local word data files for synchronization, or requests their deletion, and unpacks
 * synchronized data sent back. The constructor picks the task and builds the URL and the whole
 * multipart body once; buildBody hands that body on, and onResponse saves the reply to savePath
 * and reports to the host. parseHeader checks a reply's MD5 and fills an info array, which
 * extractSection uses to locate, decrypt and inflate each section into its file through
 * inflateToFile.
 */
package com.baidu;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.Inflater;

import org.json.JSONObject;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.util.NetworkUtil;

public final class SyncRequest extends NetworkTask {
	/**
	 * Stays null for a task code other than 22 or 21.
	 */
	private byte[] body;
	private String savePath;
	String ukey;

	public SyncRequest(TaskHost2 h, String u, byte tsk, String path) {
		super(h);
        ukey = u;
		multipart = true;
		taskType = tsk;
		StringBuilder sb = new StringBuilder();
        sb.append(ResourceCache.uris[30]);
		// 22 uploads both word files plus the ukey; 21 sends only the ukey under the delete
		// action.
		switch(tsk){
			case 22:
                sb.append("syn").append('&').append("outer").append('=')
						.append(ImeSettings.cikuPcImport ? 1 : 0);
				body = buildSyncBody();
				break;
			case 21:
				sb.append("delete");
				body = buildUkeyBody();
				break;
        }
        long pcversion = AppState.settings.getLong((short) 2421);
		// pcver is setting 2421 divided by 1000, e.g. 5000 becomes 5.
		url = sb.append('&').append("pcver").append('=').append(pcversion/1000).toString();
		savePath = path;
	}
	
	private byte[] transformPayload(byte[] plain, boolean uniChanged){
		try{
			byte[] payload = null;
			// With uniChanged the first 2 bytes are skipped, the slot where inflateToFile writes a
			// UTF-16LE byte-order mark, and the rest re-encoded to UTF-8. The data is then
			// deflated and AES-encrypted; empty input or any exception gives null.
			if(plain != null && plain.length > 0 && uniChanged){
				int l = plain.length;
				payload = new String(plain, 2, l-2, "UTF-16LE").getBytes("UTF-8");//转换编码
				plain = payload;
			}
			payload = null;
			if(plain != null && plain.length > 0){
				payload = NetworkUtil.deflate(plain);
				if(payload != null && payload.length > 0)
					payload = AppState.cipher.encryptAes(payload);
			}
			return payload;
		}
		catch(Exception e){
		}
		return null;
	}
	
	private byte[] buildUkeyBody() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		StringBuilder sb = new StringBuilder();
		try{
			baos.write(sb.append("--").append("6261696475696D65").append("\r\n")
					.append("Content-Disposition: form-data;name=\"").append("ukey")
					.append("\";filename=\"").append("ukey").append("\"")
					.append("\r\n").append("Content-Type: application/octet-stream")
					.append("\r\n").append("\r\n").toString().getBytes());

			baos.write(ukey.getBytes("UTF-8"));

			sb.setLength(0);//清空
			baos.write(sb.append("\r\n").append("--").append("6261696475696D65")
					.append("--").append("\r\n").toString().getBytes());
			byte[] result = baos.toByteArray();
			baos.close();
			System.gc();
			return result;
		}
		catch(Exception e){
		}
		return null;
	}
	
	private final byte[] buildSyncBody() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		StringBuilder sb = new StringBuilder();
		try{
			JSONObject data_len = null;
			ByteArrayOutputStream pbaos = new ByteArrayOutputStream();
			//中文词库（UTF-16LE）
			byte[] payload = AssetFiles.readFileBytes(AppState.dataPath + ResourceCache.dirs[2], true);
			payload = transformPayload(payload, true);
			int cn = payload != null ? payload.length : 0;
			int en = 0;
			byte[] allpayload = AssetFiles.readFileBytes(AppState.dataPath + ResourceCache.dirs[3], true);
			allpayload = transformPayload(allpayload, false);
			if(allpayload != null)
				en = allpayload.length;

			baos.write(sb.append("--").append("6261696475696D65").append("\r\n")
					.append("Content-Disposition: form-data;name=\"").append("words")
					.append("\";filename=\"").append("words").append("\"")
					.append("\r\n").append("Content-Type: application/octet-stream")
					.append("\r\n").append("\r\n").toString().getBytes());
			//长度信息
			data_len = new JSONObject();
			data_len.put("cn", cn);
			data_len.put("en", en);
			// Wraps the two section sizes, measured after deflate and encryption, as
			// {"data_len":{"cn":..,"en":..}}, the layout parseHeader reads back.
			data_len = (new JSONObject()).put("data_len", data_len);
			byte[] dlen = data_len.toString().getBytes("UTF-8");
			int l = dlen.length;
			byte[] wl = new byte[4];
			// The JSON length goes first as 4 bytes little-endian; e.g. 30 gives 1E 00 00 00. The
			// words part then holds the 32-character lowercase MD5 hex of the block, followed by
			// the block: length, JSON, Chinese section, English section.
			wl[0] = (byte) (l & 0xff);
			wl[1] = (byte) ((l >> 8) & 0xff);
			wl[2] = (byte) ((l >> 16) & 0xff);
			wl[3] = (byte) ((l >> 24) & 0xff);
			pbaos.write(wl);
			pbaos.write(dlen);

			if(cn > 0)
				pbaos.write(payload);
			if(en > 0)
				pbaos.write(allpayload);

			payload = pbaos.toByteArray();
			String sync = new String(SystemInfo.md5Hex(payload)).toLowerCase();
			pbaos.close();
			pbaos = null;
			baos.write(sync.getBytes());
			baos.write(payload);

			sb.setLength(0);//清空
			baos.write(sb.append("\r\n").append("--").append("6261696475696D65")
					.append("--").append("\r\n").toString().getBytes());

			//ukey
			sb.setLength(0);//清空
			baos.write(sb.append("--").append("6261696475696D65")
					.append("\r\n").append("Content-Disposition: form-data;name=\"")
					.append("ukey").append("\";filename=\"").append("ukey")
					.append("\"").append("\r\n")
					.append("Content-Type: application/octet-stream")
					.append("\r\n").append("\r\n").toString().getBytes());
			if(ukey != null){
				allpayload = ukey.getBytes("UTF-8");
				if(allpayload != null && allpayload.length > 0)
					baos.write(allpayload);
			}

			sb.setLength(0);//清空
			baos.write(sb.append("\r\n").append("--")
					.append("6261696475696D65").append("--").append("\r\n").toString().getBytes());
			byte[] result = baos.toByteArray();
			baos.close();
			System.gc();
			return result;
		}
		catch(Exception e){
		}
		return null;
	}

	@Override
	protected final byte[] buildBody() {
		return body;
	}
	
	/**
	 * 
	 * @param data 原始数据
	 * @param uni 是否UTF-16
	 * @param filePath 另存为
	 * @return 0成功 -1数据非法或无法解压 -2太大
	 */
	public static final byte inflateToFile(byte[] data, boolean uni, String filePath){
		if(data != null && data.length >= 5){
			try{
				int l = 3;
				// The first 4 bytes give the inflated size, little-endian; over 2 MiB at density
				// 1.5 or more, otherwise over 1 MiB, returns -2 before allocating.
				int size = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8) + ((data[2] & 0xFF) << 16) + ((data[3] & 0xFF) << 24);
				if(size > (AppState.density >= 1.5F ? 2048 * 1024 : 1024 * 1024))
					return -2;//太大了

				byte[] plain = new byte[size];
				Inflater decompresser = new Inflater();
				final int start = 4;
				decompresser.setInput(data, start, data.length - start);
				decompresser.inflate(plain);

				decompresser.end();
				FileOutputStream fos = new FileOutputStream(filePath);
				if(uni){//中文，写入UTF-16LE
					// Skips a UTF-8 byte-order mark EF BB BF if present and starts the file with
					// FF FE, a UTF-16LE mark.
					if((plain[0] & 0xFF) == 0xEF && (plain[1] & 0xFF) == 0xBB && (plain[2] & 0xFF) == 0xBF){//UTF-8的前3字节 == 65279的UTF-8编码
						l = 3;
					}
					else
						l = 0;
					fos.write(0xFF);//UTF-16LE BOM
					fos.write(0xFE);//UTF-16LE BOM

					int s = l;
					// Converts each line including its '\n'. A line is cut only when it spans at
					// least 5 bytes before the newline; a shorter line stays joined to the
					// following one and is converted together with it.
					for(; l < size; l++){
						if(plain[l] == '\n'){// 每条词库记录以一个换行结尾
							if(s + 5 <= l){
								l++;
								String sLine = new String(plain, s, l - s, "UTF-8");//UTF-8
								fos.write(sLine.getBytes("UTF-16LE"));
								s = l;
							}
						}
					}

					// The last segment without a newline is written only if at least 5 bytes long.
					if(s + 5 <= l){
						String sLine = new String(plain, s, l - s, "UTF-8");//UTF-8
						fos.write(sLine.getBytes("UTF-16LE"));
					}
				}
				else{//英文，直接写入
					if((plain[0] & 0xFF) == 0xEF && (plain[1] & 0xFF) == 0xBB && (plain[2] & 0xFF) == 0xBF)//UTF-8的前3字节 == 65279的UTF-8编码
						l = 3;
					else
						l = 0;
					fos.write(plain, l, size - l);
				}

				plain = null;
				System.gc();
				fos.close();
				return 0;
			}
			catch(Exception e){
			}
		}
		else
			return -1;
		return -1;
	}
	
	// return -1数据非法
	// return -2太大无法解压
	// return -4长度为0
	public static final int extractSection(byte[] data, int[] info, boolean cn){
		byte success = -1;
		// Sections follow the 32-byte MD5, the 4-byte length and the info[1]-byte JSON, Chinese
		// first. E.g. info[1]=40 and info[7]=100 put the Chinese section at 76..175 and the
		// English one from 176.
		int st = info[1] + 4 + 32;
		int len = 0;
		String path = AppState.dataPath;
		if(cn){
			st += 0;
			len = info[7];
			path += ResourceCache.dirs[2];
		}
		else{
			st += info[7];
			len = info[8];
			path += ResourceCache.dirs[3];
		}
		if(len > 0){
			// Sections of 2 bytes or less, or running past the data, leave -1; after decryption
			// the same size limit as inflateToFile applies.
			if(len > 2 && st + len <= data.length){
				byte[] section = new byte[len];
				System.arraycopy(data, st, section, 0, len);
				section = AppState.cipher.decryptAes(section);
				len = section.length;
				if(len > (AppState.density >= 1.5F ? 2048 * 1024 : 1024 * 1024))
					success = -2;//太大了
				else if(len > 0)
					success = inflateToFile(section, cn, path);
			}
		}
		else
			success = -4;
		return success;
	}
	
	/**
	 * 校验数据并解析数据头
	 * @param data 同步数据（前32字节为md5校验码）
	 * @param info 解析结果：0成功标志 1数据头长度 2-6状态位 7中文数据长度 8英文数据长度
	 * version 9 checkout_num 10 checkin_num 11
	 * @return checkout_example，验证失败或无数据为null
	 */
	public static final String parseHeader(byte[] data, int[] info){
		// Needs 12 info slots and over 36 bytes: 32 for the MD5 hex plus the 4-byte length.
		if(info != null && info.length >= 12 && data != null && data.length > 36){
			String md5 = new String(data, 0, 32);
			int len = data.length - 32;
			byte[] header = new byte[len];
			System.arraycopy(data, 32, header, 0, len);
			String localMd5 = new String(SystemInfo.md5Hex(header));
			if(md5.equalsIgnoreCase(localMd5)){
				// -1 remains when the MD5 matched but the JSON was not read; info[0] becomes 1
				// only on full success.
				info[6] = -1;
				info[1] = (header[0] & 0xFF) | ((header[1] & 0xFF) << 8) | ((header[2] & 0xFF) << 16) | ((header[3] & 0xFF) << 24);
				if(info[1] > 0 && info[1] + 4 <= len){
					try{
						String jsonStr = new String(header, 4, info[1]);
						JSONObject jsonObject = new JSONObject(jsonStr);
						if(jsonObject != null){
							int status = jsonObject.optInt("status");
							// status packs 4-bit fields, low nibble first: e.g. 0x21 gives
							// info[6]=1, info[2]=2 and 0 for the rest.
							info[6] = status & 0x0F;// status
							info[2] = (status >> 4) & 0x0F;
							info[3] = (status >> 8) & 0x0F;
							info[4] = (status >> 12) & 0x0F;
							info[5] = (status >> 16) & 0x0F;
							info[9] = jsonObject.optInt("version");
							info[10] = jsonObject.optInt("checkout_num");
							info[11] = jsonObject.optInt("checkin_num");
							JSONObject data_len = jsonObject.optJSONObject("data_len");
							if(data_len != null){
								info[7] = data_len.optInt("cn");//7 cn
								info[8] = data_len.optInt("en");//8 en
							}
							// optString yields an empty string when the key is missing, so a
							// header that parses returns non-null.
							md5 = jsonObject.optString("checkout_example");
							info[0] = 1;
							return md5;
						}
					}
					catch(Exception e){
					}
				}
			}
		}
        return null;
	}

	@Override
	protected final void onResponse(byte[] data) {
		// The UI gets "true" or "false" for the write.
		boolean success = AssetFiles.writeFile(savePath, data);
        callback.toUI(taskType, new String[]{ !success ? "false" : "true" });
	}

}
