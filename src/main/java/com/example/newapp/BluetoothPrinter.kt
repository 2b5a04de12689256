/*
 * Sends print jobs to one paired Bluetooth receipt printer over an RFCOMM socket, writing ESC/POS
 * command bytes and text straight to the socket's output stream. Each public print method follows
 * the same path: pass a throttle shared by every instance, connect, send an init sequence, send
 * the payload, optionally disconnect, and release the lock. The payload is plain text, hex byte
 * blocks, tagged text segments with alignment, or a bitmap converted to a one-bit raster image.
 * The socket and its streams are kept between calls unless allowDisconnect is set. getPrinterList
 * feeds a device picker from the bonded-device list.
 */
package com.example.newapp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.widget.Toast
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * The context is used only to show toasts when a print call is throttled.
 */
class BluetoothPrinter(
    private val context: Context,
    private val printerType: String
) {

    /**
     * Null when the device has no Bluetooth; connect and getPrinterList both check for it before
     * touching the adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Kept across calls so connect can return early while the link is still up.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null

    companion object {
        /**
         * In milliseconds. With a previous start at t=10000 and a new call at t=11500, the
         * difference of 1500 is below 2000, so the call is rejected with 0.
         */
        private const val PRINT_DELAY: Long = 2000
        /**
         * Companion fields are shared by every BluetoothPrinter instance, so the throttle and lock
         * apply across the whole app process, not just one object.
         */
        private var globalLastPrintTime: Long = 0
        private var globalPrintLock: Boolean = false

        /**
         * Fixed service UUID used to open the RFCOMM socket to the printer.
         */
        private val UUID_PRINTER: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        // Justification commands (ESC a n)
        private val SELECT_ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 1)
        private val SELECT_ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0)
        private val SELECT_ALIGN_RIGHT = byteArrayOf(0x1B, 0x61, 2)

        // ESC/POS commands
        private val ESC_INIT = byteArrayOf(0x1B, 0x40)
        private val ESC_FEED_LINE = byteArrayOf(0x0A)
        private val ESC_CUT_PAPER = byteArrayOf(0x1D, 0x56, 1)
        private val ESC_NORMAL_SIZE = byteArrayOf(0x1B, 0x21, 0x00) // Normal size
        private val ESC_SMALL_FONT = byteArrayOf(0x1B, 0x4D, 0x01) // Small font
        private val SET_LINE_SPACING_24 = byteArrayOf(0x1B, 0x33, 0x18) // Set line spacing to 24
    }

    /**
     * Only devices already bonded are searched, and the match is exact string equality against
     * AppConfig.basePrinterMac. Returns false without throwing when Bluetooth is off, no adapter
     * exists or no bonded device matches.
     */
    fun connect(): Boolean {
        try {
            if (bluetoothSocket != null && bluetoothSocket!!.isConnected) {
                return true
            }

            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                return false
            }

            val pairedDevices = bluetoothAdapter.bondedDevices
            var device: BluetoothDevice? = null

            for (pairedDevice in pairedDevices) {
                if (pairedDevice.address == AppConfig.basePrinterMac) {
                    device = pairedDevice
                    break
                }
            }

            if (device == null) {
                return false
            }

            bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID_PRINTER)
            // Blocks until the link is up or an IOException is thrown, so callers wait here on the
            // calling thread.
            bluetoothSocket?.connect()
            outputStream = bluetoothSocket?.outputStream
            inputStream = bluetoothSocket?.inputStream

            return true

        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "Connection failed", e)
            // Closes the half-open socket so the next call builds a fresh one instead of reusing a
            // failed one.
            disconnect()
            return false
        }
    }

    /**
     * Closing order is output, input, then socket. If an earlier close throws, the later ones are
     * skipped and the socket reference is not cleared.
     */
    fun disconnect() {
        try {
            outputStream?.close()
            inputStream?.close()
            bluetoothSocket?.close()
            bluetoothSocket = null
        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "Error disconnecting", e)
        }
    }

    /**
     * Any IOException tears the connection down, so the next print call reconnects from scratch.
     */
    private fun sendDataInternal(data: ByteArray): Boolean {
        return try {
            outputStream?.write(data)
            outputStream?.flush()
            true
        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "Error sending data", e)
            disconnect()
            false
        }
    }

    /**
     * UTF-8 encoding of the text; used by printText for the payload after the init commands.
     */
    private fun sendData(text: String): Boolean {
        return try {
            outputStream?.write(text.toByteArray(Charsets.UTF_8))
            outputStream?.flush()
            true
        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "Error sending text data", e)
            disconnect()
            false
        }
    }

    /**
     * Public byte-array overload; Kotlin picks it over the private String overload by parameter
     * type.
     */
    fun sendData(data: ByteArray): Boolean {
        return sendDataInternal(data)
    }

    /**
     * Returns 0 when throttled, -1 when connecting or sending the text fails, and 1 on success.
     * The lock is set before connecting and cleared on every exit path.
     */
    fun printText(text: String): Int {
        val currentTime = System.currentTimeMillis()

        if (globalPrintLock || (currentTime - globalLastPrintTime < PRINT_DELAY)) {
            Toast.makeText(context, "กรุณารอสักครู่ก่อนพิมพ์ใหม่", Toast.LENGTH_SHORT).show()
            return 0
        }

        globalPrintLock = true
        // The timestamp is taken at the start of the attempt, so even a failed connect starts a
        // new 2-second wait.
        globalLastPrintTime = currentTime

        if (!connect()) {
            globalPrintLock = false
            return -1
        }

        return try {
            // Initialize printer settings
            sendDataInternal(ESC_INIT)
            sendDataInternal(ESC_NORMAL_SIZE)
            sendDataInternal(ESC_SMALL_FONT)
            sendDataInternal(SET_LINE_SPACING_24)
            
            val result = sendData(text)
            // With the default false the socket stays open for the next call, which then skips
            // reconnecting.
            if (allowDisconnect) {
                disconnect()
            }
            globalPrintLock = false
            if (!result) -1 else 1
        } catch (e: Exception) {
            Log.e("BluetoothPrinter", "Error printing text", e)
            globalPrintLock = false
            -1
        }
    }

    /**
     * Input is blocks of hex text wrapped as <B>...</B>. Each block is decoded and sent as raw
     * bytes. Returns 1 once the loop finishes, whatever each send returned.
     */
    fun printHex(hexString: String): Int {
        val currentTime = System.currentTimeMillis()

        if (globalPrintLock || (currentTime - globalLastPrintTime < PRINT_DELAY)) {
            Toast.makeText(context, "กรุณารอสักครู่ก่อนพิมพ์ใหม่", Toast.LENGTH_SHORT).show()
            return 0
        }

        globalPrintLock = true
        globalLastPrintTime = currentTime

        if (!connect()) {
            globalPrintLock = false
            return -1
        }

        return try {
            // Example: "<B>1B 40</B>\n<B>0A</B>" becomes "1B 40</B>0A</B>", which splits into "1B
            // 40", "0A" and a trailing empty string that the loop skips.
            val cleanHex = hexString.replace("(<B>)".toRegex(), "").replace("(\r\n|\n)".toRegex(), "")
            val hexData = cleanHex.split("</B>")

            for (hex in hexData) {
                if (hex.isNotEmpty()) {
                    val bytes = hexStringToByteArray(hex.trim())
                    sendDataInternal(bytes)
                }
            }

            if (allowDisconnect) {
                disconnect()
            }
            globalPrintLock = false
            1
        } catch (e: Exception) {
            Log.e("BluetoothPrinter", "Error printing hex", e)
            globalPrintLock = false
            -1
        }
    }

    /**
     * Spaces and line breaks are removed before pairing digits. An odd count of digits reads past
     * the end and throws, which the caller's catch turns into -1.
     */
    private fun hexStringToByteArray(s: String): ByteArray {
        val cleanS = s.replace(" ", "").replace("\n", "").replace("\r", "")
        val len = cleanS.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            // High digit shifted four bits plus the low digit: "1B" gives (1 shl 4) + 11 = 27,
            // which is 0x1B.
            data[i / 2] = ((Character.digit(cleanS[i], 16) shl 4) + Character.digit(cleanS[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    /**
     * Same throttle, init and return-code pattern as printText. Each <B>...</B> segment goes
     * through sendDataText, so one segment prints as one line with its own alignment.
     */
    fun printXML(xmlData: String): Int {
        val currentTime = System.currentTimeMillis()

        if (globalPrintLock || (currentTime - globalLastPrintTime < PRINT_DELAY)) {
            Toast.makeText(context, "กรุณารอสักครู่ก่อนพิมพ์ใหม่", Toast.LENGTH_SHORT).show()
            return 0
        }

        globalPrintLock = true
        globalLastPrintTime = currentTime

        if (!connect()) {
            globalPrintLock = false
            return -1
        }

        return try {
            // Initialize printer settings
            sendDataInternal(ESC_INIT)
            sendDataInternal(ESC_NORMAL_SIZE)
            sendDataInternal(ESC_SMALL_FONT)
            sendDataInternal(SET_LINE_SPACING_24)
            
            val cleanXml = xmlData.replace("(<B>)".toRegex(), "").replace("(\r\n|\n)".toRegex(), "")
            // Newlines were removed just above, so only </B> marks segment boundaries; <BR/>
            // inside a segment still gives a line break later.
            val segments = cleanXml.split("</B>")

            for (segment in segments) {
                if (segment.isNotEmpty()) {
                    sendDataText(segment.trim())
                }
            }

            if (allowDisconnect) {
                disconnect()
            }
            globalPrintLock = false
            1
        } catch (e: Exception) {
            Log.e("BluetoothPrinter", "Error printing XML", e)
            globalPrintLock = false
            -1
        }
    }

    /**
     * Errors are logged and swallowed here, so printXML still returns 1 when a segment fails.
     */
    private fun sendDataText(text: String) {
        try {
            // Convert (<BR/>) to line breaks and add final line feed
            var processedText = text.replace("(<BR/>)".toRegex(), "\n") + "\n"

            // Process alignment and content
            when {
                // Checked in the order R, C, L and only the first match is applied. Only that tag
                // pair is stripped, so a second tag in the same segment would print as literal
                // text. A segment with no tag sends no alignment command.
                processedText.contains("<R>") -> {
                    sendDataInternal(SELECT_ALIGN_RIGHT)
                    processedText = processedText.replace("(<R>)".toRegex(), "").replace("(</R>)".toRegex(), "")
                }
                processedText.contains("<C>") -> {
                    sendDataInternal(SELECT_ALIGN_CENTER)
                    processedText = processedText.replace("(<C>)".toRegex(), "").replace("(</C>)".toRegex(), "")
                }
                processedText.contains("<L>") -> {
                    sendDataInternal(SELECT_ALIGN_LEFT)
                    processedText = processedText.replace("(<L>)".toRegex(), "").replace("(</L>)".toRegex(), "")
                }
            }

            // Always send the data
            val data = processedText.toByteArray(Charsets.UTF_8)
            sendDataInternal(data)
            
        } catch (e: Exception) {
            Log.e("BluetoothPrinter", "Error sending formatted text", e)
        }
    }

    /**
     * Returns 1 only if the raster data itself was sent; the feed and cut results are not checked.
     */
    fun printBitmap(bitmap: Bitmap): Int {
        val currentTime = System.currentTimeMillis()

        if (globalPrintLock || (currentTime - globalLastPrintTime < PRINT_DELAY)) {
            Toast.makeText(context, "กรุณารอสักครู่ก่อนพิมพ์ใหม่", Toast.LENGTH_SHORT).show()
            return 0
        }

        globalPrintLock = true
        globalLastPrintTime = currentTime

        if (!connect()) {
            globalPrintLock = false
            return -1
        }

        return try {
            // Initialize printer
            sendDataInternal(ESC_INIT)
            sendDataInternal(ESC_NORMAL_SIZE)
            sendDataInternal(ESC_SMALL_FONT)
            sendDataInternal(SET_LINE_SPACING_24)

            // Short pause before sending the image
            Thread.sleep(100)

            // Scale down to at most 384 pixels wide
            val printerWidth = 384
            // Only wider images are scaled, keeping the aspect ratio: 768x1000 gives ratio 0.5 and
            // a 384x500 result. Narrower images are sent at their own width.
            val resizedBitmap = if (bitmap.width > printerWidth) {
                val ratio = printerWidth.toFloat() / bitmap.width.toFloat()
                val newHeight = (bitmap.height * ratio).toInt()
                Bitmap.createScaledBitmap(bitmap, printerWidth, newHeight, true)
            } else {
                bitmap
            }

            // Use simple ESC/POS bitmap command
            val bitmapData = convertBitmapToEscPosSimple(resizedBitmap)
            val sent = sendDataInternal(bitmapData)

            // Pause after the image data
            Thread.sleep(300)

            // Add spacing and cut
            sendDataInternal(ESC_FEED_LINE)
            // Feed then cut, after the pause, so the cut falls below the printed image.
            sendDataInternal(ESC_CUT_PAPER)

            if (allowDisconnect) {
                disconnect()
            }

            globalPrintLock = false
            if (sent) 1 else -1
        } catch (e: Exception) {
            Log.e("BluetoothPrinter", "Error printing bitmap", e)
            globalPrintLock = false
            -1
        }
    }

    // Simple ESC/POS GS v 0 bitmap printing
    private fun convertBitmapToEscPosSimple(bitmap: Bitmap): ByteArray {
        // Builds one GS v 0 command: eight header bytes, then height rows of widthBytes bytes
        // each.
        val width = bitmap.width
        val height = bitmap.height

        // Convert to black and white
        val bwBitmap = convertToBlackWhite(bitmap)

        val commands = mutableListOf<Byte>()

        // GS v 0 m xL xH yL yH - Print raster bit image
        commands.addAll(listOf(0x1D, 0x76, 0x30, 0x00)) // GS v 0 m (m=0)

        // Width in bytes (each byte = 8 pixels)
        val widthBytes = (width + 7) / 8 // Round up to nearest byte
        commands.add((widthBytes and 0xFF).toByte()) // xL
        commands.add(((widthBytes shr 8) and 0xFF).toByte()) // xH

        // Height in pixels
        commands.add((height and 0xFF).toByte()) // yL
        // Little-endian: a height of 500 gives yL 0xF4 and yH 0x01.
        commands.add(((height shr 8) and 0xFF).toByte()) // yH

        // Convert bitmap pixels to bytes
        for (y in 0 until height) {
            for (x in 0 until widthBytes) {
                var byte = 0
                for (bit in 0 until 8) {
                    val pixelX = x * 8 + bit
                    if (pixelX < width) {
                        // The exact match with Color.BLACK works because convertToBlackWhite
                        // writes only pure black or pure white pixels.
                        val pixel = bwBitmap.getPixel(pixelX, y)
                        // Black pixels set the bit, white pixels leave it clear
                        if (pixel == Color.BLACK) {
                            // The leftmost pixel of each group maps to the highest bit: bit 0 sets
                            // 0x80 and bit 7 sets 0x01.
                            byte = byte or (1 shl (7 - bit))
                        }
                    }
                }
                commands.add(byte.toByte())
            }
        }

        return commands.toByteArray()
    }

    // Convert bitmap to pure black and white
    private fun convertToBlackWhite(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // A new ARGB bitmap is written, so the caller's bitmap is left unchanged.
        val bwBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        for (x in 0 until width) {
            for (y in 0 until height) {
                val pixel = bitmap.getPixel(x, y)
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)

                // Convert to grayscale using luminance formula
                val gray = (0.299 * r + 0.587 * g + 0.114 * b).toInt()

                // Threshold for black/white conversion
                // Mostly transparent pixels count as the white paper behind them.
                val newPixel = if (gray > 128 || Color.alpha(pixel) < 128) Color.WHITE else Color.BLACK
                bwBitmap.setPixel(x, y, newPixel)
            }
        }

        return bwBitmap
    }

    /**
     * Each line is sent as its own segment, so each prints on its own line with its own alignment.
     */
    fun printTestPage(): Int {
        val testXml = """
            ================================
                   ทดสอบการพิมพ์
            ================================
            
            เครื่องพิมพ์: ${AppConfig.basePrinter}
            
            <C>ทดสอบการจัดกึ่งกลาง</C>
            <L>ทดสอบการจัดซ้าย</L>
            <R>ทดสอบการจัดขวา</R>
            
            ================================
                  การพิมพ์สำเร็จ
            ================================
        """.trimIndent()

        // Blank lines in the template become empty segments, which printXML skips, so they do not
        // print.
        return printXML(testXml.replace("\n", "</B>"))
    }

    /**
     * The first entry is always a placeholder header and each device entry is "name::address".
     * When Bluetooth is missing or off, or on error, a single message entry is returned instead of
     * a list.
     */
    fun getPrinterList(): Array<String> {
        val printerList = ArrayList<String>()

        try {
            if (bluetoothAdapter == null) {
                Log.w("BluetoothPrinter", "Bluetooth adapter is null")
                return arrayOf("ไม่รองรับ Bluetooth")
            }

            if (!bluetoothAdapter.isEnabled) {
                Log.w("BluetoothPrinter", "Bluetooth is not enabled")
                return arrayOf("กรุณาเปิด Bluetooth")
            }

            val pairedDevices = bluetoothAdapter.bondedDevices
            printerList.add("เลือกเครื่องพิมพ์")

            if (pairedDevices.isNotEmpty()) {
                for (device in pairedDevices) {
                    // The "::" separator lets a caller split a picked entry back into name and
                    // address.
                    val deviceInfo = "${device.name}::${device.address}"
                    printerList.add(deviceInfo)
                    Log.d("BluetoothPrinter", "Found device: ${device.name} (${device.address})")
                }
            } else {
                printerList.add("ไม่พบอุปกรณ์ที่จับคู่")
            }

            // One is subtracted to leave out the header entry.
            Log.d("BluetoothPrinter", "Total devices found: ${printerList.size - 1}")

        } catch (e: Exception) {
            Log.e("BluetoothPrinter", "Error getting printer list", e)
            printerList.clear()
            printerList.add("ข้อผิดพลาด: ${e.message}")
        }

        return printerList.toTypedArray()
    }

    /**
     * Read at the end of every print method; false keeps the connection open between jobs.
     */
    var allowDisconnect: Boolean = false
}
