/*
 * Screen for entering a new speed-dial entry, which hands the entry to CreateSpeedDialViewModel to
 * validate and save. onCreate inflates the layout, then bindViews looks up every view, registers
 * listeners and subscribes to the view model's LiveData, and setupToolbar runs last. From then on
 * the LiveData values drive the screen: the refresh spinner, field errors, which optional sections
 * are open, and closing with a result once creation succeeds. Typing goes through
 * afterTextChanged, which recomputes the Done state and the parking icons. Tapping Done copies all
 * fields into the view model before validation and saving.
 */
package com.welsanor.call.parking

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.call.R
import com.google.android.material.textfield.TextInputLayout
import unnamed.AppUtils
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import unnamed.Logger2

/**
 * The activity is itself the TextWatcher shared by five fields, so afterTextChanged cannot tell
 * which field changed and recomputes everything from the current text.
 */
class CreateSpeedDialActivity : AppCompatActivity(), TextWatcher {

    private lateinit var toolbar: Toolbar
    private lateinit var textInputLayoutFirstName: TextInputLayout
    private lateinit var textInputLayoutLastName: TextInputLayout
    private lateinit var textInputLayoutFirstNamePronounce: TextInputLayout
    private lateinit var textInputLayoutLastNamePronounce: TextInputLayout
    private lateinit var textViewDone: TextView

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var personalAdvance: LinearLayout
    private lateinit var personalAdvanceArrow: ImageView

    private lateinit var textInputLayoutOtherName: TextInputLayout

    private lateinit var companyAdvance: LinearLayout
    private lateinit var companyAdvanceArrow: ImageView

    private lateinit var textInputLayoutCompanyName: TextInputLayout
    private lateinit var textInputLayoutDepartment: TextInputLayout
    private lateinit var textInputLayoutJobTitle: TextInputLayout

    private lateinit var textInputLayoutPhone: TextInputLayout
    private lateinit var textInputLayoutMobile: TextInputLayout
    private lateinit var textInputLayoutSms: TextInputLayout
    private lateinit var textInputLayoutOther: TextInputLayout

    private lateinit var phoneParkingIcon: Button
    private lateinit var mobileParkingIcon: Button
    private lateinit var smsParkingIcon: Button
    private lateinit var otherParkingIcon: Button

    /**
     * Built on first use in bindViews. It is kept across configuration changes and cleared when
     * the activity finishes.
     */
    private val viewModel by lazy {
        // A custom factory is needed because the view model's constructor takes the Application.
        // ViewModelProvider calls create only when no instance is stored for this activity yet.
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            // The cast is unchecked because create returns a CreateSpeedDialViewModel whatever
            // class is asked for. It holds only because get below always asks for that class.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CreateSpeedDialViewModel(this@CreateSpeedDialActivity.application) as T
        }).get(CreateSpeedDialViewModel::class.java)
    }

    /**
     * This must run after setContentView, because it looks the toolbar up in the inflated layout.
     * The action bar is null-checked before the up arrow and title are set.
     */
    fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.let {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.title = resources.getString(R.string.create_new_speed_dial)
        }

        toolbar.background = ContextCompat.getDrawable(this, R.color.colorPrimary)
    }

    /**
     * The up arrow goes through the back dispatcher, so it behaves exactly like a back press.
     * Returning true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_speed_dial)

        // bindViews reads viewModel, so the first call builds the lazy view model here, before the
        // toolbar is set up.
        bindViews()

        setupToolbar()
    }

    fun bindViews() {
        textInputLayoutFirstName = findViewById(R.id.til_first_name)
        textInputLayoutLastName = findViewById(R.id.til_last_name)
        textInputLayoutFirstNamePronounce = findViewById(R.id.til_first_name_p)
        textInputLayoutLastNamePronounce = findViewById(R.id.til_last_name_p)

        textInputLayoutOtherName = findViewById(R.id.til_other_name)

        textInputLayoutCompanyName = findViewById(R.id.til_company_name)
        textInputLayoutDepartment = findViewById(R.id.til_department)
        textInputLayoutJobTitle = findViewById(R.id.til_job_title)

        textInputLayoutPhone = findViewById(R.id.til_phone)
        textInputLayoutMobile = findViewById(R.id.til_mobile)
        textInputLayoutSms = findViewById(R.id.til_sms)
        textInputLayoutOther = findViewById(R.id.til_other)

        phoneParkingIcon = findViewById(R.id.phone_parking_icon)
        smsParkingIcon = findViewById(R.id.sms_parking_icon)
        mobileParkingIcon = findViewById(R.id.mobile_parking_icon)
        otherParkingIcon = findViewById(R.id.other_parking_icon)

        personalAdvance = findViewById(R.id.personal_advance)
        companyAdvance = findViewById(R.id.company_advance)

        personalAdvanceArrow = findViewById(R.id.personal_advance_arrow)
        companyAdvanceArrow = findViewById(R.id.company_advance_arrow)

        textViewDone = findViewById(R.id.tv_done)

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        // Only first name, phone, mobile, SMS and other are watched. Edits to the remaining fields
        // never reach afterTextChanged.
        textInputLayoutFirstName.editText?.addTextChangedListener(this)
        textInputLayoutPhone.editText?.addTextChangedListener(this)

        textInputLayoutMobile.editText?.addTextChangedListener(this)
        textInputLayoutSms.editText?.addTextChangedListener(this)
        textInputLayoutOther.editText?.addTextChangedListener(this)

        textViewDone.setOnClickListener { onDoneClicked(it) }

        // Observers are bound to this activity's lifecycle. LiveData delivers the latest stored
        // value on subscribe, so spinner, errors and section states come back after a rotation.
        viewModel.loading.observe(this) { x -> swipeRefreshLayout.isRefreshing = x }

        viewModel.firstNameError.observe(this) { x ->
            textInputLayoutFirstName.error = x
        }

        viewModel.phoneError.observe(this) { x ->
            textInputLayoutPhone.error = x
        }

        // When created turns true, the result is set first and the back press follows. With no
        // other back callbacks registered, that back press finishes the activity and returns the
        // result to the caller.
        viewModel.created.observe(this) { x ->
            if (x) {
                val returnIntent = Intent()
                returnIntent.putExtra("Message", getString(R.string.new_speed_dial_added))
                // Result code 2 tells the caller a new speed dial was added
                setResult(2, returnIntent)
                onBackPressedDispatcher.onBackPressed()
            }
        }

        // Section state lives in the view model, not the views, so it survives recreation.
        // Rotating the arrow to 180 degrees flips it while the section is open.
        viewModel.firstNameEnabled.observe(this) { x ->
            if(x) {
                textInputLayoutFirstNamePronounce.visibility = View.VISIBLE
                textInputLayoutLastNamePronounce.visibility = View.VISIBLE
                textInputLayoutOtherName.visibility = View.VISIBLE
                personalAdvanceArrow.animate().rotation(180f).start()
            } else {
                textInputLayoutFirstNamePronounce.visibility = View.GONE
                textInputLayoutLastNamePronounce.visibility = View.GONE
                textInputLayoutOtherName.visibility = View.GONE
                personalAdvanceArrow.animate().rotation(0f).start()
            }
        }

        personalAdvance.setOnClickListener {onPersonalAdvanceClicked(it)}
        companyAdvance.setOnClickListener { onCompanyAdvanceClicked(it) }

        viewModel.phoneEnabled.observe(this) { x ->
            if(x) {
                textInputLayoutCompanyName.visibility = View.VISIBLE
                textInputLayoutDepartment.visibility = View.VISIBLE
                textInputLayoutJobTitle.visibility = View.VISIBLE
                companyAdvanceArrow.animate().rotation(180f).start()
            } else {
                textInputLayoutCompanyName.visibility = View.GONE
                textInputLayoutDepartment.visibility = View.GONE
                textInputLayoutJobTitle.visibility = View.GONE
                companyAdvanceArrow.animate().rotation(0f).start()
            }
        }

        // This is checked once, when the views are bound. The icons' visibility is not updated if
        // the setting changes while the screen is open.
        if(AppUtils.isCallParkingEnabled(this)) {
            phoneParkingIcon.visibility = View.VISIBLE
            mobileParkingIcon.visibility = View.VISIBLE
            smsParkingIcon.visibility = View.VISIBLE
            otherParkingIcon.visibility = View.VISIBLE
        } else {
            phoneParkingIcon.visibility = View.GONE
            mobileParkingIcon.visibility = View.GONE
            smsParkingIcon.visibility = View.GONE
            otherParkingIcon.visibility = View.GONE

        }
    }

    fun onDoneClicked(view: View) {
        // enabled is false while first name or phone is empty. A loading value of true blocks a
        // second submit during a save, and a null value counts as not loading.
        if(viewModel.enabled && viewModel.loading.value != true) {
            // The current text must be copied into the view model before validate and addContact
            // run.
            syncFieldsToModel()
            if(viewModel.validate()) {
                Logger2.log("Data validation success Saving Contact")
                viewModel.addContact()
            }
        }
    }

    fun onPersonalAdvanceClicked(view: View) {
        // The !! throws if firstNameEnabled has never been given a value, so the view model must
        // seed it before the first click. The same holds for phoneEnabled below.
        viewModel.firstNameEnabled.value = !viewModel.firstNameEnabled.value!!
    }

    fun onCompanyAdvanceClicked(view: View) {
        viewModel.phoneEnabled.value = !viewModel.phoneEnabled.value!!
    }

    /**
     * These are empty because the TextWatcher interface requires them. All the work happens in
     * afterTextChanged.
     */
    override fun onTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {
        // Any edit clears the validation errors shown on the fields
        if(viewModel.firstNameError.value?.isNotEmpty() == true || viewModel.phoneError.value?.isNotEmpty() == true) {
            viewModel.firstNameError.value = ""
            viewModel.phoneError.value = ""
        }

        // If a layout had no EditText, text.toString() on null would give the string "null". That
        // string is non-empty, so it would count as filled.
        val firstName = textInputLayoutFirstName.editText?.text.toString()
        val phone = textInputLayoutPhone.editText?.text.toString()
        // Example: first name "Ann" with an empty phone greys out Done and sets enabled to false,
        // and onDoneClicked then does nothing.
        if (firstName.isEmpty() || phone.isEmpty()) {
            textViewDone.setTextColor(ContextCompat.getColor(this, R.color.text_grey))
            viewModel.enabled = false
        } else {
            viewModel.enabled = true
            textViewDone.setTextColor(ContextCompat.getColor(this, R.color.white))
        }

        // The .not() followed by ! cancels out, so each icon is enabled exactly when isValidPhone
        // returns true for its own field. All four icons are re-checked after an edit to any
        // watched field.
        phoneParkingIcon.isEnabled = !viewModel.isValidPhone(phone).not()
        mobileParkingIcon.isEnabled = !viewModel.isValidPhone(textInputLayoutMobile.editText?.text.toString()).not()
        smsParkingIcon.isEnabled = !viewModel.isValidPhone(textInputLayoutSms.editText?.text.toString()).not()
        otherParkingIcon.isEnabled = !viewModel.isValidPhone(textInputLayoutOther.editText?.text.toString()).not()
    }

    /**
     * Each layout's text is written to the view model property on the same line, so the
     * pronunciation, other-name and company fields land in email, title, company, address, city
     * and state. Any change to the layout order must keep these pairs in step.
     */
    fun syncFieldsToModel() {
        viewModel.firstName = textInputLayoutFirstName.editText?.text.toString()
        viewModel.lastName = textInputLayoutLastName.editText?.text.toString()
        viewModel.email = textInputLayoutFirstNamePronounce.editText?.text.toString()
        viewModel.title = textInputLayoutLastNamePronounce.editText?.text.toString()

        viewModel.company = textInputLayoutOtherName.editText?.text.toString()
        viewModel.address = textInputLayoutCompanyName.editText?.text.toString()
        viewModel.city = textInputLayoutDepartment.editText?.text.toString()
        viewModel.state = textInputLayoutJobTitle.editText?.text.toString()

        viewModel.phone = textInputLayoutPhone.editText?.text.toString()
        viewModel.extension = textInputLayoutMobile.editText?.text.toString()
        viewModel.notes = textInputLayoutSms.editText?.text.toString()
        viewModel.type = textInputLayoutOther.editText?.text.toString()
    }

}
