/*
 * Averages a measure over a set of cells. The values are fetched through Aggregators.getDataValues
 * and handed to Functions.getAverage along with the type from getType(measure).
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

public class AvgAggregator extends NumericalAggregator implements StandardMeasureAggregator {
  public AvgAggregator() {
    EvaluationVersion.startEvaluation();
  }

  public AvgAggregator(OlapType type) {
    super(type);
    EvaluationVersion.startEvaluation();
  }

  public MemberList getAggregatedMembers(TableMember startingMember,
      TableConnection connection, TableMeasure measure) throws DataSourceException {
    // Members to aggregate come from OlapUtils.getMembers, starting at the given member, with the
    // constant 64 passed through unchanged.
    return OlapUtils.getMembers(startingMember, 64, connection);
  }

  public Object getAggregateValue(List cellDatas, TableTuple tuple,
      TableConnection connection, TableMeasure measure) throws DataSourceException {
    // cellDatas must hold TableQuery objects because getDataValues casts each one; the tuple
    // argument is not used.
    List dataValues = Aggregators.getDataValues(cellDatas, connection, measure);
    return Functions.getAverage(dataValues, getType(measure), false);
  }

  public String getName() {
    return "Average";
  }
}
