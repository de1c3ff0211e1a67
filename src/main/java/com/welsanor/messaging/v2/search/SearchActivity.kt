/*
 * Lets the user search conversations and messages, and opens the chosen result in
 * MessageListActivity, passing along any message being forwarded or files being shared. Typing
 * sends each new query to SearchViewModel. Its LiveData streams feed conversation and message
 * results back into two lists. Those lists are joined, conversations first, into
 * visibleConversations. That joined list both fills the adapter and resolves clicks.
 * SectionedAdapter wraps the adapter to add "chat" and "messages" headers unless the search is
 * limited to one conversation.
 */
package com.welsanor.messaging.v2.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.message.list.MessageListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.BaseRecyclerAdapter
import unnamed.ConversationAdapter
import unnamed.SectionedAdapter
import unnamed.ViewModelFactoryHelper

/**
 * Screen for searching conversations and messages.
 */
class SearchActivity : AppCompatActivity() {
    private val viewModel: SearchViewModel by viewModels {
        ViewModelFactoryHelper.create(application)
    }
    /**
     * Holds an empty string when the extra is missing, and every check treats that as "not
     * forwarding". The same key is passed on when a result is opened.
     */
    private val forwardMsgId by lazy { intent.getStringExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID").orEmpty() }
    private var sharedFiles: ArrayList<String>? = null
    private lateinit var emptyView: TextView
    private lateinit var clearFrame: FrameLayout
    private lateinit var searchEditText: EditText
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: BaseRecyclerAdapter
    private lateinit var sectionedAdapter: SectionedAdapter
    /**
     * Set from whether the launching intent carries a conversation id. It must be set before
     * initViews, which chooses the adapter type from it.
     */
    private var isConversationScoped = false
    private var query = ""
    /**
     * Kept apart from conversationResults so either stream can update while the other's latest
     * value is kept.
     */
    private var messageResults: List<ConversationDetails> = listOf()
    private var conversationResults: List<ConversationDetails> = listOf()
    /**
     * Conversation results followed by message results; click positions index into this list.
     */
    private var visibleConversations: List<ConversationDetails> = listOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_messages_v2)
        setupToolbar(findViewById(R.id.toolbar))
        // populateNames is called here before any observer is registered.
        viewModel.populateNames()
        isConversationScoped = intent.hasExtra(conversationIdExtraKey)

        // initViews must run after isConversationScoped is set, and loadSharedFiles must run
        // before observeViewModel, because shouldObserveMessages reads sharedFiles.
        initViews()
        loadSharedFiles()
        observeViewModel()
    }

    private fun loadSharedFiles() {
        sharedFiles = intent.getStringArrayListExtra("filesToBeShared")
    }

    private fun initViews() {
        clearFrame = findViewById(R.id.flClear)
        searchEditText = findViewById(R.id.edtSearch)
        emptyView = findViewById(R.id.tvNoSearchResults)
        clearFrame.setOnClickListener(this::onClearClicked)
        searchEditText.requestFocus()
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val newText = editable.toString()
                // The spinner is turned on for every edit and turned off only by showResults or
                // showEmptyState, once a result stream delivers.
                setLoadingIndicator(true)
                viewModel.setQuery(newText)
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // An empty field hides the clear button and both the list and the empty-state
                // text, so no stale results stay visible.
                clearFrame.visibility = if (charSequence.isNotEmpty()) View.VISIBLE else View.GONE
                if (charSequence.isEmpty()) {
                    emptyView.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                }
            }
        })

        swipeRefreshLayout = findViewById(R.id.srlSearch)
        val color = ContextCompat.getColor(this, backgroundColor)
        swipeRefreshLayout.setColorSchemeColors(color, color, color)
        // Disabled so the user cannot pull to refresh; the layout only serves as the loading
        // spinner.
        swipeRefreshLayout.isEnabled = false

        adapter = if (isConversationScoped) ConversationAdapter(this) else BaseRecyclerAdapter(this)
        adapter.setOnItemClickListener(onItemClickListener)

        recyclerView = findViewById(R.id.rv_search_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun onClearClicked(view: View) {
        searchEditText.setText("")
    }

    private fun onQueryChanged(newQuery: String) {
        query = newQuery
    }

    private fun onConversationsLoaded(conversations: List<ConversationDetails>) {
        conversationResults = conversations
        // Conversations come before messages so that conversationResults.size marks where message
        // rows begin. For example, 2 conversations and 3 messages give 5 entries, with messages
        // starting at index 2.
        visibleConversations = conversationResults + messageResults
        updateResults()
    }

    private fun onMessagesLoaded(messages: List<ConversationDetails>) {
        messageResults = messages
        visibleConversations = conversationResults + messageResults
        updateResults()
    }

    private fun setLoadingIndicator(isActive: Boolean) {
        // Launched on the main dispatcher because it touches a view.
        lifecycleScope.launch(Dispatchers.Main) {
            swipeRefreshLayout.isRefreshing = isActive
        }
    }

    /**
     * Sets up the toolbar as the action bar of this activity
     */
    private fun setupToolbar(toolbar: Toolbar) {
        toolbar.title = ""
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener(this::onNavigateUpClicked)
    }

    /**
     * Called when the toolbar's navigation button was clicked. It will finish the
     * activity.
     */
    private fun onNavigateUpClicked(view: View) {
        finish()
    }


    /**
     * Creates listeners that observe the view model state
     */
    @VisibleForTesting
    fun observeViewModel() {
        viewModel.query.observe(this, this::onQueryChanged)
        viewModel.mediator.observe(this, this::onConversationsLoaded)
        // When forwarding a message or sharing files, message results are never observed.
        // messageResults then stays empty and only conversations are shown.
        if (shouldObserveMessages()) {
            viewModel.results.observe(this, this::onMessagesLoaded)
        }
        // A missing extra sends SearchViewModel.NO_ID, which updateResults treats as an unscoped
        // search.
        viewModel.updateConversationId(intent.getLongExtra(conversationIdExtraKey, SearchViewModel.NO_ID))
    }

    @VisibleForTesting
    fun shouldObserveMessages(): Boolean {
        // True only when nothing is being forwarded and no shared files were passed in.
        return forwardMsgId.isEmpty() && (sharedFiles.isNullOrEmpty())
    }


    @VisibleForTesting
    fun updateResults() {
        // Results are shown when there are matches or the query is blank; otherwise the empty
        // state names the query.
        if (visibleConversations.isNotEmpty() || query == "") {
            // When searching within a single conversation, don't show other chats
            if (viewModel.conversationId != SearchViewModel.NO_ID) {
                // Clearing conversationResults also makes the adapter's conversation count 0, so
                // message rows start at position 0.
                conversationResults = listOf()
                visibleConversations = messageResults
            }
            adapter.setResults(visibleConversations, conversationResults.size, query)
            val sections = mutableListOf<SectionedAdapter.Section>()
            if (conversationResults.isNotEmpty() && !isConversationScoped) {
                sections.add(SectionedAdapter.Section(0, getString(R.string.button_chat)))
            }
            if (messageResults.isNotEmpty() && !isConversationScoped) {
                sections.add(SectionedAdapter.Section(conversationResults.size, getString(R.string.messages)))
            }
            // A new SectionedAdapter is built and attached on every update, wrapping the same base
            // adapter. Its headers are placed at index 0 and at the first message index.
            val heather = SectionedAdapter(
                this,
                R.layout.search_result_section_row_v2,
                R.id.tvSectionTitle,
                adapter
            )
            heather.setSections(*sections.toTypedArray())
            sectionedAdapter = heather
            recyclerView.adapter = sectionedAdapter

            showResults()
        } else {
            showEmptyState()
        }
    }

    @VisibleForTesting
    fun showEmptyState() {
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
        // The no-results string is formatted with the current query.
        emptyView.text = getString(R.string.no_results_found, query)
        setLoadingIndicator(false)
    }

    @VisibleForTesting
    fun showResults() {
        recyclerView.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        setLoadingIndicator(false)
    }

    private val onItemClickListener = { _: View, position: Int ->
        val details = visibleConversations[position]
        val intent = Intent(this, MessageListActivity::class.java)
        intent.putExtra("conversation_detail", details)
        intent.putExtra("launched_from_search", true)
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", forwardMsgId)
        intent.putExtra("filesToBeShared", sharedFiles)
        startActivity(intent)
        if (forwardMsgId.isNotEmpty()) {
            finish()
        }
    }

    override fun onStop() {
        super.onStop()
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard while the activity is not visible, but only if an input method
        // is active and a focused view has a window token.
        if (inputMethodManager.isActive) {
            currentFocus?.windowToken?.let {
                inputMethodManager.hideSoftInputFromWindow(it, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    companion object {
        /**
         * Intent extra key that both scopes the search and supplies the id passed to
         * updateConversationId.
         */
        val conversationIdExtraKey = "CONVERSATION_ID"
    }

    /**
     * Colour resource used for all three spinner colours in initViews.
     */
    private val backgroundColor = R.color.login_bg
}
