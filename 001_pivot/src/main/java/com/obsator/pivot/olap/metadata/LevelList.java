package com.obsator.pivot.olap.metadata;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Collection;

/**
 * A List optimized to store {@link OlapLevel OlapLevels}.
 */
public class LevelList extends DefaultOlapList {
    /**
     * Creates an empty <code>LevelList</code>.
     */
    public LevelList() {
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>LevelList</code> with the specified level as its only 
     * element.
     */
    public LevelList(OlapLevel l) {
        super(l);
		// The superclass constructor has already called startEvaluation, so it runs twice here.
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>LevelList</code> with the content of specified
     * collection.
     */
    public LevelList(Collection col) {
        super(col);
		EvaluationVersion.startEvaluation();
    }

    /**
     * Returns the <code>OlapLevel</code> at the specified position in this 
     * list.
     */
    public OlapLevel getLevel(int index) {
        // A non-level element stored through the raw List methods makes this cast throw
        // ClassCastException.
        return (OlapLevel) get(index);
    }

    /**
     * Returns the level with the specified ID.
     */
    public OlapLevel getLevelByID(String id) {
        // Returns null when no level has this ID. If several share it, the first match wins.
        return (OlapLevel) getID(id);
    }

    /**
     * Returns the level with the specified name.
     */
    public OlapLevel getLevelByName(String name) {
        // Returns null when no level has this name.
        return (OlapLevel) getName(name);
    }
}
