/*
 * Holds one skin package's metadata and reads it either from entries inside the package archive or
 * from side files beside it. loadFrom fills the path, size, status, preview path and thumbnail
 * path. It then takes the version, name and thumbnail size from one of those two sources, and uses
 * the file's base name when no name is found. Each static reader loads the archive bytes into a
 * ZipReader and scans for one fixed entry name. It can copy what it finds to a destination file
 * and returns -1 or null when the source is missing or not readable.
 */
package com.baidu.input.theme;

import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.ZipReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class SkinInfo {

	private static final String separator = File.separator;

	/**
	 * These entry names come from the shared ResourceCache table, and each reader matches one of
	 * them exactly.
	 */
	private static final String entrySizeKey = ResourceCache.dirs[34];
	private static final String infoEntryKey = ResourceCache.dirs[45];
	private static final String descEntryKey = ResourceCache.dirs[46];
	
	final public byte type;
	public byte status;
	public String path;
	public String name;
	public String version;
	
	public String previewPath;
	public String thumbnailPath;
	public int fileSize;
	public int thumbnailSize;
	public String remark;
	
	public String downloadUrl;
	public float scale;
	public int sortOrder;
	
	public String localDir;
	public List fileList;

	public SkinInfo(byte t) {
		type = t;
		// A new skin starts at status 1, the same value getStatus gives for a missing or empty
		// file.
		status = 1;
	}
	
	/**
	 * Returns the matching entry's byte length, or 0 if no entry matches or reading fails first,
	 * or -1 if the source is null, unreadable or not ready. When dst is given, the entry bytes are
	 * also written there.
	 */
	public static final int readEntrySize(String src, String dst) {
		if (src == null) {
			return -1;
		}
		
		ZipReader zipReader = new ZipReader();
		byte[] data = AssetFiles.readFileBytes(src, false);
		if (data == null) {
			return -1; 
		}
		zipReader.input = new ByteArrayInputStream(data);
		if (!zipReader.ready()) {
			return -1; 
		}
		
		String entryName;
		int entrySize = 0;
		try {
			while ((entryName = zipReader.readNextEntry()) != null) {
				if (entryName.equals(entrySizeKey)) {
					entrySize = zipReader.entryData.length;
					if (dst != null) {
						AssetFiles.writeFile(dst, zipReader.entryData);
					}
					// Only the first entry with that name is used.
					break;
				}
			}
		} catch (IOException e) {
		}
		zipReader.clean();
		return entrySize;
	}
	
	/**
	 * Example: a/b.c/skin.zip gives a/b.c/skin; a name with no dot at all gives null.
	 */
	public static final String stripExtension(String fn) {
		if (fn == null || !fn.contains(".")) {
			return null;
		}
		return fn.substring(0, fn.lastIndexOf("."));
	}
	
	public static final String readDescription(String src, String dst) {
		if (src == null) {
			return null;
		}
		
		ZipReader zipReader = new ZipReader();
		
		byte[] data = AssetFiles.readFileBytes(src, false);
		if (data == null) {
			return null; 
		}
		zipReader.input = new ByteArrayInputStream(data);
		if (!zipReader.ready()) {
			return null; 
		}
		
		String entryName;
		byte[] buf;
		String desc = null;
		try {
			while ((entryName = zipReader.readNextEntry()) != null) {
				if (entryName.equals(descEntryKey)) {
					buf = zipReader.entryData.clone();
					// skip a UTF-8 byte order mark
					if (buf.length >= 3 && (buf[0] & 0xff) == 0xef && (buf[1] & 0xff) == 0xbb && (buf[2] & 0xff) == 0xbf) {
						desc = new String(buf, 3, buf.length - 3);
					} else {
						// new String without a charset decodes with the platform default charset.
						desc = new String(buf);
					}
					desc = desc.trim();
					// A blank description counts as none, and nothing is written to dst.
					if (desc.equals("")) {
						desc = null; 
					}
					if(dst != null && desc != null) {
						AssetFiles.writeFile(dst, desc.getBytes());
					}
					break;
				}
			} 
		} catch (IOException e) {}
		zipReader.clean();
		return desc; 
	}
		
	public static final String getPreviewPath(String path) {
		if (path == null || !path.contains(".")) {
			return null;
		}
		// Swaps the last extension for the suffix in exts[6]; for example, dir/skin.zip becomes
		// dir/skin plus that suffix.
		return path.substring(0, path.lastIndexOf(".")) + ResourceCache.exts[6]; 
	}
	
	public static final String readName(String src, String dst){
		if (src == null) {
			return null;
		}
		
		ZipReader zipReader = new ZipReader();
		
		byte[] data = AssetFiles.readFileBytes(src, false);
		if (data == null) {
			return null; 
		}
		zipReader.input = new ByteArrayInputStream(data);
		if (!zipReader.ready()) {
			return null; 
		}
		
		String entryName;
		String skinName = null;
		
		try {
			while ((entryName = zipReader.readNextEntry()) != null) {
				if (entryName.equals(infoEntryKey)) {
					String text = new String(zipReader.entryData, "UTF-8");
					// Takes the text after the first "Name=" up to the next newline or the end;
					// "Name= Blue \r\nAuthor=x" yields "Blue" once trim strips the spaces and \r.
					int start = text.indexOf("Name=");
					if (start >= 0) {
						start += "Name=".length();
						int end = text.indexOf("\n", start);
						if (end < 0) {
							end = text.length();
						}
						skinName = text.substring(start, end);
						
						skinName = skinName.trim();
						skinName = skinName.equals("") ? null : skinName;
						
						if (dst != null && skinName != null) {
							AssetFiles.writeFile(dst, skinName.getBytes());
						}
					}
					// Scanning stops at the info entry even when it has no Name= line, leaving the
					// name null.
					break;
				}
			}
		} catch (IOException e) {}
		zipReader.clean();
		return skinName; 
	}
	
	public static int fileLength(String path){
		// File.length returns 0 for a missing file, so a missing path counts as empty.
		return (int) (new File(path).length());
	}
	
	/**
	 * Example: a missing or empty file gives 1, 100 bytes gives 2, and 160 bytes or more gives 3.
	 */
	public static byte getStatus(String path) {
		int size = fileLength(path);
		if (size == 0) {
			return 1;
		}
		else if (size < 160) {
			return 2;
		}
		else {
			return 3;
		}
	}

	public static String getFileBaseName(String path) {
		if (!path.contains(".")) {
			return null;
		}
		
		// Example: /sd/skins/blue.zip gives blue.
		return path.substring(path.lastIndexOf(separator) + 1, path.lastIndexOf("."));
	}
	
	public static final String readTrimmedText(String path) {
		if (path == null) {
			return null;
		}
		
		byte[] data = AssetFiles.readFileBytes(path, false);
		if (data == null) {
			return null;
		}
		
		int offset = 0;
		int length = data.length;
		// skip a UTF-8 byte order mark
		if (length > 3 
				&& (data[0] & 0xff) == 0xef 
				&& (data[1] & 0xff) == 0xbb 
				&& (data[2] & 0xff) == 0xbf) {
			offset = 3;
			length -= offset;
		}	
		// Decodes with the platform default charset after any mark is skipped.
		return new String(data, offset, length).trim();
	}

	public void loadFrom(String fileName, boolean phoneSupport240x320) {
		// Only skins built with type 2 or 4 read from a file; other types keep their fields
		// unchanged.
		if (type != 2 && type != 4) {
			return;
		}
		
		// A missing file also leaves every field, path included, unset.
		if (fileName == null || !fileName.contains(".") || !(new File(fileName).exists())) {
			return;
		}
		
		path = fileName;

		fileSize = this.fileLength(path);
		this.status = getStatus(path);

		previewPath = this.getPreviewPath(path);
		// The thumbnail sits next to the package under the same name without its extension.
		thumbnailPath = stripExtension(path);
		
		if (phoneSupport240x320) {
			version = this.readDescription(path, null);
			// This call writes the found name into the file at previewPath, the same file the
			// other branch reads the name from with readTrimmedText.
			name = this.readName(path, previewPath);
			thumbnailSize = readEntrySize(path, thumbnailPath);
		} else {
			version = getFileBaseName(path);
			name = readTrimmedText(previewPath);

			// Reuses a thumbnail already extracted beside the package, and extracts it from the
			// archive only when that file is missing or empty.
			thumbnailSize = fileLength(thumbnailPath);
			if (thumbnailSize == 0) {
				thumbnailSize = readEntrySize(path, thumbnailPath);
			}
		}

		if (name == null) {
			// Example: /sd/skins/blue.zip falls back to the name blue.
			name = path.substring(path.lastIndexOf(separator) + 1, path.lastIndexOf("."));
		}

	}

}
