/*
 * Evaluates a measure for a query tuple, rolling it up along one dimension when the tuple holds a
 * member above its hierarchy's last level. The dimension chosen is the one with the highest
 * registered priority. Its aggregator lists the members to combine, evaluate builds one sub-query
 * per member by substituting it into the tuple, and the aggregator combines their values. With no
 * registered dimension to roll, the value comes straight from the data source. addAggregator and
 * setPriority both register through putAggregator.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.DefaultOlapSet;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.table.aggregator.Aggregators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A resolver of measure evaluations.
 * Measures of a TableQuery are rolled up along the non-leaf dimension
 * whose aggregator has the highest priority.
 */
class AggregatorResolver implements MeasureEvaluator {
	protected TableLeafAggregator leafAggregator;
	
	/**
	 * Maps each TableDimension to its AggregatorEntry; a dimension has at most one entry, which
	 * later registrations update in place.
	 */
	private Map aggregatorsByDimension;
	private static final int DEFAULT_PRIORITY = 10;

	public AggregatorResolver() {
		this(null);
	}

	public AggregatorResolver(TableLeafAggregator aggregator) {
		EvaluationVersion.startEvaluation();
		aggregatorsByDimension = new HashMap();
		leafAggregator = aggregator;
	}

	public Object evaluate(TableQuery query, TableConnection connection, TableMeasure measure) throws DataSourceException {
		// Starts at -1 so only registered dimensions, whose priority is at least 0, can win;
		// unregistered ones report -1 and fail the strict comparison. With priorities 10 and 20
		// the 20 wins, and on a tie the earlier tuple member keeps its place.
		int maxPriority = -1;
		TableDimension roll = null;
		List ms = query.getTuple().getMembers();
		for (int i=0;i<ms.size();i++) {
			OlapMember memb = (OlapMember)ms.get(i);
			if (isLastLevel(memb))
				continue;
			TableDimension dim = (TableDimension)memb.getLevel().getHierarchy().getDimension();
			int pri = getPriority(dim);
			if (pri > maxPriority) {
				maxPriority = pri;
				roll = dim;
			}
		}
		TableDataSource dataSource = connection.getDataSource();
		Object r;
		if (maxPriority == -1) {
			// Reached when every member is at its last level or none of the rolled dimensions has
			// an entry; the measure must then be a StandardTableMeasure.
			r = dataSource.getOrComputeValue((StandardTableMeasure)measure, query);
		} else {
			StandardMeasureAggregator a = getAggregator(roll);
			TableMember aggregateParent = query.getTuple().getMember(roll);
			List aggregates = new ArrayList();
			aggregates.addAll(a.getAggregatedMembers(aggregateParent, connection, measure));
			List aggregatedQueries = new ArrayList(aggregates.size());
			for (int i=0;i<aggregates.size();i++) {
				OlapMember member = (OlapMember)aggregates.get(i);
				TableTuple leafTuple = query.getTuple().cloneTuple(member, roll);
				
				DefaultOlapSet leafSegmentSet = null;
				OlapSet querySet = query.getSet();
				// With a non-empty query set, the set's tuples are projected onto each leaf tuple,
				// and a leaf with an empty projection contributes no sub-query. After the leaf
				// tuple itself is removed, any remaining projection becomes the sub-query's set,
				// otherwise that set is null.
				if (querySet != null && querySet.getDimensionality() > 0) {
					Set segmentSet = dataSource.projectTuples(leafTuple.getMembers(), querySet.getTuples());
					if (segmentSet.size() == 0)
						continue;
					//The leaf tuple itself is not part of its segment set.
					segmentSet.remove(leafTuple);
					if (segmentSet.size() > 0) {
						leafSegmentSet = new DefaultOlapSet();
						leafSegmentSet.addTuples(new ArrayList(segmentSet));
					}
				}

				TableQuery segmentQuery = new TableQuery(leafTuple, leafSegmentSet);
				aggregatedQueries.add(segmentQuery);
			}//for
			r = a.getAggregateValue(aggregatedQueries, query.getTuple(), connection, measure);
		}//else
		return r;
	}//evaluate

	public StandardMeasureAggregator getAggregator(TableDimension dim) {
		AggregatorEntry e = (AggregatorEntry)aggregatorsByDimension.get(dim);
		return e == null ? null : e.aggregator;
	}//getAggregator

	public TableLeafAggregator getLeafAggregator() {
		return leafAggregator;
	}//getLeafAggregator

	public int getPriority(TableDimension dim) {
		AggregatorEntry e = (AggregatorEntry)aggregatorsByDimension.get(dim);
		return e == null ? -1 : e.priority;
	}//getPriority

	/**
	 * Compares by identity with the final entry of the hierarchy's level list.
	 */
	private boolean isLastLevel(OlapMember member) {
		OlapLevel lvl = member.getLevel();
		List lvls = member.getLevel().getHierarchy().getLevels();
		boolean r = lvl == lvls.get(lvls.size() - 1);
		member.getMemberCount();
		return r;
	}//isLastLevel

	public void addAggregator(StandardMeasureAggregator aggregator, TableDimension dimension) {
		if (aggregator == null)
			throw new IllegalArgumentException("aggregator cannot be null");
		putAggregator(aggregator, dimension, -1);
	}//addAggregator

	public void addAggregator(StandardMeasureAggregator aggregator, TableDimension dimension, int priority) {
		if (priority < 0)
			throw new IllegalArgumentException("priority must be >= 0");
		if (aggregator == null)
			throw new IllegalArgumentException("aggregator cannot be null");
		putAggregator(aggregator, dimension, priority);
	}//addAggregator

	/**
	 * A priority of -1 or a null aggregator means unspecified: a new entry then gets the sum
	 * aggregator and DEFAULT_PRIORITY of 10, while an existing entry keeps its current value. The
	 * public methods reject negative priorities first, so -1 only arrives from inside this class.
	 */
	private void putAggregator(StandardMeasureAggregator aggregator, TableDimension dimension, int priority) {
		if (dimension == null)
			throw new IllegalArgumentException("dimension cannot be null");
		AggregatorEntry e = (AggregatorEntry)aggregatorsByDimension.get(dimension);
		if (e == null) {
			if (aggregator == null)
				aggregator = Aggregators.getSum();
			if (priority == -1)
				priority = DEFAULT_PRIORITY;
			e = new AggregatorEntry(aggregator, priority);
			aggregatorsByDimension.put(dimension, e);
		} else {
			if (aggregator != null)
				e.aggregator = aggregator;
			if (priority != -1)
				e.priority = priority;
		}
	}//putAggregator

	public void setLeafAggregator(TableLeafAggregator aggregator) {
		leafAggregator = aggregator;
	}//setLeafAggregator

	/**
	 * On a dimension without an entry this registers the sum aggregator with the given priority.
	 */
	public void setPriority(TableDimension dimension, int priority) {
		if (priority < 0)
			throw new IllegalArgumentException("priority must be >= 0");
		putAggregator(null, dimension, priority);
	}//setPriority

	private static class AggregatorEntry {
		int priority;
		StandardMeasureAggregator aggregator;

		AggregatorEntry(StandardMeasureAggregator aggregator, int priorityRef) {
			this.aggregator = aggregator;
			priority = priorityRef;
		}

	}//inner class

}//AggregatorResolver
