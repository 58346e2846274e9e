// Stand-in for the ad service's NativeAdOptions: d(ratio) keeps the media aspect ratio, a() builds.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public final int mediaAspectRatio;

    NativeAdOptions(int mediaAspectRatio) {
        this.mediaAspectRatio = mediaAspectRatio;
    }

    public static class Builder {
        private int mediaAspectRatio;

        public Builder d(int mediaAspectRatio) {
            this.mediaAspectRatio = mediaAspectRatio;
            return this;
        }

        public NativeAdOptions a() {
            return new NativeAdOptions(mediaAspectRatio);
        }
    }
}
