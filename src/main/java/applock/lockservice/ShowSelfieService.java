/*
 * Shows a full-screen overlay with a stored photo, the time it was taken and the app it relates
 * to, read from four default-preference strings. onCreate checks overlay permission and the
 * "showSelfie" flag, then after 500 ms showSelfie builds the view, opens the overlay dialog and
 * clears the stored record so it is shown once. The service stops itself on screen off, the home
 * key, recent apps, any key press or the close button, and onDestroy tears down the dialogs, the
 * watcher and the receiver.
 */
package applock.lockservice;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.customphotoview.PhotoView;

import fingerprint.applock.MainActivity;
import fingerprint.applock.R;

import java.io.File;

public class ShowSelfieService extends Service{
	SharedPreferences prefs;
	private Dialog dialog;
	private View rootView;
	Dialog imageDialog;
	private SystemDialogWatcher dialogWatcher;
	/**
	 * Created on the thread running onCreate, the main thread, so the delayed showSelfie runs
	 * there and can touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Registered in onStartCommand and unregistered in onDestroy.
	 */
	BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(
					Intent.ACTION_SCREEN_OFF)) {
				stopSelf();
			}
		}
		
	};
	/**
	 * Filled by showSelfie; filePath is reused later by showImageDialog to load the enlarged
	 * image.
	 */
	String filePath,fileTime,appName,appPackage;
	
	public void onCreate() {
		super.onCreate();
		prefs= PreferenceManager.getDefaultSharedPreferences(this);
		// stopSelf does not return, so the next check still runs; clearing has already set
		// "showSelfie" to false in memory, so it stops again instead of scheduling the overlay.
		if(!LockLauncher.hasOverlayPermission(this)){
			clearSelfieState();
			stopSelf();
		}
		// The overlay appears 500 ms after creation; onDestroy removes this pending task if the
		// service stops first.
		if(!prefs.getBoolean("showSelfie", false))stopSelf();
		else handler.postDelayed(
				new Runnable() {
					
					public void run() {
						showSelfie();

					}
				},500);
		
	}
	
	void showSelfie(){
		filePath = prefs.getString("filePath", "");
		fileTime = prefs.getString("fileTime", "");
		appName = prefs.getString("appName", "");
		appPackage = prefs.getString("appPackage", "");
		// All four values must be non-empty; a record already consumed by clearSelfieState is all
		// empty, so a second start shows nothing.
		if(fileTime.equals("") || filePath.equals("") || appName.equals("") || appPackage.equals("")){
			stopSelf();
			return;
		}
		Bitmap appIcon=null;
		try {
		// The cast fails for icons that are not bitmaps, such as adaptive icons.
		appIcon=((BitmapDrawable) getPackageManager().getApplicationInfo(appPackage, 0)
				.loadIcon(getPackageManager())).getBitmap();
		} catch (Exception e) {
			// the app icon is simply left out
		}
		rootView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.show_selfie_layout, null);
		rootView.findViewById(R.id.close).setOnClickListener(
				new OnClickListener() {
					
					
					public void onClick(View v) {
						stopSelf();
					}
				});
		ImageView iv_selfie,iv_icon;
		iv_selfie = rootView.findViewById(R.id.iv_selfie);
		FrameLayout setting = rootView.findViewById(R.id.setting);
		TextView tv_text,tv_time;
		tv_text = rootView.findViewById(R.id.tv_text);
		tv_time = rootView.findViewById(R.id.tv_time);
		Button close = rootView.findViewById(R.id.close);
		iv_icon = rootView.findViewById(R.id.iv_icon);
		
		// Glide loads the file asynchronously into the view.
		Glide.with(this).load(new File(filePath)).into(iv_selfie);
		if(appIcon!=null)iv_icon.setImageBitmap(appIcon);
		tv_time.setText(fileTime);
		tv_text.setText(getString(R.string.this_person_snooped_on_your)+" "+appName);
		
		close.setOnClickListener(
				new OnClickListener() {
					
					
					public void onClick(View v) {
						stopSelf();
					}
				});
		// Opens the main screen as a new task, since a service has no task of its own, and then
		// ends the overlay.
		setting.setOnClickListener(
				new OnClickListener() {
					
					
					public void onClick(View v) {
						Intent i=new Intent(getApplicationContext(), MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						stopSelf();
					}
				});
		showSelfieDialog();
		// Opens the store page for this app's own package name, then stops the service.
		rootView.findViewById(R.id.imageView1).setOnClickListener(
				new OnClickListener() {
					
					
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="
										+ getPackageName()));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						stopSelf();
					}
				});
		iv_selfie.setOnClickListener(
				new OnClickListener() {
					
					
					public void onClick(View v) {
						showImageDialog();
					}
				});
		// Runs after the dialog is shown, so the stored record and flag are consumed even if the
		// user never interacts.
		clearSelfieState();
	}
	public void clearSelfieState(){
		SharedPreferences.Editor edit=prefs.edit();
		edit.putString("filePath", "");
		edit.putString("fileTime", "");
		edit.putString("appName", "");
		edit.putString("appPackage", "");
		edit.putBoolean("showSelfie", false);
		edit.apply();
	}
	/**
	 * The guard keeps repeated calls from stacking a second overlay dialog.
	 */
	void showSelfieDialog(){
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		dialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setCanceledOnTouchOutside(false);
		// Being non-cancelable, back and outside touches do not dismiss it; keys reach the
		// listener below.
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// API 26+ requires TYPE_APPLICATION_OVERLAY for overlay windows; older releases use
		// TYPE_PHONE, both needing the overlay permission.
		if (Build.VERSION.SDK_INT >= 26) {
			dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else
			dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_PHONE);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		dialog.setContentView(rootView);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setWindowAnimations(
				android.R.style.Animation_Toast);
		dialog.setOnKeyListener(new OnKeyListener() {
			
			
			public boolean onKey(DialogInterface dialogInterface,
					int keyCode, KeyEvent event) {
				// any key first closes the enlarged image, otherwise the service
				if (imageDialog != null && imageDialog.isShowing()) {
					imageDialog.dismiss();
					return true;
				}
				stopSelf();
				return true;
			}
		});
		dialog.show();
		// The watcher is created only after the dialog is shown and is stopped in onDestroy; home
		// or recent apps ends the service.
		dialogWatcher = new SystemDialogWatcher(getApplicationContext());
		dialogWatcher.setListener(new SystemDialogWatcher.SystemDialogListener() {
			
			
			public void onRecentApps() {
				stopSelf();
			}
			
			
			public void onHomeKey() {
				stopSelf();
			}
		});
		dialogWatcher.start();
		// The root view takes focus so key events reach the dialog's key listener.
		rootView.setFocusable(true);
		rootView
				.setFocusableInTouchMode(true);
		rootView.requestFocus();
	}
	/**
	 * A new dialog is built on each tap and replaces the field, so onDestroy can dismiss only the
	 * latest one.
	 */
	public void showImageDialog() {
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.show_image_view, null);
		imageDialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT >= 26) {
			imageDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else
			imageDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_PHONE);
		imageDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		imageDialog.setContentView(view);
		imageDialog.getWindow().setGravity(Gravity.CENTER);
		imageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		imageDialog.getWindow().setWindowAnimations(
				android.R.style.Animation_Toast);
		Glide.with(this).load(new File(filePath)).into((PhotoView) view.findViewById(R.id.image));
		view.findViewById(R.id.close).setOnClickListener(
				new OnClickListener() {
					
					
					public void onClick(View v) {
						imageDialog.dismiss();
					}
				});
		imageDialog.show();
	}
	
	/**
	 * onDestroy must run for teardown to happen, since stopSelf is the only exit used throughout.
	 */
	public void onDestroy() {
		super.onDestroy();
		// a selfie not yet shown is not shown after the service has stopped
		handler.removeCallbacksAndMessages(null);
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (imageDialog != null && imageDialog.isShowing()) {
				imageDialog.dismiss();
			}
			if (dialogWatcher != null) {
				dialogWatcher.stop();
			}
			// The surrounding catch also absorbs the exception unregisterReceiver throws for a
			// receiver that was never registered.
			unregisterReceiver(screenOffReceiver);
		} catch (Exception e) {
		}
	}

	
	/**
	 * Registration happens per start command, so the screen-off receiver is active only once the
	 * service has been started.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter offFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOffReceiver, offFilter);
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Binding is not supported; the service is used only through startService.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}
}
