package SQLiteHelper;

import android.content.Context;

import helper.SpinnerObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Countries (type "Country") filled at login, kept in SpinnerDBHelper's table and listed by name.
 */
public class CountryStateDBHelper extends SpinnerDBHelper {

    public CountryStateDBHelper(Context context) {
        super(context);
    }

    /**
     * Replaces the rows of the type with the list's {Id, Name, Code}.
     */
    public void insertCountryState(JSONArray rows, String type) throws JSONException {
        insertSpinnerData(rows, type);
    }

    /**
     * The rows of the type, by name. Only countries are kept, so parentId (a country's states)
     * selects nothing more.
     */
    public List<SpinnerObject> getAllLabels(String parentId, String type) {
        return fetch(type, "Name");
    }
}
