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

public class e5
{
    static final String d = e5.class.getSimpleName();
    private final ou<Activity> l;
    final ou<Object> j;
    ou<nq> o;
    final Map<Object, Boolean> e;
    private di f;
    final e2 m;
    ep i;
    final cg a;
    final l5 c;
    final fr h;
    c3 g;
    private final a7 k;
    private jb b;
    final boolean n;
    private static final String[] p;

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

    private static void a(final jb registry,
            final ep appContext)
    {
        final Resources resources = appContext.a();
        o9.a(registry, resources);
        t5.a(registry, resources, appContext);
        nj.a(registry);
        n4.a(registry);
        jt.a(registry);
        k5.a(registry);
        sj.a(registry);
        sc.a(registry);
        jd.a(registry);
        ce.a(registry);
        qm.a(registry);
        u.a(registry, appContext);
    }

    public e5(final ClassLoader loader, final px configObservable,
              final dj serverMessenger, final ky environment,
              final fr experimentManager, final e2 executor,
              final ep appContext, final boolean restrictToVisible) {
        final boolean flag = e2.g;
        this.l = new ou<>(true);
        this.j = new ou<>(true);
        this.o = new ou<>(false);
        this.e = new WeakHashMap<>();
        this.g = c3.a();
        this.m = executor;
        this.i = appContext;
        this.h = experimentManager;
        this.f = new di(executor, environment);
        this.f.a(new ea(this, null));
        this.b = new jb();
        this.k = new a7(this);
        this.a = new cg(loader, this.b, executor, this.k, environment);
        this.n = restrictToVisible;
        this.b.a(this.a);
        a(this.b, appContext);
        this.c = new l5(this, serverMessenger, environment.g(), executor);
        if(configObservable != null)
        {
            configObservable.a(new fv(this, null));
        }

        if(serverMessenger != null)
        {
            serverMessenger.a(new e8(this, null));
        }

        appContext.a(this.c);
        if(experimentManager.u() != null)
        {
            this.a(false);
        }

        experimentManager.a(new ap(this, null));
        if(bk.a())
        {
            if(configObservable != null)
            {
                configObservable.a(new cr(this, null));
            }

            this.a.d().a(new qh(this, null));
        }

        if(flag)
        {
            ue.a = !ue.a;
        }

    }

    private void a(boolean enabled)
    {
        this.m.a(new ms(this, enabled));
    }

    public JSONArray e(final Activity activity)
    {
        final boolean flag = e2.g;
        this.m.c(activity);
        this.m.c();
        final JSONArray result = new JSONArray();
        if(this.c(activity))
        {
            result.put((this.a(activity)).a());

            for(final de tracker : this.o.b())
            {
                result.put(tracker.a());
                if(flag)
                {
                    break;
                }
            }
        }

        return result;
    }

    private de a(final Activity activity)
    {
        this.m.c(activity);
        this.m.c();
        de tracker = this.l.b(activity);
        if(tracker == null)
        {
            tracker = de.a(activity, this.g, this.a);
            this.l.a(activity, tracker);
        }

        return tracker;
    }

    private de a(final Activity activity, final nq viewRef, final View view)
    {
        this.m.c();
        de tracker = this.o.b(viewRef);
        if(tracker == null)
        {
            tracker = de.a(viewRef, activity, view, this.g, this.a);
            this.o.a(viewRef, tracker);
        }

        return tracker;
    }

    private de a(final Object object, final View view, final Integer index)
    {
        this.m.c();
        de tracker = this.j.b(object);
        if(tracker == null)
        {
            tracker = de.a(object, view, index, this.g, this.a);
            this.j.a(object, tracker);
        }

        return tracker;
    }

    final List<ni> d(final Activity activity)
    {
        this.m.c(activity);
        this.m.c();
        List<ni> listeners = this.l.a(activity);
        if(listeners == null)
        {
            final ni key = q_.a(p[4], activity.getClass(), null);
            final nk created = new nk(this, key);
            this.l.a(activity, created);
            listeners = created;
        }

        return listeners;
    }

    private List<ni> a(final Activity activity, final nq viewRef)
    {
        this.m.c();
        List<ni> listeners = this.o.a(viewRef);
        if(listeners == null)
        {
            final ni key = q_.a(p[3], viewRef.a().getClass(), activity.getClass());
            final u8 created = new u8(this, key);
            this.o.a(viewRef, created);
            listeners = created;
        }

        return listeners;
    }

    private List<ni> a(final Object object, final Integer index)
    {
        this.m.c();
        List<ni> listeners = this.j.a(object);
        if(listeners == null)
        {
            final ni key = q_.a(p[5], object.getClass(), null, index);
            final af created = new af(this, key);
            this.j.a(object, created);
            listeners = created;
        }

        return listeners;
    }

    public List<Object> d()
    {
        final boolean flag = e2.g;
        final List<Object> result = new ArrayList<>();
        for(final nq ref : this.o.a())
        {
            result.add(ref.a());
            if(flag)
            {
                break;
            }
        }

        return result;
    }

    final List<de> b()
    {
        final List<de> result = new ArrayList<>();
        result.addAll(this.l.b());
        result.addAll(this.o.b());
        result.addAll(this.j.b());
        return result;
    }

    final void c()
    {
        this.m.a();
        this.a(true);
    }

    final void e()
    {
        this.m.d(new m2(this));
    }

    private void a(final Activity activity, final JSONObject config)
    {
        this.m.c(activity);
        this.m.c();
        this.c.b(config.optString(p[1]));

        try {
            final List items = ei.a(config.getJSONArray(p[0]));
            final Integer firstId = this.g.e();
            this.i.b(items, new vo(this, firstId, items));
        } catch(final JSONException ex) {
            ue.e(d, p[2], ex);
        }

        this.c.e();
    }

    private void a(final JSONObject obj)
    {
        this.c.c(obj);
    }

    private void a(final de tracker, final View view)
    {
        this.m.c();
        final ViewTreeObserver observer = view.getViewTreeObserver();
        if(observer != null)
        {
            observer.addOnGlobalLayoutListener(new fz(this));
            observer.addOnScrollChangedListener(new sq(this));
        }

        if(tracker != null)
        {
            tracker.a(this.g);
        }

        this.c.e();
    }

    final void a()
    {
        this.c.e();
    }

    private void b(final Activity activity)
    {
        this.m.a(activity);
        this.m.a(new qe(this));
    }

    final void g(final Activity activity)
    {
        final List<ni> listeners = this.l.a(activity);
        if(listeners != null)
        {
            this.h.a(listeners);
        }

    }

    final void f(final Activity activity)
    {
        this.m.d(activity);
    }

    private void a(final Object object, final Activity activity)
    {
        this.e.put(object, this.c(activity));
    }

    private void b(final Object object)
    {
        final List<ni> listeners = this.j.a(object);
        if(listeners != null)
        {
            this.h.c(listeners);
        }

    }

    final void b(final Object object, final View view, final Integer index)
    {
        this.m.d(new a_(this, object, view, index));
    }

    private void a(final Object object)
    {
        final List<ni> listeners = this.j.a(object);
        if(listeners != null)
        {
            this.h.a(listeners);
        }

    }

    private void a(final nq viewRef, final View view)
    {
        this.m.a(new m3(this, viewRef, view));
    }

    private void a(final nq viewRef)
    {
        final List<ni> listeners = this.o.a(viewRef);
        if(listeners != null)
        {
            this.h.a(listeners);
        }

        this.m.a(new j9(this, viewRef));
    }

    final boolean c(final Activity activity)
    {
        return !this.n || f4.a(activity);
    }

    static de access$1500(final e5 outer, final Activity activity)
    {
        return outer.a(activity);
    }

    static void access$1600(final e5 outer, final de tracker, final View view)
    {
        outer.a(tracker, view);
    }

    static de access$2100(final e5 outer, final Object object, final View view, final Integer index)
    {
        return outer.a(object, view, index);
    }

    static List<ni> access$2200(final e5 outer, final Object object, final Integer index)
    {
        return outer.a(object, index);
    }

    static de access$2300(final e5 outer, final Activity activity, final nq viewRef, final View view)
    {
        return outer.a(activity, viewRef, view);
    }

    static List<ni> access$2400(final e5 outer, final Activity activity, final nq viewRef)
    {
        return outer.a(activity, viewRef);
    }

    static void access$2700(final e5 outer, final Activity activity)
    {
        outer.b(activity);
    }

    static void access$3000(final e5 outer, final Object object, final Activity activity)
    {
        outer.a(object, activity);
    }

    static void access$3100(final e5 outer, final Object object)
    {
        outer.b(object);
    }

    static void access$3400(final e5 outer, final Object object)
    {
        outer.a(object);
    }

    static void access$3500(final e5 outer, final nq viewRef, final View view)
    {
        outer.a(viewRef, view);
    }

    static void access$3600(final e5 outer, final nq viewRef)
    {
        outer.a(viewRef);
    }

    static void access$3700(final e5 outer, final Activity activity, final JSONObject config)
    {
        outer.a(activity, config);
    }

    static void access$3900(final e5 outer, final JSONObject obj)
    {
        outer.a(obj);
    }

    static void access$4000(final e5 outer, final boolean enabled)
    {
        outer.a(enabled);
    }
}
