// Stand-in for the ad service's request: the ad library is not served here and ads are not rebuilt.
// It carries nothing; Builder().build() makes one for AdView.loadAd.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
