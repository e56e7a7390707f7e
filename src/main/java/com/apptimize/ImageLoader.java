/*
 * Loads bitmaps by URI on a shared executor, checking a per-app file cache before the network. A
 * load runs fetchAndDeliver on the executor: a disk hit for a supported scheme is delivered at
 * once; otherwise the image is downloaded, its bytes cached and decoded. UriLatchRegistry
 * coordinates loads of one URI: a blocked request waits, then reads only from disk. Disk access
 * relaxes the StrictMode thread policy and restores it afterwards.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ImageLoader {

    /**
     * Indices 7 and 8 are the accepted URI schemes, index 0 the cache directory name, the rest log
     * messages.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    private static final String logTag = ImageLoader.class.getSimpleName();

    private ImageCallback callback;
    private ExecutorService executor;
    Context context;
    private final NetworkAvailabilityGate networkMonitor;
    private final UriLatchRegistry uriLatches;

    public ImageLoader(ImageCallback callback, Context context, ExecutorService executor, NetworkAvailabilityGate networkMonitor, UriLatchRegistry uriLatches)
    {
        this.callback = callback;
        this.context = context;
        this.executor = executor;
        this.networkMonitor = networkMonitor;
        this.uriLatches = uriLatches;
        // Directory creation is queued first, so on a single-threaded executor it runs before any
        // later load.
        executor.submit(new CacheDirInitTask(this));
    }

    public void load(URI uri, int requestId)
    {
        executor.submit(new ImageLoadTask(this, uri, requestId));
    }

    final void fetchAndDeliver(URI uri, int requestId)
    {
        // Unsupported schemes skip the cache read but still go through downloadBitmap.
        if (hasSupportedScheme(uri))
        {
            Bitmap diskBitmap = loadFromDisk(uri);
            if (diskBitmap != null)
            {
                uriLatches.markDone(uri);
                callback.onImageLoaded(uri, diskBitmap, requestId);
                return;
            }
        }

        Bitmap bitmap = downloadBitmap(uri);
        // Marked done whether or not a bitmap came back; a null bitmap means no callback at all.
        uriLatches.markDone(uri);
        if (bitmap != null)
        {
            callback.onImageLoaded(uri, bitmap, requestId);
        }
    }

    private Bitmap downloadBitmap(URI uri)
    {
        // When shouldSkipUpload reports true nothing is fetched and null is returned, so
        // fetchAndDeliver delivers nothing.
        if (networkMonitor.shouldSkipUpload())
        {
            SdkLog.verbose(logTag, strings[2] + uri);
            return null;
        }

        // A blocked URI is not downloaded again; after waiting, the result comes from the disk
        // cache only, and is null if no file exists.
        if (uriLatches.isBlocked(uri))
        {
            uriLatches.awaitUri(uri);
            return loadFromDisk(uri);
        }

        try
        {
            URLConnection connection = uri.toURL().openConnection();
            // Both timeouts are 15000 ms; a timeout is logged at debug level and yields null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();

            InputStream input = new BufferedInputStream(connection.getInputStream());
            byte[] data;
            try
            {
                data = IoUtils.readFully(input);
            }
            finally
            {
                input.close();
            }

            // Raw bytes are cached before decoding, so a later disk hit decodes the same data; a
            // failed write is logged inside saveToDisk and does not stop the decode.
            saveToDisk(uri, data);

            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        catch (MalformedURLException e)
        {
            SdkLog.error(logTag, strings[4], e);
            return null;
        }
        catch (SocketTimeoutException e)
        {
            SdkLog.debug(logTag, strings[1] + uri);
            return null;
        }
        catch (IOException e)
        {
            SdkLog.warn(logTag, strings[3], e);
            return null;
        }
    }

    public Bitmap loadFromDisk(URI uri)
    {
        // The same URI always maps to the same file name, so saveToDisk and this read meet on one
        // file.
        File file = new File(getCacheDir(context), cacheFileName(uri));

        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try
        {
            if (!file.exists())
            {
                return null;
            }
            else
            {
                BufferedInputStream bufferedInputStream = null;

                try
                {
                    bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                    Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);
                    bufferedInputStream.close();
                    return bitmap;
                }
                catch (Exception e)
                {
                    // Any failure while opening or decoding is logged, the stream closed if
                    // opened, and null returned below.
                    SdkLog.error(logTag, strings[6] + uri, e);
                    try
                    {
                        if (bufferedInputStream != null)
                        {
                            bufferedInputStream.close();
                        }
                    }
                    catch (Exception ignored)
                    {
                        /* not much we can do here */
                    }
                }
            }
            return null;
        }
        finally
        {
            // Restores the caller's policy on every return path, including the early null for a
            // missing file.
            StrictMode.setThreadPolicy(old);
        }
    }

    public void saveToDisk(URI uri, byte[] image_data)
    {
        // An existing file for the URI is overwritten, since FileOutputStream truncates it.
        File cacheFile = new File(ImageLoader.getCacheDir(context), cacheFileName(uri));

        try
        {
            StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
            try
            {
                FileOutputStream fos = new FileOutputStream(cacheFile);
                FileChannel channel = fos.getChannel();
                try
                {
                    channel.write(ByteBuffer.wrap(image_data));
                }
                finally
                {
                    channel.close();
                }
            }
            finally
            {
                StrictMode.setThreadPolicy(old);
            }
        }
        catch (Exception e)
        {
            // Write errors, including a missing cache directory, are logged and swallowed; the
            // caller never sees them.
            SdkLog.error(logTag, strings[5] + uri, e);
        }
    }

    public boolean hasSupportedScheme(URI uri)
    {
        String scheme = uri.getScheme();
        return scheme.equals(strings[8]) || scheme.equals(strings[7]);
    }

    public static File getCacheDir(Context context)
    {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            // Only builds the path under the app files directory; createCacheDir is what creates
            // it.
            return new File(context.getFilesDir().getPath(), strings[0]);
        }
        finally
        {
            StrictMode.setThreadPolicy(old);
        }
    }

    final void createCacheDir()
    {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try
        {
            // The mkdir result is ignored, so an already existing directory is not an error.
            getCacheDir(context).mkdir();
        }
        finally
        {
            StrictMode.setThreadPolicy(old);
        }
    }

    private String cacheFileName(URI uri)
    {
        // For example, x/y/z.png becomes x_y_z.png; all other characters are kept.
        return uri.toString().replace('/', '_');
    }

    public void prefetch(Set<URI> uris)
    {
        executor.submit(new PrefetchTask(this, uris));
    }

    /** Reverses the XOR masking applied to the string table. */
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] ^= key;
            i++;
        }
        return new String(chars).intern();
    }
}
