/*
 * Checks and requests the runtime permissions the app needs and tracks how the last request ended.
 * From Android 13 (TIRAMISU) on it uses one required set, optionally joined with extra
 * permissions; on older versions it uses a fixed set and ignores includeOptional.
 * requestPermissions either finds everything granted and records GRANTED at once, or starts the
 * system request and records REQUESTING. The host Activity must then pass the result to
 * onRequestPermissionsResult, which records GRANTED or FAILED_OR_NOT_FULLY_GRANTED.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.monetization.AppLogger
import com.zennerel.common.Commons
import com.zennerel.music_player.R

class PermissionHandler(private val context: Context) {
    private val tag = "HandleAppPermissions"

    /**
     * Used only below Android 13, by both hasPermissions and requestPermissions.
     */
    private val mustHavePermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NOTIFICATION_POLICY,
        Manifest.permission.READ_PHONE_STATE,
    )

    /**
     * Required set from Android 13 on. hasPermissions checks only this set, never the optional
     * ones.
     */
    private val permissions = arrayOf(
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.ACCESS_NOTIFICATION_POLICY,
        Manifest.permission.POST_NOTIFICATIONS
    )

    private val optionalPermissions = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.RECORD_AUDIO,
        // CallStateReceiver hears of calls only with it.
        Manifest.permission.READ_PHONE_STATE
    )

    /**
     * The same code is passed to the request and compared in onRequestPermissionsResult, so
     * results for other request codes are ignored.
     */
    private val requestCode = 1

    private var state: PermissionState = PermissionState.NO_INIT

    enum class PermissionState {
        NO_INIT,
        REQUESTING,
        GRANTED,
        FAILED_OR_NOT_FULLY_GRANTED
    }

    private fun areAllGranted(perms: Array<String>): Boolean {
        return perms.all {
            ContextCompat.checkSelfPermission(
                context,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun allGranted(grantResults: IntArray): Boolean {
        // An empty array would make all{} return true, so it is treated as a failure instead.
        return if (grantResults.isEmpty()) false else grantResults.all { v -> v == PackageManager.PERMISSION_GRANTED }
    }

    fun hasPermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            areAllGranted(permissions)
        else
            areAllGranted(mustHavePermissions)
    }

    fun requestPermissions(includeOptional: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val mustHavePermissionsGranted = areAllGranted(permissions)
            Log.d(tag, "mustHavePermissionsGranted: $mustHavePermissionsGranted")
            val optionalPermissionsGranted = areAllGranted(optionalPermissions)
            Log.d(tag, "optionalPermissionsGranted: $optionalPermissionsGranted")
            // The two sets share no entry, so the union has 3 + 3 = 6 permissions.
            val requestPerms = if (includeOptional) {
                val unionPermissions = mutableListOf<String>()
                unionPermissions.addAll(permissions)
                unionPermissions.addAll(optionalPermissions)
                unionPermissions.toTypedArray()
            } else {
                permissions
            }

            Log.d(tag, "Requesting for permissions: ${requestPerms.size}")
            if (!areAllGranted(requestPerms)) {
                // Casting the context to Activity requires this handler to be built with an
                // Activity. The answer arrives later through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    (context as Activity),
                    requestPerms,
                    requestCode
                )
                state = PermissionState.REQUESTING
            } else {
                // No dialog is shown when everything asked for is already granted, so no result
                // callback follows and the state is final here.
                state = PermissionState.GRANTED
            }
        } else {
            val mustHavePermissionsGrantedOlderAndroid = areAllGranted(mustHavePermissions)
            Log.d(
                tag,
                "mustHavePermissionsGrantedOlderAndroid: $mustHavePermissionsGrantedOlderAndroid"
            )
            if (!mustHavePermissionsGrantedOlderAndroid) {
                ActivityCompat.requestPermissions(
                    (context as Activity),
                    mustHavePermissions,
                    requestCode
                )
                state = PermissionState.REQUESTING
            } else {
                state = PermissionState.GRANTED
            }
        }
    }

    fun getState(): PermissionState {
        return state
    }

    fun onRequestPermissionsResult(requestId: Int, grantResults: IntArray) {
        if (requestId == requestCode) {
            // Every requested permission must be granted, so with includeOptional a refusal of one
            // optional permission still gives FAILED_OR_NOT_FULLY_GRANTED.
            if (allGranted(grantResults)) {
                state = PermissionState.GRANTED
                AppLogger.logPermissionsGranted()
            } else {
                state = PermissionState.FAILED_OR_NOT_FULLY_GRANTED
                Log.d(tag, "Not all requests permissions were granted!")
                Commons.showToast(
                    context,
                    context.getString(R.string.permissionsError),
                    duration = 4000
                )
                AppLogger.logPermissionsDenied()
            }
        }
    }
}
