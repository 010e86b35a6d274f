/*
 * Represents a member of a level and lazily derives whether it has children from where its level
 * sits in its hierarchy's level list. The result is cached in memberCount, where -1 means not yet
 * computed.
 */
package com.obsator.pivot.olap.metadata.impl;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.table.AbstractTableObject;
import com.obsator.pivot.olap.metadata.LevelList;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMember;

/**
 * Default <code>com.obsator.pivot.olap.metadata.OlapMember</code> class.
 */
public class OlapMemberImpl extends AbstractTableObject implements OlapMember {
    /** Level belonged to. */
    protected OlapLevelImpl level;

    /** Number of children members; -1 until computed. */
    protected int memberCount = -1;

    /**
     * Creates a member belonging to the given level.
     */
    public OlapMemberImpl(String id, String name, String caption,
        String desc, OlapLevelImpl l)
    {
        super(id, name, caption, desc);
		EvaluationVersion.startEvaluation();
        level = l;
    }

    private int computeMemberCount() {
        LevelList levels = level.getHierarchy().getLevels();
        // For levels [Year, Quarter, Month], a Month member has index 2, equal to size minus 1,
        // and gets 0, while a Year member gets 1. The value is a has-children flag, not a real
        // count.
        boolean isLeaf = (levels.indexOf(level) == levels.size() - 1);

        if(isLeaf) {
            memberCount = 0;
        } else {
            memberCount = 1;
        }
        return memberCount;
    }

    public OlapLevel getLevel() {
        return level;
    }

    public int getMemberCount() {
        if(memberCount == -1) {
            memberCount = computeMemberCount();
        }
        return memberCount;
    }

    public void setLevel(OlapLevelImpl level) {
        this.level = level;
    }

    /**
     * Overrides the cached value; passing -1 makes the next getMemberCount call recompute it.
     */
    public void setMemberCount(int count) {
        memberCount = count;
    }

    /**
     * Produces [Dimension][Hierarchy][Name], or just [Name] when the level has no hierarchy.
     */
    public String toString() {
        String str = "";
        OlapHierarchy hie = getLevel().getHierarchy();
        if(hie != null) {
            str = str + "[" + hie.getDimension().getName() + "]";
            str = str + "[" + hie.getName() + "]";
        }
        str = str + "[" + getName() + "]";
        return str;
    }
}
