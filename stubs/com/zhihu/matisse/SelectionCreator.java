/*
 * Stand-in for Matisse's SelectionCreator (see Matisse.java). The options that shape Matisse's own
 * picker screen are kept here; forResult opens the system's image picker for result. The camera
 * is not rebuilt.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.List;

public final class SelectionCreator {
    private final Activity activity;
    private boolean capture, countable, showSingleMediaType, originalEnable, autoHideToolbar;
    private int maxSelectable = 1, gridExpectedSize, orientation, maxOriginalSize;
    private float thumbnailScale;
    private CaptureStrategy captureStrategy;
    private GlideEngine imageEngine;
    private OnSelectedListener onSelectedListener;
    private OnCheckedListener onCheckedListener;

    SelectionCreator(Activity activity) {
        this.activity = activity;
    }

    public SelectionCreator capture(boolean enable) { capture = enable; return this; }

    public SelectionCreator countable(boolean countable) { this.countable = countable; return this; }

    public SelectionCreator captureStrategy(CaptureStrategy strategy) { captureStrategy = strategy; return this; }

    public SelectionCreator maxSelectable(int max) { maxSelectable = max; return this; }

    public SelectionCreator gridExpectedSize(int size) { gridExpectedSize = size; return this; }

    public SelectionCreator restrictOrientation(int orientation) { this.orientation = orientation; return this; }

    public SelectionCreator thumbnailScale(float scale) { thumbnailScale = scale; return this; }

    public SelectionCreator imageEngine(GlideEngine engine) { imageEngine = engine; return this; }

    public SelectionCreator setOnSelectedListener(OnSelectedListener listener) { onSelectedListener = listener; return this; }

    public SelectionCreator showSingleMediaType(boolean single) { showSingleMediaType = single; return this; }

    public SelectionCreator originalEnable(boolean enable) { originalEnable = enable; return this; }

    public SelectionCreator maxOriginalSize(int size) { maxOriginalSize = size; return this; }

    public SelectionCreator autoHideToolbarOnSingleTap(boolean enable) { autoHideToolbar = enable; return this; }

    public SelectionCreator setOnCheckedListener(OnCheckedListener listener) { onCheckedListener = listener; return this; }

    /**
     * Only maxSelectable is read here, and only to allow multiple picks; the system picker sets no
     * upper count, whereas Matisse's own screen stops at maxSelectable. The stored listeners are
     * never called, unlike in Matisse, which calls them as the user picks.
     */
    public void forResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
        activity.startActivityForResult(intent, requestCode);
    }

    public interface OnSelectedListener {
        void onSelected(List<Uri> uriList, List<String> pathList);
    }

    public interface OnCheckedListener {
        void onCheck(boolean isChecked);
    }
}
