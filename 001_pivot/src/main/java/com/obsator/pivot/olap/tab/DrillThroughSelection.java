/*
 * Tabular selection that wraps one query and is resolved through the base class's final methods;
 * getQuery exposes the wrapped query.
 */
package com.obsator.pivot.olap.tab;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.query.QuerySelection;

public final class DrillThroughSelection extends AbstractTabularSelection {
	protected QuerySelection query;

	protected DrillThroughSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	public DrillThroughSelection(QuerySelection query) {
		EvaluationVersion.startEvaluation();
		this.query = query;
	}

	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(obj == null || !(obj instanceof DrillThroughSelection)) {
			return false;
		} else {
			DrillThroughSelection that = (DrillThroughSelection) obj;
			// Equality depends only on the queries, so query must be non-null on this object, and
			// the no-argument constructor leaves it null.
			return this.query.equals(that.query);
		}
	}

	public QuerySelection getQuery() {
		return query;
	}
}
