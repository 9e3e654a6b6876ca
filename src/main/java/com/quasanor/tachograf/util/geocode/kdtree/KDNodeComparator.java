/*
 * Items stored in the k-d tree supply a comparator per axis, the full squared distance to another
 * item and the squared distance along one axis.
 */
package com.quasanor.tachograf.util.geocode.kdtree;

import java.util.Comparator;

public abstract class KDNodeComparator<T> {

    protected abstract double axisSquaredDistance(T toCompare, int axis);

    protected abstract double squaredDistance(T toCompare);

    protected abstract Comparator<T> getComparator(final int axis);
}
