/*
 * Takes a screenshot of a view in the background and saves it with ScreenshotUtils, then plays the
 * camera shutter sound on the main thread if saving succeeded.
 */
package com.quasanor.tachograf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;

public class SaveImageTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Weak references let the view and context be collected while the task runs; if either is
	 * gone, the task returns false and saves nothing.
	 */
	@NonNull private final WeakReference<Context> contextWeak;
	@NonNull private final WeakReference<View> viewWeak;

	public SaveImageTask(@NonNull Context context, @NonNull View view) {
		contextWeak = new WeakReference<>(context);
		viewWeak = new WeakReference<>(view);
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		View view = viewWeak.get();
		if (null==view) {
			return false;
		}

		Context context = contextWeak.get();
		if (null==context) {
			return false;
		}

		Bitmap screenShot = ScreenshotUtils.takeScreenshot(view);
		if (screenShot == null) {
			return false;
		}

		File directory = ScreenshotUtils.makeDirectory();
		return ScreenshotUtils.saveScreenshot(context, directory, screenShot);
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		super.onPostExecute(aBoolean);
		// Any failure, including a null screenshot, leaves the sound unplayed.
		if (aBoolean) {
			SoundManager.getInstance().playCameraShutter();
		}
	}

}
