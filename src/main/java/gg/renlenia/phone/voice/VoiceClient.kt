package gg.renlenia.phone.voice

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CompletionStage

/**
 * WebSocket voice client.
 *
 * Authenticates with the op token via `media:"ws"`. Mic out = opcode-1 binary (Opus), camera/screen
 * out = opcode-3 binary (JPEG). Incoming = per-sender opcode-2 Opus → [VoicePlayback.pushOpus],
 * opcode-4 JPEG → `onVideo`, plus an `audible` state packet that drives spatialization
 * (gain/dx/dy/dz/muffle/fx per entry in `sources`).
 */
class VoiceClient(
    private val selfUuid: () -> UUID?,
    private val playback: VoicePlayback,
    private val onConnected: (Boolean) -> Unit,
    private val onServerMute: (Boolean) -> Unit,
    private val onVideo: (senderUuid: String, jpeg: ByteArray) -> Unit = { _, _ -> },
) {

  @Volatile private var ws: WebSocket? = null
  @Volatile private var token = ""

  /** True once the server acknowledges auth; gates outbound mic and video frames. */
  @Volatile var ready = false
    private set

  private var seq = 0  // mic audio seq (16-bit wrap)
  private var vseq = 0 // mic video frame seq (16-bit wrap)

  private val http: java.net.http.HttpClient by lazy {
    java.net.http.HttpClient.newHttpClient()
  }

  /** Outbound frame queue; sends run on one dedicated thread, one at a time. */
  private val sendQueue = java.util.concurrent.LinkedBlockingQueue<Any>()
  @Volatile private var sender: Thread? = null

  fun connect(wsUrl: String, token: String) {
    // Tears down any previous socket and sender first; close() also reports disconnected, so
    // callers see false before a new true.
    close()
    ready = false
    this.token = token
    // A blank URL or token leaves the client closed and idle, with onConnected(false) already sent
    // by close().
    if (wsUrl.isBlank() || token.isBlank()) return
    startSender()
    val s = sender
    runCatching {
      http.newWebSocketBuilder()
          .connectTimeout(java.time.Duration.ofSeconds(10))
          .buildAsync(URI.create(wsUrl), Handler())
          .whenComplete { w, err ->
            if (err != null) { onConnected(false); return@whenComplete }
            val current = synchronized(this@VoiceClient) { (sender === s).also { if (it) ws = w } }
            if (!current) runCatching { w.sendClose(WebSocket.NORMAL_CLOSURE, "bye") }
          }
    }.onFailure { onConnected(false) }
  }

  fun close() {
    ready = false
    // Interrupting wakes the sender from take(); a sender blocked in get() instead exits on its
    // next loop check, once it is no longer the current sender.
    synchronized(this) {
      sender?.let { sender = null; it.interrupt() }
      sendQueue.clear()
      ws?.let { runCatching { it.sendClose(WebSocket.NORMAL_CLOSURE, "bye") } }
      ws = null
    }
    onConnected(false)
  }

  private fun startSender() {
    val t = Thread({
      while (sender === Thread.currentThread()) {
        val item = try { sendQueue.take() } catch (_: InterruptedException) { return@Thread }
        // Frames queued before the async connect completes are discarded, not held, because ws is
        // still null until whenComplete runs.
        val w = ws ?: continue
        runCatching {
          when (item) {
            is String -> w.sendText(item, true).toCompletableFuture().get()
            is ByteArray -> w.sendBinary(ByteBuffer.wrap(item), true).toCompletableFuture().get()
          }
        }
      }
    }, "mrp-voice-ws-send").apply { isDaemon = true }
    sender = t
    t.start()
  }

  /** Forward one mic Opus frame up: opcode-1, `[uuidMsb][uuidLsb][seq u16][opus]` = 1+16+2+N. */
  fun sendMicOpus(opus: ByteArray) {
    if (!ready) return
    val sender = selfUuid() ?: return
    val buf = ByteBuffer.allocate(1 + 16 + 2 + opus.size)
    buf.put(1)
    buf.putLong(sender.mostSignificantBits)
    buf.putLong(sender.leastSignificantBits)
    // Seq wraps at 16 bits: after 65535 the next frame carries 0, since the Int counter is masked
    // rather than reset.
    buf.putShort((seq and 0xffff).toShort())
    seq++
    buf.put(opus)
    sendQueue.offer(buf.array())
  }

  /** Forward one camera/screen JPEG up: opcode-3, `[uuidMsb][uuidLsb][seq u16][jpeg]` = 1+16+2+N.
   *  Empty frames and frames over 60000 bytes are dropped. */
  fun sendVideoFrame(jpeg: ByteArray) {
    // The 60000 cap keeps each video frame one bounded binary message; larger JPEGs are silently
    // skipped, not split.
    if (!ready || jpeg.isEmpty() || jpeg.size > 60_000) return
    val sender = selfUuid() ?: return
    val buf = ByteBuffer.allocate(1 + 16 + 2 + jpeg.size)
    buf.put(3)
    buf.putLong(sender.mostSignificantBits)
    buf.putLong(sender.leastSignificantBits)
    buf.putShort((vseq and 0xffff).toShort())
    vseq++
    buf.put(jpeg)
    sendQueue.offer(buf.array())
  }

  /** Tell the server our mic state. */
  fun sendMicState(muted: Boolean, talking: Boolean) {
    // Mic state is queued even before ready, unlike audio and video, so it may be the first thing
    // sent once the socket exists.
    val o = JsonObject()
    o.addProperty("type", "mic")
    o.addProperty("muted", muted)
    o.addProperty("talking", talking)
    sendQueue.offer(o.toString())
  }

  // ── inbound ───────────────────────────────────────────────────────────────

  private fun onText(text: String) {
    val o = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
    when (o["type"]?.asString) {
      "livekit-ws" -> { // phone is now authenticated
        ready = true
        onConnected(true)
      }
      "audible" -> handleAudible(o)
      "no-voice" -> { ready = false; onConnected(false) }
      // Server-enforced mic mute.
      "set-mute" -> onServerMute(o["muted"]?.asBoolean ?: false)
      "mic-ok", "mic-fail" -> { /* informational */ }
    }
  }

  /** Spatial state packet: feed each named source into [VoicePlayback] for
   *  pan/attenuation/muffle/fx and evict sources that vanished. */
  private fun handleAudible(o: JsonObject) {
    // Null or missing yaw falls back to 0.0 rather than keeping the previous value.
    val selfYaw = o["selfYaw"]?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
    playback.serverYaw = selfYaw

    val active = HashSet<String>()
    val sources = o.getAsJsonArray("sources")
    sources?.forEach { el ->
      val s = el.asJsonObject
      // Entries without a uuid are skipped entirely and therefore count as inactive, so an
      // existing speaker of that name is evicted.
      val name = s["uuid"]?.takeIf { !it.isJsonNull }?.asString ?: return@forEach
      // Missing gain defaults to full volume 1.0; missing offsets default to 0.0, meaning no
      // displacement.
      val gain = s["gain"]?.takeIf { !it.isJsonNull }?.asDouble ?: 1.0
      val dx = s["dx"]?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
      val dy = s["dy"]?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
      val dz = s["dz"]?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
      val muffle = s["m"]?.takeIf { !it.isJsonNull }?.asBoolean ?: false
      val fx = s["fx"]?.takeIf { !it.isJsonNull }?.asString ?: ""
      playback.updateSpeaker(name, gain, dx, dy, dz, muffle, fx)
      // Client-side per-player slider/mute.
      playback.setPlayerMix(name, VoiceConfig.playerVolume(name), VoiceConfig.playerMuted(name))
      active.add(name)
    }
    // Evict sources the server no longer reports.
    playback.activeSpeakers().forEach { if (it != "__self__" && it !in active) playback.removeSpeaker(it) }
  }

  /**
   * Inbound binary frames: opcode-2 pushes the sender's Opus into their playback slot without
   * touching pan/gain (those come from [handleAudible]); opcode-4 hands a JPEG to `onVideo`.
   */
  private fun onBinary(bytes: ByteArray) {
    // Shortest usable frame is 1 opcode byte + 16 UUID bytes + 2 seq bytes = 19; anything shorter
    // would underflow the reads below.
    if (bytes.size < 19) return
    val buf = ByteBuffer.wrap(bytes)
    when (buf.get().toInt().toByte()) {
      2.toByte() -> {
        val msb = buf.long; val lsb = buf.long; buf.short // seq (ordering not needed)
        val opus = ByteArray(buf.remaining()); buf.get(opus)
        // Don't admit empty packets.
        if (opus.isEmpty()) return
        // Pan and gain for this sender come only from the audible packet; this just feeds audio.
        playback.pushOpus(UUID(msb, lsb).toString(), opus)
      }
      4.toByte() -> { // inbound video: [msb][lsb][seq][jpeg] — seq unused for stills. Hand to the view.
        val msb = buf.long; val lsb = buf.long; buf.short
        val jpeg = ByteArray(buf.remaining()); buf.get(jpeg)
        if (jpeg.isEmpty()) return
        // A failing video callback is swallowed so one bad frame cannot break voice handling.
        runCatching { onVideo(UUID(msb, lsb).toString(), jpeg) }
      }
    }
  }

  private inner class Handler : WebSocket.Listener {
    override fun onOpen(webSocket: WebSocket) {
      // Listener delivery is demand-driven; each callback asks for exactly one more message, so
      // without this no frame would ever arrive.
      webSocket.request(1)
      // Authenticate and request WS media in the auth hello.
      val auth = JsonObject().apply {
        addProperty("type", "auth")
        addProperty("token", token)
        addProperty("media", "ws")
      }
      runCatching { webSocket.sendText(auth.toString(), true) }
    }

    // Reassemble fragmented frames before dispatch.
    private val textBuf = StringBuilder()
    private var binBuf = java.io.ByteArrayOutputStream()

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
      textBuf.append(data)
      if (last) {
        val whole = textBuf.toString(); textBuf.setLength(0)
        // Dispatch runs on the listener thread, so a throwing handler here would otherwise stop
        // further requests and stall the socket.
        runCatching { this@VoiceClient.onText(whole) } // don't let a malformed frame kill the listener
      }
      webSocket.request(1)
      return null
    }
    override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
      val arr = ByteArray(data.remaining()); data.get(arr)
      binBuf.write(arr)
      if (last) {
        // A fresh stream is allocated rather than reset, so the array already handed off never
        // shares a buffer with the next message.
        val whole = binBuf.toByteArray(); binBuf = java.io.ByteArrayOutputStream()
        runCatching { this@VoiceClient.onBinary(whole) } // don't let a malformed voice frame kill the listener
      }
      webSocket.request(1)
      return null
    }
    override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
      ready = false; onConnected(false); return null
    }
    override fun onError(webSocket: WebSocket, error: Throwable?) {
      ready = false; onConnected(false)
    }
  }
}
