// Stand-in for the ad service's UnifiedNativeAd: an ad with no assets (headline, body, icon and media
// are all empty); destroy() releases it.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public void destroy() {
    }

    public String getBody() {
        return null;
    }

    public String getHeadline() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public MediaView.MediaContent getMediaContent() {
        return null;
    }
}
