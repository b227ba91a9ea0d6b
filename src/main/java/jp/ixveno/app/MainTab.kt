/*
 * The four main tabs: map, encyclopedia, community and personal.
 */
package jp.ixveno.app

internal enum class MainTab {
    MAP,
    ENCYCLOPEDIA,
    COMMUNITY,
    PERSONAL,
}
