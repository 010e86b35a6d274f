/*
 * Gives every tree item a shared base that holds an id, a caption that starts out equal to the id,
 * and a selection flag. It answers the edit and index queries with fixed defaults: not editable,
 * rejects every value, and index -1.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.pivot.bootstrap.EvaluationVersion;

/**
 * Implements TreeItem except refresh, so each concrete subclass must supply refresh.
 */
abstract class BaseTreeItem implements TreeItem {
    protected boolean selected = false;
    protected String id = null;
    protected String caption = null;

    /**
     * The fields are protected, so subclasses can replace the caption or set selected after
     * construction.
     */
    public BaseTreeItem(String id) {
		EvaluationVersion.startEvaluation();
        this.id = id;
        this.caption = id;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean acceptsValue(boolean b) {
        return false;
    }

    public int getIndex() {
        return -1;
    }

    public String getId() {
        return this.id;
    }

    public String getCaption() {
        return this.caption;
    }

    public boolean isSelected() {
        return selected;
    }
}
