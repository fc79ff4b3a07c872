/*
 * Shows the installed apps in a list with checkboxes and stores which packages the user has
 * unchecked. onCreate reads a bundled list of package names from a raw resource. It then loads the
 * saved unchecked list through ByPassApp on a background coroutine, filters the installed packages
 * and sets each entry's checked state. Finally it attaches AppAdapter to the ListView on the main
 * thread. AppAdapter and the select-all switch both change uncheckedPackages and the entries'
 * isSelected, and they write the whole list back through ByPassApp.saveArrayToFile after changing
 * it.
 */
package com.calvator.dawnvpn

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import okhttp3.OkHttpClient

import com.calvator.dawnvpn.database.ByPassApp

import model.AppEntry

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class applist : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var listView: ListView
    /**
     * Stays null until the first background load finishes and creates it on the main thread.
     */
    private var adapter: AppAdapter? = null
    private var prefs: SharedPreferences? = null
    /**
     * The list handed to the adapter, which the adapter's getView also reads directly, so both
     * always refer to the same entries.
     */
    val rows = ArrayList<AppEntry>()
    /**
     * Filled from the background coroutine.
     */
    val apps: CopyOnWriteArrayList<AppEntry> = CopyOnWriteArrayList<AppEntry>()
    /**
     * The packages the user has unchecked. An app shows as checked only when its package is absent
     * from both this list and bypassApps.
     */
    var uncheckedPackages  = mutableListOf<String>()
    /**
     * Set in onCreate before the coroutine is launched, so the non-null assertion in the loop that
     * sets isSelected finds it set.
     */
    var bypassApps: List<String>? = null

    private val httpClient: OkHttpClient = OkHttpClient()


    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_applist)
        // 设置自定义Toolbar
        setSupportActionBar(findViewById(R.id.toolbar))

        // 启用显示向上按钮
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // 使用自定义图标
            setHomeAsUpIndicator(R.drawable.round_arrow_back_ios_new_white_48)
        }

        toolbar = findViewById(R.id.toolbar)
        toolbar.title = "App Select"

        prefs = getSharedPreferences(null as String?, Context.MODE_PRIVATE)

        // The switch is set off before its listener is attached, so this initial assignment does
        // not run onSelectAllChanged.
        var selectAllSwitch  = findViewById<Switch>(R.id.select_all_enable)
        if (selectAllSwitch != null) {
            // 设置默认状态为关闭（false）
            selectAllSwitch.isChecked = false

            // 设置点击事件监听器
            selectAllSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                onSelectAllChanged(buttonView, isChecked)
            }
        }

        var bypassAppString = resources.openRawResource(R.raw.bypassapp).bufferedReader().use { it.readText() }
        // Normalising CRLF to LF lets each entry compare exactly against package names; for
        // example "a.b\r\nc.d" gives ["a.b", "c.d"]. A trailing newline leaves an empty last
        // entry, which matches no package.
        bypassApps = bypassAppString.replace("\r\n","\n").split("\n")

        listView = findViewById<ListView>(R.id.servers)


        /* launch a coroutine to get data */
        GlobalScope.launch(Dispatchers.Default){
            // Replaces the empty initial list with the saved unchecked packages before any entry's
            // checked state is computed.
            uncheckedPackages = ByPassApp.readArrayFromFile(this@applist).toMutableList()

            val installedPackages = (packageManager.getInstalledPackages(0))
            installedPackages.indices.forEach { i->
                val app = AppEntry()
                // Entries with an empty versionName or package name are skipped, and so is this
                // app's own package.
                if (!installedPackages[i].versionName.isNullOrEmpty() && installedPackages[i].packageName != packageName &&
                        !installedPackages[i].packageName.isNullOrEmpty()){
                    app.packageName = installedPackages[i].packageName
                    // When applicationInfo is null, calling toString on the null result gives the
                    // text "null" as the label.
                    app.label = installedPackages[i].applicationInfo?.loadLabel(packageManager).toString()
                    // Packages whose names start with any of these system or vendor prefixes are
                    // left out. The prefix "android" alone also covers the longer android.* names
                    // in the list.
                    if (app.packageName.startsWith("com.lenovo.") || app.packageName.startsWith("com.android.providers") ||
                        app.packageName.startsWith("com.android.documentsui") || app.packageName.startsWith("com.android.externalstorage") ||
                        app.packageName.startsWith("com.android.companiondevice") || app.packageName.startsWith("com.android.mms") ||
                        app.packageName.startsWith("com.android.backupconfirm") || app.packageName.startsWith("com.android.sharedstoragebackup") ||
                        app.packageName.startsWith("com.android.local") || app.packageName.startsWith("com.android.carrierconfig") ||
                        app.packageName.startsWith("com.android.networkstack") || app.packageName.startsWith("com.android.pacprocessor") ||
                        app.packageName.startsWith("com.android.certinstaller") || app.packageName.equals("android") ||
                        app.packageName.startsWith("com.android.mtp") || app.packageName.startsWith("com.android.nfc") ||
                        app.packageName.startsWith("com.android.stk") || app.packageName.startsWith("com.android.statementservice") ||
                        app.packageName.startsWith("com.android.incallui") || app.packageName.startsWith("com.android.inputdevices") ||
                        app.packageName.startsWith("android") || app.packageName.startsWith("com.android.keychain") ||
                        app.packageName.startsWith("com.android.ext.") || app.packageName.startsWith("com.android.packageinstaller") ||
                        app.packageName.startsWith("com.android.proxyhandler") || app.packageName.startsWith("com.android.setting") ||
                        app.packageName.startsWith("com.android.phone") || app.packageName.startsWith("com.android.simappdialog") ||
                        app.packageName.startsWith("com.android.ons") || app.packageName.startsWith("com.android.se")||
                        app.packageName.startsWith("android.ext.shared")|| app.packageName.startsWith("com.android.server.") ||
                        app.packageName.startsWith("com.android.cell") || app.packageName.startsWith("android.ext.services") ||
                        app.packageName.startsWith("com.android.calllogbackup") || app.packageName.startsWith("com.android.managedprovisioning") ||
                        app.packageName.startsWith("com.android.wallpaper") || app.packageName.startsWith("com.android.vpndialogs") ||
                        app.packageName.startsWith("com.android.shell") || app.packageName.startsWith("com.android.emergency") ||
                        app.packageName.startsWith("com.android.location.fused") || app.packageName.startsWith("com.android.systemui")  ||
                        app.packageName.startsWith("com.android.bluetooth") || app.packageName.startsWith("com.android.permissioncontroller") ||
                        app.packageName.startsWith("com.zte.") || app.packageName.startsWith("com.flyme.") ||
                        app.packageName.startsWith("com.hihonor") || app.packageName.startsWith("com.oppo.")||
                        app.packageName.startsWith("com.vivo") || app.packageName.startsWith("com.xiaomi") ||
                        app.packageName.startsWith("com.huawei")){
                        return@forEach
                    }
                    // Apps whose label is just their package name are left out of the list.
                    if (app.label.equals(app.packageName)) return@forEach
                    app.icon = installedPackages[i].applicationInfo?.loadIcon(packageManager)
                    synchronized(apps){
                        apps.add(app)
                    }
                }
            }
            // For every listed app, bypassApps forces the box unchecked whatever was saved. Otherwise a
            // saved package starts unchecked and the rest start checked.
            for(app in apps){
                if(bypassApps!!.contains(app.packageName)){
                    app.isSelected = false
                }else{
                    if(uncheckedPackages.contains(app.packageName)){
                        app.isSelected = false
                    }else{
                        app.isSelected = true
                    }
                }
                // An entry is appended only if rows does not already contain it.
                if (!rows.contains(app)) rows.add(app)
            }

            // The adapter and ListView are touched on the main thread. The first load creates and
            // attaches the adapter, and any later load only notifies it.
            withContext(Dispatchers.Main){
                if (adapter != null) {
                    adapter?.notifyDataSetChanged()
                } else {
                    adapter = AppAdapter(this@applist, rows)
                    listView.adapter = adapter
                }
            }
        }

    }


    /**
     * Because this is an inner class, it reads the activity's rows and uncheckedPackages. It is
     * built with rows, so dataSource and rows are the same list.
     */
    inner class AppAdapter(val context: Context, val dataSource: ArrayList<AppEntry>) : BaseAdapter() {
        val inflater: LayoutInflater
        /**
         * Returns the label text rather than the AppEntry.
         */
        override fun getItem(position: Int): String? {
            return dataSource[position].label
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return dataSource.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A fresh row is inflated on every call, so the checkbox starts in the layout's
            // default state and only the selected case needs setting below.
            val rowView: View = inflater.inflate(R.layout.item, parent, false)
            val appLabel = rowView.findViewById<TextView>(R.id.servername)
            val appIcon = rowView.findViewById<ImageView>(R.id.folder)
            val appSelectedBtn = rowView.findViewById<CheckBox>(R.id.app_selected_btn)
            // A click listener fires only on user taps, so setting isChecked below does not record
            // or save anything.
            appSelectedBtn.setOnClickListener {
                onCheckboxClick(appSelectedBtn, position, it)
            }
            if (rows[position].isSelected){
                appSelectedBtn.isChecked = true
            }
            appIcon.setImageDrawable(rows[position].icon)
            appLabel.text = rows[position].label
            // Entries flagged as highlighted get a red label.
            if (rows[position].isHighlighted) appLabel.setTextColor(Color.RED)
            return rowView
        }

        /**
         * When the click arrives, the checkbox already shows its new state. Unchecking adds the
         * package to uncheckedPackages and saves. Checking removes the package and saves only if
         * it was present, so re-checking an app that was never unchecked writes nothing.
         */
        private fun onCheckboxClick(checkBox: CheckBox, position: Int, view: View) {
            if (!checkBox.isChecked){
                rows[position].isSelected = false
                uncheckedPackages.add(rows[position].packageName)
                ByPassApp.saveArrayToFile(this@applist, uncheckedPackages.toList())
            }else{
                rows[position].isSelected = true
                if(uncheckedPackages.contains(rows[position].packageName)){
                    uncheckedPackages.remove(rows[position].packageName)
                    ByPassApp.saveArrayToFile(this@applist, uncheckedPackages.toList())
                }
            }
        }

        init {
            // Taken from the context's system service at construction, then reused for every row.
            inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
    }

    /**
     * Only turning the switch on has an effect: every app is marked unchecked and added once to
     * uncheckedPackages. Turning it off leaves the choices as they are.
     */
    private fun onSelectAllChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked){
            for (app in apps){
                app.isSelected = false
                // The contains check keeps each package in the list once, even if some were
                // already unchecked.
                if(!uncheckedPackages.contains(app.packageName)) uncheckedPackages.add(app.packageName)
            }
            // The rows are refreshed from the changed isSelected values before the list is
            // written.
            adapter?.notifyDataSetChanged()
            // The whole list is saved, including packages that were already in it.
            ByPassApp.saveArrayToFile(this@applist, uncheckedPackages.toList())
        }
    }
}
