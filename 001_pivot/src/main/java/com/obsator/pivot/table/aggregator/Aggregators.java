/*
 * Keeps one shared instance of each aggregator and hands it out through static getters. Callers
 * reuse these objects instead of building new ones. Each aggregator's getAggregateValue passes its
 * cell list to getDataValues, then applies a Functions routine to the raw values that come back.
 */
package com.obsator.pivot.table.aggregator;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.table.TableConnection;
import com.obsator.pivot.table.TableDataSource;
import com.obsator.pivot.table.TableMeasure;
import com.obsator.pivot.table.TableQuery;
import com.obsator.pivot.table.TableTuple;

import java.util.ArrayList;
import java.util.List;

public class Aggregators {
  /**
   * Every field is built during class initialization, so each aggregator constructor, including
   * its startEvaluation call, runs at that point.
   */
  private static final AvgAggregator avgAggregator = new AvgAggregator();
  private static final CountAggregator countAggregator = new CountAggregator();
  private static final HAvgAggregator hAvgAggregator = new HAvgAggregator(); 
  private static final MaxAggregator maxAggregator = new MaxAggregator();
  private static final MinAggregator minAggregator = new MinAggregator(); 
  private static final SumAggregator sumAggregator = new SumAggregator();
  private static final FirstValueAggregator firstValueAggregator = new FirstValueAggregator();
  private static final HFirstValueAggregator hFirstValueAggregator = new HFirstValueAggregator();
  private static final HLastValueAggregator hLastValueAggregator = new HLastValueAggregator();
  private static final LastValueAggregator lastValueAggregator = new LastValueAggregator();

  /**
   * Private, so the class is reached only through its static members; nothing in this class calls
   * it.
   */
  private Aggregators() {
    EvaluationVersion.startEvaluation();
  }

  public static final AvgAggregator getAvg() {
    return avgAggregator;
  }

  /**
   * Pairs each query's tuple with its value for the measure, reading values from the given data
   * source in list order. Every element must be a TableQuery, or the cast throws
   * ClassCastException.
   */
  private static List buildAggregationItems(List tuples, TableDataSource dataSource,
      TableMeasure measure) throws DataSourceException {
    List items = new ArrayList(tuples.size());
    for (int i = 0; i < tuples.size(); ++i) {
      TableQuery query = (TableQuery) tuples.get(i);
      TableTuple tuple = query.getTuple();
      Object value = dataSource.getValue(measure, query);
      items.add(new MeasuredValue(tuple, value, measure));
    }
    return items;
  }

  public static final CountAggregator getCount() {
    return countAggregator;
  }

  public static List getDataValues(List queries, TableConnection connection,
      TableMeasure measure) throws DataSourceException {
    // Returns one value per query, in the same order, so index i of the result matches query i; an
    // empty query list gives an empty list. The data source is looked up from the connection again
    // on each pass.
    List values = new ArrayList(queries.size());
    for (int i = 0; i < queries.size(); ++i) {
      TableQuery mquery = (TableQuery) queries.get(i);
      values.add(connection.getDataSource().getValue(measure, mquery));
    }
    return values;
  }

  public static final FirstValueAggregator getFirst() {
    return firstValueAggregator;
  }

  public static final HAvgAggregator getHAvg() {
    return hAvgAggregator;
  }

  public static final HFirstValueAggregator getHFirst() {
    return hFirstValueAggregator;
  }

  public static final HLastValueAggregator getHLast() {
    return hLastValueAggregator;
  }

  public static final LastValueAggregator getLast() {
    return lastValueAggregator;
  }

  public static final MaxAggregator getMax() {
    return maxAggregator;
  }

  public static final MinAggregator getMin() {
    return minAggregator;
  }

  public static final SumAggregator getSum() {
    return sumAggregator;
  }
}
