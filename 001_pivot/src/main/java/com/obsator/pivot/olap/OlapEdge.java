/*
 * A read-only OLAP edge entry that exposes a type code, a measure, a member and a name.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;

public interface OlapEdge {

    
    public int getType();

    public OlapMeasure getMeasure();
    
    public OlapMember getMember();

    public String getName();
}
