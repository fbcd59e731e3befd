// Stand-in for the Polypicker image picker library's thumbnail loader (of that library only
// GalleryFragment is in the project). It decodes a downscaled bitmap of an image off the UI
// thread, keeps recent ones in memory and sets it on the ImageView unless the view has been
// given another image meanwhile.
package nl.solmerel.polypicker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.solmerel.polypicker.R;

public class ImageFetcher {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final Context mContext;
    private final int mImageSize;
    private final LruCache<Uri, Bitmap> mCache = new LruCache<>(60);

    /**
     * @param imageSize the smallest edge, in pixels, that a thumbnail needs
     */
    public ImageFetcher(Context context, int imageSize) {
        mContext = context.getApplicationContext();
        mImageSize = imageSize;
    }

    public void loadImage(final Uri uri, final ImageView imageView) {
        imageView.setTag(R.id.pp__thumbnail_image, uri);
        Bitmap cached = mCache.get(uri);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(null);

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(uri);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCache.put(uri, bitmap);
                        if (uri.equals(imageView.getTag(R.id.pp__thumbnail_image))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = open(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int sampleSize = 1;
            while (bounds.outWidth / (sampleSize * 2) >= mImageSize && bounds.outHeight / (sampleSize * 2) >= mImageSize) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream in = open(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    // The gallery names images by their file path; the camera gives content URIs.
    private InputStream open(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return mContext.getContentResolver().openInputStream(uri);
    }
}
