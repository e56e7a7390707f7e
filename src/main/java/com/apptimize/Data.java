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
class Data implements BinderNode
{
	private static final String TAG = Data.class.getSimpleName();
	private final WeakReference<View> root;
	private final ConfigLoader loader;
	private Key key;
	private RuleSet2 rules;
	private RuleSet2 snapshot = RuleSet2.create();
	private ViewBinderNode node;
	private boolean frozen;

	private Data(final Key key, final View root, final RuleSet2 rules, final ConfigLoader loader)
	{
		this.key = key;
		this.root = new WeakReference<>(root);
		this.rules = rules;
		this.loader = loader;
	}

	static Data forActivity(final Activity activity, final RuleSet2 rules, final ConfigLoader loader)
	{
		return new Data(ReflectionCache.getCached(ViewTracker.p[4], activity.getClass(), null), Flags2.forActivity(activity), rules, loader);
	}

	static Data forWindow(final WindowRef ref, final Activity activity, final View view, final RuleSet2 rules, final ConfigLoader loader)
	{
		return new Data(ReflectionCache.getCached(ViewTracker.p[3], ref.get().getClass(), activity.getClass()), view, rules, loader);
	}

	static Data forObject(final Object object, final View view, final Integer index, final RuleSet2 rules, final ConfigLoader loader)
	{
		final Data data = new Data(ReflectionCache.getCached(ViewTracker.p[5], object.getClass(), null, index), view, rules, loader);
		// a fragment's root stays under the fragment's node when its activity's tree is rebuilt
		data.frozen = true;
		return data;
	}

	static List<Key> keyList(final Key key)
	{
		return new ArrayList<>(Collections.singletonList(key));
	}

	/** The keys of this root, for the view events of ExperimentManager. */
	List<Key> getListeners()
	{
		return keyList(this.key);
	}

	/** Re-keys this root (a page moved to another position) and applies the rules again. */
	void attach(final Key key, final RuleSet2 rules)
	{
		this.key = key;
		apply(rules);
	}

	/** Applies a rule set to the tree: the variant's values go in, values of rules gone go back. */
	void apply(final RuleSet2 rules)
	{
		this.rules = rules;
		final View view = this.root.get();
		if (view == null)
		{
			return;
		}
		this.snapshot = rules.narrow(this.key, new BindingContext(this.loader.getHookRegistry(), view, Collections.<ViewBinding<?, ?, ?>, Object>emptyMap()));
		if (this.node == null)
		{
			if (this.loader.isBindable(view))
			{
				this.node = this.loader.createBinding(view, this, 0);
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
	public RuleSet2 getSnapshot()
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
