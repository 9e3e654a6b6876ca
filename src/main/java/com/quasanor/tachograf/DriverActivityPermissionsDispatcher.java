/*
 * Runs DriverActivity's GPS-update and image-saving actions at once when their permission is held,
 * and otherwise requests the permission and runs the action from the permission result. Each
 * action has its own request code, so the result handler knows which one to call.
 */
package com.quasanor.tachograf;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class DriverActivityPermissionsDispatcher {
  private static final String[] PERMISSION_ENABLEGPSUPDATES = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private static final int REQUEST_ENABLEGPSUPDATES = 1;

  private static final String[] PERMISSION_SAVEIMAGE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_SAVEIMAGE = 2;

  private DriverActivityPermissionsDispatcher() {
  }

  static void enableGPSUpdatesWithPermissionCheck(DriverActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ENABLEGPSUPDATES)) {
      target.enableGPSUpdates();
    } else {
        // The action does not run now. It runs from onRequestPermissionsResult with code 1 if the
        // user grants the permission.
        ActivityCompat.requestPermissions(target, PERMISSION_ENABLEGPSUPDATES, REQUEST_ENABLEGPSUPDATES);
    }
  }

  static void saveImageWithPermissionCheck(DriverActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEIMAGE)) {
      target.saveImage();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
    }
  }

  static void onRequestPermissionsResult(DriverActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ENABLEGPSUPDATES:
        // verifyPermissions must accept the grant results for the action to run. Otherwise nothing
        // further happens for this request.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.enableGPSUpdates();
        }
        break;
      case REQUEST_SAVEIMAGE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.saveImage();
        }
        break;
      // Request codes this class did not issue are ignored.
      default:
        break;
    }
  }
}
