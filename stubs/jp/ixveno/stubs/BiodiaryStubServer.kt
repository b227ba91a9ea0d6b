/*
 * Stand-in for the Biodiary community server, which can't be had here. A small in-memory server on
 * the JDK's HttpServer that answers every path the app calls, with its own rules: accounts with
 * passwords and tokens, Pi tickets, a community joined with an invite code (a setting), records with
 * revisions and photos, sharing, likes per account, threaded comments with paging, and notifications
 * that other members' likes and comments create. Built beside the tests, never into the app.
 * Settings: system properties stub.inviteCode (default IXVENO-2026) and stub.port (default: a free port).
 */
package jp.ixveno.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BiodiaryStubServer(
    val inviteCode: String = System.getProperty("stub.inviteCode", "IXVENO-2026"),
    port: Int = Integer.getInteger("stub.port", 0),
) : AutoCloseable {
    private class Account(val id: String, val loginName: String, val password: String, var displayName: String, val registeredAt: Long) {
        var message = ""
        var communityMember = false
        var avatar: ByteArray? = null
        var avatarVersion = 0L
        var tagGroups = JSONArray()
    }

    private class Post(val id: String, val owner: Account, val createdAt: Long) {
        var content = JSONObject()
        var photos = listOf<ByteArray>()
        var revision = 0L
        var shared = false
        val likes = linkedSetOf<String>()
    }

    private class Comment(val id: String, val postId: String, val parentId: String?, val author: Account, var body: String, val createdAt: Long) {
        var editedAt = 0L
        var deleted = false
    }

    private class Notice(val id: Long, val recipient: String, val post: Post, val summary: String, val actor: Account, val createdAt: Long) {
        var read = false
    }

    private class Failure(val status: Int, message: String) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val accounts = linkedMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    private val identities = mutableMapOf<String, Pair<String, Long>>()
    private val posts = linkedMapOf<String, Post>()
    private val comments = mutableListOf<Comment>()
    private val notices = mutableListOf<Notice>()
    private var communityName = "いくすべの森"
    private var commentCounter = 0
    private var noticeCounter = 0L

    val baseUrl: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val binary = binaryRoute(exchange, method, path)
            if (binary != null) return send(exchange, 200, binary, "image/jpeg")
            send(exchange, 200, route(exchange, method, path, query, body).toString().toByteArray(), "application/json; charset=utf-8")
        } catch (failure: Failure) {
            send(exchange, failure.status, JSONObject().put("error", failure.message).toString().toByteArray(), "application/json; charset=utf-8")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun fail(status: Int, message: String): Nothing = throw Failure(status, message)

    private fun caller(exchange: HttpExchange): Account {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)
        val identity = exchange.requestHeaders.getFirst("X-Biodiary-Identity")?.let(identities::get)
            ?.takeIf { it.second > System.currentTimeMillis() }?.first
        return accounts[bearer ?: identity ?: fail(401, "ログインし直してください")] ?: fail(401, "ログインし直してください")
    }

    private fun member(exchange: HttpExchange) = caller(exchange).also {
        if (!it.communityMember) fail(403, "コミュニティに参加していません")
    }

    private fun newId() = "BD-" + UUID.randomUUID().toString().replace("-", "").take(12).uppercase()

    private fun accountJson(account: Account) = JSONObject()
        .put("id", account.id)
        .put("accountId", account.id)
        .put("loginName", account.loginName)
        .put("displayName", account.displayName)
        .put("message", account.message)
        .put("communityMember", account.communityMember)
        .put("registeredAt", account.registeredAt)
        .put("avatarVersion", account.avatarVersion)
        .put("avatarUpdatedAt", account.avatarVersion)
        .put("avatarUrl", if (account.avatar != null) "/api/v1/community/members/${account.id}/avatar" else "")

    private fun signedIn(account: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = account.id
        return JSONObject().put("token", token).put("account", accountJson(account))
    }

    // Owners see their own records; members see shared ones.
    private fun visiblePost(exchange: HttpExchange, id: String): Post {
        val account = caller(exchange)
        val post = posts[id] ?: fail(404, "投稿が見つかりません")
        if (post.owner != account && !(post.shared && account.communityMember)) fail(403, "この投稿は見られません")
        return post
    }

    private fun postJson(post: Post, viewer: Account): JSONObject {
        val json = JSONObject(post.content.toString())
        val photoUrls = post.photos.indices.map { "/api/v1/observations/${post.id}/photos/$it" }
        return json.put("id", post.id).put("", post.id)
            .put("shared", post.shared)
            .put("owner", JSONObject().put("accountId", post.owner.id).put("loginName", post.owner.loginName).put("displayName", post.owner.displayName))
            .put("createdAt", post.createdAt)
            .put("likeCount", post.likes.size)
            .put("likedByMe", viewer.id in post.likes)
            .put("photoUrls", JSONArray(photoUrls))
            .put("photoUrl", photoUrls.firstOrNull().orEmpty())
            .put("thumbnailUrl", photoUrls.firstOrNull().orEmpty())
            .put("serverRevision", post.revision)
            .put("tagGroups", post.owner.tagGroups)
            .put("apiVersion", 1)
    }

    private fun commentJson(comment: Comment) = JSONObject()
        .put("id", comment.id)
        .put("parentId", comment.parentId ?: JSONObject.NULL)
        .put("body", if (comment.deleted) "" else comment.body)
        .put("createdAt", comment.createdAt)
        .put("editedAt", comment.editedAt)
        .put("deleted", comment.deleted)
        .put("author", JSONObject().put("accountId", comment.author.id).put("loginName", comment.author.loginName).put("displayName", comment.author.displayName))

    private fun notify(recipient: Account, post: Post, actor: Account, summary: String) {
        if (recipient != actor) notices += Notice(++noticeCounter, recipient.id, post, summary, actor, System.currentTimeMillis())
    }

    private fun binaryRoute(exchange: HttpExchange, method: String, path: String): ByteArray? {
        if (method != "GET") return null
        Regex("/api/v1/observations/([^/]+)/photos/(\\d+)").matchEntire(path)?.let { match ->
            return visiblePost(exchange, match.groupValues[1]).photos.getOrNull(match.groupValues[2].toInt()) ?: fail(404, "写真がありません")
        }
        Regex("/api/v1/community/members/([^/]+)/avatar").matchEntire(path)?.let { match ->
            // Anyone signed in sees their own icon; members see each other's.
            if (caller(exchange).id != match.groupValues[1]) member(exchange)
            return accounts[match.groupValues[1]]?.avatar ?: fail(404, "アイコンがありません")
        }
        return null
    }

    private fun route(exchange: HttpExchange, method: String, path: String, query: Map<String, String>, body: JSONObject): JSONObject {
        val segments = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/api/status" -> JSONObject().put("status", "使用可能").put("service", "biodiary-stub")
            method == "POST" && path == "/api/v1/register" -> register(body)
            method == "POST" && path == "/api/v1/login" -> {
                val account = accounts.values.firstOrNull { it.loginName == body.optString("loginName") }
                if (account == null || account.password != body.optString("password")) fail(401, "ログイン名またはパスワードが違います")
                signedIn(account)
            }
            method == "POST" && path == "/api/v1/logout" -> {
                tokens.remove(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
                JSONObject().put("ok", true)
            }
            method == "GET" && path == "/api/v1/auth/pi-ticket" -> {
                val account = caller(exchange)
                val identity = UUID.randomUUID().toString()
                val expiresAt = System.currentTimeMillis() / 1000 + 600
                identities[identity] = account.id to expiresAt * 1000
                JSONObject().put("baseUrl", baseUrl).put("identity", identity).put("expiresAt", expiresAt)
            }
            method == "GET" && path == "/api/v1/auth/me" -> accountJson(caller(exchange))
            method == "PUT" && path == "/api/v1/accounts/me/avatar" -> {
                val account = caller(exchange)
                val image = runCatching { Base64.getDecoder().decode(body.optString("image")) }.getOrNull()
                if (image == null || image.isEmpty()) fail(400, "画像がありません")
                account.avatar = image
                account.avatarVersion = System.currentTimeMillis()
                JSONObject().put("account", accountJson(account))
            }
            method == "PATCH" && path == "/api/v1/accounts/me/profile" -> {
                val account = caller(exchange)
                val name = body.optString("displayName").trim()
                if (name.isEmpty() || name.length > 40) fail(400, "表示名は1〜40文字で入力してください")
                account.displayName = name
                account.message = body.optString("message").take(1000)
                JSONObject().put("account", accountJson(account))
            }
            method == "POST" && path == "/api/v1/community/join" -> {
                val account = caller(exchange)
                if (body.optString("inviteCode").trim() != inviteCode) fail(403, "招待コードが正しくありません")
                account.communityMember = true
                JSONObject().put("account", accountJson(account))
            }
            path == "/api/v1/community/settings" -> {
                member(exchange)
                if (method == "PATCH") {
                    val name = body.optString("name").trim()
                    if (name.isEmpty() || name.length > 60) fail(400, "コミュニティ名は1〜60文字で入力してください")
                    communityName = name
                }
                JSONObject().put("name", communityName)
            }
            method == "PUT" && path == "/api/v1/tag-groups" -> {
                val account = caller(exchange)
                account.tagGroups = body.optJSONArray("groups") ?: fail(400, "タググループがありません")
                JSONObject().put("groups", account.tagGroups)
            }
            method == "GET" && path == "/api/v1/observations" -> {
                val account = caller(exchange)
                JSONObject().put("observations", JSONArray(posts.values.filter { it.owner == account }.map { postJson(it, account) }))
            }
            segments.size == 4 && path.startsWith("/api/v1/observations/") -> observation(exchange, method, segments[3], body)
            method == "PATCH" && path == "/api/v1/community/shared/status" -> shareStatus(exchange, body)
            method == "GET" && path == "/api/v1/community/observations/mine/reactions" -> {
                val account = member(exchange)
                JSONObject().put("items", JSONArray(posts.values.filter { it.owner == account && it.shared }.map { post ->
                    JSONObject().put("observationId", post.id).put("likes", post.likes.size)
                        .put("comments", comments.count { it.postId == post.id && !it.deleted })
                }))
            }
            method == "GET" && segments.size == 5 && path.startsWith("/api/v1/community/observations/") -> {
                val account = member(exchange)
                postJson(visiblePost(exchange, segments[4]), account)
            }
            segments.size == 6 && path.startsWith("/api/v1/community/observations/") && segments[5] == "likes" -> likes(exchange, method, segments[4])
            segments.size >= 6 && path.startsWith("/api/v1/community/observations/") && segments[5] == "comments" ->
                comment(exchange, method, segments[4], segments.getOrNull(6), query, body)
            method == "GET" && path == "/api/v1/community/members" -> {
                member(exchange)
                JSONObject().put("members", JSONArray(accounts.values.filter { it.communityMember }.map(::accountJson)))
            }
            method == "GET" && segments.size == 5 && path.startsWith("/api/v1/community/members/") -> {
                member(exchange)
                JSONObject().put("member", accountJson(accounts[segments[4]] ?: fail(404, "メンバーが見つかりません")))
            }
            method == "GET" && segments.size == 6 && segments[5] == "observations" && path.startsWith("/api/v1/community/members/") -> {
                member(exchange)
                val shared = posts.values.filter { it.owner.id == segments[4] && it.shared }.sortedByDescending { it.createdAt }
                val offset = query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
                val page = shared.drop(offset).take(limit)
                JSONObject().put("apiVersion", 1).put("total", shared.size).put("nextOffset", offset + page.size).put("hasMore", offset + page.size < shared.size)
                    .put("observations", JSONArray(page.map { post ->
                        JSONObject().put("id", post.id).put("name", post.content.optString("name")).put("category", post.content.optString("category"))
                            .put("thumbnailUrl", "/api/v1/observations/${post.id}/photos/0")
                    }))
            }
            method == "GET" && path == "/api/v1/notifications" -> {
                val account = member(exchange)
                val mine = notices.filter { it.recipient == account.id }.sortedByDescending { it.id }
                val before = query["before"]?.toLongOrNull()
                val older = mine.filter { before == null || it.id < before }
                val page = older.take(20)
                JSONObject().put("unreadCount", mine.count { !it.read }).put("newestId", mine.firstOrNull()?.id ?: 0L)
                    .put("hasMore", older.size > page.size).put("nextBefore", page.lastOrNull()?.id ?: 0L)
                    .put("notifications", JSONArray(page.map { notice ->
                        JSONObject().put("id", notice.id).put("observationId", notice.post.id).put("summary", notice.summary)
                            .put("createdAt", notice.createdAt).put("read", notice.read).put("actorName", notice.actor.displayName)
                            .put("taxonSnapshot", notice.post.content.optString("name"))
                    }))
            }
            method == "PUT" && path == "/api/v1/notifications/read" -> {
                val account = member(exchange)
                val ids = body.optJSONArray("ids")?.let { array -> List(array.length()) { array.optLong(it) } }.orEmpty()
                val through = body.optLong("throughId", 0L)
                notices.filter { it.recipient == account.id && (it.id in ids || it.id <= through) }.forEach { it.read = true }
                JSONObject().put("unreadCount", notices.count { it.recipient == account.id && !it.read })
            }
            else -> fail(404, "見つかりません：$method $path")
        }
    }

    private fun register(body: JSONObject): JSONObject {
        val loginName = body.optString("loginName").trim()
        val password = body.optString("password")
        if (!loginName.matches(Regex("[A-Za-z0-9_.-]{3,32}"))) fail(400, "ログイン名は3〜32文字の英数字で入力してください")
        if (password.length < 8) fail(400, "パスワードは8文字以上にしてください")
        if (accounts.values.any { it.loginName == loginName }) fail(409, "このログイン名は使われています")
        val account = Account(newId(), loginName, password, body.optString("displayName").trim().ifBlank { loginName }, System.currentTimeMillis())
        accounts[account.id] = account
        return signedIn(account)
    }

    private fun observation(exchange: HttpExchange, method: String, id: String, body: JSONObject): JSONObject {
        val account = caller(exchange)
        return when (method) {
            "GET" -> visiblePost(exchange, id).let { JSONObject().put("serverRevision", it.revision).put("observation", postJson(it, account)) }
            "PUT" -> {
                val post = posts[id] ?: Post(id, account, System.currentTimeMillis())
                if (post.owner != account) fail(403, "自分の記録だけを更新できます")
                val photos = body.optJSONArray("photos")?.let { array -> List(array.length()) { Base64.getDecoder().decode(array.getString(it)) } }.orEmpty()
                if (photos.size !in 1..4) fail(400, "写真は1〜4枚で送ってください")
                post.content = JSONObject(body.toString()).apply { remove("photos") }
                post.photos = photos
                post.revision++
                posts[id] = post
                JSONObject().put("serverRevision", post.revision)
            }
            "DELETE" -> {
                val post = posts[id] ?: fail(404, "投稿が見つかりません")
                if (post.owner != account) fail(403, "自分の記録だけを削除できます")
                posts.remove(id)
                comments.removeAll { it.postId == id }
                notices.removeAll { it.post == post }
                JSONObject().put("ok", true)
            }
            else -> fail(405, "使えない操作です")
        }
    }

    private fun shareStatus(exchange: HttpExchange, body: JSONObject): JSONObject {
        val account = member(exchange)
        val items = body.optJSONObject("items") ?: fail(400, "items がありません")
        val results = JSONObject()
        items.keys().forEach { id ->
            val item = items.getJSONObject(id)
            val post = posts[id] ?: fail(404, "投稿が見つかりません")
            if (post.owner != account) fail(403, "自分の記録だけを共有できます")
            if (item.optLong("expectedRevision") != post.revision) fail(409, "記録が更新されています。同期してからやり直してください")
            post.shared = item.optBoolean("shared")
            results.put(id, JSONObject().put("status", "ok").put("shared", post.shared))
        }
        return JSONObject().put("results", results)
    }

    private fun likes(exchange: HttpExchange, method: String, id: String): JSONObject {
        val account = member(exchange)
        val post = visiblePost(exchange, id)
        if (method != "GET" && post.owner == account) fail(403, "自分の投稿にはいいねできません")
        when (method) {
            "PUT" -> if (post.likes.add(account.id)) notify(post.owner, post, account, "${account.displayName}さんがいいねしました")
            "DELETE" -> post.likes.remove(account.id)
        }
        return JSONObject().put("likeCount", post.likes.size).put("likedByMe", account.id in post.likes)
    }

    private fun comment(exchange: HttpExchange, method: String, postId: String, commentId: String?, query: Map<String, String>, body: JSONObject): JSONObject {
        val account = member(exchange)
        val post = visiblePost(exchange, postId)
        val thread = comments.filter { it.postId == postId }
        if (commentId == null && method == "GET") {
            // Pages of 20, newest first; before is the oldest id already shown.
            val end = query["before"]?.let { before -> thread.indexOfFirst { it.id == before }.takeIf { it >= 0 } } ?: thread.size
            val start = (end - 20).coerceAtLeast(0)
            return JSONObject().put("apiVersion", 1).put("comments", JSONArray(thread.subList(start, end).map(::commentJson)))
                .put("nextBefore", if (start > 0) thread[start].id else JSONObject.NULL)
        }
        if (commentId == null && method == "POST") {
            val text = body.optString("body").trim()
            if (text.isEmpty() || text.length > 1000) fail(400, "コメントは1〜1000文字で入力してください")
            val parentId = body.optString("parentId").takeUnless { it.isBlank() || it == "null" }
            val parent = parentId?.let { id -> thread.firstOrNull { it.id == id } ?: fail(404, "返信先のコメントがありません") }
            val created = Comment("c%06d".format(++commentCounter), postId, parentId, account, text, System.currentTimeMillis())
            comments += created
            notify(post.owner, post, account, "${account.displayName}さんがコメントしました")
            if (parent != null && parent.author != post.owner) notify(parent.author, post, account, "${account.displayName}さんが返信しました")
            return JSONObject().put("comment", commentJson(created))
        }
        val target = thread.firstOrNull { it.id == commentId } ?: fail(404, "コメントが見つかりません")
        if (target.author != account) fail(403, "自分のコメントだけを変更できます")
        if (target.deleted) fail(410, "削除されたコメントです")
        when (method) {
            "PATCH" -> {
                val text = body.optString("body").trim()
                if (text.isEmpty() || text.length > 1000) fail(400, "コメントは1〜1000文字で入力してください")
                target.body = text
                target.editedAt = System.currentTimeMillis()
            }
            "DELETE" -> target.deleted = true
            else -> fail(405, "使えない操作です")
        }
        return JSONObject().put("comment", commentJson(target))
    }
}
