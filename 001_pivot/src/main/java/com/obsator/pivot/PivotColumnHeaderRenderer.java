/*
 * Adds nothing to TreeTableHeaderRenderer, giving pivot column header renderers their own type.
 */
package com.obsator.pivot;

import com.obsator.table.group.TreeTableHeaderRenderer;

public interface PivotColumnHeaderRenderer extends TreeTableHeaderRenderer {
}
