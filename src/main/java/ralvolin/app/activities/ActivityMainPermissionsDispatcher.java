/*
 * Gates three ActivityMain actions behind the coarse-location permission. Each WithCheck method
 * runs its action at once when the permission is already held, and otherwise asks the system for
 * it under a request code of its own. The activity must forward its permission result to
 * onRequestPermissionsResult, which maps the code back to the action. It runs the action only on a
 * full grant, and a denial does nothing.
 */
package ralvolin.app.activities;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ActivityMainPermissionsDispatcher {
    /**
     * Codes 0, 1 and 2 must stay distinct, since onRequestPermissionsResult tells the three
     * actions apart only by this number.
     */
    private static final int REQUEST_ONMYLOCATIONBUTTONCLICKED = 0;
    private static final String[] PERMISSION_ONMYLOCATIONBUTTONCLICKED = new String[]{"android.permission.ACCESS_COARSE_LOCATION"};
    private static final int REQUEST_ONREPORTCLICKED = 1;
    private static final String[] PERMISSION_ONREPORTCLICKED = new String[]{"android.permission.ACCESS_COARSE_LOCATION"};
    private static final int REQUEST_ENABLEUSERLOCATIONDOT = 2;
    private static final String[] PERMISSION_ENABLEUSERLOCATIONDOT = new String[]{"android.permission.ACCESS_COARSE_LOCATION"};

    private ActivityMainPermissionsDispatcher() {
    }

    static void onMyLocationButtonClickedWithCheck(ActivityMain target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONMYLOCATIONBUTTONCLICKED)) {
            target.onMyLocationButtonClicked();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ONMYLOCATIONBUTTONCLICKED, REQUEST_ONMYLOCATIONBUTTONCLICKED);
        }
    }

    static void onReportClickedWithCheck(ActivityMain target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONREPORTCLICKED)) {
            target.onReportClicked();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ONREPORTCLICKED, REQUEST_ONREPORTCLICKED);
        }
    }

    static void enableUserLocationDotWithCheck(ActivityMain target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ENABLEUSERLOCATIONDOT)) {
            target.enableUserLocationDot();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ENABLEUSERLOCATIONDOT, REQUEST_ENABLEUSERLOCATIONDOT);
        }
    }

    /**
     * verifyPermissions needs every entry in grantResults to be granted, so one denial skips the
     * action. An empty array, as after a cancelled dialog, also counts as not granted.
     */
    static void onRequestPermissionsResult(ActivityMain target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ONMYLOCATIONBUTTONCLICKED:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onMyLocationButtonClicked();
                }
                break;
            case REQUEST_ONREPORTCLICKED:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onReportClicked();
                }
                break;
            case REQUEST_ENABLEUSERLOCATIONDOT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.enableUserLocationDot();
                }
                break;
            // Codes not issued by this class, such as those from other permission requests in the
            // activity, fall through here and are ignored.
            default:
                break;
        }
    }
}
