/*
 * Axis selection holding a set selection and an axis ordinal. Equality and hash code depend only
 * on the set, so selections with the same set on different axes are equal.
 */
package com.obsator.pivot.olap.axis;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.set.SetSelection;

import java.util.List;

public final class DefaultAxisSelection extends AbstractAxisSelection
{
	protected int axis;

	protected SetSelection set;

	private List items;



	protected DefaultAxisSelection()
	{
		super();
		EvaluationVersion.startEvaluation();
	}

  /**
   * Public construction leaves the item list null.
   */
  public DefaultAxisSelection(SetSelection set, int axis)
  {
    this(set, null, axis);
  }

	private DefaultAxisSelection(SetSelection set, List items, int axis)
	{
    super();
		EvaluationVersion.startEvaluation();
		this.set = set;
		this.items = items;
		this.axis = axis;
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj == null || !(obj instanceof DefaultAxisSelection))
			return false;
		DefaultAxisSelection that = (DefaultAxisSelection) obj;
		return set.equals(that.set);
	}

	/**
	 * Returns 0 for a null set and otherwise the set's hash, matching equals.
	 */
	public int hashCode()
	{
		return set == null ? 0 : set.hashCode();
	}

	public int getAxisOrdinal()
	{
		return axis;
	}

	private List getItems()
	{
		return items;
	}

	public SetSelection getSet()
	{
		return set;
	}
}
