package jp.ixveno.app

/** 管理者だけが外せる「攻撃的な投稿」タグの名前。 */
const val SOCIAL_AGGRESSIVE_TAG_NAME = "攻撃的な投稿"

/** A tag on a shared post: its name, who put it there and its catalogue category. */
data class ObservationTag(val name: String, val accountId: String = "", val category: String = "")
