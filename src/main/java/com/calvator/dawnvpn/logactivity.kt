/*
 * Shows the log screen by setting up a toolbar with an up arrow and giving DebugLog this activity
 * as its context. On an IO coroutine it then tries TCP connects to local ports 9999 and then 8888,
 * each with a one-second timeout, and appends one result line per port to the text view on the
 * main thread.
 */
package com.calvator.dawnvpn

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import proxy.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

class logactivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar

    private var extras: MutableMap<Any?, Any?> = mutableMapOf()

    private val logFileName = "run.log"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.log)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitle("VPN Log")
        //工具栏
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            try{
                // Any exception from setting the custom arrow is ignored, and the up button stays
                // enabled either way.
                setHomeAsUpIndicator(R.drawable.arrow)
            }catch (e: Exception){}

        }
        DebugLog.getInstance().setContext(this)

        val txt_echo = findViewById<TextView>(R.id.txt_echo)
            // Probe the local ports off the main thread and report the results in the log view
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress("127.0.0.1", 9999), 1000)
                        if (socket.isConnected){
                            withContext(Dispatchers.Main) {
                                // The line is appended to the view's current text, and withContext
                                // suspends until the update is done, so the 9999 line always comes
                                // before the 8888 line.
                                txt_echo.text = txt_echo.text.toString()+"连接成功127.0.0.1 9999\r\n"
                            }
                        }else{
                            withContext(Dispatchers.Main) {
                                txt_echo.text = txt_echo.text.toString()+"连接失败127.0.0.1 8888\r\n"
                            }
                        }
                    }
                    // This probe runs only if the 9999 probe did not throw.
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress("127.0.0.1", 8888), 1000)
                        if (socket.isConnected){
                            withContext(Dispatchers.Main) {
                                txt_echo.text = txt_echo.text.toString()+ "连接成功127.0.0.1 8888\r\n"
                            }
                        }else{
                            withContext(Dispatchers.Main) {
                                txt_echo.text = txt_echo.text.toString()+ "连接失败127.0.0.1 8888\r\n"
                            }
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        // The exception message replaces the whole text instead of being appended.
                        // For example, if 9999 accepts and 8888 refuses, only the refusal message
                        // remains.
                        txt_echo.text = e.message
                    }
                }
            }

    }
}
