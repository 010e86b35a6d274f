package com.obsator.treetable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates the descendants of a node of a tree table model in depth-first pre-order, the start
 * node excluded. getNodeLevel gives the depth of the last returned node below the start.
 */
public class DefaultTreeNodeEnumeration implements Enumeration {
	private final TreeTableModel model;

	/**
	 * Path from the start node down: each frame is {node, next child index, child count}.
	 */
	private final List stack = new ArrayList();

	private Object next;
	private int nextLevel;
	private boolean fetched;
	private int nodeLevel;

	/**
	 * No node below maxLevel is visited; with onlyMaxLevel, only the nodes at maxLevel are returned.
	 */
	private final int maxLevel;
	private final boolean onlyMaxLevel;

	public DefaultTreeNodeEnumeration(TreeTableModel model, Object start) {
		this(model, start, Integer.MAX_VALUE, false);
	}

	/**
	 * Walks at most maxLevel levels below start; maxLevel 0 gives start itself.
	 */
	protected DefaultTreeNodeEnumeration(TreeTableModel model, Object start, int maxLevel, boolean onlyMaxLevel) {
		this.model = model;
		this.maxLevel = maxLevel;
		this.onlyMaxLevel = onlyMaxLevel;
		if (start != null && maxLevel == 0) {
			next = start;
			fetched = true;
		} else if (start != null && maxLevel > 0) {
			push(start);
		}
	}

	/**
	 * @return the depth below the start of the node last returned by nextElement (children are 1)
	 */
	public int getNodeLevel() {
		return nodeLevel;
	}//getNodeLevel

	public boolean hasMoreElements() {
		if (!fetched)
			fetch();
		return next != null;
	}//hasMoreElements

	public Object nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException("no more nodes");
		Object result = next;
		nodeLevel = nextLevel;
		next = null;
		fetched = false;
		return result;
	}//nextElement

	/**
	 * Finds the next node in pre-order and descends into it, unless it is at maxLevel.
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
				int level = stack.size();
				if (level < maxLevel)
					push(child);
				if (!onlyMaxLevel || level == maxLevel) {
					nextLevel = level;
					next = child;
					return;
				}
			} else {
				stack.remove(stack.size() - 1);
			}
		}
	}//fetch

	private void push(Object node) {
		stack.add(new Object[] {node, Integer.valueOf(0), Integer.valueOf(model.getChildCount(node))});
	}//push

}//DefaultTreeNodeEnumeration
