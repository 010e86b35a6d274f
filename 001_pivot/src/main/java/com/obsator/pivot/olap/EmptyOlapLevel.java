/*
 * Placeholder level tied to a hierarchy: it returns the hierarchy it was built with and null for
 * caption, description, ID and name.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;

class EmptyOlapLevel implements OlapLevel
{
	OlapHierarchy hierarchy;

	EmptyOlapLevel(OlapHierarchy hierarchy)
	{
		this.hierarchy = hierarchy;
	}

	public String getCaption()
	{
    return null;
	}

	public String getDescription()
	{
    return null;
	}

	public OlapHierarchy getHierarchy()
	{
		return hierarchy;
	}

	public String getID()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}
}
