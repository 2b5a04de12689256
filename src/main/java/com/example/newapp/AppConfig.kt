/*
 * Holds the app's settings as mutable fields in one object, stores ten of them in a private
 * SharedPreferences file, and builds the dialogs that edit them. init must run first: it sets the
 * activity and the preferences handle, which are lateinit, so any member that reads them throws if
 * called earlier. Settings come in through readConfig, loadSetting, saveSiteLogin or the dialogs'
 * save and reset buttons, and all but readConfig end by calling writeConfig. A few string helpers
 * cut text out between markers. showPreview scales a bitmap to at most 384 pixels wide, turns it
 * pure black and white, then hands it to the activity for printing.
 */
package com.example.newapp

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.Settings
import android.text.InputType
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.net.NetworkInterface
import java.util.Collections

object AppConfig {

    /**
     * Set only by init. It supplies the screen metrics, the page reload after a URL change, and
     * the preview dialog's inflater and print call.
     */
    private lateinit var parentActivity: MainActivity
    /**
     * Name of the private preferences file that readConfig loads from and writeConfig saves to.
     */
    private const val FILENAME = "mconfig"
    private lateinit var sharedPrefs: SharedPreferences

    // ค่าคอนฟิกเริ่มต้น
    var baseDomain = "mobile.demoslip.example"
    var baseURL_Default = "http://mobile.demoslip.example/"
    /**
     * Starts equal to the default. readConfig, the site dialog's empty input and its reset button
     * all fall back to baseURL_Default.
     */
    var baseURL = baseURL_Default
    var baseFileURLPRN = "slip3b.php|slip2b.php|slip.php|entry.php|slip_pic.php|oddstoday.php"

    var baseSiteName = "DemoSlip"
    var baseSiteImage = ""
    var baseTypePrint = "text/html"

    /**
     * Username and password are persisted and are also the first two fields of the string
     * getAuthorization builds.
     */
    var baseUsername = ""
    var basePassword = ""
    var baseTempBitmap = "etmp000.png"

    /**
     * Third field of the authorization string. It is persisted, and "TH" is the fallback when no
     * value is stored.
     */
    var baseFont = "TH"
    var basePageSize = 3F

    // ค่าเพิ่มเติม
    var licenseKey = ""
    /**
     * Persisted as an int. loadSetting takes a new value only when the tag text parses as an
     * integer.
     */
    var baseAuto = 0
    var baseImageIdx = 0
    var baseBrandIndex = 0
    /**
     * Kept only in memory, like licenseKey, baseImageIdx, baseBrandIndex and mSilentMode:
     * readConfig and writeConfig never touch them.
     */
    var cookieString = ""
    var basePrinter = ""
    /**
     * Paired with basePrinter. The printer dialog joins the two as "name::mac" to find the current
     * spinner entry.
     */
    var basePrinterMac = ""
    /**
     * When set, the printer connection is dropped after printing. It is persisted and edited by
     * the printer dialog's checkbox.
     */
    var allowDisconnect = false
    var mSilentMode = false
    var mprintPreview = true
    var usedCookiePrint = false // อนุญาตใช้ Cookie พิมพ์

    /**
     * เริ่มต้นโมดูลคอนฟิก โดยกำหนด MainActivity และ SharedPref
     */
    fun init(activity: MainActivity) {
        parentActivity = activity
        // Calling init again just replaces both handles, so later reads and writes go to the
        // activity given last.
        sharedPrefs = activity.getSharedPreferences(FILENAME, Context.MODE_PRIVATE)
    }

    /**
     * ดึงค่า Authorization ของระบบ โดยนำ stringToBase64(username:password:font:width|height)
     */
    fun getAuthorization(): String {
        // ดึงขนาดหน้าจอ
        val dm = DisplayMetrics()
        // Read on every call, so the size always matches the default display at the time of the
        // call.
        parentActivity.windowManager.defaultDisplay.getMetrics(dm)
        val height = dm.heightPixels
        val wide = dm.widthPixels

        // For user "ann", password "pw", font "TH" on a 720x1280 screen, the text encoded is
        // "ann:pw:TH:720|1280".
        val plainText = "$baseUsername:$basePassword:$baseFont:$wide|$height"
        return stringToBase64(plainText)
    }

    /**
     * ดึง MAC Address ของ wlan0
     */
    fun getMacAddr(): String {
        try {
            // Walks every network interface, uses only the one named wlan0 (in any case), and
            // returns on the first match.
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.name.equals("wlan0", ignoreCase = true)) continue
                // If wlan0 has no readable hardware address, the method returns empty at once and
                // stops looking.
                val macBytes = nif.hardwareAddress ?: return ""
                val macAddress = StringBuilder()
                for (b in macBytes) {
                    // Formatter prints a negative Byte as its unsigned value, so -1 becomes "FF".
                    // The bytes 0x02, 0x1A give "02:1A:" before the trailing colon is dropped.
                    macAddress.append(String.format("%02X:", b))
                }
                if (macAddress.isNotEmpty()) {
                    // Removes the colon left after the last byte. An empty address array skips
                    // this and returns "".
                    macAddress.deleteCharAt(macAddress.length - 1)
                }
                return macAddress.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached when no interface is named wlan0 or the lookup threw, so callers get "" rather
        // than null.
        return ""
    }

    /**
     * ใช้ ANDROID_ID แทน IMEI
     */
    fun getIMEI(context: Context): String {
        var deviceId: String? = null
        try {
            // Any exception leaves deviceId null, and the fallback below handles that case.
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) { }
        // Gives a fixed fifteen-character fallback, so the return value is never null.
        if (deviceId == null) deviceId = "000000000000000"
        return deviceId
    }

    /**
     * Encode text to Base64
     */
    fun stringToBase64(input: String): String {
        // ตรงนี้ใช้ android.util.Base64 แบบมาตรฐาน
        return try {
            val bytes = input.toByteArray(Charsets.UTF_8)
            // The DEFAULT flag wraps the output every 76 characters and ends it with a newline, so
            // the result is not one bare line. Any failure returns "".
            Base64.encodeToString(bytes, Base64.DEFAULT)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Decode Base64 to text
     */
    fun base64ToString(base64: String): String {
        return try {
            // DEFAULT decoding accepts the line breaks that stringToBase64 adds. Malformed input
            // throws and comes back as "", so an empty result can mean empty text or bad input.
            val decoded = Base64.decode(base64, Base64.DEFAULT)
            String(decoded, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Load settings from SharedPreferences
     */
    fun readConfig() {
        // A missing key gives the default passed in. The elvis only covers a stored null. Fields
        // not read here keep their current values.
        baseURL = sharedPrefs.getString("baseURL", baseURL_Default) ?: baseURL_Default
        baseUsername = sharedPrefs.getString("baseUsername", "") ?: ""
        basePassword = sharedPrefs.getString("basePassword", "") ?: ""
        basePrinter = sharedPrefs.getString("basePrinter", "") ?: ""
        basePrinterMac = sharedPrefs.getString("basePrinterMac", "") ?: ""
        baseFont = sharedPrefs.getString("baseFont", "TH") ?: "TH"
        baseAuto = sharedPrefs.getInt("baseAuto", 0)
        allowDisconnect = sharedPrefs.getBoolean("allowDisconnect", false)
        mprintPreview = sharedPrefs.getBoolean("mprintPreview", true)
        usedCookiePrint = sharedPrefs.getBoolean("usedCookiePrint", false)

        Log.d("AppConfig", "อ่านค่าคอนฟิก: เครื่องพิมพ์=$basePrinter, MAC=$basePrinterMac")
    }

    /**
     * Save settings to SharedPreferences
     */
    fun writeConfig() {
        // Writes the same ten keys that readConfig reads, so any new persisted setting must be
        // added to both.
        val editor = sharedPrefs.edit()
        editor.putString("baseURL", baseURL)
        editor.putString("baseUsername", baseUsername)
        editor.putString("basePassword", basePassword)
        editor.putString("basePrinter", basePrinter)
        editor.putString("basePrinterMac", basePrinterMac)
        editor.putString("baseFont", baseFont)
        editor.putInt("baseAuto", baseAuto)
        editor.putBoolean("allowDisconnect", allowDisconnect)
        editor.putBoolean("mprintPreview", mprintPreview)
        editor.putBoolean("usedCookiePrint", usedCookiePrint)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after already sees the new values.
        editor.apply()

        Log.d("AppConfig", "บันทึกค่าคอนฟิก: เครื่องพิมพ์=$basePrinter, MAC=$basePrinterMac")
    }

    /**
     * แสดงหน้าต่างเปลี่ยนลิงค์เว็บไซต์
     */
    fun showSiteConfig(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("เปลี่ยนลิงค์เว็บไซต์")

        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 40, 50, 10)
        }

        val urlLabel = TextView(context).apply {
            text = "กรุณาใส่ลิงค์เว็บไซต์ที่ต้องการเปิด\n(หากไม่ใส่จะใช้ลิงค์เริ่มต้น)"
            textSize = 14f
            setPadding(0, 0, 0, 20)
        }
        layout.addView(urlLabel)

        val urlInput = EditText(context).apply {
            hint = "ลิงค์เว็บไซต์ (เช่น https://example.com/)"
            // Prefilled with the current URL, so saving without edits keeps it.
            setText(baseURL)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        layout.addView(urlInput)

        builder.setView(layout)

        builder.setPositiveButton("บันทึก") { _, _ ->
            val newUrl = urlInput.text.toString().trim()
            if (newUrl.isNotEmpty()) {
                baseURL = if (newUrl.startsWith("http://") || newUrl.startsWith("https://")) {
                    newUrl
                } else {
                    "http://$newUrl"
                }
            } else {
                baseURL = baseURL_Default
            }
            // The new URL is saved before the activity reload, which is called with an empty
            // argument in both this branch and the reset branch.
            writeConfig()
            Toast.makeText(context, "บันทึกลิงค์แล้ว", Toast.LENGTH_SHORT).show()
            parentActivity.openURL("")
        }

        builder.setNegativeButton("ยกเลิก") { dialog, _ -> dialog.dismiss() }

        builder.setNeutralButton("รีเซ็ต") { _, _ ->
            baseURL = baseURL_Default
            writeConfig()
            Toast.makeText(context, "รีเซ็ตเป็นลิงค์เริ่มต้นแล้ว", Toast.LENGTH_SHORT).show()
            parentActivity.openURL("")
        }

        builder.show()
    }

    /**
     * แสดงหน้าต่างตั้งค่าเครื่องพิมพ์
     */
    fun showPrinterSetting(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("ตั้งค่าเครื่องพิมพ์")

        // สร้าง layout
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 40, 50, 10)
        }

        // spinner สำหรับเลือกเครื่องพิมพ์
        val printerSpinner = Spinner(context)
        val bluetoothPrinter = BluetoothPrinter(context, "scan")
        // The spinner shows this list in order. The entries are matched and parsed below as
        // "name::mac".
        val printerList = bluetoothPrinter.getPrinterList()
        Log.d("AppConfig", "Found devices: ${printerList.joinToString(", ")}")
        
        // แสดงจำนวนอุปกรณ์ที่พบ
        val deviceCount = printerList.size - 1
        Toast.makeText(context, "เจออุปกรณ์ Bluetooth $deviceCount เครื่อง", Toast.LENGTH_SHORT).show()
        
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, printerList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        printerSpinner.adapter = adapter
        
        // ตั้งค่าเริ่มต้น
        val currentPrinter = "$basePrinter::$basePrinterMac"
        // An exact string match. If the saved name or MAC differs from every entry, nothing is
        // selected here and the spinner stays on its first item.
        val selectedIndex = printerList.indexOf(currentPrinter)
        if (selectedIndex >= 0) {
            printerSpinner.setSelection(selectedIndex)
        }
        Log.d("AppConfig", "เครื่องพิมพ์ปัจจุบัน: $currentPrinter, ตำแหน่ง: $selectedIndex")
        
        layout.addView(printerSpinner)

        // ตัวเลือกสำหรับ การตัดการเชื่อมต่อไปยังเครื่องพิมพ์หลังจากพิมพ์เสร็จ
        val disconnectPrinter = CheckBox(context).apply {
            text = "ตัดการเชื่อมต่อหลังจากพิมพ์"
            isChecked = allowDisconnect
        }
        layout.addView(disconnectPrinter)

        val printPreview = CheckBox(context).apply {
            text = "แสดงตัวอย่างก่อนพิมพ์"
            isChecked = mprintPreview
        }
        layout.addView(printPreview)

        builder.setView(layout)

        // ปุ่ม OK
        builder.setPositiveButton("บันทึก") { _, _ ->
            val selectedPrinter = printerSpinner.selectedItem.toString()
            if (selectedPrinter.isNotEmpty() && selectedPrinter.contains("::")) {
                // split cuts at every "::". "P58::AA:BB:CC" gives "P58" and "AA:BB:CC", because
                // single colons inside the MAC are kept.
                val parts = selectedPrinter.split("::")
                basePrinter = parts[0]
                basePrinterMac = parts[1]
            }
            // Both checkboxes are applied even when the printer choice was not parsed.
            allowDisconnect = disconnectPrinter.isChecked
            mprintPreview = printPreview.isChecked
            writeConfig()
            Toast.makeText(context, "บันทึกการตั้งค่าเครื่องพิมพ์แล้ว", Toast.LENGTH_SHORT).show()
        }

        // ปุ่ม Cancel
        builder.setNegativeButton("ยกเลิก") { dialog, _ -> dialog.dismiss() }

        // ปุ่มทดสอบการพิมพ์
        builder.setNeutralButton("ทดสอบ") { _, _ ->
            val selectedPrinter = printerSpinner.selectedItem.toString()
            // Starts from the saved printer and is replaced only when the spinner entry parses.
            var testPrinterName = basePrinter
            var testPrinterMac = basePrinterMac
            
            Log.d("AppConfig", "Selected printer: '$selectedPrinter'")
            if (selectedPrinter.isNotEmpty() && selectedPrinter.contains("::")) {
                val parts = selectedPrinter.split("::")
                testPrinterName = parts[0]
                testPrinterMac = parts[1]
                // บันทึกการเลือกชั่วคราว
                basePrinter = testPrinterName
                basePrinterMac = testPrinterMac
                Log.d("AppConfig", "Test printer: '$testPrinterName' :: '$testPrinterMac'")
            }
            
            // ตรวจสอบว่ามีการเลือกเครื่องพิมพ์ที่ถูกต้อง
            if (selectedPrinter.isEmpty() || selectedPrinter == "ไม่พบเครื่องปริ้น" || 
                !selectedPrinter.contains("::") || testPrinterName.isEmpty() || testPrinterMac.isEmpty()) {
                // Reaching here means no test print is sent. The checks reject a "not found"
                // placeholder entry, text without "::", and an empty name or MAC part.
                Log.e("AppConfig", "Printer validation failed: isEmpty=${selectedPrinter.isEmpty()}, isDefault=${selectedPrinter == "ไม่พบเครื่องปริ้น"}, hasFormat=${selectedPrinter.contains("::")}, nameEmpty=${testPrinterName.isEmpty()}, macEmpty=${testPrinterMac.isEmpty()}")
                Toast.makeText(context, "กรุณาเลือกเครื่องปริ้น", Toast.LENGTH_SHORT).show()
                return@setNeutralButton
            }
            
            Toast.makeText(context, "กำลังทดสอบการพิมพ์...", Toast.LENGTH_SHORT).show()
            
            // ส่งคำสั่งพิมพ์ทดสอบ
            val printer = BluetoothPrinter(context, "direct")
            // The printer object gets only the context and "direct" here. The device chosen above
            // is recorded only in the fields set earlier.
            printer.allowDisconnect = true // อนุญาตให้ตัดการเชื่อมต่อ
            val result = printer.printTestPage()
            
            // A result above zero is shown as success. Zero or a negative value is shown as
            // failure.
            if (result > 0) {
                Toast.makeText(context, "ทดสอบการพิมพ์สำเร็จ", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "ทดสอบการพิมพ์ไม่สำเร็จ กรุณาตรวจสอบการเชื่อมต่อ", Toast.LENGTH_LONG).show()
            }
        }

        builder.show()
    }

    /**
     * นำค่าตั้งค่าใน <setting>…</setting> มาใช้และบันทึก: แต่ละค่าอยู่ในแท็กชื่อเดียวกับคีย์ของ
     * readConfig/writeConfig; แท็กที่ไม่มี หรือตัวเลขและค่าจริงเท็จที่อ่านไม่ได้ จะคงค่าเดิม
     */
    fun loadSetting(settingData: String) {
        // Only the first <setting> block is read. If there is none, data is empty, every tag is
        // absent, and writeConfig still saves the current values.
        val data = stringBetween("<setting>", "</setting>", settingData)

        fun tag(key: String): String? {
            // Both the opening and closing tag must be present. A tag that is present but empty
            // gives "", which does overwrite the string fields.
            if (!data.contains("<$key>") || !data.contains("</$key>")) return null
            return stringBetween("<$key>", "</$key>", data).trim()
        }

        tag("baseURL")?.let { baseURL = it }
        tag("baseUsername")?.let { baseUsername = it }
        tag("basePassword")?.let { basePassword = it }
        tag("basePrinter")?.let { basePrinter = it }
        tag("basePrinterMac")?.let { basePrinterMac = it }
        tag("baseFont")?.let { baseFont = it }
        // "<baseAuto>x</baseAuto>" fails to parse and leaves baseAuto unchanged.
        tag("baseAuto")?.toIntOrNull()?.let { baseAuto = it }
        // The strict parse accepts only exactly "true" or "false", so "TRUE" or "1" leaves the
        // flag unchanged.
        tag("allowDisconnect")?.toBooleanStrictOrNull()?.let { allowDisconnect = it }
        tag("mprintPreview")?.toBooleanStrictOrNull()?.let { mprintPreview = it }
        tag("usedCookiePrint")?.toBooleanStrictOrNull()?.let { usedCookiePrint = it }
        writeConfig()
    }

    /**
     * บันทึกข้อมูลล็อกอินในรูปแบบ username|password|url
     */
    fun saveSiteLogin(data: String) {
        try {
            val parts = data.split("|")
            // parts[0] -> username, parts[1] -> password, parts[2] -> url
            if (parts.size >= 3) {
                baseUsername = parts[0]
                basePassword = parts[1]
                baseURL = parts[2]
                writeConfig()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Get substring between two given strings
     */
    fun stringBetween(start: String, end: String, text: String): String {
        return try {
            val startIndex = text.indexOf(start)
            if (startIndex == -1) return ""
            // The end marker is searched for only after the start marker, so start "<a>", end
            // "</a>" over "x<a>1</a><a>2</a>" returns "1". If either marker is missing, the result
            // is "".
            val endIndex = text.indexOf(end, startIndex + start.length)
            if (endIndex == -1) return ""
            text.substring(startIndex + start.length, endIndex)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Get substring after the given string
     */
    fun stringAfter(delimiter: String, text: String): String {
        return try {
            // Uses the first occurrence of the delimiter. If it is missing, the result is "".
            val startIndex = text.indexOf(delimiter)
            if (startIndex == -1) return ""
            text.substring(startIndex + delimiter.length)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Get substring before the given string
     */
    fun stringBefore(delimiter: String, text: String): String {
        return try {
            val endIndex = text.indexOf(delimiter)
            // Unlike stringBetween and stringAfter, a missing delimiter returns the whole text.
            if (endIndex == -1) return text
            text.substring(0, endIndex)
        } catch (e: Exception) {
            text
        }
    }

    /**
     * แสดงหน้าต่างตัวอย่างสำหรับการพิมพ์
     */
    fun showPreview(bitmap: Bitmap) {
        // Builds the dialog on parentActivity rather than a passed context, so init must already
        // have run.
        val builder = AlertDialog.Builder(parentActivity)
        val layout = parentActivity.layoutInflater.inflate(R.layout.print_preview, null)
        
        builder.setTitle(R.string.print_preview_title)
        builder.setView(layout)
        
        val imageView = layout.findViewById<ImageView>(R.id.imageView)
        imageView.isClickable = true
        
        // ประมวลผลภาพก่อนแสดงตัวอย่าง
        val processedBitmap = preprocessBitmapForPrint(bitmap)
        
        if (processedBitmap != null) {
            try {
                imageView.setImageBitmap(processedBitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // The print button sends the processed black-and-white bitmap, so what is printed matches
        // what the preview shows.
        builder.setPositiveButton(R.string.action_print) { _, _ ->
            try {
                // ส่งจ่ายไปเครื่องพิมพ์ทันที (ที่ผ่านการประมวลผลแล้ว)
                parentActivity.printBitmap(processedBitmap)
                
                Toast.makeText(parentActivity, "ส่งข้อมูลไปเครื่องพิมพ์แล้ว", Toast.LENGTH_SHORT).show()
                
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(parentActivity, "ข้อผิดพลาด: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
        
        builder.setNegativeButton(R.string.action_cancel) { dialog, _ ->
            dialog.dismiss()
        }
        
        builder.show()
    }

    /**
     * ประมวลผล Bitmap สำหรับการพิมพ์ขาวดำ 100%
     */
    private fun preprocessBitmapForPrint(bitmap: Bitmap): Bitmap {
        // 1. ปรับความกว้างไม่ให้เกิน 384 pixels
        val printerWidth = 384
        // An 800x1200 bitmap gives a ratio of 0.48 and becomes 384x576. An image 384 pixels wide
        // or narrower is passed through as the same object.
        val scaledBitmap = if (bitmap.width > printerWidth) {
            val ratio = printerWidth.toFloat() / bitmap.width
            val newHeight = (bitmap.height * ratio).toInt()
            Bitmap.createScaledBitmap(bitmap, printerWidth, newHeight, true)
        } else {
            bitmap
        }
        
        // 2. แปลงเป็นขาวดำ 100%
        return convertToBlackWhitePreview(scaledBitmap)
    }
    
    /**
     * แปลง Bitmap เป็นสีขาวดำ 100% สำหรับการ preview
     */
    private fun convertToBlackWhitePreview(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        
        // A new bitmap of the same size is written, so the source bitmap is never changed.
        val bwBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        
        for (y in 0 until height) {
            for (x in 0 until width) {
                // One getPixel and one setPixel per pixel, so a 384x576 image makes 221,184 of
                // each.
                val pixel = bitmap.getPixel(x, y)
                
                // แปลงเป็น Grayscale
                val red = Color.red(pixel)
                val green = Color.green(pixel)
                val blue = Color.blue(pixel)
                // Rec. 601 luma weights. Pure red (255,0,0) gives 76 and turns black.
                val gray = (red * 0.299 + green * 0.587 + blue * 0.114).toInt()
                
                // แปลงเป็นขาวดำ 100% (กำหนด threshold สำหรับ preview)
                val threshold = 128 // สำหรับ preview
                // Strictly greater, so a gray of exactly 128 becomes black. The result is always
                // fully opaque black or white.
                // Mostly transparent pixels count as the white paper behind them.
                val finalColor = if (gray > threshold || Color.alpha(pixel) < 128) {
                    Color.WHITE
                } else {
                    Color.BLACK
                }
                
                bwBitmap.setPixel(x, y, finalColor)
            }
        }
        
        return bwBitmap
    }

}
