package com.htc.vr.sdk.overlay;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The ImageSlider
 * <p>
 * This object can cycle image files from an assets folder in order.
 * 
 */
public class ImageSlider {
    public interface OnDrawListener {
        /**
         * OnDraw callback.
         * 
         * @param bitmap the bitmap will be showed next
         */
        public void onDraw(Bitmap bitmap);
    }

    public interface OnErrorListener {
        /**
         * OnError callback.
         * 
         * @return true disables onDraw.
         */
        public boolean onError();
    }

    private static final String   TAG                           = "ImageSlider";
    private OnDrawListener        mOnDrawListener               = null;
    private OnErrorListener       mOnErrorListener              = null;
    private boolean               mIsStarted                    = false;
    /**
     * With index 1 this gives "Loading_128_80f/Loading_128_80f_0001.png", since the index is
     * formatted as at least three digits.
     */
    private String                mFileNamePrefix               = "Loading_128_80f/Loading_128_80f_0";
    private String                mFileExt                      = ".png";
    private int                   mDefaultWidth                 = 128;
    private int                   mDefaultHeight                = 128;
    private int                   mWidth                        = mDefaultWidth;
    private int                   mHeight                       = mDefaultHeight;
    private Context               mContext                      = null;
    /**
     * Created at construction, so it binds to the constructing thread's Looper; that thread must
     * have one, and every frame callback runs on it.
     */
    private Handler               mHandler                      = new Handler();
    private int                   mDefaultImageFileStartIndex   = 1;
    private int                   mImageFileIndex               = mDefaultImageFileStartIndex;
    private int                   mImageFileIndexMax            = 80;
    private int                   mImageSlideMs                 = 16;
    /**
     * Together with mImageSlideMs the pause between frames is 16 ms + 666666 ns, about 16.67 ms.
     */
    private int                   mImageSlideNs                 = 666666;                    // 0.0166666 s
    private Runnable              mRunnable;
    private List<Bitmap>          mBitmap;

    /**
     * Set onDraw listener
     * 
     * @param l OnDrawListener
     */
    public void setOnDrawListener(OnDrawListener l) {
        mOnDrawListener = l;
    }

    /**
     * Set onError listener.
     * <p>
     * If onError returns true, it pauses onDraw.
     * 
     * @param l OnErrorListener
     */
    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    /**
     * Construct ImageSlider.
     * 
     * @param context context
     * @param bitmap pre-load bitmaps to memory
     */
    public ImageSlider(Context context, List<Bitmap> bitmap) {
        // Start index is forced to 0 because frames are read by list position, not file number.
        mContext = context;
        mBitmap = bitmap;
        mDefaultImageFileStartIndex = 0;
        mImageFileIndex = mDefaultImageFileStartIndex;
        mRunnable = new Runnable() {
            public void run() {
                // stop() clears mIsStarted, so a run that was already queued ends here instead of
                // rescheduling.
                if (!mIsStarted) {
                    Log.d(TAG, "mIsStarted = " + mIsStarted);
                    return;
                }
                if (mOnErrorListener != null) {
                    // While onError returns true the runnable reposts itself without drawing or
                    // advancing, so the slider polls until the error clears.
                    if (mOnErrorListener.onError()) {
                        mHandler.post(mRunnable);
                        return;
                    }
                }
                // Post-increment: frame k is drawn, then the index points at k+1. An empty list
                // makes get(0) throw.
                Bitmap bitmap = mBitmap.get(mImageFileIndex++);
                if (mOnDrawListener != null && bitmap != null) {
                    mOnDrawListener.onDraw(bitmap);
                } else {
                    Log.d(TAG, "cannot find index = " + mImageFileIndex);
                }
                // Wraps after the last element, so frames cycle 0..size-1.
                if (mImageFileIndex == mBitmap.size()) {
                    mImageFileIndex = mDefaultImageFileStartIndex; // reset the file index
                }
                // The sleep runs on the handler's thread, blocking it between frames. A negative
                // ms or a ns outside 0..999999 makes sleep throw, and the frame follows with no
                // pause.
                try {
                    Thread.sleep(mImageSlideMs, mImageSlideNs);
                } catch (Exception e) {
                }
                mHandler.post(mRunnable);
            }
        };
        Log.d(TAG, "ImageSlider() mBitmap.size = " + mBitmap.size());
    }

    /**
     * Construct ImageSlider.
     * <p>
     * If you want to set a custom filename, use this constructor.
     * 
     * @param context context
     * @param startIndex the filename start index
     * @param maxIndex the filename max index
     * @param prefix the filename prefix like "loading0"
     * @param ext the filename ext like ".png"
     */
    public ImageSlider(Context context, int startIndex, int maxIndex, String prefix, String ext) {
        mContext = context;
        mDefaultImageFileStartIndex = startIndex;
        mImageFileIndex = mDefaultImageFileStartIndex;
        mImageFileIndexMax = maxIndex;
        mFileNamePrefix = prefix;
        mFileExt = ext;
        mRunnable = new Runnable() {
            public void run() {                
                if (!mIsStarted) {
                    Log.d(TAG, "mIsStarted = " + mIsStarted);
                    return;
                }
                if (mOnErrorListener != null) {
                    if (mOnErrorListener.onError()) {
                        Log.d(TAG, "onError occurred, stop runnable");
                        // Unlike the list variant, an error ends the slide and resets the index;
                        // start() is needed to resume.
                        stop(); // stop all callbacks means we should stop runnable
                        return;
                    }
                }
                String fileName = getLoadingFileName(mImageFileIndex++);
                // Returning without reposting ends the loop while mIsStarted stays true, so
                // start() refuses until stop() is called.
                if (fileName == null || fileName.isEmpty()) {
                    Log.d(TAG, "Invalid fileName = " + fileName + "reset ImageSliders");
                    mImageFileIndex = mDefaultImageFileStartIndex; // reset to default
                    return;
                }
                Bitmap bitmap = getBitmapFromAsset(fileName);
                if (bitmap == null) {
                    Log.d(TAG, "Invalid fileName from asset folder = " + fileName + "reset ImageSliders");
                    mImageFileIndex = mDefaultImageFileStartIndex; // reset to default
                    return;
                }
                if (mOnDrawListener != null && bitmap != null) {
                    mOnDrawListener.onDraw(bitmap);
                }
                // The bitmap is recycled right after onDraw returns, so a listener must finish
                // with it, or copy it, inside the callback.
                if (bitmap != null) bitmap.recycle();
                // maxIndex is inclusive: with start 1 and max 80, files 001 through 080 are shown,
                // then the index returns to 1.
                if (mImageFileIndex > mImageFileIndexMax) {
                    mImageFileIndex = mDefaultImageFileStartIndex; // reset the file index
                }
                try {
                    Thread.sleep(mImageSlideMs, mImageSlideNs);
                } catch (Exception e) {
                }
                mHandler.post(mRunnable);
            }
        };
        Log.d(TAG, "ImageSlider() mImageFileIndex = " + mImageFileIndex + ", mImageFileIndexMax = " + mImageFileIndexMax
                + ", mFileNamePrefix = " + mFileNamePrefix + ", mFileExt = " + mFileExt);
    }

    /**
     * Start slide.
     */
    public void start() {
        if (mIsStarted) {
            Log.d(TAG, "start() failed, please call stop()");
            return;
        }
        // stop() resets the index and drops queued callbacks, so the first frame is always the
        // start index.
        stop();
        Log.d(TAG, "start()");
        mIsStarted = true;
        mHandler.post(mRunnable);
    }

    /**
     * Stop slide.
     */
    public void stop() {
        Log.d(TAG, "stop()");
        mImageFileIndex = mDefaultImageFileStartIndex;
        mHandler.removeCallbacks(mRunnable);
        mIsStarted = false;
    }

    /**
     * Resize images.
     * <p>
     * Resize width and height. The default value is 128 * 128.
     * 
     * @param width image width
     * @param height image height
     */
    public void setResize(int width, int height) {
        mWidth = width;
        mHeight = height;
        Log.d(TAG, "setResize() mWidth = " + mWidth + ", mHeight = " + mHeight);
    }

    /**
     * Set image slider ms.
     * <p>
     * The default ms is 16.
     * 
     * @param ms integer ms
     */
    public void setSlideMs(int ms) {
        mImageSlideMs = ms;
        Log.d(TAG, "setSlideMs() mImageSlideMs = " + mImageSlideMs);
    }

    /**
     * Set image slider ns
     * <p>
     * The default ns is 666666.
     * 
     * @param ns integer ns
     */
    public void setSlideNs(int ns) {
        // Must stay within 0..999999, the range Thread.sleep accepts for its nanosecond argument.
        mImageSlideNs = ns;
        Log.d(TAG, "setSlideNs() mImageSlideNs = " + mImageSlideNs);
    }

    /**
     * Get the image.
     * <p>
     * Get the bitmap from the asset folder.
     * 
     * @param filePath image file path
     */
    public Bitmap getBitmapFromAsset(String filePath) {
        AssetManager assetManager = mContext.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            Log.d(TAG, "getBitmapFromAsset() e = " + e);
        }
        if (bitmap != null) {
            // The decoded size replaces the defaults, so scaling happens only when setResize asked
            // for a different size. Example: a 128x128 asset with setResize(256, 256) returns a
            // scaled copy and recycles the decoded one.
            mDefaultWidth = bitmap.getWidth();
            mDefaultHeight = bitmap.getHeight();
        }
        Bitmap resizeBitmap = bitmap;
        if (bitmap != null) {
            if (mWidth != mDefaultWidth || mHeight != mDefaultHeight) {
                resizeBitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
                bitmap.recycle();
            }
        }
        return resizeBitmap;
    }

    /**
     * Get the file name.
     * 
     * @param number image index
     * 
     * @return String file name
     */
    public String getLoadingFileName(int number) {
        String fileName = "";
        // Negative numbers yield "", which the slide loop treats as the end. Prefix "loading0"
        // with 7 and ".png" gives "loading0007.png"; 1000 gives "loading01000.png".
        if (number >= 0) {
            fileName = mFileNamePrefix + String.format("%03d", number) + mFileExt;
        }
        return fileName;
    }
}
