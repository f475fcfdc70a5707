package com.torsaza.framework.model.file;

import com.torsaza.framework.model.file.format.txt.KJTextFile;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.file.format.txt.RarTxtFileInfo;
import com.torsaza.framework.model.file.format.txt.ZipTxtFileInfo;

/**
 * 按格式（大写扩展名）创建和打开阅读器能读的文件
 */
public final class KJFileFactory {
    /** 文本格式 */
    public static final String[] TEXT_FORMATS = {"TXT", "LOG", "KOT"};
    /** 图片格式 */
    public static final String[] PIC_FORMATS = {"JPG", "JPEG", "PNG", "GIF", "BMP"};
    /** 组合格式：RAR、ZIP 中的文本，CBR、CBZ 中的图片 */
    public static final String[] COMPOSITE_FORMATS = {"RAR", "CBR", "ZIP", "CBZ"};
    /** 以网页视图显示的格式 */
    public static final String[] HTML_FORMATS = {"HTM", "HTML", "XHTML", "EPUB"};

    private KJFileFactory() {
    }

    private static boolean contains(String[] formats, String ext) {
        if (ext != null) {
            for (String f : formats) {
                if (f.equalsIgnoreCase(ext)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isTextFile(String ext) {
        return contains(TEXT_FORMATS, ext);
    }

    public static boolean isPicFile(String ext) {
        return contains(PIC_FORMATS, ext);
    }

    public static boolean isCompositeFile(String ext) {
        return contains(COMPOSITE_FORMATS, ext);
    }

    public static boolean isHtmlFile(String ext) {
        return contains(HTML_FORMATS, ext);
    }

    /**
     * 阅读器能否打开该格式的文件。
     */
    public static boolean isKJFile(String ext) {
        return isTextFile(ext) || isPicFile(ext) || isCompositeFile(ext) || isHtmlFile(ext);
    }

    /**
     * 创建文本文件对象（尚未打开），不是文本格式时为 null。
     *
     * @param raf 读取文件内容所用的文件（在线书不用）
     */
    public static IKJFile createKJTextFile(String ext, IRandomAccessFile raf) {
        if (KJTextFileKot.FORMAT_NAME.equalsIgnoreCase(ext)) {
            return new KJTextFileKot();
        }
        if (isTextFile(ext) && raf != null) {
            return new KJTextFile(raf);
        }
        return null;
    }

    /**
     * 创建图片文件对象（尚未打开），不是图片格式时为 null。
     */
    public static IKJFile createKJPicFile(String ext, IRandomAccessFile raf) {
        if (isPicFile(ext) && raf != null) {
            return new KJPicFile(raf);
        }
        return null;
    }

    /**
     * 创建组合文件对象（尚未打开），不是组合格式时为 null。
     */
    public static CompositeFileInfo createCompositeFile(String ext) {
        if ("RAR".equalsIgnoreCase(ext)) {
            return new RarTxtFileInfo(true);
        }
        if ("CBR".equalsIgnoreCase(ext)) {
            return new RarTxtFileInfo(false);
        }
        if ("ZIP".equalsIgnoreCase(ext)) {
            return new ZipTxtFileInfo(true);
        }
        if ("CBZ".equalsIgnoreCase(ext)) {
            return new ZipTxtFileInfo(false);
        }
        return null;
    }

    public static IKJFile openFile(KJFileUrl fileUrl) {
        if (fileUrl == null || !fileUrl.isValid()) {
            return null;
        }
        String realPath = fileUrl.getRealFilePath2();
        String ext = FileInfo.getFileExeName(realPath);

        if (KJTextFileKot.FORMAT_NAME.equalsIgnoreCase(ext)) {
            return openWith(createKJTextFile(ext, null), fileUrl.toString());
        }
        if (fileUrl.isCompositeFile()) {
            if (FileSystem.dirIsExist(realPath)) {
                return openDiskFile(FileInfo.convertPath(realPath, fileUrl.innerFilePath));
            }
            CompositeFileInfo composite = createCompositeFile(ext);
            if (composite == null) {
                return null;
            }
            try {
                if (composite.open(realPath)) {
                    int index = composite.indexOfInnerFile(fileUrl.innerFilePath);
                    return index < 0 ? null : composite.openInnerFile(index);
                }
            } finally {
                // 内嵌文件已解压到缓存，打开后不再需要组合文件
                composite.close();
            }
            return null;
        }
        return openDiskFile(realPath);
    }

    private static IKJFile openDiskFile(String path) {
        String ext = FileInfo.getFileExeName(path);
        IRandomAccessFile raf = new RandomAccessDiskFile();
        IKJFile file = isPicFile(ext) ? createKJPicFile(ext, raf) : createKJTextFile(ext, raf);
        IKJFile opened = openWith(file, path);
        if (opened == null) {
            raf.close();
        }
        return opened;
    }

    private static IKJFile openWith(IKJFile file, String path) {
        if (file == null) {
            return null;
        }
        if (file.open(path)) {
            return file;
        }
        file.close();
        return null;
    }
}
