package unnamed;

import com.welsanor.messaging.v2.message.list.MessageListActivity;

/**
 * A corporate phonebook entry shown in the main screen, with the default resources (0); its chat
 * button opens the conversation screen.
 */
public class CorporateContactFragment extends FrsipContactDetailFragment {
    @Override
    public Class<? extends MessageListActivity> getMessageActivityClass() {
        return MessageListActivity.class;
    }

    @Override
    public int getDefaultPictureRes() {
        return 0;
    }

    @Override
    public int getNameBackgroundColor() {
        return 0;
    }

    @Override
    public int getMenuBackgroundColor() {
        return 0;
    }

    @Override
    public int getPrimaryTextColor() {
        return 0;
    }

    @Override
    public int getDetailTextColor() {
        return 0;
    }
}
