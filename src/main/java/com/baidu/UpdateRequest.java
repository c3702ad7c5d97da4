/*
 * Query, update and word-download requests. The constructor picks a URL for each task type,
 * buildBody builds a form body only for type 5, and onResponse turns the JSON reply into a String
 * array passed to callback.toUI(taskType, result). Type-3 replies also put the received words at
 * the front of a UTF-16LE word file, keeping only the newest entries. taskType, url and callback
 * come from NetworkTask.
 */
package com.baidu;

import android.os.Build;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.util.Base64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//网络查询请求
public final class UpdateRequest extends NetworkTask
{
	public UpdateRequest(TaskHost2 callback, byte byTask, int version, int mark)
	{
		super(callback);
		
		taskType = byTask;
		
		StringBuilder builder = new StringBuilder();
		
		switch(taskType){
		// The parameters are appended straight after the ResourceCache.uris base string; no
		// separator is added here. Without an engine, wduver is 0.
		case 5: {//检查新版本
			builder.append(ResourceCache.uris[0]);
			builder.append("typeid").append('=').append(AppState.typeId).append('&');
			
			builder.append("sp").append('=').append(AppState.platformCode).append('&');
			builder.append("vtype").append('=').append(1).append('&');
			builder.append("wduver").append('=').append(AppState.imeEngine != null ? AppState.imeEngine.PlGetGramVersion() : 0);
			break;
		}
		case 31:
		case 7:{
			builder.append(ResourceCache.uris[1]);
			builder.append("ver").append('=').append(String.valueOf(version)).append('&');
			builder.append("wid").append('=').append(String.valueOf(mark));
			break;
		}
		// Only the cell version number follows the base string; when the engine is null it is 0.
		case 3:{
			int wdVer = AppState.imeEngine != null?AppState.imeEngine.PlCellGetVer(0):0;
			builder.append(ResourceCache.uris[3]);
			builder.append(String.valueOf(wdVer));
			break;
		}
		case 67:{//获取下载地址与token
			builder.append(ResourceCache.uris[15]);
			builder.append("ver").append('=').append(version).append('&');
			builder.append("vtype").append('=').append(1).append('&');
			builder.append("launchfrom").append('=').append(mark);
			break;
		}
		}
		
		// A task type with no case here leaves url as an empty string.
		url = builder.toString();
	}
	
	@Override
	protected final byte[] buildBody()
	{
		byte[] data = null;

		// Only type 5 sends a body; every other type returns null.
		if(taskType == 5){
			int deviceType = 3;
			
			int width = (int)AppState.screenWidth;
			int height = (int)AppState.screenHeight;
			// Screen sizes are truncated to int, so 720.0 by 1280.0 gives "720*1280".
			String resolution = String.valueOf(width) + "*" + height;
			
			StringBuilder builder = new StringBuilder();
			
			builder.append("brand");
			builder.append('=');
			builder.append(Base64Encoder.encodeString(Build.MANUFACTURER, "UTF-8"));
			builder.append('&');
			
			builder.append("model");
			builder.append('=');
			builder.append(Base64Encoder.encodeString(Build.MODEL, "UTF-8"));
			builder.append('&');
			
			builder.append("resolution");
			builder.append('=');
			builder.append(Base64Encoder.encodeString(resolution, "UTF-8"));
			builder.append('&');
			
			builder.append("imei");
			builder.append('=');
			builder.append(Base64Encoder.encodeString(SystemInfo.deviceParams[1], "UTF-8"));
			builder.append('&');
			
			builder.append("area");
			builder.append('=');
			builder.append(Base64Encoder.encodeString("0", "UTF-8"));
			builder.append('&');
			
			builder.append("type");
			builder.append('=');
			builder.append("apk");
			builder.append('&');
			
			builder.append("original_type");
			builder.append('=');
			builder.append(deviceType);
			builder.append('&');
			
			builder.append("channel");
			builder.append('=');
			builder.append(SystemInfo.deviceParams[0]);
			builder.append('&');
			
			builder.append("version_name");
			builder.append('=');
			builder.append(AppState.versionName);
			builder.append('&');
			
			builder.append("version_code");
			builder.append('=');
			builder.append(AppState.versionCode);
			
			if(AppState.packageName != null){
				builder.append('&');
				builder.append("package_name");
				builder.append('=');
				builder.append(AppState.packageName);
			}
			
			// The stored value is divided by 1000, so 1,500,000 gives 1500; a result of 0, from
			// any stored value under 1000, leaves active_time out.
			long activeTime = AppState.settings.getLong((short)44)/1000L;
			if(activeTime != 0){
				builder.append('&');
				builder.append("active_time");
				builder.append('=');
				builder.append(activeTime);
			}
			
			builder.append('&');
			builder.append("enfield");
			builder.append('=');
			// Names exactly the five fields above that were Base64-encoded.
			builder.append("brand|model|resolution|imei|area");
			
			// getBytes with no charset uses the platform default.
			data = builder.toString().getBytes();
		}
		
		return data;
	}
	/**
	 * Static, so the limits are shared by all requests; positive server values replace them and
	 * stay in effect for later responses.
	 */
	private static int maxWordCount = 30;//通过服务器下发词库中最多保留多少个词条
	private static int maxWordDays = 7;//通过服务器下发词库最多保留多少天
	@Override
	protected final void onResponse(byte[] data) throws JSONException
	{
		String[] result = null;
		
		if(taskType == 3){
			JSONObject jsonObject = new JSONObject(new String(data));
			if(jsonObject != null){	// retrieve word library
				// status is read as a string and parsed to int.
				int status = Integer.parseInt(jsonObject.getString("status"));
				if(status > 0) {
					// optInt gives 0 for a missing key, so a missing limit keeps the current
					// static value.
					int mwc = jsonObject.optInt("wfmaxnums");
					int wfmaxdays = jsonObject.optInt("wfmaxdays");
					if(mwc>0) maxWordCount = mwc;
					if(wfmaxdays > 0) maxWordDays = wfmaxdays;
					result = new String[3];
					// On success the array is ["T", lastversion, preview of the first words];
					// otherwise it is ["F", msg].
					result[0] = "T";
					result[1] = jsonObject.getString("lastversion");
					result[2] = buildWordsText(jsonObject.getJSONArray("words"),maxWordCount,maxWordDays);
					
				}
				else {
					result = new String[2];
					result[0] = "F";
					result[1] = jsonObject.getString("msg");
				}
			}
			if(callback != null)
				callback.toUI(taskType, result);
		}
		else if(taskType == 5){
			JSONObject jsonObject = new JSONObject(new String(data));
			if(jsonObject != null){	// retrieve system update
				// optString gives "" for each missing key, so all ten entries are strings in a
				// fixed order.
				result = new String[10];
				result[0] = jsonObject.optString("update");
				result[1] = jsonObject.optString("vercode");
				result[2] = jsonObject.optString("version");
				result[3] = jsonObject.optString("dlink");
				result[4] = jsonObject.optString("token");
				result[5] = jsonObject.optString("size");
				result[6] = jsonObject.optString("summary");
				result[7] = jsonObject.optString("wdu_update");
				result[8] = jsonObject.optString("wduver");
				result[9] = jsonObject.optString("vtype");
			}
			callback.toUI(taskType, result);//返回查询所获取的json中的值以String数组的形式返回
		}
		else if(taskType == 67){
			JSONObject jsonObject = new JSONObject(new String(data));
			if(jsonObject != null){
				int status = Integer.parseInt(jsonObject.getString("status"));
				if(status>0){
					// ["T", dlink, token, filesize] on success, else just ["F"].
					result = new String[4];
					result[0] = "T";
					result[1] = jsonObject.optString("dlink");
					result[2] = jsonObject.optString("token");
					result[3] = jsonObject.optString("filesize");
				}
				else{
					result = new String[1];
					result[0] = "F";
				}
			}
			if(callback != null)
				callback.toUI(taskType, result);//返回查询所获取的json中的值以String数组的形式返回
		}
		else if(callback != null){
			JSONObject jsonObject = new JSONObject(new String(data));
			if(jsonObject != null){
				// On success result[1] stays null; on failure it holds the server's msg.
				result = new String[2];
				int status = Integer.parseInt(jsonObject.getString("status"));
				if(status > 0)
					result[0] = "T";
				else{
					result[0] = "F";
					result[1] = jsonObject.getString("msg");
				}
			}
			callback.toUI(taskType, result);
		}
	}
	
	/**
	 * 将Json表示的词库资源保存到文件，并生成前三个词的预览文本。
	 * @param wordsJsonArray Json数据结构。
	 * @param threshcount 文件中最多保留的词条数。
	 * @param wfmaxdays 最多保留的天数。
	 * @return 前三个词组成的预览文本。
	 */
	public static String buildWordsText(JSONArray wordsJsonArray , int threshcount,int wfmaxdays)
	{
		String wordsText = null;
		try{
			int count = wordsJsonArray.length();
			if(count > 0){
				JSONObject jsonObject = null;
				StringBuilder builder = new StringBuilder();
				StringBuilder preWords = new StringBuilder();
				String key = null;
				int counter = 3;
				// Each word adds four CRLF-terminated lines: word, desc, time and url.
				// saveWordFile relies on this count when it trims by line ends.
				for(int i = 0; i < count; i++){
					jsonObject = wordsJsonArray.getJSONObject(i);
					
					key = jsonObject.getString("word");
					builder.append(key != null ? key : "");
					builder.append("\r\n");
					if(counter > 0){
						--counter;
						if(preWords.length()>0)
							preWords.append('，');
						preWords.append(key != null ? key : "");
					}
					
					key = jsonObject.getString("desc");
					builder.append(key != null ? key : "");
					builder.append("\r\n");
					
					key = jsonObject.getString("time");
					builder.append(key != null ? key : "");
					builder.append("\r\n");
					
					key = jsonObject.getString("url");
					builder.append(key != null ? key : "");
					builder.append("\r\n");
				}
				// Words a, b, c and d give the preview "a，b，c…"; the first three are joined with a
				// full-width comma.
				if(preWords.length()>0) preWords.append('…');
				wordsText = preWords.toString();
				
				// UTF-16LE 编码，带BOM
				int len = builder.length();
				char[] arrays = new char[len];
				builder.getChars(0, len, arrays, 0);
				// FF FE followed by the low, then high byte of each char, so 'A' (0x41) becomes 41
				// 00. The buffer is 2 bytes per char plus 2.
				byte[]buff = new byte[(len<<1)+2];
				buff[0]=(byte)0xFF;
				buff[1]=(byte)0xFE;
				for(int i=0,j=2;i<len;i++) {
					buff[j++]=(byte)(arrays[i]&0xFF);
					buff[j++]=(byte)((arrays[i]>>8)&0xFF);
				}
				saveWordFile(buff,threshcount,wfmaxdays);
			}
		}catch(Exception ex){

		}
		return wordsText;
	}
	private final static void saveWordFile(byte []buf,int threshcount,int wfmaxdays)
	{
		try{
			// The same path that CleanupTask type 1 deletes; the file is created empty on first
			// use.
			File f = new File(ResourceCache.dirs[8]+ResourceCache.dirs[40]);
			if(!f.exists()) f.createNewFile();
			FileInputStream fis = new FileInputStream(f);
			int nlen = fis.available();
			byte [] obuf = new byte[nlen];
			fis.read(obuf);
			fis.close();
			// The old file's BOM is stripped, so the merged buffer keeps only the new data's
			// leading BOM, with the new entries before the old.
			int skip = (nlen>=2 && obuf[0]==(byte)0xFF && obuf[1]==(byte)0xFE) ? 2 : 0;
			byte [] abuf = new byte[buf.length+nlen-skip];
			System.arraycopy(buf, 0, abuf, 0, buf.length);
			System.arraycopy(obuf, skip, abuf, buf.length, nlen-skip);

//新词条在前，文件中只保留前threshcount个词条
			int len = abuf.length;
			int nStart = 0;
			int k = 0;//count of 0d 00 0a 00
			int i=0;
			// The scan moves in 2-byte steps from offset 0, which matches the UTF-16LE layout
			// behind the 2-byte BOM. A line end is 0D 00 0A 00.
			for(i=0;i+1<len;i+=2)
			{
				if(abuf[i]!=0x0d || abuf[i+1]!=0) continue;
				if(i+3<len && abuf[i+2]==0x0a && abuf[i+3]==0){
					++k;
					// Four line ends make one entry, so threshcount 30 cuts right after the 120th
					// CRLF. threshcount 0 never matches, because k is at least 1 here.
					if(k==threshcount*4) {
						i+=4;
						nStart=1;
						break;
					}
				}
			}
			// With fewer line ends than the limit, the whole merged buffer is written back.
			if(nStart==0) 
				i = len;
			else 
				if(i>len) i = len;
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(abuf,0,i);
			fos.close();
		}catch (Exception ex){
			
		}
	}
}
