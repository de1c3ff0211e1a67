/*
 * Each call builds a new source rather than reusing one. The remote source points Retrofit at the
 * address of the current profile. The local source wraps the contact database and the corporate
 * database of the user address.
 */
package unnamed

import com.welsanor.contacts.refactor.data.source.ContactSource
import com.welsanor.contacts.refactor.data.source.local.ContactsCorporateDatabase
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase
import com.welsanor.contacts.refactor.data.source.local.ContactsLocalDataSource
import com.welsanor.contacts.refactor.data.source.remote.ContactsRemoteDataSource
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.profile.Profile
import kotlinx.coroutines.Dispatchers

/**
 * The remote and local contact sources, built the same way ContactsRepository.createInstance
 * builds them: the server of the current profile, and the databases of its user address.
 */
object ContactsDataSources {

    @JvmStatic
    fun getRemoteSource(application: FrsipApplication): ContactSource {
        // The address is read on every call, so a source built after a profile switch points at
        // the new server.
        val retrofit = RetrofitClient.RetrofitFactory.createRetrofit(application, NetworkManager.getProfileAddress(application))
        return ContactsRemoteDataSource(application, retrofit)
    }

    @JvmStatic
    fun getLocalSource(application: FrsipApplication): ContactSource {
        // Both databases are opened for the same user address, and the local source is given
        // Dispatchers.IO for its work.
        return ContactsLocalDataSource(
            application,
            ContactsDatabase.getDatabase(application, Profile.getUserAddress(application)),
            ContactsCorporateDatabase.getDatabase(application, Profile.getUserAddress(application)),
            Dispatchers.IO
        )
    }
}
