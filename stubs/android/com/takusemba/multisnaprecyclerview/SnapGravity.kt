/*
 * Stand-in for com.takusemba.multisnaprecyclerview.SnapGravity (library
 * com.github.takusemba:multisnaprecyclerview, which no registry serves). Written for this app.
 */
package com.takusemba.multisnaprecyclerview

/** The edge (or the centre) of the list that items snap to. */
enum class SnapGravity {
    CENTER,
    START,
    END
}
