package storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload jobs' state, one JSON object kept in SharedPreferences; its "jobs" object is keyed by
 * task id. Read, change and write it while holding LOCK.
 */
public final class JobStore {
    public static final Object LOCK = new Object();

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("spike_uidt_jobs", Context.MODE_PRIVATE);
    }

    /** The stored state, or an empty object when none is stored or it can't be parsed. */
    public static JSONObject readJobs(Context context) {
        String stored = preferences(context).getString("state", null);
        if (stored != null) {
            try {
                return new JSONObject(stored);
            } catch (JSONException exception) {
            }
        }
        return new JSONObject();
    }

    public static void writeJobs(Context context, JSONObject state) {
        preferences(context).edit().putString("state", state.toString()).apply();
    }
}
