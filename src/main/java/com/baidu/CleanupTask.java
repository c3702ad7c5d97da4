/*
 * Clears cached input resources in the background. Under the shared engine's lock it closes the
 * engine, deletes the files picked by the action type and reloads the engine. It then
 * re-initializes word history if there is one, saves settings and reports (0, 0) to the listener.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

//清除缓存资源
public final class CleanupTask extends BackgroundTask
{
	private Context context;		//上下文环境
	private int actionType;			//动作类型
	
	public CleanupTask(TaskHost callback, Context context, int type)
	{
		super(callback, (byte)0);
		
		this.context = context;
		actionType = type;
	}
	
	@Override
	protected final void execute()
	{
		// Close, deletion and reload all run under this one lock, so code synchronizing on the
		// same engine object never sees it between close and reload.
		synchronized(AppState.imeEngine){
			AppState.imeEngine.close();
			
			switch(actionType){
			case 3:{
				context.deleteFile(ResourceCache.iptFiles[6]);
				context.deleteFile(ResourceCache.iptFiles[7]);
				context.deleteFile(ResourceCache.dirs[49]);
				context.deleteFile(ResourceCache.sysFiles[4]);
				break;
			}
			case 1:{
				// end leaves out the last iptFiles entry, and index 13 is also skipped, so both
				// files survive this case.
				int end = ResourceCache.iptFiles.length - 1;

				for(byte i = 0; i < end; i++){
					if(i != 13)
						context.deleteFile(ResourceCache.iptFiles[i]);
				}
				context.deleteFile(ResourceCache.sysFiles[1]);
				context.deleteFile(ResourceCache.sysFiles[0]);
				context.deleteFile(ResourceCache.sysFiles[4]);
				// This path is the word file that UpdateRequest.saveWordFile writes, so type 1
				// also drops downloaded words.
				AssetFiles.deleteFile(ResourceCache.dirs[8]+ResourceCache.dirs[40]);
				break;
			}
			case 4:{
				context.deleteFile(ResourceCache.iptFiles[10]);
				break;
			}
			default:{
				context.deleteFile(ResourceCache.sysFiles[2]);
				context.deleteFile(ResourceCache.sysFiles[3]);
			}
			}
			
			AppState.reloadEngine(context);
			
			if(AppState.wordHistory != null)
				AppState.wordHistory.init(context);
			
			AppState.settings.save(true);
		}
		
		// Sent after the lock is released, so the listener never runs while holding the engine's
		// monitor.
		listener.toUI(0, 0);
	}
}
