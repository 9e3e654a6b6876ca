/*
 * When any page in the attached WebView finishes loading, it writes that page as a web archive in
 * the app's files directory, records the save time and tells the shared RoadInformationState that
 * loading is complete.
 */
package com.quasanor.tachograf.managers;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.RoadInformationState;

import java.io.File;

/**
 * Saves the loaded road information page as the archive that ClosedRoadsActivity shows.
 */
public class CountryWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.saveWebArchive(view.getContext().getFilesDir() + File.separator + "ClosedRoadsArchive.mht");
        // The time is stored as a decimal string of epoch milliseconds.
        PersistantStorage.addProperty("lastUpdatedTime", String.valueOf(System.currentTimeMillis()));
        RoadInformationState.getInstance().loadingComplete();
    }
}
