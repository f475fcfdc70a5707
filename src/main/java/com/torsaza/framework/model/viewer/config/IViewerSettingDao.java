/*
 * Declares the storage operations the viewer depends on, grouped into settings, user themes, local
 * read history, bookmarks, annotations and cloud bookshelf records. Local items are keyed by a
 * file url string or a BookUrl, online bookmarks by a numeric book id, and cloud records by a user
 * id. Most write operations report success as a boolean, while saveUserTheme, resetUserTheme and
 * savetempReadMark return nothing.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;

import java.util.List;

/**
 * 阅读器的持久化接口: 设置, 主题, 书签, 批注和阅读历史
 */
public interface IViewerSettingDao {

    // 设置
    boolean loadSetting(ViewerSetting vs);

    /**
     * Like loadSetting, this receives the settings object and returns only a flag, so any loaded
     * values can reach the caller only through that object.
     */
    boolean reloadSetting(ViewerSetting vs);

    boolean saveSetting(ViewerSetting vs);

    // 用户主题
    List<Theme> loadAllUserThemes();

    void saveUserTheme(Theme theme);

    /**
     * A theme is removed by its numeric id, while saveUserTheme takes the whole Theme.
     */
    boolean clearUserTheme(long id);

    void resetUserTheme();

    // 本地阅读历史
    ReadHistory loadReadHistory();

    boolean saveReadHistory(ReadHistory history);

    boolean deleteReadHistory(List<BookUrl> urls);

    /** 更新已在历史中的文件的阅读位置(不增加历史记录) */
    void savetempReadMark(BookUrl bkUrl);

    /** 按记录号更新已存的记录(路径和阅读位置), 没有记录号时新建 */
    boolean saveOrUpdateBookUrl(BookUrl url);

    String loadLastReadFile();

    String getFileLastPath(String file);

    // 书签和章节
    BookmarkWithContent loadFileLastBookmark(String url);

    /**
     * The load and save calls both take the url and isTxt, so a bookmark list is addressed by the
     * two together.
     */
    List<BookmarkWithContent> loadFileBookmarks(String url, boolean isTxt);

    boolean saveFileBookmarks(String url, boolean isTxt, List<BookmarkWithContent> bookmarks);

    List<BookmarkWithContent> loadOnlineBookMarks(long netBookId);

    boolean saveOnlineBookMarks(long netBookId, List<BookmarkWithContent> bmcs);

    // 批注
    Annotations loadAnnotations(String url);

    boolean saveAnnotations(String url, Annotations annotations);

    // 云书架
    ReadHistory loadCloudReadHistory(String userId);

    /**
     * Cloud history is saved as a list of BookNetMark, but it is loaded back as a ReadHistory.
     */
    boolean saveCloudReadHistory(String userId, List<BookNetMark> marks);

    boolean saveOrUpdateCloudBookShelf(String userId, BookNetMark netMark, boolean iswr, boolean onlyUpData);

    boolean deletCloudBookShelfOneBook(String userId, BookUrl url);

    boolean deleteCloudMoreRecord(String userId, List<BookUrl> urls);
}
