/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable: the served library decodes with a native library that
 * only Android has. This one shows the first frame (Android's own decoder) and keeps the animation state.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean running;

    public GifDrawable(InputStream stream) throws IOException {
        super((android.content.res.Resources) null, decode(stream));
    }

    private static Bitmap decode(InputStream stream) throws IOException {
        Bitmap frame = BitmapFactory.decodeStream(stream);
        if (frame == null) throw new IOException("not an image");
        return frame;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void recycle() {
        running = false;
        getBitmap().recycle();
    }
}
