/*
 * Contract for one bound View in the binder tree, as ViewNode implements it: re-matching rules
 * against the view, walking and rebuilding children, and reacting to property changes.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

/** The node of one bound View. */
interface ViewBinderNode extends BinderNode
{
	void refreshChildren();

	void update(BinderNode provider, Integer position);

	void freeze();

	void refresh();

	void rebuildChildren();

	void collectInto(Set<BinderNode> set);

	void propagate(boolean afterRefresh, Set<BinderNode> change);

	void onBindingChanged(ViewBinding changed, Method setMethod);

	void dispatchStart();

	void dispatchStop();
}
