package com.obsator.pivot.olap;

/**
 * <p>An Olap Filter is used to prune the OLAP data model.</p>
 */
public interface OlapFilter {
    /**
     * @param model the OlapModel this filter will be used for.
     * @param member the member to check.
     * @param parentMember the parent of that member.
     * @return true if the member should be kept, false if it should be filtered out.
     */
    public boolean accept(OlapTableModel model, Object member, Object parentMember);

    /**
     * @param model the OlapModel this filter will be used for.
     * @param member the member to check.
     */
    public boolean hasFilterDescendants(OlapTableModel model, Object member);
    
}
