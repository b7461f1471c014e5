/*
 * Holds a CORE reply's status, JSON body (null on 304), ETag and manifest headers.
 */
package app.welcometv.player.core

import org.json.JSONObject

data class CoreHttpResponse(
    val status: Int,
    val body: JSONObject?,
    val etag: String = "",
    val manifestVersionHeader: String = "",
    val manifestSchemaHeader: String = ""
)
