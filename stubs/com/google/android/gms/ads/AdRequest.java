// Stand-in for the ad service's AdRequest (no ad network is reached): build() makes an empty request.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
