/*
 * Binds contact rows for a RecyclerView in one of two modes. In cursor mode it reads the
 * contact_id, data2, data3, display_name, phonetic_name and indexer columns; in list mode it takes
 * PhonebookContact items and formats them through the view model. Each row shows a name, optional
 * nickname and number lines, a photo over a colored letter avatar, and a section label that
 * appears only when it differs from the previous row's label. Binding, getSectionIndex and click
 * handling all share the cursor and each moves it first, so no code may assume its position
 * between calls. A row's minimum height follows the visibility of its nickname and number lines.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.call.R;
import com.welsanor.call.parking.notify.NotifyContactListViewModel;
import com.welsanor.frsiplibrary.utilities.KUtilsKt;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import kotlin.jvm.internal.Intrinsics;

/**
 * Contact list adapter for the notify screen. Items come from the contacts cursor when one is set,
 * otherwise from the contact list.
 */
public final class NotifyContactListAdapter extends RecyclerView.Adapter<NotifyContactListAdapter.ViewHolder> {
    public final Context context;
    /**
     * Used only while cursor is null; setContacts swaps it without notifying the adapter.
     */
    public List<? extends PhonebookContact> contacts;
    /**
     * Null selects list mode; when set, it drives getItemCount, binding and clicks.
     */
    public Cursor cursor;
    public final NotifyContactListViewModel viewModel;
    public final LayoutInflater inflater;
    /**
     * Section labels are kept only when this pattern matches: uppercase A to Z or one of ten kana
     * characters. find() accepts a match anywhere in the text, and lowercase letters never match.
     */
    public final Pattern indexPattern;

    public NotifyContactListAdapter(Context context, List<? extends PhonebookContact> contacts, Cursor cursor, NotifyContactListViewModel viewModel) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(contacts, "contacts");
        Intrinsics.checkNotNullParameter(viewModel, "viewModel");
        this.context = context;
        this.contacts = contacts;
        this.cursor = cursor;
        this.viewModel = viewModel;
        LayoutInflater from = LayoutInflater.from(context);
        Intrinsics.checkNotNullExpressionValue(from, "from(...)");
        this.inflater = from;
        Pattern pattern = Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZあかさたなはまやらわ]");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        this.indexPattern = pattern;
    }

    /**
     * The view type is ignored, so every row uses the same layout; it is inflated without
     * attaching so RecyclerView can add it.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View inflate = this.inflater.inflate(R.layout.notify_contact_list, parent, false);
        Intrinsics.checkNotNull(inflate);
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Intrinsics.checkNotNullParameter(viewHolder, "holder");
        // A non-null cursor takes precedence over the list, as in getItemCount.
        if (getCursor() != null) {
            bindCursorItem(viewHolder, position);
        } else {
            bindItem(viewHolder, position);
        }
    }

    /**
     * Fills one list-mode row: name, nickname and number from the view model, then the avatar, the
     * section label and the minimum height. The nickname line hides when blank, so the height is
     * decided only after both lines are set.
     */
    public final void bindItem(ViewHolder viewHolder, int i) {
        PhonebookContact contact = this.contacts.get(i);
        viewHolder.getNameView().setText(contact.getDisplayName(this.context));
        String indexText = "";

        // While searching, the second line shows the filtered name and the number row shows the
        // matching field; otherwise the number row is GONE, which drops the row to the two-line
        // height.
        if (viewModel.isSearching()) {
            viewHolder.getNicknameView().setText(viewModel.formatFilteredName(contact));
            viewHolder.getNumberView().setText(viewModel.formatMatchingField(contact));
            viewHolder.getNumberView().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getNicknameView().setText(viewModel.formatDisplayName(contact));
            viewHolder.getNumberView().setText("");
            viewHolder.getNumberView().setVisibility(View.GONE);
        }

        // The nickname line is hidden when its text is null or only whitespace.
        CharSequence nickname = viewHolder.getNicknameView().getText();
        viewHolder.getNicknameView().setVisibility(nickname != null && !kotlin.text.StringsKt.isBlank(nickname) ? View.VISIBLE : View.GONE);

        // Both branches set the same transparent placeholder; an avatar load starts only for
        // contacts with an IM user.
        if (contact.hasImUser()) {
            ImageLoader2.setPlaceholder(viewHolder.getPhotoView(), R.drawable.transparent_image);
            viewModel.loadAvatar(viewHolder.getPhotoView(), contact.getImUser(), false, R.drawable.transparent_image);
        } else {
            ImageLoader2.setPlaceholder(viewHolder.getPhotoView(), R.drawable.transparent_image);
        }

        // The letter avatar behind the photo gets a gradient built by ColorCache from the contact
        // id, and shows the contact's index letter.
        viewHolder.getAvatarText().setBackground(ColorCache.INSTANCE.createGradientDrawable(context, contact.getContactId()));
        viewHolder.getAvatarText().setText(contact.getIndexLetter(context));

        TextView indexView = viewHolder.getIndexView();
        // A label appears only at the start of a run of equal pronunciations. For example,
        // pronunciations A, A, K label rows 0 and 2, while row 1 gets an empty label; row 0 is
        // always evaluated.
        if (i != 0) {
            String indexLetterPronunciation = contact.getIndexLetterPronunciation(context);
            String indexLetterPronunciation2 = contacts.get(i - 1).getIndexLetterPronunciation(context);
            if (Intrinsics.areEqual(indexLetterPronunciation2, indexLetterPronunciation)) {
                indexView.setText(indexText);
                // The early return skips the label mapping below but still sets the height,
                // because rows are recycled.
                viewHolder.getLayoutParent().setMinimumHeight(context.getResources().getDimensionPixelOffset(viewHolder.getNicknameView().getVisibility() == View.VISIBLE && viewHolder.getNumberView().getVisibility() == View.VISIBLE ? R.dimen.default_recycler_view_height_three_lines_dense : R.dimen.default_recycler_view_height_two_lines_dense));
                return;
            }
        }
        String indexLetterPronunciation3 = contacts.get(i).getIndexLetterPronunciation(context);

        if (Intrinsics.areEqual(indexLetterPronunciation3, "\uffff")) {
            indexText = "#";
        } else if (Intrinsics.areEqual(indexLetterPronunciation3, String.valueOf(KUtilsKt.getDotCharacter()))) {
            indexText = "★";
        } else if (Intrinsics.areEqual(indexLetterPronunciation3, String.valueOf(KUtilsKt.getSlashCharacter()))) {
            indexText = "...";
        } else if (indexPattern.matcher(indexLetterPronunciation3).find()) {
            indexText = indexLetterPronunciation3;
        }

        indexView.setText(indexText);
        // The height is three-line dense only when both the nickname and number lines are visible,
        // otherwise two-line dense; in list mode the number line is visible only while searching.
        viewHolder.getLayoutParent().setMinimumHeight(context.getResources().getDimensionPixelOffset(viewHolder.getNicknameView().getVisibility() == View.VISIBLE && viewHolder.getNumberView().getVisibility() == View.VISIBLE ? R.dimen.default_recycler_view_height_three_lines_dense : R.dimen.default_recycler_view_height_two_lines_dense));
    }

    /**
     * Does nothing when cursor is null. All columns are read before getSectionIndex runs, because
     * that call moves the cursor to other rows.
     */
    @SuppressLint({"Range"})
    public final void bindCursorItem(ViewHolder viewHolder, int i) {
        if (cursor != null) {
            cursor.moveToPosition(i);
            // Null column values become empty strings, so the length checks below never meet null.
            String string = cursor.getString(cursor.getColumnIndex("contact_id"));
            if (string == null) {
                string = "";
            } else {
                Intrinsics.checkNotNull(string);
            }
            String string2 = cursor.getString(cursor.getColumnIndex("data2"));
            if (string2 == null) {
                string2 = "";
            } else {
                Intrinsics.checkNotNull(string2);
            }
            String string3 = cursor.getString(cursor.getColumnIndex("data3"));
            if (string3 == null) {
                string3 = "";
            } else {
                Intrinsics.checkNotNull(string3);
            }
            String string4 = cursor.getString(cursor.getColumnIndex("display_name"));
            if (string4 == null) {
                string4 = "";
            } else {
                Intrinsics.checkNotNull(string4);
            }
            String string5 = cursor.getString(cursor.getColumnIndex("phonetic_name"));
            if (string5 == null) {
                string5 = "";
            } else {
                Intrinsics.checkNotNull(string5);
            }
            String string6 = cursor.getString(cursor.getColumnIndex("indexer"));
            // Picks the name. If data2 and data3 are both empty, display_name stays; if only one
            // is empty, the other is used; if both are set, AppUtils.getContactsOrderBy decides
            // the order. For example, data2 Taro and data3 Sato give "Taro Sato" for 0 and "Sato
            // Taro" otherwise.
            if (!(string2.length() == 0 & string3.length() == 0)) {
                if (!(string2.length() > 0 & string3.length() > 0)) {
                    string4 = string2.length() == 0 ? string3 : string2;
                } else if (AppUtils.getContactsOrderBy(context) == 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(string2);
                    sb.append(' ');
                    sb.append(string3);
                    string4 = sb.toString();
                } else {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(string3);
                    sb2.append(' ');
                    sb2.append(string2);
                    string4 = sb2.toString();
                }
            }
            // indexer must be non-null and non-empty here, or the null check or substring throws;
            // its first character, upper-cased in the default locale, becomes the avatar letter.
            Intrinsics.checkNotNull(string6);
            String substring = string6.substring(0, 1);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            Locale locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
            String upperCase = substring.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            // The photo URI is the contact's display_photo under Contacts.CONTENT_URI; an empty
            // contact_id makes Long.parseLong throw NumberFormatException.
            Uri withAppendedPath = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(string)), "display_photo");
            ImageLoader2.loadPhoto(viewHolder.getPhotoView(), withAppendedPath);
            viewHolder.getNameView().setText(string4);
            viewHolder.getNumberView().setText("");
            // Cursor rows never show the number line, so the height below always takes the
            // two-line value.
            viewHolder.getNumberView().setVisibility(View.GONE);
            viewHolder.getNicknameView().setText(string5);
            TextView nicknameView = viewHolder.getNicknameView();
            CharSequence nickname = nicknameView.getText();
            nicknameView.setVisibility(nickname == null || kotlin.text.StringsKt.isBlank(nickname) ? View.GONE : View.VISIBLE);
            viewHolder.getLayoutParent().setMinimumHeight(context.getResources().getDimensionPixelOffset(viewHolder.getNicknameView().getVisibility() == View.VISIBLE && viewHolder.getNumberView().getVisibility() == View.VISIBLE ? R.dimen.default_recycler_view_height_three_lines_dense : R.dimen.default_recycler_view_height_two_lines_dense));
            String sectionIndex = getSectionIndex(i);
            // A label equal to the previous row's becomes a single space rather than empty. After
            // this step the cursor sits on row i - 1 whenever i > 0.
            if (i != 0) {
                String sectionIndex2 = getSectionIndex(i - 1);
                if (Intrinsics.areEqual(sectionIndex2, sectionIndex)) {
                    sectionIndex = " ";
                }
            }
            viewHolder.getIndexView().setText(sectionIndex);
            viewHolder.getAvatarText().setBackground(ColorCache.INSTANCE.createGradientDrawable(context, string));
            viewHolder.getAvatarText().setText(upperCase);
        }
    }

    /**
     * Returns the cursor count in cursor mode and the list size otherwise, in line with
     * onBindViewHolder.
     */
    @Override
    public int getItemCount() {
        if (this.cursor != null) {
            Intrinsics.checkNotNull(this.cursor);
            return this.cursor.getCount();
        }
        return this.contacts.size();
    }

    /**
     * Unchecked cast of the wildcard list, so callers see its elements typed as PhonebookContact.
     */
    public final List<PhonebookContact> getContacts() {
        return (List<PhonebookContact>) this.contacts;
    }

    public final void setContacts(List<? extends PhonebookContact> list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.contacts = list;
    }

    public final Cursor getCursor() {
        return this.cursor;
    }

    /**
     * Only replaces the reference; nothing here notifies the adapter.
     */
    public final void setCursor(Cursor cursor2) {
        this.cursor = cursor2;
    }

    /**
     * Looks up the seven row views once and sends taps on the row container to handleClick.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout layoutParent;
        public TextView nameView;
        public TextView nicknameView;
        public TextView numberView;
        public ImageView photoView;
        public TextView avatarText;
        public TextView indexView;

        public ViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            View findViewById = view.findViewById(R.id.layoutParent);
            Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
            this.layoutParent = (RelativeLayout) findViewById;
            View findViewById2 = view.findViewById(R.id.textName);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
            this.nameView = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.textNickName);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
            this.nicknameView = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.textNumber);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
            this.numberView = (TextView) findViewById4;
            View findViewById5 = view.findViewById(R.id.imageContact);
            Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
            this.photoView = (ImageView) findViewById5;
            View findViewById6 = view.findViewById(R.id.textImage);
            Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(...)");
            this.avatarText = (TextView) findViewById6;
            View findViewById7 = view.findViewById(R.id.textIndex);
            Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(...)");
            this.indexView = (TextView) findViewById7;
            this.layoutParent.setOnClickListener(view2 -> handleClick(NotifyContactListAdapter.this, ViewHolder.this, view2));
        }

        /**
         * In cursor mode, the view model receives the shared cursor moved to the row given by getAdapterPosition();
         * otherwise it receives the contact at getAdapterPosition().
         */
        public static final void handleClick(NotifyContactListAdapter adapter, ViewHolder viewHolder, View view) {
            Intrinsics.checkNotNullParameter(adapter, "this$0");
            Intrinsics.checkNotNullParameter(viewHolder, "this$1");
            // NO_POSITION means the holder no longer maps to an adapter item, so the tap is
            // ignored.
            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (adapter.getCursor() != null) {
                Cursor cursor = adapter.getCursor();
                if (cursor != null) {
                    // The view model gets the shared cursor itself, positioned on the tapped row;
                    // a later bind or getSectionIndex call moves it again.
                    cursor.moveToPosition(viewHolder.getAdapterPosition());
                    adapter.viewModel.onNativeContactClicked(adapter.context, cursor);
                    return;
                }
                return;
            }
            adapter.viewModel.onContactClicked(adapter.context, adapter.getContacts().get(viewHolder.getAdapterPosition()));
        }

        public final ImageView getPhotoView() {
            return this.photoView;
        }

        public final RelativeLayout getLayoutParent() {
            return this.layoutParent;
        }

        public final TextView getAvatarText() {
            return this.avatarText;
        }

        public final TextView getIndexView() {
            return this.indexView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final TextView getNicknameView() {
            return this.nicknameView;
        }

        public final TextView getNumberView() {
            return this.numberView;
        }
    }

    /**
     * Returns the section header text for the item at the given position.
     */
    @SuppressLint({"Range"})
    public final String getSectionIndex(int i) {
        // In cursor mode, moves the cursor to row i and maps the upper-cased first indexer
        // character. A digit, + or - gives #; any other character that is not a letter or digit
        // gives ...; a letter matching indexPattern is kept; any other letter gives an empty
        // string. For example, +81 gives #, tanaka gives T and é gives an empty string. List mode
        // applies the same pronunciation mapping as bindItem.
        String sectionText = "#";

        if (this.cursor != null) {
            if (this.cursor != null) {
                this.cursor.moveToPosition(i);
            }
            String substring = this.cursor != null ? this.cursor.getString(this.cursor.getColumnIndex("indexer")) : " ";
            Intrinsics.checkNotNullExpressionValue(substring, "getString(...)");
            substring = substring.substring(0, 1);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            Locale locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
            String upperCase = substring.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");

            if (!(Character.isDigit(upperCase.charAt(0)) || upperCase.charAt(0) == '+' || upperCase.charAt(0) == '-')) {
                sectionText = Character.isLetterOrDigit(upperCase.charAt(0)) ? this.indexPattern.matcher(upperCase).find() ? upperCase : "" : "...";
            }
            return sectionText;
        }

        String indexLetterPronunciation = this.contacts.get(i).getIndexLetterPronunciation(this.context);

        if (!Intrinsics.areEqual(indexLetterPronunciation, "\uffff")) {
            if (Intrinsics.areEqual(indexLetterPronunciation, String.valueOf(KUtilsKt.getDotCharacter()))) {
                sectionText = "★";
            } else if (Intrinsics.areEqual(indexLetterPronunciation, String.valueOf(KUtilsKt.getSlashCharacter()))) {
                sectionText = "...";
            } else {
                sectionText = this.indexPattern.matcher(indexLetterPronunciation).find() ? indexLetterPronunciation : "";
            }
        }
        return sectionText;
    }
}
