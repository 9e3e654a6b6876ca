/*
 * A one-method callback through which a background task hands back its result.
 */
package com.quasanor.tachograf.util.geocode;

public interface TaskFinishedCallback<T> {
    void onTaskFinished(T result);
}
