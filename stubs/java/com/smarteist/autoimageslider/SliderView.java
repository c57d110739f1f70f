// Small working replacement for the image slider library, which is not served here: one picture,
// loaded from its URL off the main thread.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SliderView extends ImageView {
    public SliderView(Context context) {
        super(context);
    }

    public void setImageScaleType(ScaleType scaleType) {
        setScaleType(scaleType);
    }

    /**
     * Downloads on a new thread for every call, with no cache; a failed or undecodable image
     * leaves the slide blank.
     */
    public void setImageUrl(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // The slide stays empty, as a picture that can't be had shows nothing.
                }
            }
        }).start();
    }
}
