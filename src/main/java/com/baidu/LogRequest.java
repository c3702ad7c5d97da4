/*
 * Builds a statistics request URL from a type code and optional parameter and, when setting flag
 * 1839 is on, uploads the data of both record stores as a multipart body. buildBody assembles the
 * parts, and onResponse resets both stores once the server answers.
 */
package com.baidu;

import java.io.ByteArrayOutputStream;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

/**
 * 统计请求
 */
public final class LogRequest extends NetworkTask {

	public LogRequest(byte type) {
		this(type, null);
	}

	public LogRequest(byte type, String param) {
		super(null);
        StringBuilder sb = new StringBuilder();
        // Every type starts from entry 17 of the cached URI table and carries type and sp.
        sb.append(ResourceCache.uris[17]).append("type").append('=').append(type);
        sb.append('&').append("sp").append('=').append(AppState.platformCode);

		switch(type){
			case 2:
				delayFirst = false;
				if(AppState.settings != null){
					sb.append('&').append("lga").append('=').append("mt");
					sb.append('&').append("lgc").append('=');
					// Setting 1804 becomes two digits, bit 0 first: 0x01 gives "10", 0x02 gives
					// "01"; the setting is then cleared to 0.
					byte launch = AppState.settings.getByte(1804);
					if((launch & 0x01) == 0)
						sb.append('0');
					else
						sb.append('1');
					if((launch & 0x02) == 0)
						sb.append('0');
					else
						sb.append('1');
					AppState.settings.setShort(1804, 0);
				}
                break;
			case 3:
				sb.append('&').append("lga").append('=').append("ci");
				sb.append('&').append("lgc").append('=').append("wx");
				break;
			case 4:
				sb.append("&lga=apshowid&lgc=").append(param);
                break;
			case 5:
				sb.append("&lga=stinst&lgc=").append(param);
				break;
			case 6:
				// the joined record lines hold '|' and Base64 characters, which a URL must carry encoded
				sb.append("&lga=stinstl&lgc=").append(java.net.URLEncoder.encode(String.valueOf(param)));
				break;
        }
        url = sb.toString();
	}
	
	private void writeFormPart(byte[] data, ByteArrayOutputStream baos, String name){
		try{
			// Each call writes one complete part closed by its own final boundary; if any write
			// throws, multipart turns false and buildBody returns null.
			multipart = true;
			baos.write(("--" + "6261696475696D65" + "\r\n"
					+ "Content-Disposition: form-data;name=\"" + name + "\";"
					+ "filename=\""+ name + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes());
			baos.write(data);
			//写结束符  
            baos.write(("\r\n" + "--" + "6261696475696D65" + "--" + "\r\n").getBytes()); 
		}
		catch(Exception e){
			multipart = false;
		}
	}

	@Override
	protected final byte[] buildBody() {
		// Returns null, so nothing is uploaded, when the flag is off, neither store has data, or a
		// part failed.
		if(AppState.settings.isFlagSet(1839)){
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			if(AppState.recordStore != null){
				byte[] data = AppState.recordStore.getData();
				if(data != null)
					writeFormPart(data, baos, "ve");
			}
			if(AppState.backupRecordStore != null){
				byte[] data = AppState.backupRecordStore.getData();
				if(data != null)
					writeFormPart(data, baos, "me");
			}
			if(multipart)
				return baos.toByteArray();
		}
		return null;
	}

	@Override
	protected final void onResponse(byte[] data){
		// Resets the stores under the same flag that made buildBody include them.
		if(AppState.settings.isFlagSet(1839)){
			if(AppState.recordStore != null)
				AppState.recordStore.reset();
			if(AppState.backupRecordStore != null)
				AppState.backupRecordStore.reset();
		}
	}

}
