/*
 * Checks that the running application is ImeApplication and that ResourceCache.loadResources fills
 * its tables with the expected sizes and sample entries.
 */
package com.baidu.input_baidutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.input.pub.ResourceCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImeApplicationTest {
    @Test
    public void applicationStartsAndLoadsResourceTables() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ImeApplication);
        ResourceCache.loadResources(app, true);
        // dirs must have exactly 56 entries; uris and infos are checked only for a minimum size.
        assertEquals(56, ResourceCache.dirs.length);
        assertTrue(ResourceCache.uris.length >= 34);
        assertTrue(ResourceCache.uris[9].startsWith("http://"));
        assertTrue(ResourceCache.infos.length > 90);
        assertEquals(8, ResourceCache.shareInfos.length);
        assertEquals(ResourceCache.exts[4], ".png");
    }
}
