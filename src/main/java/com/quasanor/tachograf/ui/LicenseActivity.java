package com.quasanor.tachograf.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.quasanor.tachograf.R;
import com.quasanor.tachograf.billing.util.InAppBilling;
import com.quasanor.tachograf.fragment.LicenseTimer;
import com.quasanor.tachograf.util.ConstUtils;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.StringUtils;

import java.util.Date;

/**
 * Opened by DriverActivity when the trial warns or ends. Shows the trial's dates and state and
 * sells the licence as an in-app item; only a paid purchase stores the licence.
 */
public class LicenseActivity extends BaseActivity {

    private TextView stateText;
    private TextView resultText;
    private Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        // Start time is in seconds; the end is an offset from it.
        long start = PersistantStorage.getStartTime();
        TextView trialText = findViewById(R.id.textview_license_trial);
        // For example, an end offset of 2,592,000 s shows the start plus 30 days.
        trialText.setText(getString(R.string.license_trial, date(start), date(start + PersistantStorage.getEndTime())));

        stateText = findViewById(R.id.textview_license_state);
        resultText = findViewById(R.id.textview_license_result);
        buyButton = findViewById(R.id.button_license_buy);
        // Only a successful result stores the licence; a failure shows its message and leaves the
        // licence unset.
        buyButton.setOnClickListener(v -> new InAppBilling().purchase(ConstUtils.GOOGLE_INAPP_GET_LICENSE, result -> {
            if (result.isSuccess()) {
                PersistantStorage.setLicense();
                resultText.setText(null);
            } else {
                resultText.setText(getString(R.string.license_not_bought, result.getMessage()));
            }
            // Rereads the stored licence after either outcome, which disables the button once
            // bought.
            showState();
        }));
        showState();
    }

    private void showState() {
        boolean isLicense = PersistantStorage.isLicense();
        // A bought licence disables the button, so it cannot be bought twice.
        buyButton.setEnabled(!isLicense);
        if (isLicense) {
            stateText.setText(R.string.license_state_bought);
            return;
        }
        stateText.setText(R.string.license_state_trial);
        // The same rule as DriverActivity's check decides between running, ending and ended.
        new LicenseTimer(new LicenseTimer.OnTimerListener() {
            @Override
            public void onWarning() {
                stateText.setText(R.string.license_state_warning);
            }

            @Override
            public void onEnd() {
                stateText.setText(R.string.license_state_ended);
            }
        }).checkLicense();
    }

    private String date(long seconds) {
        // Seconds times 1000 in long arithmetic, e.g. 86,400 s gives 86,400,000 ms.
        return StringUtils.dateToString(this, new Date(seconds * 1000));
    }
}
