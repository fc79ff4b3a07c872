/*
 * Shows the logged-in user's server list, probes each server's IPv4 address in the background and
 * lets the user pick one to hand back to the rest of the app. onCreate loads servers from the
 * login JSON in shared preferences, resets their counters, starts a TCPPingRunnable on the serial
 * executor and binds a ServerAdapter. Each probe result is posted to the UI thread into
 * updatePing, which updates the matching ProxyServerInfo and the answers array and then redraws
 * the list. Tapping a row broadcasts the chosen server as JSON under the SERVER_CHANGE action and
 * closes the screen, and onDestroy sets the ping task's cancel flag.
 */
package com.calvator.dawnvpn

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.calvator.dawnvpn.net.TCPPingRunnable
import proxy.DebugLog
import java.net.InetAddress

class ServerSelect : AppCompatActivity() {

    lateinit var listView: ListView
    lateinit var servers: Array<ProxyServerInfo>
    private lateinit var adapter: ServerAdapter
    private var pingTask: TCPPingRunnable? = null
    private var ipv6Preferred = false
    private var ipv6Supported = false
    // Answered probes per row: pings holds a smoothed latency, not a count.
    private var answers = IntArray(0)

    /**
     * Finds the row for dest by comparing resolved InetAddress values, not strings. A negative
     * pingTime counts as a failure. Otherwise pings moves halfway toward a quarter of the sample:
     * starting at 0, samples of 80 and 80 give 10 and then 15, and a steady 80 settles at 20.
     */
    fun updatePing(dest: String, pingTime: Long) {
        var item: ProxyServerInfo
        var itemAddress: InetAddress
        var destAddress: InetAddress
        for (i in 0 until adapter.count) {
            item = adapter.getItem(i)
            itemAddress = InetAddress.getByName(item.serverIPV4)
            destAddress = InetAddress.getByName(dest)
            if (itemAddress == destAddress) {
                if (pingTime < 0) {
                    item.pingFals++
                } else {
                    // answers has one slot per adapter row and is sized in onCreate before probing
                    // starts, so the index i is always in range.
                    answers[i]++
                    item.pings = (item.pings + pingTime / 4) / 2
                }
                // Redraws every row so the ping and loss text refreshes. The break stops at the
                // first match, so a later row with the same address never receives results.
                adapter.notifyDataSetChanged()
                break
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_list)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)

        // Both the IPv6 switch and the stored login JSON are read from this one preferences file.
        val pref = getSharedPreferences(null as String?,Context.MODE_PRIVATE)
        ipv6Preferred = pref?.getBoolean("IPV6Server",false) ?: false
        // The click handler uses IPv6 only when both ipv6Preferred and ipv6Supported are true.
        ipv6Supported = MainActivity.isIpv6Supported()

        listView = findViewById<ListView>(R.id.servers)
        if(pref!=null){
            val json = pref.getString("LoginUserInfo", "")
            var info = LoginUserInfo.parseUserInfo(json)
            if (info!=null) {
                servers = info.servers
                if(servers != null) {
                    val data: Array<String?> = arrayOfNulls(info.servers.size)
                    for (i in info.servers.indices) {
                        var ip: String?
                        if (ipv6Preferred && ipv6Supported) ip = info.servers[i].serverIPV6 else ip = info.servers[i].serverIPV4
                        if (info.servers[i].serverIPV4 == "0.0.0.0" || info.servers[i].serverIPV4 == "255.255.255.255") {
                            data[i] = info.servers[i].serverName + getString(R.string.members_only)
                        } else {
                            data[i] = info.servers[i].serverName + "[" + ip + "]"
                        }
                    }
                    // answers must be sized before the ping task starts, because updatePing
                    // indexes it by row.
                    answers = IntArray(info.servers.size)
                    val destServers = Array<String>(info.servers.size,{""})
                    // Counters start at zero on each visit. Probes always target the IPv4 address,
                    // even in IPv6 mode.
                    servers.forEachIndexed{idx,s->
                        s.pings = 0
                        s.pingFals = 0
                        destServers[idx] = s.serverIPV4
                    }

                    // Both callbacks are posted to the UI thread because they touch views and the
                    // adapter. Posted runnables run only after onCreate returns, so adapter is
                    // already assigned when updatePing first runs. The finish toast is skipped
                    // once the activity is finishing or destroyed.
                    pingTask = TCPPingRunnable(this, destServers, true, { dest, pingTime, port ->
                        runOnUiThread { updatePing(dest, pingTime) } },
                        fun() {runOnUiThread { if(!isFinishing && !isDestroyed){
                            Toast.makeText(
                                this@ServerSelect,
                                "Server Check Finished",
                                Toast.LENGTH_SHORT
                            ).show()}}})
                    // SERIAL_EXECUTOR runs its tasks one at a time, so this probe run waits behind
                    // any task already queued there.
                    AsyncTask.SERIAL_EXECUTOR.execute(pingTask)
                    DebugLog.getInstance().logDebug("Core:" + "Size:" + servers.size)

                    adapter = ServerAdapter(this, servers)
                    listView.adapter = adapter
                }
            } else {
                // Without parsable login info, servers stays uninitialised, no probe runs and the
                // user is sent to log in. NO_HISTORY keeps that login screen off the back stack
                // once the user leaves it.
                Toast.makeText(this, getString(R.string.not_login), Toast.LENGTH_SHORT).show()
                val intent = Intent(this, LogonMemberShip::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                startActivity(intent)
            }
        }
    }

    override fun onDestroy() {
        // pingTask is null when no servers were loaded, so the cancel flag is set only after a
        // probe run was started.
        if (pingTask != null) pingTask!!.setPingCancelled(true)
        super.onDestroy()
    }

    /**
     * This is an inner class so getView can read the activity's servers, answers and IPv6 flags.
     * dataSource is the same servers array.
     */
    inner class ServerAdapter (private val context: Context, private val dataSource: Array<ProxyServerInfo>) : BaseAdapter() {

        private val inflater: LayoutInflater
                = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return dataSource.size
        }

        override fun getItem(position: Int): ProxyServerInfo {
            return dataSource[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new row is inflated on every call and convertView is never reused, so each click
            // listener captures its own position.
            val rowView = inflater.inflate(R.layout.list_item_server, parent, false)

            rowView.isClickable = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                rowView.focusable = View.FOCUSABLE
            rowView.isEnabled = true
            rowView.setOnClickListener {
                var srvInfo = servers[position]
                if (ipv6Preferred && ipv6Supported){
                    Toast.makeText(this@ServerSelect,getString(R.string.connect_to) + servers[position].serverIPV6 + getString(R.string.proxy_enabled), Toast.LENGTH_SHORT).show()
                } else {
                    // In IPv4 mode, loopback, all-zero and broadcast addresses are refused with a
                    // toast and nothing is sent. In IPv6 mode no address is checked.
                    if(servers[position].serverIPV4=="127.0.0.1"||srvInfo.serverIPV4=="0.0.0.0"||srvInfo.serverIPV4=="255.255.255.255"){
                        Toast.makeText(this@ServerSelect,getString(R.string.unaccess), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }else{
                        Toast.makeText(this@ServerSelect,getString(R.string.connect_to) + srvInfo.serverIPV4 + getString(R.string.proxy_enabled), Toast.LENGTH_SHORT).show()
                    }
                }

                // Receivers registered with LocalBroadcastManager for SERVER_CHANGE get the server
                // as JSON in the ServerInfo extra, and finish then returns to the previous screen.
                val intent = Intent()
                intent.action = "SERVER_CHANGE"
                intent.putExtra("ServerInfo",srvInfo.toJson())
                LocalBroadcastManager.getInstance(this@ServerSelect).sendBroadcast(intent)
                finish()
            }
            // getIdentifier returns 0 when no drawable matches the country string, and that
            // selects default_flag below.
            val resId: Int = resources.getIdentifier(dataSource[position].country, "drawable", packageName)

            val titleTextView = rowView.findViewById(R.id.text_server_name) as TextView
            val icon = rowView.findViewById(R.id.image_server_country) as ImageView

            if(resId > 0) {
                icon.setImageDrawable(resources.getDrawable(resId))
            } else {
                icon.setImageResource(R.drawable.default_flag)
            }

            titleTextView.text = dataSource[position].serverName
            val pingText = rowView.findViewById(R.id.text_ping) as TextView
            // Packet loss is failures over (answers + failures), in percent. Before any result both
            // are zero, and the float division gives NaN.
            var packetLoss = servers[position].pingFals.toFloat()/(answers[position]+servers[position].pingFals)*100
            val ping = servers[position].pings
            // For example, 1 failure and 3 answers give 25.00. Before any result arrives, the loss
            // text reads NaN.
            pingText.text ="Ping Time:"+ ping+"ms,Packet Loss:"+ String.format("%.2f",packetLoss) + "%"

            return rowView
        }
    }
}
