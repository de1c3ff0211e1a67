package unnamed;

/** The contact card of the main screen, with the default resources (0) and no dial prefix. */
public class AppContactDetailFragment extends ContactFragment {
    @Override
    public int getPhotoPlaceholderResource() {
        return 0;
    }

    @Override
    public int getNameLayoutBackgroundColor() {
        return 0;
    }

    @Override
    public int getTextColor() {
        return 0;
    }

    @Override
    public int getMenuBackgroundColor() {
        return 0;
    }

    @Override
    public String getDialPrefix() {
        return "";
    }
}
