/*
 * AsyncTask base that makes the given view visible before the background work and sets it to GONE
 * once the result is delivered; both steps run on the main thread, and a null view is allowed.
 */
package lock.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

/**
 * AsyncTask that shows a progress view while it runs.
 */
public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{

    private final View progressView;

    public ProgressTask(Activity activity, View progressView)
    {
        this.progressView = progressView;
    }

    @Override
    protected void onPreExecute()
    {
        if (progressView != null)
        {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Result result)
    {
        // Subclasses that override this must call super, or the view stays visible.
        if (progressView != null)
        {
            progressView.setVisibility(View.GONE);
        }
    }
}
