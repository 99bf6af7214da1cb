/*
 * Holds one HTTP reply's raw body bytes, status code, and headers, with one string value per
 * header name.
 */
package com.peldenia.music.data.remote

internal data class HttpResponse(
	val bodyBytes: ByteArray,
	val statusCode: Int,
	val headers: Map<String, String>,
)
