package unnamed

import com.welsanor.frsiplibrary.profile.LoginCredentials

/** Where the profile screen reads its saved profiles from and removes them. */
interface ProfileHandler {
    fun loadProfiles(): List<LoginCredentials>

    /** Returns how many profiles were removed. */
    fun removeProfiles(profiles: List<LoginCredentials>): Int
}

/** A ProfileHandler backed by a store that lists and deletes profiles (the profile database). */
interface ProfileStore : ProfileHandler {
    fun getAllProfiles(): MutableList<LoginCredentials>

    fun deleteProfiles(profiles: List<LoginCredentials>): Int

    override fun loadProfiles(): List<LoginCredentials> = getAllProfiles()

    override fun removeProfiles(profiles: List<LoginCredentials>): Int = deleteProfiles(profiles)
}

/** A ProfileHandler that keeps its profiles in memory only. */
class FakeProfileHandler : ProfileHandler {
    private val profiles = ArrayList<LoginCredentials>()

    override fun loadProfiles(): List<LoginCredentials> = ArrayList(profiles)

    override fun removeProfiles(profiles: List<LoginCredentials>): Int {
        var removed = 0
        for (profile in profiles) {
            if (this.profiles.remove(profile)) removed++
        }
        return removed
    }
}
