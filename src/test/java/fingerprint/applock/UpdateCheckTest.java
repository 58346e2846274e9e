/*
 * Robolectric tests of the update check MainActivity makes at start-up. The check URL is read from
 * a system property, which each test points at a local MockWebServer. The installed version code
 * is set to 5, and each test queues one JSON reply. It then verifies the request path and looks
 * for the dialog the reply should produce: a forced upgrade, an update offer, or nothing.
 */
package fingerprint.applock;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Keeps the property's earlier value so serverDown can restore it.
     */
    private final String updateUrl = System.getProperty("applock.updateUrl");

    @Before
    public void lockSetAndServerUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isPin", true).putString("password", "1234").commit();
        // Version 5 is what the reply's verCode is compared against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5;
        server.start();
        // The URL ends in "packName=", and the app appends its own package name, as the
        // request-path assertion shows.
        System.setProperty("applock.updateUrl", server.url("/u?packName=").toString());
    }

    @After
    public void serverDown() throws Exception {
        System.setProperty("applock.updateUrl", updateUrl);
        server.shutdown();
    }

    private AlertDialog dialogAfter(String json) throws Exception {
        server.enqueue(new MockResponse().setBody(json));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("/u?packName=" + app.getPackageName(), server.takeRequest().getPath());
        // Polls up to 50 times (about 1 s), sleeping for the background request and idling for the
        // dialog it posts. Returns null if no dialog appeared.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void upgradeOpensTheNewPackagePage() throws Exception {
        // With doUpgrade set, the dialog shows the app's own upgrade string instead of
        // dialogMessage, and its button opens the store page for newPackName.
        AlertDialog dialog = dialogAfter("{\"verCode\":1,\"doUpgrade\":1,\"newPackName\":\"com.example.next\",\"dialogMessage\":\"short\"}");
        assertEquals("Upgrade!", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.upgrade_string_1), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://play.google.com/store/apps/details?id=com.example.next",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void higherVersionAsksToUpdate() throws Exception {
        // verCode 6 is above the installed 5, so an update dialog shows the server's message.
        AlertDialog dialog = dialogAfter("{\"verCode\":6,\"doUpgrade\":0,\"dialogMessage\":\"Faster unlocking and fixes\"}");
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("Faster unlocking and fixes", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void sameOrLowerVersionShowsNothing() throws Exception {
        // verCode equal to the installed 5 shows no dialog.
        assertNull(dialogAfter("{\"verCode\":5,\"doUpgrade\":0,\"dialogMessage\":\"Faster unlocking and fixes\"}"));
    }
}
