package com.quasanor.tachograf.util.geocode;

import android.location.Location;

import com.quasanor.tachograf.util.CountriesUtils;
import com.quasanor.tachograf.util.CountryItem;
import com.quasanor.tachograf.util.geocode.kdtree.KDTree;
import com.quasanor.tachograf.util.geocode.kdtree.Place;

/**
 * Offline reverse geocoder: the country of a location is the one of the nearest place in the
 * places file, which InitGeocodeUtilsTask loads into the tree.
 */
public class GeocodeUtils {

    /**
     * Set on the main thread when loading ends. It stays null until then, and also after a load
     * that couldn't read the places file.
     */
    private static KDTree<Place> reverseGeoCode;

    /**
     * @return the tree of places, or null until InitGeocodeUtilsTask has loaded it
     */
    public static KDTree<Place> getReverseGeoCode() {
        return reverseGeoCode;
    }

    public static void setReverseGeoCode(KDTree<Place> tree) {
        reverseGeoCode = tree;
    }

    /**
     * @return the code of the nearest place, as CountriesUtils spells it, or null while no places
     * are loaded
     */
    public static String getCurrentPlaceCode(Location location) {
        if (reverseGeoCode == null) {
            return null;
        }
        // The probe place has no code; only its point takes part in the distance.
        return reverseGeoCode.findNearest(new Place(location.getLatitude(), location.getLongitude(), null)).getCode();
    }

    /**
     * @return the name CountriesUtils gives the code, or null for a code it doesn't list
     */
    public static String getCurrentPlaceName(String code) {
        // A linear scan in list order, so the first item with the code wins. A null code matches
        // no item and also gives null.
        for (CountryItem item : CountriesUtils.getCountriesList()) {
            if (item.getCode().equals(code)) {
                return item.getName();
            }
        }
        return null;
    }
}
