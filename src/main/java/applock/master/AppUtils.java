/*
 * Static helpers shared across the app: bitmap downsampling and density math, detection of the
 * foreground package, accessibility, screen, call and install checks, and an HTTP callback that
 * turns a JSON update answer into a dialog. Foreground detection picks a strategy by API level:
 * getForegroundPackageCompat uses usage events on API 21 and above, while getForegroundPackage
 * uses process importance there, and both fall back to the running-task list below that.
 * decodeSampledBitmap relies on calculateInSampleSize after a bounds-only decode. The public
 * static fields are not final, so any caller may read or reassign this process-wide state.
 */
package applock.master;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import fingerprint.applock.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    public static String refreshListAction = "finger.applock.refreshList";
    public static String updateSettingsAction = "finger.applock.update.settings";
    public static String refreshAccessibilityAction = "finger.applock.refreshList.accessibility";
    public static String stopSelfAction = "finger.applock.stopself";
    public static String lockStopSelfAction = "lock.stopself";
    public static String removeAppAction = "finger.applock.removeapp";

    /**
     * Maps package names to opaque ARGB colors, each with alpha byte 0xff. The double-brace
     * initializer creates an anonymous LinkedHashMap subclass, and the linked map keeps entries in
     * the insertion order written here.
     */
    public static LinkedHashMap<String, Integer> packageColors = new LinkedHashMap<String, Integer>() {
        {
            put("com.whatsapp", 0xff30b844);
            put("com.facebook.katana", 0xff3b5998);
            put("com.facebook.orca", 0xff0084ff);
            put("com.viber.voip", 0xff8f5db7);
            put("com.tencent.mm", 0xff00d20d);
            put("com.bsb.hike", 0xff3db1fb);
            put("jp.naver.line.android", 0xff00c300);
            put("com.imo.android.imoim", 0xff1f59ae);
            put("com.google.android.apps.messaging", 0xff00abf7);
            put("com.instagram.android", 0xffe1306c);
            put("com.snapchat.android", 0xfffffc00);
            put("com.twitter.android", 0xff55acee);
            put("org.telegram.messenger", 0xff0088cc);
            put("com.skype.raider", 0xff00aded);
            put("com.nimbuzz", 0xffff9c1c);
            put("com.bbm", 0xff414141);
            put("com.google.android.gm", 0xffdb4639);
            put("com.android.chrome", 0xffdc4c3b);
            put("com.android.settings", 0xff4a5f68);
            put("com.estrongs.android.pop", 0xff2e9eed);
            put("com.asus.filemanager", 0xffffda45);
            put("com.google.android.apps.photos", 0xfffbae14);
            put("com.android.vending", 0xff5dbaeb);
            put("com.google.android.apps.plus", 0xffdd5044);
            put("com.google.android.talk", 0xff17a05e);
            put("com.tinder", 0xfff16464);
            put("com.beetalk", 0xffffc300);
            put("com.waplogmatch.social", 0xffed1a3b);
            put("net.lovoo.android", 0xffed1a3b);
            put("fr.im", 0xff0dca7a);
            put("com.myyearbook.m", 0xff8257a7);
            put("com.sgiggle.production", 0xfffe6443);
            put("com.jaumo", 0xff7933ff);
            put("com.badoo.mobile", 0xffff7c01);
            put("com.pof.android", 0xff429fb8);
            put("ru.mamba.client", 0xfffd8103);
            put("com.zoosk.zoosk", 0xff52c3eb);
            put("drug.vokrug", 0xff06b369);
            put("co.vine.android", 0xff00b68a);
            put("com.zhiliaoapp.musically", 0xffff0f50);
            put("com.google.android.apps.fireball", 0xfff4b810);
            put("kik.android", 0xff5ccd11);
            put("in.mohalla.sharechat", 0xffff5a7d);
            put("com.next.innovation.takatak", 0xff313131);
            put("com.roposo.android", 0xff742b8f);
            put("com.vkontakte.android", 0xff417bbe);
            put("com.nebula.mamu", 0xffe4c703);
            put("com.mico", 0xff130956);
            put("ru.ok.android", 0xffff831d);
            put("co.ninecount.wink", 0xff1df9e4);
            put("com.narvii.amino.master", 0xff011050);
        }
    };

    /**
     * Returns the largest power of two that, as a sample size, still leaves both decoded sides at
     * or above the request; options must already hold outWidth and outHeight from a bounds-only
     * decode. Example: a 4000x3000 image with a 1000x750 request has halves of 2000x1500; the loop
     * doubles 1 to 2 to 4 and stops when 2000/4 = 500 drops below 1000, so 4 is returned and the
     * decode is 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image no larger than the request in either dimension skips the loop and is decoded at
        // full size.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Both halved dimensions must still meet the request before another doubling, so no
            // decoded side falls below the requested size.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Platforms below API 17 lack isDestroyed, so isFinishing is reported there instead; it is
     * already true while the activity is finishing but not yet destroyed.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        if (Build.VERSION.SDK_INT >= 17) {
            return activity.isDestroyed();
        } else {
            return activity.isFinishing();
        }
    }

    /**
     * Converts dp to pixels as densityDpi/160; at 480 dpi, 10 dp gives 30 px.
     */
    public static float dpToPx(float dp, Context mContext) {
        return dp * (mContext.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Same scaling against a 320 dpi baseline: at 480 dpi a value of 10 becomes 15, and at 320 dpi
     * it is unchanged.
     */
    public static float scaleByDensity(float density, Context mContext) {
        return density * (mContext.getResources().getDisplayMetrics().densityDpi / 320f);
    }

    /**
     * Two-pass decode: the first pass only fills outWidth and outHeight without allocating pixels,
     * and the second decodes with the computed sample size. bytes must be non-null, since its
     * length is read directly.
     */
    public static Bitmap decodeSampledBitmap(byte[] bytes, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);


        // The height request is reduced by 100 before sampling, so a 1000x850 request is sampled
        // as if it were 1000x750.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight - 100);

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

    }

    /**
     * Percent-encodes for a URL query using UTF-8, with spaces becoming '+'; if the charset were
     * unavailable, the input is returned unchanged.
     */
    public static final String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return str;
    }

    /**
     * Uses the single-argument Html.fromHtml, which is deprecated from API 24 but still parses
     * with the legacy behavior.
     */
    public static Spanned fromHtml(String str) {
        return Html.fromHtml(str);
    }

    /**
     * Keeps the package of the last MOVE_TO_FOREGROUND event seen, overwriting earlier ones, and
     * returns null when the window holds no such event. One Event object is reused for every
     * getNextEvent call. The context argument is not used.
     */
    public static String getForegroundFromUsageStats(Context context, UsageStatsManager mUsageStatsManager) {
        String packageName = null;
        // endTime lies 5000 ms ahead and the start 100000 ms before it, so the query covers the
        // last 95 s plus 5 s into the future.
        final long endTime = System.currentTimeMillis() + 5000;
        UsageEvents usageEvents = mUsageStatsManager.queryEvents(endTime - 100000, endTime);

        UsageEvents.Event currentEvent = new UsageEvents.Event();
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(currentEvent);
            if (currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = currentEvent.getPackageName();
            }
        }

        return packageName;
    }

    /**
     * Either path can return null: usage events when the window has no foreground move, and the
     * task path when the task list is null.
     */
    public static String getForegroundPackageCompat(UsageStatsManager mUsageStatsManager, Context context) {
        String foregroundPackageName;
        if (Build.VERSION.SDK_INT >= 21) {
            foregroundPackageName = getForegroundFromUsageStats(context, mUsageStatsManager);
        } else {
            foregroundPackageName = getForegroundFromTasks(context);
        }
        return foregroundPackageName;
    }

    /**
     * On API 21 and above this uses process importance, which yields an empty string rather than
     * null when nothing matches.
     */
    public static String getForegroundPackage(Context context) {
        String tasksPackage = "";

        if (Build.VERSION.SDK_INT >= 21) {
            tasksPackage = getForegroundFromProcesses(context);
        } else {
            tasksPackage = getForegroundFromTasks(context);
        }
        return tasksPackage;
    }

    /**
     * Reads the processState field of RunningAppProcessInfo by reflection. Returns the process
     * name of the first process that is IMPORTANCE_FOREGROUND, has importanceReasonCode 0 and has
     * a processState of 2. The result is a process name, which need not equal a package name. Any
     * failure, including a null process list, ends in the empty string.
     */
    public static String getForegroundFromProcesses(Context context) {
        String tasksPackage = "";
        Field processStateField = null;
        try {
            processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {

        }

        try {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.importanceReasonCode == 0) {
                    Integer state = null;
                    try {
                        // If the reflective lookup failed, processStateField is null and this
                        // throws; the catch leaves state null, so the process is skipped.
                        state = processStateField.getInt(process);
                    } catch (Exception e) {

                    }
                    if (state != null && state == 2) {
                        return process.processName;
                    }
                }
            }
        } catch (Exception e) {

        }
        return tasksPackage;
    }

    public static String getForegroundFromTasks(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
        // Asks for a single task and takes its top activity's package; a null list yields null. In
        // this class, only the pre-API 21 branches call this method.
        final String tasksPackage = taskInfo != null ? taskInfo.get(0).topActivity.getPackageName() : null;
        return tasksPackage;
    }

    public static int retryCount = 0;

    public static int counter;

    /**
     * okhttp callback for an update check. onResponse runs off the main thread, so dialogs are
     * posted with runOnUiThread only after checking that the activity is still alive. A successful
     * body must be a JSON object with verCode, doUpgrade and dialogMessage, plus newPackName when
     * doUpgrade is positive; actionText and dialogTitle are optional.
     */
    public static class UpdateChecker implements Callback {
        /**
         * Source of the package manager, the string resources and the UI thread for the dialogs.
         */
        Activity activity;

        public UpdateChecker(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onFailure(okhttp3.Call call, IOException e) {
            // A network failure is only logged, and no dialog appears.
            Log.e("123456", "onFailure: ", e);

        }

        @Override
        public void onResponse(okhttp3.Call call, Response response) throws IOException {
            Log.e("123456", "onResponse: " + response.isSuccessful());
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string().trim();
                try {
                    final JSONObject json = new JSONObject(body);
                    final int newVersionCode = json.getInt("verCode");
                    // Any positive doUpgrade selects the upgrade path; zero or negative leaves
                    // only the version comparison.
                    final boolean doUpgrade = json.getInt("doUpgrade") <= 0 ? false : true;
                    final String packName = doUpgrade ? json.getString("newPackName") : "fingerprint.applock";
                    // A message of 10 characters or fewer counts as absent, and the dialogs
                    // substitute a string resource for it.
                    final String dialogMessage = json.getString("dialogMessage");
                    final String actionText = json.has("actionText") ? json.getString("actionText") : null;
                    final String dialogTitle = json.has("dialogTitle") ? json.getString("dialogTitle") : null;
                    // versionCode of the installed app; a NameNotFoundException here is caught
                    // below and silently ends the check.
                    final int currentCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    // The upgrade dialog takes precedence and returns before the version
                    // comparison, so with doUpgrade set, no update dialog appears even when
                    // verCode is higher.
                    if (doUpgrade) {
                        if (AppUtils.isActivityDestroyed(activity))
                            return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // showUpdateDialog receives a four-element array in the order
                                // button text, message, package name, title; the defaults here are
                                // INSTALL and Upgrade!, and the package comes from newPackName.
                                AppLockStatusUtils.showUpdateDialog(activity, new String[]{actionText == null ? "INSTALL" : actionText
                                        , dialogMessage.length() > 10 ? dialogMessage
                                                : AppUtils.getUpgradeString(activity)
                                        , packName, dialogTitle == null ? "Upgrade!" : dialogTitle});
                            }
                        });
                        return;
                    }
                    // Only a strictly higher verCode triggers the dialog: with version 40
                    // installed, a verCode of 41 shows it and 40 does not.
                    if (newVersionCode > currentCode) {
                        if (AppUtils.isActivityDestroyed(activity))
                            return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same array order as the upgrade case, with UPDATE and Update as
                                // defaults and the fixed package fingerprint.applock.
                                AppLockStatusUtils.showUpdateDialog(activity, new String[]{actionText == null ? "UPDATE" : actionText
                                        , dialogMessage.length() > 10 ? dialogMessage
                                                : AppUtils.getUpdateString(activity)
                                        , "fingerprint.applock", dialogTitle == null ? "Update" : dialogTitle});
                            }
                        });
                    }

                } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                } catch (JSONException e) {
                    // Missing required keys, or a body that is not a JSON object, land here and
                    // are only logged.
                    Log.e("123456", "onResponse: ", e);
                }
            }
            // an error answer's body is not read, so it is closed here
            response.close();


        }
    }

    /**
     * Builds the component string "package/fully.qualified.ServiceClass" and searches for it,
     * ignoring case, in the colon-separated ENABLED_ACCESSIBILITY_SERVICES setting. The search
     * runs only when the ACCESSIBILITY_ENABLED flag is 1. Example: the setting "x/y.Z:<this
     * package>/applock.master.WindowChangeDetectingService" matches on its second entry.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String prefString = context.getPackageName() + "/" + WindowChangeDetectingService.class.getCanonicalName();

        // Stays 0 when the setting does not exist, which makes the method return false.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException ignored) {
        }

        if (accessibilityEnabled == 1) {
            String servicesString = Settings.Secure.getString(context.getApplicationContext().getContentResolver()
                    , Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (servicesString != null) {
                TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
                colonSplitter.setString(servicesString);

                while (colonSplitter.hasNext()) {
                    String component = colonSplitter.next();
                    if (component.equalsIgnoreCase(prefString)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, and that exception is
     * mapped to false; GET_ACTIVITIES also makes the lookup load the activity list.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    /**
     * True only while an incoming call is ringing, not during an active call.
     */
    public static boolean isCallRinging(TelephonyManager telephonyManager) {
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * isInteractive exists from API 20 and isScreenOn is used below that; the sdkInt test
     * short-circuits so each call runs only on the levels where it exists.
     */
    @TargetApi(20)
    public static boolean isScreenOn(PowerManager powerManager) {
        int sdkInt = Build.VERSION.SDK_INT;
        return sdkInt >= 20 && powerManager.isInteractive() || sdkInt < 20 && powerManager.isScreenOn();
    }

    public static boolean isValidEmail(String email) {
        return Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
                .matcher(email).matches();
    }

    /**
     * Decodes the fixed Base64 constant and returns it as UTF-8 text, or null if UTF-8 were
     * unsupported.
     */
    public static String getDecodedString() {
        String encoded = "aHR0cHM6Ly9hcHBsb2NrcmVhbC5jb20vY2hlY2tmb3JwYWNrLnBocD9wYWNrTmFtZT0=";
        try {
            byte[] dataDec = Base64.decode(encoded, Base64.DEFAULT);
            return new String(dataDec, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return null;
    }

    /**
     * Reports the default display's size in pixels as getMetrics gives it, which can exclude
     * system decoration areas; getScreenWidth does the same for width.
     */
    public static int getScreenHeight(WindowManager wm) {
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getScreenWidth(WindowManager wm) {
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Default message bodies that UpdateChecker uses when the server message is 10 characters or
     * fewer.
     */
    public static String getUpdateString(Activity activity) {
        return activity.getString(R.string.update_string_2);
    }

    public static String getUpgradeString(Activity activity) {
        return activity.getString(R.string.upgrade_string_1);
    }

    public static boolean isTablet;

    public static boolean isEnabled;

    public static boolean isRunning;

    public static String getHexString() {
        return "308202c7308201afa00302010202045a8d4010300d06092a864886f70d01010b050030133111300f060355040313084b6f68696e6f6f723020170d3136303530353030313035355a180f32303636303432333030313035355a30133111300f060355040313084b6f68696e6f6f7230820122300d06092a864886f70d01010105000382010f003082010a02820101009412d0fc37dca283f410ef2b4d92fdce7095251dd8abc7d69e9cce6008e33b98af43c6b93c97045ead51df1afecfdebf7a10ec93d2535a286369e5232daa65d0af54773637f12e909055082e345a032a958c517c030ea497b79ef49ca0378a0d58e53ef88dc7a2c7c0c1c9b67bc891bb7c9f05414b72948c446de52fc50deff017f957ca0b8e55abccb05f3c20d534e8b1c3d370d82bdd46b18a5ec8903c9360b8e7c38b0ed47102968538c5338b812f0da650acfd31e01ccf72d791bbb7d95ee6ebedbd16e52096bb63aee770feec1563e1b67c87b61709d221bafd69fbc883b0ef08c589ef57577723472c2ce41f4625a1d732c6ecaabceec30080872ae1c30203010001a321301f301d0603551d0e041604149fc408e7dcb15d494eae3456294debedbede9c61300d06092a864886f70d01010b050003820101006049ad866892bb5c39dc5ebc91a88a59329211ccebe92f28b423e1a04876b14f1ee5a2139f67481df7dbf9ed3a2ce8ebbfcee9045ffae3cd047598e382a380d0acfd3d1f98deb845cd2ded3288110fae6e84b3cab696a6df85363bdebf9530331e927341c6fbc4ef71e0b0780f42082a33469e2dea6f4aa28018a57acfb299bfc28bed7d423dea3b6bfb69009d3aa6e11487dd8c70183b290489e88d7df93feeccfb53f331dda2978d34e3114b1e24b09fc86b3375f0006d09268f18def71bbe5b9f8daa9e927d4412480a94e47d805aa4dc473f5eeb94a227747808a311e488345afa6c2284aded5f1bc22c1c202b3ffeb99b6f603df68d0d8e3f0e0de905cc";
    }

    public static Typeface typeface;
}
