/*
 * Base class for set selections. Each subclass only records its operands. Resolving hands the
 * whole selection object to a Connection, which returns the evaluated set.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSet;

public abstract class AbstractSetSelection implements SetSelection {
    protected AbstractSetSelection() {
        // Every subclass constructor reaches this line first, through the implicit super() call,
        // before running its own body.
        EvaluationVersion.startEvaluation();
    }

    public final Object resolveSelection(Connection conn) throws DataSourceException {
        return resolveSet(conn);
    }

    public final OlapSet resolveSet(Connection conn) throws DataSourceException {
        // The connection receives this object itself. A result that is not an OlapSet throws
        // ClassCastException at the cast.
        return (OlapSet) conn.execute(this);
    }

}
