/*
 * Reports whether any network known to the system is in the CONNECTED state, without checking that
 * it reaches the internet.
 */
package fingerprint.applock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class ConnectivityChecker {

    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(final Context context) {
        boolean result = false;

        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From Lollipop on it walks getAllNetworks; older releases use the deprecated
        // getAllNetworkInfo, hence the suppression. The first CONNECTED entry ends the loop with
        // true, and no networks gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final Network[] networks = connectivityManager.getAllNetworks();
            for (final Network network : networks) {
                final NetworkInfo info = connectivityManager.getNetworkInfo(network);
                // getNetworkInfo can return null for a network that is no longer valid, so such
                // entries are skipped.
                if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    result = true;
                    break;
                }
            }

        } else {
            if (connectivityManager != null) {
                final NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
                if (allNetworkInfo != null) {
                    for (final NetworkInfo networkInfo : allNetworkInfo) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            result = true;
                            break;
                        }
                    }

                }
            }
        }

        return result;
    }
}
