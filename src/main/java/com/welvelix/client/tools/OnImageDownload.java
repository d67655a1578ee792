/*
 * Callback that receives a downloaded bitmap, its network path and the target ImageView.
 */
package com.welvelix.client.tools;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownload {
    public void onDownloadSucc(Bitmap bitmap, String netPath, ImageView imageView);
}
