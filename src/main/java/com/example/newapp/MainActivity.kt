/*
 * Hosts a full-screen WebView that shows a configurable web app and connects it to Bluetooth
 * receipt printing. Startup reads AppConfig, configures the WebView and its JavaScript bridge,
 * wires the header buttons, then loads the base URL, optionally through an authen/ path with an
 * Authorization header. Links stay inside the WebView only for the configured host. After each
 * page load the activity copies cookies into AppConfig, refreshes menu visibility and injects
 * viewport and selection rules. Print requests come from the options menu, the header button or
 * public methods, and end in PrintDownloadTask downloading a slip or in BluetoothPrinter printing
 * directly. AppConfig is shared mutable state, read everywhere and written back in onStop and when
 * the URL dialog is saved.
 */
package com.example.newapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {
    /**
     * Assigned only in setupWebView; touching it before onCreate has run that step throws
     * UninitializedPropertyAccessException.
     */
    lateinit var myWebView: WebView
    /**
     * Stays null until onCreateOptionsMenu runs, so updateMenuState does nothing for pages that
     * finish loading before the menu exists.
     */
    private var mainMenu: Menu? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets drawWebView draw the whole page, not just the part on screen.
        WebView.enableSlowWholeDocumentDraw()
        // Inflating the layout creates the WebView, so the whole-document draw switch above must
        // come first. AppConfig is then initialised before setupWebView and loadDefaultURL,
        // because both read its base URL and flags.
        setContentView(R.layout.activity_main)

        // Initialize app configuration
        initializeApp()

        // Setup WebView
        setupWebView()

        // Setup header buttons
        setupHeaderButtons()

        // Load default URL
        loadDefaultURL()
    }

    private fun initializeApp() {
        AppConfig.init(this)
        AppConfig.readConfig()
    }

    private fun setupWebView() {
        myWebView = findViewById(R.id.webView1)

        // WebView settings
        val webSettings: WebSettings = myWebView.settings
        // The settings below leave system font scaling out of page text (textZoom 100) and allow
        // file and content access. They block file-URL pages from reading other origins and refuse
        // HTTP resources on HTTPS pages.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true  // เปิดใช้งาน Local Storage
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.setDisplayZoomControls(false)
        webSettings.textZoom = 100
        webSettings.minimumLogicalFontSize = 8
        webSettings.defaultFontSize = 16 // ขนาดฟอนต์เริ่มต้นที่เหมาะสม
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.databaseEnabled = true
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // Add JavaScript interface
        myWebView.addJavascriptInterface(PrinterInterface(this), "Pos2Print")

        // Set WebViewClient
        myWebView.webViewClient = object : WebViewClient() {
            // Any http or https URL is always consumed here: same-host links load in this WebView
            // and others go to an external app. For any other scheme, returning false lets the
            // WebView handle the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && (url.startsWith("http") || url.startsWith("https"))) {
                    if (isBaseHost(url)) {
                        view?.loadUrl(url)
                    } else {
                        openInBrowser(url)
                    }
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // อัพเดท Cookie หลังจากหน้าเว็บโหลดเสร็จ
                try {
                    // If the finished page has no URL, the cookies are read for the base URL
                    // instead. AppConfig.cookieString is replaced only when some cookie exists, so
                    // an empty jar keeps the previous value.
                    val cookieManager = CookieManager.getInstance()
                    val cookies = cookieManager.getCookie(url ?: AppConfig.baseURL)
                    if (cookies != null && cookies.isNotEmpty()) {
                        AppConfig.cookieString = cookies
                        Log.d("MainActivity", "อัพเดท Cookie")
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error ขณะดึง Cookie: " + e.message)
                }

                // Menu visibility depends on the URL that just finished, so it is recomputed here
                // on every load.
                updateMenuState()
                // Adds a viewport meta tag that fixes the scale and blocks pinch zoom, plus a
                // style that disables text selection and the long-press callout. It runs after
                // every page finish, so each load appends a fresh meta and style element.
                val js =
                    "javascript:(" +
                    "function() {\n" +
                    "    var meta = document.createElement('meta');\n" +
                    "    meta.name = 'viewport';\n" +
                    "    meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';\n" +
                    "    document.getElementsByTagName('head')[0].appendChild(meta);\n" +
                    "    \n" +
                    "    var style = document.createElement('style');\n" +
                    "    style.innerHTML = 'body { -webkit-user-select: none; -webkit-touch-callout: none; }';\n" +
                    "    document.head.appendChild(style);\n" +
                    "}" +
                    ")()"

                view?.loadUrl(js)
            }
        }

        // Set WebChromeClient
        myWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }
        }

        // Hide horizontal scroll bar, keep vertical one
        myWebView.isHorizontalScrollBarEnabled = false
        myWebView.isVerticalScrollBarEnabled = true
    }

    /**
     * Compares hosts case-insensitively, so two hosts that differ only in letter case match. If
     * the configured base URL has no host, every http link counts as foreign. A URL with no host
     * never matches, because a null receiver equals only null.
     */
    private fun isBaseHost(url: String): Boolean {
        val baseHost = Uri.parse(AppConfig.baseURL).host ?: return false
        return Uri.parse(url).host.equals(baseHost, ignoreCase = true)
    }

    /**
     * Handing the URL to another app may throw ActivityNotFoundException when nothing can open it;
     * the error is only logged.
     */
    private fun openInBrowser(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Log.e("MainActivity", "Error opening URL: " + e.message)
        }
    }

    /**
     * The auto path appends "authen/" directly, which relies on baseURL ending in "/";
     * showUrlConfigDialog guarantees that when saving. For example, a base ending in /shop/ loads
     * /shop/authen/, with the Authorization header from AppConfig.
     */
    private fun loadDefaultURL() {
        val baseURL = AppConfig.baseURL

        if (AppConfig.baseAuto == 1) {
            val extraHeaders = HashMap<String, String>()
            extraHeaders["Authorization"] = AppConfig.getAuthorization()
            myWebView.loadUrl(baseURL + "authen/", extraHeaders)
        } else {
            myWebView.loadUrl(baseURL)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Kept so updateMenuState can toggle items after later page loads.
        mainMenu = menu
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every selection falls through to super's return value. Unmatched ids call the page's
        // doMenu function with 100.
        when (item.itemId) {
            R.id.action_back -> {
                myWebView.goBack()
            }

            R.id.action_logout -> {
                // Logs out by navigating the WebView to the server's logout.php under the base
                // URL.
                myWebView.loadUrl(AppConfig.baseURL + "logout.php")
            }

            R.id.action_printsend -> {
                printFromImageURL()
            }
            R.id.action_refresh -> {
                Toast.makeText(this@MainActivity, "Refresh your web page.", Toast.LENGTH_SHORT)
                        .show()
                myWebView.reload()
            }

            R.id.action_settings -> {
                AppConfig.showSiteConfig(this)
                Toast.makeText(this, "Settings", Toast.LENGTH_SHORT).show()
            }
            R.id.action_settings_printer -> {
                showPrinterConfig()
            }
            else -> javascriptDoMenu(100)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Pages on login, authen, root or /index.php ask before exiting instead of going back. For
     * example, a path /authen/ contains "authen", so Back shows the dialog even with history. With
     * no history the dialog always appears.
     */
    override fun onBackPressed() {

        if (myWebView.canGoBack()) {
            val currentUrl = myWebView.url ?: ""
            val uri = Uri.parse(currentUrl)
            val path = uri.path ?: ""

            if (path.contains("login") || path.contains("authen") || path == "/" || path == "/index.php") {
                // ถ้าอยู่หน้า login หรือ root ให้แสดง dialog ยืนยันการออก
                showExitConfirmation()
            } else {

                myWebView.goBack() // ย้อนกลับได้ตามปกติ
            }
        } else {
            showExitConfirmation()
        }
    }

    private fun showExitConfirmation() {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle("Exit App")
        builder.setMessage("Are you sure you want to exit?")
        builder.setPositiveButton("Yes") { _, _ ->
            super.onBackPressed() // ปิดแอป
        }

        builder.setNegativeButton(""){ dialog, _ ->
            dialog.dismiss()
        }

        builder.show()
    }

    private fun showPrinterConfig() {
        AppConfig.showPrinterSetting(this)
    }

    /**
     * Logout is hidden on the root and /index.php paths. Print is shown only when
     * AppConfig.baseFileURLPRN contains the current page's last path segment, and Back only while
     * history exists. A URL with no path gives an empty path and a null segment, so print is
     * hidden.
     */
    private fun updateMenuState() {
        mainMenu?.let { menu ->
            val printItem = menu.findItem(R.id.action_printsend)
            val backItem = menu.findItem(R.id.action_back)
            val logoutItem = menu.findItem(R.id.action_logout)
            val currentUrl = myWebView.url ?: ""
            val uri = Uri.parse(currentUrl)
            val path = uri.path ?: ""
            val lastSegment = uri.lastPathSegment
            logoutItem?.setVisible(!(path == "/" || path == "/index.php"))
            val isPrintPage =
                    lastSegment != null && AppConfig.baseFileURLPRN.contains(lastSegment)
            printItem?.setVisible(isPrintPage)
            backItem?.setVisible(myWebView.canGoBack())
        }
    }

    /**
     * Needs both a printer name and a MAC address; otherwise it opens printer settings and stops.
     * A missing token query parameter becomes an empty token.
     */
    private fun printFromImageURL() {
        val currentURL = myWebView.url ?: return

        if (AppConfig.basePrinter.isEmpty() || AppConfig.basePrinterMac.isEmpty()) {
            AppConfig.showPrinterSetting(this)
            return
        }

        Toast.makeText(this, "Preparing to print...", Toast.LENGTH_SHORT).show()

        val uri = Uri.parse(currentURL)
        val token = uri.getQueryParameter("token") ?: ""

        // An empty baseFont selects the text slip as hex; any font selects the image slip. For
        // example, token abc with no font gives baseURL + "slip_txt.php?token=abc&result=hex".
        val printURL = if (AppConfig.baseFont == "") {
            "${AppConfig.baseURL}slip_txt.php?token=$token&result=hex"
        } else {
            "${AppConfig.baseURL}slip_img.php?token=$token&result=img"
        }
        // Download and print via PrintDownloadTask
        val task = PrintDownloadTask(this, "")
        // The empty redirect means nothing is loaded after this print.
        task.execute(printURL)
    }

    /**
     * Runs the page's global doMenu function with the id; nothing happens if the page defines
     * none.
     */
    private fun javascriptDoMenu(menuId: Int) {
        Toast.makeText(this, "Menu callback: $menuId", Toast.LENGTH_SHORT).show()
        myWebView.loadUrl("javascript:doMenu($menuId)")
    }

    fun makeText(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun openURL(url: String) {
        // The argument is relative and appended to baseURL as is.
        myWebView.loadUrl(AppConfig.baseURL + url)
    }

    /**
     * Decodes the Base64 argument to XML before printing. A result above zero counts as success;
     * other results show nothing. The connection is closed only when AppConfig allows
     * disconnecting.
     */
    fun printBase64(data: String) {
        val printer = BluetoothPrinter(this, "direct")
        val xml = AppConfig.base64ToString(data)
        val result = printer.printXML(xml)
        if (result > 0) {
            Toast.makeText(this, "Print Complete", Toast.LENGTH_SHORT).show()
        }
        if (AppConfig.allowDisconnect) {
            printer.disconnect()
        }
    }

    /**
     * An argument containing "token=" is treated as a query string and sent to escpFromURL.
     * Anything else is taken as Base64-encoded XML and printed directly, without disconnecting
     * afterwards.
     */
    fun printTextFromURL(url: String) {
        if (url.contains("token=")) {
            escpFromURL(url)
        } else {
            val xml = AppConfig.base64ToString(url)
            val printer = BluetoothPrinter(this, "direct")
            val result = printer.printXML(xml)
            if (result > 0) {
                Toast.makeText(this, "Print Complete", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The query string is pasted verbatim after "?", so callers pass something like "token=abc".
     * The same baseFont rule as printFromImageURL picks the text or image slip. redirectUrl goes
     * to PrintDownloadTask.
     */
    fun escpFromURL(queryString: String, redirectUrl: String = "") {
        Log.d("MainActivity", "escpFromURL เรียกใช้")
        Log.d("MainActivity", "QueryString: " + queryString)
        Log.d("MainActivity", "BaseURL: " + AppConfig.baseURL)
        Log.d("MainActivity", "BaseFont: " + AppConfig.baseFont)
        
        try {
            val printURL = if (AppConfig.baseFont == "") {
                "${AppConfig.baseURL}slip_txt.php?$queryString&result=hex"
            } else {
                "${AppConfig.baseURL}slip_img.php?$queryString&result=img"
            }

            Log.d("MainActivity", "สร้าง URL สำหรับพิมพ์: " + printURL)
            
            val printDownloadTask = PrintDownloadTask(this, redirectUrl)
            printDownloadTask.execute(printURL)
        } catch (e: Exception) {
            Log.e("MainActivity", "Error ใน escpFromURL: " + e.message)
            e.printStackTrace()
            Toast.makeText(this, "Error: " + e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The printer object gets the allowDisconnect flag as well as the explicit disconnect
     * afterwards. Success is again a result above zero.
     */
    fun printBitmap(bitmap: Bitmap) {
        val printer = BluetoothPrinter(this, "direct")
        if (AppConfig.allowDisconnect) {
            printer.allowDisconnect = true
        }
        val result = printer.printBitmap(bitmap)
        if (result > 0) {
            Toast.makeText(this, "Print Complete", Toast.LENGTH_SHORT).show()
        }
        if (AppConfig.allowDisconnect) {
            printer.disconnect()
        }
    }

    /**
     * Dispatches on numeric codes from the caller. 800 opens baseURL + data in an external app.
     * 801, 802 and 810–817 print that URL through printMyImage. 900 saves the site login and goes
     * back one page. 901 applies printer settings and goes back. Any other code is only logged and
     * shown in a toast.
     */
    fun sendCommand(command: Int, data: String) {
        Log.d("MainActivity", "sendCommand: command=$command, data=$data")
        
        when (command) {
            800 -> {
                downloadImage("${AppConfig.baseURL}$data")
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            }
            801, 802, 810, 811, 812, 813, 814, 815, 816, 817 -> {
                printMyImage("${AppConfig.baseURL}$data")
            }
            900 -> {
                AppConfig.saveSiteLogin(data)
                Toast.makeText(this, "Save Setting Complete.", Toast.LENGTH_SHORT).show()
                if (myWebView.canGoBack()) {
                    myWebView.goBack()
                }
            }
            901 -> {
                Log.d("MainActivity", "Command 901 - Processing print data: $data")
                processPrintCommand901(data)
                if (myWebView.canGoBack()) {
                    myWebView.goBack()
                }
            }
            else -> {
                Log.d("MainActivity", "Unknown command: $command")
                Toast.makeText(this, "Command $command: $data", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Expects at least 17 comma-separated fields and reads only indexes 1, 13 and 16. A
     * non-numeric value falls back to font 0, alignment 0 and size 16. For example, "x, 2, …" with
     * 17 fields gives font 2. Fewer fields log a warning and send nothing.
     */
    private fun processPrintCommand901(data: String) {
        try {
            Log.d("MainActivity", "Processing command 901 data: $data")
            
            val parts = data.split(",").map { it.trim() }
            Log.d("MainActivity", "Parsed values: $parts")
            
            if (parts.size >= 17) {
                val fontType = parts[1].toIntOrNull() ?: 0
                val alignment = parts[13].toIntOrNull() ?: 0
                val fontSize = parts[16].toIntOrNull() ?: 16
                
                Log.d("MainActivity", "Font: $fontType, Alignment: $alignment, Size: $fontSize")
                
                val printer = BluetoothPrinter(this, "direct")
                // Settings are sent only after a successful connect; applyPrintSettings closes the
                // connection itself.
                if (printer.connect()) {
                    applyPrintSettings(printer, fontType, alignment, fontSize)
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                }
            } else {
                Log.w("MainActivity", "Invalid data format, expected 17 values but got ${parts.size}")
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error processing command 901: ${e.message}", e)
            Toast.makeText(this, "ข้อผิดพลาด: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each setting sends data only for its listed values: font and alignment 0–2, sizes 8, 16, 24
     * and 32; any other value skips that setting. If a send throws, the exception is logged and
     * the disconnect below is skipped.
     */
    private fun applyPrintSettings(printer: BluetoothPrinter, fontType: Int, alignment: Int, fontSize: Int) {
        try {
            Log.d("MainActivity", "Applying print settings: font=$fontType, align=$alignment, size=$fontSize")
            
            // Font type
            when (fontType) {
                0 -> printer.sendData(byteArrayOf())
                1 -> printer.sendData(byteArrayOf())
                2 -> printer.sendData(byteArrayOf())
            }
            
            // Text Alignment  
            when (alignment) {
                0 -> printer.sendData(byteArrayOf())
                1 -> printer.sendData(byteArrayOf())
                2 -> printer.sendData(byteArrayOf())
            }
            
            // Font size
            when (fontSize) {
                8 -> printer.sendData(byteArrayOf())
                16 -> printer.sendData(byteArrayOf())
                24 -> printer.sendData(byteArrayOf())
                32 -> printer.sendData(byteArrayOf())
            }
            
            printer.disconnect()
            
        } catch (e: Exception) {
            Log.e("MainActivity", "Error applying print settings: ${e.message}", e)
        }
    }

    /**
     * The image is not fetched here; the URL goes to whichever app handles ACTION_VIEW, and a
     * failure shows the error message.
     */
    private fun downloadImage(imageUrl: String) {
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(imageUrl)
            startActivity(browserIntent)
        } catch (e: Exception) {
            Toast.makeText(this, "Error downloading image: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Brand indexes 3, 4 and 5 build the same intent, carrying the URL as EXTRA_STREAM with type
     * image/png, and start an activity with it. Every other index downloads and prints through
     * PrintDownloadTask with no redirect.
     */
    private fun printMyImage(imageUrl: String) {
        val brand = AppConfig.baseBrandIndex

        when (brand) {
            3 -> {
                val sendIntent = Intent()
                sendIntent.action = ""
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl))
                sendIntent.type = "image/png"
                startActivity(sendIntent)
            }
            4 -> {
                val sendIntent = Intent()
                sendIntent.action = ""
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl))
                sendIntent.type = "image/png"
                startActivity(sendIntent)
            }
            5 -> {
                val sendIntent = Intent()
                sendIntent.action = ""
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl))
                sendIntent.type = "image/png"
                startActivity(sendIntent)
            }
            else -> {
                val task = PrintDownloadTask(this, "")
                task.execute(imageUrl)
            }
        }
    }

    /**
     * The shortcut reopens this activity with the URL and site name as extras. NEW_TASK and
     * CLEAR_TOP bring it to the front instead of stacking a copy. The success toast appears once
     * the broadcast is sent, whether or not a launcher acts on it.
     */
    fun createCustomShortcut(name: String, url: String, siteName: String, imageIndex: Int) {
        try {
            val shortcutIntent = Intent(applicationContext, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("EXTRA_URL", url)
                putExtra("EXTRA_SITENAME", siteName)
                putExtra("", imageIndex.toString())
            }

            val addIntent = Intent().apply {
                putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
                putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(
                        applicationContext,
                        android.R.drawable.sym_def_app_icon
                    )
                )
                // Legacy launcher broadcast, using the platform's default app icon for the
                // shortcut.
                action = "com.android.launcher.action.INSTALL_SHORTCUT"
            }

            applicationContext.sendBroadcast(addIntent)

            Toast.makeText(this, "Shortcut created: $name", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error creating shortcut: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only the text/html print type renders the visible page to a bitmap and prints it; other
     * types do nothing.
     */
    fun doPrintModule() {
        if (AppConfig.baseTypePrint == "text/html") {
            printBitmapFromWebView(myWebView, AppConfig.baseTempBitmap)
        }
    }

    fun doPrintModuleURL(data: String, redirectUrl: String) {
        var token = ""

        if (data.length > 0) {
            token = AppConfig.stringBetween("", "", data)
        } else {
            val currentURL = myWebView.url ?: ""
            val uri = Uri.parse(currentURL)
            val tokenParam = uri.getQueryParameter("")
            token = tokenParam ?: "" // ถ้า null เป็น ""
        }

        // Only the text/html print type continues: the page snapshot is stored as a PNG under
        // AppConfig.baseTempBitmap before printing. On success the optional redirect is loaded
        // relative to baseURL.
        if (AppConfig.baseTypePrint == "text/html") {
            saveBitmapFromWebView(myWebView, AppConfig.baseTempBitmap)
            Toast.makeText(this, "Printing...", Toast.LENGTH_SHORT).show()

            val printer = BluetoothPrinter(this, AppConfig.basePrinter)
            if (printer.printTestPage() > 0) {
                Toast.makeText(this, "Printing Complete", Toast.LENGTH_SHORT).show()
                if (redirectUrl.length > 0) {
                    myWebView.loadUrl(AppConfig.baseURL + redirectUrl)
                }
            }
        }
    }

    // Create bitmap from WebView content
    private fun drawWebView(webView: WebView): Bitmap {
        // The height is the content height times the current scale. For example, contentHeight
        // 2000 at scale 1.5 gives a 3000-pixel-tall bitmap, which at 1080 wide and 4 bytes per
        // pixel is about 13 MB. A zero width or height makes createBitmap throw; callers catch
        // that.
        val bitmap = Bitmap.createBitmap(
            webView.width,
            (webView.contentHeight * webView.scale).toInt(),
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        // Draws the whole document only because onCreate enabled slow whole-document drawing
        // before the WebView existed.
        webView.draw(canvas)
        return bitmap
    }

    private fun printBitmapFromWebView(webView: WebView, filename: String) {
        try {
            val bitmap = drawWebView(webView)

            // Print the bitmap
            printBitmap(bitmap)

            // Freed right after printing. The printer call must finish with the bitmap first.
            bitmap.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error creating bitmap: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun saveBitmapFromWebView(webView: WebView, filename: String) {
        try {
            val bitmap = drawWebView(webView)

            // Save the bitmap as PNG in the app's private files
            openFileOutput(filename, MODE_PRIVATE).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }

            bitmap.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error creating bitmap: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onStop() {
        super.onStop()
        // Saves AppConfig, including the cookie string captured in onPageFinished, each time the
        // activity leaves the screen.
        AppConfig.writeConfig()
    }

    private fun setupHeaderButtons() {
        val appNameTitle = findViewById<TextView>(R.id.app_name_title)
        val btnReload = findViewById<ImageButton>(R.id.btn_reload)
        val btnTestPrint = findViewById<ImageButton>(R.id.btn_test_print)

        // Tapping the title opens the base URL and login dialog.
        appNameTitle.setOnClickListener {
            showUrlConfigDialog()
        }

        btnReload.setOnClickListener {
            myWebView.reload()

            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        }

        btnTestPrint.setOnClickListener {
            testPrint()
        }
    }

    private fun showUrlConfigDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_url_config, null)
        val editUrl = dialogView.findViewById<EditText>(R.id.edit_url)
        val editUsername = dialogView.findViewById<EditText>(R.id.edit_username)
        val editPassword = dialogView.findViewById<EditText>(R.id.edit_password)
        val btnSave = dialogView.findViewById<Button>(R.id.btn_save)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)

        // Set current values
        editUrl.setText(AppConfig.baseURL)
        editUsername.setText(AppConfig.baseUsername)
        editPassword.setText(AppConfig.basePassword)

        // Not cancelable, so only the Save and Cancel buttons close the dialog.
        val dialog = android.app.AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        btnSave.setOnClickListener {
            val newUrl = editUrl.text.toString().trim()
            val newUsername = editUsername.text.toString().trim()
            val newPassword = editPassword.text.toString().trim()

            if (newUrl.isNotEmpty()) {
                // Adds a trailing slash when missing, so later concatenations such as "authen/"
                // and "slip_txt.php" form paths. Empty username and password are accepted. An
                // empty URL keeps the dialog open.
                AppConfig.baseURL = if (newUrl.endsWith("/")) newUrl else "$newUrl/"
                AppConfig.baseUsername = newUsername
                AppConfig.basePassword = newPassword
                // Saved at once rather than waiting for onStop, then the new base is loaded
                // through the same auto-login rule as at startup.
                AppConfig.writeConfig()

                Toast.makeText(this, "", Toast.LENGTH_SHORT).show()

                // Reload the page with new URL
                loadDefaultURL()

                dialog.dismiss()
            } else {
                Toast.makeText(this, "กรุณาใส่ URL", Toast.LENGTH_SHORT).show()
            }
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Same precondition as printFromImageURL: both printer name and MAC must be set, otherwise
     * printer settings open. Success is a result above zero from printTestPage.
     */
    private fun testPrint() {
        if (AppConfig.basePrinter.isEmpty() || AppConfig.basePrinterMac.isEmpty()) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            AppConfig.showPrinterSetting(this)
            return
        }

        Toast.makeText(this, "กำลังทดสอบพิมพ์...", Toast.LENGTH_SHORT).show()

        // Test print using BluetoothPrinter
        val printer = BluetoothPrinter(this, "direct")
        val result = printer.printTestPage()

        if (result > 0) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Public entry point to the private printFromImageURL for callers outside this class.
     */
    fun performPrintFromImageURL() {
        printFromImageURL()
    }

    companion object {
        const val CONFIG_NAME = "configFile"
    }
}
