/*
 * A process-wide singleton that plays the app's alert sounds through a SoundPool, or vibrates
 * instead whenever DriverActivity.isSoundDisabled is set. Built-in clips are loaded into the pool
 * when the instance is constructed. The warning sound can be replaced by a user file, which
 * copyFile places in app storage. That sound plays through the pool when frequentBeeps is
 * non-zero, or through a MediaPlayer when it is zero. The chosen path is persisted and restored at
 * construction, and the "Infinite" methods re-post themselves every 3 seconds while the app stays
 * in the background.
 */
package com.quasanor.tachograf.util;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.DriverActivity;
import com.quasanor.tachograf.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundManager {

	/**
	 * Gap between repeats of the infinite alarms, and also the duration limit below which a user
	 * sound is loaded into the pool.
	 */
	private static final int SOUND_REPEAT_DELAY = 3000;
	private static final String USER_SOUNDS_MP3 = "/sounds.mp3";
	private static final String USER_SOUND = "userSound";

	private Context context;

	/**
	 * Static, so each construction replaces the pool used by every caller.
	 */
	private static SoundPool soundPool;

	private static SoundManager soundManager;

	/**
	 * SoundPool repeats a sound loop extra times after the first play. With 3 a "triple" sound
	 * plays four times; above KitKat it is set to 2, giving three plays.
	 */
	private int loop = 3;

	private int beep;
	private int longBeep;
	/**
	 * Pool id of the warning sound. Zero means the user sound plays through player instead.
	 */
	private int frequentBeeps;
	private int countryChange;
	private int shutterSound;

	private int driveTimeSignal;

	private MediaPlayer player;
	/**
	 * Bound to the Looper of the thread that constructs the instance; the repeats and vibrations
	 * below run there.
	 */
	private Handler mHandler = new Handler();

	private SoundManager(Context context) {
		this.context = context;
		// At most one stream plays at a time from this pool.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		String userSound = PersistantStorage.getProperty(USER_SOUND);
		// Restores the persisted user sound, or loads the built-in frequent_beeps clip when none
		// is stored.
		setFrequencySound(userSound);
		beep = soundPool.load(context, R.raw.beep, 1);
		longBeep = soundPool.load(context, R.raw.longbeep, 1);

		countryChange = soundPool.load(context, R.raw.country_change, 1);
		shutterSound = soundPool.load(context, R.raw.camera_shutter, 1);

		driveTimeSignal = soundPool.load(context, R.raw.drive_timer_signal, 1);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			loop = 2;
		}
	}

	/**
	 * Synchronized so concurrent callers create one instance; calling init directly still replaces
	 * any existing one.
	 */
	public synchronized static SoundManager getInstance() {
		if (soundManager == null) {
			init(App.appInstance);
		}
		return soundManager;
	}

	public static void init(Context context) {
		soundManager = new SoundManager(context);
	}

	private void playBeep() {
		soundPool.play(beep, 1, 1, 1, 0, 1);
	}

	private void playLongBeep() {
		soundPool.play(longBeep, 1, 1, 1, 0, 1);
	}

	private void playFrequentBeeps() {
		selectFrequentBeep(0);
	}

	/**
	 * The loop count applies only to the pool path. The MediaPlayer path starts the user sound
	 * once per call.
	 */
	private void selectFrequentBeep(int loop) {
		if (frequentBeeps == 0) {
			if (player != null) {
				player.start();
			}
		} else {
			soundPool.play(frequentBeeps, 1, 1, 1, loop, 1);
		}
	}

	private void playFrequentBeepsTriple() {
		selectFrequentBeep(loop);
	}

	/**
	 * Loop 0 plays the signal once; the triple variant below passes loop for repeats.
	 */
	public void playDriveTimeSingle() {
		if (DriverActivity.isSoundDisabled) {
            vibrateInsteadOfSound();
		} else {
			soundPool.play(driveTimeSignal, 1, 1, 1, 0, 1);
		}
	}

	public void playDriveTimeTriple() {
		if (DriverActivity.isSoundDisabled) {
            vibrateInsteadOfSound();
		} else {
			soundPool.play(driveTimeSignal, 1, 1, 1, loop, 1);
		}
	}

	public void playNotification() {
		if (!DriverActivity.isSoundDisabled) playBeep();
	}

	public void playButtonClickSound() {
		if (!DriverActivity.isSoundDisabled) playLongBeep();
	}

	public void playWarning() {
		if (DriverActivity.isSoundDisabled) {
            vibrateInsteadOfSound();
		} else {
			playFrequentBeeps();
		}
	}

	/**
	 * Plays once and schedules itself 3000 ms later for as long as the app is in the background.
	 * Once the app is in the foreground, the chain ends and any playing user sound is stopped.
	 */
	public void playWarningInfinite() {
		if (!ProcessUtils.isAppOnForeground(context)) {
			if (DriverActivity.isSoundDisabled) {
                vibrateInsteadOfSound();
			} else {
				playFrequentBeeps();
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					playWarningInfinite();
				}
			}, SOUND_REPEAT_DELAY);
		} else {
			stopCustomUserAlarm();
		}
	}

	public void playIntermediateResult() {
		if (DriverActivity.isSoundDisabled) {
            vibrateInsteadOfSound();
		} else {
			// Loop 1 plays a pool sound twice.
			selectFrequentBeep(1);
		}
	}

	/**
	 * Unlike the other infinite methods, this one only stops rescheduling on return to the
	 * foreground and does not stop the player.
	 */
	public void playIntermediateResultInfinite() {
		if (!ProcessUtils.isAppOnForeground(context)) {
			playIntermediateResult();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					playIntermediateResultInfinite();
				}
			}, SOUND_REPEAT_DELAY);
		}
	}

	public void playAlert() {
		if (DriverActivity.isSoundDisabled) {
            vibrateInsteadOfSound();
		} else {
			playFrequentBeepsTriple();
		}
	}

	/**
	 * Repeats the plain frequent beeps, not the tripled alert, on each round.
	 */
	public void playAlertInfinite() {
		if (!ProcessUtils.isAppOnForeground(context)) {
			if (DriverActivity.isSoundDisabled) {
                vibrateInsteadOfSound();
			} else {
				playFrequentBeeps();
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					playAlertInfinite();
				}
			}, SOUND_REPEAT_DELAY);
		} else {
			stopCustomUserAlarm();
		}
	}

	public void playCountryChangeSound() {
		if (DriverActivity.isSoundDisabled) {
            vibrateInsteadOfSound();
		} else {
			soundPool.play(countryChange, 1, 1, 1, 0, 1);
		}
	}

	/**
	 * A single 200 ms pulse, given whatever the sound setting is.
	 */
	public void vibrate() {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) {
			v.vibrate(200);
		}
	}

	public void vibrateInsteadOfSound() {
		final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Waits 0 ms, vibrates 500 ms, pauses 500 ms, then vibrates 500 ms again; a
					// repeat index of -1 plays the pattern once.
					long[] pattern = {0, 500, 500, 500};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                    } else {
                        vibrator.vibrate(pattern, -1);
                    }
				}
			});
		}
	}

	public void playCameraShutter() {
		if (DriverActivity.isSoundDisabled) {
            vibrateInsteadOfSound();
		} else {
			soundPool.play(shutterSound, 1, 1, 1, 0, 1);
		}
	}

	public void changeFrequencySound(String path) {
		// The path is stored before loading, so a null path is persisted as well.
		PersistantStorage.addProperty(USER_SOUND, path);
		// Clearing the id makes the player path apply unless setFrequencySound loads a pool
		// sound again.
		if (path != null) {
			frequentBeeps = 0;
		}
		setFrequencySound(path);
	}

	private void setFrequencySound(String path) {
		if (!TextUtils.isEmpty(path)) {
			Uri uri = Uri.parse(path);
			// The sound it replaces lets go of its player first.
			if (player != null) player.release();
			// create returns a prepared player or null. On success frequentBeeps is left as it
			// was, so the player is used only when it is zero.
			this.player = MediaPlayer.create(context, uri);
			if (player == null) {
				this.player = new MediaPlayer();
				try {
					player.setDataSource(context, uri);
					player.prepare();
					// Sounds shorter than 3000 ms are loaded into the pool by file path; longer
					// ones stay on the player.
					if (player.getDuration() < SOUND_REPEAT_DELAY) {
						frequentBeeps = soundPool.load(uri.getPath(), 1);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// An unreadable file falls back to the built-in clip.
					frequentBeeps = soundPool.load(context, R.raw.frequent_beeps, 1);
				}
			}
		} else {
			frequentBeeps = soundPool.load(context, R.raw.frequent_beeps, 1);
		}
	}

	/**
	 * Copies the picked content, 1000 bytes at a time, into files/sounds.mp3 and overwrites any
	 * earlier copy. The copy then becomes the warning sound. On any exception the selection is
	 * reset to the built-in clip and null is persisted.
	 */
	public void copyFile(Uri uri) {
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			inputStream = contentResolver.openInputStream(uri);
			String path = context.getFilesDir().getAbsolutePath() + USER_SOUNDS_MP3;
			File file = new File(path);
			outputStream = new FileOutputStream(file);
			byte[] buffer = new byte[1000];
			int read;
			if (inputStream != null) {
				while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
					outputStream.write(buffer, 0, read);
				}
			}
			changeFrequencySound(file.getPath());
		} catch (Exception e) {
			changeFrequencySound(null);
			e.printStackTrace();
		} finally {
			closeResources(inputStream, outputStream);
		}
	}

	public void stopCustomUserAlarm() {
		if (this.player != null && this.player.isPlaying()) {
			this.player.stop();
			try {
				// A stopped MediaPlayer must be prepared again before start can play it.
				this.player.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each stream is closed on its own, so a failure on one still lets the others close.
	 */
	private void closeResources(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
