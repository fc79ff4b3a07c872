/*
 * Shows a screen whose text view holds the UTF-8 text of the bundled servicepolice.txt asset,
 * under a toolbar with a fixed title. The toolbar acts as the action bar with a cancel icon on its
 * up button, and the close button finishes the activity. The steps match the private policy
 * screen, apart from the stored toolbar field and its title.
 */
package com.calvator.dawnvpn

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

public class ShowServicePolice : AppCompatActivity() {

    /**
     * Set in onCreate before any use, so reading it before onCreate runs throws.
     */
    public lateinit var toolbar: Toolbar
    /**
     * Not read or written anywhere in this class.
     */
    public var cacheMap: MutableMap<Any, Any> = mutableMapOf()

    public override fun onCreate(savedInstanceState: Bundle?) {
        var textView: TextView?
        var inputStream: InputStream?
        var inputStreamReader: InputStreamReader?
        var bufferedReader: BufferedReader?
        var string: String?
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.show_service_police)
        // The title is set on the toolbar itself, which the next lines then install as the action
        // bar.
        this.toolbar = this.findViewById(R.id.toolbar)
        this.toolbar.setTitle("服务协议")
        // Looking up the same id again returns the toolbar already stored in the field.
        this.setSupportActionBar(this.findViewById(R.id.toolbar))
        var actionBar: ActionBar? = this.getSupportActionBar()
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.icon_action_bar_cancel)
        }
        textView = this.findViewById(R.id.servic_police_text_view)
        // AssetManager.open throws IOException if the asset is absent, and onCreate does not catch
        // it.
        inputStream = this.getApplication().getAssets().open("servicepolice.txt")
        inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
        bufferedReader = BufferedReader(inputStreamReader, 8_192)
        // use closes the reader and the streams it wraps, even when reading fails.
        string = bufferedReader.use { it.readText() }
        // The two ideographic spaces indent only the first paragraph.
        textView!!.setText("\u3000\u3000" + string)
    this.findViewById<Button>(R.id.service_police_close_button).setOnClickListener { this.finish() }
    }
}
