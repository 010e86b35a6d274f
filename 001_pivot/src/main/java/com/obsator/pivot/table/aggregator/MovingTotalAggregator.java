package com.obsator.pivot.table.aggregator;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.metadata.OlapType;
import com.obsator.pivot.table.DerivedMeasureAggregator;
import com.obsator.pivot.table.TableConnection;
import com.obsator.pivot.table.TableDimension;
import com.obsator.pivot.table.TableMeasure;
import com.obsator.pivot.table.TableMember;
import com.obsator.pivot.table.TableQuery;

import java.util.ArrayList;
import java.util.List;

/**
  * Generates a moving total value based on the in-focus
  * member and a range of surrounding members.
  */
public class MovingTotalAggregator extends NumericalAggregator implements DerivedMeasureAggregator {
    
	/**
	 * Sentinel for previousOffset meaning the window starts at the first member of the selection.
	 * It must stay distinct from END.
	 */
	public static final int BEGINNING = -1;
    
	/**
	 * Sentinel for nextOffset meaning the window runs to the last member of the selection.
	 */
	public static final int END = -2;
    
	protected TableDimension dimension;
    
	protected int previousOffset;
    
	protected int nextOffset;
    
    /**
     * The aggregation type will be the data type of the source measure.
     */
    public MovingTotalAggregator(TableDimension dimension) {
    	this(dimension, null);
    }

    /**
     * @param previousOffset - The number of members previous to the
     *   in-focus member to include in the moving total.
     * @param nextOffset - The number of members after the
     *   in-focus member to include in the moving total.
     */
    public MovingTotalAggregator(TableDimension dimension, int previousOffset, int nextOffset) {
    	this(dimension, previousOffset, nextOffset, null);
    }

    /**
     * @param previousOffset - The number of members previous to the
     *   in-focus member to include in the moving total.
     * @param nextOffset - The number of members after the
     *   in-focus member to include in the moving total.
     * @param aggregationType - Must be a numerical type.
     */
    public MovingTotalAggregator(TableDimension dimension, int previousOffset, int nextOffset, OlapType aggregationType) {
        super(aggregationType);
        EvaluationVersion.startEvaluation();
        this.dimension = dimension;
        setPreviousOffset(previousOffset);
        setNextOffset(nextOffset);
    }
    
    // aggregationType - Must be a numerical type.
    public MovingTotalAggregator(TableDimension dimension, OlapType aggregationType) {
    	// The defaults -1 and 0 mean BEGINNING and no members after, so the total runs from the
    	// first member through the in-focus one.
    	this(dimension, -1, 0, aggregationType);
    }

    /**
     * Each window member replaces the in-focus member of dimension in a clone of the query. The
     * sum is over inputMeasure's values, typed from tableMeasure.
     */
    public Object aggregate(TableQuery tableQuery, TableConnection tableConnection, TableMeasure tableMeasure, TableMeasure inputMeasure) throws DataSourceException {
        TableMember thisMember = tableQuery.getTuple().getMember(dimension);

        List itsMembers = new ArrayList();
        itsMembers.addAll(getWindowMembers(thisMember, tableConnection, inputMeasure));

        List queryMembers = new ArrayList(itsMembers.size());
        
        for(int i=0;i < itsMembers.size();i++) {
        	
        	OlapMember om = (OlapMember)itsMembers.get(i);
        	
            queryMembers.add(tableQuery.cloneQuery(tableQuery.getTuple().cloneTuple(om, dimension)));
            
        }

        return Functions.getSum(Aggregators.getDataValues(queryMembers, tableConnection, inputMeasure), getType(tableMeasure));
    }

    private List getWindowMembers(TableMember thisMember, TableConnection tableConnection, TableMeasure inputMeasure) throws DataSourceException {
        List itsMembers = OlapUtils.getMembers(thisMember, 5, tableConnection);
        
        // Members are matched by ID, not identity. A member missing from the list is an error
        // rather than an empty window.
        int itsPosition = -1;
        for(int i=0;i < itsMembers.size();i++)
            if(((OlapMember)itsMembers.get(i)).getID().equals(thisMember.getID())) {
                itsPosition = i;
                break;
            }
        
        if(itsPosition == -1)
        	throw new DataSourceException(thisMember.getName() + " not found in selection while aggregating.");

        // Get the first member in the window
        int firstOffset;
        
        // Example: at position 5, previousOffset 2 and nextOffset 1 keep indices 3 to 6. Negative
        // offsets other than the sentinels are clamped to the in-focus position by min and max. A
        // previousOffset larger than the position makes firstOffset negative, so nothing is
        // removed at the front.
        if(previousOffset == BEGINNING)
        	firstOffset = 0;
        else
        	firstOffset = Math.min(itsPosition - previousOffset, itsPosition);

        // Get the last member in the window
        int lastOffset;
        
        if(nextOffset == END)
        	lastOffset = itsMembers.size()-1;
        else
        	lastOffset = Math.max(itsPosition, itsPosition + nextOffset);

        // Trailing members are removed first, while indices still match the original list;
        // removing leading ones first would shift lastOffset. i is not advanced because each
        // remove shifts the next member into slot i. A lastOffset past the end removes nothing.
        for(int i=lastOffset+1; i<itsMembers.size();) { // remove all members after lastOffset
        	itsMembers.remove(i);
        }
        
        while(firstOffset-- > 0) { // remove all members before firstOffset
        	itsMembers.remove(0);
        }
        
        return itsMembers;
    }

    public String getName() {
        return "MovingTotal";
    }
    
    public void setNextOffset(int nextOffset) {
		this.nextOffset = nextOffset;
	}
    
    public void setPreviousOffset(int previousOffset) {
		this.previousOffset = previousOffset;
	}
}
