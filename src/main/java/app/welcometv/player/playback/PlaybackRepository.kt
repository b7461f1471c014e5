/*
 * Builds a PlaybackQueue from the active local manifest for the stored Device credential.
 * loadActive reads the credential, fetches the active manifest and orders its slides. It resolves
 * image and video slides to local files through the cached asset record and AssetStore, filters
 * HTML slides by their validity window, and then resolves optional background audio the same way
 * as media. Each resolved asset is written back through upsertVerifiedAsset with its absolute
 * path. A slide that cannot play is counted rather than thrown, while a missing credential, a
 * missing active manifest or a version mismatch throws IllegalStateException.
 */
package app.welcometv.player.playback

import android.content.Context
import app.welcometv.player.core.ManifestAsset
import app.welcometv.player.core.ManifestSlide
import app.welcometv.player.provisioning.CredentialStore
import app.welcometv.player.storage.AssetStore
import app.welcometv.player.storage.ManifestRepository
import app.welcometv.player.util.IsoTime

class PlaybackRepository(context: Context) {
    private val appContext = context.applicationContext
    private val credentialStore = CredentialStore(appContext)
    private val manifestRepository = ManifestRepository(appContext)
    private val assetStore = AssetStore(appContext)

    /**
     * A blank expectedManifestVersion skips the version check. A non-blank value makes the load
     * throw if the active manifest no longer has that version.
     */
    fun loadActive(expectedManifestVersion: String = ""): PlaybackQueue {
        val credential = credentialStore.read()
            ?: throw IllegalStateException("No permanent Device credential is available for playback.")
        val entity = manifestRepository.active(credential)
            ?: throw IllegalStateException("No atomically active local manifest is available.")
        val manifest = entity.manifest
        if (expectedManifestVersion.isNotBlank() && manifest.manifestVersion != expectedManifestVersion) {
            throw IllegalStateException("Active manifest changed while playback queue was being loaded.")
        }
        // Lookup by assetId. If two assets share an id, associateBy keeps the last one.
        val assetsById = manifest.assets.associateBy(ManifestAsset::assetId)
        val items = mutableListOf<PlaybackItem>()
        var invalidMediaSkipped = 0
        var htmlSlidesSkipped = 0
        var htmlSlidesAvailable = 0
        // Read once, so every HTML slide is checked against the same instant.
        val now = System.currentTimeMillis()
        // Slides are sorted by position, with slideId breaking ties. For example, (2,b), (1,c),
        // (1,a) play as a, c, b. Slide types other than image, video and html fall through the
        // when and are dropped without being counted.
        manifest.slides.sortedWith(compareBy(ManifestSlide::position, ManifestSlide::slideId)).forEach { slide ->
            when (slide.type) {
                "image", "video" -> {
                    val asset = assetsById[slide.assetId]
                    // The cached local path is handed to findUsableFast. An empty string is passed
                    // when there is no cache entry.
                    val cached = asset?.let { manifestRepository.cachedAsset(it.sha256) }
                    val file = asset?.let { assetStore.findUsableFast(it, cached?.localPath.orEmpty()) }
                    // A slide whose assetId is missing from the manifest, or whose asset has no
                    // usable local file, is counted in invalidMediaSkipped instead of failing the
                    // load.
                    if (asset == null || file == null) {
                        invalidMediaSkipped += 1
                    } else {
                        manifestRepository.upsertVerifiedAsset(asset, file.absolutePath)
                        // durationMs is raised to at least 1, so 0 or a negative value becomes 1.
                        // loop and useMediaAudio are forced to false for image slides.
                        items += PlaybackItem(
                            slideId = slide.slideId,
                            position = slide.position,
                            type = slide.type,
                            durationMode = slide.durationMode,
                            durationMs = slide.durationMs.coerceAtLeast(1L),
                            assetId = asset.assetId,
                            filename = asset.filename,
                            mimeType = asset.mimeType,
                            sha256 = asset.sha256,
                            file = file,
                            loop = slide.type == "video" && slide.loop,
                            useMediaAudio = slide.type == "video" && slide.useMediaAudio,
                        )
                    }
                }
                "html" -> {
                    val validFrom = IsoTime.parseMillis(slide.validFrom)
                    val validUntil = IsoTime.parseMillis(slide.validUntil)
                    // A non-positive parse result means that bound is absent. The window includes
                    // validFrom and excludes validUntil, so a slide whose validUntil equals now is
                    // already skipped.
                    if ((validFrom > 0L && now < validFrom) || (validUntil > 0L && now >= validUntil)) {
                        htmlSlidesSkipped += 1
                    } else {
                        htmlSlidesAvailable += 1
                        // The display filename is the first non-blank of htmlLabel, provider and
                        // htmlUrl, falling back to "HTML slide <slideId>".
                        items += PlaybackItem(
                            slideId = slide.slideId,
                            position = slide.position,
                            type = "html",
                            durationMode = slide.durationMode,
                            durationMs = slide.durationMs.coerceAtLeast(1L),
                            filename = slide.htmlLabel.ifBlank { slide.provider.ifBlank { slide.htmlUrl.ifBlank { "HTML slide ${slide.slideId}" } } },
                            htmlUrl = slide.htmlUrl,
                            htmlContent = slide.htmlContent,
                            htmlKey = slide.htmlKey,
                            htmlLabel = slide.htmlLabel,
                            htmlBaseUrl = slide.htmlBaseUrl,
                            provider = slide.provider,
                            validFrom = slide.validFrom,
                            validUntil = slide.validUntil,
                        )
                    }
                }
            }
        }
        var backgroundAudio: PlaybackAudioItem? = null
        var backgroundAudioError = ""
        // Without background audio in the manifest, backgroundAudio stays null and
        // backgroundAudioError stays empty.
        manifest.backgroundAudio?.let { audio ->
            val asset = assetsById[audio.assetId]
            // Only an asset whose mediaType is audio gets a cache lookup and file search. Any
            // other asset skips both and ends in the error branch.
            val cached = asset?.takeIf { it.mediaType == "audio" }?.let { manifestRepository.cachedAsset(it.sha256) }
            val file = asset?.takeIf { it.mediaType == "audio" }?.let {
                assetStore.findUsableFast(it, cached?.localPath.orEmpty())
            }
            if (asset != null && asset.mediaType == "audio" && file != null) {
                manifestRepository.upsertVerifiedAsset(asset, file.absolutePath)
                backgroundAudio = PlaybackAudioItem(
                    assetId = asset.assetId,
                    filename = asset.filename,
                    mimeType = asset.mimeType,
                    sha256 = asset.sha256,
                    file = file,
                    loop = audio.loop,
                )
            } else {
                // The error text separates a missing or non-audio asset from an audio asset with
                // no usable local file. Either way the queue is still returned rather than
                // throwing.
                backgroundAudioError = if (asset == null || asset.mediaType != "audio") {
                    "Background audio references an unavailable audio Asset."
                } else {
                    "Background audio is missing or has the wrong local byte size: ${asset.filename}."
                }
            }
        }
        // htmlSlidesAvailable counts only HTML items. Image and video items appear in items but
        // have no counter of their own.
        return PlaybackQueue(
            manifestVersion = manifest.manifestVersion,
            canvasWidth = manifest.canvasWidth,
            canvasHeight = manifest.canvasHeight,
            items = items,
            backgroundAudio = backgroundAudio,
            backgroundAudioError = backgroundAudioError,
            htmlSlidesAvailable = htmlSlidesAvailable,
            htmlSlidesSkipped = htmlSlidesSkipped,
            invalidMediaSkipped = invalidMediaSkipped,
        )
    }
}
