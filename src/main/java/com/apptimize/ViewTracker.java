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
    static final String d = ViewTracker.class.getSimpleName();
    private final CacheMap<Activity> l;
    final CacheMap<Object> objectCache;
    CacheMap<WindowRef> o;
    final Map<Object, Boolean> objectVisibility;
    private WindowSource f;
    final EventDispatcher executor;
    AppContext i;
    final ConfigLoader a;
    final EditorSession sessionRecorder;
    final ExperimentManager viewHierarchy;
    RuleSet2 g;
    private final ValueCallbacks k;
    private HookRegistry b;
    final boolean restrictToVisible;
    static final String[] p;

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
            strings[index] = new String(chars).intern();
        }
        p = strings;
    }

    private static void a(final HookRegistry registry,
            final AppContext appContext)
    {
        final Resources resources = appContext.getResources();
        TextBindings.register(registry, resources, appContext);
        ViewBindings.register(registry);
        AbsListViewHookRegistrar.register(registry);
    }

    public ViewTracker(final ClassLoader loader, final ConfigObservable configObservable,
              final ServerMessenger serverMessenger, final Environment environment,
              final ExperimentManager experimentManager, final EventDispatcher executor,
              final AppContext appContext, final boolean restrictToVisible) {
        final boolean flag = EventDispatcher.controlFlag;
        this.l = new CacheMap<>(true);
        this.objectCache = new CacheMap<>(true);
        this.o = new CacheMap<>(false);
        this.objectVisibility = new WeakHashMap<>();
        this.g = RuleSet2.create();
        this.executor = executor;
        this.i = appContext;
        this.viewHierarchy = experimentManager;
        this.f = new WindowSource(executor, environment);
        this.f.setListener(new WindowWatcher(this));
        this.b = new HookRegistry();
        this.k = new ValueCallbacks(this);
        this.a = new ConfigLoader(loader, this.b, executor, this.k, environment);
        this.restrictToVisible = restrictToVisible;
        this.b.setLoader(this.a);
        a(this.b, appContext);
        this.sessionRecorder = new EditorSession(this, serverMessenger, executor);
        if(configObservable != null)
        {
            configObservable.registerCallbacks(new ActivityWatcher(this));
        }

        if(serverMessenger != null)
        {
            serverMessenger.setCommandHandler(new SyncListener(this));
        }

        appContext.setListener(this.sessionRecorder);
        if(experimentManager.getExperimentState() != null)
        {
            this.a(false);
        }

        experimentManager.addListener(new StateCallback(this));
        if(HookManager.canDispatch())
        {
            if(configObservable != null)
            {
                configObservable.registerCallbacks(new FragmentWatcher(this));
            }

            this.a.setObjectListener(new ObjectUpdateListener(this, null));
        }

        if(flag)
        {
            SdkLog.enabled = !SdkLog.enabled;
        }

    }

    private void a(boolean enabled)
    {
        this.executor.post(new ReapplyTask(this, enabled));
    }

    public JSONArray e(final Activity activity)
    {
        final boolean flag = EventDispatcher.controlFlag;
        this.executor.checkActivity(activity);
        this.executor.prepareRead();
        final JSONArray result = new JSONArray();
        if(this.isActivityTracked(activity))
        {
            result.put((this.a(activity)).toJson());

            for(final Data tracker : this.o.values())
            {
                result.put(tracker.toJson());
                if(flag)
                {
                    break;
                }
            }
        }

        return result;
    }

    private Data a(final Activity activity)
    {
        this.executor.checkActivity(activity);
        this.executor.prepareRead();
        Data tracker = this.l.getValue(activity);
        if(tracker == null)
        {
            tracker = Data.forActivity(activity, this.g, this.a);
            this.l.putValue(activity, tracker);
        }

        return tracker;
    }

    private Data a(final Activity activity, final WindowRef viewRef, final View view)
    {
        this.executor.prepareRead();
        Data tracker = this.o.getValue(viewRef);
        if(tracker == null)
        {
            tracker = Data.forWindow(viewRef, activity, view, this.g, this.a);
            this.o.putValue(viewRef, tracker);
        }

        return tracker;
    }

    private Data a(final Object object, final View view, final Integer index)
    {
        this.executor.prepareRead();
        Data tracker = this.objectCache.getValue(object);
        if(tracker == null)
        {
            tracker = Data.forObject(object, view, index, this.g, this.a);
            this.objectCache.putValue(object, tracker);
        }

        return tracker;
    }

    final List<Key> getActivityListeners(final Activity activity)
    {
        this.executor.checkActivity(activity);
        this.executor.prepareRead();
        List<Key> listeners = this.l.getList(activity);
        if(listeners == null)
        {
            final Key key = ReflectionCache.getCached(p[4], activity.getClass(), null);
            final List<Key> created = Data.keyList(key);
            this.l.putList(activity, created);
            listeners = created;
        }

        return listeners;
    }

    private List<Key> a(final Activity activity, final WindowRef viewRef)
    {
        this.executor.prepareRead();
        List<Key> listeners = this.o.getList(viewRef);
        if(listeners == null)
        {
            final Key key = ReflectionCache.getCached(p[3], viewRef.get().getClass(), activity.getClass());
            final List<Key> created = Data.keyList(key);
            this.o.putList(viewRef, created);
            listeners = created;
        }

        return listeners;
    }

    private List<Key> a(final Object object, final Integer index)
    {
        this.executor.prepareRead();
        List<Key> listeners = this.objectCache.getList(object);
        if(listeners == null)
        {
            final Key key = ReflectionCache.getCached(p[5], object.getClass(), null, index);
            final List<Key> created = Data.keyList(key);
            this.objectCache.putList(object, created);
            listeners = created;
        }

        return listeners;
    }

    public List<Object> d()
    {
        final boolean flag = EventDispatcher.controlFlag;
        final List<Object> result = new ArrayList<>();
        for(final WindowRef ref : this.o.keys())
        {
            result.add(ref.get());
            if(flag)
            {
                break;
            }
        }

        return result;
    }

    final List<Data> b()
    {
        final List<Data> result = new ArrayList<>();
        result.addAll(this.l.values());
        result.addAll(this.o.values());
        result.addAll(this.objectCache.values());
        return result;
    }

    final void c()
    {
        this.executor.prepareWrite();
        this.a(true);
    }

    final void e()
    {
        this.executor.submit(new RebuildTask(this));
    }

    private void a(final Activity activity, final JSONObject config)
    {
        this.executor.checkActivity(activity);
        this.executor.prepareRead();
        this.sessionRecorder.setPreview(config.optString(p[1]));

        try {
            final List<Input> items = Input.listFromJson(config.getJSONArray(p[0]));
            final Integer firstId = this.g.getFirstId();
            this.i.load(items, new PreviewTask(this, firstId, items));
        } catch(final JSONException ex) {
            SdkLog.error(d, p[2], ex);
        }

        this.sessionRecorder.markDirty();
    }

    private void a(final JSONObject obj)
    {
        this.sessionRecorder.processMessage(obj);
    }

    private void a(final Data tracker, final View view)
    {
        this.executor.prepareRead();
        final ViewTreeObserver observer = view.getViewTreeObserver();
        if(observer != null)
        {
            observer.addOnGlobalLayoutListener(new LayoutListener(this));
            observer.addOnScrollChangedListener(new ScrollListener(this));
        }

        if(tracker != null)
        {
            tracker.apply(this.g);
        }

        this.sessionRecorder.markDirty();
    }

    final void a()
    {
        this.sessionRecorder.markDirty();
    }

    private void b(final Activity activity)
    {
        this.executor.setActivity(activity);
        this.executor.runWithActivity(new ActivityLifecycleListener(this));
    }

    final void g(final Activity activity)
    {
        final List<Key> listeners = this.l.getList(activity);
        if(listeners != null)
        {
            this.viewHierarchy.removeEvents(listeners);
        }

    }

    final void f(final Activity activity)
    {
        this.executor.expect(activity);
    }

    private void a(final Object object, final Activity activity)
    {
        this.objectVisibility.put(object, this.isActivityTracked(activity));
    }

    private void b(final Object object)
    {
        final List<Key> listeners = this.objectCache.getList(object);
        if(listeners != null)
        {
            this.viewHierarchy.addEvents(listeners);
        }

    }

    final void b(final Object object, final View view, final Integer index)
    {
        this.executor.submit(new FragmentAttachTask(this, object, view, index));
    }

    private void a(final Object object)
    {
        final List<Key> listeners = this.objectCache.getList(object);
        if(listeners != null)
        {
            this.viewHierarchy.removeEvents(listeners);
        }

    }

    private void a(final WindowRef viewRef, final View view)
    {
        this.executor.post(new WindowAttachTask(this, viewRef, view));
    }

    private void a(final WindowRef viewRef)
    {
        final List<Key> listeners = this.o.getList(viewRef);
        if(listeners != null)
        {
            this.viewHierarchy.removeEvents(listeners);
        }

        this.executor.post(new WindowRemoveTask(this, viewRef));
    }

    final boolean isActivityTracked(final Activity activity)
    {
        return !this.restrictToVisible || AppEnvironment.isExplicitlyEnabled(activity);
    }

    static Data access$1500(final ViewTracker outer, final Activity activity)
    {
        return outer.a(activity);
    }

    static void access$1600(final ViewTracker outer, final Data tracker, final View view)
    {
        outer.a(tracker, view);
    }

    static Data buildSnapshot(final ViewTracker outer, final Object object, final View view, final Integer index)
    {
        return outer.a(object, view, index);
    }

    static List<Key> clearFragment(final ViewTracker outer, final Object object, final Integer index)
    {
        return outer.a(object, index);
    }

    static Data access$2300(final ViewTracker outer, final Activity activity, final WindowRef viewRef, final View view)
    {
        return outer.a(activity, viewRef, view);
    }

    static List<Key> access$2400(final ViewTracker outer, final Activity activity, final WindowRef viewRef)
    {
        return outer.a(activity, viewRef);
    }

    static void access$2700(final ViewTracker outer, final Activity activity)
    {
        outer.b(activity);
    }

    static void access$3000(final ViewTracker outer, final Object object, final Activity activity)
    {
        outer.a(object, activity);
    }

    static void access$3100(final ViewTracker outer, final Object object)
    {
        outer.b(object);
    }

    static void access$3400(final ViewTracker outer, final Object object)
    {
        outer.a(object);
    }

    static void access$3500(final ViewTracker outer, final WindowRef viewRef, final View view)
    {
        outer.a(viewRef, view);
    }

    static void access$3600(final ViewTracker outer, final WindowRef viewRef)
    {
        outer.a(viewRef);
    }

    static void access$3700(final ViewTracker outer, final Activity activity, final JSONObject config)
    {
        outer.a(activity, config);
    }

    static void processMessage(final ViewTracker outer, final JSONObject obj)
    {
        outer.a(obj);
    }

    static void access$4000(final ViewTracker outer, final boolean enabled)
    {
        outer.a(enabled);
    }

    /** Binds activities as they are shown, drops their events as they go. */
    static final class ActivityWatcher implements LifecycleListener
    {
        private final ViewTracker tracker;

        ActivityWatcher(final ViewTracker tracker)
        {
            this.tracker = tracker;
        }

        public void onActivityCreated(final Activity activity)
        {
            this.tracker.f(activity);
        }

        public void onActivityStarted(final Activity activity)
        {
            this.tracker.f(activity);
        }

        public void onActivityResumed(final Activity activity)
        {
            access$2700(this.tracker, activity);
        }

        public void onActivityPaused(final Activity activity)
        {
            this.tracker.g(activity);
        }

        public void onActivityStopped(final Activity activity)
        {
            this.tracker.g(activity);
        }

        public void onActivitySaveInstanceState(final Activity activity)
        {
            // no change to the views
        }

        public void onActivityDestroyed(final Activity activity)
        {
            this.tracker.g(activity);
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
            access$3500(this.tracker, ref, root);
        }

        @Override
        public void onWindowRemoved(final WindowRef ref)
        {
            access$3600(this.tracker, ref);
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
            switch (method.getName())
            {
                case "onAttach":
                    access$3000(this.tracker, fragment, (Activity) args[0]);
                    break;
                case "onViewCreated":
                    this.tracker.b(fragment, (View) args[0], null);
                    break;
                case "onResume":
                    access$3100(this.tracker, fragment);
                    break;
                default:
                    access$3400(this.tracker, fragment);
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
            access$4000(this.tracker, false);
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
            this.tracker.c();
        }
    }

    /** Builds the rules from the enrolled variants and applies them to every tracked root. */
    static final class ReapplyTask implements Runnable
    {
        private final ViewTracker tracker;
        private final boolean enabled;

        ReapplyTask(final ViewTracker tracker, final boolean enabled)
        {
            this.tracker = tracker;
            this.enabled = enabled;
        }

        @Override
        public void run()
        {
            this.tracker.g.process(this.tracker.viewHierarchy.getEnrolledExperiments());
            for (final Data root : this.tracker.b())
            {
                root.apply(this.tracker.g);
            }
            if (this.enabled)
            {
                this.tracker.a();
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
            if (!java.util.Objects.equals(this.firstId, this.tracker.g.getFirstId()))
            {
                return;
            }
            this.tracker.g.process(this.items);
            for (final Data root : this.tracker.b())
            {
                root.apply(this.tracker.g);
            }
            this.tracker.a();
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
            for (final Data root : this.tracker.b())
            {
                root.rebuild();
            }
            this.tracker.a();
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
            this.tracker.e();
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
            this.tracker.a();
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
            if (this.tracker.isActivityTracked(activity))
            {
                final Data root = access$2300(this.tracker, activity, this.ref, this.view);
                this.tracker.viewHierarchy.addEvents(root.getListeners());
                access$1600(this.tracker, root, this.view);
            }
            else
            {
                this.tracker.viewHierarchy.addEvents(access$2400(this.tracker, activity, this.ref));
                access$1600(this.tracker, null, this.view);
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
            this.tracker.o.remove(this.ref);
        }
    }
}
