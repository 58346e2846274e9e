/*
 * Keeps a local SQLite store of gift ads in two tables and turns the stored history rows into
 * GiftAd objects. One shared helper is reached through getInstance. getAdsList reads every
 * AdsHistory row and keeps only the ads whose app, taken from the link's "?id=" parameter, is not
 * installed. Any schema version change drops both tables and recreates them empty.
 */
package fingerprint.applock;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import applock.master.AppUtils;

import java.util.ArrayList;

public class AdsDatabaseHelper extends SQLiteOpenHelper {


    /**
     * Lazily created shared helper; getInstance is synchronized, so concurrent first calls still
     * build only one.
     */
    private static AdsDatabaseHelper mInstance;

    private static String DATABASE_NAME = "dbGiftAds";
    /**
     * Raising this number runs onUpgrade on the next open, which discards all stored ads.
     */
    private static int DATABASE_VERSION = 3;
    private static String ADS_HISTORY_TABLE = "AdsHistory";
    private static String ADS_APPLIST_TABLE = "AdsApplist";

    private static String APPNAME_COLUMN = "appName";
    private static String LINK_COLUMN = "link";
    private static String IMAGE_URL_COLUMN = "image_url";
    private static String DESC_COLUMN = "desc";
    private static String SHORT_DESC_COLUMN = "shortDesc";
    private static String ICON_COLUMN = "icon";


    public AdsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    public static synchronized AdsDatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new AdsDatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Returns ads in the table's row order, skipping any whose target app is already on the
     * device; an empty table gives an empty list.
     */
    public ArrayList<GiftAd> getAdsList(PackageManager packageManager) {
        ArrayList<GiftAd> arrayList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("select * from " + ADS_HISTORY_TABLE, new String[]{});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            String link = cursor.getString(cursor.getColumnIndex(LINK_COLUMN));
            // The package name is everything after the last "?id=", so a link ending in
            // "?id=com.example.app" gives "com.example.app"; with no "?id=" the index is -1 and
            // the cut starts at character 3.
            String pkg = link.substring(link.lastIndexOf("?id=")+4, link.length());
            if(!AppUtils.isPackageInstalled(pkg, packageManager)){
                arrayList.add(new GiftAd(cursor.getString(cursor.getColumnIndex(APPNAME_COLUMN)), cursor.getString(cursor.getColumnIndex(SHORT_DESC_COLUMN)), cursor.getString(cursor.getColumnIndex(DESC_COLUMN)), cursor.getString(cursor.getColumnIndex(ICON_COLUMN)), cursor.getString(cursor.getColumnIndex(IMAGE_URL_COLUMN)), link));


            }
            cursor.moveToNext();
        }
        cursor.close();

        return arrayList;

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // The unique link column rejects a second row with the same link, in either table.
        sqLiteDatabase.execSQL("create table " + ADS_HISTORY_TABLE + " (id integer primary key," +
                APPNAME_COLUMN + " text not null," + LINK_COLUMN + " text not null unique," + IMAGE_URL_COLUMN + " text not null," + DESC_COLUMN + " text not null," + SHORT_DESC_COLUMN + " text not null," + ICON_COLUMN + " text not null" + ")");
        sqLiteDatabase.execSQL("create table " + ADS_APPLIST_TABLE + " (id integer primary key," +
                APPNAME_COLUMN + " text not null," + LINK_COLUMN + " text not null unique," + SHORT_DESC_COLUMN + " text not null," + ICON_COLUMN + " text not null" + ")");


    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Dropping first keeps the create statements in onCreate from failing on existing tables;
        // every stored row is lost.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ADS_HISTORY_TABLE);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ADS_APPLIST_TABLE);
        onCreate(sqLiteDatabase);
    }

}
