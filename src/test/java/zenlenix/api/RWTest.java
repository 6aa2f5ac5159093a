/*
 * Checks RW's file and permission helpers under Robolectric. Write and then Read round-trip single
 * lines keyed by a directory and a file name, both at the default SDK level and with SDK_INT
 * forced to 29, where the file lands under external storage. Missing permissions make Write return
 * false and Read return FAILED_STR, and they trigger a permission request. Further tests cover the
 * two-permission check and the intent that opens this app's settings page.
 */
package zenlenix.api;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RWTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keepsLinesInDownloadsFromApi30() {
        assertTrue(RW.Write(app, "notes", "a.txt", "first line", true));
        assertTrue(RW.Write(app, "notes", "b.txt", "second line", true));
        assertEquals("first line", RW.Read(app, "notes", "a.txt", true));
        assertEquals("second line", RW.Read(app, "notes", "b.txt", true));
        // A file that was never written reads back as an empty string.
        assertEquals("", RW.Read(app, "notes", "never.txt", true));
        // Writing the same name again replaces the earlier line instead of appending to it.
        assertTrue(RW.Write(app, "notes", "a.txt", "new line", true));
        assertEquals("new line", RW.Read(app, "notes", "a.txt", true));
    }

    @Test
    public void keepsALineInExternalStorageBeforeApi30() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so reflection forces the pre-30 path; the finally block
        // restores it for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            // Both grants are needed here; without them Write returns false, as the next test
            // shows.
            shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
            assertTrue(RW.Write(app, "notes", "line.txt", "a line", true));
            assertTrue(new File(Environment.getExternalStorageDirectory(), "notes/line.txt").isFile());
            assertEquals("a line", RW.Read(app, "notes", "line.txt", true));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void asksForBothPermissionsBeforeApi30WhenTheyAreMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            assertFalse(RW.Write(activity, "notes", "line.txt", "a line", true));
            // FAILED_STR is shared static state; a non-empty value shows that Read returns it on
            // failure, and finally resets it.
            RW.FAILED_STR = "failed";
            assertEquals("failed", RW.Read(activity, "notes", "line.txt", true));
        } finally {
            RW.FAILED_STR = "";
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The activity's shadow keeps the last request, so it can be checked after SDK_INT is
        // restored: both permissions, request code 0.
        assertEquals(0, request.requestCode);
    }

    @Test
    public void checksBothStoragePermissionsAndAsksForTheMissingOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // With only READ granted, the check returns false and asks just for the missing WRITE
        // permission; once both are granted it returns true.
        assertFalse(RW.CheckWRPermissionIsBan(activity, true));
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertTrue(RW.CheckWRPermissionIsBan(activity, true));
    }

    @Test
    public void opensThisAppsPageInSettings() {
        RW.OpenSettingView(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), intent.getData());
        // The intent is started from an Application rather than an Activity, which Android allows
        // only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
