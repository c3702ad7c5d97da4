/*
 * Imports a word file into the engine. The bytes are read and a mode is picked: mode 1 if any byte
 * from index 3 on has its high bit set, else mode 2. A mode-2 file that starts with FF FE is first
 * rewritten in place as single bytes. importWords then runs, the source is deleted if asked, and
 * the engine's result goes to the listener under callbackId.
 */
package com.baidu;

import java.io.File;
import java.io.FileOutputStream;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;

//转换文件操作
public final class FileConvertTask extends BackgroundTask
{
	private String filePath;
	private boolean deleteSource;
	
	public FileConvertTask(TaskHost callback, byte id, String path, boolean delete)
	{
		super(callback, id);
		
		filePath=path;
		deleteSource=delete;
	}
	
	//-1：文件不存在；-2：文件过大；0：正常
	public static final byte checkFileState(String path)
	{
		File file=new File(path);
		
		byte state=-1;
		if(file.exists()){
			state=0;
			
			try{
				// The size limit is 2^23 bytes (8 MiB) at density 1.5 or above, else 2^22. A
				// 5,000,000-byte file gives 5,000,000>>22 = 1, so -2, at low density, and >>23 =
				// 0, so 0, at high density.
				int shift = AppState.density >= 1.5f ? 23 : 22;
				if((file.length() >> shift) > 0){
					state=-2;
				}
			}catch(Exception ex){}
		}
		
		return state;
	}
	
	@Override
	protected final void execute()
	{
		byte[] buffer=AssetFiles.readFileBytes(filePath,false);
		// Unreadable or under 4 bytes: no import is done; the reported value is -1 if the file is
		// missing, else 0 or -2 from the size check.
		if(buffer==null || buffer.length<4) {
			listener.toUI(callbackId,checkFileState(filePath));
			return;
		}
		
		int mode = 2;
		
		int len = buffer.length;
		// Bytes 0 to 2 are not checked, so a three-byte prefix with high bits set does not on its
		// own select mode 1.
		for(int i=3;i<len;i++)
		{
			if((buffer[i]&0x80)==0) 
				continue;
			mode=1;
			break;
		}
		if(mode==2 && buffer[0]==(byte)0xFF && buffer[1]==(byte)0xFE){
			// One char per 16-bit unit, minus the BOM unit; a 10-byte file gives 4 chars, taken
			// from bytes 2, 4, 6 and 8, the low bytes of each unit.
			int nb=buffer.length>>1;
			nb--;//去掉BOM
			
			try{
				File db=new File(filePath);
				if(db.exists()) db.delete();
				
				FileOutputStream fout=new FileOutputStream(db);
				int j=2;
				for(int i=0;i<nb;i++)
				{
					fout.write(buffer[j]);
					j+=2;
				}
				fout.close();
			}catch(Exception ex){
			}
		}
		int ret=AppState.imeEngine.importWords(filePath, mode);
		
		// Deletion happens after the import whatever importWords returned.
		if(deleteSource){
			AssetFiles.deleteFile(filePath);
		}
		
		listener.toUI(callbackId,ret);
	}


}
