/*
 * Hosts a Media3 ExoPlayer inside a given FrameLayout, with overlay controls and touch gestures on
 * top of the video. The constructor inflates the layout, attaches the player and listener, and
 * starts a half-second progress ticker on the main Handler. play() stores the URL, kind and key,
 * then prepare() builds an HLS or progressive source over a cache or plain HTTP data source. Touch
 * events go first to a GestureDetector for taps, then to the begin, update and end gesture
 * methods, which share the zone, anchor and dragging fields. release() stops every posted task
 * before freeing the player and emptying the container; close() also fires the onClosed callback.
 */
package online.in7.app.player

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import online.in7.app.R
import online.in7.app.SiteConfig
import java.util.Locale
import kotlin.math.abs

/**
 * Native (Media3/ExoPlayer) video surface with touch gestures.
 *
 * Gestures:
 *  * swipe up / down on the LEFT quarter   -> brightness (dimming overlay)
 *  * swipe up / down on the RIGHT quarter  -> volume
 *  * swipe left / right in the middle      -> seek
 *  * double tap                            -> play / pause
 *  * single tap                            -> show / hide controls
 *
 * [pause] keeps the view alive; [release] tears it down.
 */
@OptIn(UnstableApi::class)
class NativePlayerView(
    private val activity: Activity,
    private val container: FrameLayout,
    private val onClosed: () -> Unit,
) {
    /**
     * Inflated with attachToRoot false, so it is only added to the container in init and removed
     * again by release().
     */
    private val root = LayoutInflater.from(activity)
        .inflate(R.layout.view_native_player, container, false)

    /**
     * All view lookups run once at construction, so the layout must contain every one of these
     * ids, or the lookup fails when the object is built.
     */
    private val playerView: PlayerView = root.findViewById(R.id.native_player_view)
    private val brightnessOverlay: View = root.findViewById(R.id.native_brightness_overlay)
    private val gestureLayer: View = root.findViewById(R.id.native_gesture_layer)
    private val controls: LinearLayout = root.findViewById(R.id.native_controls)
    private val topBar: LinearLayout = root.findViewById(R.id.native_top_bar)
    private val closeButton: TextView = root.findViewById(R.id.native_close)
    private val playPause: TextView = root.findViewById(R.id.native_play_pause)
    private val positionText: TextView = root.findViewById(R.id.native_position)
    private val seekBar: SeekBar = root.findViewById(R.id.native_seek)
    private val durationText: TextView = root.findViewById(R.id.native_duration)
    private val volumeBar: SeekBar = root.findViewById(R.id.native_volume)
    private val speedText: TextView = root.findViewById(R.id.native_speed)

    private val preview: LinearLayout = root.findViewById(R.id.native_preview)
    private val previewTitle: TextView = root.findViewById(R.id.native_preview_title)
    private val previewValue: TextView = root.findViewById(R.id.native_preview_value)
    private val previewBar: View = root.findViewById(R.id.native_preview_bar)
    private val previewTime: TextView = root.findViewById(R.id.native_preview_time)
    private val previewLabel: TextView = root.findViewById(R.id.native_preview_label)

    private val errorPanel: LinearLayout = root.findViewById(R.id.native_error)
    private val errorText: TextView = root.findViewById(R.id.native_error_text)

    /**
     * Main-looper handler that runs both the progress ticker and the auto-hide task; release()
     * clears everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * User agent is the system http.agent property, or "Mozilla/5.0" when that is null, followed
     * by a space and SiteConfig.UA_SUFFIX; cross-protocol redirects let http and https redirect to
     * each other.
     */
    private val httpFactory: DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent(
                (System.getProperty("http.agent") ?: "Mozilla/5.0") + " " + SiteConfig.UA_SUFFIX
            )
            .setAllowCrossProtocolRedirects(true)

    /**
     * WAKE_MODE_NETWORK has Media3 hold wake and Wi-Fi locks while playing, so streams keep
     * loading with the screen off.
     */
    private val player: ExoPlayer = ExoPlayer.Builder(activity)
        .build()
        .apply { setWakeMode(C.WAKE_MODE_NETWORK) }

    /**
     * Kept so that retry() can rebuild exactly the same source through prepare() after an error.
     */
    private var currentUrl: String = ""
    private var currentKind: String = KIND_MP4
    private var currentVideoKey: String = ""

    /**
     * draggingControls is true only while the user holds the seek bar, so refreshProgress() does
     * not overwrite the thumb mid-drag.
     */
    private var controlsVisible = true
    private var draggingControls = false
    private var brightness = 0.5f
    private var volumeAnchor = 1f
    private val speedSteps = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    /**
     * Index 2 of speedSteps is 1f, so the first tap on the speed label moves to 1.25.
     */
    private var speedIndex = 2 // 1.0×

    /** Gesture state. */
    private var gestureZone = ZONE_NONE
    /**
     * Start point of the current touch; gestureStartX is moved forward after each seek step so the
     * next step measures from there.
     */
    private var gestureStartX = 0f
    private var gestureStartY = 0f
    /**
     * Vertical deltas are taken from the previous MOVE, not from the start, so brightness and
     * volume change step by step.
     */
    private var lastTouchY = 0f
    private var seekAnchor = 0L       // position the current swipe seeks from (ms)
    private var isDragging = false

    /**
     * Reposts itself every PROGRESS_INTERVAL_MS from init until release() removes all handler
     * callbacks.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            refreshProgress()
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    /**
     * Posted only through scheduleHideControls(), and only while playing, so paused video keeps
     * its controls on screen.
     */
    private val hideControlsTask = Runnable { setControlsVisible(false) }

    /**
     * A single tap waits for double-tap confirmation, so one tap toggles the controls and two taps
     * toggle playback without both firing.
     */
    private val gestureDetector = GestureDetector(
        activity,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                toggleControls()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                togglePlay()
                return true
            }
        }
    )

    private val playerListener = object : Player.Listener {
        // On pause the pending hide is cancelled and controls are forced visible; on play a fresh
        // timeout starts.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playPause.text = activity.getString(
                if (isPlaying) R.string.player_pause else R.string.player_play
            )
            if (isPlaying) scheduleHideControls() else {
                handler.removeCallbacks(hideControlsTask)
                setControlsVisible(true)
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Duration is known only once READY, so the duration label and seek bar enabling
                // are updated here, and a successful load clears any error panel.
                Player.STATE_READY -> {
                    updateDuration()
                    refreshProgress()
                    errorPanel.visibility = View.GONE
                }
            }
        }

        // Playback errors only fill and show the error panel; the player is left as is until retry
        // or close.
        override fun onPlayerError(error: PlaybackException) {
            showError(messageFor(error))
        }
    }

    /**
     * Also guards release(): after the first release the container is GONE, so a second call does
     * nothing.
     */
    val isShowing: Boolean
        get() = container.visibility == View.VISIBLE

    init {
        container.addView(root)
        container.visibility = View.VISIBLE

        playerView.player = player
        player.addListener(playerListener)
        // Volume starts at full so that bindControls(), which runs next, sets the volume bar to
        // 100.
        player.volume = 1f

        bindControls()
        // Starts the repeating progress ticker; it keeps running until release().
        handler.post(progressTicker)
        setControlsVisible(true)
    }

    /** Plays [url] (HLS or MP4). */
    fun play(url: String, kind: String, videoKey: String = "") {
        // Any kind other than KIND_HLS is treated as MP4 and played through a progressive source.
        currentUrl = url
        currentKind = if (kind == KIND_HLS) KIND_HLS else KIND_MP4
        currentVideoKey = videoKey
        errorPanel.visibility = View.GONE
        // prepare() replaces whatever source was loaded before, so calling play() again switches
        // videos on the same player.
        prepare()
    }

    /** Mutes or unmutes the native player. */
    fun setMuted(muted: Boolean) {
        // Sets the player volume directly; the volume bar is not moved to match.
        player.volume = if (muted) 0f else 1f
    }

    /** Pauses playback but keeps the view (and its position) alive. */
    fun pause() {
        player.pause()
    }

    /** Tears down playback, hides the view and notifies the caller. */
    fun close() {
        release()
        onClosed()
    }

    fun release() {
        if (!isShowing) return
        // Callbacks are removed before the player is released so that neither the ticker nor the
        // hide task touches a released player.
        handler.removeCallbacksAndMessages(null)
        player.removeListener(playerListener)
        player.release()
        container.removeAllViews()
        container.visibility = View.GONE
    }

    /**
     * When NativeVideoCache returns a factory for this key it is used; on null the plain
     * httpFactory is used, for both HLS and progressive sources.
     */
    private fun prepare() {
        val item = MediaItem.fromUri(currentUrl)
        val cacheFactory = NativeVideoCache.dataSourceFactory(activity, currentVideoKey)
        val source: MediaSource = if (currentKind == KIND_HLS) {
            if (cacheFactory != null) {
                HlsMediaSource.Factory(cacheFactory).createMediaSource(item)
            } else {
                HlsMediaSource.Factory(httpFactory).createMediaSource(item)
            }
        } else {
            if (cacheFactory != null) {
                ProgressiveMediaSource.Factory(cacheFactory).createMediaSource(item)
            } else {
                ProgressiveMediaSource.Factory(httpFactory).createMediaSource(item)
            }
        }
        player.setMediaSource(source)
        player.prepare()
        // playWhenReady makes playback start as soon as enough is buffered, with no separate
        // play() call.
        player.playWhenReady = true
    }

    private fun togglePlay() {
        if (player.isPlaying) player.pause() else player.play()
        // Showing controls also restarts the hide timeout, which scheduleHideControls() posts only
        // if the player is now playing.
        setControlsVisible(true)
    }

    private fun retry() {
        errorPanel.visibility = View.GONE
        prepare()
    }

    private fun bindControls() {
        closeButton.setOnClickListener { close() }
        playPause.setOnClickListener { togglePlay() }
        root.findViewById<View>(R.id.native_error_retry).setOnClickListener { retry() }
        root.findViewById<View>(R.id.native_error_close).setOnClickListener { close() }

        speedText.setOnClickListener { cycleSpeed() }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // While dragging only the position label follows the thumb; the actual seek waits for
            // onStopTrackingTouch. Example: duration 120000 ms and progress 250 gives a label of
            // 00:30.
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                val duration = safeDuration()
                if (duration <= 0) return
                val target = duration * progress / SEEK_MAX
                positionText.text = formatTime(target)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                draggingControls = true
                handler.removeCallbacks(hideControlsTask)
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                draggingControls = false
                val duration = safeDuration()
                // Same mapping as above: progress 250 of SEEK_MAX 1000 over 120000 ms seeks to
                // 30000 ms; with no known duration nothing happens.
                if (duration > 0) player.seekTo(duration * bar.progress / SEEK_MAX)
                scheduleHideControls()
            }
        })

        // Volume 0..1 maps to bar progress 0..100 here and back again in the listener below.
        volumeBar.progress = (player.volume * 100).toInt()
        volumeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                player.volume = progress / 100f
                scheduleHideControls()
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                handler.removeCallbacks(hideControlsTask)
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                scheduleHideControls()
            }
        })

        // Touch surface for gestures; every event also goes to the tap detector.
        gestureLayer.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            // The listener returns true for every event so that the layer keeps receiving the
            // whole stream, MOVE and UP included.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> beginGesture(event)
                MotionEvent.ACTION_MOVE -> updateGesture(event)
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> endGesture()
            }
            true
        }
    }

    private fun cycleSpeed() {
        // Wraps around: from index 5 (2x) the next tap goes to index 0 (0.5x).
        speedIndex = (speedIndex + 1) % speedSteps.size
        val rate = speedSteps[speedIndex]
        player.setPlaybackSpeed(rate)
        speedText.text = activity.getString(R.string.player_speed_format, trimRate(rate))
        scheduleHideControls()
    }

    private fun beginGesture(event: MotionEvent) {
        val width = gestureLayer.width.toFloat()
        val height = gestureLayer.height.toFloat()
        // With no measured size there is no zone to compute; gestureZone stays ZONE_NONE from the
        // last endGesture(), so later MOVE events are ignored.
        if (width <= 0f || height <= 0f) return
        // Touches in the bottom 20% start no gesture.
        if (event.y > height * 0.8f) {
            gestureZone = ZONE_NONE
            return
        }
        gestureStartX = event.x
        gestureStartY = event.y
        lastTouchY = event.y
        isDragging = false
        seekAnchor = 0L
        // Left quarter is brightness, right quarter is volume, the middle half is seek; on a 1000
        // px layer x = 200 is brightness and x = 800 is volume.
        gestureZone = when {
            event.x < width * 0.25f -> ZONE_BRIGHTNESS
            event.x > width * 0.75f -> ZONE_VOLUME
            else -> ZONE_SEEK
        }
        // Seek steps add onto seekAnchor, so it starts at the current playback position.
        if (gestureZone == ZONE_SEEK) seekAnchor = player.currentPosition
        if (gestureZone == ZONE_VOLUME) volumeAnchor = player.volume
    }

    private fun updateGesture(event: MotionEvent) {
        if (gestureZone == ZONE_NONE) return
        val deltaY = event.y - lastTouchY
        val deltaX = event.x - gestureStartX

        // Once either axis passes TOUCH_SLOP the touch counts as a drag and the controls are
        // hidden for the rest of the gesture.
        if (!isDragging && (abs(deltaY) > TOUCH_SLOP || abs(deltaX) > TOUCH_SLOP)) {
            isDragging = true
            setControlsVisible(false)
        }
        if (!isDragging) return

        when (gestureZone) {
            ZONE_BRIGHTNESS -> {
                // Swiping UP (negative deltaY) increases brightness.
                brightness = (brightness - deltaY / BRIGHTNESS_SPAN).coerceIn(0f, 1f)
                // Brightness is shown only through this overlay: at 0.5 its alpha is 0.3, and at
                // 1.0 it is fully transparent.
                brightnessOverlay.alpha = (1f - brightness) * 0.6f
                showPreview(
                    title = activity.getString(R.string.player_brightness),
                    value = (brightness * 100).toInt().toString() + "%",
                    percent = brightness,
                    time = null,
                    label = activity.getString(R.string.player_adjusting),
                    rewind = false,
                    brightnessStyle = true,
                )
            }
            ZONE_VOLUME -> {
                // Swiping UP increases volume.
                val newVolume = (player.volume - deltaY / VOLUME_SPAN).coerceIn(0f, 1f)
                player.volume = newVolume
                volumeBar.progress = (newVolume * 100).toInt()
                showPreview(
                    title = activity.getString(R.string.player_volume),
                    value = (newVolume * 100).toInt().toString() + "%",
                    percent = newVolume,
                    time = null,
                    label = activity.getString(R.string.player_adjusting),
                    rewind = false,
                    brightnessStyle = false,
                )
            }
            ZONE_SEEK -> {
                val duration = safeDuration()
                // A move under TOUCH_SLOP px sideways does not seek; its distance adds to the next.
                if (duration > 0 && abs(deltaX) > TOUCH_SLOP) {
                    // Swiping RIGHT seeks forward. The jump grows with swipe
                    // distance and is clamped to [MIN_JUMP_MS, MAX_JUMP_MS].
                    val sensitivity = SEEK_SENSITIVITY * (1f + abs(deltaX) / SEEK_ACCELERATION)
                    var deltaMs = deltaX * sensitivity
                    if (abs(deltaMs) < MIN_JUMP_MS) deltaMs = if (deltaMs < 0) -MIN_JUMP_MS else MIN_JUMP_MS
                    if (abs(deltaMs) > MAX_JUMP_MS) deltaMs = if (deltaMs < 0) -MAX_JUMP_MS else MAX_JUMP_MS
                    // The target is clamped into the known duration, so swipes past either end
                    // stop at 0 or at the end.
                    val target = (seekAnchor + deltaMs.toLong()).coerceIn(0L, duration)
                    player.seekTo(target)
                    val label = if (deltaMs >= 0)
                        activity.getString(R.string.player_forward, trimSeconds(deltaMs / 1000f))
                    else
                        activity.getString(R.string.player_backward, trimSeconds(-deltaMs / 1000f))
                    showPreview(
                        title = activity.getString(R.string.player_progress),
                        value = (target * 100 / duration).toString() + "%",
                        percent = target.toFloat() / duration,
                        time = formatTime(target) + " / " + formatTime(duration),
                        label = label,
                        rewind = deltaMs < 0,
                        brightnessStyle = false,
                    )
                    // Keep accumulating: the next MOVE adds relative to the new pos.
                    gestureStartX = event.x
                    // After a seek, the anchor becomes the new target, so the next move steps from
                    // there rather than from the gesture start.
                    seekAnchor = target
                }
            }
        }
        // Updated on every move, so the next vertical delta is measured from this event.
        lastTouchY = event.y
    }

    private fun endGesture() {
        // Hides the preview only if a gesture zone was active; the controls stay hidden until a
        // tap or the next play or pause change.
        if (gestureZone != ZONE_NONE) preview.visibility = View.GONE
        gestureZone = ZONE_NONE
        isDragging = false
    }

    private fun showPreview(
        title: String,
        value: String,
        percent: Float,
        time: String?,
        label: String,
        rewind: Boolean,
        brightnessStyle: Boolean,
    ) {
        previewTitle.text = title
        previewValue.text = value
        previewLabel.text = label
        previewLabel.setTextColor(
            if (rewind) COLOR_REWIND else COLOR_ACCENT
        )
        // Bar width is a fraction of its parent's width: parent 400 px at percent 0.25 makes a 100
        // px bar. This assumes the bar's parent is a View that has already been laid out.
        val parentWidth = (previewBar.parent as View).width
        val lp = previewBar.layoutParams
        lp.width = (parentWidth * percent.coerceIn(0f, 1f)).toInt()
        previewBar.layoutParams = lp
        previewBar.setBackgroundColor(if (brightnessStyle) COLOR_BRIGHTNESS else COLOR_ACCENT)
        // Only the seek preview passes a time string; brightness and volume pass null, which hides
        // the time row.
        if (time == null) {
            previewTime.visibility = View.GONE
        } else {
            previewTime.text = time
            previewTime.visibility = View.VISIBLE
        }
        preview.visibility = View.VISIBLE
    }

    private fun refreshProgress() {
        if (draggingControls) return
        val duration = safeDuration()
        val position = player.currentPosition
        if (duration > 0) {
            // Maps position onto 0..SEEK_MAX: 30000 of 120000 ms sets progress 250. Skipped while
            // the duration is still unknown.
            seekBar.progress = (position * SEEK_MAX / duration).toInt()
            positionText.text = formatTime(position)
        }
    }

    private fun updateDuration() {
        val duration = safeDuration()
        durationText.text = formatTime(duration)
        // Disabled while the duration is 0, as happens with no known duration, so the bar cannot
        // be dragged into a division by zero.
        seekBar.isEnabled = duration > 0
    }

    private fun toggleControls() = setControlsVisible(!controlsVisible)

    private fun setControlsVisible(visible: Boolean) {
        controlsVisible = visible
        controls.visibility = if (visible) View.VISIBLE else View.GONE
        topBar.visibility = if (visible) View.VISIBLE else View.GONE
        // Showing starts a new hide timeout; hiding cancels any pending one so it cannot fire
        // late.
        if (visible) scheduleHideControls() else handler.removeCallbacks(hideControlsTask)
    }

    private fun scheduleHideControls() {
        handler.removeCallbacks(hideControlsTask)
        if (player.isPlaying) handler.postDelayed(hideControlsTask, CONTROLS_TIMEOUT_MS)
    }

    private fun showError(message: String) {
        errorText.text = message
        errorPanel.visibility = View.VISIBLE
        setControlsVisible(true)
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private fun safeDuration(): Long {
        val d = player.duration
        // Both TIME_UNSET and non-positive values come out as 0, and every caller checks for a
        // value above 0 before dividing by it.
        return if (d == C.TIME_UNSET || d <= 0) 0L else d
    }

    /** Human-readable message for a Media3 [PlaybackException] error code. */
    private fun messageFor(error: PlaybackException): String = when (error.errorCode) {
        // HTTP status and file-not-found errors share the network message, both decoder errors
        // share the decode message, and any other code gets the generic text followed by its code
        // name in brackets.
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
            activity.getString(R.string.player_error_network)
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED ->
            activity.getString(R.string.player_error_decode)
        else -> activity.getString(R.string.player_error) +
            " (" + error.errorCodeName + ")"
    }

    private fun trimRate(rate: Float): String {
        // Trailing zeros and then a bare dot are stripped: 1.50 becomes "1.5", 1.00 becomes "1",
        // and 1.25 stays "1.25".
        val text = String.format(Locale.US, "%.2f", rate)
        return text.trimEnd('0').trimEnd('.')
    }
    private fun trimSeconds(seconds: Float): String = String.format(Locale.US, "%.1f", seconds)

    /**
     * Hours appear only when non-zero: 3725000 ms gives "01:02:05" and 65000 ms gives "01:05".
     */
    private fun formatTime(millis: Long): String {
        val total = millis / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }

    /**
     * Zone values only need to be distinct from one another; the colors are ARGB ints for the
     * preview label and bar.
     */
    private companion object {
        const val KIND_HLS = "hls"
        const val KIND_MP4 = "mp4"

        const val MAX_JUMP_MS = 20_000f   // cap a single move's jump at this
        const val MIN_JUMP_MS = 300f      // even a tiny swipe moves this much
        const val SEEK_ACCELERATION = 180f // px; bigger = less acceleration
        const val VOLUME_SPAN = 400f
        const val BRIGHTNESS_SPAN = 400f
        const val SEEK_SENSITIVITY = 0.08f // base ms of seek per px of horizontal swipe
        const val TOUCH_SLOP = 10f
        const val PROGRESS_INTERVAL_MS = 500L
        const val CONTROLS_TIMEOUT_MS = 3000L
        const val SEEK_MAX = 1000

        const val ZONE_NONE = 0
        const val ZONE_BRIGHTNESS = 1
        const val ZONE_VOLUME = 2
        const val ZONE_SEEK = 3

        const val COLOR_ACCENT = 0xFF00A1D6.toInt()
        const val COLOR_BRIGHTNESS = 0xFFFF9800.toInt()
        const val COLOR_REWIND = 0xFFFF6B6B.toInt()
    }
}
