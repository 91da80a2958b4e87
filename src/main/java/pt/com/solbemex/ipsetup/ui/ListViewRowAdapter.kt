/*
 * Binds each ViewAdaptable item to one list row built from the row layout. getView reuses the
 * recycled view the list passes in, inflates a new one only when there is none, then fills the
 * icon, title and subtitle from the item at that position.
 */
package pt.com.solbemex.ipsetup.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import pt.com.solbemex.ipsetup.R

class ListViewRowAdapter(context: Context, viewAdapters: List<ViewAdaptable>) : ArrayAdapter<ViewAdaptable>(context, R.layout.row, viewAdapters) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var row: View? = convertView
        val inflater = LayoutInflater.from(context)

        if (row == null) {
            // Passing parent with attachToRoot false gives the row the parent's layout params but
            // leaves adding it to the list itself.
            row = inflater.inflate(R.layout.row, parent, false)
        }

        if (row != null) {
            // Child views are looked up on every call; nothing is cached on the row.
            val icon = row.findViewById<ImageView>(R.id.icon)
            val title = row.findViewById<TextView>(R.id.title)
            val subtitle = row.findViewById<TextView>(R.id.subtitle)

            val vaEntry = getItem(position) as ViewAdaptable
            icon.setImageResource(vaEntry.iconId)
            title.text = vaEntry.title
            subtitle.text = vaEntry.subTitle
        }
        // Row is non-null here, since it is either the recycled view or the freshly inflated one.
        return row!!

    }

}
