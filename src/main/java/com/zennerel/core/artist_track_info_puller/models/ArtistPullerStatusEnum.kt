package com.zennerel.core.artist_track_info_puller.models

/**
 * Outcome of one artwork pull, used to decide whether the image view should change.
 */
enum class ArtistPullerStatusEnum {
    PASSED,// Successfully pulled picture
    FAILED,// Attempted to pull picture but it failed
    DO_NOT_CHANGE,// If there's already a picture loaded by reusing list view row for example, don't try to load another
    EXISTING_IMAGE_PATH// If there's already an image in memory that should be used, because we don't need to do a search
}
