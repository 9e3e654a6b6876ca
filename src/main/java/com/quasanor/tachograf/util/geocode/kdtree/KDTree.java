/*
 * Builds a balanced k-d tree from a list of items and answers nearest-neighbour queries on it.
 * Each level sorts by one axis, cycling through three, and stores the median at the node. Search
 * descends to the side the target falls on, then visits the other side only when the splitting
 * plane is closer than the best match so far.
 */
package com.quasanor.tachograf.util.geocode.kdtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KDTree<T extends KDNodeComparator<T>> {
    private KDNode<T> root;

    public KDTree(List<T> items) {
        root = createKDTree(items, 0);
    }

    public T findNearest(T target) {
        return findNearest(root, target, 0).location;
    }

    private KDNode<T> createKDTree(List<T> items, int level) {
        if (items.isEmpty()) {
            return null;
        }
        final int axis = level % 3;
        // Sorts the passed list in place, using the first item's comparator for this axis.
        Collections.sort(items, items.get(0).getComparator(axis));
        // With 5 items the median is index 2: indices 0–1 form the left subtree, 3–4 the right,
        // and the median belongs to neither.
        final int medianIndex = items.size() / 2;
        return new KDNode<T>(createKDTree(new ArrayList<T>(items.subList(0, medianIndex)), level + 1)
                , createKDTree(new ArrayList<T>(items.subList(medianIndex + 1, items.size())), level + 1)
                , items.get(medianIndex));
    }

    /**
     * @return the nearest neighbor in the subtree rooted at the given node
     */
    private KDNode<T> findNearest(KDNode<T> current, T target, int level) {
        final int axis = level % 3;
        final int comparison = target.getComparator(axis).compare(target, current.location);
        final KDNode<T> nearerChild = comparison < 0 ? current.left : current.right;
        final KDNode<T> furtherChild = comparison < 0 ? current.right : current.left;
        // When the near side is empty, descent ends and the current node is the first candidate.
        KDNode<T> best = nearerChild == null
                ? current
                : findNearest(nearerChild, target, level + 1);

        if (current.location.squaredDistance(target) < best.location.squaredDistance(target)) {
            best = current;
        }
        // The far subtree can hold a closer item only if the distance along this axis to the
        // splitting plane is smaller than the best squared distance found so far.
        if (furtherChild != null && current.location.axisSquaredDistance(target, axis) < best.location.squaredDistance(target)) {
            KDNode<T> possibleBest = findNearest(furtherChild, target, level + 1);
            if (possibleBest.location.squaredDistance(target) < best.location.squaredDistance(target)) {
                best = possibleBest;
            }
        }

        return best;
    }
}
