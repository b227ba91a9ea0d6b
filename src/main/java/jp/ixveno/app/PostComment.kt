package jp.ixveno.app

private data class PostComment(val id: String, val parentId: String?, val body: String, val createdAt: Long, val deleted: Boolean, val author: CommunityMember, val editedAt: Long = 0L)
