/*
 * Shows a list of image paths as thumbnails in a RecyclerView, with the literal entry "add" drawn
 * as a fixed icon instead of a loaded image. Each position also has a selected flag that picks the
 * row's background. selectedStates is built once in init to match files, and onBindViewHolder
 * reads both by the same position. Taps on a row go through onItemClicked to clickListener, so
 * that listener must be set before the first tap.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.imagechooser.R

class ImageGridAdapter(private val context: Context,
    val itemLayoutId: Int,
    private val imageLoader: ImageLoader,
    private val files: ArrayList<String>)
  : RecyclerView.Adapter<ImageGridAdapter.ThumbnailHolder>() {

  private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
  /**
   * One flag per entry of files, filled only in init and never resized, so files must keep its
   * size while the adapter is in use or onBindViewHolder indexes past the end.
   */
  private val selectedStates = ArrayList<Boolean>()
  /**
   * Must be assigned before any row is tapped, because onItemClicked reads it and an unset
   * lateinit property throws.
   */
  lateinit var clickListener: ItemClickListener

  /** Told of a tap on a thumbnail, with the thumbnail's position. */
  interface ItemClickListener {
    fun onItemClick(view: View, position: Int)
  }

  init {
    for (i in files.indices) {
      // set the first one to select by default
      selectedStates.add(i == 0)
    }
  }

  private fun onItemClicked(adapter: ImageGridAdapter, i: Int, view: View) {
    adapter.clickListener.onItemClick(view, i)
  }

  /**
   * Resets the flags only; nothing here redraws rows, so rows already on screen keep their
   * background until they are bound again.
   */
  fun clearSelection() {
    for (i in files.indices) {
      selectedStates[i] = false
    }
  }

  override fun onBindViewHolder(holder: ThumbnailHolder, i: Int) {
    val item = files[i]

    // Any entry other than "add" is treated as a file path.
    when (item) {
      "add" -> {
        holder.thumbnail.scaleType = ImageView.ScaleType.CENTER
        holder.thumbnail.setImageDrawable(context.resources.getDrawable(R.drawable.add_photo_alternate))
      }
      else -> {
        holder.thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP

        // look up the edited copy (ImageFileManager), if not found, uses the path
        val query = ImageFileManager.getInstance().findFile(item)?.path ?: item
        imageLoader.loadImage(query, holder.thumbnail, 150)
      }
    }

    holder.parentLayout.setOnClickListener { view -> onItemClicked(this, i, view) }

    // The background comes only from the flag, so a rebound row always shows its current state.
    if (selectedStates[i]) {
      holder.selectorLayout.setBackgroundResource(R.drawable.image_background_pressed)
    } else {
      holder.selectorLayout.setBackgroundResource(R.drawable.image_selector)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, i: Int): ThumbnailHolder {
    val view = inflater.inflate(itemLayoutId, parent, false)
    return ThumbnailHolder(view)
  }

  /**
   * Changes one flag and redraws only that row, e.g. setSelected(2, true) rebinds position 2 with
   * the pressed background.
   */
  fun setSelected(i: Int, isSelected: Boolean) {
    selectedStates[i] = isSelected
    notifyItemChanged(i)
  }

  override fun getItemCount(): Int {
    return files.size
  }

  inner class ThumbnailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val thumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
    val parentLayout: RelativeLayout = itemView.findViewById(R.id.parent_layout)
    val selectorLayout: FrameLayout = itemView.findViewById(R.id.flSelector)
  }
}
