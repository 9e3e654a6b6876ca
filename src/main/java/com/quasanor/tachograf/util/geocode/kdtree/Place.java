package com.quasanor.tachograf.util.geocode.kdtree;

import java.util.Comparator;

/**
 * A place of the places file: its country code and its point on the unit sphere, so that the
 * tree's three axes are x, y and z, and the squared chord length orders places as the distance
 * over the earth does.
 */
public class Place extends KDNodeComparator<Place> {
    private final String code;
    /**
     * The point is x, y, z in that order, so axis is 0, 1 or 2.
     */
    private final double[] point;

    public Place(double latitude, double longitude, String code) {
        this.code = code;
        double lat = Math.toRadians(latitude);
        double lon = Math.toRadians(longitude);
        // Latitude 0, longitude 0 gives (1, 0, 0); latitude 90 gives (0, 0, 1). The squared chord
        // is 2 - 2cos(angle), which grows with the angle, so the nearest by chord is the nearest
        // on the earth. Two antipodal points give 4.
        point = new double[] {Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)};
    }

    public String getCode() {
        return code;
    }

    @Override
    protected double axisSquaredDistance(Place toCompare, int axis) {
        double d = point[axis] - toCompare.point[axis];
        return d * d;
    }

    @Override
    protected double squaredDistance(Place toCompare) {
        double sum = 0;
        for (int axis = 0; axis < 3; axis++) {
            sum += axisSquaredDistance(toCompare, axis);
        }
        return sum;
    }

    @Override
    protected Comparator<Place> getComparator(final int axis) {
        // Orders places along one axis only, for splitting the tree on it.
        return (a, b) -> Double.compare(a.point[axis], b.point[axis]);
    }
}
