// Stand-in for the ad SDK, which is not served here: it shows no ads. The native slot stays
// empty, an interstitial completes at once, a load fails, and moreAppsUrl is empty unless set.
package com.pesonal.adsdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public class AdManager {

    private static AdManager instance;

    public String moreAppsUrl = "";

    public static AdManager getInstance(Context context) {
        if (instance == null) instance = new AdManager();
        return instance;
    }

    public void showNativeAd(Activity activity, ViewGroup container) {
    }

    public void showNativeAd(Activity activity, ViewGroup container, NativeAdListener listener) {
        listener.onAdFailed();
    }

    public void showInterstitialAd(Activity activity, AdCallback callback) {
        callback.onComplete();
    }

    public void loadAds(Activity activity, LoadCallback callback) {
        callback.onFailed();
    }

    public interface NativeAdListener {
        void onAdLoaded();

        void onAdFailed();
    }

    public interface AdCallback {
        void onComplete();
    }

    public interface LoadCallback {
        void onLoaded();

        void onFailed();
    }
}
