/*
 * Pairs a track id with the number of times that track was played.
 */
package com.zennerel.core.local_database.models

class PlayedTrackObject(var id: Int, var trackId: Int, var timesPlayed: Int)
