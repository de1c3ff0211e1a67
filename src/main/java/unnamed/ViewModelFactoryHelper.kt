/*
 * Builds a view-model factory for the messaging screens from an application and an optional bundle
 * of extras. The returned factory keeps both values and uses them each time the lifecycle library
 * asks it for a model. It looks up the message repository on every request and then picks a
 * constructor by the exact class requested. Any class not listed makes it throw
 * IllegalArgumentException.
 */
package unnamed

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.welsanor.messaging.v2.archive.list.ArchiveListViewModel
import com.welsanor.messaging.v2.attachment.AttachmentViewModel
import com.welsanor.messaging.v2.conversation.list.ConversationListViewModel
import com.welsanor.messaging.v2.create.conversation.CreateConversationViewModel
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.edit.group.name.EditGroupNameDialogViewModel
import com.welsanor.messaging.v2.group.info.GroupInfoViewModel
import com.welsanor.messaging.v2.message.list.BroadcastMessageListViewModel
import com.welsanor.messaging.v2.message.list.MessageListViewModel
import com.welsanor.messaging.v2.one.to.one.info.OneToOneInfoViewModel
import com.welsanor.messaging.v2.search.SearchViewModel

/**
 * Builds the messaging screens' view models over the current profile's message repository; the
 * screens that take arguments get the extras of the intent that opened them.
 */
object ViewModelFactoryHelper {

    /**
     * These annotations let Java callers write ViewModelFactoryHelper.create(app) or create(app,
     * extras) as a static call, with no INSTANCE and no explicit null.
     */
    @JvmStatic
    @JvmOverloads
    fun create(application: Application, extras: Bundle? = null): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            // The extras are captured when the factory is built, so every argument-taking model
            // from one factory gets the same bundle, which is null when create was called without
            // it.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The repository lookup runs once per model request, not when the factory is
                // built.
                val repository = MessageRepository.getInstance(application)
                // Matching uses class equality, so a subclass of a listed model falls through to
                // else. SearchViewModel is the only listed model that takes the repository alone.
                val model: ViewModel = when (modelClass) {
                    ConversationListViewModel::class.java -> ConversationListViewModel(repository, application)
                    ArchiveListViewModel::class.java -> ArchiveListViewModel(repository, application)
                    AttachmentViewModel::class.java -> AttachmentViewModel(repository, application)
                    SearchViewModel::class.java -> SearchViewModel(repository)
                    CreateConversationViewModel::class.java -> CreateConversationViewModel(repository, application, extras)
                    OneToOneInfoViewModel::class.java -> OneToOneInfoViewModel(repository, application, extras)
                    GroupInfoViewModel::class.java -> GroupInfoViewModel(repository, application, extras)
                    EditGroupNameDialogViewModel::class.java -> EditGroupNameDialogViewModel(repository, application, extras)
                    MessageListViewModel::class.java -> MessageListViewModel(repository, application, extras)
                    BroadcastMessageListViewModel::class.java -> BroadcastMessageListViewModel(repository, application, extras)
                    else -> throw IllegalArgumentException("Unknown ViewModel class: " + modelClass.name)
                }
                // The cast cannot fail, because each branch builds exactly the class it matched.
                @Suppress("UNCHECKED_CAST")
                return model as T
            }
        }
}
