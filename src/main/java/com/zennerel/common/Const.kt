/*
 * Shared string and character constants, kept in a companion object so each is a compile-time
 * constant read as Const.NAME.
 */
package com.zennerel.common

/**
 * Util class with important constants
 */
internal class Const {

    companion object {
        const val SEPARATOR = " - "
        const val DOT = "."
        const val UTF_8 = "UTF-8"
        const val EMPTY_STRING = ""
        const val BORDER_LEFT = "("
        const val BORDER_RIGHT = ")"
        const val SLASH_RIGHT_DELIMITER = "/"
        /**
         * Same slash as SLASH_RIGHT_DELIMITER, but as a Char for calls that take a Char.
         */
        const val SLASH_RIGHT_DELIMITER_CHART = '/'
        const val NEW_LINE = "\n"
        const val EDIT_PLAYLIST = "editingPlaylist"
        const val NAME_OF_PLAYLIST = "nameOfPlaylist"
        const val NO_KEEP_AWAKE = "no-keep-awake"
        const val KEEP_AWAKE = "keep-awake"
        const val EMPTY_SPACE = " "
        const val HZ = "Hz"
        const val DB = "dB"
        const val MIC = "MIC"
        const val DRAWABLE = "drawable://"
    }
}
