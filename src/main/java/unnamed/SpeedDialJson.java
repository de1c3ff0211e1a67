package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * Writes speed dials as the JSON array that put/phonebook/speeddial/{user} takes in its "data"
 * field, each entry with the keys SpeedDial.parseList reads.
 */
public final class SpeedDialJson {
    private SpeedDialJson() {
    }

    public static JSONArray toJsonArray(List<SpeedDial> speedDials) {
        JSONArray array = new JSONArray();
        for (SpeedDial speedDial : speedDials) {
            try {
                array.put(speedDial.toJson());
            } catch (JSONException e) {
                Logger2.error(e);
            }
        }
        return array;
    }
}
