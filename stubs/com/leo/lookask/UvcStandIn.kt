/*
 * Plays a UVC camera and the kernel's usbdevfs side: the device and descriptors feed the app's USB
 * scan, control transfers through ShadowUvcConnection pick a format and frame, and ioctl, wired
 * into UvcCamera's libc by attach, fills submitted URBs with packets cut from frames queued by
 * send. Once the plan is empty only header packets go out. current must be set by attach before
 * the connection shadow answers.
 */
package com.leo.lookask

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.lang.reflect.Proxy
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.min
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/**
 * USB 摄像头替身（设备）：一台 UVC 摄像头，连同内核 usbdevfs 的一侧。
 * - UsbDevice：视频控制接口（14/1）与视频流接口（14/2）；流接口 alt 0 无端点，其余 alt 各一个等时 IN 端点。
 * - 连接（ShadowUvcConnection）：原始描述符、probe/commit 控制传输、setInterface、claimInterface、文件描述符。
 * - usbdevfs：顶替 UvcCamera 的 LibC.ioctl。SUBMITURB 收下 URB；REAPURB 交回一个填好 ISO 包的 URB
 *   （UVC 负载头：帧 ID 位逐帧翻转，结束位收尾一帧）；DISCARDURB / REAPURBNDELAY 供排空。
 * 帧是这里自己画的图：MJPEG 为 JPEG，YUY2 为原始 YUY2，颜色随帧号变。plan 里每项是一帧，用完只发空包。
 * 用法：@Config(shadows = [ShadowUvcConnection::class, ShadowYuy2Jpeg::class])，UvcStandIn(...).attach(act, 有无授权)。
 */
class UvcStandIn(mjpeg: Boolean = true) {

    private class Frame(val index: Int, val w: Int, val h: Int, val intervals: IntArray)
    private class Format(val index: Int, val mjpeg: Boolean, val frames: List<Frame>)

    private val formats = buildList {
        if (mjpeg) add(Format(1, true, listOf(Frame(1, 640, 480, intArrayOf(333333)),
            Frame(2, 1280, 720, intArrayOf(333333, 666666)))))
        add(Format(size + 1, false, listOf(Frame(1, 640, 480, intArrayOf(333333)),
            Frame(2, 1280, 720, intArrayOf(333333)))))
    }

    /** 流接口各 alt 的 wMaxPacketSize：128、1024、2 × 1024、3 × 1024。 */
    private val packetSizes = intArrayOf(0x0080, 0x0400, 0x0C00, 0x1400)

    val device: UsbDevice = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0xEF, 2, 1, "Test", "UVC Camera",
        "1.0", arrayOf(UsbConfiguration(1, "uvc", 0x80, 250).apply { setInterfaces(interfaces().toTypedArray()) }),
        "0001", false, false, false, false, false)
        .build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = "0001" })

    private val plan = ArrayDeque<String>()
    /** 已发出的每一帧的数据。 */
    val sent = mutableListOf<ByteArray>()
    /** 为 true 时 probe 一律失败。 */
    var probeFails = false
    /** 下一次 REAPURB 以此 errno 失败。 */
    @Volatile var failNext = 0
    /** 流接口当前的 alt。 */
    @Volatile var alt = 0

    private var probe: ByteArray? = null
    private var committed: Pair<Format, Frame>? = null
    private val submitted = ArrayDeque<Pointer>()
    private val discarded = ArrayDeque<Pointer>()
    private var cur: ByteArray? = null
    private var fault = "ok"
    private var pos = 0
    private var fid = 0

    private fun interfaces(): List<UsbInterface> = listOf(UsbInterface(0, 0, "VC", 14, 1, 0).apply { setEndpoints(arrayOf()) }) +
        (0..packetSizes.size).map { a ->
            UsbInterface(1, a, "VS", 14, 2, 0).apply {
                setEndpoints(if (a == 0) arrayOf() else arrayOf(UsbEndpoint(0x81, 5, packetSizes[a - 1], 1)))
            }
        }

    /** 配置描述符之后的全部描述符：接口、类专用的 VS 格式与帧、端点。 */
    fun descriptors(): ByteArray {
        val out = ByteArrayOutputStream()
        fun put(vararg b: Int) = b.forEach { out.write(it) }
        fun le(v: Int, n: Int) = IntArray(n) { (v shr (8 * it)) and 0xff }
        put(9, 2, *le(0, 2), 2, 1, 0, 0x80, 125)
        put(9, 4, 0, 0, 0, 14, 1, 0, 0)
        put(13, 0x24, 1, *le(0x0110, 2), *le(13, 2), *le(48_000_000, 4), 1, 1)
        put(9, 4, 1, 0, 0, 14, 2, 0, 0)
        put(14, 0x24, 1, formats.size, *le(0, 2), 0x81, 0, 0, 0, 0, 0, 1, 0)
        for (f in formats) {
            if (f.mjpeg) put(11, 0x24, 6, f.index, f.frames.size, 1, 1, 0, 0, 0, 0)
            else put(27, 0x24, 4, f.index, f.frames.size, *"YUY2".map { it.code }.toIntArray(),
                0, 0, 0x10, 0, 0x80, 0, 0, 0xAA, 0, 0x38, 0x9B, 0x71, 16, 1, 0, 0, 0, 0)
            for (fr in f.frames) {
                val bytes = fr.w * fr.h * 2
                put(26 + 4 * fr.intervals.size, 0x24, if (f.mjpeg) 7 else 5, fr.index, 0, *le(fr.w, 2), *le(fr.h, 2),
                    *le(bytes * 8, 4), *le(bytes * 8 * 30, 4), *le(bytes, 4), *le(fr.intervals[0], 4), fr.intervals.size)
                fr.intervals.forEach { put(*le(it, 4)) }
            }
        }
        for ((a, size) in packetSizes.withIndex()) {
            put(9, 4, 1, a + 1, 1, 14, 2, 0, 0)
            put(7, 5, 0x81, 5, *le(size, 2), 1)
        }
        return out.toByteArray()
    }

    /** 要发的帧，每项一帧："ok"，或一种毛病："error"（错误位）、"no-eof"（无结束位）、"no-soi"（缺 FF D8）、"short"（不足长）。 */
    fun send(vararg frames: String) = synchronized(this) { plan.addAll(frames) }

    private fun frameOf(buf: ByteArray): Pair<Format, Frame>? {
        val f = formats.firstOrNull { it.index == buf[2].toInt() } ?: return null
        return f to (f.frames.firstOrNull { it.index == buf[3].toInt() } ?: return null)
    }

    /** VS 接口的 probe / commit：GET_CUR 交回按带宽算出的 dwMaxPayloadTransferSize（偏移 22）。 */
    fun control(type: Int, request: Int, value: Int, index: Int, buf: ByteArray?, length: Int): Int {
        if (probeFails || index != 1 || buf == null || length < 26) return -1
        when {
            type == 0x21 && request == 1 && value == 0x0100 -> probe = buf.copyOf(length)
            type == 0xa1 && request == 0x81 && value == 0x0100 -> {
                val p = probe ?: return -1
                val (f, fr) = frameOf(p) ?: return -1
                val interval = (0..3).sumOf { (p[4 + it].toInt() and 0xff) shl (8 * it) }
                // 每个微帧（1/8000 s）要送的字节；MJPEG 按 4 倍压缩算
                val payload = fr.w * fr.h * 2 / (if (f.mjpeg) 4 else 1) * (10_000_000 / interval) / 8000
                for (k in 0..3) p[22 + k] = (payload shr (8 * k)).toByte()
                p.copyInto(buf, 0, 0, length)
            }
            type == 0x21 && request == 1 && value == 0x0200 -> committed = frameOf(buf) ?: return -1
            else -> return -1
        }
        return length
    }

    fun setInterface(i: UsbInterface): Boolean {
        if (i.id != 1) return false
        alt = i.alternateSetting
        return true
    }

    /** 这一帧的图：纯色，颜色随帧号变。 */
    private fun picture(n: Int, f: Format, fr: Frame): ByteArray {
        val level = 40 + n * 50 % 180
        if (!f.mjpeg) return ByteArray(fr.w * fr.h * 2) { if (it % 2 == 0) level.toByte() else 128.toByte() }
        val img = BufferedImage(fr.w, fr.h, BufferedImage.TYPE_INT_RGB)
        img.graphics.apply { color = java.awt.Color(level, 255 - level, 128); fillRect(0, 0, fr.w, fr.h) }
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    /** 下一个 ISO 包：2 字节负载头加本帧的下一段数据；没有帧要发时只有头。 */
    private fun packet(room: Int): ByteArray {
        if (cur == null && plan.isNotEmpty()) {
            val (f, fr) = committed!!
            fault = plan.removeFirst()
            val full = picture(sent.size, f, fr)
            cur = when (fault) { "no-soi" -> full.copyOfRange(2, full.size); "short" -> full.copyOf(full.size / 2); else -> full }
            sent += cur!!
            pos = 0
        }
        val data = cur ?: return byteArrayOf(2, (0x80 or fid).toByte())
        val n = min(room - 2, data.size - pos)
        val last = pos + n == data.size
        var flags = 0x80 or fid
        if (last && fault != "no-eof") flags = flags or 0x02
        if (fault == "error") flags = flags or 0x40
        val pkt = byteArrayOf(2, flags.toByte()) + data.copyOfRange(pos, pos + n)
        pos += n
        if (last) { cur = null; fid = fid xor 1 }
        return pkt
    }

    /** 按 usbdevfs_urb 的布局把 ISO 包写进 URB 的缓冲。 */
    private fun complete(urb: Pointer) {
        val buf = urb.getPointer(16L)
        val room = packetSizes[alt - 1].let { (it and 0x7ff) * (((it shr 11) and 3) + 1) }
        var off = 0L
        var total = 0
        for (k in 0 until urb.getInt(36L)) {
            val desc = 56L + k * 12
            val length = urb.getInt(desc)
            val pkt = packet(min(length, room))
            buf.write(off, pkt, 0, pkt.size)
            urb.setInt(desc + 4, pkt.size)
            urb.setInt(desc + 8, 0)
            off += length
            total += pkt.size
        }
        urb.setInt(4L, 0)
        urb.setInt(28L, total)
    }

    private fun fail(errno: Int): Int { Native.setLastError(errno); return -1 }

    /** 内核 usbdevfs 的 ioctl。 */
    fun ioctl(request: Long, arg: Any): Int {
        when (request) {
            UvcCamera.USBDEVFS_SUBMITURB -> synchronized(this) { submitted.addLast(arg as Pointer) }
            UvcCamera.USBDEVFS_REAPURB -> {
                failNext.takeIf { it != 0 }?.let { failNext = 0; return fail(it) }
                Thread.sleep(1)   // 8 个微帧 = 1 ms
                synchronized(this) {
                    // With no URB submitted, REAPURB fails at once with EINTR instead of blocking
                    // until one completes as the kernel does.
                    val urb = submitted.removeFirstOrNull() ?: return fail(EINTR)
                    complete(urb)
                    (arg as PointerByReference).value = urb
                }
            }
            UvcCamera.USBDEVFS_DISCARDURB -> synchronized(this) {
                if (!submitted.remove(arg as Pointer)) return fail(EINVAL)
                discarded.addLast(arg)
            }
            UvcCamera.USBDEVFS_REAPURBNDELAY -> synchronized(this) {
                (arg as PointerByReference).value = discarded.removeFirstOrNull() ?: return fail(EAGAIN)
            }
            else -> return fail(ENOTTY)
        }
        return 0
    }

    private val usb get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))

    /** 插上：加进 UsbManager，顶替 act 里 UvcCamera 的 libc，发系统的插入广播。 */
    fun attach(act: MainActivity, permitted: Boolean): UvcStandIn {
        current = this
        val uvc = ReflectionHelpers.getField<UvcCamera>(act, "uvc")
        val libc = Class.forName("com.leo.lookask.UvcCamera\$LibC")
        val proxy = Proxy.newProxyInstance(libc.classLoader, arrayOf(libc)) { self, m, args ->
            when (m.name) {
                "ioctl" -> ioctl((args[1] as NativeLong).toLong(), args[2])
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args[0]
                else -> "LibC(usbdevfs)"
            }
        }
        ReflectionHelpers.setField(uvc, "libc\$delegate", lazyOf(proxy))
        usb.addOrUpdateUsbDevice(device, permitted)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        return this
    }

    fun detach() {
        usb.removeUsbDevice(device)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }

    /** 系统的授权结果广播。 */
    fun answerPermission(granted: Boolean) {
        val ctx: Context = RuntimeEnvironment.getApplication()
        usb.addOrUpdateUsbDevice(device, granted)
        ctx.sendBroadcast(Intent("${ctx.packageName}.USB_PERMISSION").setPackage(ctx.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    private fun broadcast(action: String) =
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))

    companion object {
        const val FD = 42
        const val EINTR = 4
        const val EAGAIN = 11
        const val EINVAL = 22
        const val ENOTTY = 25
        /** 插着的摄像头；连接按它作答。 */
        @Volatile var current: UvcStandIn? = null
    }
}

/** 摄像头的 USB 连接：按插着的 UvcStandIn 作答。 */
@Implements(UsbDeviceConnection::class)
class ShadowUvcConnection : ShadowUsbDeviceConnection() {
    private val cam get() = UvcStandIn.current!!

    @Implementation protected fun getRawDescriptors(): ByteArray = cam.descriptors()
    /**
     * The descriptor is always the fixed FD, not an open file on the device node.
     */
    @Implementation protected fun getFileDescriptor(): Int = UvcStandIn.FD
    /**
     * Closing does nothing, so the connection still answers afterwards.
     */
    @Implementation protected fun close() {}
    /**
     * Claiming ignores force and succeeds for any video-class interface without asking the kernel.
     */
    @Implementation override fun claimInterface(i: UsbInterface, force: Boolean) = i.interfaceClass == 14
    @Implementation override fun setInterface(i: UsbInterface) = cam.setInterface(i)
    @Implementation override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buf: ByteArray?,
                                                 length: Int, timeout: Int) = cam.control(type, request, value, index, buf, length)
}

/** 系统的 YUV → JPEG 编码（Robolectric 下的 YuvImage 不出 JPEG）：YUY2 逐像素转 RGB，再由 ImageIO 按 quality 编码。 */
@Implements(YuvImage::class)
class ShadowYuy2Jpeg {
    @RealObject private lateinit var image: YuvImage

    @Implementation
    protected fun compressToJpeg(r: Rect, quality: Int, out: OutputStream): Boolean {
        if (image.yuvFormat != ImageFormat.YUY2) return false
        val d = image.yuvData
        val img = BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB)
        fun c(v: Double) = v.toInt().coerceIn(0, 255)
        for (y in 0 until r.height()) for (x in 0 until r.width()) {
            val px = r.left + x
            // Rows are taken as width × 2 bytes, ignoring the strides the YuvImage was built with,
            // which the real encoder honours.
            val at = ((r.top + y) * image.width + (px and 1.inv())) * 2   // 一对像素：Y0 U Y1 V
            val l = (d[at + (px and 1) * 2].toInt() and 0xff).toDouble()
            val u = (d[at + 1].toInt() and 0xff) - 128.0
            val v = (d[at + 3].toInt() and 0xff) - 128.0
            img.setRGB(x, y, (c(l + 1.402 * v) shl 16) or (c(l - 0.344 * u - 0.714 * v) shl 8) or c(l + 1.772 * u))
        }
        val writer = ImageIO.getImageWritersByFormatName("jpg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality / 100f
        }
        ImageIO.createImageOutputStream(out).use { writer.output = it; writer.write(null, IIOImage(img, null, null), param) }
        writer.dispose()
        return true
    }
}
