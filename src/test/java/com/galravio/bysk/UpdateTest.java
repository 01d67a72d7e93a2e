/*
 * Exercises MainActivity's update path. At start the activity asks a PlatformStandIn for the
 * current version and offers a newer one in a popup. It then downloads the package through
 * DownloadService and opens the package installer, with DownloadReceiver handing results back.
 * Each test sets the served version through serve, and the lines PlatformStandIn prints show what
 * was requested and sent. Popups, started activities, toasts and notifications are read through
 * Robolectric shadows.
 */
package com.galravio.bysk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.receiver.DownloadReceiver;
import com.galravio.bysk.service.DownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Paths;

import standin.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformStandIn standIn;

    @After
    public void stop() {
        if (standIn != null) standIn.close();
    }

    /**
     * The version is passed through a system property set only around PlatformStandIn.start, and
     * it is cleared before anything else runs.
     */
    private void serve(String version) throws Exception {
        System.setProperty("standin.version", version);
        standIn = PlatformStandIn.start();
        System.clearProperty("standin.version");
    }

    private boolean printed(String line) {
        return standIn.printed.contains(line);
    }

    private PopupWindow popup() {
        // Only a popup still showing counts; a dismissed one gives null, which the cancel test
        // relies on.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // IContants.FILE_PATH keeps the external storage of the JVM's first test; Robolectric makes one per test
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(IContants.FILE_PATH).getParent());
        // 1.0.1 is taken as newer than the installed version, so the offer pops up with no call
        // from the test.
        serve("1.0.1");
        AppHost host = AppHost.start();
        assertTrue(host.waitFor(() -> popup() != null, 15000));
        TextView content = popup().getContentView().findViewById(R.id.dialog_common_content_tv);
        assertEquals(app.getString(R.string.new_version), content.getText().toString());
        popup().getContentView().findViewById(R.id.dialog_common_certain_tv).performClick();
        // The install step starts an activity, so its appearance marks the end of the download.
        assertTrue(host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
        assertTrue(printed("update -> bysk_1.0.1.apk 65536 bytes"));
        // The file is saved under IContants.FILE_PATH as bysk_ plus the version, with all 65536
        // bytes.
        assertEquals(65536, new File(IContants.FILE_PATH, "bysk_1.0.1.apk").length());
        // The installer gets the file as a content URI from the app's file provider, with the
        // package-archive MIME type.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.galravio.bysk_kssk.fileProvider/downloads/bysk/bysk_1.0.1.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // a new user may not install yet: the settings screen came first
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.galravio.bysk_kssk", settings.getDataString());
        // Two toasts arrive in order: the background-download notice, then the allow-install
        // prompt.
        assertEquals(app.getString(R.string.background_download), AppHost.toasts().get(0));
        assertEquals(app.getString(R.string.allow_install), AppHost.toasts().get(1));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel exists, yet no notification is left posted once the download is
        // over.
        assertTrue(nm.getNotificationChannel("CS34") != null);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void cancelClosesTheOfferAndAVersionNotNewerIsNotOffered() throws Exception {
        serve("1.0.1");
        AppHost host = AppHost.start();
        assertTrue(host.waitFor(() -> popup() != null, 15000));
        // Cancel must close the popup without any toast and without fetching the package.
        popup().getContentView().findViewById(R.id.dialog_common_cancel_tv).performClick();
        host.idle(500);
        assertNull(popup());
        assertTrue(AppHost.toasts().isEmpty());
        assertFalse(printed("update <- GET /bysk_1.0.1.apk"));
        // Makes the installed version equal to the served one, then checks again through the
        // private checkUpdate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.1";
        ReflectionHelpers.callInstanceMethod(host.activity, "checkUpdate");
        // A second "update -> <address>" line shows the second check was answered; no popup
        // follows, since 1.0.1 is not newer.
        assertTrue(host.waitFor(() -> AppHost.printed(standIn, "update -> <address>").size() == 2, 15000));
        host.idle(500);
        assertNull(popup());
    }

    @Test
    public void failedOrMissingDownloadOpensNoInstaller() throws Exception {
        serve("1.0.0");
        AppHost host = AppHost.start();
        // DownloadService is started directly for a file the server answers with 404, so the
        // download fails and only the failure toast appears.
        app.startService(new Intent(app, DownloadService.class).putExtra("downloadUrl", IContants.UPDATE_URL + "none.apk")
                .putExtra("apkName", "/none.apk").putExtra("receiver", new DownloadReceiver(new Handler())));
        assertTrue(host.waitFor(() -> !AppHost.toasts().isEmpty(), 30000));
        assertTrue(printed("update -> 404 Not Found"));
        assertEquals(app.getString(R.string.download_fail), AppHost.toasts().get(0));
        Bundle missing = new Bundle();
        missing.putString("apkName", "gone.apk");
        // A success result naming a file that does not exist opens no installer and adds no toast
        // beyond the failure one.
        new DownloadReceiver(new Handler()).send(DownloadService.RESULT_SUCCESS, missing);
        host.idle(200);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, AppHost.toasts().size());
    }
}
