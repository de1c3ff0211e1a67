package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Chronometer;

import com.welsanor.contacts.Contact;
import com.welsanor.contacts.R;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

public class ContactsCursorAdapter extends AbstractContactAdapter {
    /**
     * The cursor used to populate items on the recyclerView.
     */
    public Cursor cursor;

    /**
     * @param activity application used for accessing resources
     * @param cursor The cursor used to populate items on the recyclerView
     * @param listener Click listener
     */
    public ContactsCursorAdapter(FrsipApplication activity, Cursor cursor, AdapterHelper.AdapterListener listener) {
        super(activity, listener);
        this.cursor = cursor;
    }

    @Override
    public void onBindViewHolder(AbstractContactAdapter.ViewHolder holder, int position) {
        Contact c = ContactReader.readContact(context, context.getContentResolver(),
                cursor, position);
        holder.nameView.setText(c.getName());
        bindNumbers(holder.numbersView, c);
        if (c.getPhoto() != null) holder.photoView.setImageBitmap(c.getPhoto());
        else if (c.getPhotoUri() != null) holder.photoView.setImageURI(c.getPhotoUri());
        else holder.photoView.setImageBitmap(defaultPhoto);
        holder.badgeView.setVisibility(View.GONE);
        holder.detailView.setVisibility(View.GONE);
    }

    /**
     * Binds the contact's phone numbers of the known number types on the UI.
     *
     * @param v view showing the numbers
     * @param contact contact whose numbers are shown
     */
    public final void bindNumbers(Chronometer v, Contact contact) {
        String text = "";
        contact.refresh(context.getContentResolver(), context);
        for (String rawNumber : contact.getNumbersOrAddresses()) {

            String number = rawNumber.split(" <-> ")[0], type;
            type = rawNumber.split(" <-> ").length > 1 ? rawNumber.split(" <-> ")[1] : "";
            if (type.equals(context.getString(R.string.contact_view_phone_number)) ||
                    type.equals(context.getString(R.string.contact_view_work_number)) ||
                    type.equals(context.getString(R.string.contact_view_mobile_number)) ||
                    type.equals(context.getString(R.string.contact_view_other_number)) ||
                    type.equals(context.getString(R.string.contact_view_sms_number))) {
                if (number.startsWith("sip:")) number = number.substring(4);
                if (!text.isEmpty()) text += ", ";
                text += AppUtils.formatNumber(number);
            }
        }

        if (text.isEmpty()) {
            v.setVisibility(View.GONE);
            v.setText("");
        } else {
            v.setVisibility(View.VISIBLE);
            v.setText(text);
        }
    }

    @Override
    public int getItemCount() {
        return cursor.getCount();
    }

}
