package com.welsanor.contacts.refactor.chooser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.list.ContactListFragment
import com.welsanor.contacts.refactor.list.ContactListViewModel
import dagger.android.support.DaggerAppCompatActivity
import unnamed.ContactChooserListener
import javax.inject.Inject

/**
 * Shows the contact list in chooser mode and hands the picked contact back to the caller as the
 * activity result (RESULT_OK with the EXTRA_* values). Backing out leaves the result cancelled.
 */
class ContactChooserActivity : DaggerAppCompatActivity(), ContactChooserListener {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.frameLayout })
        setTitle(R.string.select_a_contact)
        // A recreated activity gets its list fragment back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.frameLayout, ContactListFragment())
                .commit()
        }
    }

    /**
     * The list's view model lives in the fragment's store. Taking it here, once the fragment is
     * attached and injected, puts it in chooser mode before the list is shown, also after a
     * recreation.
     */
    @Suppress("DEPRECATION")
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is ContactListFragment) {
            ViewModelProvider(fragment, viewModelFactory)[ContactListViewModel::class.java]
                .setContactChooserListener(this)
        }
    }

    override fun onContactChosen(imUser: String, displayName: String, tall: String, email: String) {
        val result = Intent()
            .putExtra(EXTRA_IM_USER, imUser)
            .putExtra(EXTRA_DISPLAY_NAME, displayName)
            .putExtra(EXTRA_NUMBER, tall)
            .putExtra(EXTRA_EMAIL, email)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    companion object {
        const val EXTRA_IM_USER = "com.welsanor.contacts.refactor.chooser.ContactChooserActivity.IM_USER"
        const val EXTRA_DISPLAY_NAME = "com.welsanor.contacts.refactor.chooser.ContactChooserActivity.DISPLAY_NAME"
        const val EXTRA_NUMBER = "com.welsanor.contacts.refactor.chooser.ContactChooserActivity.NUMBER"
        const val EXTRA_EMAIL = "com.welsanor.contacts.refactor.chooser.ContactChooserActivity.EMAIL"
    }
}
