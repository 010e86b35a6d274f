package com.obsator.table.group;

/**
 * Makes the renderer a TreeTableHeader draws column tree nodes with.
 */
public interface TreeTableHeaderRendererFactory {

	public TreeTableHeaderRenderer createTreeRenderer();

}//TreeTableHeaderRendererFactory
