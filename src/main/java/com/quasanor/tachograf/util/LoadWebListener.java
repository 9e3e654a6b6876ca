/*
 * Reports whether a web load finished (true) or timed out (false).
 */
package com.quasanor.tachograf.util;

public interface LoadWebListener {
    void loaded(boolean loaded);
}
