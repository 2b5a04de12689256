package com.example.newapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID

/** Starts the app as Android would and stands a paired printer on Robolectric's Bluetooth shadow. */
object AppTestSupport {
    const val PRINTER_NAME = "Slip58"
    const val PRINTER_MAC = "00:11:22:33:44:55"
    private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("mconfig", Context.MODE_PRIVATE)

    fun launch(vararg saved: Pair<String, Any>): ActivityController<MainActivity> {
        val editor = prefs().edit()
        for ((key, value) in saved) when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun start(vararg saved: Pair<String, Any>): MainActivity = launch(*saved).get()

    fun startWithPrinter(vararg saved: Pair<String, Any>): MainActivity =
        start("basePrinter" to PRINTER_NAME, "basePrinterMac" to PRINTER_MAC, *saved)

    fun bridge(activity: MainActivity) =
        shadowOf(activity.myWebView).getJavascriptInterface("Pos2Print") as PrinterInterface

    fun web(activity: MainActivity) = shadowOf(activity.myWebView)

    /** The options menu as the action bar holds it, once the window has built it. */
    fun menu(activity: MainActivity): android.view.Menu {
        idle()
        val field = MainActivity::class.java.getDeclaredField("mainMenu")
        field.isAccessible = true
        return field.get(activity) as android.view.Menu
    }

    /**
     * Loads [url] and tells the app it finished. Android runs the app's `javascript:` call in the page
     * and keeps the page's URL; Robolectric's WebView records that call as the URL, so it is put back.
     */
    fun finishPage(activity: MainActivity, url: String) {
        activity.myWebView.loadUrl(url)
        shadowOf(activity.myWebView).webViewClient.onPageFinished(activity.myWebView, url)
        activity.myWebView.loadUrl(url)
    }

    fun click(dialog: android.app.AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Moves the clock past the two-second gap that BluetoothPrinter keeps across tests. */
    fun readyToPrint() {
        val field = BluetoothPrinter::class.java.getDeclaredField("globalLastPrintTime")
        field.isAccessible = true
        val wait = field.getLong(null) + 2001 - ShadowSystem.currentTimeMillis()
        if (wait > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(wait))
    }

    /** A paired printer whose received bytes are drained on a thread, as a real device reads them. */
    class Printer(enabled: Boolean = true, paired: Boolean = true) {
        val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(PRINTER_MAC)
        private val received = ByteArrayOutputStream()
        @Volatile var closed = false
        private val sink = shadowOf(device.createRfcommSocketToServiceRecord(SPP)).outputStreamSink

        init {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            shadowOf(device).setName(PRINTER_NAME)
            val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
            adapter.setEnabled(enabled)
            adapter.setBondedDevices(if (paired) setOf(device) else emptySet())
            val drain = Thread {
                val buffer = ByteArray(4096)
                try {
                    while (true) {
                        val n = sink.read(buffer)
                        if (n < 0) break
                        synchronized(received) { received.write(buffer, 0, n) }
                    }
                } catch (e: Exception) {
                }
                closed = true
            }
            drain.isDaemon = true
            drain.start()
            readyToPrint()
        }

        fun bytes(): ByteArray {
            Thread.sleep(150)
            while (sink.available() > 0) Thread.sleep(50)
            return synchronized(received) { received.toByteArray() }
        }

        fun text() = String(bytes(), Charsets.UTF_8)
    }

    /** The slip site replacement of stubs/, started as its README line says, with its request log. */
    class SlipSite : AutoCloseable {
        val port = java.net.ServerSocket(0).use { it.localPort }
        val url = "http://127.0.0.1:$port/"
        val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
        private val process = ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "stubs/SlipServer.java", port.toString()
        ).redirectErrorStream(true).start()

        init {
            val lines = process.inputStream.bufferedReader()
            check(lines.readLine()?.startsWith("Slip site") == true) { "the slip site did not start" }
            Thread { lines.forEachLine { log.add(it) } }.apply { isDaemon = true }.start()
        }

        /** Whether the site logged a request starting with [line]; its log crosses a pipe, so this waits up to 5 s. */
        fun logged(line: String): Boolean {
            repeat(50) {
                if (log.any { it.startsWith(line) }) return true
                Thread.sleep(100)
            }
            return false
        }

        override fun close() {
            process.destroy()
        }
    }

    /** Runs PrintDownloadTask's background work on [downloads], then its onPostExecute on the main looper. */
    val downloads: java.util.concurrent.ExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor()

    fun useDownloads() = org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(downloads)

    fun awaitDownload() {
        downloads.submit {}.get()
        idle()
    }

    fun ByteArray.indexOf(part: ByteArray): Int =
        (0..size - part.size).firstOrNull { i -> part.indices.all { this[i + it] == part[it] } } ?: -1
}
