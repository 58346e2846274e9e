/*
 * Shows the app list as a RecyclerView whose rows lock or unlock packages through the shared
 * AppLockManager, and on each resume decides whether the lock service should run. onCreate caches
 * the activity and preferences, and onCreateView builds the editor, adapter and lock manager.
 * onResume and the click callbacks rely on those fields already being set, which follows from the
 * fragment lifecycle order. Single taps toggle one row, and group selections lock or unlock every
 * selected row together. Rows at positions 1 and 2, and group position 0, also mirror their state
 * into the wifiLock and btLock preferences.
 */
package applist.fragment.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import applock.master.AppLockManager;
import applock.master.AppUtils;
import applock.master.MyAppLockService;

import fingerprint.applock.MainActivity;
import fingerprint.applock.R;

import java.util.ArrayList;

public class AppsFragment extends Fragment
		implements
		AppListAdapter.ItemClickListener,
		AppListAdapter.NavigationListener {
    /**
     * Assigned near the end of onCreateView. onResume checks it for null, while the click and
     * selection callbacks use it unchecked because they fire only after the view exists.
     */
    private AppLockManager lockManager;
	public AppListAdapter adapter;
	/**
	 * Created in onCreateView and shared by onResume and every callback; paired puts on this one
	 * editor are saved together by the next commit or apply.
	 */
	SharedPreferences.Editor prefsEditor;
	SharedPreferences prefs;
	Activity activity;
    /**
     * Defaults to true, but onCreateView overwrites it from the hideAd preference (default false)
     * before passing it to the adapter.
     */
    boolean hideAd = true;



	@Override
	public void onResume () {
        // Starts true so that if the accessibility check throws, the code takes the enabled path
        // and broadcasts a refresh instead of starting the service.
        boolean isEnabled=true;
	    boolean hasLocked = false;
        if (lockManager != null && lockManager.getLockedApps().size() > 0){
            hasLocked = true;
        }
        // A frozen state skips all service handling. Otherwise, quick unlock or an empty locked
        // list records startApplock false and broadcasts stopSelfAction; only a non-empty list
        // without quick unlock keeps locking active.
        if(!prefs.getBoolean("isFrozen",false)) {
            if (!prefs.getBoolean("isQuickUnlocked",false)) {
                if (hasLocked) {
                    prefsEditor.putBoolean("startApplock", true).commit();
                    try{
                    isEnabled = AppUtils.isAccessibilityServiceEnabled(activity);}catch (Exception e){}
                    // With accessibility chosen or an external intent pending, a disabled service
                    // clears the isAccess flag and falls back to MyAppLockService, while an
                    // enabled one is only told to refresh.
                    if (prefs.getBoolean("isAccess", false) || ((MainActivity) activity).externalIntentPending) {
                        if (!isEnabled) {
                            prefsEditor.putBoolean("isAccess", false).commit();
                            // startService can throw IllegalStateException when the app may not
                            // start background services, so the same intent is retried as a
                            // foreground service.
                            try {
                                activity.startService(new Intent(activity, MyAppLockService.class));
                            } catch (IllegalStateException ise) {
                                activity.startForegroundService(new Intent(activity, MyAppLockService.class));
                             }

                        } else if (isEnabled) {
                            Intent startAccessibility = new Intent(AppUtils.refreshAccessibilityAction);
                            activity.sendBroadcast(startAccessibility);

                        }
                    }
                    else {
                        // No accessibility access: run the background lock service instead
                        try{
                        activity.startService(new Intent(activity, MyAppLockService.class));} catch (IllegalStateException ise) {
                            activity.startForegroundService(new Intent(activity, MyAppLockService.class));
                        }
                        Intent startApplock = new Intent(AppUtils.refreshListAction);
                        activity.sendBroadcast(startApplock);
                    }
                } else {
                    prefsEditor.putBoolean("startApplock", false).commit();

                    Intent stopSelf = new Intent(AppUtils.stopSelfAction);
                    activity.sendBroadcast(stopSelf);
                }
            } else {
                prefsEditor.putBoolean("startApplock", false).commit();

                Intent stopSelf = new Intent(AppUtils.stopSelfAction);
                activity.sendBroadcast(stopSelf);
            }
        }
		super.onResume();
	}

	@Override
	public void onToggle(boolean p) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Preferences are loaded here, before onCreateView runs, because onCreateView reads hideAd
        // from them and creates the editor from them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		activity= getActivity();
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onItemClick(View view, final int position) {
        final AppItem item = adapter.getItem(position);
        // Captured final so the animation listener can swap this row's drawable once the rotation
        // ends.
        final ImageView imageView = view.findViewById(R.id.applist_item_image);
		if (item.canToggle()) {
			item.locked = !item.locked;
            // The drawable changes only when the animation ends; item.locked has already flipped,
            // so the icon lands on the new state after the rotation.
            Animation anim= AnimationUtils.loadAnimation(activity, R.anim.rotate_lock_unlock);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                        imageView.setBackgroundResource(item.locked
                            ? R.drawable.lock
                            : R.drawable.unlock);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            imageView.startAnimation(anim);
			// Positions 1 and 2 also store their state as wifiLock and btLock. For example,
			// tapping an unlocked row at position 1 writes wifiLock true and then calls
			// setLocked(packageName, 1). Other positions only update the lock manager.
			switch (position){
				case 1:
					prefsEditor.putBoolean("wifiLock",item.locked).commit();
					break;
				case 2:
					prefsEditor.putBoolean("btLock",item.locked).commit();
					break;
				default:
					break;
			}


            // Called directly here, whereas the selection handlers post setLocked to AsyncTask's
            // executor.
            lockManager.setLocked(item.packageName, item.locked ? 1 : 0);
        }

	}

	@Override
	public void onNavigate() {
        // Hides the activity's loading indicator through the static MainActivity instance when the
        // adapter reports navigation.
        MainActivity.instance.setLoadingVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        hideAd = prefs.getBoolean("hideAd",false);
		prefsEditor = prefs.edit();
        RecyclerView list = (RecyclerView) inflater.inflate(
                R.layout.fragment_applist, container, false);
        adapter = new AppListAdapter(getActivity(), hideAd);
        // If every selected row is locked, they are all unlocked; otherwise all are locked. For
        // three selected rows with two locked, 2 differs from 3, so all three become locked. Each
        // setLocked runs on AsyncTask's shared executor, and notifyDataSetChanged redraws after
        // item.locked has already flipped.
        adapter.setSelectionListener(new AppListAdapter.SelectionListener() {
            @Override
            public void onSelection(View view, int position, ArrayList<AppItem> selected) {
                int selectedCount = 0;
                for (AppItem i : selected)
                    if (i.locked) selectedCount++;
                if (selectedCount == selected.size()) {
                    for (final AppItem i : selected) {
                        i.locked = false;
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                lockManager.setLocked(i.packageName, 0);
                            }
                        });
                    }
                    // Selection at position 0 drives both wifiLock and btLock; the first put waits
                    // on the shared editor and is saved by the apply on the next line.
                    if(position==0) {
					    prefsEditor.putBoolean("wifiLock",false);
                        prefsEditor.putBoolean("btLock",false).apply();
                    }

                } else {
                    for (final AppItem i : selected) {
                        i.locked = true;
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                lockManager.setLocked(i.packageName, 1);
                            }
                        });
                    }
                    if(position==0) {
					    prefsEditor.putBoolean("wifiLock",true);
                        prefsEditor.putBoolean("btLock",true).commit();
                    }

                }
                adapter.notifyDataSetChanged();
            }
        });

		list.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
        adapter.setNavigationListener(this);

        // A second listener with the same locking logic is set after the first; it uses commit on
        // both paths.
        adapter.setSelectionListener(new AppListAdapter.SelectionListener() {
            @Override
            public void onSelection(View view, int position, ArrayList<AppItem> selected) {
                int selectedCount = 0;
                for (AppItem i : selected)
                    if (i.locked) selectedCount++;
                // An empty selection counts as all locked, so it takes the unlock branch and, at
                // position 0, still clears both flags.
                if (selectedCount == selected.size()) {
                    for (final AppItem i : selected) {
                        i.locked = false;
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                lockManager.setLocked(i.packageName, 0);

                            }
                        });


                    }
                    if(position==0){
                        prefsEditor.putBoolean("wifiLock",false);
                        prefsEditor.putBoolean("btLock",false).commit();
                    }

                } else {
                    for (final AppItem i : selected) {
                        i.locked = true;
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                lockManager.setLocked(i.packageName, 1);

                            }
                        });

                    }
                    if(position==0){
                        prefsEditor.putBoolean("wifiLock",true);
                        prefsEditor.putBoolean("btLock",true).commit();
                    }

                }
                adapter.notifyDataSetChanged();


            }
        });

            list.setAdapter(adapter);

        adapter.setItemClickListener(this);
		// The lock manager is fetched only after the adapter and listeners are wired; their
		// callbacks read this field when they run, not when they are created.
		lockManager=AppLockManager.getInstance(getActivity());

		// The package installer name depends on the API level: Marshmallow and later use the
		// Google package, older releases the AOSP one. Both it and systemui are registered as
		// excluded packages.
		lockManager.addExcludedPackage(
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "com.google.android.packageinstaller"
						: "com.android.packageinstaller", 0);
		lockManager.addExcludedPackage("com.android.systemui", 0);
        return list;
	}

}
