package com.quasanor.tachograf.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quasanor.tachograf.DriverActivity;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.util.ConstUtils;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.ScreenshotUtils;
import com.quasanor.tachograf.util.SoundManager;

/**
 * Opened from the calendar panel. Each control shows the stored value and writes it back through
 * PersistantStorage in the text form its readers parse; DriverActivity and the timers apply the
 * values when they resume.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Matches the sound picker's result in onActivityResult.
     */
    private static final int REQUEST_SOUND = 1;
    /**
     * SoundManager keeps the path of the picked alarm sound under this key; none means the
     * built-in beeps.
     */
    private static final String USER_SOUND = "userSound";

    private EditText warningTimeEdit;
    private TextView soundText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        warningTimeEdit = findViewById(R.id.edittext_settings_warning_time);
        // Shows the stored minutes as text, or an empty field when none are stored.
        warningTimeEdit.setText(PersistantStorage.getProperty(ConstUtils.PREFERENCE_WARNING_EXPIRE_TIME));

        // An unset key shows as unchecked; each change is stored at once as "true" or "false".
        bindCheckBox(R.id.checkbox_settings_infinite_alarm, ConstUtils.PREFERENCE_INFINITE_ALARM);
        bindCheckBox(R.id.checkbox_settings_screenshot, ConstUtils.PREFERENCE_SCREENSHOT_ENABLED);
        bindCheckBox(R.id.checkbox_settings_drive_timer, ConstUtils.PREFERENCE_DRIVE_TIMER_ENABLED);

        soundText = findViewById(R.id.textview_settings_sound);
        showSound();
        findViewById(R.id.button_settings_sound_pick).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_SOUND));
        findViewById(R.id.button_settings_sound_default).setOnClickListener(v -> {
            SoundManager.getInstance().changeFrequencySound(null);
            // Rereads the stored path so the label shows which sound is in use.
            showSound();
        });

        findViewById(R.id.button_settings_screenshots).setOnClickListener(v -> {
            Intent intent = ScreenshotUtils.getIntentForDirectory();
            // When no intent is given, a toast is shown instead of starting anything.
            if (intent != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.settings_no_screenshots, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.button_settings_reset).setOnClickListener(v -> resetDriveTimes());
        // DriverActivity gets the intent through onNewIntent and exits in onResume.
        findViewById(R.id.button_settings_exit).setOnClickListener(v -> startActivity(new Intent(this, DriverActivity.class)
                .putExtra(ConstUtils.EXTRA_EXIT, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timers parse the minutes with Long.valueOf: only digits are stored, and an empty
        // field keeps the stored value.
        String minutes = warningTimeEdit.getText().toString();
        // TextUtils.isDigitsOnly is true for "", hence the isEmpty test. "15" is stored; "1.5" and
        // "-5" are not.
        if (!minutes.isEmpty() && TextUtils.isDigitsOnly(minutes)) {
            PersistantStorage.addProperty(ConstUtils.PREFERENCE_WARNING_EXPIRE_TIME, minutes);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling or returning no Uri leaves the sound as it was.
        if (requestCode == REQUEST_SOUND && resultCode == RESULT_OK && data != null && data.getData() != null) {
            SoundManager.getInstance().copyFile(data.getData());
            showSound();
        }
    }

    private void bindCheckBox(int id, String key) {
        CompoundButton checkBox = findViewById(id);
        checkBox.setChecked(Boolean.valueOf(PersistantStorage.getProperty(key)));
        // The listener is attached after setChecked, so showing the stored state does not write it
        // back.
        checkBox.setOnCheckedChangeListener((button, isChecked) -> PersistantStorage.addProperty(key, Boolean.toString(isChecked)));
    }

    private void showSound() {
        soundText.setText(TextUtils.isEmpty(PersistantStorage.getProperty(USER_SOUND))
                ? R.string.settings_sound_default : R.string.settings_sound_custom);
    }

    /**
     * One more pending reset for the week timers, and the drive and week panels flagged to reset
     * when DriverActivity resumes.
     */
    private void resetDriveTimes() {
        String resets = PersistantStorage.getProperty(ConstUtils.PREFERENCE_DRIVE_TIMER_RESET);
        // A missing count is taken as 0, e.g. stored "2" becomes "3".
        PersistantStorage.addProperty(ConstUtils.PREFERENCE_DRIVE_TIMER_RESET, Integer.toString((resets == null ? 0 : Integer.valueOf(resets)) + 1));
        PersistantStorage.addProperty(ConstUtils.PREFERENCE_DRIVE_TIMER_NEED_RESET, Boolean.toString(true));
        PersistantStorage.addProperty(ConstUtils.PREFERENCE_WEEKS_DRIVE_TIMER_NEED_RESET, Boolean.toString(true));
        Toast.makeText(this, R.string.settings_reset_done, Toast.LENGTH_SHORT).show();
    }
}
