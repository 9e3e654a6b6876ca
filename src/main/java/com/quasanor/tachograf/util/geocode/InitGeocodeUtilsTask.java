/*
 * Reads the bundled places asset line by line into a list on a background thread and builds a KD
 * tree from it. On the main thread it then hands the tree to GeocodeUtils and tells the callback
 * whether loading worked. If reading fails, the tree is null, so GeocodeUtils keeps returning null
 * codes.
 */
package com.quasanor.tachograf.util.geocode;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.quasanor.tachograf.util.geocode.kdtree.KDTree;
import com.quasanor.tachograf.util.geocode.kdtree.Place;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the places file (one place a line: latitude,longitude,country code) into the tree in the
 * background, hands it to GeocodeUtils and reports success to the callback on the main thread.
 */
public class InitGeocodeUtilsTask extends AsyncTask<Void, Void, KDTree<Place>> {

    private static final String PLACES_FILE = "places.csv";

    /**
     * Taken from the context at construction, so doInBackground needs only the assets.
     */
    private final AssetManager assets;
    private final TaskFinishedCallback<Boolean> callback;

    public InitGeocodeUtilsTask(Context context, TaskFinishedCallback<Boolean> callback) {
        this.assets = context.getAssets();
        this.callback = callback;
    }

    @Override
    protected KDTree<Place> doInBackground(Void... params) {
        List<Place> places = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(PLACES_FILE), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Fields are read by position, as latitude, longitude, then code, and any further
                // fields are ignored.
                String[] fields = line.split(",");
                places.add(new Place(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), fields[2]));
            }
        } catch (IOException e) {
            // Places already read are dropped, and onPostExecute then stores null and reports
            // false.
            return null;
        }
        return new KDTree<>(places);
    }

    @Override
    protected void onPostExecute(KDTree<Place> tree) {
        // Runs on the main thread and replaces any tree set before, including with null.
        GeocodeUtils.setReverseGeoCode(tree);
        callback.onTaskFinished(tree != null);
    }
}
