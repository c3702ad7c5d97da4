/*
 * Declares the native entry points of the input core, grouped by task: start-up and core data,
 * candidate lookup, learning, key maps and shuangpin, versions and checks, import and export,
 * phrases, cells, contacts, user words and pixel recolouring. No method has a Java body, so every
 * result comes from the native library. Several calls take holder objects (CoreString, CellInfo,
 * PhraseInfo, PhraseGPInfo) or output arrays as parameters rather than returning them. The core
 * data is passed in steps: PlCzAlloc reserves the buffer, PlCzAppend adds chunks, and PlCzCheck
 * runs once everything is appended.
 */
package com.baidu.input;

import android.content.pm.PackageInfo;

import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.PhraseGPInfo;
import com.baidu.input.pub.PhraseInfo;

/**
 * Native interface of the input core. The library is loaded by PlumEngine; every call must be
 * serialized by the caller (synchronized on the engine).
 */
public class PlumCore {

	/** init, memory and shutdown **/
	public native boolean PlInit(String[] paths, PackageInfo packageInfo, boolean czValid);

	/**
	 * reserve the core data buffer of the given size
	 */
	public native boolean PlCzAlloc(int size);

	/**
	 * Adds length bytes of buffer, starting at offset, to the buffer reserved by PlCzAlloc;
	 * PlCzCheck then receives the total length of all appended chunks.
	 */
	public native boolean PlCzAppend(byte[] buffer, int offset, int length);

	/**
	 * check the buffer after all data has been appended
	 */
	public native boolean PlCzCheck(int totalLength);

	public native void PlClose();

	public native void PlFlush();

	public native void PlClean();

	/**
	 * type 1: the 48-byte core config, type 3: the 12 fuzzy-pinyin bytes
	 */
	public native int PlConfig(byte[] config, int type);

	/** lookup **/
	public native int PlFind(byte[] codes, int sel, int mode);

	public native int PlCount(int mode);

	public native int PlGetStr(CoreString string, int index, int mode);

	public native String PlGetShow(int index, byte[] lengths);

	/**
	 * @return at least {consumed, matched}
	 */
	public native int[] PlMatchInfo(int index);

	public native int PlGetMatchLen();

	public native int PlIsLongJP();

	public native int PlQueryCmd(int index, int cmd);

	/** learning **/
	public native int PlAdjustEnWord(String word, int mode);

	public native int PlAdjustCnWordbyUni(String word, String code, int mode);

	public native int PlAdjustCnWordbyHW(char[] chars, int length);

	public native int PlFindLianbyHW(char[] chars, int length);

	public native String PlFindFT(String str);

	/** keys and shuangpin **/
	public native byte[] PlGetHWPinyin(char ch);

	public native int PlGetSPMapSheng(byte key, byte[] out);

	public native int PlGetSPMapYun(byte key, byte[] out);

	public native int PlSetSP(String scheme);

	public native int PlSetKeyMap(int keyCode, char ch);

	public native void PlCleanKeyMap();

	public native int PlSetEncase(byte[] flags);

	public native int PlGetHotLetter(byte[] state);

	/** versions and checks **/
	public native int PlGetGramVersion();

	public native int PlGetCoreVersion();

	public native int PlCellGetSysVER();

	public native int PlCellGetVer(int type);

	public native int PlCheckFileMD5(String path, byte[] md5);

	/** import and export **/
	public native int PlGramRefresh(String path);

	public native int PlSymImport(String path, boolean overwrite);

	public native int PlSymExport(String path);

	public native int PlPhraseImport(String path);

	public native int PlPhraseExport(String path, int groupId);

	public native int PlExportWords(String path, byte mode);

	public native int PlImportWords(String path, int mode);

	/** phrases **/
	public native int PlPhraseEdit(PhraseInfo info, byte mode);

	public native int PlPhraseGPEdit(PhraseGPInfo info, byte mode);

	public native int PlPhraseGetCount(int groupId);

	public native int PlPhraseGetInfo(PhraseInfo info, int index);

	public native int PlPhraseGPGetCount();

	public native int PlPhraseGPGetInfo(PhraseGPInfo info, int index);

	/** cells **/
	public native int PlCellInstall(String path);

	public native int PlCellUninstall(int id);

	public native int PlCellEnable(int id, boolean enable);

	public native int PlCellCount();

	/**
	 * The core receives a whole array of holders; PlCellCount gives the number of cells, which is
	 * one way to size it.
	 */
	public native int PlCellGetinfo(CellInfo[] infos);

	public native int PlCellGetinfoById(CellInfo info, int id);

	/** contacts **/
	public native int PlCtClean();

	public native int PlCtAddAttris(String[] attributes);

	public native int PlCtAddContact(String name, String[] attributes, String[] values);

	/**
	 * Takes a name, while PlCtGetContact takes only a count.
	 */
	public native int PlCtGetCount(String name);

	/**
	 * @return the names first, then the "value``type" details
	 */
	public native String[] PlCtGetContact(int count);

	/** user words **/
	public native int PlFindUsWord(String prefix, int type);

	public native int PlDeleteUsWord(byte[] word, int id, boolean isCn);

	public native boolean PlIsCNSysword(int id);

	public native boolean PlIsENSysword(byte[] word);

	public native int PlUsWordReduce(int percent);

	/** pixels **/
	/**
	 * recolour the pixels in place for night mode
	 */
	public native void GlSetNight(int[] pixels, int length);

	public native void GlChangeColor(int[] src, int[] dst, int rgb);
}
