/*
 * Base for container files. Subclasses implement open and openInnerFile and, while opening, call
 * addInnerTextFile or addInnerPicFile to build the list of inner entries in the order found.
 * Entries are then addressed by index, found for example with indexOfInnerFile. isOpen only checks
 * composeFilePath, so an open implementation must set it for the container to count as open; close
 * resets all fields without touching the file itself.
 */
package com.torsaza.framework.model.file;

import java.util.ArrayList;
import java.util.List;

/**
 * 包含多个内嵌文件的组合文件（如 RAR 压缩包）
 */
public abstract class CompositeFileInfo {
    /** 组合文件的物理路径，未打开时为 null */
    public String composeFilePath;
    /** 当前打开的内嵌文件的完整路径（KJFileUrl 格式） */
    public String curOpenFileFullPath;
    /** 当前打开的内嵌文件序号，未打开时为 -1 */
    public int curOpenFileIndex = -1;

    /**
     * Null until the first entry is added and again after close, so getInnerFiles can return null.
     */
    private List<InnerFileInfo> innerFiles;

    public CompositeFileInfo() {
    }

    /**
     * 打开组合文件并列出其内嵌文件。
     */
    public abstract boolean open(String composeFilePath);

    /**
     * 打开序号为 index 的内嵌文件。
     *
     * @return 打开的文件，失败时为 null
     */
    public abstract IKJFile openInnerFile(int index);

    public boolean isOpen() {
        return composeFilePath != null;
    }

    /**
     * The entry list is dropped too, so indexes taken before close no longer refer to anything.
     */
    public boolean close() {
        innerFiles = null;
        composeFilePath = null;
        curOpenFileFullPath = null;
        curOpenFileIndex = -1;
        return true;
    }

    public List<InnerFileInfo> getInnerFiles() {
        return innerFiles;
    }

    /**
     * 内嵌路径为 innerFilePath 的文件序号，忽略大小写，找不到时为 -1。
     */
    public int indexOfInnerFile(String innerFilePath) {
        if (innerFiles != null && innerFilePath != null) {
            // Both sides use '/' and ignore case, so "Dir\A.TXT" matches an entry "dir/a.txt"; the
            // first match wins.
            String path = innerFilePath.replace('\\', '/');
            for (int i = 0; i < innerFiles.size(); i++) {
                InnerFileInfo info = innerFiles.get(i);
                if (info != null && info.innerFilePath != null
                        && info.innerFilePath.replace('\\', '/').equalsIgnoreCase(path)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 加入一个文本内嵌文件。
     *
     * @param parentFilePath 所在目录，可为 null
     * @param innerFilePath 文件在组合文件中的路径
     * @param nodeLevel 在目录树中的层级
     * @param tag 附加数据
     * @return 加入的文件
     */
    protected InnerFileInfo addInnerTextFile(String parentFilePath, String innerFilePath, short nodeLevel, Object tag) {
        return addInnerFile(parentFilePath, innerFilePath, nodeLevel, tag);
    }

    /**
     * 加入一个图片内嵌文件，不是图片格式时不加入。
     *
     * @return 加入的文件，不是图片时为 null
     */
    protected InnerFileInfo addInnerPicFile(String parentFilePath, String innerFilePath, short nodeLevel, Object tag) {
        // Only the extension after the last dot is checked, e.g. "img/p.JPG" passes "JPG" to
        // isPicFile.
        if (!KJFileFactory.isPicFile(FileInfo.getFileExeName(innerFilePath))) {
            return null;
        }
        return addInnerFile(parentFilePath, innerFilePath, nodeLevel, tag);
    }

    private InnerFileInfo addInnerFile(String parentFilePath, String innerFilePath, short nodeLevel, Object tag) {
        // A null or empty path is skipped and nothing is added.
        if (innerFilePath == null || innerFilePath.length() == 0) {
            return null;
        }
        // With a parent, the paths are joined by convertPath, e.g. ("dir", "a.txt") gives
        // "dir/a.txt", and the entry's name is the last segment, "a.txt".
        String path = (parentFilePath == null || parentFilePath.length() == 0) ? innerFilePath
                : FileInfo.convertPath(parentFilePath, innerFilePath);
        InnerFileInfo info = new InnerFileInfo(FileInfo.getFileName(path), path, nodeLevel, true);
        info.tag = tag;
        if (innerFiles == null) {
            innerFiles = new ArrayList<InnerFileInfo>();
        }
        // Duplicates are not checked; indexOfInnerFile returns the first.
        innerFiles.add(info);
        return info;
    }
}
