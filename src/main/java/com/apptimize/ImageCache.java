/*
 * Collects image URIs from the inputs' keyed entries through per-name converters, fetches the
 * missing ones, and keeps each as a drawable mapped both ways to its URI. load and schedule go
 * through filterUris and then fetchUris, which starts a new request id and replaces any earlier
 * pending set and callbacks. Images arrive through onBitmapLoaded or handleResponse, and
 * notifyIfComplete posts a LoadCompleteTask once nothing is pending for the current id.
 * scheduleDelayed reads only from disk. The maps, pending set and sequence are guarded by this
 * object's lock, which ImageCacheViewFactory also takes.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads images referenced by URIs and keeps them as drawables.
 */
public class ImageCache implements Preprocessor, EventTarget {
  /**
   * Set in the static block, after the string table.
   */
  final static String logTag;
  private final Context appContext;
  private final EventDispatcher dispatcher;
  /**
   * Guarded by this object's lock, and ImageCacheViewFactory reads both maps under it;
   * uriByDrawable has weak keys.
   */
  Map<URI, Drawable> drawablesByUri = new HashMap<>();
  Map<Drawable, URI> uriByDrawable = new WeakHashMap<>();
  final UriLatchRegistry uriLatches = new UriLatchRegistry(this, null);
  ReflectiveEventDispatcher handler;
  ImageListener listener;
  Store refreshScheduler;
  /**
   * URIs still awaited by the current request; notifyIfComplete fires only when this is empty.
   */
  private Set<URI> pendingUris = new HashSet<>();
  /**
   * Request id recorded for each URI sent to the listener, so handleResponse can deliver the image
   * under that id.
   */
  private Map<URI, Integer> requestIds = new HashMap<>();
  Map<Integer, List<Runnable>> pendingCallbacks = new ConcurrentHashMap<>();
  /**
   * Incremented by each fetchUris call; only its latest value counts as the current request.
   */
  private int requestSequence = 0;
  final Environment environment;
  final ImageLoader imageLoader;
  private PendingStore pendingStore;
  private Map<String, ImageValueConverter<?, ?>> converters;

  private static final Set<String> allowedNames;

  /**
   * The constructor builds one converter for each allowed name, so these are exactly the names
   * filterUris converts.
   */
  public static boolean isAllowed(String name) {
    return allowedNames.contains(name);
  }

  public static int initCount = 0;

  public Resources getResources() {
    return appContext.getResources();
  }

  @Override
  public long getStateId() {
    return 0;
  }

  public void setListener(ImageListener listener) {
    this.listener = listener;
  }

  /**
   * Releases the URI's latch without storing an image; an unparsable string is logged and ignored.
   */
  private void evict(String uriStr) {
    URI uri = null;
    try {
      uri = new URI(uriStr);
    } catch (URISyntaxException e) {
      SdkLog.warn(logTag, strings[24], e);
    }

    if (uri != null) {
      uriLatches.markDone(uri);
    }
  }

  /**
   * Passes the value on only if it is an instance of the converter's value type; otherwise it
   * throws JSONException, which filterUris catches.
   */
  private static <S, T> void validateAndConsume(ImageValueConverter<S, T> converter, Object unknown) throws JSONException
  {
    if ( converter.getValueType().isInstance(unknown) ) {
      converter.accept(converter.getValueType().cast(unknown));
    } else {
      throw new JSONException(strings[4] + unknown);
    }
  }

  /**
   * Rebuilds pendingStore from scratch. Each KeyedEntry whose name has a converter is fed through
   * it, and those converters were built over pendingStore, whose URIs are returned. A JSON or
   * entry error ends the loop, so only the URIs gathered before it come back.
   */
  private synchronized List<URI> filterUris(List<Input> inputs) {
    List<Entry> entries = Input.collectEntries(inputs);

    pendingStore.clear();

    try {
      for (Entry e : entries) {
        if (e instanceof KeyedEntry) {
          KeyedEntry item = (KeyedEntry) e;
          if (converters.containsKey(item.getName())) {
            validateAndConsume(converters.get(item.getName()), item.getValue());
          }
        }
      }
    } catch (JSONException jsonError) {
      SdkLog.warn(logTag, strings[8], jsonError);
    } catch (EntryException error) {
      SdkLog.warn(logTag, strings[9], error);
    }

    return pendingStore.getUris();
  }

  private void loadUri(String uriStr) {
    // Must run on the session registry's thread. It fetches one URI as a fresh request with
    // LoadUriCallback, which replaces any request still pending.
    environment.getSessionRegistry().checkThread();

    URI uri = null;
    try {
      uri = new URI(uriStr);
    } catch (URISyntaxException e) {
      SdkLog.warn(logTag, strings[23], e);
    }

    if (uri != null) {
      List<URI> uris = new LinkedList<>();
      uris.add(uri);

      fetchUris(uris, new LoadUriCallback(this));
    }
  }

  public DrawableResolver createResolver() {
    return new ImageCacheViewFactory(this, null);
  }

  // Image loading methods

  public void load(List<Input> inputs, Runnable callback) {
    List<URI> uris = filterUris(inputs);
    // With no URIs the callback runs at once on the caller's thread; otherwise it runs when this
    // fetch request completes.
    if (uris.isEmpty()) {
      callback.run();
      return;
    }
    fetchUris(uris, callback);
  }

  private synchronized void fetchUris(List<URI> uris, Runnable callback) {
    // A new id and the cleared pending set and callback map drop any earlier request: its
    // callbacks never run, and notifyIfComplete ignores its id.
    ++requestSequence;
    pendingUris.clear();
    pendingCallbacks.clear();
    for (final URI uri : uris) {
      // ignore uris we already have
      if (drawablesByUri.containsKey(uri)) {
        continue;
      }

      SdkLog.verbose(logTag, strings[21] + uri);
      pendingUris.add(uri);

      String scheme = uri.getScheme();
      // URIs with scheme strings[17] are requested from the listener, with their request id
      // recorded. URIs with scheme strings[18] or strings[16] go to imageLoader. strings[19] and
      // unknown schemes are dropped from pending, and unknown ones are also logged.
      if (scheme.equals(strings[17])) {
        if (listener != null) {
          requestIds.put(uri, requestSequence);
          listener.requestImage(uri);
        }
      } else if (scheme.equals(strings[18]) || scheme.equals(strings[16])) {
        imageLoader.load(uri, requestSequence);
      } else if (scheme.equals(strings[19])) {
        pendingUris.remove(uri);
        continue;
      } else {
        SdkLog.info(logTag, strings[20] + uri);
        pendingUris.remove(uri);
      }
    }

    pendingCallbacks.put(requestSequence, new ArrayList<Runnable>());
    pendingCallbacks.get(requestSequence).add(callback);
    // Checks at once, so a request whose URIs are all cached or dropped completes immediately; for
    // example, two URIs both already in drawablesByUri leave pendingUris empty and
    // LoadCompleteTask is posted right away.
    notifyIfComplete(requestSequence);
  }

  /**
   * Signals only for the current id and only once pendingUris is empty, then flushes the completed
   * URI latches.
   */
  private synchronized void notifyIfComplete(int requestId) {
    if (requestId != requestSequence) {
      // a newer request has replaced this one
      return;
    }

    // check if all uris have been resolved
    if (pendingUris.isEmpty()) {
      dispatcher.post(new LoadCompleteTask(this, requestId));
      UriLatchRegistry.flushCompleted(uriLatches);
    }
  }

  /**
   * Wraps the bitmap with the app's resources, releases the URI's latch, records both map
   * directions and clears the URI from pending; callers hold the lock.
   */
  private synchronized void storeBitmap(URI uri, Bitmap bitmap) {
    Drawable d = new BitmapDrawable(appContext.getResources(), bitmap);
    uriLatches.markDone(uri);
    drawablesByUri.put(uri, d);
    uriByDrawable.put(d, uri);
    pendingUris.remove(uri);
  }

  /**
   * A bitmap for a stale request id is still cached, but completion is signalled only for the
   * current id.
   */
  final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
    SdkLog.debug(logTag, strings[22] + uri);
    storeBitmap(uri, bitmap);

    notifyIfComplete(requestId);
  }

  private byte[] decodeDataUri(String encoded) throws IOException {
    // Rejects text lacking the strings[5] prefix with IOException, then Base64-decodes what
    // follows the first strings[6].length() characters.
    if (!encoded.startsWith(strings[5])) {
      throw new IOException(strings[7] + encoded);
    }
    return Base64.decode(encoded.substring(strings[6].length()), Base64.DEFAULT);
  }

  // handles a response carrying an encoded image for a URI
  public void handleResponse(JSONObject obj) {
    try {
      byte[] data = decodeDataUri(obj.getString(strings[14]));
      Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

      URI uri = new URI(obj.getString(strings[13]));

      // The raw bytes go to the URI latches before the listener-request check, whatever its
      // outcome.
      uriLatches.storeAndFlush(uri, data);

      // Only URIs sent to the listener have a recorded request id; any other response is logged
      // and not cached.
      if (requestIds.containsKey(uri)) {
        onBitmapLoaded(uri, bitmap, requestIds.get(uri));
      } else {
        SdkLog.debug(logTag, strings[10] + uri);
      }
    } catch (JSONException jsonError) {
      SdkLog.error(logTag, strings[12], jsonError);
    } catch (IOException error) {
      SdkLog.error(logTag, strings[15], error);
    } catch (URISyntaxException uriError) {
      SdkLog.error(logTag, strings[11], uriError);
    }
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {

  }

  @Override
  public void reset() {

  }

  @Override
  public void schedule(ImageRequest request, Runnable callback) {
    load(request.getInputs(), callback);
  }

  @Override
  public void scheduleDelayed(ImageRequest request, Runnable callback) {
    // Go right to main memory or disk for first call
    List<URI> uris = filterUris(request.getInputs());
    // Reads from disk in order, stops at the first miss and still runs the callback; for example,
    // with three URIs where the second is absent on disk, only the first is stored.
    for (URI uri : uris) {
      Bitmap bm = imageLoader.loadFromDisk(uri);

      if (bm == null) {
        SdkLog.info(logTag, String.format(strings[0], uri));
        break;
      }
      storeBitmap(uri, bm);
    }

    callback.run();
  }

  public ImageCache(Context appContext,
                    EventDispatcher dispatcher,
                    ExecutorService externalExecutor,
                    NetworkAvailabilityGate networkGate,
                    Environment environment) {

    // Keeps the application context rather than the context passed in.
    this.appContext = appContext.getApplicationContext(); // save a reference to the application context
    this.dispatcher = dispatcher;
    this.environment = environment;

    try {
      // Registers reflective handlers with the session registry; a missing method is logged and
      // leaves the field null.
      handler = new MethodRegistrar(this).register(strings[2], ImageCache.class.getDeclaredMethod("", String.class)).build(environment.getSessionRegistry());
      refreshScheduler = new StoreRegistrar(this).register(strings[1], ImageCache.class.getDeclaredMethod("", String.class)).build(environment.getSessionRegistry());
    } catch (NoSuchMethodException e) {
      SdkLog.error(logTag, strings[3], e);
    }

    // The loader shares uriLatches, so loader and cache release the same waits.
    imageLoader = new ImageLoader(new LoaderCallback(this, null), appContext, externalExecutor, networkGate, uriLatches);
    pendingStore = new PendingStore(this, null);
    converters = new HashMap<>();
    for (String key : allowedNames) {
      converters.put(key, ConverterFactory.create(pendingStore));
    }

    if (SdkLog.enabled) {
      // Counts constructions only while SdkLog is enabled.
      initCount++;
    }
  }

  public synchronized boolean areLoaded(List<Input> inputs) {
    // filterUris also resets pendingStore here. The result is true when every filtered URI already
    // has a drawable, so inputs that yield no URIs give true.
    List<URI> uris = filterUris(inputs);

    for (URI uri : uris) {
      if (!drawablesByUri.containsKey(uri)) {
        return false;
      }
    }
    return true;
  }

  private static final String[] strings;

  static {
    String[] ss = new String[25];
    String[] encoded = {
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", ""
    };
    // Each of the 25 entries becomes a string by XORing every char with one of five keys chosen by
    // position mod 5; position 7, for example, uses 108 because 7 % 5 is 2.
    for (int i = 0; i < encoded.length; i++) {
      char[] cs = encoded[i].toCharArray();
      int length = cs.length;
      int n3 = 0;
      while (n3 < length) {
        int key;
        switch (n3 % 5) {
          case 0:
            key = 96;
            break;
          case 1:
            key = 126;
            break;
          case 2:
            key = 108;
            break;
          case 3:
            key = 48;
            break;
          default:
            key = 7;
            break;
        }
        cs[n3] = (char) (cs[n3] ^ key);
        n3++;
      }
      // Interned, so equal strings share one instance.
      ss[i] = new String(cs).intern();
    }
    strings = ss;
    logTag = ImageCache.class.getSimpleName();
    allowedNames = Collections.unmodifiableSet(new AllowedNameSet());
  }
}
