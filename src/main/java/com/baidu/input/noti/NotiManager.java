/*
 * Keeps the list of notification items, stores it as one JSON line per item, merges parsed batches
 * and posts system notifications. Indices 0 and 1 are reserved for the single type 16 and type 10
 * items and may be null; every other item starts at index 2, and the public index methods shift by
 * 2 to hide the reserved slots. The handlers built here are attached to every item, so dismissing
 * or downloading an item acts through this manager.
 */
package com.baidu.input.noti;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.baidu.DownloadTask;
import com.baidu.TaskHost2;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;
import com.baidu.input_baidutv.ImeNotiCenterActivity;
import com.baidu.input_baidutv.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class NotiManager {
	public static String baseDir;
	private static String recordPath;
	static String downloadDir;
	/**
	 * Set when a stats request starts and cleared by DownloadResultCallback; blocks overlapping
	 * downloads.
	 */
	static boolean downloading = false;
	/**
	 * True during loadFrom; readers then return empty results instead of a half-merged list.
	 */
	private static boolean loading = false;
	public static TaskHost2 unzipCallback = new UnzipCallback();
	/**
	 * Fetched lazily by showNotifications; until then the handlers skip cancelling system
	 * notifications.
	 */
	NotificationManager notificationManager = null;
	private boolean loaded = false;
	Context context = null;
	DownloadListener listener = null;
	private LockControl lock = null;
	String mErrorMessage = null;
	TaskHost2 resultCallback = new DownloadResultCallback(this);
	public NotiHandler downloadHandler = new DownloadHandler(this);
	public NotiHandler cancelHandler = new CancelHandler(this);
	public NotiHandler clearHandler = new ClearHandler(this);
	public NotiHandler pendingHandler = null;
	private List items = new ArrayList();

	public NotiManager(Context context) {
		items.add(0, null); // slot for the type 16 item
		items.add(1, null); // slot for the type 10 item
		this.context = context;
		if (ResourceCache.extraFiles == null)
			ResourceCache.extraFiles = AssetFiles.readAssetStrings(this.context, "noticenter");
		baseDir = ResourceCache.dirs[8];
		baseDir = (baseDir + ResourceCache.extraFiles[17]);
		baseDir = (baseDir + "/");
		recordPath = baseDir + ResourceCache.extraFiles[18];
		downloadDir = baseDir + ResourceCache.extraFiles[19];
	}

	/**
	 * The item at index must be non-null.
	 */
	private boolean removeAt(int index) {
		NotiItem item = (NotiItem) items.get(index);
		if (!(item.filePath == null || item.filePath.equals(""))) {
			File file;
			file = new File(item.filePath);
			if (file.exists())
				file.delete();
			// E.g. filePath a/b/content.html removes folder a/b, then a/b plus exts[6], the size
			// file UnzipCallback writes.
			String toDelete = item.filePath.substring(0, item.filePath
					.lastIndexOf(File.separatorChar));
			AssetFiles.deleteRecursively(toDelete);
			file = new File(toDelete + ResourceCache.exts[6]);
			if (file.exists())
				file.delete();
		}
		if (notificationManager != null)
			notificationManager.cancel(item.key);
		try {
			items.remove(item);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * limit counts visible items; e.g. limit 3 keeps indices 0 to 4 by removing index 5 until the
	 * size is 5. Zero or less keeps all.
	 */
	private void trimOverflow(int limit) {
		if (limit > 0) {
			limit += 2;
			while (items.size() > limit) {
				removeAt(limit);
			}
		}
	}

	/**
	 * Items whose expireTime is at or before time go, including items left at expireTime 0; types
	 * 10 and 16 are only dismissed so their slots stay. i-- revisits the index after a removal
	 * shifts the list.
	 */
	private void expireBefore(long time) {
		if (time <= 0L)
			return;
		for (int i = 0; i < items.size(); i++) {
			NotiItem object = (NotiItem) items.get(i);
			if (object != null && object.expireTime <= time)
				switch (object.type) {
				case 10:
				case 16:
					object.dismiss();
					break;
				default:
					removeAt(i--);
				}
		}
	}

	/**
	 * Adds the batch's counts to three stored counters: type 10, type 16, and every other type.
	 */
	private void saveCounters(List list) {
		if (list == null)
			return;
		int i = AppState.settings.getByte(2150);
		int j = AppState.settings.getByte(2151);
		int k = AppState.settings.getByte(2152);
		for (int l = 0; l < list.size(); l++) {
			switch (((NotiItem) list.get(l)).type) {
			case 10:
				j++;
				break;
			case 16:
				k++;
				break;
			default:
				i++;
			}
		}
		AppState.settings.setShort(2150, i);
		AppState.settings.setShort(2151, j);
		AppState.settings.setShort(2152, k);
	}

	/**
	 * Type 16 gets the clear handler instead, so dismissing it also saves records and resets the
	 * parser time.
	 */
	private void attachHandlers(NotiItem item) {
		item.setCancelHandler(cancelHandler);
		item.setPendingHandler(pendingHandler);
		item.setDownloadHandler(downloadHandler);
		switch (item.type) {
		case 16:
			item.setCancelHandler(clearHandler);
			break;
		}
	}

	/**
	 * Used when reading the record file: listed types each go to index 2, ahead of earlier ones,
	 * which undoes the reversed order saveRecords writes. Types 10 and 16 fill their slot; other
	 * types, or a failed add, give -1.
	 */
	private int insertPinned(NotiItem item) {
		int index = -1;
		attachHandlers(item);
		switch (item.type) {
		case 10:
			items.set(1, item);
			index = 1;
			break;
		case 16:
			if (!ImeSettings.autoUp) {
				item.dismissed = true;
				item.level = 0;
			}
			items.set(0, item);
			index = 0;
			break;
		case 8:
		case 9:
		case 11:
		case 12:
		case 17:
		case 18:
		case 19:
		case 20:
		case 32:
		case 33:
		case 48:
			try {
				items.add(2, item);// after the two reserved slots
				return 2;
			} catch (Exception localException2) {
			}
		default:
		}
		return index;

	}

	/**
	 * Listed types go before the first visible item whose priority is not greater, keeping
	 * descending priority with newer items first among equals; e.g. 9,5,5 plus a new 5 gives 9,
	 * new 5, 5, 5. Returns the index or -1.
	 */
	private int insertSorted(NotiItem item) {
		int index = -1;
		attachHandlers(item);
		switch (item.type) {
		case 10:
			items.set(1, item);
			index = 1;
			break;
		case 16:
			if (!ImeSettings.autoUp) {
				item.dismissed = true;
				item.level = 0;
			}
			items.set(0, item);
			index = 0;
			break;
		case 8:
		case 9:
		case 11:
		case 12:
		case 17:
		case 18:
		case 19:
		case 20:
		case 32:
		case 33:
		case 48:

			int i = items.size();
			int j = 2;
			while (j < i && ((NotiItem) items.get(j)).priority > item.priority)
				j++;
			try {
				items.add(j, item);
				index = j;
			} catch (Exception localException1) {
			}
			break;
		}
		return index;
	}

	/**
	 * Counting the new item as 1, keeps the first maxCount-1 visible items of its group and
	 * removes the rest; e.g. maxCount 2 keeps one. No group or maxCount 0 or less skips.
	 */
	private void enforceLimit(NotiItem item) {
		if (item.maxCount <= 0 || item.group == null)
			return;
		int i = 1;
		for (int j = 2; j < items.size(); j++) {
			if (!item.group.equals(((NotiItem) items.get(j)).group))
				continue;
			if (i < item.maxCount) {
				i++;
				continue;
			}
			removeAt(j);
			j--;
		}
	}

	/**
	 * Compares canonical paths with '..' and links resolved; only paths below downloadDir pass,
	 * and an IOException rejects.
	 */
	private static boolean isInDownloadDir(String path) {
		try {
			String base = new File(downloadDir).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The item folder is downloadDir plus name_version_timestamp, e.g. news_3_100. Inline HTML
	 * becomes content.html there; a url downloads the same stem plus .zip, which UnzipCallback
	 * extracts into that folder. mkdir makes one level only, so downloadDir must exist.
	 */
	private void prepareFiles(NotiItem item) {
		if (!isInDownloadDir(downloadDir + item.name + "_" + item.version + "_" + item.timestamp))
			return;
		if (!(item.htmlContent == null || item.htmlContent.equals(""))) {
			String folder = downloadDir + item.name + "_" + item.version + "_" + item.timestamp + "/";
			File dir = new File(folder);
			if (!dir.exists()) {
				if (!dir.mkdir())
					return;
			}
			String path = folder + "content.html";
			AssetFiles.writeFile(path, item.htmlContent.getBytes());
			item.filePath = path;
			item.htmlContent = null;
		}
		if (!(item.url == null || item.url.equals(""))) {
			String path = downloadDir + item.name + "_" + item.version + "_" + item.timestamp + ".zip";
			if (!isInDownloadDir(path))
				return;
			new DownloadTask(unzipCallback, (byte) 103,
					item.url, path, false, false).connect();
		}
	}

	/**
	 * Returns the number of list items inserted, or the parser's negative code.
	 */
	public int loadFrom(String url) {
		int i;
		loading = true;
		if (lock != null)
			lock.lockOn();
		NotiParser.init(context);
		List list = new ArrayList();
		i = NotiParser.parseNotifications(url, list);
		if (i >= 0) {
			int j = list.size();
			NotiItem item = null;
			// From here i counts only items placed in the visible part, and only those get files
			// prepared.
			i = 0;
			for (int k = 0; k < j; k++) {
				item = (NotiItem) list.get(k);
				enforceLimit(item);
				if (insertSorted(item) >= 2) {
					i++;
					prepareFiles(item);
				}
			}
			saveCounters(list);
			list.clear();
			// Expire, then trim to the parser's interval as the visible limit, then write the
			// file.
			expireBefore(System.currentTimeMillis());
			trimOverflow(NotiParser.interval);
			saveRecords();
		}
		loading = false;
		NotiParser.reset();
		if (lock != null)
			lock.lockOff();
		return i;
	}

	public boolean removeVisible(int index) {
		if (index < 0)
			return false;
		return removeAt(index + 2);
	}

	public NotiItem getItem(int index) {
		NotiItem item = null;
		if (loading || index < 0)
			return item;
		// Out-of-range indices give null rather than throwing.
		try {
			item = (NotiItem) items.get(index + 2);
		} catch (Exception localException) {
		}
		return item;
	}

	public int indexOfKey(int key) {
		if (loading)
			return -1;
		int size = items.size();
		for (int i = 2; i < size; i++)
			if (((NotiItem) items.get(i)).key == key)
				return i - 2;
		return -1;
	}

	public NotiItem getPinned(int type) {
		NotiItem item = null;
		if (loading)
			return item;
		switch (type) {
		case 16:
			item = (NotiItem) items.get(0);
			break;
		case 10:
			item = (NotiItem) items.get(1);
			break;
		default:
			break;
		}
		return item;
	}

	/**
	 * Counts undismissed items of a type, reserved slots included.
	 */
	public int countOfType(int type) {
		int result = 0;
		if (loading)
			return result;
		NotiItem item;
		for (int i = 0; i < items.size(); i++) {
			item = (NotiItem) items.get(i);
			if (item == null || item.dismissed 
					|| item.type != type)
				continue;
			result++;
		}
		return result;
	}

	/**
	 * Posts a notification for each visible item whose level is at least level, then zeroes that
	 * level so later calls skip it. The item key is both the notification id and the request code,
	 * so a repost replaces the earlier one and a tap opens the notification center for that key.
	 * Returns the count posted.
	 */
	public int showNotifications(int level, Context context) {
		if (notificationManager == null)
			notificationManager = (NotificationManager) context.getSystemService("notification");
		int j = items.size();
		int num = 0;
		int i;
		NotiItem item;
		Notification noti;
		Intent intent;
		PendingIntent pIntent;
		for (i = 2; i < j; i++) {
			item = (NotiItem) items.get(i);
			int l = item.level;
			if (l < level)
				continue;
			noti = new Notification(R.drawable.noti, item.title,
					item.timestamp);
			noti.flags = 16;
			intent = new Intent(context, ImeNotiCenterActivity.class);
			intent.putExtra("key", 48424);
			intent.putExtra("notiKey", item.key);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pIntent = PendingIntent.getActivity(context, item.key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			noti.setLatestEventInfo(context, item.title, item.text, pIntent);
			notificationManager.notify(item.key, noti);
			item.level = 0;
			++num;
		}
		int k = num + 1;
		return num;
	}

	/**
	 * Removes visible items of the given type that match strKey: type 9 by name with every 'w'
	 * removed (w12w matches 12), 17 by an int payload field, 18 and 19 by a string payload field;
	 * 11 and 12 always match. A bad payload does not match. Type 11 also clears a setting and
	 * deletes a data file even when nothing matched.
	 */
	public void removeMatching(int type, int key, String strKey) {
		if (lock != null)
			lock.lockOn();
		boolean changed = false;
		int i = 2;
		while (i < items.size()) {
			NotiItem item = (NotiItem) items.get(i);
			if (type == item.type) {
				boolean match = false;
				switch (type) {
				case 9:
					match = item.name.replace("w", "").equals(strKey);
					break;
				case 18:
				case 19:
					try {
						JSONObject json1 = new JSONObject(item.jsonPayload);
						if (json1.has(NotiItem.keys[25]))
							match = json1.optString(NotiItem.keys[25]).equals(
									strKey);
					} catch (Exception localException) {
					}
					break;
				case 17:
					try {
						JSONObject json = new JSONObject(item.jsonPayload);
						match = String.valueOf(
								json.optInt(NotiItem.keys[20])).equals(strKey);
					} catch (Exception e) {
					}
					break;
				case 11:
				case 12:
					match = true;
					break;
				}
				if (match) {
					removeAt(i);
					// Step back so the ++i below revisits the item that shifted into this index.
					--i;
					changed = true;
				}
			}
			++i;
		}
		if (changed)
			saveRecords();
		if (type == 11) {
			AppState.settings.setShort(1913, 0);
			AssetFiles.deleteFile(AppState.dataPath + "notification");
		}
		if (lock != null)
			lock.lockOff();
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void setLock(LockControl lock) {
		this.lock = lock;
	}

	/**
	 * Ignored while a download runs or before records could load.
	 */
	public void download(String url, boolean main) {
		if (downloading)
			return;
		loadRecords();
		if (!loaded)
			return;
		new NotiStatsRequest(resultCallback, url, main).connect();
		downloading = true;
	}

	/**
	 * Runs only once per instance and only when AppState.sdcardReady is set; a read failure still
	 * leaves loaded true.
	 */
	public void loadRecords() {
		SystemInfo.initDirectories(context);
		if (!AppState.sdcardReady || loaded )
			return;
		loaded = true;
		if (lock != null)
			lock.lockOn();
		File file = new File(baseDir);
		if (!file.exists())
			file.mkdir();
		file = new File(downloadDir);
		if (!file.exists())
			file.mkdir();
		NotiItem.initKeys(context);
		try {
			file = new File(recordPath);
			if (file.exists() && file.canRead()) {
				NotiItem item;
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					item = new NotiItem();
					// A line that fails to parse yields a default type 0 item, which insertPinned
					// does not add.
					item.fromJson(line);
					insertPinned(item);
				}
				br.close();
			}
		} catch (Exception localException) {
		}
		// A stored flag requests a one-off reset: dismiss the type 16 item and zero the parser's
		// time.
		if (AppState.settings.getByte(1834) == 1) {
			NotiItem temp = (NotiItem) items.get(0);

			if (temp != null)
				temp.dismiss();
			AppState.settings.setShort(1834, 0);
			NotiParser.init(context);
			NotiParser.updateTime(0L);
			NotiParser.reset();
			System.gc();
		}
		if (lock != null)
			lock.lockOff();
	}

	/**
	 * Rewrites the whole file, last list entry first and including non-null reserved slots.
	 * Calling loadRecords first keeps a save made before any load from overwriting records not yet
	 * read.
	 */
	public void saveRecords() {
		SystemInfo.initDirectories(context);
		if (!AppState.sdcardReady)
			return;
		loadRecords();
		File file = new File(baseDir);
		if (!file.exists())
			file.mkdir();
		file = new File(downloadDir);
		if (!file.exists())
			file.mkdir();
		NotiItem.initKeys(context);
		try {
			file = new File(recordPath);
			if (!file.exists())
				file.createNewFile();
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			for (int i = items.size() - 1; i >= 0; i--) {
				NotiItem item = (NotiItem) items.get(i);
				if (item == null)
					continue;
				writer.write(item.toJson());
				writer.newLine();
			}
			writer.close();
		} catch (Exception localException) {
		}
	}

	/**
	 * Picks the first visible item that fits. With nothing unread, that is any item of priority 10
	 * or more; with one unread item, that item; otherwise, the first unread item of priority 10 or
	 * more. Without a fit, index is -2 if anything is unread, else -1, with a default text.
	 * Returns null while loading or with no visible items.
	 */
	public final CoreString getLatestMessage() {
		CoreString cs = null;
		if (loading)
			return cs;
		int size = items.size();
		if (size <= 2)
			return cs;
		cs = new CoreString();
		int unread = countUnread();
		cs.index = unread > 0 ? -2 : -1;
		cs.value = ResourceCache.extraFiles[1];
		NotiItem item;
		for (int i = 2; i < size; i++) {
			item = (NotiItem) items.get(i);
			if ((unread == 0 || !item.dismissed)
					&& (unread == 1 || item.priority >= 10)) {
				cs.index = item.key;
				cs.value = item.text;
				break;
			}
		}
		return cs;
	}

	public int getCount() {
		return loading ? 0 : items.size() - 2;
	}

	public int countUnread() {
		int result = 0;
		if (loading)
			return result;
		int size = items.size();
		for (int i = 2; i < size; i++)
			result += ((NotiItem) items.get(i)).dismissed ? 0 : 1;
		return result;
	}

	public String exportParam(boolean main) {
		NotiParser.init(context);
		String data = NotiParser.buildReport(main);
		NotiParser.reset();
		String str = null;
		if (data != null)
			str = "noti=" + data;
		return str;
	}
}
