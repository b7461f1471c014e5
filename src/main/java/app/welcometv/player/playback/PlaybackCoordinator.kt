/*
 * Plays a slideshow of image, video and HTML slides on a PlaybackSurface, following the Android
 * foreground/background lifecycle. Manifest queues load and images decode on one worker thread;
 * their results are posted back to the main looper, where the coordinator's state is changed. A
 * generation counter goes up on every slide change, restart, recovery, stop and release, so
 * callbacks from an older slide or load see a mismatch and do nothing. Each slide moves from
 * LOADING to PLAYING through activateSlide, or to MEDIA_ERROR through mediaFailed and a delayed
 * skip. A manifest that arrives mid-slide waits as pendingQueue until the next advance or restart.
 * Every snapshot change goes through publish, which reaches onSnapshot.
 */
package app.welcometv.player.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.welcometv.player.config.AppConfig
import app.welcometv.player.playback.audio.AudioController
import app.welcometv.player.playback.html.HtmlRenderer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PlaybackCoordinator(
    context: Context,
    private val surface: PlaybackSurface,
    private val onSnapshot: (PlaybackSnapshot) -> Unit = {}
) {
    private val appContext = context.applicationContext
    private val repository = PlaybackRepository(appContext)
    private val imageRenderer = ImageRenderer()
    private val videoRenderer: VideoRenderer = VideoRenderer(appContext, surface.playerView)
    // Worker results, timers and skips are all posted here, so the mutable fields below are only
    // changed from the main looper by those paths.
    private val main = Handler(Looper.getMainLooper())
    // A single thread runs manifest loads and image decodes one at a time, in the order they were
    // submitted.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "wtv-playback-loader")
    }

    private var released = false
    private var foreground = false
    // activeQueue is the slideshow being played; pendingQueue holds a newer verified queue until a
    // slide boundary.
    private var activeQueue: PlaybackQueue? = null
    private var pendingQueue: PlaybackQueue? = null
    // requestedVersion is the latest version asked for and loadingVersion the one whose load is in
    // flight; an empty string means none.
    private var requestedVersion = ""
    private var loadingVersion = ""
    // -1 means no slide of the active queue has been shown yet; showSlide coerces it to index 0.
    private var currentIndex = -1
    private var currentItem: PlaybackItem? = null
    private var loopCount = 0L
    // Callbacks capture this value when their work starts and are ignored if it has changed by the
    // time they run.
    private var generation = 0L
    private var consecutiveFailures = 0
    // remainingMs is the time left on the current slide, kept across pause; slideDeadlineMs is the
    // elapsedRealtime deadline, or 0 when no advance timer is running.
    private var remainingMs = 0L
    private var slideDeadlineMs = 0L
    // Each of these is the one pending callback of its kind on the main handler, so cancelTimers
    // can remove it.
    private var nextRunnable: Runnable? = null
    private var loadTimeoutRunnable: Runnable? = null
    private var skipRunnable: Runnable? = null

    // Volatile, so a thread other than the writer sees the most recent published value.
    @Volatile
    private var snapshot: PlaybackSnapshot = PlaybackSnapshot()
    // Audio and HTML state changes are merged into the snapshot and published, except after
    // release.
    private val audioController: AudioController = AudioController(appContext, videoRenderer) { audioSnapshot ->
        if (!released) publish(snapshot.copy(audio = audioSnapshot))
    }
    private val htmlRenderer: HtmlRenderer = HtmlRenderer(appContext, surface) { htmlSnapshot ->
        if (!released) publish(snapshot.copy(html = htmlSnapshot))
    }

    fun currentSnapshot(): PlaybackSnapshot {
        val current = snapshot.copy(
            audio = audioController.currentSnapshot(),
            html = htmlRenderer.currentSnapshot()
        )
        // The snapshot's elapsedMs field holds elapsed time. With durationMs 10000 and the
        // deadline 4000 ms away, it reports 6000.
        if (current.state == PlaybackState.PLAYING && current.durationMs > 0L && slideDeadlineMs > 0L) {
            // Uses the live clock rather than remainingMs, which is only refreshed by pause and
            // scheduleNext.
            val liveRemaining = (slideDeadlineMs - SystemClock.elapsedRealtime())
                .coerceIn(0L, current.durationMs)
            return current.copy(elapsedMs = (current.durationMs - liveRemaining).coerceAtLeast(0L))
        }
        return current
    }

    // Entry point for manifest updates; a disabled player or blank version stops playback,
    // otherwise the queue is loaded off the main thread.
    fun onManifestAvailable(manifestVersion: String, playerEnabled: Boolean) {
        if (released) return
        if (!playerEnabled) {
            stop("Player is disabled in CORE.")
            return
        }
        if (manifestVersion.isBlank()) {
            stop("No active slideshow is assigned.")
            return
        }
        // Repeated notices for a version that is already active, already pending or still loading
        // start no new load.
        if (manifestVersion == activeQueue?.manifestVersion || manifestVersion == pendingQueue?.manifestVersion || manifestVersion == loadingVersion) {
            return
        }
        // If version A is loading and B arrives, both fields become B, so A's result later fails
        // the loadingVersion check and is dropped.
        requestedVersion = manifestVersion
        loadingVersion = manifestVersion
        // While a slideshow is already playing, the loading state is not shown; playback continues
        // until the new queue is accepted.
        if (activeQueue == null) {
            publish(
                snapshot.copy(
                    state = PlaybackState.LOADING,
                    manifestVersion = manifestVersion,
                    message = "Loading verified local playback queue…",
                    lastError = ""
                )
            )
        }
        worker.execute {
            val result = runCatching { repository.loadActive(manifestVersion) }
            main.post {
                // stop() clears loadingVersion, so a load that completes after stop or after a
                // newer request is discarded here.
                if (released || loadingVersion != manifestVersion) return@post
                loadingVersion = ""
                if (requestedVersion != manifestVersion) return@post
                result.onSuccess(::acceptQueue)
                // A failed load only becomes an error state when nothing is playing; otherwise the
                // current slideshow keeps running and the failure is reported.
                result.onFailure { error ->
                    if (activeQueue == null) {
                        publish(
                            PlaybackSnapshot(
                                state = PlaybackState.ERROR,
                                manifestVersion = manifestVersion,
                                message = "No playable verified local content is available.",
                                lastError = error.message.orEmpty()
                            )
                        )
                    } else {
                        publish(
                            currentSnapshot().copy(
                                pendingManifestVersion = manifestVersion,
                                message = "New active manifest could not be prepared; current slideshow continues.",
                                lastError = error.message.orEmpty()
                            )
                        )
                    }
                }
            }
        }
    }

    // Starts the active queue again from slide 0, taking in any pending queue first and discarding
    // the current slide and its timers.
    fun restart() {
        if (released) return
        pendingQueue?.let { switchToPendingQueue() }
        val queue = activeQueue ?: return
        generation += 1L
        cancelTimers()
        videoRenderer.stop()
        htmlRenderer.stopLoading()
        surface.clearHtml()
        // Unlike acceptQueue and switchToPendingQueue, restart passes a third argument, true, to
        // configure.
        audioController.configure(queue.backgroundAudio, queue.backgroundAudioError, true)
        currentIndex = -1
        currentItem = null
        loopCount = 0L
        consecutiveFailures = 0
        surface.setCanvas(queue.canvasWidth, queue.canvasHeight)
        // In the background only PAUSED is published; with currentItem null, resume() then reaches
        // its fallback branch and shows slide 0.
        if (foreground) showSlide(0) else publish(snapshot.copy(state = PlaybackState.PAUSED, message = "Playback restart queued until foreground."))
    }

    // Sets foreground and continues from whatever state pause() or a background event left behind.
    fun resume() {
        if (released) return
        foreground = true
        htmlRenderer.onForeground()
        val item = currentItem
        // A slide that was paused mid-display continues with the time it had left rather than its
        // full duration.
        if (snapshot.state == PlaybackState.PAUSED && item != null) {
            audioController.onForeground(item)
            if (item.type == "video") videoRenderer.resume()
            // The value is clamped to at least 1 ms, so a slide paused right at its deadline
            // advances almost at once instead of being scheduled with zero.
            scheduleNext(remainingMs.coerceAtLeast(1L))
            publish(currentSnapshot().copy(state = PlaybackState.PLAYING, message = "Playback and audio resumed."))
            return
        }
        when (snapshot.state) {
            PlaybackState.LOADING -> {
                audioController.onForegroundWaiting()
                if (currentItem?.type == "video") videoRenderer.resume()
                // pause() cancelled the load timeout, so the slide gets its full time again.
                currentItem?.let { scheduleLoadTimeout(it, generation) }
            }
            // pause() removed the delayed skip, so the failed slide is skipped here directly.
            PlaybackState.MEDIA_ERROR -> {
                if (activeQueue != null) {
                    audioController.onForegroundWaiting()
                    advance()
                } else {
                    audioController.onForegroundWaiting()
                }
            }
            else -> {
                // Also covers a paused state that has no slide yet, e.g. a queue accepted in the background,
                // or a slide that recoverCurrent() dropped there, which is rebuilt at its index.
                if (activeQueue != null && currentItem == null && snapshot.state != PlaybackState.ERROR) {
                    audioController.onForegroundWaiting()
                    showSlide(currentIndex)
                } else {
                    audioController.onForegroundWaiting()
                }
            }
        }
    }

    // Clears foreground and, depending on the state, freezes the slide timer, the load timeout or
    // the pending skip.
    fun pause() {
        if (released) return
        foreground = false
        htmlRenderer.onBackground()
        when (snapshot.state) {
            PlaybackState.PLAYING -> {
                // For example, with a 10000 ms slide whose deadline is 3500 ms away, remainingMs
                // is 3500 and the published elapsedMs is 6500.
                remainingMs = (slideDeadlineMs - SystemClock.elapsedRealtime()).coerceAtLeast(1L)
                cancelNext()
                if (currentItem?.type == "video") videoRenderer.pause()
                audioController.onBackground()
                publish(
                    currentSnapshot().copy(
                        state = PlaybackState.PAUSED,
                        elapsedMs = (snapshot.durationMs - remainingMs).coerceAtLeast(0L),
                        message = "Playback and audio paused with Android lifecycle."
                    )
                )
            }
            PlaybackState.LOADING -> {
                // A load that waits for the foreground must not time out as a media failure.
                cancelLoadTimeout()
                if (currentItem?.type == "video") videoRenderer.pause()
                audioController.onBackground()
            }
            // The skip runnable would do nothing in the background anyway; removing it lets
            // resume() advance at once.
            PlaybackState.MEDIA_ERROR -> {
                skipRunnable?.let(main::removeCallbacks)
                skipRunnable = null
                audioController.onBackground()
            }
            else -> audioController.onBackground()
        }
    }

    // Manual skip; goes through advance, so a pending queue is taken in here too.
    fun nextSlide() {
        if (released || activeQueue == null) return
        advance()
    }

    // Drops the current slide's renderers and rebuilds the same slide, for when a caller reports a
    // stuck or broken renderer.
    fun recoverCurrent(reason: String) {
        if (released) return
        val queue = activeQueue ?: return
        // An index outside the queue, including -1 before any slide was shown, falls back to slide
        // 0.
        val index = if (currentIndex >= 0 && currentIndex < queue.items.size) currentIndex else 0
        generation += 1L
        cancelTimers()
        videoRenderer.stop()
        htmlRenderer.stopLoading()
        audioController.onForegroundWaiting()
        consecutiveFailures = 0
        publish(
            currentSnapshot().copy(
                state = if (foreground) PlaybackState.LOADING else PlaybackState.PAUSED,
                message = "Recovery: rebuilding current slide renderer.",
                lastError = reason.take(300)
            )
        )
        // In the background the slide is dropped, so resume() rebuilds it at the same index.
        if (foreground) showSlide(index) else currentItem = null
    }

    fun trimMemory(level: Int) {
        if (released) return
        surface.trimMemory(level)
    }

    // Clears both queues, the version tracking, all timers and every renderer, leaving a STOPPED
    // snapshot that carries only the reason.
    fun stop(reason: String = "Playback stopped.") {
        if (released) return
        requestedVersion = ""
        loadingVersion = ""
        pendingQueue = null
        activeQueue = null
        generation += 1L
        cancelTimers()
        audioController.stop()
        videoRenderer.stop()
        htmlRenderer.stopLoading()
        surface.clearImages()
        surface.clearHtml()
        currentIndex = -1
        currentItem = null
        remainingMs = 0L
        slideDeadlineMs = 0L
        consecutiveFailures = 0
        publish(
            PlaybackSnapshot(
                state = PlaybackState.STOPPED,
                message = reason
            )
        )
    }

    // Final teardown; the released flag makes every public method and posted callback return early
    // afterwards.
    fun release() {
        if (released) return
        released = true
        generation += 1L
        cancelTimers()
        // shutdownNow keeps queued loads from running; results that are already posted see
        // released and return.
        worker.shutdownNow()
        audioController.release()
        videoRenderer.release()
        surface.release()
        htmlRenderer.release()
    }

    // Runs on the main thread with a loaded queue and either reports it as empty, holds it as
    // pending, or makes it active at once.
    private fun acceptQueue(queue: PlaybackQueue) {
        // An empty queue never replaces a playing slideshow; the skip counts explain in lastError
        // why nothing was playable.
        if (queue.items.isEmpty()) {
            val htmlPart = if (queue.htmlSlidesSkipped > 0) "; ${queue.htmlSlidesSkipped} HTML slide(s) are outside validity or malformed" else ""
            val invalidPart = if (queue.invalidMediaSkipped > 0) "; ${queue.invalidMediaSkipped} media slide(s) failed local verification" else ""
            val error = "Active manifest contains no v0.6-playable image/video/HTML slides$htmlPart$invalidPart."
            if (activeQueue == null) {
                publish(
                    PlaybackSnapshot(
                        state = PlaybackState.ERROR,
                        manifestVersion = queue.manifestVersion,
                        htmlSlidesAvailable = queue.htmlSlidesAvailable,
                        htmlSlidesSkipped = queue.htmlSlidesSkipped,
                        invalidMediaSkipped = queue.invalidMediaSkipped,
                        message = "Playback cannot start.",
                        lastError = error
                    )
                )
            } else {
                publish(currentSnapshot().copy(message = "Current slideshow continues; new manifest has no playable v0.6 slides.", lastError = error))
            }
            return
        }
        val current = activeQueue
        // While a slide of the current queue is shown, the new queue waits, so the visible slide
        // is not cut off mid-display.
        if (current != null && currentIndex >= 0 &&
            snapshot.state !in setOf(PlaybackState.IDLE, PlaybackState.ERROR, PlaybackState.STOPPED)
        ) {
            pendingQueue = queue
            publish(
                currentSnapshot().copy(
                    pendingManifestVersion = queue.manifestVersion,
                    message = "New verified manifest ready; switching after the current slide."
                )
            )
            return
        }
        // With no slide on screen (first load, or after an error or stop) the queue becomes active
        // at once and starts from slide 0.
        activeQueue = queue
        pendingQueue = null
        currentIndex = -1
        currentItem = null
        loopCount = 0L
        consecutiveFailures = 0
        surface.setCanvas(queue.canvasWidth, queue.canvasHeight)
        audioController.configure(queue.backgroundAudio, queue.backgroundAudioError)
        publish(
            PlaybackSnapshot(
                state = if (foreground) PlaybackState.LOADING else PlaybackState.PAUSED,
                manifestVersion = queue.manifestVersion,
                slideCount = queue.items.size,
                htmlSlidesAvailable = queue.htmlSlidesAvailable,
                htmlSlidesSkipped = queue.htmlSlidesSkipped,
                invalidMediaSkipped = queue.invalidMediaSkipped,
                audio = audioController.currentSnapshot(),
                message = if (foreground) "Verified local slideshow + audio + HTML ready." else "Verified local slideshow + audio + HTML ready; waiting for foreground."
            )
        )
        if (foreground) showSlide(0)
    }

    // Starts loading one slide: cancels timers, takes a new generation, publishes LOADING, starts
    // the load timeout, and hands off to the renderer for the item type.
    private fun showSlide(index: Int) {
        val queue = activeQueue ?: return
        // Only the foreground shows slides; background callers leave currentItem for resume() to
        // rebuild.
        if (!foreground || queue.items.isEmpty()) return
        val safeIndex = index.coerceIn(0, queue.items.lastIndex)
        val item = queue.items[safeIndex]
        cancelTimers()
        // Bumped after cancelTimers, so anything still in flight for the previous slide now
        // carries an old generation.
        generation += 1L
        val localGeneration = generation
        val previousItem = currentItem
        currentIndex = safeIndex
        currentItem = item
        remainingMs = item.durationMs
        // Only an HTML-to-non-HTML change calls pauseVisible; going from HTML to HTML leaves it to
        // prepareHtml.
        if (previousItem?.type == "html" && item.type != "html") htmlRenderer.pauseVisible()
        publish(
            PlaybackSnapshot(
                state = PlaybackState.LOADING,
                manifestVersion = queue.manifestVersion,
                pendingManifestVersion = pendingQueue?.manifestVersion.orEmpty(),
                slideIndex = safeIndex,
                slideCount = queue.items.size,
                currentType = item.type,
                currentFilename = item.filename,
                currentSlideId = item.slideId,
                durationMs = item.durationMs,
                durationMode = item.durationMode,
                videoLoop = item.loop,
                mediaAudioRequested = item.useMediaAudio,
                loopCount = loopCount,
                htmlSlidesAvailable = queue.htmlSlidesAvailable,
                htmlSlidesSkipped = queue.htmlSlidesSkipped,
                invalidMediaSkipped = queue.invalidMediaSkipped,
                consecutiveFailures = consecutiveFailures,
                audio = audioController.currentSnapshot(),
                message = "Preparing ${item.type} from verified local cache…"
            )
        )
        // If no first frame, decoded image or ready page arrives within LOAD_TIMEOUT_MS, the slide
        // is counted as failed.
        scheduleLoadTimeout(item, localGeneration)
        // Image and HTML transitions are told that a video is still visible; their completion
        // callbacks stop the video only after the new content is shown.
        val outgoingVideoVisible = previousItem?.type == "video"
        when (item.type) {
            "image" -> prepareImage(item, queue, localGeneration, outgoingVideoVisible)
            "video" -> prepareVideo(item, localGeneration)
            "html" -> prepareHtml(item, queue, localGeneration, outgoingVideoVisible)
            else -> mediaFailed(item, "Unsupported v0.6 slide type ${item.type}.", localGeneration)
        }
    }

    // Decodes on the worker, sized to the queue canvas, then shows the bitmap on the main thread
    // if the slide is still current.
    private fun prepareImage(item: PlaybackItem, queue: PlaybackQueue, localGeneration: Long, outgoingVideoVisible: Boolean) {
        worker.execute {
            val decoded = runCatching {
                imageRenderer.decode(requireNotNull(item.file) { "Image item has no local file." }, queue.canvasWidth, queue.canvasHeight)
            }
            main.post {
                if (released || localGeneration != generation) {
                    // A decode that became stale is never shown, so its bitmap is recycled here.
                    decoded.getOrNull()?.takeIf { !it.isRecycled }?.recycle()
                    return@post
                }
                decoded.onSuccess { bitmap ->
                    cancelLoadTimeout()
                    videoRenderer.setAudible(false)
                    // The completion callback checks the generation again, because another slide
                    // may have started during the transition.
                    surface.showImage(bitmap, transitionMs = AppConfig.PLAYBACK_TRANSITION_MS, outgoingVideoVisible = outgoingVideoVisible) {
                        if (localGeneration == generation) videoRenderer.stop()
                    }
                    activateSlide(item, localGeneration)
                }
                decoded.onFailure { error ->
                    mediaFailed(item, error.message ?: "Image decode failed.", localGeneration)
                }
            }
        }
    }

    // The renderer reports a first frame or an error with the generation it was given, and the
    // current value is checked on the main looper.
    private fun prepareVideo(item: PlaybackItem, localGeneration: Long) {
        videoRenderer.prepare(item, localGeneration, foreground, object : VideoRenderer.Listener {
            override fun onFirstFrame(generation: Long) {
                main.post {
                    // The listener parameter shadows the field, so the coordinator's current
                    // generation is reached through the qualified this.
                    if (released || generation != this@PlaybackCoordinator.generation) return@post
                    cancelLoadTimeout()
                    surface.revealVideo(transitionMs = AppConfig.PLAYBACK_TRANSITION_MS) {}
                    activateSlide(item, generation)
                }
            }

            override fun onError(generation: Long, message: String) {
                main.post {
                    if (!released && generation == this@PlaybackCoordinator.generation) {
                        mediaFailed(item, message, generation)
                    }
                }
            }
        })
    }

    // Same flow as video; the page shown is the one at webViewIndex from onReady, and activate is
    // called on that index once the transition finishes.
    private fun prepareHtml(
        item: PlaybackItem,
        queue: PlaybackQueue,
        localGeneration: Long,
        outgoingVideoVisible: Boolean
    ) {
        videoRenderer.setAudible(false)
        htmlRenderer.prepare(item, queue.manifestVersion, localGeneration, foreground, object : HtmlRenderer.Listener {
            override fun onReady(generation: Long, webViewIndex: Int) {
                main.post {
                    if (released || generation != this@PlaybackCoordinator.generation) return@post
                    cancelLoadTimeout()
                    surface.showHtml(webViewIndex, transitionMs = AppConfig.PLAYBACK_TRANSITION_MS, outgoingVideoVisible = outgoingVideoVisible) {
                        if (generation == this@PlaybackCoordinator.generation) {
                            videoRenderer.stop()
                            htmlRenderer.activate(webViewIndex)
                        }
                    }
                    activateSlide(item, generation)
                }
            }

            override fun onError(generation: Long, message: String) {
                main.post {
                    if (!released && generation == this@PlaybackCoordinator.generation) {
                        mediaFailed(item, message, generation)
                    }
                }
            }
        })
    }

    // Called once content is visible; resets the failure streak and starts the display timer for
    // the full slide duration.
    private fun activateSlide(item: PlaybackItem, localGeneration: Long) {
        if (released || localGeneration != generation) return
        consecutiveFailures = 0
        remainingMs = item.durationMs
        audioController.activateSlide(item)
        // A load that ends while backgrounded publishes PAUSED with no timer; remainingMs holds
        // the full duration for resume() to schedule.
        val nextState = if (foreground) PlaybackState.PLAYING else PlaybackState.PAUSED
        if (foreground) scheduleNext(item.durationMs)
        publish(
            snapshot.copy(
                state = nextState,
                elapsedMs = 0L,
                consecutiveFailures = 0,
                audio = audioController.currentSnapshot(),
                message = "Slide is playing from verified local cache.",
                lastError = ""
            )
        )
    }

    // Counts a failure for the current slide and either schedules a skip or, when every slide has
    // failed in a row, stops in ERROR.
    private fun mediaFailed(item: PlaybackItem, message: String, localGeneration: Long) {
        if (released || localGeneration != generation) return
        cancelLoadTimeout()
        videoRenderer.stop()
        if (item.type == "html") htmlRenderer.stopLoading()
        audioController.onMediaFailure()
        consecutiveFailures += 1
        // Failure count is raised even if no queue is active, but nothing is then published or
        // scheduled.
        val queue = activeQueue ?: return
        publish(
            snapshot.copy(
                state = PlaybackState.MEDIA_ERROR,
                consecutiveFailures = consecutiveFailures,
                audio = audioController.currentSnapshot(),
                message = "Media load failed; skipping slide.",
                lastError = "${item.filename}: $message"
            )
        )
        // Successes, restarts, recoveries and new queues reset the streak; with 4 slides, the 4th
        // failure in a row ends here without a skip.
        if (consecutiveFailures >= queue.items.size) {
            cancelTimers()
            publish(
                snapshot.copy(
                    state = PlaybackState.ERROR,
                    message = "Every playable slide in the active manifest failed to load.",
                    lastError = "${item.filename}: $message"
                )
            )
            return
        }
        skipRunnable = Runnable {
            skipRunnable = null
            // The skip does nothing in the background or if another slide has started since the
            // failure.
            if (released || localGeneration != generation || !foreground) return@Runnable
            advance()
        }
        main.postDelayed(skipRunnable!!, AppConfig.PLAYBACK_FAILURE_SKIP_MS)
    }

    // Moves to the next slide, wrapping to 0 and counting a loop at the end; a pending queue takes
    // over instead, starting at its first slide.
    private fun advance() {
        if (released) return
        val current = activeQueue ?: return
        cancelTimers()
        // Switching happens even in the background; the new queue then starts when resume()
        // rebuilds slide 0.
        pendingQueue?.let { switchToPendingQueue() ; if (foreground) showSlide(0); return }
        var next = currentIndex + 1
        // With 5 slides and currentIndex 4, next becomes 5, wraps to 0 and loopCount goes up by
        // one.
        if (next >= current.items.size) {
            next = 0
            loopCount += 1L
        }
        if (!foreground) return
        showSlide(next)
    }

    // Makes the pending queue active and resets per-queue counters; the state in the snapshot is
    // kept from before, and callers show the first slide.
    private fun switchToPendingQueue() {
        val next = pendingQueue ?: return
        activeQueue = next
        pendingQueue = null
        currentIndex = -1
        currentItem = null
        loopCount = 0L
        consecutiveFailures = 0
        surface.setCanvas(next.canvasWidth, next.canvasHeight)
        audioController.configure(next.backgroundAudio, next.backgroundAudioError)
        publish(
            snapshot.copy(
                manifestVersion = next.manifestVersion,
                pendingManifestVersion = "",
                slideCount = next.items.size,
                htmlSlidesAvailable = next.htmlSlidesAvailable,
                htmlSlidesSkipped = next.htmlSlidesSkipped,
                invalidMediaSkipped = next.invalidMediaSkipped,
                audio = audioController.currentSnapshot(),
                message = "Switched to newly activated verified manifest."
            )
        )
    }

    // Arms the advance timer and records the deadline that pause() and currentSnapshot() measure
    // against.
    private fun scheduleNext(delayMs: Long) {
        cancelNext()
        remainingMs = delayMs.coerceAtLeast(1L)
        slideDeadlineMs = SystemClock.elapsedRealtime() + remainingMs
        nextRunnable = Runnable {
            nextRunnable = null
            remainingMs = 0L
            if (!released && foreground) advance()
        }.also { main.postDelayed(it, remainingMs) }
    }

    // The captured generation keeps a timeout from an earlier slide from failing the slide now
    // loading.
    private fun scheduleLoadTimeout(item: PlaybackItem, localGeneration: Long) {
        cancelLoadTimeout()
        loadTimeoutRunnable = Runnable {
            loadTimeoutRunnable = null
            if (!released && localGeneration == generation) {
                mediaFailed(item, "Media preparation exceeded 20000 ms.", localGeneration)
            }
        }.also { main.postDelayed(it, LOAD_TIMEOUT_MS) }
    }

    private fun cancelNext() {
        nextRunnable?.let(main::removeCallbacks)
        nextRunnable = null
        // A zero deadline turns off the live elapsed calculation in currentSnapshot().
        slideDeadlineMs = 0L
    }

    private fun cancelLoadTimeout() {
        loadTimeoutRunnable?.let(main::removeCallbacks)
        loadTimeoutRunnable = null
    }

    // Clears the advance timer, load timeout and failure skip together; every slide change,
    // restart, recovery and stop calls this first.
    private fun cancelTimers() {
        cancelNext()
        cancelLoadTimeout()
        skipRunnable?.let(main::removeCallbacks)
        skipRunnable = null
    }

    // Audio and HTML fields are always replaced with the controllers' current values, so any audio
    // or HTML values in the given copy are overwritten.
    private fun publish(value: PlaybackSnapshot) {
        snapshot = value.copy(
            audio = audioController.currentSnapshot(),
            html = htmlRenderer.currentSnapshot()
        )
        onSnapshot(snapshot)
    }

    companion object {
        private const val LOAD_TIMEOUT_MS = 20_000L
    }
}
