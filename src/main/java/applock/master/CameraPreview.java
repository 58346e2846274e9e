/*
 * Sizes and centers a camera preview SurfaceView inside a ViewGroup and drives the camera from the
 * surface's lifecycle. The caller passes the SurfaceView and must add it as the first child,
 * because layout only positions child 0. setCamera reads the supported sizes and enables
 * autofocus, and the next measure stores the largest size in previewSize. surfaceCreated attaches
 * the preview display, surfaceChanged applies the picture size and starts the preview, and
 * surfaceDestroyed stops it. A camera set after the surface already exists misses surfaceCreated.
 */
package applock.master;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    Camera.Size previewSize;
    List<Camera.Size> supportedSizes;
    Camera camera;

    public CameraPreview(Context context, SurfaceView sv) {
        super(context);
        surfaceView = sv;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // SURFACE_TYPE_PUSH_BUFFERS is deprecated and only matters on old releases; newer ones
        // choose the type automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Picks the size with the greatest width*height, keeping the earlier entry on ties;
     * supportedSizes must be non-null and non-empty.
     */
    public Camera.Size getLargestSize() {
        Camera.Size largest = supportedSizes.get(0);
        for (Camera.Size size : supportedSizes) {
            if (size.height * size.width > largest.height * largest.width) {
                largest = size;
            }
        }
        return largest;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            if (changed && getChildCount() > 0) {
                final View child = getChildAt(0);
                final int width = r - l;
                final int height = b - t;
                int previewWidth = width;
                int previewHeight = height;
                // Once a size has been chosen, the camera's current preview size becomes the
                // aspect-ratio source; before that, the child fills the whole view.
                if (previewSize != null) {
                    Camera.Size shown = camera.getParameters().getPreviewSize();
                    previewWidth = shown.width;
                    previewHeight = shown.height;
                }
                // Center the child SurfaceView within the parent.
                if (width * previewHeight > height * previewWidth) {
                    // The cross-multiplied test found the view wider than the preview, so the
                    // child gets full height and a scaled width, with equal side margins.
                    final int scaledChildWidth = previewWidth * height / previewHeight;
                    child.layout((width - scaledChildWidth) / 2, 0,
                            (width + scaledChildWidth) / 2, height);
                } else {
                    // Otherwise the child gets full width and a scaled height. Example: with a
                    // 1080x1920 view and a 1920x1080 preview, 1080*1080 < 1920*1920, so the height
                    // is 1080*1080/1920 = 607 and the child spans 656 to 1263 vertically.
                    final int scaledChildHeight = previewHeight * width / previewWidth;
                    child.layout(0, (height - scaledChildHeight) / 2,
                            width, (height + scaledChildHeight) / 2);
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent allows; measuring is also where previewSize is refreshed
        // from supportedSizes.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (supportedSizes != null) {
            previewSize = getLargestSize();
        }
    }

    /**
     * Passing null only clears the field; the previous camera's preview is not stopped here.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (this.camera != null) {
            try {
                // These are picture sizes, so previewSize ends up as the largest picture size; the
                // layout follows the camera's preview size. requestLayout makes the next measure
                // pick it up.
                supportedSizes = this.camera.getParameters().getSupportedPictureSizes();
                requestLayout();
                // get Camera parameters
                Camera.Parameters params = this.camera.getParameters();
                List<String> focusModes = params.getSupportedFocusModes();
                // Autofocus is set only when the camera lists it; otherwise the parameters are
                // left untouched.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    // set the focus mode
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    // set Camera parameters
                    this.camera.setParameters(params);
                }

            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (camera != null) {
            try {
                // get Camera parameters
                Camera.Parameters params = camera.getParameters();
                // previewSize stays null until a measure pass has run after setCamera; the
                // resulting exception is logged, and the preview is still started below.
                params.setPictureSize(previewSize.width, previewSize.height);
                requestLayout();
                camera.setParameters(params);
            } catch (Exception ex) {
                Log.e("CameraPreview", "picture size not set", ex);
            }
            try {
                camera.startPreview();
            } catch (Exception ex) {
                Log.e("CameraPreview", "preview not started", ex);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            try {
                // The preview stops together with the surface; the camera itself is neither
                // released nor cleared here.
                camera.stopPreview();
            } catch (Exception ex) {

            }
        }
    }
}
