/*
 * Runs a screen for creating or editing a phonebook contact, driven by a view model from the
 * injected factory. Intent extras written by the companion's createIntent pass a mode plus a
 * contact id or number to the view model through applyMode. The view model's LiveData and one-shot
 * events then fill the form fields, expand and collapse the phone, email and extra sections, show
 * per-field errors, scroll the form and close the screen. The save menu item and the back button
 * each rebuild a PhonebookContact from every field. Save passes it to saveContact and back passes
 * it to checkContactChanged.
 */
package com.welsanor.contacts.refactor.edit

import android.animation.LayoutTransition
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.welsanor.contacts.R
import dagger.android.support.DaggerAppCompatActivity
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.welsanor.contacts.databinding.ActivityContactEditorBinding
import unnamed.PhonebookContact
import unnamed.EventObserver

/**
 * Intent extra keys shared by createIntent and onCreate; createIntent writes MODE as 1 when a
 * contact id is passed and 0 otherwise.
 */
private const val EXTRA_MODE = "com.welsanor.contacts.refactor.edit.ContactEditorActivity.MODE"
private const val EXTRA_CONTACT_ID = "com.welsanor.contacts.refactor.edit.ContactEditorActivity.CONTACT_ID"
private const val EXTRA_CONTACT_NUMBER = "com.welsanor.contacts.refactor.edit.ContactEditorActivity.CONTACT_NUMBER"

/**
 * Holds no contact data of its own: the field values live in the views and the view model, and the
 * activity only moves them between the two.
 */
class ContactEditorActivity : DaggerAppCompatActivity() {

    /**
     * Set first in onCreate; every observer and listener below reaches the views through it.
     */
    private lateinit var binding: ActivityContactEditorBinding

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    private lateinit var viewModel: ContactEditorViewModel
    /**
     * Holds the pending phone-section animation so that a newer visibility value can cancel it
     * before starting its own.
     */
    private var phoneSectionJob: Job? = null

    /**
     * Wiring order matters: binding and the view model must exist before applyMode and the
     * observers that use them. LiveData delivers values only once the activity is started, which
     * comes after onCreate returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityContactEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Going through ViewModelProvider keeps the same view model across configuration changes,
        // so applyMode runs again on each recreation with the same extras.
        viewModel = ViewModelProvider(this, viewModelFactory).get(ContactEditorViewModel::class.java)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        binding.swipeRefreshLayout.isEnabled = false

        // A missing MODE extra reads as 0, and missing id or number extras read as null. For
        // example, an intent built from a contact that has only the number 555 gives mode 0, a
        // null id and errorMsg 555.
        viewModel.applyMode(
                contactMode = intent.getIntExtra(EXTRA_MODE, 0),
                contactId = intent.getStringExtra(EXTRA_CONTACT_ID),
                errorMsg = intent.getStringExtra(EXTRA_CONTACT_NUMBER)
        )

        viewModel.titleResId.observe(this) {
            supportActionBar?.setTitle(getString(it))
        }

        // Fills every field from the loaded contact. Because observers fire after onCreate, the
        // text watchers attached at the end of onCreate also run for each setText here.
        viewModel.contactLiveData.observe(this) {
            binding.nameTitleEditText.setText(it.nameTitle)
            binding.firstNameEditText.setText(it.firstName)
            binding.lastNameEditText.setText(it.lastName)
            binding.otherNameEditText.setText(it.otherName)
            binding.firstNamePronunciationEditText.setText(it.firstNamePronunciation)
            binding.lastNamePronunciationEditText.setText(it.lastNamePronunciation)

            binding.phoneNumberEditText.setText(it.phoneNumber)
            binding.mobileNumberEditText.setText(it.mobileNumber)
            binding.otherNumberEditText.setText(it.otherNumber)
            binding.faxEditText.setText(it.fax)
            binding.emailEditText.setText(it.email)

            binding.companyEditText.setText(it.company)
            binding.jobTitleEditText.setText(it.jobTitle)
            binding.departmentEditText.setText(it.department)

            binding.locationEditText.setText(it.location)
            // The stored smsNumber is split across two fields through the view model's helpers.
            // Save and back join them again with formatNumber.
            binding.countryCodeEditText.setText(viewModel.extractBracketedNumber(it.smsNumber))
            binding.smsNumberEditText.setText(viewModel.stripSmsPrefix(it.smsNumber))
        }

        binding.phoneToggle.setOnClickListener {
            viewModel.togglePhoneVisible()
        }

        // Each section hides its rows without animation, then restores the transition after a short delay
        viewModel.phoneVisible.observe(this) {
            // Cancelling first keeps a quick second toggle from letting the earlier run's delayed
            // steps show rows after the newer state is already applied.
            phoneSectionJob?.cancel()
            phoneSectionJob = lifecycleScope.launch {
                binding.phoneExpandIcon.setImageResource(when (it) {
                    true -> R.drawable.baseline_expand_less_black
                    else -> R.drawable.baseline_expand_more_black
                })

                when (it) {
                    true -> {
                        // With the transition removed, the hide steps below take effect at once
                        // instead of animating.
                        binding.phoneSectionLayout.layoutTransition = null
                        // Invisible rather than gone keeps each row's space while expanding, so
                        // the section's height does not jump before the rows return.
                        binding.phoneRowPrimary.isInvisible = true
                        binding.phoneRowSecondary.isInvisible = true
                        binding.phoneRowExpandableFirst.isInvisible = true
                        binding.phoneRowExpandableSecond.isInvisible = true

                        // The suspension lets the hidden state lay out first. A fresh
                        // LayoutTransition then animates the rows as they are shown again.
                        delay(150L)
                        binding.phoneSectionLayout.layoutTransition = LayoutTransition()

                        binding.phoneRowExpandableFirst.isVisible = true
                        binding.phoneRowExpandableSecond.isVisible = true
                        binding.phoneRowPrimary.isVisible = true
                        binding.phoneRowSecondary.isVisible = true
                    }
                    else -> {
                        binding.phoneSectionLayout.layoutTransition = null
                        binding.phoneRowPrimary.isInvisible = true
                        binding.phoneRowSecondary.isInvisible = true
                        // Collapsing removes the two extra rows with no animation, because the
                        // transition is still null. Only the primary and secondary rows fade back
                        // in after the delay.
                        binding.phoneRowExpandableFirst.isGone = true
                        binding.phoneRowExpandableSecond.isGone = true

                        delay(150L)
                        binding.phoneSectionLayout.layoutTransition = LayoutTransition()

                        binding.phoneRowPrimary.isVisible = true
                        binding.phoneRowSecondary.isVisible = true
                    }
                }
            }
        }

        binding.emailToggle.setOnClickListener {
            viewModel.toggleEmailVisible()
        }

        viewModel.emailVisible.observe(this) {
            // Same expand and collapse steps as the phone section, over the primary email row and
            // four extra ones. This launch is not kept in a Job, so an earlier run is not
            // cancelled.
            lifecycleScope.launch {
                binding.emailExpandIcon.setImageResource(when (it) {
                    true -> R.drawable.baseline_expand_less_black
                    else -> R.drawable.baseline_expand_more_black
                })

                when (it) {
                    true -> {
                        binding.emailSectionLayout.layoutTransition = null
                        binding.emailRowPrimary.isInvisible = true
                        binding.emailRowExpandableFirst.isInvisible = true
                        binding.emailRowExpandableSecond.isInvisible = true
                        binding.emailRowExpandableThird.isInvisible = true
                        binding.emailRowExpandableFourth.isInvisible = true

                        delay(150L)
                        binding.emailSectionLayout.layoutTransition = LayoutTransition()

                        binding.emailRowPrimary.isVisible = true
                        binding.emailRowExpandableFirst.isVisible = true
                        binding.emailRowExpandableSecond.isVisible = true
                        binding.emailRowExpandableThird.isVisible = true
                        binding.emailRowExpandableFourth.isVisible = true
                    }
                    else -> {
                        // On collapse only the primary email row keeps its space and comes back.
                        // The four other rows are removed with the transition off.
                        binding.emailSectionLayout.layoutTransition = null
                        binding.emailRowPrimary.isInvisible = true
                        binding.emailRowExpandableFirst.isGone = true

                        binding.emailRowExpandableSecond.isGone = true
                        binding.emailRowExpandableThird.isGone = true
                        binding.emailRowExpandableFourth.isGone = true

                        delay(150L)
                        binding.emailSectionLayout.layoutTransition = LayoutTransition()

                        binding.emailRowPrimary.isVisible = true
                    }
                }
            }
        }

        // Each event is handled once through EventObserver. Its string is written into the phone
        // number field, which also fires that field's validator.
        viewModel.errorEvent.observe(this, EventObserver<String> {
            binding.phoneNumberEditText.setText(it)
        })

        binding.extraToggle.setOnClickListener {
            viewModel.toggleExtraVisible()
        }

        viewModel.extraVisible.observe(this) {
            // Same pattern again for the extra section: primary row plus two expandable rows, with
            // the launch not tracked in a Job.
            lifecycleScope.launch {
                binding.extraExpandIcon.setImageResource(when (it) {
                    true -> R.drawable.baseline_expand_less_black
                    else -> R.drawable.baseline_expand_more_black
                })

                when (it) {
                    true -> {
                        binding.extraSectionLayout.layoutTransition = null
                        binding.extraRowPrimary.isInvisible = true
                        binding.extraRowExpandableFirst.isInvisible = true
                        binding.extraRowExpandableSecond.isInvisible = true

                        delay(150L)
                        binding.extraSectionLayout.layoutTransition = LayoutTransition()

                        binding.extraRowPrimary.isVisible = true
                        binding.extraRowExpandableFirst.isVisible = true
                        binding.extraRowExpandableSecond.isVisible = true
                    }
                    else -> {
                        binding.extraSectionLayout.layoutTransition = null
                        binding.extraRowPrimary.isInvisible = true
                        binding.extraRowExpandableFirst.isGone = true
                        binding.extraRowExpandableSecond.isGone = true

                        delay(150L)
                        binding.extraSectionLayout.layoutTransition = LayoutTransition()

                        binding.extraRowPrimary.isVisible = true
                    }
                }
            }
        }

        viewModel.messageLiveData.observe(this) {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }

        // Each error observer writes the message and then turns the error display on only for
        // non-null, non-empty text. A null or empty value clears the error shown under that field.
        viewModel.nameError.observe(this) {
            binding.nameInputLayout.error = it

            binding.nameInputLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        // numberError and phoneError both write the phone number layout, so whichever emits last
        // is the one shown.
        viewModel.numberError.observe(this) {
            binding.phoneNumberInputLayout.error = it

            binding.phoneNumberInputLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.phoneError.observe(this) {
            binding.phoneNumberInputLayout.error = it

            binding.phoneNumberInputLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.mobileError.observe(this) {
            binding.mobileNumberInputLayout.error = it

            binding.mobileNumberInputLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.otherError.observe(this) {
            binding.otherNumberInputLayout.error = it

            binding.otherNumberInputLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.contactsError.observe(this) {
            binding.contactsInputLayout.error = it

            binding.contactsInputLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.smsError.observe(this) {
            binding.smsNumberInputLayout.error = it

            binding.smsNumberInputLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.faxError.observe(this) {
            binding.faxInputLayout.error = it

            binding.faxInputLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.emailError.observe(this) {
            binding.emailInputLayout.error = it

            binding.emailInputLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        // Posting the scroll defers it to the view's message queue, after pending layout passes,
        // so the target offsets are measured. This one goes to the top of the form.
        viewModel.requiredEvent.observe(this, EventObserver<Boolean> {
            binding.scrollView.post {
                binding.scrollView.scrollTo(0, 0)
            }
        })

        // Scrolls so the form starts at the bottom edge of the last name pronunciation field.
        viewModel.validationEvent.observe(this, EventObserver<Boolean> {
            binding.scrollView.post {
                binding.scrollView.scrollTo(0, binding.lastNamePronunciationEditText.bottom)
            }
        })

        // Scrolls to the bottom edge of the email anchor view, bringing the fields below it to the
        // top.
        viewModel.emailEvent.observe(this, EventObserver<Boolean> {
            binding.scrollView.post {
                binding.scrollView.scrollTo(0, binding.emailScrollAnchor.bottom)
            }
        })

        // One of two places that close the screen, since onBackPressed never calls super.
        viewModel.saveSuccessEvent.observe(this, EventObserver<Boolean> {
            finish()
        })

        // Asks whether to keep changes to the contact carried by the event. Yes passes that same
        // contact to saveContact, and the screen then closes only if saveSuccessEvent fires.
        // Discard finishes at once without saving.
        viewModel.confirmEvent.observe(this, EventObserver<PhonebookContact> {
            val builder = AlertDialog.Builder(this, android.R.style.ThemeOverlay_Material_Dialog_Alert)
            builder.apply {
                setMessage(R.string.do_you_want_to_save_changes)
                setPositiveButton(R.string.yes) { _, _ ->
                    viewModel.saveContact(it)
                }
                setNegativeButton(R.string.discard) { _, _ ->
                    finish()
                }
            }
            builder.create().show()
        })

        viewModel.loadingState.observe(this) {
            binding.swipeRefreshLayout.isRefreshing = it
        }

        // The view model supplies one watcher for each of these fields, so typing runs its
        // validation and updates the error LiveData above. The title, pronunciation, company, job,
        // department and location fields get no watcher.
        binding.firstNameEditText.addTextChangedListener(viewModel.getFirstNameValidator())
        binding.lastNameEditText.addTextChangedListener(viewModel.getLastNameValidator())
        binding.otherNameEditText.addTextChangedListener(viewModel.getOtherNameValidator())
        binding.phoneNumberEditText.addTextChangedListener(viewModel.getPhoneNumberValidator())
        binding.mobileNumberEditText.addTextChangedListener(viewModel.getMobileNumberValidator())
        binding.otherNumberEditText.addTextChangedListener(viewModel.getOtherNumberValidator())
        binding.countryCodeEditText.addTextChangedListener(viewModel.getCountryCodeValidator())
        binding.smsNumberEditText.addTextChangedListener(viewModel.getSmsValidator())
        binding.faxEditText.addTextChangedListener(viewModel.getFaxValidator())
        binding.emailEditText.addTextChangedListener(viewModel.getEmailValidator())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_contact_editor, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The up arrow goes through the same change check as the back button. Done reads every field
     * and hands the result to saveContact. In both cases the method returns whatever the
     * superclass returns.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menuDone -> {
                binding.apply {
                    // The save itself, and whether the screen then closes, are left to the view
                    // model and its saveSuccessEvent.
                    viewModel.saveContact(PhonebookContact(
                            nameTitle = nameTitleEditText.text.toString(),
                            firstName = firstNameEditText.text.toString(),
                            lastName = lastNameEditText.text.toString(),
                            otherName = otherNameEditText.text.toString(),
                            firstNamePronunciation = firstNamePronunciationEditText.text.toString(),
                            lastNamePronunciation = lastNamePronunciationEditText.text.toString(),
                            phoneNumber = phoneNumberEditText.text.toString(),
                            mobileNumber = mobileNumberEditText.text.toString(),
                            otherNumber = otherNumberEditText.text.toString(),
                            smsNumber = viewModel.formatNumber(countryCodeEditText.text.toString(), smsNumberEditText.text.toString()),
                            fax = faxEditText.text.toString(),
                            email = emailEditText.text.toString(),
                            company = companyEditText.text.toString(),
                            jobTitle = jobTitleEditText.text.toString(),
                            department = departmentEditText.text.toString(),
                            location = locationEditText.text.toString()
                    ))
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        binding.apply {
            // Builds the same PhonebookContact as the save action, with the same formatNumber join. This
            // lets checkContactChanged compare like with like. Super is never called, so the
            // screen closes only through the finish() calls in the event observers.
            viewModel.checkContactChanged(PhonebookContact(
                    nameTitle = nameTitleEditText.text.toString(),
                    firstName = firstNameEditText.text.toString(),
                    lastName = lastNameEditText.text.toString(),
                    otherName = otherNameEditText.text.toString(),
                    firstNamePronunciation = firstNamePronunciationEditText.text.toString(),
                    lastNamePronunciation = lastNamePronunciationEditText.text.toString(),
                    phoneNumber = phoneNumberEditText.text.toString(),
                    mobileNumber = mobileNumberEditText.text.toString(),
                    otherNumber = otherNumberEditText.text.toString(),
                    smsNumber = viewModel.formatNumber(countryCodeEditText.text.toString(), smsNumberEditText.text.toString()),
                    fax = faxEditText.text.toString(),
                    email = emailEditText.text.toString(),
                    company = companyEditText.text.toString(),
                    jobTitle = jobTitleEditText.text.toString(),
                    department = departmentEditText.text.toString(),
                    location = locationEditText.text.toString()
            ))
        }
    }

    companion object {
        /**
         * Chooses the mode from the contact. A non-empty contactId gives mode 1 plus the id, and
         * the id wins even when a number is also present. Otherwise a non-empty phoneNumber gives
         * mode 0 plus the number. A null contact gives mode 0 alone. A contact with neither value
         * gets no extras, and onCreate then reads the mode as 0 by default.
         */
        fun createIntent(context: Context, contact: PhonebookContact?): Intent {
            val intent = Intent(context, ContactEditorActivity::class.java)
            when {
                contact != null -> when {
                    !contact.contactId.isNullOrEmpty() -> {
                        intent.putExtra(EXTRA_MODE, 1)
                        intent.putExtra(EXTRA_CONTACT_ID, contact.contactId)
                    }
                    !contact.phoneNumber.isNullOrEmpty() -> {
                        intent.putExtra(EXTRA_MODE, 0)
                        intent.putExtra(EXTRA_CONTACT_NUMBER, contact.phoneNumber)
                    }
                }
                else -> intent.putExtra(EXTRA_MODE, 0)
            }
            return intent
        }

        /**
         * With the default null contact this opens the editor in mode 0 with no id and no number.
         */
        fun start(context: Context, contact: PhonebookContact? = null) {
            context.startActivity(createIntent(context, contact))
        }

        @JvmStatic
        fun startWithNumber(context: Context, number: String) {
            // Wraps the number in a new PhonebookContact. It takes the number branch of
            // createIntent only when that contact's contactId is null or empty.
            start(context, PhonebookContact().apply { phoneNumber = number })
        }
    }

}
