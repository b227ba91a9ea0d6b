package jp.ixveno.app

import jp.ixveno.stubs.GbifStubServer

/** One GBIF stand-in for the whole test run: TaxonomyLookup reads gbif.api.root once. */
fun gbifStub(): String = System.getProperty("gbif.api.root") ?: GbifStubServer().apiRoot.also { System.setProperty("gbif.api.root", it) }
