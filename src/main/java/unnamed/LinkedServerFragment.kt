package unnamed

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.welsanor.messaging.R
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.v2.create.conversation.CreateConversationViewModel

/**
 * The "linked server" page of the create conversation screen: a user of another (cross-site)
 * server is picked by choosing the server and typing the user name; the user goes to the view
 * model as a contact with the IM id user@host of that server.
 */
class LinkedServerFragment(viewModel: CreateConversationViewModel? = null) : Fragment(R.layout.fragment_linked_server) {

    // Recreated by the framework with no arguments, the fragment takes the view model of its activity.
    private val viewModel: CreateConversationViewModel by lazy { viewModel ?: ViewModelProvider(requireActivity())[CreateConversationViewModel::class.java] }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val servers = DomainManager.Companion.getDomainKeys(requireContext())
        val serverSpinner = view.findViewById<Spinner>(R.id.spLinkedServer)
        serverSpinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, servers)
        val userInput = view.findViewById<EditText>(R.id.etLinkedUser)
        view.findViewById<Button>(R.id.btLinkedAdd).setOnClickListener {
            val user = userInput.text.toString().trim()
            val server = serverSpinner.selectedItem as String?
            if (user.isNotEmpty() && server != null) {
                val host = DomainManager.getHostForServer(requireContext(), server)
                viewModel.onImUserSelected(ImUser("", "", "$user@$host"))
                userInput.text.clear()
            }
        }
    }
}
