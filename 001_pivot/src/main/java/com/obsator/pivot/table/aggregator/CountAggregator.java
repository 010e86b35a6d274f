/*
 * Counts a measure's values over a set of cells. It gathers them through Aggregators.getDataValues
 * and passes them to Functions.getCount with the type from getType(measure).
 */
package com.obsator.pivot.table.aggregator;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.MemberList;
import com.obsator.pivot.olap.metadata.OlapType;
import com.obsator.pivot.table.StandardMeasureAggregator;
import com.obsator.pivot.table.TableConnection;
import com.obsator.pivot.table.TableMeasure;
import com.obsator.pivot.table.TableMember;
import com.obsator.pivot.table.TableTuple;

import java.util.List;

public class CountAggregator extends NumericalAggregator implements StandardMeasureAggregator {
  public CountAggregator() {
    EvaluationVersion.startEvaluation();
  }

  public CountAggregator(OlapType type) {
    super(type);
    EvaluationVersion.startEvaluation();
  }

  public MemberList getAggregatedMembers(TableMember startingMember,
      TableConnection connection, TableMeasure measure) throws DataSourceException {
    // Aggregates over the same member set as the average aggregator: OlapUtils.getMembers from the
    // starting member with the constant 64.
    return OlapUtils.getMembers(startingMember, 64, connection);
  }

  public Object getAggregateValue(List cellDatas, TableTuple tuple,
      TableConnection connection, TableMeasure measure)
      throws DataSourceException {
    // The cell list must contain TableQuery objects, since getDataValues casts each one; the tuple
    // parameter plays no part.
    List dataValues = Aggregators.getDataValues(cellDatas, connection, measure);
    return Functions.getCount(dataValues, getType(measure), false);
  }

  public String getName() {
    return "Count";
  }
}
