// Stand-in for a support-library drawable helper: e(context, id) hands on to androidx.core's ContextCompat.
package b.g.d;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class a_2 {
    public static Drawable e(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }
}
