/*
 * Shows the closed-roads web archive saved in the app's files directory once RoadInformationState
 * reports a load result. A true result loads the archive into the WebView, shows the last-update
 * time and hides the progress bar. A false result relaunches this activity and finishes the
 * current one. After loading, a pre-draw listener holds off drawing until the WebView has a
 * settled measured height, then fixes the view's height to that value plus a scaled padding.
 * onDestroy detaches both the pre-draw listener and the load listener.
 */
package com.quasanor.tachograf;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasanor.tachograf.util.LoadWebListener;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.RoadInformationState;
import com.quasanor.tachograf.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

public class ClosedRoadsActivity extends AppCompatActivity {
    public static final String APPLICATION_WEB_ARCHIVE_XML_MIME_TYPE = "application/x-webarchive-xml";
    public static final float BASIC_SCREEN_WIDTH = 1400;
    private static final String FILE_PATH_PREFIX = "file:///";
    private static final String EMPTY_BLANK_URL = "about:blank";
    public static final String ENCODING_UTF_8 = "UTF-8";
    private static final int DEFAULT_SCALE_IN_PERCENT = 600;
    private static final int DEFAULT_ADDITIONAL_BOTTOM_PADDING = 75;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    private WebView closedRoadsView;
    int counter = 0;
    int additionalPadding = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closed_roads);

        // These flags let the activity show over the lock screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setupBackButton();

        RoadInformationState.getInstance().setLoadListener(getBaseContext(), new LoadWebListener() {
            @Override
            public void loaded(boolean isLoaded) {
                if (isLoaded) {
                    refreshWebView();
                } else {
                    // A failed load starts a fresh instance of this activity and finishes this
                    // one, so the new instance's onCreate registers the load listener again.
                    restartActivity();
                }
            }
        });
    }

    private void restartActivity() {
        Intent intent = new Intent(getBaseContext(), ClosedRoadsActivity.class);
        startActivity(intent);
        finish();
    }

    private void refreshWebView() {
        setupWebView(FILE_PATH_PREFIX + getBaseContext().getFilesDir() + File.separator + "ClosedRoadsArchive.mht");
        setupLastUpdateTime();

        disableProgressBar();
    }

    private void disableProgressBar() {
        ProgressBar progressBar = findViewById(R.id.load_data_progress);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is set to null once it has fired, so only one that is still pending is
        // removed.
        if (preDrawListener != null) {
            closedRoadsView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }

        RoadInformationState.getInstance().removeLoadListener();
    }

    private void setupWebView(String url) {
        // Scale is taken against a 1400 px reference width. A 1080 px wide screen gives about
        // 0.771, so the initial zoom is (int)(600 × 0.771) = 462 percent and the bottom padding is
        // (int)(75 × 0.771) = 57 px.
        float scale = getResources().getDisplayMetrics().widthPixels / BASIC_SCREEN_WIDTH;

        closedRoadsView = findViewById(R.id.closed_roads_web_view);
        closedRoadsView.setInitialScale((int) (DEFAULT_SCALE_IN_PERCENT * scale));
        additionalPadding = (int) (DEFAULT_ADDITIONAL_BOTTOM_PADDING * scale);

        //This part of code get's real view's height when content is loaded and page is rendered
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                final int height = closedRoadsView.getMeasuredHeight();
                // A zero height means layout has not happened yet, and those passes are not
                // counted.
                if (height != 0) {
                    // counter is a field that is never reset, so this fires on the 22nd pass with
                    // a non-zero height; counter only climbs from 0 to 21 before then. A later
                    // setupWebView call in the same instance fires on its first such pass.
                    if (counter > 20) {
                        closedRoadsView.getViewTreeObserver().removeOnPreDrawListener(this);
                        renderWebView(height + additionalPadding);
                        preDrawListener = null;
                    }
                    counter++;
                }
                // Returning false cancels this draw pass, so the WebView is not drawn until the
                // listener has removed itself.
                return false;

            }
        };
        closedRoadsView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        // Below KitKat the archive text is loaded as web-archive data with a null base URL. From
        // KitKat on, the file URL is loaded directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String data = readFromFile(getBaseContext().getFilesDir() + File.separator + "ClosedRoadsArchive.mht");
            closedRoadsView.loadDataWithBaseURL(null, data, APPLICATION_WEB_ARCHIVE_XML_MIME_TYPE, ENCODING_UTF_8, null);
        } else {
            closedRoadsView.loadUrl(url);
        }

        closedRoadsView.setVerticalScrollBarEnabled(true);
    }

    private void renderWebView(int realHeight) {
        ViewGroup.LayoutParams layoutParams = closedRoadsView.getLayoutParams();
        layoutParams.height = realHeight;
        closedRoadsView.setLayoutParams(layoutParams);

        // This is called again after the resize. When no update time is stored, it blanks the page
        // that was just measured.
        setupLastUpdateTime();
    }

    private void setupBackButton() {
        ImageView backImageView = findViewById(R.id.back_arrow_image_view);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupLastUpdateTime() {
        TextView lastUpdatedTextView = findViewById(R.id.last_update_text_view);
        lastUpdatedTextView.setVisibility(View.VISIBLE);
        // The stored value is a time in epoch milliseconds kept as a string. A non-numeric value
        // makes Long.valueOf throw NumberFormatException.
        String lastUpdateTime = PersistantStorage.getProperty("lastUpdatedTime");

        if (lastUpdateTime != null) {
            long time = Long.valueOf(lastUpdateTime);
            lastUpdatedTextView.setText(StringUtils.dateToString(getBaseContext(), new Date(time)));
        } else {
            lastUpdatedTextView.setText(R.string.no_roads_information_title);
            // With no update time the archive is replaced by an empty page, so only the
            // no-information title is shown.
            closedRoadsView.loadUrl(EMPTY_BLANK_URL);
        }
    }

    private String readFromFile(String fileName) {
        StringBuilder fileContent = new StringBuilder("");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fileName));
            // The file is read in 10-character chunks, and only the n characters actually read are
            // appended, so a short final read adds no padding.
            char[] buf = new char[10];
            int n = 0;
            while ((n = reader.read(buf)) != -1) {
                String str = new String(buf, 0, n);
                fileContent.append(str);
                buf = new char[10];
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileContent.toString();
    }
}
