/*
 * Loads, decodes and prepares user pictures. Glide fills an ImageView from an id or URL, with a
 * progress bar and callbacks. Pictures picked through content or file URIs are resolved to
 * filesystem paths, scaled, rotated by their EXIF orientation, centre-cropped and written back
 * out. getPath is the shared resolver behind map, preparePicture and the private bitmap writer,
 * and returns null when it cannot resolve a URI. Scaled decodes first read only the bounds so the
 * sample size is known before the full decode, and missing or unresolvable sources fall back to
 * the default avatar drawable.
 */
package com.alvafen.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class PictureMapper {
    /**
     * allocatePictureFile appends this suffix after an underscore, so every name ends in _.jpg.
     */
    private static String PICTURE_EXT = ".jpg";
    private static final String TAG = "PictureMapper";
    /**
     * Prepared pictures are bounded by 500x500. Thumbnails use 250x188, which is also the size
     * given to Glide's download-only request.
     */
    private static int TARGET_HEIGHT = 500;
    private static int TARGET_THUMB_HEIGHT = 188;
    private static int TARGET_THUMB_WIDTH = 250;
    private static int TARGET_WIDTH = 500;
    public static Map<String, Integer> resourceMap = new HashMap<String, Integer>();

    /**
     * Maps an EXIF orientation value to a clockwise rotation and says whether width and height
     * swap. Value 3 is 180 degrees, 6 is 90 and 8 is 270, and the last two swap aspect. Any other
     * value, including 1 and the mirrored orientations, means no rotation.
     */
    private static class Rotation {
        private int degrees;
        private boolean reverseAspect;

        private Rotation(int raw) {
            switch (raw) {
                case 3:
                    this.degrees = 180;
                    this.reverseAspect = false;
                    return;
                case 6:
                    this.degrees = 90;
                    this.reverseAspect = true;
                    return;
                case 8:
                    this.degrees = 270;
                    this.reverseAspect = true;
                    return;
                default:
                    this.degrees = 0;
                    this.reverseAspect = false;
                    return;
            }
        }

        /**
         * Returning null for no rotation lets callers skip the extra bitmap copy; otherwise each
         * call builds a new matrix.
         */
        private Matrix getMatrix() {
            if (this.degrees == 0) {
                return null;
            }
            Matrix m = new Matrix();
            m.postRotate((float) this.degrees);
            return m;
        }

        private boolean isReversed() {
            return this.reverseAspect;
        }
    }

    /**
     * Shorthand with the home-scene flag off and no-op load callbacks.
     */
    public static void setImage(ImageView image, ProgressBar mProgress, String pictureIdOrURL, String lastPictureUpdate) {
        setImage(image, mProgress, pictureIdOrURL, lastPictureUpdate, false);
    }

    /**
     * Shows the spinner, then lets Glide load the id or URL as a bitmap into the view, and the
     * listener hides the spinner and forwards success or failure to the callback. A null or empty
     * source skips Glide and shows the default avatar at once.
     */
    public static void setImage(final ImageView image, final ProgressBar mProgress, final String pictureIdOrURL, final String lastPictureUpdate, boolean mIsMyHomeScene, final PictureMapperListener pictureMapperListener) {
        mProgress.setVisibility(View.VISIBLE);
        AviOnLogger.d(TAG, "pictureIdOrURL: " + pictureIdOrURL);
        if (pictureIdOrURL == null || pictureIdOrURL.isEmpty()) {
            mProgress.setVisibility(View.GONE);
            image.setImageResource(getDefaultImage());
            return;
        }
        RequestListener<String, Bitmap> listener = new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                AviOnLogger.d(TAG, "Error loading Image: " + pictureIdOrURL);
                mProgress.setVisibility(View.GONE);
                pictureMapperListener.onLoadError();
                // Returning false lets Glide go on with its normal failure handling on the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                mProgress.setVisibility(View.GONE);
                pictureMapperListener.onLoadComplete();
                AviOnLogger.d(TAG, "from memory cache: " + isFromMemoryCache);
                // False again leaves Glide to set the bitmap on the ImageView itself.
                return false;
            }
        };
        // lastPictureUpdate becomes the cache signature, so a new value makes Glide treat the
        // picture as a different entry and fetch it again rather than reuse a cached bitmap.
        AviOnLogger.d(TAG, "lastPictureUpdate: " + lastPictureUpdate);
        AviOnLogger.d(TAG, "hasShadow: " + mIsMyHomeScene);
        // A null lastPictureUpdate is replaced by an empty string before it is passed to StringSignature.
        Glide.with(AviOnApplication.getInstance()).load(pictureIdOrURL).asBitmap().listener(listener).placeholder((Drawable) null).signature(new StringSignature(lastPictureUpdate != null ? lastPictureUpdate : "")).diskCacheStrategy(DiskCacheStrategy.ALL).into(image);
    }

    /**
     * With no-op callbacks, only the progress bar reflects how the load ended.
     */
    public static void setImage(ImageView image, ProgressBar mProgress, String pictureIdOrURL, String lastPictureUpdate, boolean mIsMyHomeScene) {
        setImage(image, mProgress, pictureIdOrURL, lastPictureUpdate, mIsMyHomeScene, new PictureMapperListener() {
            public void onLoadComplete() {
            }

            public void onLoadError() {
            }
        });
    }

    /**
     * Pre-fetches the URL into Glide's disk cache at thumbnail size. future.get blocks the calling
     * thread until the download ends, and an interruption or a failed download is only logged.
     */
    public static void saveBitmap(String url) {
        AviOnLogger.d(TAG, "saveBitmap: " + url);
        FutureTarget<File> future = Glide.with(AviOnApplication.getInstance()).load(url).downloadOnly(TARGET_THUMB_WIDTH, TARGET_THUMB_HEIGHT);
        try {
            File cacheFile = future.get();
        } catch (InterruptedException e) {
            AviOnLogger.e(TAG, "InterruptedException: " + e);
            e.printStackTrace();
        } catch (ExecutionException e2) {
            AviOnLogger.e(TAG, "ExecutionException: " + e2);
            e2.printStackTrace();
        }
    }

    /**
     * A null path, or one starting with /resource, gives the default avatar. Anything else is
     * parsed as a URI and decoded, scaled to thumbnail size when isThumb is set.
     */
    public static Drawable map(String path, boolean isThumb) {
        if (path == null || path.startsWith("/resource")) {
            return fromIcon(getDefaultImage());
        }
        return fromUri(Uri.parse(path), isThumb);
    }

    public static Uri getOutputPictureFileUri(String file) {
        return Uri.fromFile(allocatePictureFile(file));
    }

    /**
     * Names a file in the app cache directory, so file "42" becomes IMG_42_.jpg. The file itself
     * is not created here.
     */
    private static File allocatePictureFile(String file) {
        File mediaStorageDir = AviOnApplication.getInstance().getCacheDir();
        String filename = "IMG_" + file + "_" + PICTURE_EXT;
        AviOnLogger.d(TAG, "filename: " + filename);
        return new File(mediaStorageDir, filename);
    }

    /**
     * EXIF orientation is read first so the bounds are measured as displayed. A 4000x3000 stored
     * image tagged 6 counts as 3000 wide and 4000 high, giving inSampleSize min(3000/500,
     * 4000/500) = 6, which the decoder rounds down to a power of two, 4. A rotated result is a new
     * bitmap.
     */
    private static Bitmap scaleAndRotateBitmap(String pathname, int targetWidth, int targetHeight) {
        Rotation rotation = fetchRotation(pathname);
        BitmapFactory.Options defaultBo = new BitmapFactory.Options();
        defaultBo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathname, defaultBo);
        int width = rotation.isReversed() ? defaultBo.outHeight : defaultBo.outWidth;
        int height = rotation.isReversed() ? defaultBo.outWidth : defaultBo.outHeight;
        // An image smaller than the target gives 0 or 1 here, and either value decodes at full
        // size.
        defaultBo.inSampleSize = Math.min(width / targetWidth, height / targetHeight);
        defaultBo.inJustDecodeBounds = false;
        defaultBo.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(pathname, defaultBo);
        if (rotation.getMatrix() == null) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation.getMatrix(), true);
    }

    /**
     * Stays at 1, normal orientation, when the file has no tag or its EXIF data cannot be read.
     */
    private static Rotation fetchRotation(String path) {
        int rotation = 1;
        try {
            rotation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        } catch (IOException e) {
        }
        return new Rotation(rotation);
    }

    /**
     * Centre-crops to at most width x height, so an 800x600 bitmap cropped to 500x500 starts at
     * (150, 50). A side already smaller than the target is kept whole from offset 0.
     */
    private static Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createBitmap(bitmap, Math.max(0, (bitmap.getWidth() - width) / 2), Math.max(0, (bitmap.getHeight() - height) / 2), Math.min(width, bitmap.getWidth()), Math.min(height, bitmap.getHeight()));
    }

    /**
     * Resolves the output URI to a path and writes the bitmap there as PNG. Any failure, including
     * a URI that getPath cannot resolve, is caught and only printed, so callers see no error.
     */
    private static void saveBitmap(Bitmap bitmap, Uri output, Context context) {
        try {
            FileOutputStream out = new FileOutputStream(getPath(context, output));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close errors are ignored so they cannot hide the decode result or its exception.
     */
    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Overwrites the picture in place.
     */
    public static void preparePicture(Uri file) throws FileNotFoundException {
        preparePicture(file, file);
    }

    /**
     * Writes a centre-cropped picture bounded by 500x500 to output. Paths that getPath resolves go
     * through scaleAndRotateBitmap, and a Drive URI with no local path is decoded from streams
     * without EXIF rotation. Anything else throws FileNotFoundException, as does a stream that
     * cannot be opened.
     */
    public static void preparePicture(Uri input, Uri output) throws FileNotFoundException {
        Bitmap bitmap;
        Context context = AviOnApplication.getInstance();
        String path = getPath(context, input);
        if (path == null && isGoogleDriveUri(input)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream boundsIn = context.getContentResolver().openInputStream(input);
            try {
                BitmapFactory.decodeStream(boundsIn, null, options);
            } finally {
                closeQuietly(boundsIn);
            }
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            options.inSampleSize = Math.min(imageWidth / TARGET_WIDTH, imageHeight / TARGET_HEIGHT);
            options.inJustDecodeBounds = false;
            // A second stream is needed because the bounds pass consumed the first.
            InputStream decodeIn = context.getContentResolver().openInputStream(input);
            try {
                bitmap = BitmapFactory.decodeStream(decodeIn, null, options);
            } finally {
                closeQuietly(decodeIn);
            }
        } else if (path != null) {
            bitmap = scaleAndRotateBitmap(path, TARGET_WIDTH, TARGET_HEIGHT);
        } else {
            throw new FileNotFoundException();
        }
        saveBitmap(cropBitmap(bitmap, TARGET_WIDTH, TARGET_HEIGHT), output, context);
    }

    /**
     * Thumbnails are scaled and EXIF-rotated, while full-size decodes read the file as stored,
     * with no sampling or rotation. An unresolvable URI gives the default avatar.
     */
    private static Drawable fromUri(Uri uri, boolean isThumb) {
        Context context = AviOnApplication.getInstance();
        String path = getPath(context, uri);
        if (path == null) {
            return defaultPicture();
        }
        Bitmap b;
        if (isThumb) {
            b = scaleAndRotateBitmap(path, TARGET_THUMB_WIDTH, TARGET_THUMB_HEIGHT);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            b = BitmapFactory.decodeFile(path, options);
        }
        return new BitmapDrawable(context.getResources(), b);
    }

    private static Drawable fromIcon(int path) {
        return AviOnApplication.getInstance().getResources().getDrawable(path);
    }

    public static int getDefaultImage() {
        return R.drawable.avatar_thumb_selector;
    }

    public static Drawable defaultPicture() {
        return fromIcon(getDefaultImage());
    }

    /**
     * Turns a URI into a filesystem path, or null, and on API 19+ splits document URIs by
     * provider. An external-storage id like primary:DCIM/a.jpg becomes the external storage root
     * plus DCIM/a.jpg, and non-primary volumes give null. Download ids are numeric and looked up
     * in public downloads, and a media id like image:17 queries that media table for _id 17. Plain
     * content URIs give the Photos last segment or the _data column, and file URIs give their
     * path.
     */
    @SuppressLint({"NewApi"})
    private static String getPath(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String[] split;
            if (isExternalStorageDocument(uri)) {
                split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // Long.valueOf throws NumberFormatException when the document id is not numeric.
                return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri)).longValue()), null, null);
            } else {
                if (isMediaDocument(uri)) {
                    split = DocumentsContract.getDocumentId(uri).split(":");
                    String type = split[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri)) {
                return uri.getLastPathSegment();
            }
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Reads the _data column of the first matching row, giving null when the query returns no
     * cursor or no rows. getColumnIndexOrThrow throws if the provider lacks the column, and the
     * cursor is closed on every path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = new String[]{column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                String string = cursor.getString(cursor.getColumnIndexOrThrow(column));
                return string;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Each is*Uri check compares only the URI authority with one fixed provider authority.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isGoogleDriveUri(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority());
    }
}
