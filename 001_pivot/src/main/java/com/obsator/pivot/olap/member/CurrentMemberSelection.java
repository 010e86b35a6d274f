/*
 * Stands for the current member of a hierarchy by holding a placeholder member rather than a real
 * one. Placeholders are created once per hierarchy ID and shared through a static cache guarded by
 * a synchronized method. Every selection over the same hierarchy ID therefore holds the same
 * placeholder and compares equal. The hierarchy is later read back through the placeholder's first
 * level.
 */
package com.obsator.pivot.olap.member;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMember;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the current member of a given OlapHierarchy.
 * 
 */

public final class CurrentMemberSelection extends AbstractMemberSelection
{
    protected OlapMember currentMember;
    /**
     * Keyed by hierarchy ID. Entries are only added, never removed, so each placeholder stays for
     * the life of the class.
     */
    private static Map cache= new HashMap();

    protected CurrentMemberSelection()
    {
        super();
        EvaluationVersion.startEvaluation();
    }

    public CurrentMemberSelection(OlapHierarchy hierarchy)
    {
        super();
        EvaluationVersion.startEvaluation();
        currentMember= getCurrentMember(hierarchy);
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if ((o == null) || !(o instanceof CurrentMemberSelection))
            return false;
        CurrentMemberSelection selection = (CurrentMemberSelection) o;
        // CurrentMemberImpl does not override equals, so this is an identity check, which the
        // shared cache makes true for selections with the same hierarchy ID.
        return currentMember.equals(selection.currentMember);
    }

    public static synchronized OlapMember getCurrentMember(OlapHierarchy hierarchy)
    {
        // For example, two calls for hierarchies that share one ID return a single instance,
        // because the second call finds the cached entry and skips creation.
        OlapMember  currentMember= (OlapMember)cache.get(hierarchy.getID());
        if (currentMember == null)
        {
            currentMember= new CurrentMemberImpl(hierarchy);
            cache.put(hierarchy.getID(), currentMember);
        }
        return(currentMember);
    }

    public OlapHierarchy getHierarchy()
    {
        // Goes from the placeholder to the hierarchy's first level and back to its hierarchy, so
        // the result is whatever hierarchy that level reports.
        return currentMember.getLevel().getHierarchy();
    }

    /**
     * Placeholder member with a fixed caption, name, description and ID and a member count of 0.
     * Its level is looked up again from the hierarchy on each call.
     */
    private static class CurrentMemberImpl implements OlapMember
    {
        private OlapHierarchy   hierarchy;



        public CurrentMemberImpl(OlapHierarchy hierarchy)
        {
            super();
            this.hierarchy= hierarchy;
        }

        public String getCaption()
        {
            return("Current Member");
        }

        public String getDescription()
        {
            return("Current Member");
        }

        public String getID()
        {
            return("CMID");
        }

        public OlapLevel getLevel()
        {
            List    levels= hierarchy.getLevels();

            return((OlapLevel)levels.get(0));
        }

        public int getMemberCount()
        {
            return(0);
        }

        public String getName()
        {
            return("Current Member");
        }
    }
}
