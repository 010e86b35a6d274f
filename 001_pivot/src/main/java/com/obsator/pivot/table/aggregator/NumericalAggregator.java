package com.obsator.pivot.table.aggregator;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapType;
import com.obsator.pivot.table.TableAggregator;
import com.obsator.pivot.table.TableMeasure;

/**
  * <p>Base class for all aggregators that operate on numerical types. It
  * provides the means for setting and getting the aggregation type of
  * the aggregator.</p> 
  */
public abstract class NumericalAggregator implements TableAggregator {
    
	/**
	 * Null means the result type follows the data type of each measure aggregated. Otherwise it is
	 * one of the six numerical types checked in the constructor.
	 */
	protected OlapType aggregationType;
    
	/**
     * The aggregation type will be the data type of the source measure.
     */
    public NumericalAggregator() {
        this(null);
    }

    /**
     * @param aggregationType - One of the numerical data types.
     * @throws RuntimeException if the aggregation type is invalid
     */
    public NumericalAggregator(OlapType aggregationType) {
        EvaluationVersion.startEvaluation();
        // Null passes the check. Any non-numerical type is refused at construction rather than
        // later, when values are converted.
        if(aggregationType != null &&
           (aggregationType != OlapType.CURRENCY &&
            aggregationType != OlapType.DOUBLE &&
            aggregationType != OlapType.INTEGER &&
            aggregationType != OlapType.LARGE_INTEGER &&
            aggregationType != OlapType.UNSIGNED_INTEGER &&
            aggregationType != OlapType.UNSIGNED_SHORT))
            throw new RuntimeException("aggregation type must be either CURRENCY, DOUBLE, INTEGER, LARGE_INTEGER, UNSIGNED_INTEGER or UNSIGNED_SHORT");
                                                                            
        this.aggregationType = aggregationType;
    }
                                                                            
    /**
     * The aggregation type of the aggregator or null if the aggregation
     * assumes the type of the source measure.
     */
    public OlapType getType() {
        return aggregationType;
    }
                                                                            
    /*
     * Gets the type to be used for aggregate values, giving preference to the aggregation type
     * of the aggregator and assuming the data type of the source measure if the aggregator's
     * type is null.
     */
    protected OlapType getType(TableMeasure tableMeasure) {
        // Resolved on each call, so with no fixed type one aggregator can serve measures of
        // different data types.
        return (aggregationType == null ? tableMeasure.getDataType() : aggregationType);
    }
}
