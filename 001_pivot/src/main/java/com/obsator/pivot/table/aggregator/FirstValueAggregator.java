/*
 * Takes the first of a measure's values across a set of cells. Values come from
 * Aggregators.getDataValues, and Functions.getFirst picks the result.
 */
package com.obsator.pivot.table.aggregator;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.MemberList;
import com.obsator.pivot.table.StandardMeasureAggregator;
import com.obsator.pivot.table.TableConnection;
import com.obsator.pivot.table.TableMeasure;
import com.obsator.pivot.table.TableMember;
import com.obsator.pivot.table.TableTuple;

import java.util.List;

public class FirstValueAggregator implements StandardMeasureAggregator {
  public FirstValueAggregator() {
    EvaluationVersion.startEvaluation();
  }

  public MemberList getAggregatedMembers(TableMember startingMember,
      TableConnection connection, TableMeasure measure) throws DataSourceException {
    // Unlike the average and count aggregators, this one works over the starting member's
    // children, from OlapUtils.getChildrenMembers.
    return OlapUtils.getChildrenMembers(startingMember, connection);
  }

  public Object getAggregateValue(List cellDatas, TableTuple tuple,
      TableConnection connection, TableMeasure measure)
      throws DataSourceException {
    List dataValues = Aggregators.getDataValues(cellDatas, connection, measure);
    // The first value in query order wins, so the order of cellDatas decides the result. No
    // measure type is passed here.
    return Functions.getFirst(dataValues, false);
  }

  public String getName() {
    return "FirstValue";
  }
}
