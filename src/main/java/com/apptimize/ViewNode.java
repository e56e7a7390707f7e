/*
 * Keeps one View of the binder tree in line with the experiment rules that match it. Each refresh
 * matches the provider's rule snapshot against this view's key, stores the result, refreshes the
 * children, marks named experiments enrolled and posts a ViewSyncTask. That task writes the
 * variant values and records each property's original in bindingValues. syncBindings writes
 * originals back to any property no rule covers, and propagate restores them when a node falls out
 * of the rebuilt tree. The updating flag and inProgress set keep the SDK's own writes from being
 * taken for the app's changes, which onBindingChanged records as new originals.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode implements ViewBinderNode {
    /**
     * Held weakly, so the node does not keep a detached view alive; each method checks for null
     * and then returns an empty result or does nothing.
     */
    private final WeakReference<View> viewRef;
    private BinderNode provider;
    private final EnrollmentCallbacks eventSink;
    private Integer position;
    /**
     * Once set, update stops replacing provider and position, and propagate skips this node unless
     * afterRefresh is true.
     */
    private boolean frozen = false;
    private Integer lastVersion = null;
    /**
     * Replaced on each applied refresh; dispatchStart and dispatchStop enroll the triggers whose
     * type matches their own key.
     */
    private List<EnrollmentTrigger> actions = new ArrayList<>();
    final BindingRegistry registry;
    private final ViewNodeFactory factory;
    private final EventDispatcher scheduler;
    /**
     * Starts as an empty RuleTrie and is only ever swapped whole; child nodes match against it
     * through getSnapshot.
     */
    RuleTrie snapshot;
    private List<ViewBinderNode> childBindings;
    /**
     * Maps each binding the SDK has touched to the value to restore: ViewSyncTask fills it before
     * its first write, and ApplyBindingTask overwrites it when the app sets the property itself.
     */
    Map<ViewBinding<?, ?, ?>, Object> bindingValues;
    /**
     * True while the SDK writes view properties, so onBindingChanged ignores the setter calls
     * those writes cause; callers save and restore it rather than clear it, so nested writes keep
     * it set.
     */
    boolean updating = false;
    /**
     * Bindings whose change is being handled, so a change set off while handling the same binding
     * is dropped.
     */
    private Set<ViewBinding<?, ?, ?>> inProgress = new HashSet<>();
    private static final String[] strings;

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] decoded = new String[26];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
        // TAG is a blank final assigned here, so it is set before any logging in this class or its
        // nested tasks.
        TAG = ViewNode.class.getSimpleName();
    }

    /**
     * The binding registry, dispatcher and enrollment callbacks are taken from the factory once;
     * children built later come from the same factory and get this node as their provider.
     */
    public ViewNode(View view, BinderNode provider, Integer position, ViewNodeFactory factory) {
        this.viewRef = new WeakReference<>(view);
        this.provider = provider;
        this.position = position;
        this.bindingValues = new HashMap<>();
        this.factory = factory;
        this.registry = factory.getBindingRegistry();
        this.scheduler = factory.getEventDispatcher();
        this.eventSink = factory.getEnrollmentCallbacks();
        this.childBindings = new ArrayList<>();
        this.snapshot = RuleTrie.create();
    }

    @Override
    public void refreshChildren() {
        // refresh reaches only the old children; the new list then replaces them without propagate
        // being called on the old ones, unlike in rebuildChildren.
        refresh();
        childBindings = collectChildren();
    }

    @Override
    public void update(BinderNode provider, Integer position) {
        // A frozen node keeps its provider and position but still re-matches against that
        // provider's current rules.
        if (!frozen) {
            this.provider = provider;
            this.position = position;
        }
        refresh();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    private RuleTrie resolveSnapshot() {
        View attachedView = viewRef.get();
        // A collected view matches nothing: the empty trie makes applySnapshot skip all work
        // unless the old snapshot had rules, in which case those rules are replaced by none.
        if (attachedView == null) {
            return RuleTrie.create();
        }
        Key key = createKey(attachedView);
        BindingContext context = new BindingContext(registry, attachedView, bindingValues);
        // Matching uses this node's key, built from the view's class and position, against the
        // provider's rules, with the registry, the view and the recorded originals passed in the
        // context.
        return provider.getSnapshot().match(key, context);
    }

    @Override
    public void refresh() {
        applySnapshot(resolveSnapshot());
    }

    private void applySnapshot(RuleTrie refreshed){
        // Work is skipped only when both the old and the new snapshot are empty; in every other
        // case, including rules going to none, the snapshot is replaced, children refresh,
        // enrollment runs and a sync is posted that restores originals no rule still covers.
        if ((!snapshot.hasNoRules()) ||(!refreshed.hasNoRules())) {
            ReflectionLog.logView(strings[6] + position + strings[4] + snapshot.getAllItems().size(), viewRef.get());
            // Swapped before the children refresh, because they match against this node's snapshot
            // through getSnapshot.
            snapshot = refreshed;
            for(ViewBinderNode child: childBindings){
                child.refresh();
            }
            for(EnrollmentName entry: snapshot.getEnrollmentNames()){
                ReflectionLog.logItem(strings[5], entry);
                // Each enrollment name in the new snapshot is reported on every applied refresh,
                // not only the first time it appears.
                eventSink.markExperimentEnrolled(entry.getValue());
            }
            actions = snapshot.getEnrollmentTriggers();
            // The sync is posted rather than run, so the view writes happen when the dispatcher
            // runs the task.
            scheduleSync();
            lastVersion = refreshed.getFirstId();
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    /**
     * Only children the factory accepts get nodes, each at its index among all the group's
     * children: with children A, B, C where only A and C are bindable, the nodes get positions 0
     * and 2. A view that is not a group yields an empty list.
     */
    protected List<ViewBinderNode> collectChildren() {
        List<ViewBinderNode> list = new ArrayList<>();
        View view = viewRef.get();
        if (view == null) {
            return list;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            int index = 0;
            for (int count = group.getChildCount(); index < count; index += 1) {
                if (factory.isBindable(group.getChildAt(index))) {
                    list.add(factory.createNode(group.getChildAt(index), this, index));
                }
            }
        }
        return list;
    }

    @Override
    public void rebuildChildren() {
        // The old children are kept so they can be handed to propagate once the new tree is built.
        List<ViewBinderNode> prev = childBindings;
        childBindings = collectChildren();

        Set<BinderNode> change = new HashSet<>();
        // change holds every node of the new subtree: an old child missing from it restores its
        // view's originals in propagate, while one still present is left alone.
        collectInto(change);
        for (ViewBinderNode child : prev) {
            child.propagate(false, change);
        }
    }

    @Override
    public void collectInto(Set<BinderNode> set) {
        // Depth-first: each child is added before its descendants.
        for (ViewBinderNode child : childBindings) {
            set.add(child);
            child.collectInto(set);
        }
    }

    private JSONObject buildJson() throws JSONException {
        scheduler.prepareRead();
        View currentView = viewRef.get();
        if (currentView == null) {
            return new JSONObject();
        }
        JSONObject json = buildViewJson(currentView);
        JSONArray properties = registry.describeProperties(currentView);
        putOriginalValues(currentView, properties);
        // An empty property list is only logged; the view is still described, with its children.
        if (properties.length() == 0) {
            SdkLog.warn(TAG, strings[11] + currentView.getClass().getName());
        }
        JSONArray childJsonList = new JSONArray();
        for (BinderNode item : childBindings) {
            childJsonList.put(item.toJson());
        }
        json.put(strings[12], childJsonList);
        json.put(strings[13], properties);
        return json;
    }

    private void putOriginalValues (View currentView, JSONArray properties) throws JSONException {
        for (int pos = 0; pos < properties.length(); pos += 1) {
            JSONObject property = properties.getJSONObject(pos);
            String name = property.getString(strings[1]);
            ViewBinding<?, ?, ?> binding = registry.findBinding(currentView, name);
            Object value;
            // A property the SDK has changed reports the original it recorded; any other keeps the
            // value the registry described, so the output shows values from before the variant.
            if (bindingValues.containsKey(binding)) {
                value = bindingValues.get(binding);
            } else {
                value = property.get(strings[2]);
            }
            property.put(strings[3], value);
        }
    }

    @Override
    public RuleTrie getSnapshot () {
        return snapshot;
    }

    @Override
    public List<Key> getNodeList () {
        View currentView = viewRef.get();
        if (currentView == null) {
            return new ArrayList<>();
        }
        // Appends this view's key to the provider's list, giving a path from the top of the tree
        // down to this view.
        List<Key> list = provider.getNodeList();
        list.add(createKey(currentView));
        return list;
    }

    protected Key createKey (View currentView) {
        // The key depends on the view's class and its position under the provider, not on its id.
        return ReflectionCache.getCached(strings[24], currentView.getClass(), null, position);
    }

    private JSONObject buildViewJson(View currentView) throws JSONException {
        // Left and top are relative to the parent, and the offset turns them into window
        // coordinates: a view at left 10 whose window x is 110 gets an offset of 100, so the
        // reported x is 110.
        Point offset = ViewHelpers.getOffset(currentView);

        JSONObject json = new JSONObject();
        json.put(strings[17], currentView.getLeft() + offset.x);
        json.put(strings[23], currentView.getClass().getName());
        json.put(strings[16], Key.serialize(getNodeList()));
        json.put(strings[15], collectAttributes(currentView));
        json.put(strings[20], createExtraJson(currentView));
        json.put(strings[14], currentView.getWidth());
        json.put(strings[19], currentView.getTop() + offset.y);
        json.put(strings[22], currentView.getHeight());
        json.put(strings[21], ViewHelpers.getVisibility(currentView));

        // The clip flag is added only for groups on API 18 or later, the level
        // ViewGroupInfo.describe is marked for.
        if ((currentView instanceof ViewGroup) && Build.VERSION.SDK_INT >= 18) {
            json.put(strings[18], ViewGroupInfo.describe((ViewGroup) currentView));
        }

        return json;
    }

    private JSONObject createExtraJson(View currentView) {
        return new ViewExtrasJson(this, currentView);
    }

    protected JSONArray collectAttributes(View currentView) {
        JSONArray attributes = new JSONArray();
        if (currentView.isClickable()) {
            // Only clickability is reported; a view that is not clickable gets an empty array.
            attributes.put(strings[8]);
        }
        return attributes;
    }

    @Override
    public void propagate(boolean afterRefresh, Set<BinderNode> change) {
        // A frozen node ignores propagation unless it follows a refresh; when it returns here, its
        // children are not visited either.
        if (frozen && !afterRefresh) {
            return;
        }

        // A node outside the changed set restores all its originals; its children are visited
        // either way, with afterRefresh false.
        if (!change.contains(this)) {
            clearBindings();
        }

        for (ViewBinderNode child : childBindings) {
            child.propagate(false, change);
        }
    }

    private void clearBindings() {
        // An empty exception set means every recorded property gets its original back.
        syncBindings(Collections.<ViewBinding>emptySet());
    }

    private void syncBindings(Collection<ViewBinding> except) {
        scheduler.prepareWrite();
        View view = viewRef.get();
        if (view == null) {
            return;
        }

        boolean updatingPrevious = updating;
        updating = true;

        try {
            // The finally block still restores the previous updating flag on this early return.
            if (bindingValues.isEmpty()) {
                return;
            }

            for (Map.Entry<ViewBinding<?, ?, ?>, Object> entry : bindingValues.entrySet()) {
                ViewBinding binding = entry.getKey();
                if (except.contains(binding)) {
                    continue;
                }

                boolean eq = false;
                try {
                    // A read or JSON failure leaves eq false, so the original is written anyway.
                    eq = JsonConverter.jsonEquals(binding.readValue(view), entry.getValue());
                } catch (ViewException accessError) {
                    SdkLog.error(TAG, strings[10] + binding.getName(), accessError);
                } catch (JSONException jsonError) {
                    SdkLog.error(TAG, strings[9] + binding.getName(), jsonError);
                }

                // Writing only on a difference avoids setter calls, and the change callbacks they
                // set off, when the view already holds the original.
                if (!eq) {
                    binding.writeValue(view, entry.getValue());
                }
            }
        } finally {
            updating = updatingPrevious;
        }
    }

    private void scheduleApply(final ViewBinding binding) {
        if (!AppEnvironment.isOnMainThread()) {
            // Reached from onBindingChanged; on any thread other than the main one it fails with
            // IllegalStateException.
            throw new IllegalStateException(strings[7]);
        }
        // Only properties the SDK has touched have an original to replace; others are left alone.
        if (! bindingValues.containsKey(binding)) {
            return;
        }

        View view = viewRef.get();
        if (view == null) {
            return;
        }
        scheduler.post(new ApplyBindingTask(this, binding, view));
    }

    private void scheduleSync() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }

        scheduler.postForView(view, new ViewSyncTask(this, view));
    }

    @Override
    public void onBindingChanged(ViewBinding changed, Method setMethod) {
        // Changes made while updating, or while this same binding is already being handled, are
        // ignored.
        if (updating || inProgress.contains(changed)) {
            // Changes made by SDK itself
            return;
        }

        try {
            // Avoid recursive updates.
            inProgress.add(changed);

            if (DebugSettings.logBindingChanges) {
                BindingChangeLogger.log(changed, setMethod);
            }

            // The app's new value is first queued to become the original; then the node
            // re-matches, which can post a sync that writes the variant value back over it.
            scheduleApply(changed);
            refresh();
        } finally {
            // Removed in finally, so a failure in refresh does not leave the binding ignored from
            // then on.
            inProgress.remove(changed);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void dispatchStart() {
        // Only triggers whose type equals the start key enroll, taken from the list saved by the
        // last applied refresh.
        for (EnrollmentTrigger item : actions) {
            if (item.getType().equals(strings[25])) {
                eventSink.enrollExperiment(item.getId());
            }
        }
    }

    @Override
    public void dispatchStop() {
        for (EnrollmentTrigger item : actions) {
            // Same walk as dispatchStart, matching the stop key instead.
            if (item.getType().equals(strings[0])) {
                eventSink.enrollExperiment(item.getId());
            }
        }
    }

    static final String TAG;

    /** After the app set a bound property itself: its value becomes the original to restore. */
    static class ApplyBindingTask implements Runnable {
        private final ViewNode node;
        private final ViewBinding binding;
        private final View view;

        ApplyBindingTask(ViewNode node, ViewBinding binding, View view) {
            this.node = node;
            this.binding = binding;
            this.view = view;
        }

        @Override
        public void run() {
            try {
                // Runs later on the dispatcher, so the value read is whatever the view holds then,
                // and it replaces any earlier original for this binding.
                node.bindingValues.put(binding, binding.readValue(view));
            } catch (ViewException | JSONException e) {
                SdkLog.error(TAG, strings[10] + binding.getName(), e);
            }
        }
    }

    /** Writes the variant's values of this view's rules, keeping the originals; restores the rest. */
    static class ViewSyncTask implements Runnable {
        private final ViewNode node;
        private final View view;

        ViewSyncTask(ViewNode node, View view) {
            this.node = node;
            this.view = view;
        }

        @Override
        public void run() {
            node.scheduler.prepareWrite();
            // Collects the bindings this pass wrote or found already equal; syncBindings then
            // leaves exactly these alone.
            final Set<ViewBinding> applied = new HashSet<>();
            final boolean updatingPrevious = node.updating;
            node.updating = true;
            try {
                for (Entry entry : node.snapshot.getAllItems()) {
                    if (!(entry instanceof KeyedEntry)) {
                        continue;
                    }
                    final KeyedEntry change = (KeyedEntry) entry;
                    final ViewBinding binding = node.registry.findBinding(view, change.getName());
                    // rules come most specific first: the first value written to a property wins
                    if (binding == null || applied.contains(binding)) {
                        continue;
                    }
                    try {
                        final Object current = binding.readValue(view);
                        // The original is stored only the first time, so a later pass never
                        // records a variant value as the original.
                        if (!node.bindingValues.containsKey(binding)) {
                            node.bindingValues.put(binding, current);
                        }
                        // A binding counts as applied when the view already holds the variant
                        // value or writeValue returns true; on a false return it is left out, and
                        // syncBindings restores its original.
                        if (JsonConverter.jsonEquals(current, change.getValue()) || binding.writeValue(view, change.getValue())) {
                            applied.add(binding);
                        }
                    } catch (ViewException | JSONException | EntryException e) {
                        SdkLog.error(TAG, strings[10] + binding.getName(), e);
                    }
                }
            } finally {
                node.updating = updatingPrevious;
            }
            // Runs after updating is restored, but syncBindings sets the flag itself, so its
            // restoring writes are still not taken for the app's changes.
            node.syncBindings(applied);
        }
    }

    /** Extra facts of a view for the editor: its resource id name. */
    static class ViewExtrasJson extends JSONObject {
        ViewExtrasJson(ViewNode node, View view) {
            // A view without an id, or without resources, gets an empty object; a name that cannot
            // be found is only logged at debug level.
            if (view.getId() != View.NO_ID && view.getResources() != null) {
                try {
                    put("id", view.getResources().getResourceEntryName(view.getId()));
                } catch (android.content.res.Resources.NotFoundException | JSONException e) {
                    SdkLog.debug(TAG, strings[11] + view.getId());
                }
            }
        }
    }
}
