/*
 * Sends a payment submission to a remote endpoint and hands the parsed reply to a caller-supplied
 * callback. pay stores the callback, then starts an IO coroutine that goes through payAsync into
 * postPayData, so pay returns before any network work is done. postPayData posts userid and
 * submitdata as a form, reads the whole response, parses it as JSON into ObjectAjax<PayList> and
 * reports through completeCallback, which forwards to the stored callback. Any failure at
 * connecting, writing, reading or parsing is reported with status -4 and a PayList of empty
 * strings instead.
 */
package com.calvator.dawnvpn

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class googlesub {
    /**
     * Set only by pay; while it is null, completeCallback still marks completion but the result is
     * dropped.
     */
    private var payBack: ((ObjectAjax<PayList>) -> Unit)? = null
    private var completed: Boolean = false
    /**
     * Marks the request finished, then forwards a fresh ObjectAjax with the same object, message
     * and status; -4 is the status postPayData uses for its own failures, and every status is
     * forwarded the same way.
     */
    private var completeCallback:((ObjectAjax<PayList>)->Unit)? = {
        completed = true
        when(it.status) {
            -4->{
                if (this.payBack != null) {
                    this.payBack?.invoke(ObjectAjax(it.`object`,it.message,it.status))
                }
            }
            else->{
                if (this.payBack != null) {
                    this.payBack?.invoke(ObjectAjax(it.`object`,it.message,it.status))
                }
            }
        }
    }

    fun pay(
        userid: String,
        submitdata:String,
        PayBack:(ObjectAjax<PayList>)->Unit,
    ){
        // Stored before the background job starts, because that job reads it when it finishes.
        this.payBack = PayBack
        VPNConfigService().loadConfigVersion("")
        // The callback is invoked from this IO thread, so anything that touches views must switch
        // to the main thread first.
        GlobalScope.launch(Dispatchers.IO){
           payAsync(userid,submitdata)
        }
    }
    suspend fun payAsync(
        userid: String,
        submitdata: String,
    ):String{
        // Suspends until postPayData has finished all its reporting.
        return GlobalScope.async(Dispatchers.IO) {
            postPayData(userid,submitdata)
        }.await()
    }
    fun postPayData(userid: String,
                            submitdata: String,):String{
        var content : String;
        var connection:HttpURLConnection?= null;
        val buffer = StringBuffer()
        val userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
        // Placeholder result sent with every failure report.
        val payList = PayList("","","")
        try {
            val url:URL = URL("https://pay.example/api/googlepay.aspx");
            connection = url.openConnection() as HttpURLConnection;
        }catch (ex:Exception){
            completeCallback?.invoke(ObjectAjax(payList,"Pay Error,Please Check your network!", -4))
            return "";
        }
        var inputStream:InputStream;
        var reader: InputStreamReader? = null;
        var bufferReader: BufferedReader? = null
        var line: String? = null;
        try {
            connection!!.setRequestProperty("User-Agent",userAgent)
            connection.requestMethod = "POST";
            connection.setRequestProperty("charset", "utf-8")
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded")
            // Form-encodes each value so that separators cannot split pairs, for example "a b&c"
            // becomes "a+b%26c".
            var postData = "userid="+ URLEncoder.encode(userid);
            postData += "&submitdata="+ URLEncoder.encode(submitdata);
            val postDataBytes = postData.toByteArray()
            connection.setRequestProperty("Content-lenght", postDataBytes.size.toString());
            // Connect timeout in milliseconds.
            connection.connectTimeout = 2000
            try {
                // Needed before getOutputStream so the connection sends a request body.
                connection.doOutput = true
                val outputStream = connection.getOutputStream()
                val wr = DataOutputStream(outputStream)
                wr.write(postDataBytes)
                wr.flush()
            } catch (e: Exception) {
                // Unlike the other failure paths, this one reports the exception's own message.
                completeCallback?.invoke(ObjectAjax(payList,e.message!!, -4))
                connection.disconnect();
                return "";
            }

            // Reading the response stream waits for the server's reply; for HTTP error statuses
            // this call throws and leads to the -4 report below.
            inputStream = connection.inputStream
        } catch (e: Exception) {
            completeCallback?.invoke(ObjectAjax(payList,"Pay Error,Please Check your network!", -4))
            connection.disconnect();
            return "";
        }
        try {
            reader  = InputStreamReader(inputStream);
            bufferReader = BufferedReader(reader);
            // Lines are joined with no separator, which is harmless for JSON because line breaks
            // there are only whitespace.
            do{
                line = bufferReader.readLine()
                if(line != null){
                    buffer.append(line);
                }
            }while(line != null);
        } catch (e: Exception) {
            completeCallback?.invoke(ObjectAjax(payList,"Pay Error,Please Check your network!", -4))
            reader?.close()
            bufferReader?.close()
            inputStream.close()
            connection?.disconnect();
            return "";
        }
        reader?.close()
        bufferReader?.close()
        inputStream.close()
        connection?.disconnect();
        content = buffer.toString();

        try {
            // The anonymous TypeToken keeps the generic argument, so Gson builds a PayList inside
            // ObjectAjax; an empty body parses to null and the property access then throws into
            // the catch below.
            val reply = Gson().fromJson<ObjectAjax<PayList>>(content, object : TypeToken<ObjectAjax<PayList>>() {}.type)
            // The server's own status and message are passed through unchanged.
            completeCallback?.invoke(ObjectAjax(reply.`object`,reply.message, reply.status))
        } catch (e: Exception) {
            // 处理 JSON 解析和验证错误
            completeCallback?.invoke(ObjectAjax(payList,"Pay Error,Please Check your network!", -4))
        }


        return ""
    }
}
