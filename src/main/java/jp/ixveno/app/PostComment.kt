/*
 * Immutable comment record; parentId may be null, and editedAt defaults to 0L when not given.
 */
package jp.ixveno.app

internal data class PostComment(val id: String, val parentId: String?, val body: String, val createdAt: Long, val deleted: Boolean, val author: CommunityMember, val editedAt: Long = 0L)
