package com.obsator.pivot.olap;

/**
 * OlapMaskTreeModel calls this only when both the aggregator and the settings are set.
 */
interface NodeAggregator
{
  // konvensi : object adalah node tree.
	void aggregate(AdapterNode settings, Object node);
}
