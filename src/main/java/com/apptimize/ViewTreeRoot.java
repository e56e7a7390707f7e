package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The root of a bound view tree: an Activity's, a window's or a fragment's root view, under its key. */
class ViewTreeRoot implements BinderNode
{
	private static final String TAG = ViewTreeRoot.class.getSimpleName();
	private final WeakReference<View> root;
	private final ViewNodeFactory loader;
	private Key key;
	private RuleTrie rules;
	private RuleTrie snapshot = RuleTrie.create();
	private ViewBinderNode node;
	private boolean frozen;

	private ViewTreeRoot(final Key key, final View root, final RuleTrie rules, final ViewNodeFactory loader)
	{
		this.key = key;
		this.root = new WeakReference<>(root);
		this.rules = rules;
		this.loader = loader;
	}

	static ViewTreeRoot forActivity(final Activity activity, final RuleTrie rules, final ViewNodeFactory loader)
	{
		return new ViewTreeRoot(ReflectionCache.getCached(ViewTracker.texts[4], activity.getClass(), null), ViewHelpers.getDecorView(activity), rules, loader);
	}

	static ViewTreeRoot forWindow(final WindowRef ref, final Activity activity, final View view, final RuleTrie rules, final ViewNodeFactory loader)
	{
		return new ViewTreeRoot(ReflectionCache.getCached(ViewTracker.texts[3], ref.get().getClass(), activity.getClass()), view, rules, loader);
	}

	static ViewTreeRoot forObject(final Object object, final View view, final Integer index, final RuleTrie rules, final ViewNodeFactory loader)
	{
		final ViewTreeRoot treeRoot = new ViewTreeRoot(ReflectionCache.getCached(ViewTracker.texts[5], object.getClass(), null, index), view, rules, loader);
		// a fragment's root stays under the fragment's node when its activity's tree is rebuilt
		treeRoot.frozen = true;
		return treeRoot;
	}

	static List<Key> keyList(final Key key)
	{
		return new ArrayList<>(Collections.singletonList(key));
	}

	/** Re-keys this root (a page moved to another position) and applies the rules again. */
	void attach(final Key key, final RuleTrie rules)
	{
		this.key = key;
		apply(rules);
	}

	/** Applies a rule set to the tree: the variant's values go in, values of rules gone go back. */
	void apply(final RuleTrie rules)
	{
		this.rules = rules;
		final View view = this.root.get();
		if (view == null)
		{
			return;
		}
		this.snapshot = rules.narrow(this.key, new BindingContext(this.loader.getBindingRegistry(), view, Collections.<ViewBinding<?, ?, ?>, Object>emptyMap()));
		if (this.node == null)
		{
			if (this.loader.isBindable(view))
			{
				this.node = this.loader.createNode(view, this, 0);
				if (this.frozen)
				{
					this.node.freeze();
				}
			}
		}
		else
		{
			this.node.update(this, 0);
		}
	}

	/** Binds views added to the tree since the last pass. */
	void rebuild()
	{
		if (this.node != null)
		{
			this.node.rebuildChildren();
		}
		else
		{
			apply(this.rules);
		}
	}

	@Override
	public RuleTrie getSnapshot()
	{
		return this.snapshot;
	}

	@Override
	public List<Key> getNodeList()
	{
		return keyList(this.key);
	}

	@Override
	public JSONObject toJson()
	{
		try
		{
			return this.node == null ? new JSONObject() : this.node.toJson();
		}
		catch (final JSONException e)
		{
			SdkLog.error(TAG, e.getMessage(), e);
			return new JSONObject();
		}
	}
}
