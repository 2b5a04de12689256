/*
 * Downloads one URL on a background thread, then acts on the result on the UI thread. Image
 * responses are decoded into a Bitmap and either previewed or printed by the activity. Any other
 * body is read as UTF-8 text and either reloads settings, goes to a Bluetooth printer as hex, or
 * is handed to the activity as Base64/text, with an optional page redirect after printing.
 * doInBackground fills contentType and dataHex, and onPostExecute reads them afterwards, so one
 * instance serves a single run of onPreExecute, doInBackground and onPostExecute.
 */
package com.example.newapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL

/**
 * An empty redirectUrl means no navigation after printing. Otherwise it is appended to
 * AppConfig.baseURL.
 */
class PrintDownloadTask(private val activity: MainActivity, private val redirectUrl: String = "") : AsyncTask<String, Void, Bitmap?>(){

    /**
     * Stays null when the server sends no Content-Type, and that sends the response down the text
     * branch.
     */
    private var contentType: String? = null
    /**
     * Stays empty for image responses and when reading fails. onPostExecute treats empty as "no
     * data downloaded".
     */
    private var dataHex: String = ""

    /**
     * Only urls[0] is used. Every failure returns null, including a missing or malformed URL and
     * network or decoding errors. If headers were already read, contentType may still be set.
     */
    override fun doInBackground(vararg urls: String?): Bitmap? {
        return try {
            val url = urls[0]
            Log.d("PrintDownload", "กำลังดาวน์โหลดจาก URL: " + url)
            val targetUrl = URL(url)
            val urlConnection = targetUrl.openConnection()

            // The cookie is attached only when the target host matches the base URL host, as
            // checked by isAppHost.
            if (AppConfig.cookieString.isNotEmpty() && isAppHost(targetUrl)) {
                urlConnection.setRequestProperty("Cookie", AppConfig.cookieString)
                Log.d("PrintDownload", "ใช้ Cookie")
            }

            // เพิ่ม headers เพื่อให้เหมือน browser
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36")
            // The timeouts must be set before contentType is read, because reading a header opens
            // the connection.
            urlConnection.connectTimeout = 10000
            urlConnection.readTimeout = 15000

            contentType = urlConnection.contentType
            Log.d("PrintDownload", "Content-Type: " + contentType)

            val inputStream = urlConnection.getInputStream()

            // A substring match, so "image/png" takes the image branch and "text/plain;
            // charset=utf-8" takes the text branch.
            if (contentType != null && contentType!!.contains("image/")) {
                Log.d("PrintDownload", "กำลังโหลดรูปภาพ...")
                // use closes the stream. decodeStream yields null for data it cannot decode.
                val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                Log.d("PrintDownload", "โหลดรูปภาพ: " + if (bitmap != null) "สำเร็จ" else "ล้มเหลว")
                bitmap
            } else {
                Log.d("PrintDownload", "กำลังอ่านข้อมูล text/hex...")
                // Returns "" if reading throws, so partial text is never kept.
                dataHex = getStringFromInputStream(inputStream)
                Log.d("PrintDownload", "ข้อมูลที่ได้: " + dataHex.take(100) + "...")
                null // ไม่มีรูปภาพ
            }
        } catch (e: ConnectException) {
            Log.e("PrintDownload", "เชื่อมต่อไม่ได้: " + e.message)
            e.printStackTrace()
            null
        } catch (e: SocketTimeoutException) {
            Log.e("PrintDownload", "หมดเวลาการเชื่อมต่อ: " + e.message)
            e.printStackTrace()
            null
        } catch (e: IOException) {
            Log.e("PrintDownload", "IO Error: " + e.message)
            e.printStackTrace()
            null
        } catch (e: Exception) {
            Log.e("PrintDownload", "Error อื่นๆ: " + e.message)
            e.printStackTrace()
            null
        }
    }

    /**
     * The branch is chosen by contentType rather than by bitmap. An image response that failed to
     * decode reports an error instead of falling into the text handling.
     */
    override fun onPostExecute(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)

        Log.d("PrintDownload", "onPostExecute - ContentType: " + contentType)
        Log.d("PrintDownload", "onPostExecute - Bitmap: " + (bitmap != null))
        Log.d("PrintDownload", "onPostExecute - DataHex length: " + dataHex.length)

        if (contentType != null && contentType!!.contains("image/")) {
            // กรณีเป็นรูปภาพ
            Log.d("PrintDownload", "กำลังประมวลผลรูปภาพ...")
            if (bitmap != null) {
                Log.d("PrintDownload", "รูปภาพมีขนาด: " + bitmap.width + "x" + bitmap.height)
				// AppConfig.mprintPreview decides between showing a preview and printing right
				// away.
				if (AppConfig.mprintPreview ) {
                    AppConfig.showPreview(bitmap);
                } else {
                    activity.printBitmap(bitmap)
                }
            } else {
                Log.e("PrintDownload", "รูปภาพเป็น null!")
                Toast.makeText(activity,
                    "ไม่สามารถโหลดรูปภาพได้ (bitmap = null)",
                    Toast.LENGTH_LONG).show()
            }
        } else {
            // กรณีเป็น hex data หรือ text
            if (dataHex.isNotEmpty()) {
                Log.d("PrintDownload", "กำลังประมวลผล text data...")
                Log.d("PrintDownload", "ข้อมูล 200 ตัวแรก: " + dataHex.take(200))

                // เช็คว่าเป็น settings หรือไม่
                if (dataHex.contains("<setting>") && dataHex.contains("</setting>")) {
                    Log.d("PrintDownload", "พบข้อมูล settings")
                    AppConfig.loadSetting(dataHex)
                    Toast.makeText(
                        activity,
                        "โหลดการตั้งค่าใหม่แล้ว",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (dataHex.length > 20) {
                    // พยายามพิมพ์เป็น hex หรือ base64
                    Log.d("PrintDownload", "พบข้อมูลสำหรับพิมพ์")

                    // This point is reached only with more than 20 characters. A 20-character body
                    // is rejected as too short, and a 21-character one is printed.
                    try {
                        // ลองเช็คว่าเป็น hex หรือไม่
                        val isHex = dataHex.matches("[0-9A-Fa-f\\s]+".toRegex())

                        // matches needs the entire string to be hex digits and whitespace. "1B 40
                        // 0A" with line breaks qualifies, but a single other character sends the
                        // body to printBase64.
                        if (isHex) {
                            Log.d("PrintDownload", "ข้อมูลเป็น Hex")
                            // allowDisconnect is copied from AppConfig before printing.
                            val bluetoothPrinter = BluetoothPrinter(activity, "direct")
                            bluetoothPrinter.allowDisconnect = AppConfig.allowDisconnect
                            val result = bluetoothPrinter.printHex(dataHex)
                            // A printHex result above zero counts as success. Only then does the
                            // redirect run.
                            if (result > 0 ) {
                                Toast.makeText(activity,
                                    "พิมพ์เสร็จสิ้น",
                                    Toast.LENGTH_SHORT).show()

                                if(redirectUrl.length > 0){
                                    activity.runOnUiThread {
                                        activity.myWebView.loadUrl(AppConfig.baseURL + redirectUrl)
                                    }

                                }
                            }else {
                                Toast.makeText(activity,
                                    "ไม่สามารถพิมพ์ได้",
                                    Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Log.d("PrintDownload", "ข้อมูลเป็น Base64/Text")
                            // No result from printBase64 is checked here. The redirect follows
                            // whenever the call does not throw.
                            activity.printBase64(dataHex)
                            if(redirectUrl.length > 0){
                                activity.runOnUiThread {
                                    activity.myWebView.loadUrl(AppConfig.baseURL + redirectUrl)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from either print path ends here as a long toast showing
                        // its message. No redirect happens.
                        Log.e("PrintDownload", "Error ในการพิมพ์: " + e.message)
                        e.printStackTrace()
                        Toast.makeText(activity,
                            "เกิดข้อผิดพลาด: " + e.message,
                            Toast.LENGTH_LONG).show()
                    }
                } else {
                    Log.w("PrintDownload", "ข้อมูลสั้นเกินไป")
                    Toast.makeText(activity,
                        "ไม่มีข้อมูลให้พิมพ์",
                        Toast.LENGTH_SHORT).show()
                }
            } else {
                Log.e("PrintDownload", "ไม่มีข้อมูลเลย!")
                Toast.makeText(activity,
                    "ไม่สามารถดาวน์โหลดข้อมูลได้",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs on the UI thread before doInBackground starts.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        Toast.makeText(activity,
            "กำลังดาวน์โหลดข้อมูลพิมพ์...",
            Toast.LENGTH_SHORT).show()
    }

    private fun isAppHost(target: URL): Boolean {
        return try {
            val base = URL(AppConfig.baseURL)
            base.host.isNotEmpty() && base.host.equals(target.host, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Decodes the stream as UTF-8 in 4096-character chunks. On IOException it closes the stream
     * and returns "", dropping anything already read.
     */
    private fun getStringFromInputStream(inputStream: InputStream): String {
        return try {
            val result = StringBuilder()
            val buffer = CharArray(4096)
            val reader = InputStreamReader(inputStream, "UTF-8")
            var len: Int

            // also stores the count in len before it is compared with -1, the end-of-stream
            // marker.
            while (reader.read(buffer).also { len = it } != -1) {
                result.append(buffer, 0, len)
            }

            reader.close()
            result.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            inputStream.close()
            ""
        }
    }
}
