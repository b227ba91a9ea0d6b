/*
 * Stand-in for the four GBIF species paths that TaxonomyLookup calls, which can't be reached here:
 * search by Japanese (vernacular) or scientific name, a usage, its parents and its vernacular names,
 * served from the small data file stubs/gbif-taxa.json (a few species with Japanese names and their
 * parents). Point the app at it with the system property gbif.api.root.
 */
package jp.ixveno.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class GbifStubServer(data: File = File("stubs/gbif-taxa.json")) : AutoCloseable {
    private val taxa = JSONArray(data.readText()).let { array -> List(array.length(), array::getJSONObject) }.associateBy { it.getInt("key") }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val apiRoot: String get() = "http://localhost:${server.address.port}/v1"

    init {
        server.createContext("/v1/species") { exchange -> handle(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun usage(taxon: JSONObject) = JSONObject()
        .put("key", taxon.getInt("key"))
        .put("rank", taxon.getString("rank"))
        .put("canonicalName", taxon.getString("canonicalName"))
        .put("scientificName", taxon.optString("scientificName").ifBlank { taxon.getString("canonicalName") })
        .put("vernacularName", taxon.optString("ja"))

    private fun handle(exchange: HttpExchange) {
        val segments = exchange.requestURI.path.removePrefix("/v1/species").trim('/').split('/').filter(String::isNotEmpty)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val taxon = segments.firstOrNull()?.toIntOrNull()?.let(taxa::get)
        val body: String? = when {
            segments == listOf("search") -> {
                val q = query["q"].orEmpty().trim()
                val rank = query["rank"]
                val byScientific = query["qField"] == "SCIENTIFIC"
                // An empty q finds nothing here, while GBIF's search without q still lists names.
                val hits = taxa.values.filter { (rank == null || it.getString("rank") == rank) && q.isNotEmpty() }.filter {
                    if (byScientific) it.getString("canonicalName").contains(q, ignoreCase = true) else it.optString("ja").contains(q)
                }
                // Only results is returned here; GBIF's search also wraps it with paging fields
                // such as offset, limit, count and endOfRecords.
                JSONObject().put("results", JSONArray(hits.take(query["limit"]?.toIntOrNull() ?: 20).map(::usage))).toString()
            }
            taxon == null -> null
            segments.size == 1 -> usage(taxon).toString()
            segments[1] == "parents" -> JSONArray(generateSequence(taxa[taxon.optInt("parentKey")]) { taxa[it.optInt("parentKey")] }.toList().reversed().map(::usage)).toString()
            // A bare array here; GBIF answers vernacularNames with a paged object whose results
            // hold the names.
            segments[1] == "vernacularNames" -> JSONArray(listOfNotNull(taxon.optString("ja").takeIf(String::isNotBlank)?.let {
                JSONObject().put("vernacularName", it).put("language", "ja").put("preferred", true)
            })).toString()
            else -> null
        }
        val bytes = (body ?: JSONObject().put("message", "not found").toString()).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
