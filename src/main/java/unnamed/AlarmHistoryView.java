package unnamed;

import java.util.ArrayList;

/**
 * The alarm history screen as its presenter sees it.
 */
public interface AlarmHistoryView {

    void setPresenter(AlarmHistoryPresenter presenter);

    void showLoading(boolean loading);

    void showAlarms(ArrayList<AlarmHistory> alarms);

    void showError(String message);
}
