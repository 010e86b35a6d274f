package com.obsator.pivot.table.aggregator;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.metadata.OlapType;
import com.obsator.pivot.olap.set.MembersSetSelection;
import com.obsator.pivot.table.DerivedMeasureAggregator;
import com.obsator.pivot.table.TableConnection;
import com.obsator.pivot.table.TableDimension;
import com.obsator.pivot.table.TableMeasure;
import com.obsator.pivot.table.TableMember;
import com.obsator.pivot.table.TableQuery;
import com.obsator.pivot.table.TableTuple;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
  * Generates a rank value for its members.
  */
public class RankAggregator extends NumericalAggregator implements DerivedMeasureAggregator {
    
	protected TableDimension dimension;
    
	protected boolean ascending;
    
	/**
	 * Any int is accepted here. A value other than RANK_TOTAL, RANK_PARENT or RANK_LEVEL only
	 * fails in getRankMembers, when a rank is computed.
	 */
	protected int rankMode;
    
	public static final int RANK_TOTAL = 0; // Include all members of the hierarchy
    
	public static final int RANK_PARENT = 1; // Include all members that share my parent
    
	public static final int RANK_LEVEL = 2; // Include all members of the same level
    
	/**
     * The aggregation type will be the data type of the source measure.
     */
    public RankAggregator(TableDimension dimension) {
        // Defaults are ascending false and RANK_PARENT.
        this(dimension, false);
    }

    public RankAggregator(TableDimension dimension, boolean ascending) {
        this(dimension, ascending, RANK_PARENT);
    }

    /**
     * @param ascending - Order the ranking with the highest value
     * first (false) or the lowest value first (true).
     * @param rankMode - The level of the hierarchy to rank over.
     * @see #RANK_TOTAL, #RANK_PARENT, #RANK_LEVEL
     */
    public RankAggregator(TableDimension dimension, boolean ascending, int rankMode) {
    	this(dimension, ascending, rankMode, null);
    }

    /**
     * @param ascending - Order the ranking with the highest value
     * first (false) or the lowest value first (true).
     * @param rankMode - The level of the hierarchy to rank over.
     * @param aggregationType - Must be a numerical type.
     * @see #RANK_TOTAL, #RANK_PARENT, #RANK_LEVEL
     */
    public RankAggregator(TableDimension dimension, boolean ascending, int rankMode, OlapType aggregationType) {
        super(aggregationType);
        EvaluationVersion.startEvaluation();
        this.dimension = dimension;
        this.ascending = ascending;        
        this.rankMode = rankMode;
    }

    /**
     * The in-focus member of dimension is swapped for each candidate in a clone of the query, so
     * queryMembers entry i holds the tuple for itsMembers entry i.
     */
    public Object aggregate(TableQuery tableQuery, TableConnection tableConnection, TableMeasure tableMeasure, TableMeasure inputMeasure) throws DataSourceException {
        
    	TableMember thisMember = tableQuery.getTuple().getMember(dimension);

        List itsMembers = new ArrayList();
        itsMembers.addAll(getRankMembers(thisMember, tableConnection, inputMeasure));

        List queryMembers = new ArrayList(itsMembers.size());
        for(int i = 0;i < itsMembers.size();i++) {
        
        	OlapMember om = (OlapMember)itsMembers.get(i);
        	
            queryMembers.add(tableQuery.cloneQuery(tableQuery.getTuple().cloneTuple(om, dimension)));
            
        }
        return computeRank(queryMembers, tableQuery, tableConnection, tableMeasure, inputMeasure);
    }

    private List getRankMembers(TableMember thisMember, TableConnection tableConnection, TableMeasure inputMeasure) throws DataSourceException {
        // RANK_TOTAL ranks against every member of the hierarchy and RANK_LEVEL against the
        // members of the in-focus member's level. RANK_PARENT uses OlapUtils.getMembers with flag
        // 5, as MovingTotalAggregator does for its window.
        if(rankMode == RANK_TOTAL)
        	return OlapUtils.extractMembers(new MembersSetSelection(thisMember.getLevel().getHierarchy()).resolveSet(tableConnection));

        if(rankMode == RANK_PARENT)
        	return OlapUtils.getMembers(thisMember, 5, tableConnection);

        if(rankMode == RANK_LEVEL)
        	return OlapUtils.extractMembers(new MembersSetSelection(thisMember.getLevel()).resolveSet(tableConnection));

        throw new DataSourceException("rankMode is invalid.");
    }

    private Object computeRank(List queryMembers, TableQuery tableQuery, TableConnection tableConnection, TableMeasure tableMeasure, TableMeasure inputMeasure) throws DataSourceException {
        // dataValues is index-aligned with queryMembers, so each value is paired with its own
        // tuple before sorting.
        List dataValues = Aggregators.getDataValues(queryMembers, tableConnection, inputMeasure);
        
        // Pull down the data values and sort them
        TreeSet sortedMembers = new TreeSet(valueOrder);
        
        for(int i=0;i < dataValues.size();i++) {
            Object value = dataValues.get(i);
            sortedMembers.add(new RankedTuple(((TableQuery)queryMembers.get(i)).getTuple(), value));
        }

        // Now construct a position in the array to represent the ordered position of the member
        int index = new ArrayList(sortedMembers).indexOf(new RankedTuple(tableQuery.getTuple(), null));
        
        // The values are sorted lowest first. Example with 4 sorted entries and the member at
        // position 0: ascending gives 0 + 1 = 1, otherwise 4 - 0 = 4.
        if(!ascending)
        	index = sortedMembers.size()-index;
        else
            index++;
        
        Number rankIdx = null;
		
        OlapType type = getType(tableMeasure);
        
        // CURRENCY and DOUBLE yield a Double rank. UNSIGNED_SHORT narrows the rank to short.
        if(type == OlapType.CURRENCY)        		
        	rankIdx = new Double(index);
        else if(type == OlapType.DOUBLE)
        	rankIdx = new Double(index);
		else if(type == OlapType.INTEGER)
			rankIdx = new Integer(index);
		else if(type == OlapType.LARGE_INTEGER)
			rankIdx = new Long(index);
		else if(type == OlapType.UNSIGNED_INTEGER)
			rankIdx = new Integer(index);
		else if(type == OlapType.UNSIGNED_SHORT)
			rankIdx = new Short((short)index);
		else
			throw new IllegalArgumentException("Do not know how to handle " + type);
		
		
        return rankIdx;
    }

    public String getName() {
        return "Rank";
    }

    /**
     * Never returns 0, so the TreeSet keeps every entry, including equal values and nulls that
     * would otherwise be dropped as duplicates. Null values sort after all non-null ones. A value
     * tied with one already in the set is placed after it.
     */
    private static class TupleValueComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            RankedTuple tup1 = (RankedTuple)o1;
            RankedTuple tup2 = (RankedTuple)o2;
            Object     val1 = tup1.value;
            Object     val2 = tup2.value;
            if(val1 == null) return val2 == null ? 1 : 1;
            if(val2 == null) return -1;
            // Non-null values must be mutually Comparable; mixed types raise ClassCastException.
            int diff = ((Comparable)val1).compareTo(val2);
            return (diff == 0) ? 1 : diff;
        }
    }

    private static class RankedTuple {
        TableTuple tuple;
        Object value;

        RankedTuple(TableTuple t, Object v) {
            tuple = t;
            value = v;
        }

        /**
         * Equality ignores value, so a probe with any value matches the entry for the same tuple.
         * The argument is cast, so only a RankedTuple may be compared.
         */
        public boolean equals(Object o) {
            return tuplesMatch(((RankedTuple)o).tuple, tuple);
        }
    }

    private static boolean membersMatch(TableTuple tup1, TableTuple tup2) {
    	
        // Members are compared position by position by ID. Tuples with different member counts
        // never match.
        int numMembers = tup1.getMembers().size();
        
        if(tup2.getMembers().size() != numMembers) return false;

        // Compare member IDs position by position
        List members1 = tup1.getMembers();
        List members2 = tup2.getMembers();
        
        for(int i=0;i < numMembers; i++) {
        	
            OlapMember member1 = (OlapMember)members1.get(i);
            OlapMember member2 = (OlapMember)members2.get(i);
            
            if(!member1.getID().equals(member2.getID())) return false;
            
        }
        return true;
    }

    static boolean tuplesMatch(TableTuple tup1, TableTuple tup2) {
        return membersMatch(tup1, tup2);
    }

    private static final Comparator valueOrder = new TupleValueComparator();
}
