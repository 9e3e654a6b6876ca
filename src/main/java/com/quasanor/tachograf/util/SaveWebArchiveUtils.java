package com.quasanor.tachograf.util;

import android.content.Context;
import android.webkit.WebView;

import com.quasanor.tachograf.managers.CountryWebViewClient;

public class SaveWebArchiveUtils {

    private static final String ROAD_INFORMATION_URL = "https://trafficban.etransport.pl/plugins/box.html?href=trafficban.com&language=en";

    // loads the road information page; without a network the loading is marked complete at once
    public static void saveWebArchive(Context context) {
        // With no network, loading is marked complete at once so the waiting listener is not left
        // until the timeout.
        if (ConnectivityUtils.isConnectedToNetwork(context)){
            WebView countryWebView = new WebView(context);
            countryWebView.setWebViewClient(new CountryWebViewClient());
            // The WebView is only referenced here; CountryWebViewClient reports when it has
            // finished.
            countryWebView.loadUrl(ROAD_INFORMATION_URL);
        }else {
            RoadInformationState.getInstance().loadingComplete();
        }
    }
}
