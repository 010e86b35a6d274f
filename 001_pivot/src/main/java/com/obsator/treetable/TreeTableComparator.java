package com.obsator.treetable;

import java.util.Comparator;

/**
 * Comparator of the nodes of a tree table model, one per sorted tree level.
 */
public interface TreeTableComparator extends Comparator {
}//TreeTableComparator
