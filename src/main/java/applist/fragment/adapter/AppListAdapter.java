/*
 * Builds the flat row list behind a RecyclerView: a header, then Wi-Fi and Bluetooth rows whose
 * lock state comes from the default preferences, and later a second header followed by the
 * launchable apps. The constructor adds the first three rows at once and starts loadApps on an
 * AsyncTask thread. The sorted result is posted to the main looper, where showApps drops excluded
 * packages, sets each lock flag from AppLockManager and appends the rows. Tapping a header reports
 * the rows up to the next header through SelectionListener; tapping any other row goes to
 * ItemClickListener.
 */
package applist.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import applock.master.AppLockManager;

import fingerprint.applock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the Wi-Fi and Bluetooth toggles, then every launchable app, each section under a header.
 * The apps are read off the main thread.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {

    /**
     * Receives taps on non-header rows, with the adapter position the row had at the moment of the
     * tap.
     */
    public interface ItemClickListener {
        void onItemClick(View v, int position);

        void onToggle(boolean p);
    }

    /**
     * Fired at the end of showApps, so it only fires if it was registered before the background
     * load finished.
     */
    public interface NavigationListener {
        void onNavigate();
    }

    /**
     * selected holds the rows between the tapped header and the next header, or the end of the
     * list.
     */
    public interface SelectionListener {
        void onSelection(View view, int position, ArrayList<AppItem> selected);
    }

    /**
     * These view types are returned by getItemViewType and read back in onCreateViewHolder to
     * choose the header or item layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_APP = 1;

    private final Context context;
    private final boolean hideAd;
    /**
     * Rows are only ever appended, in the constructor and in showApps, so the radio rows always
     * keep positions 0 to 2.
     */
    private final List<AppItem> items = new ArrayList<>();
    private ItemClickListener itemClickListener;
    private NavigationListener navigationListener;
    private SelectionListener selectionListener;

    public AppListAdapter(Context context, boolean hideAd) {
        this.context = context;
        this.hideAd = hideAd;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        items.add(new AppItem(context.getString(R.string.header_wifi_bt), null, null, true));
        AppItem wifi = new AppItem(context.getString(R.string.row_wifi), "com.wifi", null, false);
        // Lock state for the radio rows comes from the wifiLock and btLock preference keys, not
        // from AppLockManager.
        wifi.locked = prefs.getBoolean("wifiLock", false);
        items.add(wifi);
        AppItem bt = new AppItem(context.getString(R.string.row_bluetooth), "com.bt", null, false);
        bt.locked = prefs.getBoolean("btLock", false);
        items.add(bt);

        // The Handler is bound to the main looper, so showApps changes items and calls
        // notifyDataSetChanged on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Querying launcher activities and loading every label and icon is slow, so it
                // runs on the background thread.
                final List<AppItem> apps = loadApps();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showApps(apps);
                    }
                });
            }
        });
    }

    private List<AppItem> loadApps() {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A package with several launcher activities is kept once, with the label and icon of the
        // first activity returned; this app's own package is skipped.
        Set<String> seen = new HashSet<>();
        List<AppItem> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            String pkg = info.activityInfo.packageName;
            if (pkg.equals(context.getPackageName()) || !seen.add(pkg)) continue;
            apps.add(new AppItem(info.loadLabel(pm).toString(), pkg, info.loadIcon(pm), false));
        }
        // The sort ignores case, so "camera" comes before "Clock".
        Collections.sort(apps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem a, AppItem b) {
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        return apps;
    }

    /**
     * Runs on the main thread, so exclusions added while the apps were read are applied too.
     */
    private void showApps(List<AppItem> apps) {
        AppLockManager manager = AppLockManager.getInstance(context);
        List<String> locked = manager.getLockedApps();
        items.add(new AppItem(context.getString(R.string.header_apps), null, null, true));
        for (AppItem app : apps) {
            // Excluded packages are checked here on the main thread, after loading, and are never
            // added.
            if (manager.isExcluded(app.packageName)) continue;
            // The flag is true only when the package is in the list from getLockedApps.
            app.locked = locked.contains(app.packageName);
            items.add(app);
        }
        notifyDataSetChanged();
        if (navigationListener != null) navigationListener.onNavigate();
    }

    /**
     * Walks forward from the header until the next header or the end. With the header at 0, Wi-Fi
     * at 1, Bluetooth at 2 and the apps header at 3, it returns rows 1 and 2. A header with no
     * rows below it yields an empty list.
     */
    private ArrayList<AppItem> section(int headerPosition) {
        ArrayList<AppItem> selected = new ArrayList<>();
        for (int i = headerPosition + 1; i < items.size() && !items.get(i).header; i++) {
            selected.add(items.get(i));
        }
        return selected;
    }

    public AppItem getItem(int position) {
        return items.get(position);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setNavigationListener(NavigationListener listener) {
        navigationListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).header ? TYPE_HEADER : TYPE_APP;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view is inflated without attaching it, because RecyclerView attaches it itself.
        return new Holder(inflater.inflate(viewType == TYPE_HEADER
                ? R.layout.applist_header : R.layout.applist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AppItem item = items.get(position);
        // A header's itemView is cast to a TextView and gets only its text; the icon, label and
        // lock fields are not used for header holders.
        if (item.header) {
            ((TextView) holder.itemView).setText(item.label);
            return;
        }
        holder.icon.setImageDrawable(item.icon);
        holder.label.setText(item.label);
        // The lock image is chosen from the row's locked flag each time the row is bound.
        holder.lock.setBackgroundResource(item.locked ? R.drawable.lock : R.drawable.unlock);
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView label;
        ImageView lock;

        Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.applist_item_icon);
            label = itemView.findViewById(R.id.applist_item_label);
            lock = itemView.findViewById(R.id.applist_item_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or rebound,
            // and such taps are ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (items.get(position).header) {
                if (selectionListener != null) selectionListener.onSelection(v, position, section(position));
            } else if (itemClickListener != null) {
                itemClickListener.onItemClick(v, position);
            }
        }
    }
}
