/*
 * Checks and requests the app's runtime permissions and records the outcome in permissionsStatus.
 * checkAndRequestPermissions either finds every permission already granted and sets GRANTED at
 * once, or launches the system request and sets REQUESTING. The final state is set only when the
 * hosting activity forwards its result to onRequestPermissionsResult. The context must be an
 * Activity for a request to be made.
 */
package com.zennerel.common.misc

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.zennerel.activities.R
import com.zennerel.common.Commons

class HandleAppPermissions(private val context: Context){
    enum class PermissionsStatus { NO_INIT, REQUESTING, GRANTED, FAILED_OR_NOT_FULLY_GRANTED }
    private val tag: String = "HandleAppPermissions"
    /**
     * Used on API 23 and above; it is the base set below plus the notification policy permission.
     */
    private val permissionsNeededVersionM: Array<String> = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_NOTIFICATION_POLICY
    )
    private val permissionsNeeded: Array<String> = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE
    )
    /**
     * Request code sent with the request; results carrying any other code are ignored.
     */
    private val myPermissionCode: Int = 1
    var permissionsStatus: PermissionsStatus = PermissionsStatus.NO_INIT

    /**Granted permissions are resolved instantly, while requesting permissions inside method is done and fate is resolved inside override of onRequestPermissionsResult*/
    fun checkAndRequestPermissions() {
        val permissions: Array<String> = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsNeededVersionM
        } else {
            permissionsNeeded
        }
        val status: PermissionsStatus = if(arePermissionsGranted(permissions)) {
            PermissionsStatus.GRANTED
        } else {
            requestPermissions(permissions)
            PermissionsStatus.REQUESTING
        }
        permissionsStatus = status
    }

    /**
     * Sets GRANTED only if every entry was granted; otherwise it sets FAILED_OR_NOT_FULLY_GRANTED,
     * logs and shows a toast.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        when (requestCode) {
            myPermissionCode -> {
                if (checkGrantedResults(grantResults)) {
                    permissionsStatus = PermissionsStatus.GRANTED
                } else {
                    permissionsStatus = PermissionsStatus.FAILED_OR_NOT_FULLY_GRANTED
                    Log.d(tag,"Not all permissions were granted!")
                    Commons.showToast(context, context.getString(R.string.permissionsError))
                }
            }
        }
    }

    private fun arePermissionsGranted(permissions: Array<String>): Boolean {
        return permissions.all {ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED}
    }

    private fun requestPermissions(permissions: Array<String>) {
        // The cast throws ClassCastException if this object was built with a Context that is not
        // an Activity.
        ActivityCompat.requestPermissions(context as Activity, permissions, myPermissionCode)
    }

    private fun checkGrantedResults(grantResults: IntArray): Boolean {
        // An empty array, which Android returns when the request is interrupted, counts as failure
        // instead of passing the all check vacuously.
        if(grantResults.isEmpty()) return false
        return grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
