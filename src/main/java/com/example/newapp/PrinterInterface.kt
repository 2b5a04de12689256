/*
 * Bridges JavaScript in the app's WebView to native printing, toasts, navigation, settings and
 * commands on MainActivity. WebView calls these methods on a background thread, so each method
 * except getDeviceInfo moves its work to the UI thread with runOnUiThread. The direct print
 * methods build a new BluetoothPrinter with the "direct" argument on every call, so this class
 * keeps no printer state between calls. The other methods hand their arguments to MainActivity or
 * AppConfig. Most print paths show a toast only when the printer call returns a positive number,
 * and otherwise finish without any message.
 */
package com.example.newapp

import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import org.json.JSONObject

/**
 * Keeps only the MainActivity reference, which serves both as the Context for printers and toasts
 * and as the target of the delegated calls.
 */
class PrinterInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun printBase64(data: String) {
        // The hop to the UI thread lets MainActivity touch its views and show toasts, which must
        // happen on the main thread.
        activity.runOnUiThread {
            activity.printBase64(data)
        }
    }

    @JavascriptInterface
    fun printTextRaw(data: String) {
        activity.runOnUiThread {
            val printer = BluetoothPrinter(activity, "direct")
            // AppConfig.base64ToString decodes the payload before printing, so JavaScript must
            // pass Base64-encoded text, not plain text.
            val text = AppConfig.base64ToString(data)
            // A positive return counts as success. Zero or a negative value produces no toast and
            // no other message.
            if (printer.printText(text) > 0) {
                Toast.makeText(activity, "Print Complete", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun printTextURL(url: String) {
        activity.runOnUiThread {
            activity.printTextFromURL(url)
        }
    }

    @JavascriptInterface
    fun printHex(hexData: String) {
        activity.runOnUiThread {
            val printer = BluetoothPrinter(activity, "direct")
            if (printer.printHex(hexData) > 0) {
                Toast.makeText(activity, "Print Complete", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun escpPrint(hexData: String) {
        activity.runOnUiThread {
            val printer = BluetoothPrinter(activity, "direct")
            // Unlike printHex, the result is shown whatever its value, so the user also sees zero
            // or negative results as a raw number.
            val result = printer.printHex(hexData)
            Toast.makeText(activity, "Print Result: $result", Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun escpTextPrint(data: String) {
        activity.runOnUiThread {
            // A payload that starts with "token=" is treated as a query string and passed whole to
            // MainActivity.escpFromURL without decoding. For example, "token=abc" takes this
            // branch, while Base64 text goes through printXML.
            if (data.startsWith("token=")) {
                activity.escpFromURL(data)
            } else {
                val printer = BluetoothPrinter(activity, "direct")
                if (printer.printXML(AppConfig.base64ToString(data)) > 0) {
                    Toast.makeText(activity, "Print Complete", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    @JavascriptInterface
    fun escpTextRaw(data: String) {
        activity.runOnUiThread {
            val printer = BluetoothPrinter(activity, "direct")
            if (printer.printText(AppConfig.base64ToString(data)) > 0) {
                Toast.makeText(activity, "Print Complete", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun testPrint() {
        activity.runOnUiThread {
            val printer = BluetoothPrinter(activity, "direct")
            if (printer.printTestPage() > 0) {
                Toast.makeText(activity, "Test Print Complete", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun testprint4() {
        activity.runOnUiThread {
            // This label toast is queued before printing starts. testprint4, testprint5 and
            // testprint6 differ only in this label, and each calls printTestPage.
            Toast.makeText(activity, "Test Print 4...", Toast.LENGTH_SHORT).show()
            val printer = BluetoothPrinter(activity, "direct")
            if (printer.printTestPage() > 0) {
                Toast.makeText(activity, "Test Print Complete", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun testprint5() {
        activity.runOnUiThread {
            Toast.makeText(activity, "Test Print Slip...", Toast.LENGTH_SHORT).show()
            val printer = BluetoothPrinter(activity, "direct")
            if (printer.printTestPage() > 0) {
                Toast.makeText(activity, "Test Print Complete", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun testprint6() {
        activity.runOnUiThread {
            Toast.makeText(activity, "Test Print 6...", Toast.LENGTH_SHORT).show()
            val printer = BluetoothPrinter(activity, "direct")
            if (printer.printTestPage() > 0) {
                Toast.makeText(activity, "Test Print Complete", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun showToast(message: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun makeText(message: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun openURL(url: String) {
        activity.runOnUiThread {
            activity.openURL(url)
        }
    }

    @JavascriptInterface
    fun loadURL(url: String) {
        activity.runOnUiThread {
            activity.myWebView.loadUrl(url)
        }
    }

    /**
     * There is no UI-thread hop here, because the value has to be returned to JavaScript
     * synchronously from the calling thread.
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        // ส่ง IMEI|MAC กลับ
        return "${AppConfig.getIMEI(activity)}|${AppConfig.getMacAddr()}"
    }

    @JavascriptInterface
    fun saveSetting(settingData: String) {
        activity.runOnUiThread {
            // The toast appears after loadSetting returns, and its outcome is not checked.
            AppConfig.loadSetting(settingData)
            Toast.makeText(activity, "Settings saved", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * SendCommand and cmd both pass command and data to MainActivity.sendCommand unchanged.
     */
    @JavascriptInterface
    fun SendCommand(command: Int, data: String) {
        activity.runOnUiThread {
            activity.sendCommand(command, data)
        }
    }

    @JavascriptInterface
    fun PostCommand(command: Int, data: String) {
        activity.runOnUiThread {
            // Further down, JSONObject.quote turns data into a quoted string literal and escapes
            // quotes and backslashes. For example, a"b becomes "a\"b", so the JS2Command call
            // stays well formed.
            Toast.makeText(activity, "JS2Command: $command String: $data", Toast.LENGTH_SHORT).show()
            // ยิง callback กลับ JS
            activity.myWebView.loadUrl("javascript:JS2Command($command,${JSONObject.quote(data)})")
        }
    }

    @JavascriptInterface
    fun changeText(text: String) {
        activity.runOnUiThread {
            // The text is wrapped in strong tags before the whole string is quoted, so the element
            // with id test1 receives it as HTML markup.
            activity.myWebView.loadUrl("javascript:document.getElementById('test1').innerHTML = ${JSONObject.quote("<strong>$text</strong>")}")
        }
    }

    @JavascriptInterface
    fun CreateCustomShortcut(name: String, url: String, siteName: String, imageIndex: Int) {
        activity.runOnUiThread {
            activity.createCustomShortcut(name, url, siteName, imageIndex)
        }
    }

    @JavascriptInterface
    fun doPrintModule() {
        activity.runOnUiThread {
            activity.doPrintModule()
        }
    }

    @JavascriptInterface
    fun doPrintModuleURL(data: String, redirectUrl: String) {
        activity.runOnUiThread {
            activity.doPrintModuleURL(data, redirectUrl)
        }
    }

    @JavascriptInterface
    @JvmOverloads
    fun escpFromURL(queryString: String, redirectUrl: String = "") {
        // These log lines run on the calling thread, before the work moves to the UI thread.
        Log.d("PrinterInterface", "escpFromURL เรียกใช้แล้ว")
        Log.d("PrinterInterface", "QueryString: $queryString")
        Log.d("PrinterInterface", "RedirectUrl: $redirectUrl")

        activity.runOnUiThread {
            activity.escpFromURL(queryString, redirectUrl)
        }
    }


    @JavascriptInterface
    fun getprint_slip2(queryString: String, mode: String) {
        activity.runOnUiThread {
            // Passes an empty redirect URL to MainActivity.escpFromURL.
            activity.escpFromURL(queryString, "")
        }
    }

    @JavascriptInterface
    fun escp(hexData: String) {
        activity.runOnUiThread {
            val printer = BluetoothPrinter(activity, "direct")
            val result = printer.printHex(hexData)
            Toast.makeText(activity, "Print Result: $result", Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun cmd(command: Int, data: String) {
        activity.runOnUiThread {
            activity.sendCommand(command, data)
        }
    }

    /**
     * escpText and escpBase64 both go through the same MainActivity.printBase64 path as
     * printBase64.
     */
    @JavascriptInterface
    fun escpText(data: String) {
        activity.runOnUiThread {
            activity.printBase64(data)
        }
    }

    @JavascriptInterface
    fun escpBase64(data: String) {
        activity.runOnUiThread {
            activity.printBase64(data)
        }
    }

    @JavascriptInterface
    fun SendPrint(data: String) {
        activity.runOnUiThread {
            val printer = BluetoothPrinter(activity, "direct")
            if (printer.printText(AppConfig.base64ToString(data)) > 0) {
                Toast.makeText(activity, "Print Complete", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun SendPrintLan(data: String) {
        activity.runOnUiThread {
            val printer = BluetoothPrinter(activity, "direct")
            // Only this path sets allowDisconnect to true before printing. Otherwise it sends the
            // same decoded data to printXML as the non-token branch of escpTextPrint.
            printer.allowDisconnect = true
            if (printer.printXML(AppConfig.base64ToString(data)) > 0) {
                Toast.makeText(activity, "Print Complete", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
