// Stand-in for the ad service's UnifiedNativeAd: an ad with no assets (e() headline, c() body, f() icon,
// h() media are all empty); a() releases it.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract static class Image {
        public abstract Drawable a();
    }

    public void a() {
    }

    public String c() {
        return null;
    }

    public String e() {
        return null;
    }

    public Image f() {
        return null;
    }

    public MediaView.MediaContent h() {
        return null;
    }
}
