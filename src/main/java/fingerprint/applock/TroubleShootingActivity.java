/*
 * Shows a troubleshooting screen with entries for battery-optimization settings and, on supported
 * brands, vendor autostart settings, plus an optional native ad. Before a system or vendor screen
 * opens, suspendAppLock takes the Settings package out of the lock lists held by MyAppLockService
 * and WindowChangeDetectingService, and onResume calls resumeAppLock to put it back. onStop
 * schedules a one-second check that closes this screen and other open app screens unless, with the
 * screen on, the lock is suspended or the app is in front with no call ringing.
 */
package fingerprint.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import applock.master.AppUtils;
import applock.master.MyAppLockService;
import applock.master.WindowChangeDetectingService;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.Timer;
import java.util.TimerTask;

public class TroubleShootingActivity extends AppCompatActivity {
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    /**
     * Set by suspendAppLock and cleared by resumeAppLock; the onStop check reads it from a timer
     * thread so screens stay open while a launched settings screen is in front.
     */
    public boolean lockSuspended;
    /**
     * True only if a remove call of the last suspendAppLock found the Settings package, so
     * resumeAppLock re-adds it only when it was locked before.
     */
    boolean settingsWhitelisted;
    /**
     * The ad now on screen; a newly loaded ad destroys the previous one before replacing it.
     */
    UnifiedNativeAd nativeAd;

    /**
     * Requests one native ad; when it arrives, the listener inflates the ad layout, fills it and
     * replaces whatever is in the ad container.
     */
    private void loadNativeAd() {
        // Paste your ad unit ID within the quotations
        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
                nativeAd = unifiedNativeAd;

                FrameLayout frameLayout = findViewById(R.id.flAdContainer);
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.my_native_ad_cover, null);
                populateAdView(unifiedNativeAd, adView);
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setMediaAspectRatio(2)
                .build();
        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The asset views must be registered on adView first, since the getters below return those
     * registered views; setNativeAd comes last, after every asset is filled.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        // A missing body hides the view but keeps its space, while a missing icon below uses GONE
        // and frees its space.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }


        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);


    }

    /**
     * Must run before a settings activity starts, so the Settings package is already unlocked when
     * it appears. Each list is touched only when it is non-null and non-empty, and the flag ends
     * true if either list held the package.
     */
    public void suspendAppLock() {
        lockSuspended = true;
        settingsWhitelisted = false;
        if(MyAppLockService.lockedApps!=null&& !MyAppLockService.lockedApps.isEmpty()){
            settingsWhitelisted = MyAppLockService.lockedApps.remove("com.android.settings");
        }
        if(WindowChangeDetectingService.lockedApps!=null&& !WindowChangeDetectingService.lockedApps.isEmpty()){
            settingsWhitelisted |= WindowChangeDetectingService.lockedApps.remove("com.android.settings");
        }

    }

    /**
     * Re-adds the Settings package to each non-null list when the last suspend removed it from at
     * least one list.
     */
    public void resumeAppLock() {
        lockSuspended = false;
        if (MyAppLockService.lockedApps!=null&&settingsWhitelisted) {
            MyAppLockService.lockedApps.add("com.android.settings");
        }
        if (WindowChangeDetectingService.lockedApps!=null&&settingsWhitelisted) {
            WindowChangeDetectingService.lockedApps.add("com.android.settings");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble_shooting);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Ads load unless the hideAd preference is true; with no stored value they load.
        boolean isAdTime = !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hideAd", false);


         if (isAdTime) {
            loadNativeAd();

        }


        findViewById(R.id.rl_batery)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The lock is suspended just before the launch; if the battery-optimization screen
                // cannot start, it is restored at once so Settings stays locked.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    suspendAppLock();
                    startActivity(intent);
                } catch (Exception ex) {
                    resumeAppLock();
                }

            }
        });


        // Unsupported brands lose the autostart row entirely rather than showing a row that does
        // nothing.
        if (AutostartHelper.getInstance().isAutostartSupported()) {
            findViewById(R.id.rl_autostart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AutostartHelper.getInstance().openAutostartSettings(TroubleShootingActivity.this);
                }
            });
        } else {
            findViewById(R.id.rl_autostart).setVisibility(View.GONE);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each return to this screen, including coming back from a settings screen, so
        // Settings is locked again and lockSuspended is cleared.
        resumeAppLock();

    }

    @Override
    protected void onStop() {
        // The check runs one second after onStop on a Timer thread, giving a launched settings
        // screen or the launcher time to reach the foreground.
        if (telephonyManager != null) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // one task a timer: its thread ends once this task has run
                    timer.cancel();
                    // Any exception from the checks or the finishing is swallowed, which leaves
                    // the screens open.
                    try {
                        // && binds tighter than ||, so the screens stay when the screen is on and
                        // either the lock is suspended or this app is in front with no ringing
                        // call. Example: pressing Home puts the launcher in front with
                        // lockSuspended false, so all three screens finish; turning the screen off
                        // finishes them even while suspended.
                        if (!AppUtils.isCallRinging(telephonyManager) && AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()) || lockSuspended) {

                            if (AppUtils.isScreenOn(powerManager)) {
                                return;
                            }


                        }

                        // The other tracked app screens are finished along with this one.
                        Activity settingActivity = ApplockSettingActivity.instance;

                        if (settingActivity != null) {
                            settingActivity.finish();
                        }
                        if (MainActivity.instance != null) {
                            MainActivity.instance.finish();
                        }




                        finish();
                    } catch (Exception ex) {

                    }
                }

            }, 1000);
        }

        super.onStop();
    }



}
