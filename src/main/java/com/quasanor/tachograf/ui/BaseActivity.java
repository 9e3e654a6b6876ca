package com.quasanor.tachograf.ui;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.quasanor.tachograf.util.ContextWrapper;
import com.quasanor.tachograf.util.PersistantStorage;

/**
 * Shows its screen in the language stored in the settings.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap happens before super.attachBaseContext, so every resource lookup of the
        // activity uses the stored language.
        super.attachBaseContext(ContextWrapper.wrap(newBase, PersistantStorage.getLanguage()));
    }
}
