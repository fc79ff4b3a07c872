package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calvator.dawnvpn.R
import com.calvator.dawnvpn.database.NetworkConfig

/**
 * Lists the port mappings. The delete button asks for confirmation and then hands the row's
 * position to onDelete, which removes the entry from the shared list.
 */
class PortMappingAdapter(
    private val items: MutableList<NetworkConfig>,
    private val context: Context,
    private val onDelete: (position: Int) -> Unit
) : RecyclerView.Adapter<PortMappingAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textMapping: TextView = view.findViewById(R.id.textPortMapping)
        val buttonDelete: Button = view.findViewById(R.id.buttonDeleteMapping)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_port_mapping, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.textMapping.text =
            context.getString(R.string.rest_port_mapping_row, item.localPort, item.serverIp, item.serverPort)
        holder.buttonDelete.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.rest_delete_mapping_confirm, items[pos].localPort))
                .setPositiveButton(R.string.rest_delete) { _, _ ->
                    // The row may have moved while the dialog was open.
                    val current = holder.bindingAdapterPosition
                    if (current != RecyclerView.NO_POSITION) onDelete(current)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    override fun getItemCount(): Int = items.size

    /** Shows newItems; the caller may pass the very list this adapter already holds. */
    fun updateItems(newItems: List<NetworkConfig>) {
        if (newItems !== items) {
            val copy = newItems.toList()
            items.clear()
            items.addAll(copy)
        }
        notifyDataSetChanged()
    }
}
