// Stand-in for an image-loader front: q(context).r(file).m(imageView) hands on to Glide.
package c.c.a;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;

public class e_2 {
    private final RequestManager manager;
    private RequestBuilder<?> request;

    private e_2(RequestManager manager) {
        this.manager = manager;
    }

    public static e_2 q(Context context) {
        return new e_2(Glide.with(context));
    }

    public e_2 r(File file) {
        request = manager.load(file);
        return this;
    }

    public void m(ImageView view) {
        request.into(view);
    }
}
