package unnamed

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.runBlocking

/**
 * The sync adapter of the app's account: when Android runs a contacts sync for it, the phonebook
 * is fetched from the server and stored as the app's contacts.
 */
class SyncAdapter(context: Context, autoInitialize: Boolean) :
    AbstractThreadedSyncAdapter(context, autoInitialize) {

    /** Runs on the sync framework's own thread, so the fetch may block it. */
    override fun onPerformSync(
        account: Account?,
        extras: Bundle?,
        authority: String?,
        provider: ContentProviderClient?,
        syncResult: SyncResult
    ) {
        val application = context.applicationContext as? FrsipApplication ?: return
        Logger2.debug("onPerformSync(account = ${account?.name}, authority = $authority)")
        val result = runBlocking {
            ContactsRepository.createInstance(application, application).fetchContactsInBackground()
        }
        if (result.status == Result.Status.SUCCESS) {
            syncResult.stats.numEntries = result.data?.size?.toLong() ?: 0L
        } else {
            Logger2.warn("Contacts sync failed: ${result.error?.message}")
            syncResult.stats.numIoExceptions++
        }
    }
}
