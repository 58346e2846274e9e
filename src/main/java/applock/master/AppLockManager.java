package applock.master;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps which packages are locked and which are excluded from the list, in the preferences file
 * "applock_manager" so both survive restarts.
 */
public class AppLockManager {
    private static final String LOCK_PREFIX = "lock:";
    private static final String EXCLUDED_PREFIX = "excluded:";
    private static AppLockManager instance;
    private final SharedPreferences prefs;

    private AppLockManager(Context context) {
        prefs = context.getSharedPreferences("applock_manager", Context.MODE_PRIVATE);
    }

    public static synchronized AppLockManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppLockManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized List<String> getLockedApps() {
        List<String> locked = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(LOCK_PREFIX) || !Integer.valueOf(1).equals(entry.getValue())) continue;
            String pkg = entry.getKey().substring(LOCK_PREFIX.length());
            if (!isExcluded(pkg)) locked.add(pkg);
        }
        return locked;
    }

    public synchronized void setLocked(String pkg, int locked) {
        if (isExcluded(pkg)) return;
        prefs.edit().putInt(LOCK_PREFIX + pkg, locked).commit();
    }

    /**
     * Excludes the package for good; value is kept as its lock state, which never counts as locked.
     */
    public synchronized void addExcludedPackage(String pkg, int value) {
        prefs.edit().putInt(EXCLUDED_PREFIX + pkg, value).commit();
    }

    public boolean isExcluded(String pkg) {
        return prefs.contains(EXCLUDED_PREFIX + pkg);
    }
}
