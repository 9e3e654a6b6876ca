/*
 * Tests the closed roads screen with no network. Each test opens the screen through openOffline,
 * reads the last-update text and the page the web view loaded, then tears the screen down. Without
 * a saved archive, the screen shows the no-information title and a blank page. With an archive
 * file in the files directory and a stored last-update time, it loads that archive and shows that
 * time as a date.
 */
package com.quasanor.tachograf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClosedRoadsTest {

    /** Opens the screen offline and returns the last-update text and the page the view loaded. */
    private static String[] openOffline() {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network is how the screen is made to see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<ClosedRoadsActivity> screen = Robolectric.buildActivity(ClosedRoadsActivity.class).setup();
        // Both values are read before the teardown below, while the views still exist.
        String[] shown = {((TextView) screen.get().findViewById(R.id.last_update_text_view)).getText().toString(),
                shadowOf((WebView) screen.get().findViewById(R.id.closed_roads_web_view)).getLastLoadedUrl()};
        // Destroying drops the load timeout, which would otherwise fire in a later test.
        screen.pause().stop().destroy();
        return shown;
    }

    @Test
    public void offlineWithoutAnArchiveShowsTheNoInformationTitle() {
        String[] shown = openOffline();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_roads_information_title), shown[0]);
        assertEquals("about:blank", shown[1]);
    }

    @Test
    public void offlineWithASavedArchiveShowsItAndItsDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FileWriter archive = new FileWriter(new File(app.getFilesDir(), "ClosedRoadsArchive.mht"))) {
            // A minimal MHTML body; the assertions depend only on the file existing and on its
            // name.
            archive.write("MIME-Version: 1.0\r\n\r\nclosed roads\r\n");
        }
        // This is two hours before now, stored as exact milliseconds, and the expected text is
        // formatted from the same Date, so both sides match.
        long saved = System.currentTimeMillis() - 2 * 3600 * 1000L;
        PersistantStorage.addProperty("lastUpdatedTime", String.valueOf(saved));

        String[] shown = openOffline();
        assertEquals(StringUtils.dateToString(app, new Date(saved)), shown[0]);
        // Only the ending is checked, because the path starts with the app's files directory,
        // which the test does not fix.
        assertTrue(shown[1], shown[1].endsWith(File.separator + "ClosedRoadsArchive.mht"));
    }
}
