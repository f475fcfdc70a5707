package com.torsaza.framework.os.android.net.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A third-party book's chapter list, kept as Gson JSON in StorageService and parsed back by
 * ThridPartyHelper, as the Wo reader stores and reloads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThridPartyHelperTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo.appContext = context;
        StorageService.startService(context);
    }

    @After
    public void tearDown() {
        StorageService.stopService();
        ApplicationInfo.appContext = null;
    }

    @Test
    public void storedChapterListParsesBack() {
        NBSBookVolumeSet list = new NBSBookVolumeSet();
        for (int i = 1; i <= 3; i++) {
            NBSBookVolume vol = new NBSBookVolume();
            vol.id = "wo" + i;
            vol.name = "第" + i + "章";
            vol.cntindex = "9001";
            vol.chapterseno = i;
            vol.purchaseType = i == 1 ? 1 : 2;
            vol.owner = new NBSBookInfo(); // not stored
            list.add(vol);
        }
        String json = ThridPartyStaticManger.getGson().toJson(list);
        StorageService.instance().InsertWoReaderColumBookList("9001", json, "123", true, 120);

        ThridPartyBookVolumeSet book = StorageService.instance().GetBooklistJson("9001");
        assertEquals(120, book.getNum());
        NBSBookVolumeSet back = book.getBookVolumList();
        assertEquals(3, back.size());
        assertEquals("wo2", back.get(1).id);
        assertEquals("第2章", back.get(1).name);
        assertEquals(2, back.get(1).chapterseno);
        assertEquals(1, back.get(0).purchaseType);
        assertNull(back.get(0).owner);
        assertEquals(json, ThridPartyHelper.parsejson(back));

        assertNull(StorageService.instance().GetBooklistJson("404"));
        assertNull(ThridPartyHelper.parseDatas("{not json", NBSBookVolumeSet.class));
    }
}
