package com.belnozo.scan2deploy;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts on a fresh device (Host.boot) and leaves nothing running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    @After
    public void shutdown() {
        Host.shutdown();
        Host.clean();
    }
}
