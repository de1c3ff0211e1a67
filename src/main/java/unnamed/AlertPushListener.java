package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Told of the healthcare alert pushes (frSIPHealthcareAlertId, ...) that {@link BasePushAction}
 * receives: an alert to show and an alert to cancel.
 */
public interface AlertPushListener {

    void onShowAlert(JSONObject jsonObj) throws JSONException;

    void onCancelAlert(JSONObject jsonObj) throws JSONException;
}
