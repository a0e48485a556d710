/*
 * Fetches an image URL on a new thread for each call and decodes it sampled down near
 * REQUIRED_SIZE. It then posts the bitmap to the main looper, so the view is touched only on the
 * UI thread. The Handler, built from the context's main looper, is the only shared state, so the
 * loader can be made from any thread. Nothing is cached, and each call downloads again.
 */
package el7r.instadownload.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads thumbnails off the UI thread and sets them on their views.
 */
public class ImageLoader {

    /**
     * Lower bound in pixels: the sample size doubles only while both sides would still be at least
     * this large after the next halving.
     */
    static final int REQUIRED_SIZE = 150;

    Handler handler;

    public ImageLoader(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Fetches url and shows it, sampled down, in imageView. A null url or a failed fetch leaves
     * the view as it is.
     */
    public void DisplayImage(final String url, final ImageView imageView) {
        if (url == null) {
            return;
        }
        // The network read and the decoding run here, off the main thread; only the setImageBitmap
        // below is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url);
                // A null bitmap means the fetch or the decode failed, so the view keeps whatever
                // it showed.
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    private Bitmap decode(String url) {
        try {
            InputStream input = new URL(url).openStream();
            // The whole body is buffered in memory so it can be decoded twice, once for bounds and
            // once for pixels.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            input.close();
            byte[] data = bytes.toByteArray();

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only outWidth and outHeight are filled in; no pixel memory is allocated.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // For a 1080x1350 image: at 1 the halves are 540 and 675, so the size goes to 2; at 2
            // they are 270 and 337, so it goes to 4; at 4 the half width is 135, under 150, so it
            // stops and the image decodes at 270x337.
            while (bounds.outWidth / options.inSampleSize / 2 >= REQUIRED_SIZE
                    && bounds.outHeight / options.inSampleSize / 2 >= REQUIRED_SIZE) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            // Undecodable bytes don't land here: their bounds come back as -1, the loop is
            // skipped, and decodeByteArray returns null.
            e.printStackTrace();
            return null;
        }
    }
}
