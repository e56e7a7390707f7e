/*
 * Tracks the root views of activities, windows and fragments, keeps one ViewTreeRoot and one key
 * list per object in three caches, and applies the shared experiment rule set to them. Activity,
 * window and fragment watchers turn lifecycle events into binds and event removals, mostly by
 * posting tasks to the EventDispatcher. ReapplyTask rebuilds the rules from the enrolled
 * experiments and PreviewTask rebuilds them from editor input; each then applies them to every
 * root returned by getRoots. Layout passes trigger a rebuild of the trees, while scrolls and
 * applies mark the EditorSession dirty so the editor sees fresh state.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker
{
    static final String TAG = ViewTracker.class.getSimpleName();
    private final CacheMap<Activity> activities;
    final CacheMap<Object> objectCache;
    CacheMap<WindowRef> windows;
    /**
     * Maps each fragment to whether its host activity was tracked when the fragment attached; the
     * weak keys let an entry go once its fragment is collected.
     */
    final Map<Object, Boolean> hostActivityTracked;
    private WindowSource windowSource;
    final EventDispatcher executor;
    ImageCache imageCache;
    final ViewNodeFactory nodeFactory;
    final EditorSession editorSession;
    final ExperimentManager experimentManager;
    /**
     * The one rule trie shared by every root; tasks mutate it in place through process rather than
     * replacing it, so each root's stored reference stays current.
     */
    RuleTrie rules;
    private final EnrollmentCallbacks enrollmentCallbacks;
    private BindingRegistry bindingRegistry;
    /**
     * When true, only activities that AppEnvironment reports as explicitly enabled are tracked;
     * when false, every activity is.
     */
    final boolean explicitlyEnabledOnly;
    /**
     * Indices 3, 4 and 5 name the key kind for windows, activities and fragment-like objects in
     * ReflectionCache lookups, and ViewTreeRoot uses the same indices, so the two build equal
     * keys; 0 and 1 name preview config fields, and 2 is a log message.
     */
    static final String[] texts;

    static
    {
        // the string table is XOR-encoded with a five-character repeating key
        final String[] strings = {"", "", "", "", "", ""};
        for (int index = 0; index < strings.length; index++)
        {
            final char[] chars = strings[index].toCharArray();
            for (int position = 0; position < chars.length; position++)
            {
                final int key;
                switch (position % 5)
                {
                    case 0:
                        key = 24;
                        break;
                    case 1:
                        key = 88;
                        break;
                    case 2:
                        key = 117;
                        break;
                    case 3:
                        key = 103;
                        break;
                    default:
                        key = 40;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning makes every lookup that uses one of these names share a single String
            // instance.
            strings[index] = new String(chars).intern();
        }
        texts = strings;
    }

    /**
     * Bindings need the registry to already know its node factory, so this runs only after
     * setNodeFactory in the constructor.
     */
    private static void registerBindings(final BindingRegistry registry,
            final ImageCache imageCache)
    {
        final Resources resources = imageCache.getResources();
        TextBindings.register(registry, resources, imageCache);
        ViewBindings.register(registry);
        AbsListViewHookRegistrar.register(registry);
    }

    public ViewTracker(final ClassLoader loader, final ActivityLifecycleSource lifecycleSource,
              final ServerMessenger serverMessenger, final Environment environment,
              final ExperimentManager experimentManager, final EventDispatcher executor,
              final ImageCache imageCache, final boolean explicitlyEnabledOnly) {
        final boolean flag = EventDispatcher.controlFlag;
        this.activities = new CacheMap<>(true);
        this.objectCache = new CacheMap<>(true);
        this.windows = new CacheMap<>(false);
        this.hostActivityTracked = new WeakHashMap<>();
        this.rules = RuleTrie.create();
        this.executor = executor;
        this.imageCache = imageCache;
        this.experimentManager = experimentManager;
        // Window additions and removals reach this tracker only through the WindowWatcher
        // installed on the next line.
        this.windowSource = new WindowSource(executor, environment);
        this.windowSource.setListener(new WindowWatcher(this));
        this.bindingRegistry = new BindingRegistry();
        this.enrollmentCallbacks = new EnrollmentCallbacks(this);
        this.nodeFactory = new ViewNodeFactory(loader, this.bindingRegistry, executor, this.enrollmentCallbacks, environment);
        this.explicitlyEnabledOnly = explicitlyEnabledOnly;
        // Must precede registerBindings, which registers bindings that depend on the factory.
        this.bindingRegistry.setNodeFactory(this.nodeFactory);
        registerBindings(this.bindingRegistry, imageCache);
        this.editorSession = new EditorSession(this, serverMessenger, executor);
        if(lifecycleSource != null)
        {
            lifecycleSource.registerCallbacks(new ActivityWatcher(this));
        }

        if(serverMessenger != null)
        {
            serverMessenger.setCommandHandler(new EditorCommandHandler(this));
        }

        // Image loads are reported to the editor session, which therefore has to exist before this
        // line.
        imageCache.setListener(this.editorSession);
        // The state listener is added only afterwards, so a state that already exists would
        // otherwise never be applied; the reapply is posted, not run inline.
        if(experimentManager.getExperimentState() != null)
        {
            this.reapply(false);
        }

        experimentManager.addListener(new StateCallback(this));
        // Fragment hooks and page-position updates are wired only when HookManager can dispatch;
        // otherwise fragments are never tracked.
        if(HookManager.canDispatch())
        {
            if(lifecycleSource != null)
            {
                lifecycleSource.registerCallbacks(new FragmentWatcher(this));
            }

            this.nodeFactory.setObjectListener(new ObjectUpdateListener(this, null));
        }

        if(flag)
        {
            SdkLog.enabled = !SdkLog.enabled;
        }

    }

    /**
     * Posts the work; notifyEditor decides whether the editor is marked dirty after the apply.
     */
    private void reapply(boolean notifyEditor)
    {
        this.executor.post(new ReapplyTask(this, notifyEditor));
    }

    /**
     * Returns an empty array for an untracked activity; otherwise the activity's tree comes first,
     * then the window trees (only the first window when controlFlag is set).
     */
    public JSONArray describeViews(final Activity activity)
    {
        final boolean flag = EventDispatcher.controlFlag;
        this.executor.checkActivity(activity);
        this.executor.prepareRead();
        final JSONArray result = new JSONArray();
        if(this.isActivityTracked(activity))
        {
            result.put(this.getActivityRoot(activity).toJson());

            for(final ViewTreeRoot root : this.windows.values())
            {
                result.put(root.toJson());
                if(flag)
                {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Creates the root on first use and caches it, so later calls for the same activity reuse its
     * bound node tree.
     */
    private ViewTreeRoot getActivityRoot(final Activity activity)
    {
        this.executor.checkActivity(activity);
        this.executor.prepareRead();
        ViewTreeRoot root = this.activities.getValue(activity);
        if(root == null)
        {
            root = ViewTreeRoot.forActivity(activity, this.rules, this.nodeFactory);
            this.activities.putValue(activity, root);
        }

        return root;
    }

    private ViewTreeRoot getWindowRoot(final Activity activity, final WindowRef viewRef, final View view)
    {
        this.executor.prepareRead();
        ViewTreeRoot root = this.windows.getValue(viewRef);
        if(root == null)
        {
            root = ViewTreeRoot.forWindow(viewRef, activity, view, this.rules, this.nodeFactory);
            this.windows.putValue(viewRef, root);
        }

        return root;
    }

    private ViewTreeRoot getObjectRoot(final Object object, final View view, final Integer index)
    {
        this.executor.prepareRead();
        ViewTreeRoot root = this.objectCache.getValue(object);
        if(root == null)
        {
            root = ViewTreeRoot.forObject(object, view, index, this.rules, this.nodeFactory);
            this.objectCache.putValue(object, root);
        }

        return root;
    }

    /**
     * The single key is built the same way ViewTreeRoot.forActivity builds its key, so events
     * added or removed through this list match the root's key; the list is created once and
     * cached.
     */
    final List<Key> getActivityListeners(final Activity activity)
    {
        this.executor.checkActivity(activity);
        this.executor.prepareRead();
        List<Key> listeners = this.activities.getList(activity);
        if(listeners == null)
        {
            final List<Key> created = ViewTreeRoot.keyList(ReflectionCache.getCached(texts[4], activity.getClass(), null));
            this.activities.putList(activity, created);
            listeners = created;
        }

        return listeners;
    }

    private List<Key> getWindowListeners(final Activity activity, final WindowRef viewRef)
    {
        this.executor.prepareRead();
        List<Key> listeners = this.windows.getList(viewRef);
        if(listeners == null)
        {
            // Window keys combine the window's class with the activity's class, so the same window
            // type under two activities gets two keys.
            final List<Key> created = ViewTreeRoot.keyList(ReflectionCache.getCached(texts[3], viewRef.get().getClass(), activity.getClass()));
            this.windows.putList(viewRef, created);
            listeners = created;
        }

        return listeners;
    }

    private List<Key> getObjectListeners(final Object object, final Integer index)
    {
        this.executor.prepareRead();
        List<Key> listeners = this.objectCache.getList(object);
        if(listeners == null)
        {
            // The index is part of the key, so one fragment class shown at different positions
            // gets distinct keys.
            final List<Key> created = ViewTreeRoot.keyList(ReflectionCache.getCached(texts[5], object.getClass(), null, index));
            this.objectCache.putList(object, created);
            listeners = created;
        }

        return listeners;
    }

    public List<Object> getWindowViews()
    {
        final boolean flag = EventDispatcher.controlFlag;
        final List<Object> result = new ArrayList<>();
        for(final WindowRef ref : this.windows.keys())
        {
            result.add(ref.get());
            if(flag)
            {
                break;
            }
        }

        return result;
    }

    /**
     * Builds a fresh list in the order activities, windows, objects, so callers iterate a copy
     * rather than the live caches.
     */
    final List<ViewTreeRoot> getRoots()
    {
        final List<ViewTreeRoot> result = new ArrayList<>();
        result.addAll(this.activities.values());
        result.addAll(this.windows.values());
        result.addAll(this.objectCache.values());
        return result;
    }

    /**
     * RefreshTask calls this; it always notifies the editor, unlike the reapply issued after an
     * experiment state change.
     */
    final void refresh()
    {
        this.executor.prepareWrite();
        this.reapply(true);
    }

    final void rebuild()
    {
        this.executor.submit(new RebuildTask(this));
    }

    /**
     * The rule trie's first id is captured before the images load so PreviewTask can drop the
     * preview if the rules were reprocessed meanwhile.
     */
    private void applyPreview(final Activity activity, final JSONObject config)
    {
        this.executor.checkActivity(activity);
        this.executor.prepareRead();
        this.editorSession.setPreview(config.optString(texts[1]));

        try {
            final List<Input> items = Input.listFromJson(config.getJSONArray(texts[0]));
            final Integer firstId = this.rules.getFirstId();
            this.imageCache.load(items, new PreviewTask(this, firstId, items));
        } catch(final JSONException ex) {
            SdkLog.error(TAG, texts[2], ex);
        }

        this.editorSession.markDirty();
    }

    private void processMessage(final JSONObject message)
    {
        this.editorSession.processMessage(message);
    }

    /**
     * Every call adds a fresh pair of observer listeners: layouts then submit a rebuild and
     * scrolls mark the editor dirty. A null root gets only these listeners.
     */
    private void bindRoot(final ViewTreeRoot root, final View view)
    {
        this.executor.prepareRead();
        final ViewTreeObserver observer = view.getViewTreeObserver();
        if(observer != null)
        {
            observer.addOnGlobalLayoutListener(new LayoutListener(this));
            observer.addOnScrollChangedListener(new ScrollListener(this));
        }

        if(root != null)
        {
            root.apply(this.rules);
        }

        this.editorSession.markDirty();
    }

    final void markDirty()
    {
        this.editorSession.markDirty();
    }

    private void bindActivity(final Activity activity)
    {
        this.executor.setActivity(activity);
        this.executor.runWithActivity(new ActivityAttachCallback(this));
    }

    /**
     * Does nothing unless getActivityListeners has already cached a list for this activity.
     */
    final void removeActivityEvents(final Activity activity)
    {
        final List<Key> listeners = this.activities.getList(activity);
        if(listeners != null)
        {
            this.experimentManager.removeEvents(listeners);
        }

    }

    final void expectActivity(final Activity activity)
    {
        this.executor.expect(activity);
    }

    /**
     * Records the tracking decision at attach time; later changes to the activity's enablement do
     * not update it.
     */
    private void recordHostActivity(final Object object, final Activity activity)
    {
        this.hostActivityTracked.put(object, this.isActivityTracked(activity));
    }

    private void addObjectEvents(final Object object)
    {
        final List<Key> listeners = this.objectCache.getList(object);
        if(listeners != null)
        {
            this.experimentManager.addEvents(listeners);
        }

    }

    final void attachObject(final Object object, final View view, final Integer index)
    {
        this.executor.submit(new FragmentAttachTask(this, object, view, index));
    }

    private void removeObjectEvents(final Object object)
    {
        final List<Key> listeners = this.objectCache.getList(object);
        if(listeners != null)
        {
            this.experimentManager.removeEvents(listeners);
        }

    }

    private void attachWindow(final WindowRef viewRef, final View view)
    {
        this.executor.post(new WindowAttachTask(this, viewRef, view));
    }

    /**
     * Events are removed at once, while the cached root and list are dropped later by the posted
     * WindowRemoveTask.
     */
    private void removeWindow(final WindowRef viewRef)
    {
        final List<Key> listeners = this.windows.getList(viewRef);
        if(listeners != null)
        {
            this.experimentManager.removeEvents(listeners);
        }

        this.executor.post(new WindowRemoveTask(this, viewRef));
    }

    /**
     * For example, with explicitlyEnabledOnly false this returns true for every activity without
     * asking AppEnvironment.
     */
    final boolean isActivityTracked(final Activity activity)
    {
        return !this.explicitlyEnabledOnly || AppEnvironment.isExplicitlyEnabled(activity);
    }

    /**
     * These static forwarders let the nested classes below reach the tracker's private methods
     * through a passed-in tracker.
     */
    static ViewTreeRoot getActivityRoot(final ViewTracker outer, final Activity activity)
    {
        return outer.getActivityRoot(activity);
    }

    static void bindRoot(final ViewTracker outer, final ViewTreeRoot root, final View view)
    {
        outer.bindRoot(root, view);
    }

    static ViewTreeRoot getObjectRoot(final ViewTracker outer, final Object object, final View view, final Integer index)
    {
        return outer.getObjectRoot(object, view, index);
    }

    static List<Key> getObjectListeners(final ViewTracker outer, final Object object, final Integer index)
    {
        return outer.getObjectListeners(object, index);
    }

    static ViewTreeRoot getWindowRoot(final ViewTracker outer, final Activity activity, final WindowRef viewRef, final View view)
    {
        return outer.getWindowRoot(activity, viewRef, view);
    }

    static List<Key> getWindowListeners(final ViewTracker outer, final Activity activity, final WindowRef viewRef)
    {
        return outer.getWindowListeners(activity, viewRef);
    }

    static void bindActivity(final ViewTracker outer, final Activity activity)
    {
        outer.bindActivity(activity);
    }

    static void recordHostActivity(final ViewTracker outer, final Object object, final Activity activity)
    {
        outer.recordHostActivity(object, activity);
    }

    static void addObjectEvents(final ViewTracker outer, final Object object)
    {
        outer.addObjectEvents(object);
    }

    static void removeObjectEvents(final ViewTracker outer, final Object object)
    {
        outer.removeObjectEvents(object);
    }

    static void attachWindow(final ViewTracker outer, final WindowRef viewRef, final View view)
    {
        outer.attachWindow(viewRef, view);
    }

    static void removeWindow(final ViewTracker outer, final WindowRef viewRef)
    {
        outer.removeWindow(viewRef);
    }

    static void applyPreview(final ViewTracker outer, final Activity activity, final JSONObject config)
    {
        outer.applyPreview(activity, config);
    }

    static void processMessage(final ViewTracker outer, final JSONObject message)
    {
        outer.processMessage(message);
    }

    static void reapply(final ViewTracker outer, final boolean notifyEditor)
    {
        outer.reapply(notifyEditor);
    }

    /** Binds activities as they are shown, drops their events as they go. */
    static final class ActivityWatcher implements LifecycleListener
    {
        private final ViewTracker tracker;

        ActivityWatcher(final ViewTracker tracker)
        {
            this.tracker = tracker;
        }

        /**
         * Creation and start only announce the activity to the dispatcher; binding waits until
         * resume.
         */
        public void onActivityCreated(final Activity activity)
        {
            this.tracker.expectActivity(activity);
        }

        public void onActivityStarted(final Activity activity)
        {
            this.tracker.expectActivity(activity);
        }

        public void onActivityResumed(final Activity activity)
        {
            bindActivity(this.tracker, activity);
        }

        /**
         * Pause, stop and destroy all drop the activity's events, so a paused activity no longer
         * has its key registered with the experiment manager.
         */
        public void onActivityPaused(final Activity activity)
        {
            this.tracker.removeActivityEvents(activity);
        }

        public void onActivityStopped(final Activity activity)
        {
            this.tracker.removeActivityEvents(activity);
        }

        public void onActivitySaveInstanceState(final Activity activity)
        {
            // no change to the views
        }

        public void onActivityDestroyed(final Activity activity)
        {
            this.tracker.removeActivityEvents(activity);
        }
    }

    /** Binds the root views of windows as they are added, drops their events as they go. */
    static final class WindowWatcher implements WindowSource.WindowListener
    {
        private final ViewTracker tracker;

        WindowWatcher(final ViewTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void onWindowAdded(final WindowRef ref, final View root)
        {
            attachWindow(this.tracker, ref, root);
        }

        @Override
        public void onWindowRemoved(final WindowRef ref)
        {
            removeWindow(this.tracker, ref);
        }
    }

    /** Follows fragments through their hooked steps: notes whether the host is tracked, binds the view, adds and drops the events. */
    static final class FragmentWatcher implements Listener
    {
        private final ViewTracker tracker;

        FragmentWatcher(final ViewTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void onInvoke(final java.lang.reflect.Method method, final Object fragment, final Object[] args, final Object result)
        {
            // Dispatches on the hooked method's name; any name other than the three listed below
            // removes the fragment's events.
            switch (method.getName())
            {
                case "onAttach":
                    recordHostActivity(this.tracker, fragment, (Activity) args[0]);
                    break;
                case "onViewCreated":
                    // Fragments are keyed with a null index, unlike pages that pass a position.
                    this.tracker.attachObject(fragment, (View) args[0], null);
                    break;
                case "onResume":
                    addObjectEvents(this.tracker, fragment);
                    break;
                default:
                    removeObjectEvents(this.tracker, fragment);
                    break;
            }
        }
    }

    /** The experiment state changed: apply the new variants. */
    static final class StateCallback implements Callback
    {
        private final ViewTracker tracker;

        StateCallback(final ViewTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void onComplete()
        {
            // Experiment state changes reapply without notifying the editor.
            reapply(this.tracker, false);
        }
    }

    static final class RefreshTask implements Runnable
    {
        private final ViewTracker tracker;

        RefreshTask(final ViewTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void run()
        {
            this.tracker.refresh();
        }
    }

    /** Builds the rules from the enrolled variants and applies them to every tracked root. */
    static final class ReapplyTask implements Runnable
    {
        private final ViewTracker tracker;
        private final boolean notifyEditor;

        ReapplyTask(final ViewTracker tracker, final boolean notifyEditor)
        {
            this.tracker = tracker;
            this.notifyEditor = notifyEditor;
        }

        @Override
        public void run()
        {
            // The rules are rebuilt from the enrolled experiments before any root applies them, so
            // all roots see the same rule set.
            this.tracker.rules.process(this.tracker.experimentManager.getEnrolledExperiments());
            for (final ViewTreeRoot root : this.tracker.getRoots())
            {
                root.apply(this.tracker.rules);
            }
            if (this.notifyEditor)
            {
                this.tracker.markDirty();
            }
        }
    }

    /** Applies an editor preview once its images are loaded, unless the rules changed meanwhile. */
    static final class PreviewTask implements Runnable
    {
        private final ViewTracker tracker;
        private final Integer firstId;
        private final List<Input> items;

        PreviewTask(final ViewTracker tracker, final Integer firstId, final List<Input> items)
        {
            this.tracker = tracker;
            this.firstId = firstId;
            this.items = items;
        }

        @Override
        public void run()
        {
            // Objects.equals also matches two null ids. A mismatch means the rules were
            // reprocessed while the images loaded, so this preview is stale and skipped.
            if (!java.util.Objects.equals(this.firstId, this.tracker.rules.getFirstId()))
            {
                return;
            }
            this.tracker.rules.process(this.items);
            for (final ViewTreeRoot root : this.tracker.getRoots())
            {
                root.apply(this.tracker.rules);
            }
            this.tracker.markDirty();
        }
    }

    /** Binds the views added to the tracked trees. */
    static final class RebuildTask implements Runnable
    {
        private final ViewTracker tracker;

        RebuildTask(final ViewTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void run()
        {
            // Each root binds only views added since its last pass; a root with no node yet falls
            // back to a full apply.
            for (final ViewTreeRoot root : this.tracker.getRoots())
            {
                root.rebuild();
            }
            this.tracker.markDirty();
        }
    }

    static final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private final ViewTracker tracker;

        LayoutListener(final ViewTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void onGlobalLayout()
        {
            // Each global layout submits a new RebuildTask, so frequent layouts queue repeated
            // rebuilds.
            this.tracker.rebuild();
        }
    }

    static final class ScrollListener implements ViewTreeObserver.OnScrollChangedListener
    {
        private final ViewTracker tracker;

        ScrollListener(final ViewTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void onScrollChanged()
        {
            // Scrolling does not rebind views; it only tells the editor that positions changed.
            this.tracker.markDirty();
        }
    }

    /** Binds a window's root view, or only registers its keys when its activity is not tracked. */
    static final class WindowAttachTask implements Runnable
    {
        private final ViewTracker tracker;
        private final WindowRef ref;
        private final View view;

        WindowAttachTask(final ViewTracker tracker, final WindowRef ref, final View view)
        {
            this.tracker = tracker;
            this.ref = ref;
            this.view = view;
        }

        @Override
        public void run()
        {
            // Unwraps ContextWrapper layers until an Activity is found; a window whose context
            // chain holds no Activity, such as one built on the application context, is ignored.
            android.content.Context context = this.view.getContext();
            while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper)
            {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            if (!(context instanceof Activity))
            {
                return;
            }
            final Activity activity = (Activity) context;
            // A tracked activity's window gets a bound root whose node keys are registered; an
            // untracked one registers only its listener key and gets observers without a root.
            if (this.tracker.isActivityTracked(activity))
            {
                final ViewTreeRoot root = getWindowRoot(this.tracker, activity, this.ref, this.view);
                this.tracker.experimentManager.addEvents(root.getNodeList());
                bindRoot(this.tracker, root, this.view);
            }
            else
            {
                this.tracker.experimentManager.addEvents(getWindowListeners(this.tracker, activity, this.ref));
                bindRoot(this.tracker, null, this.view);
            }
        }
    }

    static final class WindowRemoveTask implements Runnable
    {
        private final ViewTracker tracker;
        private final WindowRef ref;

        WindowRemoveTask(final ViewTracker tracker, final WindowRef ref)
        {
            this.tracker = tracker;
            this.ref = ref;
        }

        @Override
        public void run()
        {
            // Removing the cache entry drops both the window's root and its key list.
            this.tracker.windows.remove(this.ref);
        }
    }
}
