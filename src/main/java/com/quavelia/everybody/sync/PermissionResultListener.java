/*
 * Callback contract delivering a permission request's code, requested permissions and grant
 * results.
 */
package com.quavelia.everybody.sync;

public interface PermissionResultListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
