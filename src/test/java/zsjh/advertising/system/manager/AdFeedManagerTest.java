/*
 * Checks how AdFeedManager picks feed adverts from the static AdManager.mFeedAdList and passes
 * them to an AdFeedListener. When one ad is asked for, it picks by weight and falls back to the
 * first ad when no weight matches; when several are asked for, it gives the first ones in list
 * order; asking for more than are listed calls onAdFailed. The listener keeps its last result in
 * shown and failed, and the list is cleared after each test because it is static and shared.
 */
package zsjh.advertising.system.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import zsjh.advertising.system.interfaces.AdFeedListener;
import zsjh.advertising.system.model.AdInfoBean;

@RunWith(RobolectricTestRunner.class)
public class AdFeedManagerTest {

    private List<AdInfoBean> shown;
    private String failed;

    private final AdFeedListener listener = new AdFeedListener() {
        @Override
        public void onAdDisplay(List<AdInfoBean> adList) {
            shown = adList;
        }

        @Override
        public void onAdFailed(String message) {
            failed = message;
        }
    };

    /**
     * Fills the shared list with one ad per weight, where the ad at index i has id 100 + i;
     * listAds(0, 100, 0) gives ads 100, 101 and 102, with only 101 weighted.
     */
    private static void listAds(int... weights) {
        AdManager.mFeedAdList.clear();
        for (int i = 0; i < weights.length; i++) {
            AdInfoBean ad = new AdInfoBean();
            ad.setAdId(100 + i);
            ad.setWeight(weights[i]);
            AdManager.mFeedAdList.add(ad);
        }
    }

    @After
    public void clear() {
        AdManager.mFeedAdList.clear();
    }

    @Test
    public void oneAdIsPickedByWeightFromTheListedOnes() {
        AdManager.mAdChannels = 0;
        AdFeedManager manager = new AdFeedManager(RuntimeEnvironment.getApplication());

        listAds(0, 100, 0);
        // Twenty draws that all land on 101 show that a zero-weight ad is not picked when another
        // ad holds all the weight.
        for (int i = 0; i < 20; i++) {
            manager.setFeedConfigure(listener, 1);
            assertEquals(1, shown.size());
            assertEquals(101, shown.get(0).getAdId());
        }

        // weights that leave the draw unmatched fall back to the first ad
        listAds(0, 0, 0);
        manager.setFeedConfigure(listener, 1);
        assertEquals(100, shown.get(0).getAdId());

        // several ads are shown in list order; more than are listed fails
        listAds(50, 50);
        manager.setFeedConfigure(listener, 2);
        assertEquals(2, shown.size());
        assertEquals(100, shown.get(0).getAdId());
        // shown is reset so that assertNull below proves the three-ad request delivered nothing.
        shown = null;
        manager.setFeedConfigure(listener, 3);
        assertNull(shown);
        assertEquals("没有足够数量的广告", failed);
    }
}
