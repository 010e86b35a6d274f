package com.obsator.pivot.olap.gui;

/**
 * Declares what a tree entry exposes: id, caption, selection, edit rules, index and refresh.
 */
interface TreeItem {
    public boolean isEditable();
    public boolean acceptsValue(boolean b);
    public int getIndex();
    public String getId();
    public String getCaption();
    public boolean isSelected();
    public void refresh();
}
