package jp.ixveno.app

/**
 * Declaration order fixes each ordinal, so reordering changes any ordinal-based value.
 */
private enum class MainTab {
    MAP,
    ENCYCLOPEDIA,
    COMMUNITY,
    PERSONAL,
}
