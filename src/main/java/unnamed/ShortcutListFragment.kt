/*
 * Shows the shortcut texts of the activity's ShortcutsViewModel in a plain list and reports which
 * one the user picks. Row taps and the Add button only call selectShortcut, with the row position
 * or -1 for a new one. The rows are rebuilt from shortcutList each time it changes.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.welsanor.messaging.R

/**
 * The saved reply shortcuts: tapping one opens it for editing, "Add" opens an empty one.
 */
class ShortcutListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message_shortcut_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so this fragment and the activity's other fragments share one
        // instance and its LiveData.
        val viewModel = ViewModelProvider(requireActivity()).get(ShortcutsViewModel::class.java)
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, ArrayList())
        val listView = view.findViewById<ListView>(R.id.shortcut_list)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> viewModel.selectShortcut(position) }
        view.findViewById<Button>(R.id.add_shortcut).setOnClickListener { viewModel.selectShortcut(-1) }
        // Observing with viewLifecycleOwner ends updates when this view is destroyed. Calling
        // clear before addAll keeps the row positions equal to the indexes in shortcutList.
        viewModel.shortcutList.observe(viewLifecycleOwner, Observer { shortcuts ->
            adapter.clear()
            adapter.addAll(shortcuts)
        })
    }
}
