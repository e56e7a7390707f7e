/*
 * Lets threads wait until an image URI has been handled. awaitUri creates or reuses a latch with
 * count one for the URI, posts a request to the image cache's refresh scheduler, and blocks until
 * the latch reaches zero. markDone records the URI as completed, removes its latch and counts it
 * down, releasing the waiters, then logs an event. storeAndFlush saves bytes to disk and marks the
 * URI done, and flushCompleted asks the loader to prefetch the completed set.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class UriLatchRegistry {

    private static final String[] strings = {decode(""), decode(""), decode("")};
    private final ImageCache imageCache;
    private final Set<URI> completed;
    private final Map<URI, CountDownLatch> latches;

    private UriLatchRegistry(ImageCache imageCache) {
        this.imageCache = imageCache;

        this.latches = new HashMap<URI, CountDownLatch>();
        completed = new HashSet<URI>();
    }

    public boolean isBlocked(URI uri) {
        // Reports blocked whenever image settings are disabled, for any URI.
        return !imageCache.environment.getSettings().isEnabled();
    }

    public void awaitUri(URI uri) {
        int flag = ImageCache.initCount;
        CountDownLatch latch;
        // Latches are created under the lock so that concurrent waiters on one URI share a single
        // latch.
        synchronized (this) {
            latch = latches.get(uri);
            if (latch == null) {
                latch = new CountDownLatch(1);
                latches.put(uri, latch);
            }
        }
        // The request is posted only after the latch is registered, so a markDone that results
        // from it finds the latch to count down.
        imageCache.refreshScheduler.post(strings[1], uri.toString());
        // After an interrupt, waiting resumes unless ImageCache.initCount was nonzero on entry, in
        // which case the method returns with the latch still open.
        while (latch.getCount() != 0) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                SdkLog.warn(ImageCache.logTag, strings[0], e);
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    public void markDone(URI uri) {
        int flag = ImageCache.initCount;
        CountDownLatch latch;
        // Removing the latch means a later awaitUri for the same URI gets a fresh latch and posts
        // a new request.
        synchronized (this) {
            completed.add(uri);
            latch = latches.get(uri);
            latches.remove(uri);
        }
        // The latch is null when no thread was waiting for this URI.
        if(latch != null) {
            // The count is one, so this single countDown releases every waiter; it runs outside
            // the lock.
            latch.countDown();
        }
        imageCache.handler.logEvent(strings[2], imageCache.getStateId(), uri.toString());
        if (flag != 0) {
            SdkLog.controlFlag = !SdkLog.controlFlag;
        }
    }

    void storeAndFlush(URI uri, byte[] bytes) {
        // Bytes are saved only when the loader supports the URI scheme or persistence is enabled.
        // Otherwise nothing is saved and the URI is not marked done, so its waiters stay blocked.
        if(imageCache.imageLoader.hasSupportedScheme(uri) || imageCache.environment.getSettings().isPersistEnabled()) {
            imageCache.imageLoader.saveToDisk(uri, bytes);
            imageCache.uriLatches.markDone(uri);
        }
    }

    private void flushCompleted()
    {
        // Prefetch runs when settings are enabled or an active listener is present.
        if ((imageCache.environment.getSettings().isEnabled())
        || (imageCache.listener != null && imageCache.listener.isActive())) {
            imageCache.imageLoader.prefetch(completed);
        }
    }

    /**
     * The marker argument is not stored; this constructor only calls the private one.
     */
    UriLatchRegistry(ImageCache imageCache, ImageAccessMarker marker) {
        this(imageCache);
    }

    /**
     * Static entry point that lets other code trigger the private flush on a given registry.
     */
    static void flushCompleted(UriLatchRegistry registry) {
        registry.flushCompleted();
    }

    // Unmasks a stored literal by XOR-ing each character with a five-value key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by i % 5, so the five keys repeat in order along the string.
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
