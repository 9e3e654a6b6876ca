/*
 * Checks, under Robolectric, that GeocodeUtils turns a location into a country code. Before each
 * test the geocode data is loaded synchronously, and codeAt wraps degree coordinates in a Location
 * and asks GeocodeUtils for its code. The tests cover points on each side of a border, every
 * capital against the CountriesUtils list, and random points against a brute-force nearest-place
 * scan of places.csv. A last test checks the lookup of a country's name by its code. Each test
 * relies on loadPlaces having finished the load first.
 */
package com.quasanor.tachograf.util.geocode;

import android.location.Location;

import com.quasanor.tachograf.util.CountriesUtils;
import com.quasanor.tachograf.util.CountryItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeocodeTest {

    /** Each country's capital: code, latitude, longitude. */
    private static final String[] CAPITALS = {"A 48.21 16.37", "AL 41.33 19.82", "AND 42.51 1.52",
            "ARM 40.18 44.51", "AZ 40.38 49.89", "B 50.85 4.35", "BG 42.7 23.32", "BIH 43.85 18.36",
            "BY 53.9 27.57", "CH 46.95 7.45", "CY 35.17 33.37", "CZ 50.09 14.42", "D 52.52 13.41",
            "DK 55.68 12.57", "E 40.42 -3.7", "EST 59.44 24.75", "F 48.85 2.35", "FIN 60.17 24.94",
            "FL 47.14 9.52", "FR 62.01 -6.77", "GE 41.69 44.83", "GR 37.98 23.72", "H 47.5 19.04",
            "HR 45.81 15.98", "I 41.89 12.48", "IRL 53.33 -6.25", "IS 64.14 -21.9", "KZ 51.18 71.45",
            "L 49.61 6.13", "LT 54.69 25.28", "LV 56.95 24.11", "M 35.9 14.51", "MC 43.73 7.42",
            "MD 47.01 28.86", "MK 42 21.43", "N 59.91 10.75", "NL 52.37 4.89", "P 38.72 -9.13",
            "PL 52.23 21.01", "RO 44.43 26.11", "RSM 43.94 12.45", "RUS 55.75 37.62", "S 59.33 18.06",
            "SK 48.15 17.11", "SLO 46.05 14.51", "TM 37.95 58.38", "TR 39.92 32.85", "UA 50.45 30.52",
            "UK 51.51 -0.13", "V 41.9 12.45", "YU 44.8 20.47"};

    /**
     * Runs before each test, so each test starts from freshly loaded data; setup fails unless the
     * load reports exactly one result, true.
     */
    @Before
    public void loadPlaces() {
        // Clears any reverse geocoder an earlier test left, so the task below loads it again
        // instead of reusing it.
        GeocodeUtils.setReverseGeoCode(null);
        // Runs the task's background work on the calling thread, so execute returns with that work
        // already done.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<Boolean> results = new ArrayList<>();
        new InitGeocodeUtilsTask(RuntimeEnvironment.getApplication(), results::add).execute();
        // Drains the main looper so that the result callback queued there reaches results before
        // the assertion.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(true), results);
    }

    private static String codeAt(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return GeocodeUtils.getCurrentPlaceCode(location);
    }

    @Test
    public void nearestPlaceDecidesTheCountryNearABorder() {
        // Frankfurt (Oder) and Slubice face each other across the Oder.
        assertEquals("D", codeAt(52.34, 14.52));
        assertEquals("PL", codeAt(52.35, 14.60));
        // Chukotka lies east of the 180th meridian, nearest to Russian towns round the globe.
        assertEquals("RUS", codeAt(64.42, -173.23));
    }

    @Test
    public void everyListedCountryIsFoundAtItsCapital() {
        // Both sets are TreeSets, so the final comparison ignores order and duplicates.
        Set<String> listed = new TreeSet<>();
        for (CountryItem item : CountriesUtils.getCountriesList()) {
            listed.add(item.getCode());
        }
        Set<String> found = new TreeSet<>();
        for (String capital : CAPITALS) {
            String[] f = capital.split(" ");
            String code = codeAt(Double.parseDouble(f[1]), Double.parseDouble(f[2]));
            // The whole capital entry is the failure message, so a mismatch names the country that
            // failed.
            assertEquals(capital, f[0], code);
            found.add(code);
        }
        // Equal sets mean each listed code was found at some capital and no capital gave a code
        // outside the list.
        assertEquals(listed, found);
    }

    @Test
    public void treeFindsTheSamePlaceAsAScanOfAllPlaces() throws Exception {
        List<double[]> points = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("places.csv")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split(",");
                // Kept in radians, as the sines and cosines in the distance formula below need.
                points.add(new double[] {Math.toRadians(Double.parseDouble(f[0])), Math.toRadians(Double.parseDouble(f[1]))});
                codes.add(f[2]);
            }
        }
        // The fixed seed gives the same 300 points on every run, with latitudes from 30 to 75 and
        // longitudes from -30 to 180; nextDouble 0.5 gives 52.5, 75.
        Random random = new Random(6);
        for (int i = 0; i < 300; i++) {
            double lat = 30 + random.nextDouble() * 45;
            double lon = -30 + random.nextDouble() * 210;
            double la = Math.toRadians(lat), lo = Math.toRadians(lon);
            int nearest = 0;
            double best = Double.MAX_VALUE;
            for (int p = 0; p < points.size(); p++) {
                double[] q = points.get(p);
                // Central angle by the spherical law of cosines.
                double angle = Math.acos(Math.min(1, Math.sin(la) * Math.sin(q[0])
                        + Math.cos(la) * Math.cos(q[0]) * Math.cos(lo - q[1])));
                // Rounding can push the cosine sum above 1, and acos of that is NaN, which never
                // compares less; the cap at 1 prevents this. A strict comparison keeps the
                // earliest place in file order on a tie.
                if (angle < best) {
                    best = angle;
                    nearest = p;
                }
            }
            // The message carries the coordinates, so a failing point can be rerun by hand.
            assertEquals(lat + "," + lon, codes.get(nearest), codeAt(lat, lon));
        }
    }

    @Test
    public void unknownCodeHasNoName() {
        assertEquals("Germany", GeocodeUtils.getCurrentPlaceName("D"));
        // A code with no country gives null rather than a name.
        assertNull(GeocodeUtils.getCurrentPlaceName("XX"));
    }
}
