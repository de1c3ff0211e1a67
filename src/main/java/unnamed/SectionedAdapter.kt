/*
 * Merges the wrapped adapter's rows and the header rows into one list. setSections stores the
 * headers sorted and gives each its merged position; the item count, view type, holder creation
 * and binding then translate a merged position into a wrapped position through
 * sectionedPositionToPosition. Wrapped view types are shifted up by one, so type 0 marks headers
 * alone. Any change the wrapped adapter reports refreshes the whole merged list.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps a list adapter and puts section headers (a title row from sectionLayout) before given
 * positions of it. Positions passed to the wrapped adapter's listeners stay its own positions.
 */
class SectionedAdapter(
    context: Context,
    private val sectionLayout: Int,
    private val titleViewId: Int,
    adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The cast lets wrapped holders pass through create and bind; since view types are split, bind
     * receives only holders the wrapped adapter created.
     */
    @Suppress("UNCHECKED_CAST")
    private val baseAdapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    /**
     * A header with title placed before the wrapped adapter's row firstPosition.
     */
    class Section(val firstPosition: Int, val title: CharSequence) {
        internal var sectionedPosition = 0
    }

    private class SectionViewHolder(view: View, titleViewId: Int) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(titleViewId)
    }

    private val inflater = LayoutInflater.from(context)
    private val sections = ArrayList<Section>()

    init {
        // Each change is forwarded as a full refresh, because the wrapped positions would
        // otherwise need shifting by the headers before them.
        baseAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                notifyDataSetChanged()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                notifyDataSetChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                notifyDataSetChanged()
            }

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                notifyDataSetChanged()
            }
        })
    }

    /**
     * Replaces the headers; sections are ordered by position, each shifted by the headers before it.
     */
    fun setSections(vararg newSections: Section) {
        sections.clear()
        sections.addAll(newSections.sortedBy { it.firstPosition })
        // Each header moves the later ones down by one: firstPositions 0 and 3 give merged
        // positions 0 and 4, with wrapped rows 0 to 2 at 1 to 3.
        sections.forEachIndexed { offset, section -> section.sectionedPosition = section.firstPosition + offset }
        notifyDataSetChanged()
    }

    fun isSectionHeaderPosition(position: Int): Boolean = sections.any { it.sectionedPosition == position }

    /** The wrapped adapter's position of a row, or NO_POSITION for a header. */
    fun sectionedPositionToPosition(sectionedPosition: Int): Int {
        if (isSectionHeaderPosition(sectionedPosition)) return RecyclerView.NO_POSITION
        // Subtracts the headers above the row: merged position 5, with headers at 0 and 4, gives
        // wrapped row 3.
        return sectionedPosition - sections.count { it.sectionedPosition < sectionedPosition }
    }

    /**
     * Each header adds one row.
     */
    override fun getItemCount(): Int = baseAdapter.itemCount + sections.size

    override fun getItemViewType(position: Int): Int =
        if (isSectionHeaderPosition(position)) SECTION_TYPE
        else baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == SECTION_TYPE) SectionViewHolder(inflater.inflate(sectionLayout, parent, false), titleViewId)
        else baseAdapter.onCreateViewHolder(parent, viewType - 1)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SectionViewHolder) {
            holder.title.text = sections.first { it.sectionedPosition == position }.title
        } else {
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position))
        }
    }

    companion object {
        private const val SECTION_TYPE = 0
    }
}
