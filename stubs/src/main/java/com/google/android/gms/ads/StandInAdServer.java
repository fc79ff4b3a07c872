// Stand-in only, no class of the Google Mobile Ads SDK: where the stand-in's ads come from and how they show. The
// loads of InterstitialAd, RewardedInterstitialAd and AppOpenAd hand their callback a blank ad on
// the main thread while the device has a connected network; without one the load fails as the
// SDK's does, with ERROR_CODE_NETWORK_ERROR (2).
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class StandInAdServer {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private StandInAdServer() {
    }

    public static <AdT> void serve(Context context, AdLoadCallback<AdT> callback, AdT ad) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) callback.onAdLoaded(ad);
            else callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NETWORK_ERROR, "Network Error."));
        });
    }

    /** What a full-screen ad's show() reports, on the main thread: shown, then whileShown, then dismissed at once. */
    public static void present(FullScreenContentCallback callback, Runnable whileShown) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
            if (whileShown != null) whileShown.run();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
