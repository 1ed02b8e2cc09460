/*
 * Checks that AppUtils.getDirectorySize sums a directory's file bytes and leaves the map of
 * over-limit directories empty when the total is under a limit given in megabytes.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void aDirectoryUnderItsLimitInMegabytesIsNotRecordedAsOver() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sized");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.bin"))) {
            out.write(new byte[2048]);
        }
        Map<String, Long> over = new HashMap<>();
        // 2048 bytes against a 1 MB limit of 1,048,576 bytes: the size comes back as 2048 and
        // nothing is recorded; the map's content is the failure message.
        assertEquals(2048, AppUtils.getDirectorySize(dir.getPath(), 1, over));
        assertTrue(over.toString(), over.isEmpty());
    }
}
