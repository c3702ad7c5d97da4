package com.baidu;

/**
 * A file to download: where it goes, its expected size, its link and its MD5.
 */
public final class FileInfo {
    // local path the file is saved to
    public String path;
    // expected size in bytes, 0 when unknown
    public int type;
    // download URL
    public String version;
    // expected MD5 as hex, null when unknown
    public String url;
}
