/*
 * IOException subtype for local write failures, kept apart from network errors.
 */
package app.welcometv.player.sync

import java.io.IOException

class AssetStorageException(
  message: String,
  cause: Throwable? = null
) : IOException(message, cause)
