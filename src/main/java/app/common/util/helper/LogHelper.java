package app.common.util.helper;

import android.content.Intent;

public class LogHelper {

    /** An intent for action carrying one string extra. */
    public static Intent createIntent(String action, String key, String value) {
        return new Intent(action).putExtra(key, value);
    }
}
