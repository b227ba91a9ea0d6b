/*
 * A content-type function that ignores its item and always returns null.
 */
package jp.ixveno.app

private val NotificationBellNullContentType: (Any?) -> Nothing? = { null }
