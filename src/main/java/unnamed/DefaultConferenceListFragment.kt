package unnamed

import welsanor.com.root.R

/**
 * The conference list of this app, in the app's primary colour.
 */
class DefaultConferenceListFragment : ConferenceListFragment() {
    override fun getThemeColorRes(): Int = R.color.colorPrimary
}
