/*
 * Carries a failed CORE reply's HTTP status, error code, message, retry delay and details.
 */
package app.welcometv.player.core

import org.json.JSONObject

class CoreApiException(
    val httpStatus: Int,
    val coreCode: String,
    override val message: String,
    val retryAfterSeconds: Long? = null,
    val details: JSONObject? = null
) : Exception(message)
