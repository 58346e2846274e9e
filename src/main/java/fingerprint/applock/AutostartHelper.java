/*
 * Opens the vendor screen where the user can let this app start automatically, chosen by the
 * lowercased device brand. For most brands it first checks that a vendor package is installed and
 * then shows an Allow dialog. The Allow click suspends the app lock on the calling
 * TroubleShootingActivity and tries one or more explicit activity components in turn, falling back
 * to a dialog that opens general Settings. isAutostartSupported tells the caller whether to show
 * the entry at all.
 */
package fingerprint.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.util.List;

public class AutostartHelper {

  /**
   * Package and activity class names of vendor screens; each brand method passes a package with
   * one of these activity names to launchComponent.
   */
  private String MIUI_SECURITY_PACKAGE = "com.miui.securitycenter";
  private String MIUI_AUTOSTART_ACTIVITY = "com.miui.permcenter.autostart.AutoStartManagementActivity";

  private String LETV_SAFE_PACKAGE = "com.letv.android.letvsafe";
  private String LETV_AUTOSTART_ACTIVITY = "com.letv.android.letvsafe.AutobootManageActivity";

  private String ASUS_MOBILE_MANAGER = "com.asus.mobilemanager";
  private String ASUS_POWER_SAVER_ACTIVITY = "com.asus.mobilemanager.powersaver.PowerSaverSettings";

  private String COLOROS_SAFE_CENTER = "com.coloros.safecenter";
  private String OPPO_SAFE_PACKAGE = "com.oppo.safe";
  private String COLOROS_STARTUP_ACTIVITY = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
  private String OPPO_STARTUP_ACTIVITY = "com.oppo.safe.permission.startup.StartupAppListActivity";
  private String COLOROS_STARTUP_APP_LIST_ACTIVITY = "com.coloros.safecenter.startupapp.StartupAppListActivity";

  private String IQOO_SECURE_PACKAGE = "com.iqoo.secure";
  private String VIVO_PERMISSION_MANAGER = "com.vivo.permissionmanager";
  private String IQOO_WHITE_LIST_ACTIVITY = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
  private String VIVO_BG_START_UP_ACTIVITY = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
  private String IQOO_BG_START_UP_ACTIVITY = "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager";

  private String EVENWELL_POWER_SAVING_PACKAGE = "com.evenwell.powersaving.g3";
  private String EVENWELL_EXCEPTION_ACTIVITY = "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity";




  private AutostartHelper()
  {
  }

  /**
   * Builds a new helper on every call; the object holds only constant names, so any instance
   * behaves the same.
   */
  public static AutostartHelper getInstance()
  {
    return new AutostartHelper();
  }

  /**
   * The brand is compared in lower case, so "Xiaomi" and "xiaomi" match alike; a brand without a
   * case does nothing.
   */
  public void openAutostartSettings(Activity activity)
  {
    switch (Build.BRAND.toLowerCase())
    {
      case "xiaomi":
        startXiaomiAutostart(activity);
        break;
      case "asus":
        startAsusAutostart(activity);
        break;
      case "honor":
        startHonorAutostart(activity);
        break;
      case "oppo":
        startOppoAutostart(activity);
        break;
      case "vivo":
        startVivoAutostart(activity);
        break;
      case "letv":
        startLetvAutostart(activity);
        break;
      case "nokia":
        startNokiaAutostart( activity);
        break;
    }
  }

  /**
   * Does nothing unless the MIUI security package is installed. The activity passed in must be a
   * TroubleShootingActivity, since the Allow handler casts it to call suspendAppLock.
   */
  private void startXiaomiAutostart(Activity activity)
  {

    if(isPackageInstalled(activity,MIUI_SECURITY_PACKAGE)){

      showAllowDialog(activity, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The cast sits inside the try here, so a failed cast and a failed launch both end in
          // the general settings dialog.
          try {
            ((TroubleShootingActivity) activity).suspendAppLock();
            launchComponent(activity, MIUI_SECURITY_PACKAGE, MIUI_AUTOSTART_ACTIVITY);

          }
          catch (Exception ex)
          {
            showAutostartDialog(activity);

          }
        }
      });
    }


  }


  /**
   * Opens the app's own AutostartActivity with the isHonor extra set, without any package check or
   * Allow dialog.
   */
  private void startHonorAutostart(Activity activity)
  {
    Intent intent = new Intent(activity,AutostartActivity.class);
    intent.putExtra("isHonor",true);
    activity.startActivity(intent);
  }
  private void startNokiaAutostart(Activity activity)
  {

    // The dialog is offered only when the Evenwell power-saving package is installed.
    if(isPackageInstalled(activity,EVENWELL_POWER_SAVING_PACKAGE)){

      showAllowDialog(activity, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          ((TroubleShootingActivity) activity).suspendAppLock();
          try{
            launchComponent(activity, EVENWELL_POWER_SAVING_PACKAGE, EVENWELL_EXCEPTION_ACTIVITY);
          }
          catch (Exception ex){
            showAutostartDialog(activity);
          }
        }
      });
    }

  }


  private void startVivoAutostart(Activity activity)
  {
    // Either package enables the dialog; the launch chain below then tries components from both.
    if(isPackageInstalled(activity,IQOO_SECURE_PACKAGE)||isPackageInstalled(activity,VIVO_PERMISSION_MANAGER)){

      showAllowDialog(activity, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          ((TroubleShootingActivity) activity).suspendAppLock();

          // Tries the iQOO whitelist screen first, then the Vivo background start-up manager, then
          // the iQOO background start-up manager; each failure moves to the next, and the last
          // failure shows the general settings dialog.
          try
          {
            launchComponent(activity, IQOO_SECURE_PACKAGE, IQOO_WHITE_LIST_ACTIVITY);

          }
          catch (Exception ex)
          {
            try{
              launchComponent(activity, VIVO_PERMISSION_MANAGER, VIVO_BG_START_UP_ACTIVITY);
            }
            catch (Exception e){
              try{
                launchComponent(activity, IQOO_SECURE_PACKAGE, IQOO_BG_START_UP_ACTIVITY);
              }
              catch (Exception e1){
                showAutostartDialog(activity);
              }
            }

          }

        }
      });
    }
  }

  private void startLetvAutostart(Activity activity)
  {
    // The dialog is offered only when LETV_SAFE_PACKAGE is installed.
    if(isPackageInstalled(activity,LETV_SAFE_PACKAGE)){

      showAllowDialog(activity, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          try {
            ((TroubleShootingActivity) activity).suspendAppLock();

            launchComponent(activity, LETV_SAFE_PACKAGE, LETV_AUTOSTART_ACTIVITY);

          }
          catch (Exception ex)
          {
            showAutostartDialog(activity);

          }
        }
      });
    }


  }

  private void startAsusAutostart(Activity activity)
  {
    if(isPackageInstalled(activity,ASUS_MOBILE_MANAGER)){


      showAllowDialog(activity, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Unlike the Xiaomi, Nokia, Vivo, Letv and Oppo handlers, a failed launch here shows no
          // settings dialog; it only restores the app lock, and the dialog is dismissed in both
          // cases.
          try {
            ((TroubleShootingActivity) activity).suspendAppLock();

            launchComponent(activity, ASUS_MOBILE_MANAGER, ASUS_POWER_SAVER_ACTIVITY);

          }
          catch (Exception ex)
          {

            ((TroubleShootingActivity)activity).resumeAppLock();

          }
          dialog.dismiss();
        }
      });
    }

  }



  private void startOppoAutostart(Activity activity)
  {
    if(isPackageInstalled(activity,COLOROS_SAFE_CENTER)||isPackageInstalled(activity,OPPO_SAFE_PACKAGE)){


      showAllowDialog(activity, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          ((TroubleShootingActivity) activity).suspendAppLock();

          // Components are tried in this order: the ColorOS startup list, the Oppo startup list,
          // then the ColorOS startupapp list, with the general settings dialog after all three
          // fail.
          try
          {
            launchComponent(activity, COLOROS_SAFE_CENTER, COLOROS_STARTUP_ACTIVITY);

          }
          catch (Exception ex)
          {
            try
            {
              launchComponent(activity, OPPO_SAFE_PACKAGE, OPPO_STARTUP_ACTIVITY);
            }
            catch (Exception exc)
            {
              try
              {
                launchComponent(activity, COLOROS_SAFE_CENTER, COLOROS_STARTUP_APP_LIST_ACTIVITY);
              }
              catch (Exception excep)
              {
                showAutostartDialog(activity);
              }
            }
          }

        }
      });
    }



  }








  /**
   * Used when no vendor screen opens: the button suspends the lock on the Settings package before
   * opening the general Settings screen; if that screen cannot start, a toast appears and the lock
   * is restored.
   */
  private void showAutostartDialog(Activity activity)
  {

    new AlertDialog.Builder(activity, R.style.CustomAlertTheme)
            .setTitle(R.string.enable_autostart)

            .setMessage(R.string.find_autostart_in_settings_)
            .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

                try{

                  ((TroubleShootingActivity)activity).suspendAppLock();
                  activity.startActivity(new Intent(Settings.ACTION_SETTINGS));

                }
                catch (Exception ex){
                  Toast.makeText(activity, R.string.couldnt_open_settnigs, Toast.LENGTH_SHORT).show();
                  ((TroubleShootingActivity)activity).resumeAppLock();

                }

              }
            }).show();
  }

  /**
   * Only an Allow button is set, so the lock is suspended only when that button is pressed;
   * backing out of the dialog changes nothing.
   */
  private void showAllowDialog(Activity activity,DialogInterface.OnClickListener onClickListener )
  {
    new AlertDialog.Builder(activity, R.style.CustomAlertTheme)
            .setTitle(R.string.allow_ato_start)

            .setMessage(R.string.find_autostart_in_settings_)
            .setPositiveButton(R.string.allow, onClickListener).show();
  }

  /**
   * startActivity throws when the named component does not exist; any failure is rethrown as a
   * plain checked Exception, so callers can chain fallbacks with try and catch.
   */
  private void launchComponent(Activity activity, String packageName, String componentName) throws Exception
  {
    try {

      Intent intent = new Intent();
      intent.setComponent(new ComponentName(packageName, componentName));
      activity.startActivity(intent);
    }
    catch (Exception ex) {
      throw new Exception();
    }
  }

  /**
   * True for the seven brands that openAutostartSettings switches on and also for samsung; any
   * other brand gives false.
   */
  public boolean isAutostartSupported(){
    boolean res = false;
    switch (Build.BRAND.toLowerCase())
    {
      case "xiaomi":
        res = true;
        break;
      case "asus":
        res = true;
        break;
      case "honor":
        res = true;
        break;
      case "oppo":
        res = true;
        break;
      case "vivo":
        res = true;
        break;
      case "letv":
        res = true;
        break;
      case "nokia":
        res = true;
        break;
      case "samsung":
        res = true;
        break;

    }

    return  res;
  }

  /**
   * Scans the full list of installed applications for an exact package name match; the cost grows
   * with the number of installed apps, and the Vivo and Oppo methods may call it twice.
   */
  private boolean isPackageInstalled(Activity activity, String packageName) {
    PackageManager pm = activity.getPackageManager();
    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
    for (ApplicationInfo packageInfo : packages) {
      if (packageInfo.packageName.equals(packageName)) return true;
    }
    return false;
  }

}
