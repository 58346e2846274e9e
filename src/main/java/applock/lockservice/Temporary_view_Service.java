/*
 * Shows a bottom-of-screen overlay bar with a text and an icon for about four seconds, then
 * removes it. onCreate adds the bar once and starts a timer thread; each start command only swaps
 * the icon, and when the timer ends the service stops itself so onDestroy removes the view. The
 * bar lets touches and key input pass through to whatever is below it.
 */
package applock.lockservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import applock.master.AppUtils;

import fingerprint.applock.R;

public class Temporary_view_Service extends Service {
    public WindowManager windowManager;
    public View navBarView;
	DisplayMetrics metrics;
	WindowManager.LayoutParams layoutParams;
    ImageView iconView;
    
    public void onCreate() {
        super.onCreate();
        init();
    }
    
    
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only startService is expected.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, falls back to the launcher icon; an intent
        // without "showIcon" selects the other drawable.
        boolean show=true;
        if(intent!=null)show=intent.getBooleanExtra("showIcon",false);
        final Drawable icon=ContextCompat.getDrawable(this, show ?R.drawable.ic_launcher : R.drawable.scroll_find);
        // Posting queues the change on the view's message queue instead of setting it in the
        // middle of the start command.
        iconView.post(new Runnable() {
			
			
			public void run() {
				iconView.setImageDrawable(icon);
			}
		});
        // The service is not recreated if the process is killed, since the bar is only temporary.
        return START_NOT_STICKY;
    }
    public void init() {
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        addNavBar();
    }
    @SuppressLint({"InflateParams", "RtlHardcoded"})
	private void addNavBar() {
		try {
			metrics = new DisplayMetrics();
        	windowManager.getDefaultDisplay().getMetrics(metrics);


        	layoutParams = new WindowManager.LayoutParams();
        	this.navBarView = LayoutInflater.from(this).inflate(
        			R.layout.temporary_nav_bar, null);
        	iconView=navBarView.findViewById(R.id.imageView1);
        	TextView tv=navBarView.findViewById(R.id.textView1);
        	tv.setText(AppUtils.fromHtml(getResources().getString(R.string.tempvalue)));
        	this.layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        	this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        	this.layoutParams.x = 0;
        	this.layoutParams.y = 0;
        	if (Build.VERSION.SDK_INT < 26) {
        		this.layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        	} else {
        		this.layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        	}
        	// NOT_TOUCHABLE and NOT_FOCUSABLE let taps and keys go to the windows beneath, and
        	// LAYOUT_NO_LIMITS allows the window to extend past the screen decorations.
        	this.layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        			| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        			| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        			| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        	this.layoutParams.format = PixelFormat.TRANSPARENT;
        	// With gravity BOTTOM and x and y at 0, the full-width bar sits along the bottom edge.
        	this.layoutParams.gravity = Gravity.BOTTOM;
        	windowManager.addView(this.navBarView, this.layoutParams);
		} catch (Exception e) {
		}
		// removes the bar again after four seconds
		Thread thread=new Thread(){
			
			// The sleep runs off the main thread, and stopService is posted to the main looper;
			// this happens only if inflation set navBarView.
			public void run() {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					// the finally block stops the service
				}
				finally{
					if(Temporary_view_Service.this.navBarView!=null)
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						
						public void run() {
							Intent service=new Intent(getApplicationContext(),Temporary_view_Service.class);
							stopService(service);
						}
					});
				}
			}
		};
		// The timer starts once per service instance, so repeated start commands within the four
		// seconds do not extend it.
		thread.start();
    }
    /**
     * removeView throws if addView never succeeded; that case is ignored.
     */
    private void removeNavBar() {
		try {
			windowManager.removeView(this.navBarView);
		} catch (Exception e) {
		}
    }
    public void onDestroy() {
        super.onDestroy();
        removeNavBar();
    }    
}
