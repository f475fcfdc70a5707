package com.torsaza.framework.os.android.model.nbs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class DRMServiceTest {

    private static byte[] chapterCacheFor(String deviceId, String text) {
        byte[] key = Base64.getEncoder().encode(deviceId.getBytes(StandardCharsets.UTF_8));
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[key.length + body.length];
        System.arraycopy(key, 0, out, 0, key.length);
        System.arraycopy(body, 0, out, key.length, body.length);
        return out;
    }

    @After
    public void stop() {
        DRMService.stopService();
    }

    @Test
    public void acceptsOnlyTheChapterCacheMadeForThisDevice() {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000017");
        DRMService.startService(context);

        assertTrue(DRMService.vertify(chapterCacheFor("860000000000017", "第一章")));
        assertFalse(DRMService.vertify(chapterCacheFor("860000000000025", "第一章")));
        assertFalse(DRMService.vertify("短".getBytes(StandardCharsets.UTF_8)));

        DRMService.stopService();
        assertFalse(DRMService.vertify(chapterCacheFor("860000000000017", "第一章")));
    }
}
