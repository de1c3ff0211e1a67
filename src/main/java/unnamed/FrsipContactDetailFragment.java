/*
 * Shows one contact's details. onCreateView takes the shared current contact, inflates the layout,
 * applies typefaces and the subclass's colors, and builds the label/value rows through
 * populateDetails. On resume, a server fetch can rewrite the contact's database row, reload the
 * contact and rebuild the rows, with a progress bar shown while the request runs. The row adapter
 * picks each row's buttons by comparing its label text: call buttons for numbers, a mail button
 * for email, and a send-message panel with block controls for the messaging row. Subclasses supply
 * the message screen class, the default picture and the colors, and a zero from any of these
 * getters selects a fallback.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.frsipacute.contacts.editor.RemoteContactEditorActivity;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.network.MessagingRequest;
import com.welsanor.messaging.util.BlockingManager;
import com.welsanor.messaging.v2.message.list.MessageListActivity;

import welsanor.com.root.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneSettings;
import org.linphone.RootMainActivity;
import androidx.core.content.ContextCompat;

/**
 * Abstract: a subclass implements the six getters below. The color getters return resource ids,
 * and onCreateView resolves them to drawables or colors.
 */
public abstract class FrsipContactDetailFragment extends Fragment implements View.OnClickListener
{
	/** The contact. */
	public ContactDatabase contact;
	
	/** The context. */
	public Context context;
	
	/** The contact picture. */
	public ImageView contactPicture;
	
	/** The back button. */
	public ImageView backButton;
	
	/** The details list. */
	public ListView detailsList;
	
	/** The regular typeface. */
	public Typeface regularTypeface;
	
	/** The bold typeface. */
	public Typeface boldTypeface;
	/**
	 * Narrow bold face for the label column of each detail row, loaded in onCreateView.
	 */
	public Typeface narrowBoldTypeface;	

	/** The semibold typeface. */
	public Typeface semiboldTypeface;
	
	/** The name layout. */
	public LinearLayout nameLayout;
	
	/** The root view. */
	public View rootView;
	
	/** The edit container. */
	public FrameLayout editContainer;
	
	/** The loading bar. */
	public ProgressBar loadingBar;
	
	/** The default picture res. */
	public int defaultPictureRes;
	
	/** The current instance. */
	public static FrsipContactDetailFragment currentInstance;
	
	/** The editing contact. */
	public static ContactDatabase editingContact;
	
	/** The details items. */
	public List<DetailItem> detailItems;
	
	/** The inflate failed. */
	public static boolean inflateFailed;
	
	/** The display name. */
	public String displayName;

	/**
	 * Gets the message activity class.
	 *
	 * @return the message activity class
	 */
	public abstract Class<? extends MessageListActivity> getMessageActivityClass();
	
	/**
	 * Gets the default picture res.
	 *
	 * @return the default picture res
	 */
	public abstract int getDefaultPictureRes();
	
	/**
	 * Gets the name background color.
	 *
	 * @return the name background color
	 */
	public abstract int getNameBackgroundColor();
	
	/**
	 * Gets the menu background color.
	 *
	 * @return the menu background color
	 */
	public abstract int getMenuBackgroundColor();
	
	/**
	 * Gets the primary text color.
	 *
	 * @return the primary text color
	 */
	public abstract int getPrimaryTextColor();
	
	/**
	 * Gets the detail text color.
	 *
	 * @return the detail text color
	 */
	public abstract int getDetailTextColor();
	
	/**
	 * Show loading.
	 *
	 * @param isLoading the is loading
	 */
	private void showLoading(boolean isLoading)
	{

		// Both views are assigned only in onCreateView, after its null-contact check, so when that
		// method returned early they stay null and this returns without doing anything.
		if (loadingBar == null || editContainer == null)
		{
			return;
		}

		// A network response can arrive after the fragment is detached; this check stops
		// requireContext() below from being reached while no context is attached.
		if (!isAdded())
		{
			return;
		}

		loadingBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);

		if (isAdded())
		{
			// The edit container reappears only when loading is over and editing is enabled for
			// this context, so a refresh does not show it when the check in onCreateView hid it.
			editContainer
					.setVisibility(!isLoading && ContactUtils.isEditEnabled(requireContext()) ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	
		// The field is static, so it holds only the most recently resumed instance; onDestroyView() sets it
		// back to null.
		this.currentInstance = this;
		// Inside the main activity the contacts tab is selected and the back button hidden; in any
		// other host the back button stays visible and its listener finishes the activity.
		if(getActivity() instanceof RootMainActivity)
		{
			((RootMainActivity)getActivity()).selectContactsTab();
			
			backButton.setVisibility(View.GONE);
		}
		
		// A refresh runs only when AppUtils.isFourPointZeroServer is true, a current contact is
		// set and basic mode is off; the current contact's id keys the request.
		if (AppUtils.isFourPointZeroServer(getActivity()) && 
			LinphoneSettings.currentContact != null && !DeviceFeatures.isBasicMode())
		{
			refreshContactFromServer(LinphoneSettings.currentContact.id);
		}
	}
	
	/**
	 * Refresh contact from server.
	 *
	 * @param id the id
	 */
	public final void refreshContactFromServer(final String id)
	{

		// Shows the bar and hides the edit container until one of the listeners below calls
		// showLoading(false).
		showLoading(true);
		HashMap<String, String> params = new HashMap<>();
		// The request carries a single parameter, id, and the PhonebookRecordGet action selects
		// the server operation.
		params.put("id", id);
		final MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.PhonebookRecordGet;
		// The request only runs once it is added to the shared queue at the end of this method;
		// both listeners run later, so this method returns before any result exists.
		MessagingRequest jsObjRequest = new MessagingRequest(Messaging.getInstance().getRequestQueue(),
				action, null, params, new MessagingRequest.MessagingResponseListener(action) {

					@Override
					public void onResponse(JSONObject response)
					{
						super.onResponse(response);
						try
						{
							// update the stored contact with the known
							// columns of the response
							@SuppressWarnings("unchecked")
							Iterator<String> keys = response.keys();
							ContentValues values = new ContentValues();
							
							// Each response key that ContactJsonParser accepts as a contact field,
							// except id, becomes one column value under its mapped column name;
							// for keys id, one known field and one unknown key, only the known
							// field is written.
							while(keys.hasNext())
							{
								String key = keys.next();
								if(!key.equals("id") && ContactJsonParser.isContactField(key))
								{
									values.put(ContactJsonParser.getColumnName(key), 
											(String)response.get(key));
								}
							}
							
							// The write goes through the database of the shared current contact as
							// it is when the response arrives, not when the request was sent.
							SQLiteDatabase database = LinphoneSettings.currentContact.getWritableDatabase();
					
							// The single update runs in a transaction that is marked successful
							// before it ends, so the change commits.
							database.beginTransaction();
							
							boolean isUpdated;
							// The update targets rows whose id column equals the requested id;
							// isUpdated is true when at least one row changed.
							isUpdated = (database.update(
									"contacts", 
									values, 
									"id = ?", 
									new String[] {id})) > 0;
						
							database.setTransactionSuccessful();
							database.endTransaction();
							
							// When no row changed, the rows on screen are left as they were and
							// only the loading state is cleared.
							if(isUpdated)
							{
								Logger2.log("successfully updated contact id = "+id);
								// The contact is reloaded and the list rebuilt only when getActivity() is
								// non-null. When that happens, the shared current contact and this
								// fragment's contact become the same object.
								if(getActivity() != null)
								{
									LinphoneSettings.currentContact = 
											LinphoneSettings.currentContact.getContactById(id);
									
									contact = LinphoneSettings.currentContact;
									// Rebuilds the rows and sets a new adapter from the reloaded
									// contact.
									populateDetails();
								}
							}
							showLoading(false);
						}
						catch(JSONException e)
						{
							// A parse error is thrown while reading keys, before the database is
							// touched, so the stored row stays unchanged and only the loading
							// state is cleared.
							e.printStackTrace();
							showLoading(false);
						}
					}
				}, new MessagingRequest.MessagingErrorListener(getActivity(), action) {

					@Override
					public void onErrorResponse(VolleyError e)
					{
						super.onErrorResponse(e);
						NetworkResponse networkResponse = e.networkResponse;
						// After the base listener handles the error, only the loading state is
						// cleared; the local contact and rows stay as they were.
						showLoading(false);
					}
				});
		
		Messaging.getInstance().getRequestQueue().addToRequestQueue(jsObjRequest);
	}
	
	/**
	 * Populate details.
	 */
	public final void populateDetails()
	{
		// Each call starts a new row list, so a refresh replaces the rows rather than adding to
		// them; the order of the checks below is the order shown.
		detailItems = new ArrayList<>();
		// if first name pronunciation is not empty show it
		if (contact.firstNamePronunciation != null && !contact.firstNamePronunciation.trim().equalsIgnoreCase(""))
		{
			// The outer check already rules out null and blank values, so any value reaching here
			// has at least one character; rows keep the untrimmed value, and the same holds for
			// each field below.
			if (contact.firstNamePronunciation != null && contact.firstNamePronunciation.length() >= 1)
			{
				detailItems
						.add(new DetailItem(getString(R.string.contact_view_first_name_pronunciation),
								contact.firstNamePronunciation));
			}
		}
		// if last name pronunciation is not empty show it
		if (contact.lastNamePronunciation != null && !contact.lastNamePronunciation.trim().equalsIgnoreCase(""))
		{
			if (contact.lastNamePronunciation != null && contact.lastNamePronunciation.length() >= 1)
			{
				detailItems
						.add(new DetailItem(getString(R.string.contact_view_last_name_pronunciation),
								contact.lastNamePronunciation));
			}
		}
		// if other name is not empty show other name
		if (contact.otherName != null && !contact.otherName.trim().equalsIgnoreCase(""))
		{
			if (contact.otherName != null && contact.otherName.length() >= 1)
			{
				detailItems.add(new DetailItem(getString(R.string.contact_view_other_name), contact.otherName));
			}
		}
		// if name title is not empty show name title
		if (contact.nameTitle != null && !contact.nameTitle.trim().equalsIgnoreCase(""))
		{
			if (contact.nameTitle != null && contact.nameTitle.length() >= 1)
			{
				detailItems.add(new DetailItem(getString(R.string.contact_view_name_title), contact.nameTitle));
			}
		}
		// if company is not empty show company
		if (contact.company != null && !contact.company.trim().equalsIgnoreCase(""))
		{
			// Company, department and job title are not list rows; they fill fixed header text
			// views, and each view is hidden when its value is blank.
			if (contact.company != null && contact.company.length() >= 1)
			{
				((TextView) rootView.findViewById(R.id.ContactCompany)).setText(contact.company);
				((TextView) rootView.findViewById(R.id.ContactCompany)).setTypeface(regularTypeface);
				((TextView) rootView.findViewById(R.id.ContactCompany)).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			((TextView) rootView.findViewById(R.id.ContactCompany)).setVisibility(View.GONE);
		}

		// From here on, department, job title, the numbers, fax, email, location and imUser are
		// trimmed before any null check, so each must be non-null on the contact.
		if (!contact.department.trim().equalsIgnoreCase(""))
		{
			if (contact.department != null && contact.department.length() >= 1)
			{
				((TextView) rootView.findViewById(R.id.ContactDepartment)).setText(contact.department);
				((TextView) rootView.findViewById(R.id.ContactDepartment)).setTypeface(regularTypeface);
				((TextView) rootView.findViewById(R.id.ContactDepartment)).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			((TextView) rootView.findViewById(R.id.ContactDepartment)).setVisibility(View.GONE);
		}

		if (!contact.jobTitle.trim().equalsIgnoreCase(""))
		{
			if (contact.jobTitle != null && contact.jobTitle.length() >= 1)
			{
				((TextView) rootView.findViewById(R.id.ContactJobTitle)).setText(contact.jobTitle);
				((TextView) rootView.findViewById(R.id.ContactJobTitle)).setTypeface(regularTypeface);
				((TextView) rootView.findViewById(R.id.ContactJobTitle)).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			((TextView) rootView.findViewById(R.id.ContactJobTitle)).setVisibility(View.GONE);
		}

		// if phone number is not empty show phone number
		if (!contact.phoneNumber.trim().equalsIgnoreCase(""))
		{
			if (contact.phoneNumber != null && contact.phoneNumber.length() >= 1)
			{
				// The label string added here is what getView later compares to decide which
				// buttons a row gets, so the labels of number and email rows must stay equal to
				// those resource strings.
				detailItems.add(new DetailItem(getString(R.string.contact_view_phone_number),
						contact.phoneNumber));
			}
		}
		// if mobile number is not empty show mobile number
		if (!contact.mobileNumber.trim().equalsIgnoreCase(""))
		{
			if (contact.mobileNumber != null && contact.mobileNumber.length() >= 1)
			{
				detailItems.add(new DetailItem(getString(R.string.contact_view_mobile_number),
						contact.mobileNumber));
			}
		}
		// if other number is not empty show other number
		if (!contact.otherNumber.trim().equalsIgnoreCase(""))
		{
			if (contact.otherNumber != null && contact.otherNumber.length() >= 1)
			{
				detailItems.add(new DetailItem(getString(R.string.contact_view_other_number),
						contact.otherNumber));
			}
		}
		// if sms number is not empty show sms number
		if (!contact.smsNumber.trim().equalsIgnoreCase(""))
		{
			if (contact.smsNumber != null && contact.smsNumber.length() >= 1)
			{
				detailItems.add(new DetailItem(getString(R.string.contact_view_sms_number),
						contact.smsNumber));
			}
		}

		if (!contact.fax.trim().equalsIgnoreCase(""))
		{
			if (contact.fax != null && contact.fax.length() >= 1)
			{
				detailItems.add(new DetailItem(getString(R.string.contact_view_fax),
						contact.fax));
			}
		}
		
		// if email is not empty show email
		if (!contact.email.trim().equalsIgnoreCase(""))
		{
			if (contact.email != null && contact.email.length() >= 1)
			{
				detailItems.add(new DetailItem(getString(R.string.contact_view_email),
						contact.email));
			}
		}
		// if location is not empty show location
		if (!contact.location.trim().equalsIgnoreCase(""))
		{
			if (contact.location != null && contact.location.length() >= 1)
			{
				detailItems.add(new DetailItem(getString(R.string.contact_view_location),
						contact.location));
			}
		}

		// A non-empty employee type adds a block of rows that are shown even when their values are
		// empty, because each value defaults to an empty string.
		if(contact.uchatEmployeeType != null && !contact.uchatEmployeeType.isEmpty()) {
			String oraclessoid = "";
			if (contact.imUser != null && !contact.imUser.isEmpty()) {
				oraclessoid = contact.imUser;
			}

			String fullname = "";
			if (contact.getFullNameText() != null && !contact.getFullNameText().isEmpty()) {
				fullname = contact.getFullNameText();
			}

			String facultyStd = "";
			if (contact.uchatFaculty != null && !contact.uchatFaculty.isEmpty()) {
				facultyStd = contact.uchatFaculty;
			}

			String departmentStd = "";
			if (contact.uchatDepartment != null && !contact.uchatDepartment.isEmpty()) {
				departmentStd = contact.uchatDepartment;
			}

			String studyPStd = "";
			if (contact.uchatStudyProgram != null && !contact.uchatStudyProgram.isEmpty()) {
				studyPStd = contact.uchatStudyProgram;
			}

			String studyYStd = "";
			if (contact.uchatStudyYear != null && !contact.uchatStudyYear.isEmpty()) {
				studyYStd = contact.uchatStudyYear;
			}

			String studyLStd = "";
			if (contact.uchatStudyLevel != null && !contact.uchatStudyLevel.isEmpty()) {
				studyLStd = contact.uchatStudyLevel;
			}

			// The full-name row always comes first in this block. A type equal to
			// PhonebookContact.STUDENT_TYPE adds five more rows, and any other type adds three:
			// imUser as the id, faculty and department.
			detailItems.add(new DetailItem(getString(R.string.uchat_full_name), fullname));
			if (contact.uchatEmployeeType.equals(PhonebookContact.STUDENT_TYPE)) {
				detailItems.add(new DetailItem(getString(R.string.uchat_faculty_student), facultyStd));
				detailItems.add(new DetailItem(getString(R.string.uchat_department), departmentStd));
				detailItems.add(new DetailItem(getString(R.string.uchat_study_program), studyPStd));
				detailItems.add(new DetailItem(getString(R.string.uchat_study_year), studyYStd));
				detailItems.add(new DetailItem(getString(R.string.uchat_study_level), studyLStd));
			} else {
				detailItems.add(new DetailItem(getString(R.string.uchat_ssoid), oraclessoid));
				detailItems.add(new DetailItem(getString(R.string.uchat_faculty_employee), facultyStd));
				detailItems.add(new DetailItem(getString(R.string.uchat_department), departmentStd));
			}
		}

		// The messaging row uses the literal label Send Message as a marker that getView tests
		// for, with the localized text as its value, and it is added only when messaging is
		// enabled for the activity.
		if(!contact.imUser.trim().equalsIgnoreCase("")){
			if (contact.imUser != null && contact.imUser.length() >= 1
					&& AppUtils.isMessagingEnabled(getActivity())) {
				detailItems.add(new DetailItem("Send Message", context.getString(R.string.send_message)));
			}
		}

		// With no rows, a single placeholder row with an empty label shows the no-details text;
		// that label matches none of getView's checks, so the row gets no buttons and is rendered
		// through formatNumber as HTML.
		if (detailItems.isEmpty())
		{
			detailItems.add(new DetailItem("", getString(R.string.no_details_available)));
		}

		// Row views are recycled, so each branch of getView must set or reset every button,
		// listener and visibility it touches, or a view can carry them over from a different kind
		// of row.
		ArrayAdapter<DetailItem> detailArray = new ArrayAdapter<DetailItem>(getActivity(),
				R.layout.contact_detail_list_item, R.id.details, detailItems) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = convertView;

				// A row is inflated without a parent only when there is no view to recycle.
				if (view == null)
					view = ((LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.contact_detail_list_item, null);

				final String cells[] = new String[2];
				cells[0] = getItem(position).label;
				cells[1] = getItem(position).value;

				if (cells[0].equals(getString(R.string.contact_view_phone_number))
						|| cells[0].equals(getString(R.string.contact_view_work_number))
						|| cells[0].equals(getString(R.string.contact_view_mobile_number))
						|| cells[0].equals(getString(R.string.contact_view_other_number))
						|| cells[0].equals(getString(R.string.contact_view_sms_number)))
				{
					ImageView ivDial = view.findViewById(R.id.dial);
					ImageView ivVideoDial = view.findViewById(R.id.video_dial);
					ivDial.setVisibility(View.VISIBLE);
					ivVideoDial.setVisibility(View.VISIBLE);
					// The audio button dials the row's value with dialNumberWithName and the video
					// button calls it with makeCallWithName; both pass the contact's display name.
					ivDial.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							CallMaker.dialNumberWithName(FrsipContactDetailFragment.this.requireActivity(), cells[1], displayName);
						}
					});
					ivVideoDial.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							CallMaker.makeCallWithName(FrsipContactDetailFragment.this.requireActivity(), cells[1], displayName);
						}
					});
					ivVideoDial.setImageResource(R.drawable.contact_video_call_bg);
					ivDial.setImageResource(R.drawable.contact_audio_call_bg);

					// hide the video call button
					if (DeviceFeatures.isBasicMode())
					{
						// In basic mode the video button is made INVISIBLE rather than GONE, so it
						// keeps its space in the row.
						ivVideoDial.setVisibility(View.INVISIBLE);
					}
				}
				else if (cells[0].equals(getString(R.string.contact_view_email)))
				{
					ImageView ivDial = view.findViewById(R.id.dial);
					ImageView ivVideoDial = view.findViewById(R.id.video_dial);
					// On email rows the audio button is hidden, and the video button is reused as
					// a mail button with the email icon.
					ivDial.setVisibility(View.INVISIBLE);
					// show video dial button for
					// sending email
					String email = cells[1];
					if (email != null && !email.isEmpty())
					{
						ivVideoDial.setVisibility(View.VISIBLE);
					}
					else
					{
						ivVideoDial.setVisibility(View.INVISIBLE);
					}

					// click listener to send email
					ivVideoDial.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							if (cells[1].length() > 0)
							{
								// Opens a mailto URI with ACTION_VIEW, which hands the address to
								// whatever activity handles that URI.
								Intent emailIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("mailto:" + cells[1]));
								startActivity(emailIntent);
							}
						}
					});
					ivVideoDial.setImageResource(R.drawable.email);
				}
				else
				{
					// Other rows clear the icon and listeners and hide both buttons, because a
					// recycled view may still carry them from a number or email row.
					ImageView ivDial = view.findViewById(R.id.dial);
					ivDial.setImageDrawable(null);
					view.setOnClickListener(null);
					view.findViewById(R.id.dial).setOnClickListener(null);
					view.findViewById(R.id.dial).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.video_dial).setVisibility(View.INVISIBLE);
				}
				
				// Every row then gets the fragment as its click listener, whose onClick does
				// nothing; this replaces the null listener set in the branch above.
				view.setOnClickListener(FrsipContactDetailFragment.this);
				
				TextView detailType = view.findViewById(R.id.detailType);
				TextView details = view.findViewById(R.id.details);

				View textItemMessage = view.findViewById(R.id.textSendMessage);
				Button sendMessageButton = view.findViewById(R.id.bSendMessage);

				// The messaging row hides the label and value and shows the send-message panel;
				// its button opens the subclass's message screen with imUser as the other_id
				// extra.
				if(cells[0].equals("Send Message")){
					detailType.setVisibility(View.GONE);
					details.setVisibility(View.GONE);
					textItemMessage.setVisibility(View.VISIBLE);
					sendMessageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null) {
								Intent intent = new Intent(getActivity(), getMessageActivityClass());
								intent.putExtra("other_id", contact.imUser);
								startActivity(intent);
							}
						}
					});

					// setup block buttons
					if (DeviceFeatures.isBlockingEnabled(FrsipContactDetailFragment.this.context)) {
						// Block controls are wired only when blocking is enabled, and the
						// destination passed is empty.
						setupBlockButtons(view, contact.imUser, "");
					}
				} else {
					// Other rows restore the label and value views and hide the message panel,
					// since a recycled view may come from the messaging row.
					detailType.setVisibility(View.VISIBLE);
					details.setVisibility(View.VISIBLE);
					textItemMessage.setVisibility(View.GONE);
					textItemMessage.setOnClickListener(null);

					detailType.setText(cells[0]);
					detailType.setTypeface(narrowBoldTypeface);
					details.setTypeface(boldTypeface);

					// SMS numbers are shown as plain text, and every other value passes through
					// AppUtils.formatNumber and is rendered as HTML.
					if (cells[0].equals(getString(R.string.contact_view_sms_number))) {
						details.setText(cells[1]);
					} else {
						details.setText(Html.fromHtml(AppUtils.formatNumber(cells[1])));
					}
				}

				return view;
			}
		};
		
		detailsList.setAdapter(detailArray);
	}

	/** Setup the jid and destination to block/unblock functionalities
	 * @param view the layout view from inflater
	 */
	public final void setupBlockButtons(View view, final String jid, final String destination) {
		// The blocked state is read once, when the row is built. The click listeners below only
		// send block or unblock requests, and nothing in this method changes the buttons after a
		// click.
		boolean isBlocked = BlockingManager
				.Companion.getInstance(requireActivity()).isBlockedOnServer(jid,"");

		Button blockButton = view.findViewById(R.id.btBlock);
		Button unBlockButton = view.findViewById(R.id.btUnBlock);

		blockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlockingManager.Companion.getInstance(requireActivity()).blockJidOnServer(jid, destination);
			}
		});

		unBlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlockingManager.Companion.getInstance(requireActivity()).unblockJidOnServer(jid, destination);
			}
		});

		// Initialise views state
		updateBlockButtons(isBlocked, blockButton, unBlockButton);
	}

	/**
	 * Update block/unblock buttons states according to the blocked state
	 * @param isBlocked indicating the state of the button
	 */
	public void updateBlockButtons(boolean isBlocked, Button blockButton, Button unBlockButton) {
		// Exactly one of the two buttons is visible: unblock when the jid is blocked, block
		// otherwise.
		if (isBlocked) {
			blockButton.setVisibility(View.GONE);
			unBlockButton.setVisibility(View.VISIBLE);
		} else {
			blockButton.setVisibility(View.VISIBLE);
			unBlockButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing; getView still registers it on every detail row.
	 */
	@Override
	public void onClick(View v)
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A zero from the subclass falls back to the small unknown-picture drawable.
		defaultPictureRes = (getDefaultPictureRes() == 0 ? R.drawable.unknown_small: getDefaultPictureRes());

		try
		{
			rootView = inflater.inflate(R.layout.activity_fr_sipcontact_detail, container, false);
		}
		catch (Exception e)
		{
			// inflateFailed is static, so once set it stays set for every later instance; nothing
			// in this class resets it.
			inflateFailed = true;
		}
		catch (Error e)
		{
			inflateFailed = true;
		}
		
		// The four faces are loaded from the app's assets on each view creation. populateDetails
		// and its rows use them, so they must be set before the populateDetails call below.
		regularTypeface = Typeface.createFromAsset(getResources().getAssets(), "myriad_pro_regular.otf");
		boldTypeface = Typeface.createFromAsset(getResources().getAssets(), "arialbd.ttf");
		narrowBoldTypeface = Typeface.createFromAsset(getResources().getAssets(), "arial_narrow_bold.ttf");
		semiboldTypeface = Typeface.createFromAsset(getResources().getAssets(), "myriad_pro_semibold.otf");
		
		// The contact comes from the shared current contact, not from fragment arguments, so that
		// field must be set before this fragment creates its view.
		contact = LinphoneSettings.currentContact;
		
		contactPicture = (ImageView)rootView.findViewById(R.id.contactPicture);
		
		backButton = (ImageView)rootView.findViewById(R.id.ibBack);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				getActivity().finish();
			}
		});
		
		nameLayout = (LinearLayout)rootView.findViewById(R.id.llContactName);
		// A zero from the subclass selects the transparent color id, and the id is resolved as a
		// drawable for the name background.
		int nameBackgroundColor = getNameBackgroundColor() == 0 ? 
				android.R.color.transparent: 
					getNameBackgroundColor();
		
		nameLayout.setBackground(ContextCompat.getDrawable(getActivity(), 
				nameBackgroundColor));
		
		// With no current contact, the fragment pops the back stack and returns early, which
		// leaves context, detailsList, loadingBar and editContainer unset.
		if(contact==null)
		{
			getFragmentManager().popBackStack();
			return rootView;
		}
		
		displayName = contact.toString();
		Logger2.log("name is "+displayName);
		
		((TextView) rootView.findViewById(R.id.ContactNameLabel)).setSelected(true);
		((TextView) rootView.findViewById(R.id.ContactNameLabel)).setTypeface(semiboldTypeface);
		((TextView) rootView.findViewById(R.id.ContactNameLabel)).setText(displayName);
		
		// context is taken from the inflated view; the row adapter uses it to inflate rows, and
		// the edit handler uses it to build its dialog.
		context = rootView.getContext();
		detailsList = (ListView) rootView.findViewById(R.id.frSIPContactDetails);
		
		// populateDetails runs before loadingBar and editContainer are looked up; it does not use
		// either of them.
		populateDetails();
		loadingBar = (ProgressBar) rootView.findViewById(R.id.pbEditLoading);
		editContainer = (FrameLayout) rootView.findViewById(R.id.editContact);
		
		// When editing is disabled the container is only hidden; the click listener below is still
		// attached.
		if(!ContactUtils.isEditEnabled(requireContext()))
			editContainer.setVisibility(View.GONE);
		
		editContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// The static editingContact and the default account name are set before the owner
				// check, so they change even when editing is refused.
				editingContact = contact;
				ContactDatabase.defaultAccountName = "edit";
				
				// only the owner's own user records can be edited
				if (contact.recordOwner.equals(Profile.getUsername(getActivity()))
						&& contact.recordType.equalsIgnoreCase("User"))
				{
					LinphoneSettings.editContactPending = true;
					LinphoneSettings.editContactPending = false;
					ContactDatabase.defaultAccountName = "edit";
					
					// In the main activity the edit fragment replaces this one; any other host
					// starts the separate editor activity instead.
					if(getActivity() instanceof RootMainActivity)
					{
						((RootMainActivity)getActivity()).switchFragment(FragmentsAvailable.FRSIPCONTACTEDIT, null, false);
					}
					else
					{
						Intent intent = new Intent(getActivity(), 
								RemoteContactEditorActivity.class);
						startActivity(intent);
					}
				}
				else
				{
					// A contact that is not the user's own User record gets a dialog that cannot
					// be cancelled and has one OK button; the owner is compared exactly and the
					// record type ignoring case.
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setCancelable(false);
					alertDialog.setMessage(getString(R.string.message_cannot_edit_contact));
					alertDialog.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					
					alertDialog.show();
				}
			}
		});
		
		View menuLayout = (RelativeLayout) rootView.findViewById(R.id.rlMenu);
		// A zero from the subclass falls back to black for the menu background.
		int menuBackgroundColor = getMenuBackgroundColor() == 0 ? 
				android.R.color.black: getMenuBackgroundColor();
		
		menuLayout.setBackground(ContextCompat.getDrawable(getActivity(),  
				menuBackgroundColor));
		
		
		if (contact != null && contact.imUser != null
				&& !contact.imUser.isEmpty())
		{
			// The avatar is looked up by imUser, with the small unknown picture as placeholder,
			// and only when imUser is non-empty.
			AvatarLoader.loadAvatar(getActivity(), contactPicture, contact.imUser,
					R.drawable.unknown_small, false);
		}
		
		// Text colors are resource ids resolved with ContextCompat.getColor, and a zero from the
		// subclass falls back to a platform color.
		int primaryTextColor = getPrimaryTextColor() == 0 ? 
				android.R.color.primary_text_light: getPrimaryTextColor();
				
		int detailTextColor = getDetailTextColor() == 0 ? 
				android.R.color.tab_indicator_text: getDetailTextColor();
		
		((TextView) rootView.findViewById(R.id.ContactNameLabel)).setTextColor(
				ContextCompat.getColor(getActivity(), primaryTextColor));
		
		((TextView) rootView.findViewById(R.id.ContactJobTitle)).setTextColor(
				ContextCompat.getColor(getActivity(), detailTextColor));
		
		((TextView) rootView.findViewById(R.id.ContactDepartment)).setTextColor(
				ContextCompat.getColor(getActivity(), detailTextColor));
		
		((TextView) rootView.findViewById(R.id.ContactCompany)).setTextColor(
				ContextCompat.getColor(getActivity(), detailTextColor));
		
		return rootView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// Clears the static reference set in onResume, so it no longer points at a fragment whose
		// view is gone.
		currentInstance = null;
	}
}
