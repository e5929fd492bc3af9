/*
 * Checks MainActivity.installApk in three cases. A file in the app's files directory opens a
 * chooser wrapping a VIEW intent on a content URI with the APK type and a read grant. A missing
 * file fails with IllegalStateException, and a file outside that directory fails with
 * IllegalArgumentException.
 */
package com.ralretra.ralretra_reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void installApkOpensTheInstallerOnAContentUri() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = new File(activity.getFilesDir(), "update.apk");
        apk.createNewFile();

        activity.installApk(apk.getPath());

        // The chooser is what gets started, so the VIEW intent is read from its EXTRA_INTENT
        // extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.ralretra.ralretra_reports.fileprovider/files/update.apk", view.getData().toString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The flags must match exactly these two, so the installer starts as a new task and can
        // read the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());

        String missing = new File(activity.getFilesDir(), "missing.apk").getPath();
        assertEquals("APK file not found: " + missing,
                assertThrows(IllegalStateException.class, () -> activity.installApk(missing)).getMessage());
        File outside = File.createTempFile("outside", ".apk");
        assertThrows(IllegalArgumentException.class, () -> activity.installApk(outside.getPath()));
        outside.delete();
    }
}
