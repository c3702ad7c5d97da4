/*
 * Rebuilds the input engine's contact dictionary from the cached contact map as a background task.
 * execute clears the engine's contact table and registers the attribute ids. It then splits each
 * contact name into its ASCII letters and its non-ASCII characters and hands each part to
 * addWordEntry, with buildAttributes pairing the contact's detail values with those ids. Every
 * engine call holds the lock on AppState.imeEngine. A static flag shared by all instances stops a
 * second sync from starting while one is in progress.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ContactCache;
import com.baidu.input.pub.ModuleInfo;
import com.baidu.input.pub.ResourceCache;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class DictSyncTask extends BackgroundTask {
	/**
	 * Static, so it guards across every instance; only the end of a completed execute resets it.
	 */
	private static boolean syncing = false;
	private ContactCache dictStore;
	private Context context;

	public DictSyncTask(TaskHost host, byte task, Context ctx) {
		super(host, task);
		this.context = ctx;
		this.dictStore = ContactCache.getInstance(ctx);
	}

	/**
	 * targetState 0 handles letter-only words of up to 32 chars: with attributes they become a
	 * contact, otherwise they go to PlAdjustEnWord if longer than one char. Any other value
	 * handles non-ASCII words: with attributes they become a contact, otherwise they go to
	 * PlAdjustCnWordbyUni if at most 8 chars.
	 */
	private final void addWordEntry(String word, String[][] attris, int targetState) {
		synchronized (AppState.imeEngine) {
			if (targetState == 0) {
				if (word.length() <= 32) {
					if (attris != null) {
						AppState.imeEngine.PlCtAddContact(word, attris[0], attris[1]);
					} else if (word.length() > 1) {
						AppState.imeEngine.PlAdjustEnWord(word, 0);
					}
				}
			} else {
				if (attris != null) {
					AppState.imeEngine.PlCtAddContact(word, attris[0], attris[1]);
				} else if (word.length() <= 8) {
					AppState.imeEngine.PlAdjustCnWordbyUni(word, "", 0);
				}
			}
		}
	}

	/**
	 * Walks dataSets in index order; each non-empty value in set i yields contactIds[i] in row 0
	 * and "value``label" in row 1, so contactIds needs at least as many entries as dataSets. Sets
	 * {"a"} and {"b","c"} give three columns; no qualifying value gives null.
	 */
	private final String[][] buildAttributes(HashSet[] dataSets, String label) {
		ArrayList attrIds = new ArrayList();
		ArrayList chineseWords = new ArrayList();
		int total = 0;
		int i = 0;
		while (i < dataSets.length) {
			HashSet values = dataSets[i];
			if (values != null) {
				Iterator it = values.iterator();
				while (it.hasNext()) {
					String v = (String) it.next();
					if (v != null && !v.equals("")) {
						attrIds.add(ContactCache.contactIds[i]);
						chineseWords.add(v + "``" + label);
						total++;
					}
				}
			}
			i++;
		}
		String[][] result = null;
		if (attrIds.size() != 0 && chineseWords.size() != 0 && total > 0) {
			result = (String[][]) Array.newInstance(String.class, new int[] {2, total});
			int j = 0;
			while (j < total) {
				result[0][j] = (String) attrIds.get(j);
				result[1][j] = (String) chineseWords.get(j);
				j++;
			}
		}
		return result;
	}

	@Override
	protected final void execute() {
		// While another sync runs, this call only reports zero to the listener.
		if (!syncing) {
			syncing = true;
			HashMap contacts = dictStore.getContactMap();
			AppState.contactsUpdated = false;
			synchronized (AppState.imeEngine) {
				AppState.imeEngine.PlCtClean();
				// Registers the ids that buildAttributes later pairs with each contact's values.
				AppState.imeEngine.PlCtAddAttris(ContactCache.contactIds);
			}
			Iterator it = contacts.entrySet().iterator();
			int count = 0;
			// Cancelling ends the loop early, but the cleanup, flag updates and timestamp below
			// still run.
			while (it.hasNext() && !this.cancelled) {
				ModuleInfo module = (ModuleInfo) ((Map.Entry) it.next()).getValue();
				String name = module.getName();
				if (name != null) {
					int k;
					int count2 = name.length();
					StringBuilder pinyinBuilder = new StringBuilder();
					StringBuilder chineseBuilder = new StringBuilder();
					k = 0;
					// Letters A–Z and a–z go to the pinyin part and characters at or above 128 to
					// the other part; digits, spaces and ASCII punctuation are dropped.
					while (k < count2) {
						char ch = name.charAt(k);
						if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
							pinyinBuilder.append(ch);
						} else if (ch < 0 || ch >= 128) {
							chineseBuilder.append(ch);
						}
						k = (short) (k + 1);
					}
					String pinyinStr = pinyinBuilder.toString();
					String chineseStr = chineseBuilder.toString();
					String[][] builtAttris = buildAttributes(module.getSets(), name);
					// Letters only adds the letters, and non-ASCII only reaches the last branch.
					// With both, the non-ASCII part is added, plus the letters when they outnumber
					// it, so "Li明" adds "明" and "Li". With neither, nothing is added, yet count
					// still rises.
					if (pinyinStr.length() > 0 && chineseStr.length() == 0) {
						addWordEntry(pinyinStr, builtAttris, 0);
					} else if (chineseStr.length() <= 0 || pinyinStr.length() != 0) {
						if (chineseStr.length() > 0) {
							addWordEntry(chineseStr, builtAttris, 1);
						}
						if (pinyinStr.length() > chineseStr.length()) {
							addWordEntry(pinyinStr, builtAttris, 0);
						}
					} else {
						addWordEntry(chineseStr, builtAttris, 1);
					}
					count++;
				}
			}
			dictStore.clear();
			// If the engine's contact temp file exists but is empty, the engine is closed, the
			// file removed and the engine reloaded under one lock.
			File ctTempFile = new File(new StringBuilder(AppState.dataPath).append(ResourceCache.iptFiles[9]).toString());
			if (ctTempFile.exists() && ctTempFile.length() <= 0) {
				synchronized (AppState.imeEngine) {
					AppState.imeEngine.close();
					ctTempFile.delete();
					AppState.reloadEngine(this.context);
				}
			}
			AppState.dictUpdated = true;
			AppState.contactsUpdated = true;
			contacts.clear();
			// More than ten named contacts sets setting flag 1909; otherwise it is cleared.
			if (count > 10) {
				AppState.settings.setFlag(1909, true);
			} else {
				AppState.settings.setFlag(1909, false);
			}
			if (!this.cancelled && this.listener != null) {
				this.listener.toUI(this.callbackId, count);
			}
			// Records the completion time under setting 1826 before releasing the guard.
			AppState.settings.setLong((short) 1826, System.currentTimeMillis());
			syncing = false;
		} else if (this.listener != null) {
			this.listener.toUI(this.callbackId, 0);
		}
	}
}
