/*
 * Exercises BluetoothPrinter and the printer settings on Robolectric's Bluetooth shadow. The tests
 * cover choosing and saving a paired printer, the test page, each print call of the bridge, and
 * the two-second guard between prints. They also cover connect failures, the printer list, and the
 * raster bytes built from a bitmap. Each test builds a Printer, whose drain thread collects the
 * bytes, and calls readyToPrint before each later print so the shared last-print time does not
 * refuse it. Bridge output is compared as text once the setup bytes are stripped.
 */
package com.example.newapp

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import com.example.newapp.AppTestSupport.Printer
import com.example.newapp.AppTestSupport.indexOf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    /**
     * The bytes the test page must begin with; each bridge call's output is compared after these
     * are removed.
     */
    private val setup = byteArrayOf(0x1B, 0x40, 0x1B, 0x21, 0, 0x1B, 0x4D, 1, 0x1B, 0x33, 0x18)

    /**
     * Opens the printer settings dialog and sets its three children: the spinner position (0 is
     * the prompt, 1 the paired printer) and the disconnect and preview checkboxes. It returns the
     * dialog without pressing any button.
     */
    private fun openPrinterSettings(activity: MainActivity, pick: Int, disconnect: Boolean, preview: Boolean): AlertDialog {
        shadowOf(activity).clickMenuItem(R.id.action_settings_printer)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val layout = shadowOf(dialog).view as LinearLayout
        (layout.getChildAt(0) as Spinner).setSelection(pick)
        (layout.getChildAt(1) as CheckBox).isChecked = disconnect
        (layout.getChildAt(2) as CheckBox).isChecked = preview
        return dialog
    }

    @Test
    fun printerSettingsListSaveAndTest() {
        val printer = Printer()
        val activity = AppTestSupport.start()
        var dialog = openPrinterSettings(activity, 1, disconnect = true, preview = true)
        val spinner = (shadowOf(dialog).view as LinearLayout).getChildAt(0) as Spinner
        // Spinner entries join the device name and MAC with "::", after the prompt at position 0.
        assertEquals("Slip58::00:11:22:33:44:55", spinner.adapter.getItem(1))
        // The positive button saves the name and the MAC as separate preferences, along with both
        // checkboxes.
        AppTestSupport.click(dialog, AlertDialog.BUTTON_POSITIVE)
        val prefs = AppTestSupport.prefs()
        assertEquals("Slip58", prefs.getString("basePrinter", ""))
        assertEquals("00:11:22:33:44:55", prefs.getString("basePrinterMac", ""))
        assertTrue(prefs.getBoolean("allowDisconnect", false) && prefs.getBoolean("mprintPreview", false))

        // The neutral button prints a test page. With the prompt selected, it only shows a toast
        // and sends nothing.
        AppTestSupport.click(openPrinterSettings(activity, 0, false, false), AlertDialog.BUTTON_NEUTRAL)
        assertEquals("กรุณาเลือกเครื่องปริ้น", ShadowToast.getTextOfLatestToast())
        assertEquals(0, printer.bytes().size)

        // With the paired printer selected, it prints a page naming the printer and shows a
        // success toast.
        AppTestSupport.click(openPrinterSettings(activity, 1, false, false), AlertDialog.BUTTON_NEUTRAL)
        assertEquals("ทดสอบการพิมพ์สำเร็จ", ShadowToast.getTextOfLatestToast())
        assertTrue(printer.text().contains("เครื่องพิมพ์: Slip58"))
    }

    @Test
    fun headerPrintButtonPrintsTestPageOrOpensSettings() {
        // With no saved printer, the header button opens the printer settings dialog instead of
        // printing.
        val none = AppTestSupport.start()
        none.findViewById<ImageButton>(R.id.btn_test_print).performClick()
        assertEquals("ตั้งค่าเครื่องพิมพ์", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        val printer = Printer()
        val activity = AppTestSupport.startWithPrinter()
        activity.findViewById<ImageButton>(R.id.btn_test_print).performClick()
        val first = printer.bytes()
        // The page starts exactly with the setup bytes. Each aligned line carries ESC a 1, 0 or 2
        // before its text, and no tag characters remain.
        assertEquals(0, first.indexOf(setup))
        val page = String(first, Charsets.UTF_8)
        assertTrue(page.contains("\u001Ba\u0001ทดสอบการจัดกึ่งกลาง\n"))
        assertTrue(page.contains("\u001Ba\u0000ทดสอบการจัดซ้าย\n"))
        assertTrue(page.contains("\u001Ba\u0002ทดสอบการจัดขวา\n"))
        assertTrue(page.contains("\nเครื่องพิมพ์: ${AppTestSupport.PRINTER_NAME}\n"))
        assertFalse(page.contains("<"))
        AppTestSupport.readyToPrint()
        AppTestSupport.bridge(activity).testprint5()
        // printer.text() holds both pages, so this only shows that testprint5 sent more bytes.
        assertTrue(printer.text().length > String(first, Charsets.UTF_8).length)
    }

    @Test
    fun bridgePrintCallsDeliverTheirBytes() {
        val printer = Printer()
        val bridge = AppTestSupport.bridge(AppTestSupport.startWithPrinter())
        // Judging by the expected text, <C> and <L> become ESC a 1 and ESC a 0 with a newline
        // after each line, and the </B> markers add nothing.
        val tagged = AppConfig.stringToBase64("<C>Hello</C></B><L>World</L></B>")
        val plain = AppConfig.stringToBase64("Plain")
        val calls = listOf<Pair<() -> Unit, String>>(
            { bridge.printBase64(tagged) } to "\u001Ba\u0001Hello\n\u001Ba\u0000World\n",
            { bridge.escpText(tagged) } to "\u001Ba\u0001Hello\n\u001Ba\u0000World\n",
            { bridge.escpBase64(tagged) } to "\u001Ba\u0001Hello\n\u001Ba\u0000World\n",
            { bridge.printTextRaw(plain) } to "Plain",
            { bridge.escpTextRaw(plain) } to "Plain",
            { bridge.SendPrint(plain) } to "Plain",
            { bridge.printHex("<B>1B40</B>\n<B>48 69 0A</B>") } to "\u001B@Hi\n",
            { bridge.escp("1B40") } to "\u001B@",
            { bridge.escpPrint("4869") } to "Hi",
            { bridge.SendPrintLan(tagged) } to "\u001Ba\u0001Hello\n\u001Ba\u0000World\n",
        )
        // before holds the text length already seen, so each call's output is the new suffix.
        // removePrefix strips the setup bytes only where they are present.
        var before = 0
        for ((call, expected) in calls) {
            AppTestSupport.readyToPrint()
            call()
            val text = printer.text()
            assertEquals(expected, text.substring(before).removePrefix(String(setup, Charsets.UTF_8)))
            before = text.length
        }
        assertEquals("Print Complete", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun secondPrintWithinTwoSecondsIsRefused() {
        val printer = Printer()
        AppTestSupport.startWithPrinter()
        // A BluetoothPrinter built directly: printText returns 1, and printHex right after it
        // returns 0 and sends nothing, because the last-print time is static and shared across
        // instances.
        val bluetooth = BluetoothPrinter(RuntimeEnvironment.getApplication(), "direct")
        assertEquals(1, bluetooth.printText("one"))
        val sent = printer.bytes().size
        assertEquals(0, bluetooth.printHex("1B40"))
        assertEquals(sent, printer.bytes().size)
    }

    @Test
    fun connectFailsWithoutMatchingDeviceOrBluetooth() {
        Printer()
        // The saved name and MAC match no paired device, so printXML returns -1.
        AppTestSupport.start("basePrinter" to "Other", "basePrinterMac" to "AA:AA:AA:AA:AA:AA")
        val context: Context = RuntimeEnvironment.getApplication()
        assertEquals(-1, BluetoothPrinter(context, "direct").printXML("<C>x</C>"))
        // Here the MAC matches but Bluetooth is off. readyToPrint makes sure the -1 and the false
        // come from that, not from the two-second guard.
        AppConfig.basePrinterMac = AppTestSupport.PRINTER_MAC
        Printer(enabled = false)
        AppTestSupport.readyToPrint()
        assertEquals(-1, BluetoothPrinter(context, "direct").printText("x"))
        assertFalse(BluetoothPrinter(context, "direct").connect())
    }

    @Test
    fun printerListForOffNonePairedAndPaired() {
        val context: Context = RuntimeEnvironment.getApplication()
        // Each new Printer resets the adapter. Off gives a single message; on with nothing paired
        // gives the prompt plus a no-device entry; paired gives the prompt plus name::MAC.
        Printer(enabled = false)
        assertArrayEquals(arrayOf("กรุณาเปิด Bluetooth"), BluetoothPrinter(context, "scan").getPrinterList())
        Printer(paired = false)
        assertArrayEquals(arrayOf("เลือกเครื่องพิมพ์", "ไม่พบอุปกรณ์ที่จับคู่"), BluetoothPrinter(context, "scan").getPrinterList())
        Printer()
        assertArrayEquals(arrayOf("เลือกเครื่องพิมพ์", "Slip58::00:11:22:33:44:55"), BluetoothPrinter(context, "scan").getPrinterList())
    }

    @Test
    fun bitmapRasterHeaderBitsAndScaling() {
        val printer = Printer()
        AppTestSupport.startWithPrinter()
        // A 10x2 white bitmap with black pixels at (0,0) and (9,1).
        val small = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888)
        small.eraseColor(Color.WHITE)
        small.setPixel(0, 0, Color.BLACK)
        small.setPixel(9, 1, Color.BLACK)
        assertEquals(1, BluetoothPrinter(RuntimeEnvironment.getApplication(), "direct").printBitmap(small))
        val raster = printer.bytes()
        val at = raster.indexOf(byteArrayOf(0x1D, 0x76, 0x30, 0))
        // After the 4 command bytes come the width in bytes (2, 0, since 10 dots round up to 2
        // bytes) and the height (2, 0). Row 0 is 0x80, 0 with the leftmost bit set. Row 1 is 0,
        // 0x40, because pixel 9 is bit 1 of the second byte (0x80 >> 1).
        assertArrayEquals(byteArrayOf(2, 0, 2, 0, 0x80.toByte(), 0, 0, 0x40), raster.copyOfRange(at + 4, at + 12))

        // An all-black bitmap 800 pixels wide is scaled to 48 bytes (384 dots). Its 10 rows become
        // 4, matching 10 × 384 / 800 = 4.8 rounded down, and the first data byte is all ones.
        val wide = Bitmap.createBitmap(800, 10, Bitmap.Config.ARGB_8888)
        wide.eraseColor(Color.BLACK)
        AppTestSupport.readyToPrint()
        BluetoothPrinter(RuntimeEnvironment.getApplication(), "direct").printBitmap(wide)
        // Only bytes after the first print are searched, so the first header is not matched again.
        val next = printer.bytes().copyOfRange(raster.size, printer.bytes().size)
        val header = next.indexOf(byteArrayOf(0x1D, 0x76, 0x30, 0))
        assertArrayEquals(byteArrayOf(48, 0, 4, 0, 0xFF.toByte()), next.copyOfRange(header + 4, header + 9))
    }
}
