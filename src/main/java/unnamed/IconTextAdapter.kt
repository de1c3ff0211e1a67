/*
 * Supplies spinner rows that pair an icon resource with a name, read from two parallel lists by
 * the same position, and inflates a row layout only when no recycled view is passed in.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import welsanor.com.root.R

class IconTextAdapter(private val context: Context, private var images: ArrayList<Int>, private var names: ArrayList<String>) : BaseAdapter() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItem(i: Int): String {
        return names[i]
    }

    override fun getCount(): Int {
        // The count comes from images, so names must hold at least as many entries for getItem and
        // getView to stay in range.
        return images.size
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView
        // A recycled convertView already has the row layout, so only its icon and text are reset.
        if (null == v) {
            v = inflater.inflate(R.layout.custom_spinner_item, null)
        }
        val icon = v!!.findViewById<View>(R.id.icon) as ImageView
        val names = v.findViewById<View>(R.id.tv_name) as TextView

        icon.setImageResource(images[i])
        names.text = this.names[i]

        return v
    }
}
