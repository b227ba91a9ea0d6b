/*
 * Finds species on the GBIF API and builds a Japanese-named lineage for a chosen one.
 * searchJapaneseName runs a vernacular-name search and falls back to a scientific-name search,
 * turning the results into TaxonomyCandidate values. loadLineage takes one of those candidates,
 * fetches its usage and parent usages, and indexes them by rank. It then resolves a display name
 * for species, genus, family and order concurrently. Every network call goes through request,
 * which blocks and is therefore always wrapped in the IO dispatcher.
 */
package jp.ixveno.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object TaxonomyLookup {
    /**
     * Returns at most eight accepted species from the backbone dataset, preferring vernacular
     * matches. It returns an empty list when neither search yields a result with a usable key.
     */
    suspend fun searchJapaneseName(query: String): List<TaxonomyCandidate> = withContext(Dispatchers.IO) {
        val encoded = URLEncoder.encode(query, Charsets.UTF_8.name())
        val url = "$API_ROOT/species/search?q=$encoded&qField=VERNACULAR&rank=SPECIES&status=ACCEPTED&datasetKey=$GBIF_BACKBONE_KEY&limit=8"
        val response = getObject(url)
        val vernacularCandidates = parseCandidates(query, response)
        if (vernacularCandidates.isNotEmpty()) {
            vernacularCandidates
        } else {
            // Nothing matched by vernacular name; retry the same search on scientific names.
            val scientificUrl = url.replace("qField=VERNACULAR", "qField=SCIENTIFIC")
            parseCandidates(query, getObject(scientificUrl))
        }
    }

    suspend fun loadLineage(candidate: TaxonomyCandidate, searchedName: String): TaxonomyLineage = withContext(Dispatchers.IO) {
        val speciesUsage = getObject("$API_ROOT/species/${candidate.key}")
        val parents = getArray("$API_ROOT/species/${candidate.key}/parents")
        val usages = buildList {
            for (index in 0 until parents.length()) {
                parents.optJSONObject(index)?.let(::add)
            }
            add(speciesUsage)
        }.associateBy { it.optString("rank").uppercase(Locale.ROOT) }
        return@withContext coroutineScope {
            // The four rank lookups run in parallel. Each one can cost its own vernacular-name
            // request, so a lineage needs up to six HTTP calls in total.
            val results = listOf("SPECIES", "GENUS", "FAMILY", "ORDER").map { rank ->
                async(Dispatchers.IO) { rank to usages.localizedName(rank, candidate, searchedName) }
            }.awaitAll().toMap()
            TaxonomyLineage(
                species = results["SPECIES"].orEmpty(),
                speciesScientificName = speciesUsage.optString("canonicalName").ifBlank { speciesUsage.optString("scientificName") },
                genus = results["GENUS"].orEmpty(),
                family = results["FAMILY"].orEmpty(),
                order = results["ORDER"].orEmpty(),
            )
        }
    }

    private fun getObject(address: String): JSONObject = JSONObject(request(address))

    private fun getArray(address: String): JSONArray = JSONArray(request(address))

    /**
     * Connecting and reading each time out after seven seconds. Any non-2xx status throws after
     * the error body is drained. The connection is disconnected in every case, including failures.
     */
    private fun request(address: String): String {
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 7_000
        connection.readTimeout = 7_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Biodiary-Android/0.1.2")
        try {
            val statusCode = connection.responseCode
            // errorStream can be null, so the safe calls turn a missing body into an empty string.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (statusCode !in 200..299) throw IllegalStateException("GBIF API returned HTTP $statusCode")
            return body
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Skips entries that are not objects or that have a missing or negative key. When keys repeat,
     * the first entry is kept.
     */
    private fun parseCandidates(query: String, response: JSONObject): List<TaxonomyCandidate> {
        val results = response.optJSONArray("results") ?: JSONArray()
        return buildList {
            for (index in 0 until results.length()) {
                val result = results.optJSONObject(index) ?: continue
                val key = result.optInt("key", -1)
                if (key < 0) continue
                val scientificName = result.optString("scientificName")
                val canonicalName = result.optString("canonicalName").ifBlank { result.optString("scientificName") }
                // If vernacularName has no Japanese characters, for example "Japanese Tit", the
                // query is used instead, and only when the query itself is Japanese. Otherwise
                // japaneseName is empty.
                val vernacular = result.optString("vernacularName").japaneseOnly() ?: query.japaneseOnly().orEmpty()
                add(
                    TaxonomyCandidate(
                        key = key,
                        scientificName = scientificName,
                        canonicalName = canonicalName,
                        rank = result.optString("rank"),
                        japaneseName = vernacular,
                    ),
                )
            }
        }.distinctBy { it.key }
    }

    /**
     * Returns an empty string when the lineage has no usage at this rank.
     */
    private suspend fun Map<String, JSONObject>.localizedName(
        rank: String,
        candidate: TaxonomyCandidate,
        searchedName: String,
    ): String {
        val usage = this[rank] ?: return ""
        val canonicalName = usage.optString("canonicalName").ifBlank { usage.optString("scientificName") }
        val key = usage.optInt("key", -1)
        if (rank == "SPECIES") {
            // The species row never falls back to the scientific name.
            return fetchJapaneseVernacular(key)
                ?: candidate.japaneseName.japaneseOnly()
                ?: searchedName.japaneseOnly()
                ?: ""
        }
        // A usage without a key skips the vernacular request and shows its canonical name.
        if (key < 0) return canonicalName
        return fetchJapaneseVernacular(key) ?: canonicalName
    }

    private suspend fun fetchJapaneseVernacular(key: Int): String? = withContext(Dispatchers.IO) {
        // Any network or JSON failure becomes null, so callers fall back instead of failing the
        // whole lineage.
        runCatching {
            val array = getArray("$API_ROOT/species/$key/vernacularNames")
            val candidates = buildList {
                for (index in 0 until array.length()) add(array.optJSONObject(index) ?: continue)
            }.filter { it.optString("language").equals("ja", ignoreCase = true) }
                .sortedByDescending { it.optBoolean("preferred") }
            candidates.firstNotNullOfOrNull { it.optString("vernacularName").japaneseOnly() }
        }.getOrNull()
    }

    /**
     * Trims the string and keeps it only if at least one character is Han, Hiragana or Katakana.
     * For example, " シジュウカラ " yields "シジュウカラ", while "Tit" yields null.
     */
    private fun String.japaneseOnly(): String? = trim().takeIf { it.isNotEmpty() && japaneseScript.containsMatchIn(it) }

    // A setting (system property gbif.api.root) can point the lookups at another GBIF-compatible server.
    private val API_ROOT = System.getProperty("gbif.api.root", "https://api.gbif.org/v1")
    private const val GBIF_BACKBONE_KEY = "d7dddbf4-2cf0-4f39-9b2a-bb099caae36c"
    private val japaneseScript = Regex("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]")
}
