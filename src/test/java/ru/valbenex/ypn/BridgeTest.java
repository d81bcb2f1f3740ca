/*
 * Exercises YpnBridge's calls into Java. Socket protection needs a running VPN service. shareFile
 * offers a file through a chooser only when the file exists inside the app's files directory.
 * resetProcess runs before each test, so no service instance or running core is carried over from
 * an earlier test.
 */
package ru.valbenex.ypn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valbenex.ypn.TestSupport.app;
import static ru.valbenex.ypn.TestSupport.createService;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the core's calls into Java. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Before
    public void freshProcess() throws Exception {
        TestSupport.resetProcess();
    }

    @Test
    public void noSocketIsProtectedWithoutARunningService() {
        // After resetProcess there is no service instance, so protecting any descriptor, here 3,
        // reports false.
        assertFalse(YpnBridge.INSTANCE.protectSocket(3));
    }

    @Test
    public void logFilesAreSharedThroughTheLogsProvider() throws Exception {
        createService();
        File log = new File(app().getFilesDir(), "ypn.log");
        Files.writeString(log.toPath(), "started");

        // Sharing is expected to start a chooser that wraps an ACTION_SEND, whose stream URI
        // carries the logs file provider authority.
        assertTrue(YpnBridge.INSTANCE.shareFile(log.getPath()));
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("ru.valbenex.ypn.fileprovider.logs",
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getAuthority());

        // Both a missing file and an existing file of the same name under the cache directory are
        // refused, so the check covers both existence and location.
        assertFalse(YpnBridge.INSTANCE.shareFile(new File(app().getFilesDir(), "missing.log").getPath()));
        File outside = new File(app().getCacheDir(), "ypn.log");
        Files.writeString(outside.toPath(), "started");
        assertFalse(YpnBridge.INSTANCE.shareFile(outside.getPath()));
    }
}
