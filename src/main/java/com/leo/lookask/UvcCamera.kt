/*
 * Drives a USB Video Class camera on Android. It finds a device with a video interface and gets
 * USB permission, through a broadcast when permission is not yet held. It then parses the raw
 * descriptors into MJPEG/YUY2 frame formats, picks one, runs probe/commit, and switches the
 * streaming interface to an alternate setting whose isochronous packet fits the negotiated
 * payload. A worker thread keeps a pool of isochronous URBs submitted through ioctl on the
 * connection's file descriptor, reaps them and assembles frames from the UVC payload headers.
 * Finished frames go into latest/latestSeq under lock, where awaitFrame waits for them; status
 * reaches the caller only as JSON through emit.
 */
package com.leo.lookask

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.io.ByteArrayOutputStream
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * 原生 UVC 外接摄像头。
 *
 * 解析 UVC 描述符，经 probe/commit 协商格式后切换 alt setting，
 * 再通过 USB 文件描述符提交原始 usbdevfs URB 读取同步 ISO 端点并组帧；
 * MJPEG 帧直接交付，YUY2 帧转成 JPEG。
 *
 * 出错时只向上层报告状态（uvc / uvc_lost 事件）。
 */
class UvcCamera(private val ctx: Context, private val emit: (JSONObject) -> Unit) {

    private val usb = ctx.getSystemService(UsbManager::class.java)

    /** 访问时才加载 libc。 */
    private val libc: LibC by lazy { Native.load("c", LibC::class.java) }

    /**
     * Monitor for latest and latestSeq: publish notifies on it and awaitFrame waits on it, and
     * close also notifies it so waiters wake up.
     */
    private val lock = Object()
    private val permAction = "${ctx.packageName}.USB_PERMISSION"

    // 采集状态；conn/streamIf 在 close 时释放。
    private var conn: UsbDeviceConnection? = null
    /**
     * Holds the alt-0 entry of the streaming interface, so close can switch the device back to the
     * zero-bandwidth setting before closing.
     */
    private var streamIf: UsbInterface? = null
    private var worker: Thread? = null
    /**
     * Volatile because the worker thread polls it in its loop while open/close change it from
     * other threads.
     */
    @Volatile private var running = false
    private var pendingReq: String? = null  // 等待授权回调的请求 id

    // 最新帧（采流线程写，awaitFrame 拉取）
    private var latest: ByteArray? = null
    /**
     * Grows by one per published frame and is never reset, so callers can pass the last value they
     * saw to awaitFrame.
     */
    private var latestSeq = 0L

    /** 授权结果 / 热插拔广播 */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                permAction -> {
                    // A permission broadcast with no pending request is dropped; clearing the id
                    // first means a repeated broadcast cannot start capture twice.
                    val req = pendingReq ?: return
                    pendingReq = null
                    val dev = i.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    if (dev != null && i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        start(req, dev)
                    } else result(req, "denied")   // 用户拒绝授权：明确失败，不当作"无设备"
                }
                // Reported for any attached device, not only cameras; the caller can use present()
                // to check.
                UsbManager.ACTION_USB_DEVICE_ATTACHED ->
                    emit(JSONObject().put("t", "uvc_attached"))
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val dev = i.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    // Any detached device that has a video interface stops the current capture,
                    // even if it is not the one that was opened.
                    if (dev != null && isCamera(dev)) {
                        close()
                        emit(JSONObject().put("t", "uvc_detached"))
                    }
                }
            }
        }
    }

    init {
        // Registered for the object's whole lifetime, because the same receiver handles the
        // permission reply and hot-plug events.
        ctx.registerReceiver(receiver, IntentFilter(permAction).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }, Context.RECEIVER_NOT_EXPORTED)
    }

    private fun isCamera(d: UsbDevice) =
        (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }

    /**
     * Every status reply has the same shape, and error becomes an empty string when no error is
     * given.
     */
    private fun result(req: String, state: String, w: Int = 0, h: Int = 0, error: String? = null) =
        emit(JSONObject().put("t", "uvc").put("reqId", req).put("state", state)
            .put("w", w).put("h", h).put("error", error ?: ""))

    /** 是否已插着外接摄像头（open 之前先看，免得无谓弹授权框）。 */
    fun present(): Boolean = usb.deviceList.values.any { isCamera(it) }

    /** 打开外接摄像头。授权已有 → 直接采；否则弹系统授权框，结果走 receiver。 */
    fun open(req: String) {
        // Stops any earlier capture first, so only one worker and one connection exist at a time.
        close()
        // Only the first camera in the device list is used.
        val dev = usb.deviceList.values.firstOrNull { isCamera(it) }
            ?: return result(req, "none")
        if (usb.hasPermission(dev)) { start(req, dev); return }
        pendingReq = req
        // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
        // broadcast, and setPackage keeps the intent inside this app.
        val pi = PendingIntent.getBroadcast(ctx, 0, Intent(permAction).setPackage(ctx.packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        usb.requestPermission(dev, pi)
    }

    /** 拿到设备 + 授权后：解析 UVC 描述符 → 协商格式 → 启动采流线程。 */
    private fun start(req: String, dev: UsbDevice) {
        try {
            val c = usb.openDevice(dev) ?: return result(req, "error", error = "打不开设备")
            // Stored right away so that close releases the connection if a later step returns
            // early or throws.
            conn = c
            val desc = c.rawDescriptors ?: return result(req, "error", error = "读不到描述符")
            val (vsNum, fmts) = parseDescriptors(desc)
            val fmt = pick(fmts) ?: return result(req, "error", error = "没有可用的视频格式")
            Log.d(TAG, dev.productName + " 格式 " + fmts.map {
                "${if (it.mjpeg) "MJPEG" else "YUY2"} ${it.w}x${it.h}@${10_000_000 / it.interval}" })
            val vsIfaces = (0 until dev.interfaceCount).map(dev::getInterface).filter { it.id == vsNum }
            // Throws if this interface number has no alt-0 entry; the catch below turns that into
            // an "error" result.
            val vsIf = vsIfaces.first { it.alternateSetting == 0 }
            val control = (0 until dev.interfaceCount)
                .map(dev::getInterface)
                .filter { it.interfaceClass == UsbConstants.USB_CLASS_VIDEO && it.alternateSetting == 0 }
            // All video-class interfaces at alt 0 are claimed with force, which detaches any
            // kernel driver holding them.
            control.forEach { c.claimInterface(it, true) }
            streamIf = vsIf
            // 协商格式并拿到带宽（payload 大小）
            val payload = negotiate(c, vsNum, fmt)
            // 选能装下 payload 的最小 ISO 包的 alt setting
            val alts = vsIfaces.filter { it.endpointCount > 0 }
                .sortedBy { packetBytes(it.getEndpoint(0)) }
            // Alternate settings are sorted by packet size. For example, with sizes 128, 512 and
            // 3072 and a payload of 1000, this picks 3072; if the payload is larger than every
            // size, the largest is used.
            val altIf = alts.firstOrNull { packetBytes(it.getEndpoint(0)) >= payload } ?: alts.lastOrNull()
                ?: return result(req, "error", error = "没有等时端点")
            val ep = altIf.getEndpoint(0)
            if (!c.setInterface(altIf)) return result(req, "error", error = "切换 alt setting 失败")
            Log.d(TAG, "选 ${fmt.w}x${fmt.h} mjpeg=${fmt.mjpeg} payload=$payload alt=${altIf.alternateSetting} packet=${packetBytes(ep)}")
            running = true
            // running is set before the thread starts, so pump's loop does not exit at once; the
            // "open" reply is sent only after the thread is running.
            worker = Thread({ pump(c, ep, fmt) }, "uvc-pump").apply { priority = Thread.MAX_PRIORITY; start() }
            result(req, "open", fmt.w, fmt.h)
        } catch (e: Exception) {
            Log.w(TAG, "打开失败", e)
            result(req, "error", error = e.message ?: e.toString())
        }
    }

    /**
     * Decodes wMaxPacketSize. Bits 0–10 give the packet size and bits 11–12 give the extra
     * transactions per microframe. For example, raw 0x1400 gives 1024 × 3 = 3072 bytes.
     */
    private fun packetBytes(ep: UsbEndpoint): Int {
        val raw = ep.maxPacketSize
        val base = raw and 0x7ff
        val mult = ((raw ushr 11) and 3) + 1
        return base * mult
    }

    // ===== UVC 描述符解析 =====

    private class FrameFmt(val mjpeg: Boolean, val formatIndex: Int, val frameIndex: Int,
                           val w: Int, val h: Int, val interval: Int)

    /** 返回 (VideoStreaming 接口号, 可用格式列表) */
    private fun parseDescriptors(d: ByteArray): Pair<Int, List<FrameFmt>> {
        /**
         * Walks the descriptors in order, so every frame descriptor belongs to the last format
         * descriptor seen before it.
         */
        val list = ArrayList<FrameFmt>()
        var vsNum = -1
        var inVs = false
        var kind = 0          // 0=未知 1=mjpeg 2=yuy2（当前 format）
        var fmtIndex = 0
        var i = 0
        /**
         * Each descriptor starts with its length and type bytes. A length below 2, or one that
         * runs past the end, stops the walk instead of looping or reading out of range.
         */
        while (i + 2 <= d.size) {
            val len = d[i].toInt() and 0xff
            if (len < 2 || i + len > d.size) break
            val type = d[i + 1].toInt() and 0xff
            when {
                type == 4 && len >= 9 -> {               // 接口描述符
                    val cls = d[i + 5].toInt() and 0xff
                    // Interface class 14 with subclass 2 is a VideoStreaming interface. Any other
                    // interface descriptor clears inVs, so its class-specific descriptors are
                    // ignored. vsNum keeps the number from the last such interface seen.
                    inVs = cls == 14 && (d[i + 6].toInt() and 0xff) == 2
                    if (inVs) vsNum = d[i + 2].toInt() and 0xff
                }
                type == 0x24 && inVs && len >= 3 -> {    // CS_INTERFACE
                    when (d[i + 2].toInt() and 0xff) {
                        4 -> { fmtIndex = d[i + 3].toInt() and 0xff          // UNCOMPRESSED
                               // An uncompressed format whose GUID does not start with "YUY2" sets
                               // kind to 0, so its frame descriptors are skipped.
                               kind = if (String(d, i + 5, 4, Charsets.ISO_8859_1) == "YUY2") 2 else 0 }
                        6 -> { fmtIndex = d[i + 3].toInt() and 0xff          // MJPEG
                               kind = 1 }
                        5, 7 -> if (kind != 0 && len >= 26) {               // (未)压缩帧格式
                            val w = u16(d, i + 5); val h = u16(d, i + 7)
                            val n = d[i + 25].toInt() and 0xff
                            // n frame intervals follow offset 26. When n is 0, only the first
                            // value at offset 26 is read.
                            val intervals = if (n > 0) (0 until n).map { u32(d, i + 26 + it * 4) }
                                            else listOf(u32(d, i + 26))
                            // Picks the listed interval closest to 333333, and falls back to the
                            // value at offset 21.
                            val iv = intervals.minByOrNull { abs(it - 333333) } ?: u32(d, i + 21)
                            list.add(FrameFmt(kind == 1, fmtIndex, d[i + 3].toInt() and 0xff, w, h, iv))
                        }
                    }
                }
            }
            i += len
        }
        return vsNum to list
    }

    /**
     * Little-endian reads; u32 builds on two u16 reads.
     */
    private fun u16(d: ByteArray, at: Int) = (d[at].toInt() and 0xff) or ((d[at + 1].toInt() and 0xff) shl 8)
    private fun u32(d: ByteArray, at: Int) = u16(d, at) or (u16(d, at + 2) shl 16)

    /** 优先 MJPEG；取像素数最接近 921600（1280×720）的格式，同级取帧间隔最短（帧率最高）。 */
    private fun pick(list: List<FrameFmt>): FrameFmt? {
        // Falls back to all formats only when no MJPEG format exists. For example, MJPEG 1280×720
        // (difference 0) beats 1920×1080 (difference 1152000).
        val prefer = list.filter { it.mjpeg }.ifEmpty { list }
        val target = 921600
        return prefer
            .minWithOrNull(compareBy({ abs(it.w * it.h - target) }, { it.interval }))
    }

    /** VS probe/commit 协商，返回设备给出的 dwMaxPayloadTransferSize。 */
    private fun negotiate(c: UsbDeviceConnection, vs: Int, f: FrameFmt): Int {
        // Any failed transfer moves on to the next size; only when both sizes fail does the method
        // throw, and start reports that as an error.
        for (size in intArrayOf(34, 26)) {                       // 先 34 字节（UVC 1.1），再 26 字节（UVC 1.0）
            val buf = ByteArray(size)
            buf[0] = 0x01                                                // bmHint：固定帧间隔
            buf[2] = f.formatIndex.toByte()
            buf[3] = f.frameIndex.toByte()
            // dwFrameInterval is written little-endian into bytes 4–7.
            for (k in 0..3) buf[4 + k] = (f.interval shr (8 * k)).toByte()
            val rtOut = 0x21                                             // OUT | CLASS | INTERFACE
            val rtIn = 0xa1                                              // IN  | CLASS | INTERFACE
            if (c.controlTransfer(rtOut, 1, 0x0100, vs, buf, size, 1000) < 0) continue        // SET_CUR PROBE
            // GET_CUR overwrites buf with the values the device accepted, and that same buffer is
            // then committed and read for the payload size.
            if (c.controlTransfer(rtIn, 0x81, 0x0100, vs, buf, size, 1000) < 0) continue      // GET_CUR PROBE
            if (c.controlTransfer(rtOut, 1, 0x0200, vs, buf, size, 1000) < 0) continue        // SET_CUR COMMIT
            // dwMaxPayloadTransferSize 在偏移 22
            return (buf[22].toInt() and 0xff) or ((buf[23].toInt() and 0xff) shl 8) or
                   ((buf[24].toInt() and 0xff) shl 16) or ((buf[25].toInt() and 0xff) shl 24)
        }
        throw IllegalStateException("UVC 协商失败")
    }

    // ===== usbdevfs ISO 收包：多 URB 流水线 =====
    // usbdevfs_urb 偏移：type@0 endpoint@1 status@4 flags@8 buffer@16 buffer_length@24
    //   actual_length@28 number_of_packets@36 usercontext@48
    //   iso_frame_desc@56，每项 12 字节 {length; actual_length; status}
    private fun pump(c: UsbDeviceConnection, ep: UsbEndpoint, f: FrameFmt) {
        val fd = c.fileDescriptor
        val packetBytes = packetBytes(ep)

        // 每 URB PACKETS 个 iso_frame_desc，多 URB 同时在途；(urb, 缓冲) 按 usercontext 下标配对。
        val pool = Array(URB_COUNT) { idx ->
            val urb = Memory(152L)                      // 56 字节头 + 12 × PACKETS 个 iso_frame_desc
            val bufSize = packetBytes * PACKETS
            val buf = Memory(bufSize.toLong())
            urb.clear()
            urb.setByte(0L, 0x00)                       // type = USBDEVFS_URB_TYPE_ISO
            urb.setByte(1L, ep.address.toByte())
            urb.setInt(8L, 0x00000002)                  // USBDEVFS_URB_ISO_ASAP
            urb.setPointer(16L, buf)
            urb.setInt(24L, bufSize)
            urb.setInt(36L, PACKETS)                     // number_of_packets
            urb.setLong(48L, idx.toLong())              // usercontext = 池下标（reap 时定位配对）
            for (k in 0 until PACKETS) urb.setInt(56L + k * 12, packetBytes) // length
            urb to buf
        }

        val submit = NativeLong(USBDEVFS_SUBMITURB)
        val reap = NativeLong(USBDEVFS_REAPURB)
        // URBs waiting to be submitted. A URB leaves this queue on a successful submit and comes
        // back after it has been reaped and processed.
        val free = ArrayDeque<Memory>(pool.map { it.first })
        val pkt = ByteArray(packetBytes)
        val frame = ByteArrayOutputStream(1 shl 19)
        val done = PointerByReference()
        // fid is the frame ID of the frame being built (-1 means not yet known), and bad marks
        // that frame as damaged.
        var fid = -1; var bad = false; var frames = 0L; var tick = System.currentTimeMillis()
        var inFlight = 0
        var submitFailures = 0
        var firstSubmitFailureAt = 0L
        var lost: String? = null

        try {
            while (running) {
                while (free.isNotEmpty()) {
                    val urb = free.first()
                    val ok = libc.ioctl(fd, submit, urb)
                    if (ok >= 0) {
                        free.removeFirst()
                        inFlight++
                        firstSubmitFailureAt = 0L
                        continue
                    }
                    val errno = Native.getLastError()     // EINTR：重试
                    if (errno == 4) { continue }
                    if (errno == ENOMEM) {
                        submitFailures++
                        if (firstSubmitFailureAt == 0L) firstSubmitFailureAt = System.currentTimeMillis()
                        break                             // 先收已在途的 URB，稍后再提交
                    }
                    throw IllegalStateException("提交 URB 失败 errno=$errno")
                }
                if (inFlight == 0) {
                    // With nothing in flight there is nothing to reap. After ENOMEM has lasted
                    // more than OOM_GIVE_UP_MS, the thread gives up; otherwise it waits 2 ms and
                    // marks the current frame bad, since packets were missed.
                    if (System.currentTimeMillis() - firstSubmitFailureAt > OOM_GIVE_UP_MS) {
                        throw IllegalStateException("提交 URB 失败 errno=$ENOMEM")
                    }
                    Thread.sleep(2)
                    bad = true
                    continue
                }
                // Blocks until some in-flight URB completes and stores that URB's address in done.
                if (libc.ioctl(fd, reap, done) < 0) {
                    val errno = Native.getLastError()     // EINTR：回到外层重新检查 running
                    if (errno == 4) continue
                    throw IllegalStateException("收包失败 errno=$errno")
                }
                val (urb, buf) = pool[done.value.getLong(48L).toInt()]   // 按 usercontext 找到配对缓冲
                inFlight--
                for (k in 0 until PACKETS) {
                    val fdo = 56L + k * 12
                    val actual = urb.getInt(fdo + 4)
                    // Each iso_frame_desc k sits at 56 + 12k, with actual_length at +4 and status
                    // at +8. Failed packets, or packets shorter than a two-byte header, are
                    // skipped.
                    if (urb.getInt(fdo + 8) != 0 || actual < 2) continue
                    // Packet data sits at its fixed slot k × packetBytes, not packed one after
                    // another.
                    buf.read(k.toLong() * packetBytes, pkt, 0, actual)
                    // Byte 0 of the UVC payload header is its length, and byte 1 holds FID (bit
                    // 0), EOF (bit 1) and ERR (bit 6).
                    val hlen = pkt[0].toInt() and 0xff
                    if (hlen < 2 || hlen > actual) continue
                    val flags = pkt[1].toInt()
                    val id = flags and 1
                    // For example, packets with FID 0, 0, 0 then 1: the first FID-1 packet
                    // publishes the FID-0 data, unless it was marked bad, and starts a new frame.
                    if (fid != -1 && id != fid && frame.size() > 0) {
                        if (!bad) {
                            // 结束位不一定出现，按 UVC Frame ID 翻转组帧
                            if (publish(frame.toByteArray(), f)) frames++
                        }
                        frame.reset(); bad = false
                    }
                    if (flags and 0x40 != 0) bad = true                  // 坏帧
                    if (actual > hlen) frame.write(pkt, hlen, actual - hlen)
                    if (flags and 2 != 0) {                               // EOF：一帧结束
                        if (!bad && frame.size() > 0) {
                            if (publish(frame.toByteArray(), f)) frames++
                        }
                        // fid is reset to -1 after EOF, so the next packet's FID cannot look like
                        // a flip.
                        frame.reset(); bad = false; fid = -1
                    } else fid = id
                }
                // Only these header fields are reset; the packet lengths set at pool creation stay
                // in place for the next submit.
                urb.setInt(4L, 0)                        // status 清零再复用
                urb.setInt(28L, 0)                       // actual_length 清零
                free.addLast(urb)
                val now = System.currentTimeMillis()
                if (now - tick >= 5000L) {
                    // The frame rate is frames published per second over the window; for example,
                    // 150 frames in 5000 ms logs 30.
                    Log.d(TAG, "帧率 ${frames * 1000 / (now - tick)} 内存不足重试 $submitFailures")
                    frames = 0L; tick = now; submitFailures = 0
                }
            }
        } catch (e: Exception) {
            // Set only on an exception. A normal stop through running = false leaves it null, so
            // no uvc_lost event is sent.
            lost = e.message
            Log.w(TAG, "取流中断: $lost")
        }
        // 停掉所有在途 URB（USBDEVFS_DISCARDURB=_IO('U',11)=0x550B），并排空 reap 队列
        val discard = NativeLong(USBDEVFS_DISCARDURB)
        // Every pooled URB is discarded whether or not it is in flight, and the results are
        // ignored.
        for (i in pool.indices) {
            val urb = pool[i].first
            libc.ioctl(fd, discard, urb)
        }
        val draining = NativeLong(USBDEVFS_REAPURBNDELAY)
        val out = PointerByReference()
        val end = System.currentTimeMillis() + 500
        // Keeps reaping without blocking while reaps succeed or return errno 11. It stops at the
        // 500 ms deadline or on any other error.
        while (System.currentTimeMillis() < end &&
            (libc.ioctl(fd, draining, out) >= 0 || Native.getLastError() == 11)) { }
        // 通知上层取流中断
        if (lost != null) {
            emit(JSONObject().put("t", "uvc_lost").put("error", lost))
        }
        // 保持 URB 与缓冲在排空结束前可达
        synchronized(pool) { }
    }

    /**
     * The Pointer overload passes a URB for submit and discard. The PointerByReference overload
     * receives the completed URB's address from reap.
     */
    private interface LibC : Library {
        fun ioctl(fd: Int, request: NativeLong, arg: Pointer): Int
        fun ioctl(fd: Int, request: NativeLong, arg: PointerByReference): Int
    }

    /** 一帧定稿：MJPEG 直取，YUY2 转 JPEG。统一放进 latest 供 awaitFrame 拉取。 */
    private fun publish(raw: ByteArray, f: FrameFmt): Boolean {
        val jpeg: ByteArray
        if (f.mjpeg) {
            // An MJPEG frame is kept only if it starts with the JPEG start marker FF D8. A false
            // return keeps rejected frames out of the frame count.
            if (raw.size < 4 || raw[0] != 0xff.toByte() || raw[1] != 0xd8.toByte()) return false
            jpeg = raw
        } else {
            // YUY2 uses 2 bytes per pixel, so 640×480 needs at least 614400 bytes. Shorter frames
            // are dropped, and the frame is compressed at quality 85.
            if (raw.size < f.w * f.h * 2) return false
            val out = ByteArrayOutputStream(raw.size / 8)
            YuvImage(raw, ImageFormat.YUY2, f.w, f.h, null).compressToJpeg(Rect(0, 0, f.w, f.h), 85, out)
            jpeg = out.toByteArray()
        }
        synchronized(lock) { latest = jpeg; latestSeq++; lock.notifyAll() }
        return true
    }

    // ===== awaitFrame：阻塞等待下一帧 JPEG =====

    /** 阻塞等待比 after 更新的帧；超时或已停止返回 null。返回 (seq, jpegBytes)。 */
    @Throws(InterruptedException::class)
    fun awaitFrame(after: Long): Pair<Long, ByteArray>? {
        synchronized(lock) {
            // The 1-second deadline is fixed once, so waking up without a new frame does not
            // extend the total wait.
            val deadline = System.currentTimeMillis() + 1000
            while (true) {
                val b = latest
                // Returns as soon as any newer frame exists. Frames in between may be skipped,
                // since only the most recent one is kept.
                if (b != null && latestSeq > after) return latestSeq to b
                val wait = deadline - System.currentTimeMillis()
                // After close, running is false, so waiters return null instead of waiting out the
                // deadline.
                if (wait <= 0 || !running) return null
                lock.wait(wait)
            }
        }
    }

    /** 停止采流并释放设备。 */
    fun close() {
        pendingReq = null
        // Cleared before the join so the worker leaves its loop. The 1500 ms join leaves time for
        // the 500 ms discard-and-drain phase.
        running = false
        worker?.join(1500)
        worker = null
        val c = conn
        conn = null
        try {
            val vs = streamIf
            // Switching back to the alt-0 interface frees the isochronous bandwidth before the
            // connection closes. Failures here are ignored, so close always finishes.
            if (vs != null && c != null) c.setInterface(vs)
            c?.close()
        } catch (e: Exception) {
        }
        streamIf = null
        // Dropping the last frame keeps a stale image from a previous session from being returned,
        // and notifyAll wakes any waiting awaitFrame.
        synchronized(lock) { latest = null; lock.notifyAll() }
    }

    companion object {
        const val TAG = "GlintUvc"
        const val PACKETS = 8
        const val URB_COUNT = 32
        const val ENOMEM = 12
        /**
         * How long submits may keep failing with ENOMEM, with nothing in flight, before the pump
         * thread gives up.
         */
        const val OOM_GIVE_UP_MS = 3000L
        const val USBDEVFS_DISCARDURB = 0x550BL
        const val USBDEVFS_REAPURBNDELAY = 0x4008550DL
        const val USBDEVFS_SUBMITURB = 0x8038550AL
        const val USBDEVFS_REAPURB = 0x4008550CL
    }
}
