/*
 * Shows one contact's photo and name, plus a row per number or address with call, video-call and
 * email actions; subclasses choose the colors, placeholder photo and dial prefix. onCreateView
 * reads the contact from the arguments, inflates the layout and applies the subclass colors.
 * onResume then refreshes the contact, loads the typefaces and calls populateContact, which
 * rebuilds every row. Row buttons carry their address in the view tag, which DialClickListener and
 * emailClickListener read on click. The edit button hands off to the edit fragment through static
 * fields.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import androidx.fragment.app.Fragment;

import com.welsanor.call.maker.CallMaker;
import com.welsanor.contacts.Contact;

import welsanor.com.root.R;

import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneSettings;
import org.linphone.RootMainActivity;
import androidx.core.content.ContextCompat;

public abstract class ContactFragment extends Fragment implements View.OnClickListener {

    /**
     * Contact being shown, set from the Contact argument in onCreateView or by setContact, and
     * read by populateContact and dialNumber.
     */
    public Contact contact;

    /**
     * Kept from onCreateView, together with rootView, so onResume and setContact can rebuild the
     * rows later.
     */
    public LayoutInflater inflater;
    public View rootView;
    public FrameLayout editContactButton;
    /**
     * Loaded from assets on each onResume; populateContact applies them, so they are null until
     * the first resume.
     */
    public Typeface regularTypeface;
    public Typeface boldTypeface;
    public Typeface narrowBoldTypeface;
    public Typeface semiboldTypeface;
    public boolean chatAddressOnly = false;
    public LinearLayout nameLayout;

    /**
     * Subclass hooks: a return of 0 from the photo, name background, text color or menu color hook
     * selects a built-in default instead.
     */
    abstract public int getPhotoPlaceholderResource();

    abstract public int getNameLayoutBackgroundColor();

    abstract public int getTextColor();

    abstract public int getMenuBackgroundColor();

    /**
     * A null or empty prefix dials right away; any other prefix first shows an editable
     * confirmation dialog.
     */
    abstract public String getDialPrefix();

    @Override
    public void onResume() {
        super.onResume();
        if (contact == null)
            return;
        // Reloads the contact's data through the content resolver so the rows reflect its current
        // state.
        contact.refresh(getActivity().getContentResolver(), getActivity());

        // A contact with no name makes the fragment leave the back stack.
        if (contact.getName() == null || contact.getName().equals("")) {
            getFragmentManager().popBackStack();
        }

        ((RootMainActivity) getActivity()).setCurrentFragment(FragmentsAvailable.CONTACT);

        // The typefaces must be loaded before populateContact below, which applies them to the
        // name and row labels.
        regularTypeface = Typeface.createFromAsset(getResources().getAssets(), "myriad_pro_regular.otf");
        boldTypeface = Typeface.createFromAsset(getResources().getAssets(), "arialbd.ttf");
        narrowBoldTypeface = Typeface.createFromAsset(getResources().getAssets(), "arial_narrow_bold.ttf");
        semiboldTypeface = Typeface.createFromAsset(getResources().getAssets(), "myriad_pro_semibold.otf");
        populateContact(inflater, rootView);

        ((RootMainActivity) getActivity()).selectContactsTab();
    }

    /**
     * Needs the fragment attached and its view created, because it calls getActivity() and uses
     * the saved inflater and rootView.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
        contact.refresh(getActivity().getContentResolver(), getActivity());
        populateContact(inflater, rootView);
    }

    /**
     * Formats the number with AppUtils.formatNumber, then withVideo selects
     * CallMaker.makeCallWithName and otherwise dialNumberWithName, both labelled with the
     * contact's display name; contact must be set.
     */
    public final void dialNumber(String numeroOrAddress, boolean withVideo) {

        numeroOrAddress = AppUtils.formatNumber(numeroOrAddress);

        if (withVideo)
            CallMaker.makeCallWithName(requireActivity(), numeroOrAddress, contact.getDisplayName());
        else
            CallMaker.dialNumberWithName(requireActivity(), numeroOrAddress, contact.getDisplayName());
    }

    public final void populateContact(LayoutInflater inflater, View view) {

        ImageView image = (ImageView) view.findViewById(R.id.contactPicture);
        // Placeholder, used only when the contact has no photo URI.
        int placeholderResource = getPhotoPlaceholderResource() == 0
                ? R.drawable.unknown_small
                : getPhotoPlaceholderResource();

        // The photo is read by contact id through ContactReader and decoded; the stream is closed
        // in finally, and errors on close are ignored.
        if (contact.getPhotoUri() != null) {
            InputStream photoStream = ContactReader.openPhotoStream(getActivity().getContentResolver(), contact.getID());
            try {
                image.setImageBitmap(BitmapFactory.decodeStream(photoStream));
            } finally {
                if (photoStream != null) {
                    try {
                        photoStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            image.setImageResource(placeholderResource);
        }

        TextView name = (TextView) view.findViewById(R.id.contactName);
        name.setTypeface(semiboldTypeface);
        name.setText(contact.getName());

        TextView phoneticName = (TextView) view.findViewById(R.id.phoneticName);
        // An empty or null phonetic name is hidden with GONE so it takes no space.
        if (contact.getPhoneticName() == null || contact.getPhoneticName().equals("")) {
            phoneticName.setText("");
            phoneticName.setVisibility(View.GONE);
        } else {
            phoneticName.setText(contact.getPhoneticName());
            phoneticName.setVisibility(View.VISIBLE);
        }

        TableLayout controls = (TableLayout) view.findViewById(R.id.controls);
        // Cleared first so that repeated calls from onResume or setContact do not stack duplicate
        // rows.
        controls.removeAllViews();

        for (String numeroAndType : contact.getNumbersOrAddresses()) {

            View controlRow = inflater.inflate(R.layout.contact_control_row, null);
            // Each entry is an address and a type joined by " <-> ". For "sip:1234 <-> X" this
            // gives the address "1234" once the sip: prefix is cut, and the type "X"; an entry
            // without the separator gets an empty type.
            String[] split = numeroAndType.split(" <-> ");

            String numeroOrAddress = split[0];
            String numeroType = split.length > 1 ? split[1] : "";

            if (numeroOrAddress.startsWith("sip:"))
                numeroOrAddress = numeroOrAddress.substring(4);

            TextView tvNumber = (TextView) controlRow.findViewById(R.id.numeroOrAddress);
            // The label shows the formatted number, while the tags below keep the unformatted
            // address; dialNumber formats it again at call time.
            tvNumber.setText(AppUtils.formatNumber(numeroOrAddress));
            tvNumber.setTypeface(boldTypeface);
            tvNumber.setSelected(true);

            TextView tvNumberType = (TextView) controlRow.findViewById(R.id.numeroType);
            tvNumberType.setText(numeroType);
            tvNumberType.setTypeface(narrowBoldTypeface);
            tvNumberType.setSelected(true);

            // Types equal to one of the five phone-number labels get visible call and video
            // buttons whose tags carry the address; the number text gets the tag but no click
            // listener.
            if (numeroType.equals(getString(R.string.contact_view_phone_number)) || numeroType.equals(getString(R.string.contact_view_work_number)) ||
                    numeroType.equals(getString(R.string.contact_view_mobile_number)) || numeroType.equals(getString(R.string.contact_view_other_number)) ||
                    numeroType.equals(getString(R.string.contact_view_sms_number))) {
                tvNumber.setTag(numeroOrAddress);
                controlRow.findViewById(R.id.dial).setOnClickListener(new DialClickListener(false));
                controlRow.findViewById(R.id.dial).setTag(numeroOrAddress);
                controlRow.findViewById(R.id.dial).setVisibility(View.VISIBLE);
                controlRow.findViewById(R.id.video_dial).setOnClickListener(new DialClickListener(true));
                controlRow.findViewById(R.id.video_dial).setTag(numeroOrAddress);
                controlRow.findViewById(R.id.video_dial).setVisibility(View.VISIBLE);

            } else if (numeroType.contains(getString(R.string.contact_view_email))) {
                tvNumber.setOnClickListener(emailClickListener);
                tvNumber.setTag(numeroOrAddress);

                controlRow.findViewById(R.id.dial).setOnClickListener(emailClickListener);
                controlRow.findViewById(R.id.dial).setTag(numeroOrAddress);
                ((ImageView) controlRow.findViewById(R.id.dial)).setImageResource(R.drawable.email);
                controlRow.findViewById(R.id.dial).setVisibility(View.VISIBLE);
                controlRow.findViewById(R.id.video_dial).setVisibility(View.GONE);

            } else {
                tvNumber.setOnClickListener(null);
                tvNumber.setTag("");

                controlRow.findViewById(R.id.dial).setOnClickListener(null);
                controlRow.findViewById(R.id.dial).setVisibility(View.INVISIBLE);
                controlRow.findViewById(R.id.dial).setTag("");

                controlRow.findViewById(R.id.video_dial).setOnClickListener(null);
                controlRow.findViewById(R.id.video_dial).setVisibility(View.INVISIBLE);
                controlRow.findViewById(R.id.video_dial).setTag("");
            }

            // The chat button is only hidden here; when disable_chat is false its state comes from
            // the row layout.
            if(getResources().getBoolean(R.bool.disable_chat)) {
                controlRow.findViewById(R.id.chat).setVisibility(View.GONE);
            }

            controls.addView(controlRow);
        }
    }


    /**
     * Dials the address stored in the clicked view's tag, as a video call when isVideo is true.
     */
    public class DialClickListener implements View.OnClickListener {

        public boolean isVideo;

        public DialClickListener(boolean isVideo) {
            this.isVideo = isVideo;
        }

        @Override
        public void onClick(View v) {
            String dialPrefix = getDialPrefix();
            if (dialPrefix == null || dialPrefix.isEmpty()) {
                dialNumber(v.getTag().toString(), isVideo);
            } else {
                // With a prefix, the number is the prefix plus the tag: prefix "9" and tag "1234"
                // give "91234" in an editable field. The positive button dials whatever text the
                // field then holds, with the same isVideo.
                final String dialNumber = dialPrefix + v.getTag().toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Build and show the dialog
                final EditText input = new EditText(getActivity());
                input.setText(dialNumber);
                builder.setTitle(R.string.dial_to)
                        .setView(input)
                        .setPositiveButton(R.string.dial, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String number = input.getText().toString();
                                dialNumber(number, isVideo);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Opens a mailto: URI built from the clicked view's tag with an ACTION_VIEW intent.
     */
    public final View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("mailto:" + v.getTag()));
            startActivity(i);
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only the edit button is handled. The editor receives LinphoneSettings.contactToEdit, not
        // this fragment's contact field, and the static flags mark an edit of an existing contact.
        if (id == R.id.editContact) {
            LinphoneSettings.isNewContact = false;
            LinphoneSettings.isEditMode = true;

            FrsipContactDetailFragment.editingContact = LinphoneSettings.contactToEdit;
            ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.FRSIPCONTACTEDIT, null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold a Serializable Contact under "Contact"; when it is null the
        // fragment pops itself at once.
        contact = (Contact) getArguments().getSerializable("Contact");
        if (contact == null)
            getFragmentManager().popBackStackImmediate();

        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.contact, container, false);

        if (getArguments() != null) {
            chatAddressOnly = getArguments().getBoolean("ChatAddressOnly");
        }

        nameLayout = (LinearLayout) rootView.findViewById(R.id.llContactName);
        editContactButton = (FrameLayout) rootView.findViewById(R.id.editContact);

        editContactButton.setOnClickListener(this);

        // Color hooks that return 0 fall back to transparent, primary_text_light and black; the
        // background ids are loaded with ContextCompat.getDrawable.
        int nameBackground = getNameLayoutBackgroundColor() == 0
                ? android.R.color.transparent
                : getNameLayoutBackgroundColor();
        nameLayout.setBackground(ContextCompat.getDrawable(getActivity(), nameBackground));

        TextView textView = (TextView) rootView.findViewById(R.id.contactName);
        int contactNameColor = getTextColor() == 0
                ? android.R.color.primary_text_light
                : getTextColor();
        textView.setTextColor(ContextCompat.getColor(getActivity(), contactNameColor));

        RelativeLayout menuLayout = (RelativeLayout) rootView.findViewById(R.id.rlMenu);
        int menuBackground = getMenuBackgroundColor() == 0
                ? android.R.color.black
                : getMenuBackgroundColor();
        menuLayout.setBackground(ContextCompat.getDrawable(getActivity(), menuBackground));

        return rootView;
    }

}
