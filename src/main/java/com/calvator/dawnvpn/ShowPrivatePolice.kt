/*
 * Shows a screen whose text view holds the UTF-8 text of the bundled privatepolice.txt asset. The
 * toolbar acts as the action bar with a cancel icon on its up button, and the close button
 * finishes the activity. All the work happens in onCreate.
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

public class ShowPrivatePolice : AppCompatActivity() {

    /**
     * Not read or written anywhere in this class.
     */
    private var resultMap: MutableMap<Any, Any> = mutableMapOf()

    public override fun onCreate(savedInstanceState: Bundle?) {
        var textView: TextView?
        var inputStream: InputStream?
        var inputStreamReader: InputStreamReader?
        var bufferedReader: BufferedReader?
        var string: String?
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call, or the lookups below find no views.
        this.setContentView(R.layout.show_private_police)
        val toolbar: Toolbar = this.findViewById(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        var actionBar: ActionBar? = this.getSupportActionBar()
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.icon_action_bar_cancel)
        }
        textView = this.findViewById(R.id.servic_police_text_view)
        // AssetManager.open throws IOException if the asset is absent, and onCreate does not catch
        // it.
        inputStream = this.getApplication().getAssets().open("privatepolice.txt")
        inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
        bufferedReader = BufferedReader(inputStreamReader, 8_192)
        // use closes the reader and the streams it wraps, even when readText throws.
        string = bufferedReader.use { it.readText() }
        // Two ideographic spaces go before the text, so only the first paragraph is indented.
        textView!!.setText("\u3000\u3000" + string)
    // Closing here finishes the activity, which returns the user to the previous screen.
    this.findViewById<Button>(R.id.service_police_close_button).setOnClickListener { this.finish() }
    }
}
