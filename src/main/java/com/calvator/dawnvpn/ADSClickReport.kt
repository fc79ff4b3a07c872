/*
 * Sends one ad client report per call as a URL-encoded form POST over HTTPS, and hands every
 * outcome to the preSendComplete callback instead of the caller. sendClientReport launches a
 * coroutine on Dispatchers.IO. asyncDownload runs postReport in a nested async block and awaits
 * it. postReport builds the body, writes it, reads the reply and parses it as JSON. A failure at
 * any stage reaches the callback with status -4. The default callback counts completions in
 * sentCount under a lock on the instance, so maxCount should be set before reports start
 * finishing.
 */
package com.calvator.dawnvpn

import com.google.gson.Gson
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

class ADSClickReport{
    var maxCount:Int=0;
    private var sentCount:Int=0;
    private var finished:Boolean=false;
    // Counts finished reports and marks the batch done once maxCount is reached.
    var preSendComplete:((ObjectAjax<Any?>)->Unit)?=fun (ret:ObjectAjax<Any?>):Unit{
        // Inside this anonymous function, this is the enclosing ADSClickReport, so the lock guards
        // sentCount and finished. With maxCount=2, the second completion sets finished and any
        // third call returns at once. With maxCount 0, sentCount is already above it after the
        // first increment, so finished never becomes true.
        synchronized(this){
            if (finished==true){
                return;
            }
            sentCount++;
            if (maxCount==sentCount){
                finished=true;
            }
        }
    }
    fun sendClientReport(userID:String,appSign:String,clientVersion:String,applicationId:String,clientName:String,adsId:String,errorCode:Int,errorMsg:String){
        var vpnConfigService:VPNConfigService= VPNConfigService();
        vpnConfigService.loadConfigVersion("");
        // Returns as soon as the coroutine is launched and drops exceptions raised inside it, so
        // results are seen only through preSendComplete.
        GlobalScope.launch(Dispatchers.IO){
            try {
                asyncDownload(userID,appSign,clientVersion,applicationId,clientName,adsId,errorCode,errorMsg,"https://www.reports.example/API/ADSClientReport.aspx?clientType=Android");
            }catch (ex:Exception){
            }
        }
    }
    suspend fun asyncDownload(userID:String,appSign:String,clientVersion:String,applicationId:String,clientName:String,adsId:String,errorCode:Int,errorMsg:String,url:String):Any{
        // The awaited value is postReport's empty string, or Unit if postReport threw.
        return GlobalScope.async(Dispatchers.IO) {
            try{
                postReport(userID,appSign,clientVersion,applicationId,clientName,adsId,errorCode,errorMsg, url);
            }catch (ex:Exception){

            }
        }.await();
    }
    fun  postReport(userID:String,appSign:String,clientVersion:String,applicationId:String,clientName:String,adsId:String,errorCode:Int,errorMsg:String, url:String):String{
        var  sb:StringBuffer= StringBuffer();
        if (url.uppercase().startsWith("HTTPS://")==false){
            preSendComplete?.invoke(ObjectAjax(false,"不支持非http协议",-4))
            return ""
        }
        var inputStream:InputStream?=null;
        var inputStreamReader:InputStreamReader?=null;
        var bufferedReader:BufferedReader?=null;
        var connection:HttpURLConnection?=null;
        try {
            // Each text field is URL-encoded; ErrorCode is an Int and is added without encoding.
            val text:String=("UserID="+URLEncoder.encode(userID)
                    +"&AppSign="+URLEncoder.encode(appSign)
                    +"&ClientVersion="+URLEncoder.encode(clientVersion)
                    +"&ADSID="+URLEncoder.encode(adsId)
                    +"&ClientName="+URLEncoder.encode(clientName)
                    +"&ApplicationID="+URLEncoder.encode(applicationId)
                    +"&ErrorCode="+errorCode.toString()
                    +"&ErrorMsg="+URLEncoder.encode(errorMsg));
            var dataBytes:ByteArray=text.toByteArray(Charsets.UTF_8);
            connection=URL(url).openConnection() as HttpURLConnection;
            connection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36");
            connection.requestMethod="POST";
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-lenght", dataBytes.size.toString());
            connection.connectTimeout=2000;
            connection.doOutput=true;
            // A failed write returns from here, and the finally block below still closes the
            // streams and disconnects.
            try{
                var outputStream = DataOutputStream(connection.getOutputStream());
                outputStream.write(dataBytes);
                outputStream.flush();
            }catch (ex:Exception){
                preSendComplete?.invoke(ObjectAjax(false,ex.message?:"",-4));
                return "";
            }
            inputStream=connection.inputStream;
            inputStreamReader=InputStreamReader(inputStream);
            bufferedReader=BufferedReader(inputStreamReader);
            var line:String?
            do {
                line=bufferedReader.readLine();
                if (line!=null){
                    sb.append(line);
                }
            } while (line!=null);
        }catch (ex:Exception){
            preSendComplete?.invoke(ObjectAjax(false,(ex.message?:"")+url,-4));
            return "";
        }finally {
            inputStreamReader?.close();
            bufferedReader?.close();
            inputStream?.close();
            connection?.disconnect();
        }
        try {
            var sbString:String=sb.toString();
            // The reply is parsed into a raw ObjectAjax and copied into a new one for the
            // callback. A body that is not valid JSON is reported with status -4, with the URL and
            // the raw body appended to the message.
            var ret:ObjectAjax<Boolean> = Gson().fromJson(sbString, ObjectAjax::class.java) as ObjectAjax<Boolean>;
            preSendComplete?.invoke(ObjectAjax(ret.`object`,ret.message,ret.status));
            return "";
        }catch (ex:Exception){
            var sbString:String=sb.toString();
            preSendComplete?.invoke(ObjectAjax(false,ex.message!!+url+sbString,-4));
            return "";
        }
    }
}
