/*
 * Turns the system's close-system-dialogs broadcast into home-key and recent-apps callbacks.
 * setListener must come before start, because it creates the receiver; start registers it with the
 * given context and stop unregisters it. Broadcasts with no reason, other reasons or no listener
 * are ignored.
 */
package applock.lockservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SystemDialogWatcher {
	 private Context context; 
	  private SystemDialogReceiver receiver;
	  private IntentFilter filter;
	  private SystemDialogListener listener;
	 
	  public interface SystemDialogListener { 
	    public void onRecentApps(); 
	 
	    public void onHomeKey(); 
	  } 
	 
	  public SystemDialogWatcher(Context context) { 
	    this.context = context; 
	    
	    filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); 
	  } 
	 
	  public void setListener(SystemDialogListener listener) { 
	    this.listener = listener; 
	   
	    // A new receiver is created on each call, so calling this after start leaves the
	    // registered receiver unreachable by stop.
	    receiver = new SystemDialogReceiver(); 
	  } 
	 
	  public void start() { 
	    if (receiver != null) { 
			context.registerReceiver(receiver, filter);
	    } 
	  } 
	 
	  /**
	   * Exceptions are swallowed, so stopping twice or before start does not throw.
	   */
	  public void stop() { 
	    try { 
	      if (receiver != null) { 
	    	  context.unregisterReceiver(receiver);
	      } 
	    } catch (Exception e) { 
	    } 
	  } 
	 
	  class SystemDialogReceiver extends BroadcastReceiver { 
	 
	    @Override 
	    public void onReceive(Context context, Intent intent) { 
	      String action = intent.getAction(); 
	      if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) { 
	        // The "reason" extra distinguishes the source; only "homekey" and "recentapps" are
	        // acted on.
	        String reason = intent.getStringExtra("reason"); 
	        if (reason != null&&listener!=null) { 
	          if (reason.equals("homekey")) { 
	            listener.onHomeKey(); 
	          } else if (reason.equals("recentapps")) { 
	            listener.onRecentApps(); 
	          } 
	        } 
	      }
	    } 
	  } 
}
