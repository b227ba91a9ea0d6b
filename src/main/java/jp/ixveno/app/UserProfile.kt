/*
 * Holds a user's name, avatar path, account ID, message and registration time.
 */
package jp.ixveno.app

data class UserProfile(
    val name: String,
    val avatarPath: String,
    val accountId: String,
    val message: String,
    val registeredAt: Long
)
