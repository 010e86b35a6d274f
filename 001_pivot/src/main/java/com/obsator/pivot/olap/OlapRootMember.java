/*
 * Supplies one placeholder member per hierarchy: getRootMember creates it on first request and
 * caches it, and isRootMember recognizes these instances by type. The member has no caption, name
 * or description, reports zero members, and takes its ID from its hierarchy.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMember;

import java.util.HashMap;
import java.util.Map;

public class OlapRootMember implements OlapMember {
	
	private OlapLevel level;
	
	/**
	 * Keyed by hierarchy ID, so hierarchies sharing an ID share one root member, whose level keeps
	 * the hierarchy passed on the first request.
	 */
	private static Map rootMembers = new HashMap();

	private OlapRootMember(OlapHierarchy hierarchy) {
            EvaluationVersion.startEvaluation();
		level = new EmptyOlapLevel(hierarchy);
	}
	
	public String getCaption() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public String getID() {
		return level.getHierarchy().getID();
	}

	public OlapLevel getLevel() {
		return level;
	}

	public int getMemberCount() {
		return 0;
	}

	public String getName() {
		return null;
	}
	
	
	public static OlapMember getRootMember(OlapHierarchy hierarchy) {
		OlapMember member = (OlapMember)rootMembers.get(hierarchy.getID());
		if (member == null) {
			member = new OlapRootMember(hierarchy);
                        EvaluationVersion.startEvaluation();
			rootMembers.put(hierarchy.getID(), member);
		}
		
		return member;
	}

	
	public static boolean isRootMember(OlapMember member) {
		return (member instanceof OlapRootMember);
	}
	
	

}
