/*
 * Keeps the list of skin packages in one directory, with one extension and one skin type, ordered
 * newest first. The constructor normalises the path and extension and loads the list at once.
 * addSkin renames an incoming package after its description, reloads its info, and then either
 * replaces the matching entry in place or puts it at the front. removeSkin can also delete the
 * package's files. loadSkins rebuilds the list from disk and replaces whatever was held.
 */
package com.baidu.input.theme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 皮肤包(目录)信息管理类
 *
 * @see com.baidu.input.theme.SkinInfo
 */
public final class SkinDirectory {
    public final String dirPath;

    public final String extension;

    public final byte type;

    private List skins; // 目录下皮肤列表（SkinInfo）

    /**
     * 创建SkinDirectory实例
     * 
     * @param dirPath 皮肤包(目录)路径
     * @param extension 皮肤包扩展名
     * @param type 皮肤包类型
     */
    public SkinDirectory(String dirPath, String extension, byte type) {
        // Adds a trailing separator so that file names can be appended directly. A null path is
        // kept, and loadSkins then finds nothing.
        if (dirPath == null || dirPath.endsWith(File.separator)) {
            this.dirPath = dirPath;
        } else {
            this.dirPath = dirPath + File.separator;
        }

        // Adds a leading dot so that the suffix test in loadSkins matches whole extensions; for
        // example "abc" becomes ".abc".
        if (extension == null || extension.startsWith(".")) {
            this.extension = extension;
        } else {
            this.extension = "." + extension;
        }

        this.type = type;

        skins = new ArrayList();
        loadSkins();
    }

    /**
     * 按皮肤描述信息重命名皮肤包文件
     *
     * @param path 皮肤包路径
     * @return 重命名后的路径
     */
    public static String renameByName(String path) {
        String dir;
        String newPath;
        if (path == null) {
            newPath = null;
        } else {
            // Splits the path into a directory with its trailing separator, a base name and an
            // extension. With / as the separator, "d/x.abc" gives "d/", "x" and ".abc". A path
            // with no separator gives an empty directory.
            dir = path.substring(0, path.lastIndexOf(File.separator) + 1);
            String baseName = path.substring(path.lastIndexOf(File.separator) + 1, path.lastIndexOf("."));
            String ext = path.substring(path.lastIndexOf("."));
            if (baseName == null) {
                newPath = null;
            } else {
                String description = SkinInfo.readDescription(path, null);
                // The description becomes the new base name only if the resulting file still
                // resolves inside the same directory. Otherwise, or when there is no description,
                // the path is returned unchanged.
                if (description != null && isWithinDir(dir, new File(dir + description + ext))) {
                    newPath = dir + description + ext;
                    if (!newPath.equals(path)) {
                        File oldFile = new File(path);
                        File newFile = new File(newPath);
                        // Any file already at the target name is deleted first. After the rename,
                        // the old preview is removed and readName is called with the new path and
                        // its preview path.
                        if (newFile.exists()) {
                            newFile.delete();
                        }
                        oldFile.renameTo(newFile);
                        String oldPreview = SkinInfo.getPreviewPath(path);
                        File previewFile = new File(oldPreview);
                        if (previewFile.exists()) {
                            previewFile.delete();
                        }
                        SkinInfo.readName(newPath, SkinInfo.getPreviewPath(newPath));
                    }
                } else {
                    newPath = path;
                }
            }
        }
        return newPath;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the prefix test. An
     * empty directory means the current one, and an IOException counts as outside.
     */
    private static boolean isWithinDir(String dir, File file) {
        try {
            String base = new File(dir.length() == 0 ? "." : dir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 加入新的皮肤包信息，若已经存在则更新
     * 
     * @param dstSkin 新加载的皮肤包信息
     * @return 皮肤包位置
     */
    public final int addSkin(SkinInfo dstSkin) {
        int index = -1;
        // Renaming comes first, so the entry is loaded from and stored with its final path. If
        // renaming returns null, the method returns -1 and the list is left unchanged.
        String path = SkinDirectory.renameByName(dstSkin.path);

        if (path == null) { return index; }

        dstSkin.loadFrom(path, true);

        index = getIndex(dstSkin.name, dstSkin.version);

        // A match keeps its position. If the path differs, the old entry and its files are deleted
        // and the new entry is inserted at the same index; otherwise the entry is simply replaced.
        if (index >= 0) { // Update element
            SkinInfo oldSkin = getSkin(index);
            if (!dstSkin.path.equals(oldSkin.path)) {
                removeSkin(index, true);
                skins.add(index, dstSkin);
            } else {
                skins.set(index, dstSkin);
            }
        } else {
            // New packages go to the front, which matches the newest-first order used by
            // loadSkins.
            skins.add(0, dstSkin);
            index = 0;
        }

        return index;
    }

    /**
     * 获取皮肤信息
     * 
     * @param index 皮肤包位置
     * @return 皮肤包信息
     */
    public final SkinInfo getSkin(int index) {
        return index >= 0 && index < skins.size()
                ? (SkinInfo) skins.get(index) : null;
    }


    /**
     * 获取当前目录下管理的皮肤包个数(不包含子目录)
     * 
     * @return 皮肤包数量
     */
    public final int getCount() {
        return skins.size();
    }

    /**
     * 获取指定名称或者版本表示的皮肤包位置
     * 
     * @param skinName 皮肤包名称
     * @param skinVersion 皮肤包版本
     * @return 皮肤包位置
     */
    public final int getIndex(String skinName, String skinVersion) {
        // Scans from the end and returns the highest matching index. When either version is null,
        // the names must be equal; otherwise only the versions are compared, so two entries with
        // version "2" match even if their names differ.
        for (int i = skins.size() - 1; i >= 0; i--) {
            SkinInfo skin = (SkinInfo) skins.get(i);
            if (skinVersion == null || skin.version == null) {
                if (skinName == null || !skinName.equals(skin.name)) {
                    continue;
                }
            } else if (!skinVersion.equals(skin.version)) {
                continue;
            }
            return i;
        }
        return -1;
    }
    
    /**
     * <p>
     * Deletes a skin and all the relevant files
     * <p>
     * 如果要求删除真实的文件，则同时删除皮肤包、缩略图与预览图文件
     * 
     * @param index 皮肤包位置
     * @param deleteFile 确定是否同时删除实际的文件
     * @return 皮肤包个数，如果参数存在非法则返回-1
     */
    public final int removeSkin(int index, boolean deleteFile) {
        int count = -1;
        if (index >= 0 && index < skins.size()) {
            if (deleteFile) {
                SkinInfo skin = (SkinInfo) skins.get(index);

                File file = new File(skin.path);
                if (file.exists()) {
                    file.delete();
                }

                file = new File(skin.thumbnailPath);
                if (file.exists()) {
                    file.delete();
                }

                file = new File(skin.previewPath);
                if (file.exists()) {
                    file.delete();
                }

                // Numbered thumbnails are deleted counting down; a file list of three entries
                // deletes thumbnailPath+"3", "2" and then "1".
                if (skin.fileList != null) {
                    for (int i = skin.fileList.size(); i > 0; i--) {
                        file = new File(skin.thumbnailPath + i);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
            skins.remove(index);
            count = getCount();
        }

        return count;
    }

    /**
     * <p>
     * Loads information from skins in the directory.
     * <p>
     * 加载目录中皮肤信息并按照修改日期重新排序
     * <p>
     * Loaded skins will be arranged newer one first.
     * 
     * @return 当前皮肤包目录下皮肤包数量(不包含子目录)
     */
    public final int loadSkins() {
        int n = 0;
        if (dirPath == null) {
            return n;
        }

        File root = new File(dirPath);
        String[] files = root.list();
        if (files == null) {
            return n;
        }

        List modifiedDates = new ArrayList();
        List skinInfos = new ArrayList();

        for (int i = 0; i < files.length; i++) {
            if (!files[i].endsWith(extension)) {
                continue;
            }

            String curPath = dirPath + files[i];
            SkinInfo newSkin = new SkinInfo(type);
            newSkin.loadFrom(curPath, false);
            File file = new File(newSkin.path);
            long currentModifiedDate = file.lastModified();
            int pos = 0;
            // Insertion by modification time, newest first: the new file goes before the first
            // entry it is strictly newer than, so equal times keep their listing order. For
            // example, times 5, 9, 7 end up as 9, 7, 5.
            for (; pos < n; ++pos) {
                if (currentModifiedDate > ((Long) modifiedDates.get(pos))
                        .longValue()) {
                    break;
                }
            }

            modifiedDates.add(pos, Long.valueOf(currentModifiedDate));
            skinInfos.add(pos, newSkin);
            ++n;
        }

        skins = skinInfos;
        return n;
    }
}
