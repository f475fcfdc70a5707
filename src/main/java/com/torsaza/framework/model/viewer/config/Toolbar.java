package com.torsaza.framework.model.viewer.config;

/**
 * 阅读器工具栏和上下文菜单的命令列表(命令号见 AndroidKJViewer.onViewerCmd)
 */
public class Toolbar {
    /** 读到文件末尾时提供的命令: 打开文件, 目录, 书签, 退出 */
    public static final int[] CATEGORY_CONTEXT_END_OF_FILE_CMDS = { 109, 111, 104, 102 };
    /** 读到复合文件中某个文件末尾时: 内部文件列表, 目录, 打开文件, 退出 */
    public static final int[] CATEGORY_CONTEXT_END_OF_COMPOSITE_FILE_CMDS = { 130, 111, 109, 102 };
    /** 位于文件开头时 */
    public static final int[] CATEGORY_CONTEXT_BEGIN_OF_FILE_CMDS = { 111, 109, 102 };
    /** 位于复合文件中某个文件开头时 */
    public static final int[] CATEGORY_CONTEXT_BEGIN_OF_COMPOSITE_FILE_CMDS = { 130, 111, 109, 102 };

    /** 文本工具栏: 目录, 书签, 日夜间, 字体, 搜索 */
    public int[] txtCmds = { 111, 104, 144, 143, 101 };
    /** 图片工具栏: 内部文件, 缩放, 旋转, 分享, 全屏 */
    public int[] picCmds = { 130, 174, 119, 129, 120 };
    /** 网页工具栏: 目录, 转文本, 手势, 旋转, 全屏 */
    public int[] htmlCmds = { 111, 139, 103, 119, 120 };
}
