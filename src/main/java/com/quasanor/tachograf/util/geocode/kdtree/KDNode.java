/*
 * A node of the KD tree: one stored item with its left and right subtrees, all fixed at
 * construction.
 */
package com.quasanor.tachograf.util.geocode.kdtree;

public class KDNode<T> {
    final KDNode<T> left;
    final KDNode<T> right;
    final T location;

    public KDNode(KDNode<T> left, KDNode<T> right, T location) {
        this.left = left;
        this.right = right;
        this.location = location;
    }
}
