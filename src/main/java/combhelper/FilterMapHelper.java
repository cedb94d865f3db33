/*
 * Supplies the "comb_filter_map" preferences file in which per-project request times are stored.
 */
package combhelper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The filter maps of the comb projects; their request times are kept in its preferences.
 */
public class FilterMapHelper {
    public SharedPreferences getPreferences(Context context) {
        // Android returns the same instance for the same file name, so repeated calls share one
        // cache.
        return context.getSharedPreferences("comb_filter_map", Context.MODE_PRIVATE);
    }
}
