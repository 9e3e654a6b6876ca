/*
 * Runs the main driving screen: a start and an end country button, country detection from location
 * fixes, and the hosted timer fragments. Almost every state change goes through a setter that
 * updates a field and also stores it as a string in PersistantStorage. initProperties reads those
 * values back, so a recreated activity resumes where it stopped. Location fixes from the fused
 * provider or from a broadcast go through onLocationChanged, which reverse-geocodes them to a
 * country code and refreshes the buttons through updateUI. Holding the start or end button for one
 * second records that crossing, and the end hold also schedules a full reset. onResume checks the
 * license, starts the notification service and location updates, and adds or removes the drive and
 * week timer fragments, while onPause stops the updates.
 */
package com.quasanor.tachograf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.quasanor.tachograf.adapters.CountryAdapter;
import com.quasanor.tachograf.fragment.DriveTimeFragment;
import com.quasanor.tachograf.fragment.LicenseTimer;
import com.quasanor.tachograf.fragment.WTFragment;
import com.quasanor.tachograf.fragment.WTSecondModeFragment;
import com.quasanor.tachograf.fragment.WeekTimersFragment;
import com.quasanor.tachograf.license.DeviceUtil;
import com.quasanor.tachograf.license.FirebaseRepository;
import com.quasanor.tachograf.license.OnRequestListener;
import com.quasanor.tachograf.service.NotificationService;
import com.quasanor.tachograf.ui.BaseActivity;
import com.quasanor.tachograf.ui.LicenseActivity;
import com.quasanor.tachograf.ui.SettingsActivity;
import com.quasanor.tachograf.util.ExitActivity;
import com.quasanor.tachograf.util.IDriveActivityListener;
import com.quasanor.tachograf.util.InternetUtils;
import com.quasanor.tachograf.util.PermissionManager;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.ProcessUtils;
import com.quasanor.tachograf.util.SaveImageTask;
import com.quasanor.tachograf.util.SoundManager;
import com.quasanor.tachograf.util.StringUtils;
import com.quasanor.tachograf.util.ViewUtils;
import com.quasanor.tachograf.util.geocode.GeocodeUtils;
import com.quasanor.tachograf.util.geocode.InitGeocodeUtilsTask;
import com.quasanor.tachograf.util.geocode.TaskFinishedCallback;
import com.quasanor.tachograf.util.location.LocationChangesReceiverCallback;
import com.quasanor.tachograf.util.view.CustomFontTextView;

import java.util.Date;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * The PermissionsDispatcher annotation lets enableGPSUpdates and saveImage be reached only through
 * DriverActivityPermissionsDispatcher, which requests the permission first and calls the method
 * once it is granted.
 */
@RuntimePermissions
public class DriverActivity extends BaseActivity implements LocationChangesReceiverCallback, TaskFinishedCallback<Boolean>, IDriveActivityListener {
	
	/**
	 * Storage keys for the automatically detected country, kept apart from the start and end codes
	 * so that detection never overwrites a recorded crossing.
	 */
	private static final String CURRENT_COUNTRY_CODE = "CURRENT_COUNTRY_CODE";
	private static final String CURRENT_COUNTRY_NAME = "CURRENT_COUNTRY_NAME";

	/**
	 * Storage keys for the formatted start and end timestamps shown under the buttons. A null
	 * value means the button has not been held since the last reset.
	 */
	private static final String PREFS_START_DATE = "PREFS_START_DATE";
	private static final String PREFS_END_DATE = "PREFS_END_DATE";
	/**
	 * Public keys for the flags that mark a country picked by hand in the double-tap dialog rather
	 * than taken from location.
	 */
	public static final String IS_START_COUNTRY_MANUAL_UPDATE = "isStartCountryManualUpdate";
	public static final String IS_END_COUNTRY_MANUAL_UPDATE = "isEndCountryManualUpdate";
	/**
	 * An interval of 0 asks the fused provider for fixes as fast as it can deliver them. The
	 * high-accuracy priority is set alongside it in onCreate.
	 */
	private static final int LOCATION_INTERVAL = 0;
	private static final float LOCATION_DISTANCE = 100;
	/**
	 * Time of the most recent ACTION_DOWN on either country button. Both touch listeners write it.
	 */
	private long  startTime;
	/**
	 * Static, so it is shared across instances. checkLicense's onWarning uses it to open the
	 * license screen at most once until runnableLicense clears it three hours later.
	 */
	public static boolean isUserNotified;

    private AnimationDrawable disableSoundButtonAnimation;
    private ImageView disableSoundImageView;
	private LinearLayout startCountryLayout;
	private LinearLayout startCountryView;
	private CustomFontTextView startCountryText;
	private CustomFontTextView startCountryDate;
	private ConstraintLayout startCountryCodeView;
	private CustomFontTextView startCountryCodeText;
	private CustomFontTextView startCountryName;
	private CustomFontTextView startCountryCoordsView;
    private View startButtonManualIndicator;
    private View endButtonManualIndicator;
	private LinearLayout endCountryLayout;
	private LinearLayout endCountryView;
	private CustomFontTextView endCountryText;
	private CustomFontTextView endCountryDate;
	private ConstraintLayout endCountryCodeView;
	private CustomFontTextView endCountryCodeText;
	private CustomFontTextView endCountryName;
	private CustomFontTextView endCountryCoordsView;
	private LinearLayout coordsLayout;
    private LinearLayout toggleIWBLayout;
	private LinearLayout iwbLayout;
    private PercentRelativeLayout linearLayoutFragments;
    private ImageView imageViewLayoutToggleLeft;
    private ImageView imageViewLayoutToggleRight;
    private LinearLayout linearLayout;

	/**
	 * The start and end flags drive the selected look of the buttons in updateUI. The end flag is
	 * only set together with the start flag, by endCountryRunnable.
	 */
	private boolean isStartCountry;
	private boolean isEndCountry;
    /**
     * While a manual flag is true, the start hold keeps the hand-picked start code instead of the
     * current one, and updateUI shows the hand-picked code. Only resetTimerRunnable clears the
     * flags.
     */
    private boolean isStartCountryManualUpdate = false;
    private boolean isEndCountryManualUpdate = false;
    private String currentCountryCode;
	private String currentCountryName;
	private String startDate;
	private String endDate;
	/**
	 * Epoch milliseconds at which a pending reset is due. onCreate compares it with the clock to
	 * finish a reset that was scheduled before the activity was destroyed.
	 */
	private long resetTime;
	/**
	 * Milliseconds between the end hold and the automatic reset of both buttons. It is set once in
	 * onCreate.
	 */
	private long resetDelay;
	private String startCountryCode;
	private String endCountryCode;

	private SoundManager soundmanager;
    /**
     * Locations captured at the start and end holds. saveImage prints them on the screenshot only
     * when both are non-null.
     */
    private Location startCountryLocation;
    private Location endCountryLocation;

	/**
	 * Most recent fix from onLocationChanged. The start and end holds copy it, and onTaskFinished
	 * geocodes it once the geocoder is ready.
	 */
	private Location lastKnownLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;

    private float down;
    private float left;
    private float right;
    private float up;

    private static final String PREFERENCE_DRIVE_TIMER_ENABLED = "PREFERENCE_DRIVE_TIMER_ENABLED";
    private static final String PREFERENCE_IS_START_COUNTRY = "PREFERENCE_IS_START_COUNTRY";
    private static final String PREFERENCE_IS_END_COUNTRY = "PREFERENCE_IS_END_COUNTRY";
    private static final String PREFERENCE_IS_GPS_MODE = "PREFERENCE_IS_GPS_MODE";
    private static final String PREFERENCE_RESET_TIME = "PREFERENCE_RESET_TIME";
    private static final String PREFERENCE_LAST_KNOWN_LOCATION = "PREFERENCE_LAST_KNOWN_LOCATION";
    private static final String PREFERENCE_START_LOCATION = "PREFERENCE_START_LOCATION";
    private static final String PREFERENCE_END_LOCATION = "PREFERENCE_END_LOCATION";
    private static final String PREFERENCE_START_COUNTRY_CODE = "PREFERENCE_START_COUNTRY_CODE";
    private static final String PREFERENCE_END_COUNTRY_CODE = "PREFERENCE_END_COUNTRY_CODE";

    private static final String REFERENCE_DRIVE_TIMER_NEED_RESET = "REFERENCE_DRIVE_TIMER_NEED_RESET";
    private static final String PREFERENCE_SCREENSHOT_ENABLED = "PREFERENCE_SCREENSHOT_ENABLED";

    /**
     * A driveMode equal to DEFAULT_MODE selects WTFragment in countryStarted and shows the week
     * timers. Any other value selects WTSecondModeFragment and hides the week timers.
     */
    private static final String DRIVE_MODE = "DRIVE_MODE";
    private static final int DEFAULT_MODE = 0;
    private int driveMode = DEFAULT_MODE;

    /**
     * Persists "true" under the drive-timer key. isDriveTimeEnabled reads this back, and onResume
     * uses it to decide whether the drive time fragment is shown.
     */
    public void setDriveTimerEnabled(){
		PersistantStorage.addProperty(PREFERENCE_DRIVE_TIMER_ENABLED, Boolean.toString(true));
	}

	/**
	 * This setter and the one below record the automatically detected country. Unlike the start
	 * and end codes, they change on every detected border change.
	 */
	public void setCurrentCountryCode(String currentCountryCode) {
		this.currentCountryCode = currentCountryCode;
		PersistantStorage.addProperty(CURRENT_COUNTRY_CODE, currentCountryCode);
	}

	public void setCurrentCountryName(String currentCountryName) {
		this.currentCountryName = currentCountryName;
		PersistantStorage.addProperty(CURRENT_COUNTRY_NAME, currentCountryName);
	}

	public boolean isStartCountry() {
		return isStartCountry;
	}

	public void setStartCountry(boolean startCountry) {
		isStartCountry = startCountry;
		PersistantStorage.addProperty(PREFERENCE_IS_START_COUNTRY, Boolean.toString(startCountry));
	}

	public boolean isEndCountry() {
		return isEndCountry;
	}

	public void setEndCountry(boolean endCountry) {
		isEndCountry = endCountry;
		PersistantStorage.addProperty(PREFERENCE_IS_END_COUNTRY, Boolean.toString(endCountry));
	}

	/**
	 * A null location only clears the field; the stored coordinates are left as they were.
	 * Non-null locations are stored as "lat lon" text, which initProperties turns back into a
	 * Location through StringUtils.getLocationFromString.
	 */
	public void setStartCountryLocation(Location startCountryLocation) {
		this.startCountryLocation = startCountryLocation;
		if (startCountryLocation != null) {
		    PersistantStorage.addProperty(PREFERENCE_START_LOCATION , startCountryLocation.getLatitude() + " " + startCountryLocation.getLongitude());
		}
	}

	/**
	 * Same rule as the start location: only a non-null value replaces the stored "lat lon" pair.
	 */
	public void setEndCountryLocation(Location endCountryLocation) {
		this.endCountryLocation = endCountryLocation;
        if (endCountryLocation != null) {
            PersistantStorage.addProperty(PREFERENCE_END_LOCATION , endCountryLocation.getLatitude() + " " + endCountryLocation.getLongitude());
        }
	}

	public void setStartCountryCode(String startCountryCode) {
		this.startCountryCode = startCountryCode;
		PersistantStorage.addProperty(PREFERENCE_START_COUNTRY_CODE, startCountryCode);
	}

	public void setEndCountryCode(String endCountryCode) {
		this.endCountryCode = endCountryCode;
		PersistantStorage.addProperty(PREFERENCE_END_COUNTRY_CODE, endCountryCode);
	}

	/**
	 * Called for every fix, including those that arrive before the geocoder is ready, so a later
	 * onTaskFinished always has a location to resolve.
	 */
	public void setLastKnownLocation(Location location) {
		this.lastKnownLocation = location;
        if (location != null) {
            PersistantStorage.addProperty(PREFERENCE_LAST_KNOWN_LOCATION, location.getLatitude() + " " + location.getLongitude());
        }
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
		PersistantStorage.addProperty(PREFS_START_DATE, startDate);
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
		PersistantStorage.addProperty(PREFS_END_DATE, endDate);
	}

	public void setStartCountryManualUpdate(boolean startCountryManualUpdate) {
		isStartCountryManualUpdate = startCountryManualUpdate;
		PersistantStorage.addProperty(IS_START_COUNTRY_MANUAL_UPDATE, String.valueOf(startCountryManualUpdate));
	}

	public void setEndCountryManualUpdate(boolean endCountryManualUpdate) {
		isEndCountryManualUpdate = endCountryManualUpdate;
		PersistantStorage.addProperty(IS_END_COUNTRY_MANUAL_UPDATE, String.valueOf(endCountryManualUpdate));
	}

	/**
	 * Stored as decimal text so that initProperties can parse it back with Long.valueOf after a
	 * restart.
	 */
	public void setResetTime(long resetTime) {
		this.resetTime = resetTime;
		PersistantStorage.addProperty(PREFERENCE_RESET_TIME, Long.toString(resetTime));
	}

	public void setIsGpsMode(boolean isGpsMode) {
		this.isGpsMode = isGpsMode;
		PersistantStorage.addProperty(PREFERENCE_IS_GPS_MODE, Boolean.toString(isGpsMode));
	}

    /**
     * Adjusts the static count up or down by one and persists it right away. initProperties
     * restores the count, with 0 when nothing is stored.
     */
    public static void setActiveTimersCount(boolean increment) {
		if (increment) {
			activeTimersCount++;
		} else {
			activeTimersCount--;
		}
        PersistantStorage.addProperty("ACTIVE_COUNT", Integer.toString(activeTimersCount));
    }

    public void setDriveMode(int driveMode) {
        this.driveMode = driveMode;
        PersistantStorage.addProperty(DRIVE_MODE, Integer.toString(driveMode));
    }

    /**
     * This must run after the views are looked up in onCreate, because it shows the manual
     * indicators directly. Missing boolean keys come back null, and Boolean.valueOf(null) gives
     * false. Missing numeric keys default to 0, and missing locations stay null.
     */
    public void initProperties() {
		isStartCountry = Boolean.valueOf(PersistantStorage.getProperty(PREFERENCE_IS_START_COUNTRY));
		isEndCountry = Boolean.valueOf(PersistantStorage.getProperty(PREFERENCE_IS_END_COUNTRY));
		isGpsMode = Boolean.valueOf(PersistantStorage.getProperty(PREFERENCE_IS_GPS_MODE));
		currentCountryCode = PersistantStorage.getProperty(CURRENT_COUNTRY_CODE);
		currentCountryName = PersistantStorage.getProperty(CURRENT_COUNTRY_NAME);
		startDate = PersistantStorage.getProperty(PREFS_START_DATE);
		endDate = PersistantStorage.getProperty(PREFS_END_DATE);

		String resetTimeString = PersistantStorage.getProperty(PREFERENCE_RESET_TIME);
		resetTime = resetTimeString == null ? 0 : Long.valueOf(resetTimeString);

		String activeTimersCountString = PersistantStorage.getProperty("ACTIVE_COUNT");
		activeTimersCount = activeTimersCountString == null ? 0 : Integer.valueOf(activeTimersCountString);

        String startCountryLocation = PersistantStorage.getProperty(PREFERENCE_START_LOCATION);
        this.startCountryLocation = startCountryLocation == null ? null : StringUtils.getLocationFromString(startCountryLocation);

        String endCountryLocation = PersistantStorage.getProperty(PREFERENCE_END_LOCATION);
        this.endCountryLocation = endCountryLocation == null ? null : StringUtils.getLocationFromString(endCountryLocation);

        startCountryCode = PersistantStorage.getProperty(PREFERENCE_START_COUNTRY_CODE);
        endCountryCode = PersistantStorage.getProperty(PREFERENCE_END_COUNTRY_CODE);

        String lastKnownLocation = PersistantStorage.getProperty(PREFERENCE_LAST_KNOWN_LOCATION);
        this.lastKnownLocation = lastKnownLocation != null ? StringUtils.getLocationFromString(lastKnownLocation) : null;

        String isStartCountryManualUpdate = PersistantStorage.getProperty(IS_START_COUNTRY_MANUAL_UPDATE);
        this.isStartCountryManualUpdate = isStartCountryManualUpdate == null ? false : Boolean.valueOf(isStartCountryManualUpdate);

        String isEndCountryManualUpdate = PersistantStorage.getProperty(IS_END_COUNTRY_MANUAL_UPDATE);
        this.isEndCountryManualUpdate = isEndCountryManualUpdate == null ? false : Boolean.valueOf(isEndCountryManualUpdate);

        // Only makes the indicators visible here. Hiding them is left to resetTimerRunnable.
        if (this.isStartCountryManualUpdate) {
            startButtonManualIndicator.setVisibility(View.VISIBLE);
        }

        if (this.isEndCountryManualUpdate) {
            endButtonManualIndicator.setVisibility(View.VISIBLE);
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Incremented here and decremented in onDestroy, so the shared counter tracks how many of
		// these activities are alive.
		App.activitiesLaunched++;

		PermissionManager permissionManager = new PermissionManager();
		permissionManager.settingPermission(getApplicationContext());

        // Persists the mode the activity starts in. The field still holds its initial DEFAULT_MODE
        // at this point.
        setDriveMode(driveMode);

        // Each creation resets the one-time license warning flag.
        isUserNotified = false;

        setDriveTimerEnabled();

        setContentView(R.layout.activity_driver);

		// Loading the reverse geocoder runs in the background. When it finishes, onTaskFinished
		// resolves the country of the last known location. Until then, onLocationChanged only
		// stores fixes.
		if (GeocodeUtils.getReverseGeoCode() == null) {
			InitGeocodeUtilsTask task = new InitGeocodeUtilsTask(this, this);
			task.execute();
		}

		// The reset delay is 4000 ms in a non-debug build with driveMode other than 1, and 3000 ms
		// otherwise. For example, a release build in mode 0 waits 4000 ms between the end hold and
		// clearing the buttons.
		resetDelay = ((!App.isDebug() && driveMode != 1) ? 4000 : 3000);

		startCountryLayout = findViewById(R.id.layout_country_buttons_start);
		startCountryView = findViewById(R.id.layout_country_buttons_start_view);
		startCountryText = findViewById(R.id.textview_country_buttons_start_text);
		startCountryDate = findViewById(R.id.texxtview_country_buttons_start_date);
		startCountryCodeView = findViewById(R.id.layout_country_buttons_start_code_view);
		startCountryCodeText = findViewById(R.id.textview_country_buttons_start_code);
		startCountryName = findViewById(R.id.textview_country_buttons_start_name);
		startCountryCoordsView = findViewById(R.id.texview_activity_driver_coords_start);
        startButtonManualIndicator = findViewById(R.id.start_button_manual_indicator_view);
        endButtonManualIndicator = findViewById(R.id.end_button_manual_indicator_view);

		endCountryLayout = findViewById(R.id.layout_country_buttons_end);
		endCountryView = findViewById(R.id.layout_country_buttons_end_view);
		endCountryText = findViewById(R.id.textview_country_buttons_end_text);
		endCountryDate = findViewById(R.id.texxtview_country_buttons_end_date);
		endCountryCodeView = findViewById(R.id.layout_country_buttons_end_code_view);
		endCountryCodeText = findViewById(R.id.textview_country_buttons_end_code_text);
		endCountryName =  findViewById(R.id.textview_country_buttons_end_name);
		endCountryCoordsView = findViewById(R.id.texview_activity_driver_coords_end);

		coordsLayout = findViewById(R.id.layout_activity_driver_coords);

        toggleIWBLayout = findViewById(R.id.layout_activity_driver_toggle_iwb);
        iwbLayout = findViewById(R.id.layout_iwb);
        imageViewLayoutToggleLeft = findViewById(R.id.imageview_activity_driver_layout_toggle_left);
        imageViewLayoutToggleRight = findViewById(R.id.imageview_activity_driver_layout_toggle_right);
        if (toggleIWBLayout != null) {
            // Each tap toggles the panel between its dimension-resource height and 0 and rotates
            // both arrow images to match. isIWBVisible starts true, so the first tap collapses the
            // panel.
            toggleIWBLayout.setOnClickListener(view -> {
                if (!isIWBVisible) {
                    int targetHeight = getResources().getDimensionPixelSize(R.dimen.height_activity_driver_layout_iwb);
                    ViewUtils.expand(iwbLayout, targetHeight);
                    ViewUtils.rotate(imageViewLayoutToggleLeft, this, false);
                    ViewUtils.rotate(imageViewLayoutToggleRight, this, false);
                    isIWBVisible = true;
                } else {
                    ViewUtils.collapse(iwbLayout, 0);
                    ViewUtils.rotate(imageViewLayoutToggleLeft, this, true);
                    ViewUtils.rotate(imageViewLayoutToggleRight, this, true);
                    isIWBVisible = false;
                }
            });
        }

        // A quarter of the display width. For example, a 1080-pixel-wide display gives 270.
        MIN_DISTANCE_SWIPE = getWindow().getWindowManager().getDefaultDisplay().getWidth() / 4;

		soundmanager = SoundManager.getInstance();

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationRequest = LocationRequest.create()
                .setInterval(LOCATION_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // One result can carry several fixes. Each one goes through onLocationChanged in order, so
        // the last fix becomes lastKnownLocation.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    onLocationChanged(location);
                }
            }
        };

        // Builds the intent that startNotificationService and stopNotificationService use.
        // Restricting it to this package keeps the action from resolving to another app's service.
        initNotificationServiceIntent();

        linearLayout = findViewById(R.id.activity_driver);
		// The custom touch handling on the root layout is attached only in prod and QA builds.
		if (App.isProd() || App.isQA()) {
			linearLayout.setOnTouchListener(new DriverActivityTouchListener(this));
		}

		linearLayoutFragments = findViewById(R.id.layout_fragments);

        // Keeps the screen on and lets the activity show over the lock screen and wake the
        // display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		// Stored state must be loaded before updateUI, which reads the restored flags, codes and
		// dates. The selected state it sets is also what the pending-reset check further down
		// relies on.
		initProperties();

		updateUI();

        // A hold of one second triggers the start action: ACTION_DOWN posts startCountryRunnable
        // with a 1000 ms delay, and ACTION_UP or ACTION_CANCEL removes it. Every event is also fed
        // to the gesture detector, so a double tap opens the start-country picker instead.
        startCountryLayout.setOnTouchListener(new View.OnTouchListener() {

            private GestureDetector gestureDetector = new GestureDetector(startCountryLayout.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent motionEvent) {
                    showCountryDialog(true);
                    return super.onDoubleTap(motionEvent);
                }
            });

            // Does nothing while the start text view is selected, so holding again after a start
            // has no effect until reset. Otherwise it records the location, date and code (the
            // code only when none was picked by hand) and then starts the work timer through
            // countryStarted(true).
            final Runnable startCountryRunnable = () -> {
                if (!startCountryText.isSelected()) {
                    soundmanager.playButtonClickSound();
                    setStartCountry(true);
                    setStartCountryLocation(lastKnownLocation);
                    if (!isStartCountryManualUpdate) {
                        setStartCountryCode(currentCountryCode);
                    }
                    setStartDate(StringUtils.dateToString(DriverActivity.this, new Date(System.currentTimeMillis())));
                    startCountryDate.setText(startDate);
                    updateUI();
                    countryStarted(true);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startTime = System.currentTimeMillis();
                        mHandler.postDelayed(startCountryRunnable, 1000);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mHandler.removeCallbacks(startCountryRunnable);
                        break;
                }
                // Returning true consumes every event, which is what lets the later ACTION_UP
                // reach this listener and cancel the pending hold.
                return true;
            }
        });

        // Clears both buttons back to their initial state. It resets the flags, dates, manual
        // picks and indicators, empties the code and name texts, nulls the recorded codes and
        // hides the coordinates. updateUI then shows the current country again.
        final Runnable resetTimerRunnable = () -> {
            setStartCountry(false);
            setEndCountry(false);
            setStartDate(null);
            setEndDate(null);
            startCountryDate.setText(null);
            endCountryDate.setText(null);
            setStartCountryManualUpdate(false);
            startButtonManualIndicator.setVisibility(View.INVISIBLE);
            setEndCountryManualUpdate(false);
            endButtonManualIndicator.setVisibility(View.INVISIBLE);
            startCountryCodeText.setText("");
            startCountryName.setText("");
            endCountryCodeText.setText("");
            endCountryName.setText("");
            setStartCountryCode(null);
            setEndCountryCode(null);

            coordsLayout.setVisibility(View.GONE);
            updateUI();
        };

        // The end hold marks both buttons selected and records the end location and date. It then
        // asks for a screenshot through the storage-permission dispatcher and schedules
        // resetTimerRunnable after resetDelay.
        final Runnable endCountryRunnable = () -> {
            soundmanager.playButtonClickSound();
            soundmanager.vibrate();
            setStartCountry(true);
            setEndCountry(true);
            setEndCountryLocation(lastKnownLocation);
            setEndDate(StringUtils.dateToString(DriverActivity.this, new Date(System.currentTimeMillis())));
            endCountryDate.setText(endDate);
            updateUI();
            DriverActivityPermissionsDispatcher.saveImageWithPermissionCheck(DriverActivity.this);
            mHandler.postDelayed(resetTimerRunnable, resetDelay);
            // Persists the due time, so that if the activity is recreated before the reset runs,
            // onCreate can schedule it again. For example, a 4000 ms delay stored at T gives
            // resetTime T+4000.
            setResetTime(System.currentTimeMillis() + resetDelay);
            countryStarted(false);
        };

        // Mirrors the start button: a one-second hold posts endCountryRunnable, and a double tap
        // opens the end-country picker. Unlike the start runnable, the end runnable has no
        // selected-state guard.
        endCountryLayout.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(getBaseContext(), new GestureDetector.SimpleOnGestureListener() {
                public boolean onDoubleTap(MotionEvent motionEvent) {
                    showCountryDialog(false);
                    return super.onDoubleTap(motionEvent);
                }
            });

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startTime = System.currentTimeMillis();
                        mHandler.postDelayed(endCountryRunnable, 1000);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mHandler.removeCallbacks(endCountryRunnable);
                }
                return true;
            }
        });

        // If both buttons were restored as selected, a reset is still pending. The delay is the
        // time left until resetTime, or 0 when it has passed. For example, resetTime = now + 2500
        // gives a 2500 ms delay. resetTime is then set to now.
        long currentTime = System.currentTimeMillis();
        if (startCountryText.isSelected() && endCountryText.isSelected()) {
            long delay = currentTime < resetTime ? (resetTime - currentTime) : 0;
            mHandler.postDelayed(resetTimerRunnable, delay);
            setResetTime(currentTime);
        }
        linearLayoutFragments.setVisibility(View.VISIBLE);
	}

    /**
     * Stores the notification flag before re-running the license check. runnableLicense calls this
     * with false so the warning can open the license screen again.
     */
    private void checkLicense(boolean isUserNotified) {
        this.isUserNotified = isUserNotified;
        checkLicense();
    }

    /**
     * Runs only without a stored license. When online, the timer gets start, install and expiry
     * times from FirebaseRepository for this device before checking. When offline, it checks with
     * whatever state it already has.
     */
    private void checkLicense() {
        if (!PersistantStorage.isLicense()) {
            mLicenseTimer = new LicenseTimer(new LicenseTimer.OnTimerListener() {
                @Override
                public void onWarning() {
                    // On the first warning, opens the license screen and schedules runnableLicense
                    // after 10,800,000 ms (three hours). The static flag blocks repeats until
                    // then.
                    if (!DriverActivity.isUserNotified) {
                        openLicenseActivity();
                        mLicenseHandler.postDelayed(runnableLicense, 10800000);
                        DriverActivity.isUserNotified = true;
                    }
                }

                @Override
                public void onEnd() {
                    // When the timer ends, the license screen opens on every call, with no
                    // notification flag involved.
                    openLicenseActivity();
                }
            });
            if (InternetUtils.hasConnection(this)) {
                mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                mFirebaseRepository = new FirebaseRepository();
                // The device model is built from telephony data, resources and the stored start
                // time. The timer is only configured and checked once the request succeeds.
                mFirebaseRepository.getStartDate(DeviceUtil.createDeviceModel(mTelephonyManager, getResources(), PersistantStorage.getStartTime()), new OnRequestListener() {
                    @Override
                    public void onSucceed(Long extraStartTime, Long timeFromInstall, Long expectDate) {
                        mLicenseTimer.setTime(extraStartTime, timeFromInstall, expectDate);
                        mLicenseTimer.checkLicense();
                    }

                    @Override
                    public void onFailed(String errorMessage) {

                    }
                });
            } else {
                mLicenseTimer.checkLicense();
            }
        }
    }

	
	private Intent notificationServiceIntent;

	private TelephonyManager mTelephonyManager;
	private FirebaseRepository mFirebaseRepository;
	private LicenseTimer mLicenseTimer;
	/**
	 * This handler is created with the activity, so the delayed license re-check runs on the main
	 * thread.
	 */
	private Handler mLicenseHandler = new Handler();
	private Runnable runnableLicense = () -> checkLicense(false);

	/**
	 * The picker preselects the stored start or end code, or the current country when none is
	 * stored yet. setupSelectedCountry supplies the checked index. Tapping a row only moves the
	 * selection inside the adapter; nothing is saved until the check button is pressed.
	 */
	private void showCountryDialog(boolean isStart) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CountryAdapter countryAdapter = new CountryAdapter(new ContextThemeWrapper(getBaseContext(), R.style.SelectCountryStyle));
		builder.setSingleChoiceItems(countryAdapter, isStart ? countryAdapter.setupSelectedCountry(startCountryCode == null ? currentCountryCode : startCountryCode) : countryAdapter.setupSelectedCountry(endCountryCode == null ? currentCountryCode : endCountryCode), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				countryAdapter.selectCountry(which);
				countryAdapter.notifyDataSetChanged();
			}
		});

		countryAdapter.notifyDataSetChanged();

		// The confirm button has empty text and a check icon. Confirming saves the picked code for
		// the chosen button and sets its manual flag. From then on the start hold keeps this code
		// and updateUI shows it until the next reset.
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isStart) {
					setStartCountryCode(countryAdapter.getCountryCode());
                    setStartCountryManualUpdate(true);
				} else {
					setEndCountryCode(countryAdapter.getCountryCode());
                    setEndCountryManualUpdate(true);
				}

				updateUI();
			}
		});

		builder.setPositiveButtonIcon(getBaseContext().getResources().getDrawable(R.drawable.ic_check_button));

		builder.create().show();
	}

	/**
	 * Both branches look up the work timer fragment by id and cast it to WTFragment or
	 * WTSecondModeFragment according to driveMode.
	 */
	private void countryStarted(boolean isStart) {
		Fragment wtFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentWT);
		// On start, the timer gets a long click followed by a short click.
		if (isStart) {
		    if (driveMode == DEFAULT_MODE) {
                ((WTFragment) wtFragment).longClick();
                ((WTFragment) wtFragment).shortClick();
            } else {
                ((WTSecondModeFragment) wtFragment).longClick();
                ((WTSecondModeFragment) wtFragment).shortClick();
            }
		} else {
			// On end, the WT_SYNC pause and active values are read from storage, and missing
			// values count as false. The timer gets a short click only when it is active and not
			// paused.
			String pauseString = PersistantStorage.getProperty(PersistantStorage.getPropertyName("WT_SYNC", "IS_PAUSED"));
            String activeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName("WT_SYNC", "IS_ACTIVE"));
            boolean isPaused = pauseString ==  null ? false : Boolean.valueOf(pauseString);
            boolean isActive = activeString ==  null ? false : Boolean.valueOf(activeString);
            if (!isPaused && isActive) {
                if (driveMode == DEFAULT_MODE) {
                    ((WTFragment) wtFragment).shortClick();
                } else {
                    ((WTSecondModeFragment) wtFragment).shortClick();
                }
            }
		}
	}

	public void openLicenseActivity() {
		startActivity(new Intent(this, LicenseActivity.class));
	}

	public void openSettingsActivity() {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	private void initNotificationServiceIntent() {
		notificationServiceIntent = new Intent("com.quasanor.tachograf.service.NOTIFICATION_SERVICE");
		notificationServiceIntent.setPackage(getPackageName());
	}

	/**
	 * Selection on the three views of each button follows the start and end flags. Each label is
	 * then filled from one of three sources: the code recorded at the hold, a hand-picked code, or
	 * the current country. Nothing is filled while no country is known and nothing was picked by
	 * hand.
	 */
	protected void updateUI() {
		startCountryLayout.setSelected(isStartCountry);
		startCountryView.setSelected(isStartCountry);
		startCountryCodeView.setSelected(isStartCountry);

		endCountryLayout.setSelected(isEndCountry);
		endCountryView.setSelected(isEndCountry);
		endCountryCodeView.setSelected(isEndCountry);

		// Fills the start date only when the start flag is set and a stored date exists.
		if (isStartCountry && !TextUtils.isEmpty(startDate)) {
			startCountryDate.setText(startDate);
		}

		// For each button, the code recorded at the hold wins while the button is selected, then a
		// hand-picked code, then the current detected country with its stored name.
		if (currentCountryCode != null || isStartCountryManualUpdate || isEndCountryManualUpdate) {
			if (isStartCountry && startCountryCode != null) {
				startCountryCodeText.setText(startCountryCode);
				startCountryName.setText(GeocodeUtils.getCurrentPlaceName(startCountryCode));
			} else if (isStartCountryManualUpdate) {
                startCountryCodeText.setText(startCountryCode);
                startCountryName.setText(GeocodeUtils.getCurrentPlaceName(startCountryCode));
            } else {
				startCountryCodeText.setText(currentCountryCode);
				startCountryName.setText(currentCountryName);
			}
            if (isStartCountryManualUpdate) {
                startButtonManualIndicator.setVisibility(View.VISIBLE);
            }
			if (isEndCountry && endCountryCode != null) {
				endCountryCodeText.setText(endCountryCode);
				endCountryName.setText(GeocodeUtils.getCurrentPlaceName(endCountryCode));
			} else if (isEndCountryManualUpdate) {
                endCountryCodeText.setText(endCountryCode);
                endCountryName.setText(GeocodeUtils.getCurrentPlaceName(endCountryCode));
            } else {
				endCountryCodeText.setText(currentCountryCode);
				endCountryName.setText(currentCountryName);
                // The end date is written only in this fallback branch. After a reset, endDate is
                // null and the field is cleared.
                endCountryDate.setText(endDate);
			}
            if (isEndCountryManualUpdate) {
                endButtonManualIndicator.setVisibility(View.VISIBLE);
            }
        }
        // Each call hands this activity to the work timer fragment as its listener, so
        // onWTLongClick and onWTShortClick can forward its clicks to the drive time fragment.
        Fragment fragmentWT = getSupportFragmentManager().findFragmentById(R.id.fragmentWT);
        ((WTFragment) fragmentWT).setDriveActivityListener(this);
	}

    @SuppressLint("MissingSuperCall")
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// The superclass state is saved only on API 23 and later. On older versions nothing is
		// written to the bundle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			super.onSaveInstanceState(outState);
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that onResume's getIntent() sees the newest extras, such
		// as EXTRA_EXIT.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Each resume marks the process foreground, stops any running user alarm and re-runs the
        // license check before the GPS-mode check.
        ProcessUtils.setProcessForeground(true);
		soundmanager.stopCustomUserAlarm();
        checkLicense();
        // In GPS mode, everything below is skipped: the exit extra, the notification service,
        // location updates and the fragment updates.
        if (isGpsMode) {
            return;
        }

        Bundle extras = getIntent().getExtras();

		// An EXIT extra on the intent closes the app and removes it from recents. It also stops
		// the notification service and the drive time location listener before finishing.
		if (extras != null && extras.getBoolean("EXTRA_EXIT", false)) {

			ExitActivity.exitApplicationAndRemoveFromRecent(this);
			stopNotificationService();
			stopDriveTimeLocationListener();
			finish();

		} else {
            // The service is started only when it is not already running, so repeated resumes do
            // not send duplicate start requests.
            if (!ProcessUtils.isMyServiceRunning(NotificationService.class, this)) {
                startNotificationService();
            }
            // Location updates start here and are removed in onPause, so they run only while the
            // activity is in the foreground.
            DriverActivityPermissionsDispatcher.enableGPSUpdatesWithPermissionCheck(this);
		}

        if (isDriveTimeEnabled()) {
            addDriveTimeFragment();
        } else {
            removeDriveTimeFragment();
        }
        updateWeekTimersFragment();
	}

    private void updateWeekTimersFragment() {
	    // Week timers are shown only in the default mode with the drive timer enabled. In every
	    // other case they are removed.
	    if (driveMode == DEFAULT_MODE && isDriveTimeEnabled()) {
	        addWeekTimeFragment();
        } else {
	        removeWeekTimeFragment();
        }
    }

    /**
     * A new fragment is added only when none carries the tag. An existing one is refreshed when
     * the week reset flag is missing or true, and the flag is then stored as false so the next
     * resume skips the refresh.
     */
    private void addWeekTimeFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("WEEK_TIMERS_FRAGMENT");
        if (currentFragment == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout_week_timers, new WeekTimersFragment(), "WEEK_TIMERS_FRAGMENT").commit();
        } else {
            String needReset = PersistantStorage.getProperty("PREFERENCE_WEEKS_DRIVE_TIMER_NEED_RESET");
            if (needReset == null || Boolean.valueOf(needReset)) {
                ((WeekTimersFragment) currentFragment).refresh();
                PersistantStorage.addProperty("PREFERENCE_WEEKS_DRIVE_TIMER_NEED_RESET", String.valueOf(false));
            }
        }
    }

    /**
     * The fragment is refreshed before it is removed.
     */
    private void removeWeekTimeFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("WEEK_TIMERS_FRAGMENT");
        if (currentFragment != null) {
            ((WeekTimersFragment) currentFragment).refresh();
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
        }
    }

	/**
	 * A missing value counts as disabled. onCreate stores true on each creation.
	 */
	private boolean isDriveTimeEnabled() {
		String driveTimerEnabledString = PersistantStorage.getProperty(PREFERENCE_DRIVE_TIMER_ENABLED);
		return driveTimerEnabledString == null ? false : Boolean.valueOf(driveTimerEnabledString);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Passes the result to the dispatcher, which calls the pending saveImage or
		// enableGPSUpdates once the permission is granted.
		DriverActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

    private int MIN_DISTANCE_SWIPE;
    protected BroadcastReceiver broadcastReceiver;
    /**
     * Posts the one-second hold runnables and the delayed reset on the main thread. The touch
     * listeners remove only the hold runnables; the reset runnable is never removed.
     */
    private Handler mHandler = new Handler();
    /**
     * Static and persisted under "ACTIVE_COUNT" by setActiveTimersCount. initProperties restores
     * it from storage.
     */
    public static int activeTimersCount;
    /**
     * Starts true, so the first tap on the toggle collapses the panel.
     */
    private boolean isIWBVisible = true;
    private boolean isGpsMode = false;
    public static boolean isSoundDisabled;
    private boolean started = true;
    public static boolean isSBTimerActive;

    /**
     * Static setter, so the value is shared by every instance and visible without a reference to
     * the activity.
     */
    public static void setIsSBTimerActive(boolean isActive) {
	    isSBTimerActive = isActive;
    }

	@SuppressLint("ClickableViewAccessibility")
	@Override
    public void onPause() {
        super.onPause();
        // Stops the fused updates requested in enableGPSUpdates and marks the process as
        // background.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        ProcessUtils.setProcessForeground(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.activitiesLaunched--;
	}

	public void startNotificationService() {
		startService(notificationServiceIntent);
	}

	public void stopNotificationService() {
		stopService(notificationServiceIntent);
	}


	/**
	 * A null fix shows a failure toast and changes nothing. Before the geocoder is loaded, a fix
	 * is only stored. Afterwards, a resolved code that differs from the current one plays the
	 * change sound, stores the new code and name, and refreshes the buttons. For example, current
	 * "DE" and resolved "PL" trigger the sound, while a null code is ignored.
	 */
	private void onLocationChanged(Location location) {
		if (location == null) {
			Toast.makeText(this, R.string.text_country_code_check_failure, Toast.LENGTH_SHORT).show();
			return;
		}

		if (GeocodeUtils.getReverseGeoCode() == null) {
			setLastKnownLocation(location);
			return;
		}
		setLastKnownLocation(location);
		String currentPlaceCode = GeocodeUtils.getCurrentPlaceCode(location);
		if (currentPlaceCode != null && !currentPlaceCode.equals(currentCountryCode)) {
			soundmanager.playCountryChangeSound();
			setCurrentCountryCode(currentPlaceCode);
			setCurrentCountryName(GeocodeUtils.getCurrentPlaceName(currentCountryCode));
			updateUI();
		}
	}

	/**
	 * The override is empty, so the back button never closes this activity.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onReceived(Intent receivedIntent) {
		String action = receivedIntent.getAction();
		if (action.equals("BROADCAST_ACTION_LOCATION_CHANGED")) {
            Location receivedLocation = receivedIntent.getParcelableExtra("EXTRA_LOCATION_CHANGED");
            onLocationChanged(receivedLocation);
        }
	}

	@Override
	public void onTaskFinished(Boolean success) {
		if (lastKnownLocation != null) {
			setCurrentCountryCode(GeocodeUtils.getCurrentPlaceCode(lastKnownLocation));
			setCurrentCountryName(GeocodeUtils.getCurrentPlaceName(currentCountryCode));
			updateUI();
		} else {
			Toast.makeText(this, R.string.text_country_code_check_failure, Toast.LENGTH_SHORT).show();
		}
	}
	
	@SuppressLint("MissingPermission")
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	void
	enableGPSUpdates() {
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
               mLocationCallback,
               null);
	}

	@NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	void saveImage() {
		String screenshotEnabledString = PersistantStorage.getProperty(PREFERENCE_SCREENSHOT_ENABLED);
        boolean screenshotEnabled = screenshotEnabledString == null ? false : Boolean.valueOf(screenshotEnabledString);
        if (screenshotEnabled) {
            if (startCountryLocation != null && endCountryLocation != null) {
                coordsLayout.setVisibility(View.VISIBLE);
                startCountryCoordsView.setText(String.format(getString(R.string.text_coords), startCountryLocation.getLatitude() + "", startCountryLocation.getLongitude() + ""));
                endCountryCoordsView.setText(String.format(getString(R.string.text_coords), endCountryLocation.getLatitude() + "", endCountryLocation.getLongitude() + ""));
            }
            SaveImageTask task = new SaveImageTask(this, getWindow().getDecorView().getRootView());
            task.execute();
        }
	}

	/**
	 * An existing fragment gets a long click then a short click when the drive reset flag is
	 * missing or true. The flag is then stored as false, so this happens once per reset request.
	 */
	private void addDriveTimeFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("DRIVE_TIME_FRAGMENT");
        if (currentFragment == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.layout_content, new DriveTimeFragment(), "DRIVE_TIME_FRAGMENT").commit();
        } else {
		    String needReset = PersistantStorage.getProperty(REFERENCE_DRIVE_TIMER_NEED_RESET);
		    if (needReset == null || Boolean.valueOf(needReset)) {
		        ((DriveTimeFragment) currentFragment).longClick();
                ((DriveTimeFragment) currentFragment).shortClick();
                PersistantStorage.addProperty(REFERENCE_DRIVE_TIMER_NEED_RESET, Boolean.toString(false));
            }
        }
	}

	/**
	 * The fragment's location listener is stopped before the fragment is removed, and the fragment
	 * is refreshed first.
	 */
	private void removeDriveTimeFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("DRIVE_TIME_FRAGMENT");
        if (currentFragment != null) {
            ((DriveTimeFragment) currentFragment).refresh();
			stopDriveTimeLocationListener();
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
        }
	}

    @Override
    public void onWTLongClick() {
	    Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("DRIVE_TIME_FRAGMENT");
	    ((DriveTimeFragment) currentFragment).longClick();
    }

    @Override
    public void onWTShortClick() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("DRIVE_TIME_FRAGMENT");
        ((DriveTimeFragment) currentFragment).shortClick();
    }

    /**
     * Does nothing when no drive time fragment is attached. It is called on app exit and when the
     * fragment is removed.
     */
    public void stopDriveTimeLocationListener() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("DRIVE_TIME_FRAGMENT");
        if (currentFragment != null) {
            ((DriveTimeFragment) currentFragment).stopLocationListener();
        }
    }
}
