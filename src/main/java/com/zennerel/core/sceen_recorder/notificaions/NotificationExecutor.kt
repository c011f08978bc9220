/*
 * Wraps a NotificationBuilder bound to the given context, so a finished recording is first handed
 * to the media scanner and then announced with a tappable notification.
 */
package com.zennerel.core.sceen_recorder.notificaions

import android.content.Context
import java.io.File

class NotificationExecutor(context: Context) {
    var context: Context
    private val tag: String = "NotificationHandler"
    private val notificationBuilder: NotificationBuilder

    fun addToGalleryAndShowNotification(file: File) {
        notificationBuilder.addVideoToGallery(file)
        notificationBuilder.showRecordedVideoNotification(file)
    }

    init {
        this.context = context
        notificationBuilder = NotificationBuilder(this.context)
    }
}
