package applist.fragment.adapter;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list: a section header or a lockable entry.
 */
public class AppItem {
    public String packageName;
    public boolean locked;
    public String label;
    public Drawable icon;
    public boolean header;

    public AppItem(String label, String packageName, Drawable icon, boolean header) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.header = header;
    }

    public boolean canToggle() {
        return !header;
    }
}
