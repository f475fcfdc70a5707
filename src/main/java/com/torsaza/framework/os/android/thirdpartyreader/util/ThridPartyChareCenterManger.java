/*
 * Picks the reader (Wo or He) for a cprs 3 book and starts loading its chapter list through
 * ChareCenterWoReaderManger or ChareCenterHeReaderManger. Both public entry points go through
 * chooseReader, which settles on a reader flag and records it with
 * ThridPartyStaticManger.setReaderFlag. Either from the channel rule or from a dialog,
 * chooseReader then hands the flag to a callback. That callback saves the flag on the shelf
 * record, shows the wait dialog and hands off to the chosen reader's manager.
 * cacheThirdPartyFristCharge skips the dialog and the callback and only pre-loads.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

/**
 * Chooses the third-party reader (Wo reader or He reader) of a cprs 3 book and loads its chapter
 * list, for ChargeCenter. Reader flag 1 is the Wo reader and 2 the He reader; the choice is kept
 * on the shelf record (READERACCESS).
 */
public class ThridPartyChareCenterManger {
    public static final int READER_WO = 1;
    public static final int READER_HE = 2;
    // 和阅读目录一次取的最多章节数
    private static final int HE_PAGE_SIZE = 200;

    private static ThridPartyChareCenterManger _instance = null;

    private ThridPartyChareCenterManger() {
    }

    /**
     * Lazily creates the single shared instance, and synchronized so that concurrent first calls
     * cannot create two.
     */
    public static synchronized ThridPartyChareCenterManger getInstance() {
        if (_instance == null) {
            _instance = new ThridPartyChareCenterManger();
        }
        return _instance;
    }

    /**
     * 书城打开第三方图书：选择阅读器并取得章节目录。callback gets null when no reader fits the
     * book or the list could not be loaded, otherwise a non-null result (the list is then in
     * ThridPartyStaticManger for ChargeCenter.fixBookInfoVolumCount).
     */
    public void selectThirdPartyReader(final NBSBookInfo bookInfo, final WaitDialog dialog, final Context context,
            final NBSApiCallback callback) {
        // chooseReader may answer before it returns or later from the dialog's click handler, so
        // everything below can run after selectThirdPartyReader has returned.
        chooseReader(bookInfo, context, new NBSApiCallback() {
            @Override
            public void onFinished(Object flag) {
                // A null flag means no channel fits or the user cancelled the dialog; the flow
                // ends with null before the wait dialog is shown.
                if (!(flag instanceof Integer)) {
                    callback.onFinished(null);
                    return;
                }
                int readerFlag = (Integer) flag;
                // The flag is saved before the list request starts, so the shelf record keeps the
                // choice whatever the load returns.
                saveReaderFlag(bookInfo.id, readerFlag);
                if (dialog != null) {
                    dialog.show();
                }
                if (readerFlag == READER_WO) {
                    ChareCenterWoReaderManger.getInstance().getWoBookDetail(bookInfo, false, callback);
                } else {
                    // The He list is asked for in ascending order starting at chapter "1", with a
                    // size from heListSize (volumeCount 0 asks for 200).
                    ChareCenterHeReaderManger.getInstance().getHeReaderBookList(bookInfo, "asc", "1",
                            heListSize(bookInfo.volumeCount), false, false, callback, null);
                }
            }
        });
    }

    /**
     * 书架打开第三方图书：选择阅读器并取得章节目录。callback gets the mark (its reader set and
     * its vct updated) when the list is ready, or null.
     */
    public void selectThirdPartyReaderShelf(final WaitDialog dialog, final Context context, final NBSBookInfo bookInfo,
            final BookNetMark mark, final NBSApiCallback callback) {
        chooseReader(bookInfo, context, new NBSApiCallback() {
            @Override
            public void onFinished(Object flag) {
                if (!(flag instanceof Integer)) {
                    callback.onFinished(null);
                    return;
                }
                final int readerFlag = (Integer) flag;
                saveReaderFlag(bookInfo.id, readerFlag);
                // Set on the mark here so the mark handed back through callback carries the
                // reader.
                mark.readeraccess = readerFlag;
                if (dialog != null) {
                    dialog.show();
                }
                if (readerFlag == READER_WO) {
                    ChareCenterWoReaderManger.getInstance().shelfReaderBookList(mark, callback);
                } else {
                    // Takes the larger of the book's count and the mark's vct. For example
                    // volumeCount 0 and vct "350" gives 350. A null or non-numeric vct leaves
                    // volumeCount, since the parse exception is swallowed.
                    int count = bookInfo.volumeCount;
                    try {
                        count = Math.max(count, Integer.parseInt(mark.vct));
                    } catch (Exception e) {
                    }
                    ChareCenterHeReaderManger.getInstance().getHeReaderBookList(bookInfo, "asc", "1",
                            heListSize(count), false, true, new NBSApiCallback() {
                                @Override
                                public void onFinished(Object result) {
                                    if (result != null) {
                                        // After a load the mark's vct becomes the size of the list
                                        // ThridPartyStaticManger now holds for this heid, e.g. 412
                                        // chapters gives "412". If no list is held, vct keeps its
                                        // old value but the mark is still returned.
                                        ThridPartyBookVolumeSet volumes = ThridPartyStaticManger.getHeBookVolumLists(bookInfo.heid);
                                        if (volumes != null) {
                                            mark.vct = Integer.toString(volumes.getNum());
                                        }
                                        callback.onFinished(mark);
                                    } else {
                                        callback.onFinished(null);
                                    }
                                }
                            }, null);
                }
            }
        });
    }

    /**
     * 收藏第三方图书时缓存其章节目录，打开时即可使用。Uses the reader chosen by
     * ThridPartyStaticManger.chooseChannel, or the Wo reader when the user would have to choose.
     */
    public void cacheThirdPartyFristCharge(NBSBookInfo bookInfo) {
        PhoneFlag flag = ThridPartyStaticManger.chooseChannel(bookInfo);
        // No matching channel: nothing is cached.
        if (flag == null) {
            return;
        }
        // CHOOSE falls to the Wo branch below along with WOREADER, so collecting never opens the
        // reader dialog.
        if (flag == PhoneFlag.HEREADER) {
            ChareCenterHeReaderManger.getInstance().getHeReaderBookList(bookInfo, "asc", "1",
                    heListSize(bookInfo.volumeCount), false, true, null, null);
        } else {
            // 与收藏时相同：取目录后在后台缓存第一章
            ChareCenterWoReaderManger.getInstance().getWoBookDetail(bookInfo, true, null);
        }
    }

    // Resolves the reader flag: the channel rule of ThridPartyStaticManger, or the user's choice.
    private void chooseReader(NBSBookInfo bookInfo, Context context, final NBSApiCallback chosen) {
        // WOREADER and HEREADER answer before this method returns. CHOOSE shows a dialog and
        // answers only when an item is picked or the dialog is cancelled.
        PhoneFlag flag = ThridPartyStaticManger.chooseChannel(bookInfo);
        if (flag == PhoneFlag.WOREADER) {
            ThridPartyStaticManger.setReaderFlag(READER_WO);
            chosen.onFinished(READER_WO);
        } else if (flag == PhoneFlag.HEREADER) {
            ThridPartyStaticManger.setReaderFlag(READER_HE);
            chosen.onFinished(READER_HE);
        } else if (flag == PhoneFlag.CHOOSE) {
            String[] readers = new String[] { "联通沃阅读", "移动和阅读" };
            new AlertDialog.Builder(context).setTitle("请选择阅读器").setItems(readers, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 is the Wo reader; any other index is the He reader, matching the
                    // order of readers above.
                    int readerFlag = (which == 0) ? READER_WO : READER_HE;
                    ThridPartyStaticManger.setReaderFlag(readerFlag);
                    chosen.onFinished(readerFlag);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or a tap outside the dialog cancels it; the caller then receives null,
                    // as when no channel fits.
                    chosen.onFinished(null);
                }
            }).show();
        } else {
            // Reached when chooseChannel returns null.
            chosen.onFinished(null);
        }
    }

    private void saveReaderFlag(String bookId, int readerFlag) {
        // Without a logged-in API or a storage service nothing is persisted. The flag set through
        // ThridPartyStaticManger.setReaderFlag still stands for the running session.
        if (ApplicationInfo.nbsApi == null || StorageService.instance() == null) {
            return;
        }
        try {
            // A book id that is not a number is skipped without error.
            StorageService.instance().setReaderAccess(ApplicationInfo.nbsApi.getUserName(), Long.parseLong(bookId), readerFlag);
        } catch (NumberFormatException e) {
        }
    }

    /**
     * A count above zero is used as is, e.g. 57 gives "57". Zero or a negative count gives
     * HE_PAGE_SIZE, "200".
     */
    private String heListSize(int volumeCount) {
        return Integer.toString(volumeCount > 0 ? volumeCount : HE_PAGE_SIZE);
    }
}
