/*
 * Holds a user playlist's id and name, with its tracks kept as a single string.
 */
package com.zennerel.core.local_database.models

class UserDefinedPlaylistObject(var userDefinedPlaylistId: Int = 0, var name: String? = null, var listOfTracks: String? = null)
