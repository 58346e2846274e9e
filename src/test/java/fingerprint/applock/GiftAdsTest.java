/*
 * Tests that the gift-ad list read from the database leaves out apps that are already installed.
 * Two ad rows differ only in the package id at the end of their links, and only the one whose
 * package is not installed may come back.
 */
package fingerprint.applock;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void giftAdsLeaveOutInstalledApps() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(info);
        AdsDatabaseHelper helper = new AdsDatabaseHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Each row fills its text columns with the package name; the link ends in the package id,
        // which lets the helper match it against the package manager.
        for (String pkg : new String[]{"com.example.installed", "com.example.other"}) {
            ContentValues row = new ContentValues();
            for (String column : new String[]{"appName", "image_url", "desc", "shortDesc", "icon"}) row.put(column, pkg);
            row.put("link", "https://play.google.com/store/apps/details?id=" + pkg);
            db.insert("AdsHistory", null, row);
        }
        // Passing the package manager lets getAdsList check each row's package against installed
        // apps.
        List<GiftAd> ads = helper.getAdsList(app.getPackageManager());
        assertEquals(1, ads.size());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other", ads.get(0).link);
    }
}
