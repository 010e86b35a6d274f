package com.obsator.treetable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates, in tree order, the nodes of a tree table model exactly depth + 1 levels below a
 * node: depth 0 gives its children, 1 its grandchildren.
 */
public class LevelNodeEnumeration implements Enumeration {
	private final TreeTableModel model;
	private final int targetLevel;

	/**
	 * Path from the start node down: each frame is {node, next child index, child count}.
	 */
	private final List stack = new ArrayList();

	private Object next;
	private boolean fetched;

	public LevelNodeEnumeration(TreeTableModel model, Object node, int depth) {
		this.model = model;
		targetLevel = depth + 1;
		if (node != null && targetLevel == 0) {
			//The node itself is the only one at its own level.
			next = node;
			fetched = true;
		} else if (node != null && targetLevel > 0) {
			push(node);
		}
	}

	public boolean hasMoreElements() {
		if (!fetched)
			fetch();
		return next != null;
	}//hasMoreElements

	public Object nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException("no more nodes");
		Object result = next;
		next = null;
		fetched = false;
		return result;
	}//nextElement

	/**
	 * Walks depth first, returning nodes at the target level and never descending below it.
	 */
	private void fetch() {
		fetched = true;
		next = null;
		while (!stack.isEmpty()) {
			Object[] frame = (Object[])stack.get(stack.size() - 1);
			int index = ((Integer)frame[1]).intValue();
			if (index < ((Integer)frame[2]).intValue()) {
				frame[1] = Integer.valueOf(index + 1);
				Object child = model.getChild(frame[0], index);
				if (stack.size() == targetLevel) {
					next = child;
					return;
				}
				push(child);
			} else {
				stack.remove(stack.size() - 1);
			}
		}
	}//fetch

	private void push(Object node) {
		stack.add(new Object[] {node, Integer.valueOf(0), Integer.valueOf(model.getChildCount(node))});
	}//push

}//LevelNodeEnumeration
