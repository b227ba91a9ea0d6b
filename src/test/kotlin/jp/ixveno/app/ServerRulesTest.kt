/*
 * Checks BiodiaryApi and syncObservations without the UI, against BiodiaryStubServer and the GBIF
 * stub. The first test covers request's URL check and which error message a failure carries. The
 * second covers how the cached Pi ticket follows the session. The third covers how sync merges
 * server records into the local store and writes the result back. Each test opens its own stub
 * server and closes it through use.
 */
package jp.ixveno.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import jp.ixveno.stubs.BiodiaryStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules the account and sync jobs rest on: request()'s checks and errors, Pi tickets, sync's merge. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun requestChecksTheUrlAndShowsTheServersError() = BiodiaryStubServer().use { server ->
        val noScheme = assertThrows(IllegalArgumentException::class.java) { BiodiaryApi.request("localhost:8080", "/api/status") }
        assertEquals("接続先URLは https:// から入力してください", noScheme.message)
        // A refused login carries the server's error text as the IllegalStateException message.
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { BiodiaryApi.login(server.baseUrl, "nobody", "x") } }
        assertEquals("ログイン名またはパスワードが違います", refused.message)
        // A reply without an "error" text gets the client's own message with the status.
        val bare = assertThrows(IllegalStateException::class.java) { BiodiaryApi.request(gbifStub(), "/species/999") }
        assertEquals("サーバーとの通信に失敗しました（404", bare.message)
    }

    @Test
    fun piTicketIsReusedForItsSessionOnly() = BiodiaryStubServer().use { server ->
        val first = otherMember(server.baseUrl, "kiko", server.inviteCode)
        runBlocking { BiodiaryApi.notifications(first) }
        val ticket = BiodiaryApi.cachedPiTicket!!
        runBlocking { BiodiaryApi.notifications(first) }
        // A second call with the same session reuses the cached ticket unchanged.
        assertEquals(ticket, BiodiaryApi.cachedPiTicket)
        val second = otherMember(server.baseUrl, "miki", server.inviteCode)
        runBlocking { BiodiaryApi.notifications(second) }
        // Another member's session gets a new ticket, with a different identity and that session's
        // token.
        assertNotEquals(ticket.identity, BiodiaryApi.cachedPiTicket!!.identity)
        assertEquals(second.token, BiodiaryApi.cachedPiTicket!!.sessionToken)
    }

    @Test
    fun syncKeepsLocalRecordsReplacesRemoteOnesAndKeepsPrivatePlaces() = BiodiaryStubServer().use { server ->
        val me = otherMember(server.baseUrl, "yuki")
        val photo = jpeg(File(context.cacheDir, "p.jpg"))
        // On the server: a private record (placed at the capital) and a new one.
        serverRecord(me, "BD-0000000000B1", "カワセミ（改）", photo) {
            put("latitude", 35.0212).put("longitude", 135.7556).put("place", "").put("locationPrivate", true).put("prefecture", "京都府")
        }
        serverRecord(me, "BD-0000000000B2", "アオサギ", photo)
        // C1 has no owner. B1 is yuki's record with the precise place. B9 is yuki's record but
        // does not exist on the server.
        val local = Observation("BD-0000000000C1", "庭のメジロ", photo.absolutePath, 1L, 34.0, 134.0)
        val privateOne = Observation("BD-0000000000B1", "カワセミ", photo.absolutePath, 1L, 35.0301, 135.7722, place = "下鴨", locationPrivate = true, prefecture = "京都府", ownerAccountId = me.accountId)
        val gone = Observation("BD-0000000000B9", "消えた記録", photo.absolutePath, 1L, 35.0, 135.0, ownerAccountId = me.accountId)
        runBlocking { ObservationStore.replaceAll(context, listOf(local, privateOne, gone)) }

        val merged = runBlocking { syncObservations(me, context) }.associateBy { it.id }
        // C1 stays as a local-only record, B2 arrives from the server, and B9 is dropped because
        // the server no longer has it.
        assertEquals(setOf("BD-0000000000C1", "BD-0000000000B1", "BD-0000000000B2"), merged.keys)
        val kept = merged.getValue("BD-0000000000B1")
        assertEquals("カワセミ（改）", kept.name)
        // The server's name wins, but the private record keeps its local coordinates and place
        // instead of the server's fixed point.
        assertEquals(listOf(35.0301, 135.7722, "下鴨"), listOf(kept.latitude, kept.longitude, kept.place))
        // sync stores the merged list in the same order it returns.
        assertEquals(merged.values.toList(), runBlocking { ObservationStore.load(context) })
    }
}
