package com.obsator.table;

import com.obsator.event.GroupTableColumnModelEvent;

import java.util.EventListener;

import javax.swing.event.EventListenerList;
import javax.swing.table.TableColumn;

/**
 * The groups of a header: a tree of GroupTableColumns under an invisible root group, whose
 * children are the top groups. Plain columns are the leaves; a column in no group is drawn
 * alone.
 */
public class GroupTableColumnModel {
	/**
	 * Told when columns or groups are inserted into or removed from a group through this model.
	 */
	public interface GroupColumnListener extends EventListener {

		public void groupColumnsInserted(GroupTableColumnModelEvent e);

		public void groupColumnsRemoved(GroupTableColumnModelEvent e);

	}//GroupColumnListener

	private final GroupTableColumn root = new GroupTableColumn(null);
	private final EventListenerList listenerList = new EventListenerList();

	public void addGroupColumnListener(GroupColumnListener l) {
		listenerList.add(GroupColumnListener.class, l);
	}//addGroupColumnListener

	private void fire(boolean inserted, TableColumn column) {
		GroupTableColumnModelEvent e = null;
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == GroupColumnListener.class) {
				if (e == null)
					e = new GroupTableColumnModelEvent(this, new TableColumn[] {column});
				if (inserted)
					((GroupColumnListener)listeners[i + 1]).groupColumnsInserted(e);
				else
					((GroupColumnListener)listeners[i + 1]).groupColumnsRemoved(e);
			}
		}
	}//fire

	/**
	 * @return the group that directly holds column (the root group for a top group), or null if
	 *         column is in none
	 */
	public GroupTableColumn getGroupColumn(TableColumn column) {
		if (column instanceof GroupTableColumn)
			return ((GroupTableColumn)column).getParent();
		return findGroup(root, column);
	}//getGroupColumn

	/**
	 * Searches group and the groups below it for the one holding column.
	 */
	private GroupTableColumn findGroup(GroupTableColumn group, TableColumn column) {
		int count = group.getTableColumnCount();
		for (int i = 0; i < count; i++) {
			TableColumn child = group.getTableColumnAt(i);
			if (child == column)
				return group;
			if (child instanceof GroupTableColumn) {
				GroupTableColumn found = findGroup((GroupTableColumn)child, column);
				if (found != null)
					return found;
			}
		}
		return null;
	}//findGroup

	/**
	 * @return the invisible root group, whose children are the top groups
	 */
	public GroupTableColumn getRootGroupColumn() {
		return root;
	}//getRootGroupColumn

	/**
	 * Inserts column into parent at index and tells the listeners.
	 */
	public void insertColumnInto(TableColumn column, GroupTableColumn parent, int index) {
		parent.insertColumn(column, index);
		fire(true, column);
	}//insertColumnInto

	/**
	 * Takes column out of its group, if it is in one, and tells the listeners.
	 */
	public void removeColumnFromParent(TableColumn column) {
		GroupTableColumn parent = getGroupColumn(column);
		if (parent == null)
			return;
		int index = parent.indexOfColumn(column);
		if (index < 0)
			return;
		parent.removeColumn(index);
		fire(false, column);
	}//removeColumnFromParent

	public void removeGroupColumnListener(GroupColumnListener l) {
		listenerList.remove(GroupColumnListener.class, l);
	}//removeGroupColumnListener

}//GroupTableColumnModel
