package com.obsator.pivot.table.aggregator;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.metadata.OlapType;
import com.obsator.pivot.table.DerivedMeasureAggregator;
import com.obsator.pivot.table.TableConnection;
import com.obsator.pivot.table.TableMeasure;
import com.obsator.pivot.table.TableQuery;
import com.obsator.pivot.table.TableTuple;

import java.util.List;

/**
  * Generates an index value: the ratio of the measure value to the
  * value at the given base members.
  */
public class IndexAggregator extends NumericalAggregator implements DerivedMeasureAggregator {
    
	/**
	 * Base members, each pinning its own dimension when the base value is read. If two share a
	 * dimension, the later one wins because each clone replaces that dimension's member again.
	 */
	protected List members;

    /**
     * The aggregation type will be the data type of the source measure.
     */
    public IndexAggregator(List members) {
    	this(members, null);
    }

    /**
     * @param aggregationType - Must be a numerical type.
     */
    public IndexAggregator(List members, OlapType aggregationType) {
        super(aggregationType);
        EvaluationVersion.startEvaluation();
        this.members = members;
    }

    public Object aggregate(TableQuery tableQuery, TableConnection tableConnection, TableMeasure tableMeasure, TableMeasure inputMeasure) throws DataSourceException {
        TableTuple tuple = tableQuery.getTuple();
                
        /*
         * Replace the tuple's member in each base member's dimension
         * with that base member.
         */
        for(int i=0;i < members.size();i++) {
        	
        	// Elements must be OlapMember. The dimension to replace is reached through level,
        	// hierarchy and dimension.
        	OlapMember om = (OlapMember)members.get(i);
        	
            tuple = tuple.cloneTuple(om, om.getLevel().getHierarchy().getDimension());
            
        }
        
        // The numerator is read with the unchanged query, and the base value with a clone carrying
        // the replaced tuple. inputMeasure supplies the values; tableMeasure only decides the
        // result type.
        Object value = tableConnection.getDataSource().getValue(inputMeasure, tableQuery);
        
        // Get the value at the base members
        Object sumVal = tableConnection.getDataSource().getValue(inputMeasure, tableQuery.cloneQuery(tuple));
        
        
        Number numerator = (Number)value;
        Number denominator = (Number)sumVal;

        // A null value counts as 0.
        double numeratorVal = (numerator == null ? 0 : numerator.doubleValue());
        double denominatorVal = (denominator == null ? 0 : denominator.doubleValue());
        
        // No index can be formed against a zero or missing base value.
        if(denominatorVal == 0)
        	return null;
        
        double idx = numeratorVal/denominatorVal;
        
        // Integral types truncate toward zero, so an index of 1.75 becomes 1 for INTEGER. CURRENCY
        // and DOUBLE keep the fraction, and any other type throws.
        Number answer = null;
        OlapType type = getType(tableMeasure);
        
        if(type == OlapType.CURRENCY)        		
			answer = new Double(idx);
        else if(type == OlapType.DOUBLE)
			answer = new Double(idx);
		else if(type == OlapType.INTEGER)
			answer = new Integer((int)idx);
		else if(type == OlapType.LARGE_INTEGER)
			answer = new Long((long)idx);
		else if(type == OlapType.UNSIGNED_INTEGER)
			answer = new Integer((int)idx);
		else if(type == OlapType.UNSIGNED_SHORT)
			answer = new Short((short)idx);
		else
			throw new IllegalArgumentException("Do not know how to handle " + type);
		
		return answer;
    }

    public String getName() {
        return "Index";
    }
}
