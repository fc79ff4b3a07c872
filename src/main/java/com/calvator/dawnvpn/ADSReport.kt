/*
 * Sends an ad error report to a server as a form-encoded HTTPS POST and passes each outcome to a
 * callback as an ObjectAjax. sendADSReport launches an IO coroutine that awaits asyncDownload,
 * which runs the blocking postADSReport on another IO coroutine; exceptions reaching either layer
 * are dropped. postADSReport reports local failures with status -4, or forwards the server's JSON
 * reply parsed into ObjectAjax. The default callback counts replies into completed and sets
 * finished once the count reaches total.
 */
package com.calvator.dawnvpn

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ADSReport {

    var total = 0
    var completed = 0
    var finished = false

    /**
     * Each call before finished adds one to completed; with total = 2 the second call sets
     * finished and later calls change nothing. With total left at 0, completed starts at 1 and
     * never equals it, so total must be set before replies arrive. Setting callback to null
     * silences all reports.
     */
    var callback : ((obj: ObjectAjax<*>)->Unit)? = { obj ->
        if(finished == false){
            completed += 1
            //如果达到了总数
            if(total == completed){
                finished = true
            }
        }
    }

    fun sendADSReport(_Userid :String,_AppSign :String,_ClientVersion :String,_ApplicationId :String,_ClientName :String,_ADSID :String,_ErrorCode :Int,_ErrorMsg :String){

        // Runs on the calling thread, before the background post starts.
        VPNConfigService().loadConfigVersion("");

        GlobalScope.launch(Dispatchers.IO){
            try{
                asyncDownload(_Userid, _AppSign,_ClientVersion,_ApplicationId,_ClientName,_ADSID,_ErrorCode,_ErrorMsg,"https://api.example/API/ADSReport.aspx?clientType=Android");
            }catch (ex: java.lang.Exception){
            }
        }
    }

    /**
     * Suspends until the POST completes; the awaited value is postADSReport's string, or Unit if
     * it threw.
     */
    suspend fun asyncDownload(_Userid :String,_AppSign :String,_ClientVersion :String,_ApplicationId :String,_ClientName :String,_ADSID :String,_ErrorCode :Int,_ErrorMsg :String,_url :String) = GlobalScope.async(Dispatchers.IO){
        try{
            postADSReport(_Userid,_AppSign,_ClientVersion,_ApplicationId,_ClientName,_ADSID,_ErrorCode,_ErrorMsg,_url);
        }catch (ex: java.lang.Exception){
        }
    }.await()

    @Throws(IOException::class)
    fun postADSReport(_Userid :String,_AppSign :String,_ClientVersion :String,_ApplicationId :String,_ClientName :String,_ADSID :String,_ErrorCode :Int,_ErrorMsg :String,_url :String): String {
        var reader : BufferedReader? = null
        var inputStream : InputStream? = null
        var inputStreamReader: InputStreamReader? = null
        var connection: HttpURLConnection? = null
        val stringBuffer = StringBuffer()

        if(!_url.uppercase().startsWith("HTTPS://")) {
            callback?.invoke(ObjectAjax<Any>(false,"不支持非http协议",-4))
            return ""
        }

        var receivedData = ""
        try {
            val url = URL(_url)
            connection = url.openConnection() as HttpURLConnection

            connection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36")

            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Values are URL-encoded so an "&" or "=" inside them cannot split fields; ErrorCode
            // is an Int and is appended as is.
            var modelText  = "UserID=" + java.net.URLEncoder.encode(_Userid)+"";
            modelText += "&AppSign=" + java.net.URLEncoder.encode(_AppSign)+"";
            modelText += "&ClientVersion=" + java.net.URLEncoder.encode(_ClientVersion)+"";
            modelText += "&ADSID=" + java.net.URLEncoder.encode(_ADSID)+"";
            modelText += "&ClientName=" + java.net.URLEncoder.encode(_ClientName)+"";
            modelText += "&ApplicationID=" + java.net.URLEncoder.encode(_ApplicationId)+"";
            modelText += "&ErrorCode=" + _ErrorCode+"";
            modelText += "&ErrorMsg=" + java.net.URLEncoder.encode(_ErrorMsg)+"";

            var dataBytes = modelText.toByteArray()
            connection.setRequestProperty("Content-lenght", dataBytes.size.toString());

            connection.connectTimeout = 2000
            // doOutput must be set before getOutputStream, or no request body can be written.
            connection.doOutput = true
            try {
                var outputStream = DataOutputStream(connection.getOutputStream());
                outputStream.write(dataBytes);
                outputStream.flush();
            }catch ( ex : java.lang.Exception){
                callback?.invoke(ObjectAjax<Any>(false,ex.message!!,-4))
                return "";
            }

            // A non-success HTTP status makes this throw, which the outer catch reports with the
            // URL appended.
            inputStream = connection.inputStream
            inputStreamReader = InputStreamReader(inputStream)
            reader = BufferedReader(inputStreamReader)
            var line: String?
            do {
                // readLine drops line endings, so a multi-line reply is joined with no separators.
                line = reader.readLine()
                if (line != null) {
                    stringBuffer.append(line)
                }
            } while (line != null)
            receivedData = stringBuffer.toString()

        } catch (ex: java.lang.Exception) {
            callback?.invoke(ObjectAjax<Any>(false,ex.message!! + _url,-4))
            return ""
        } finally {
            if (null != inputStreamReader) {
                inputStreamReader.close()
            }
            if (null != reader) {
                reader.close()
            }
            if (null != inputStream) {
                inputStream.close()
            }

            connection?.disconnect();
        }

        try{
            // A parse or cast failure lands in the catch below, which reports status -4 with the
            // URL and raw reply appended.
            var obj = com.google.gson.Gson().fromJson(receivedData,ObjectAjax::class.java) as ObjectAjax<*>
            callback?.invoke(ObjectAjax<Any?>(obj.`object`,obj.message,obj.status))
        }catch (ex : Exception){
            callback?.invoke(ObjectAjax<Any>(false,ex.message!! + _url + receivedData,-4))
        }

        // Always returns ""; the result reaches callers only through callback.
        return ""

    }

}
