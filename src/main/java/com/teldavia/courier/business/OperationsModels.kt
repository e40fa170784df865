/*
 * Shared JSON helpers: null or blank text reads as null, ISO-8601 instants become epoch
 * milliseconds, and uuid makes ids canonical, throwing on malformed input.
 */
package com.teldavia.courier.business

import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

const val LEDGER_PAGE_SIZE = 50

fun JSONObject.objectOrNull(key: String) = optJSONObject(key)
fun JSONObject.textOrNull(key: String) = if (isNull(key)) null else getString(key).takeIf { it.isNotBlank() }
fun JSONObject.timeOrNull(key: String) = textOrNull(key)?.let(Instant::parse)?.toEpochMilli()
fun uuid(value: String): String = UUID.fromString(value).toString()

/**
 * The JvmName keeps this extension from clashing on the JVM with the top-level uuid(String).
 */
@JvmName("canonicalUuid")
fun String.uuid(): String = uuid(this)
fun JSONArray.objects() = List(length()) { getJSONObject(it) }
