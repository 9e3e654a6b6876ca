/*
 * Lets a listener react separately to a short click and a long click on WT.
 */
package com.quasanor.tachograf.util;

public interface IDriveActivityListener {

    void onWTShortClick();

    void onWTLongClick();

}
