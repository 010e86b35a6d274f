/*
 * Keeps a JList of the pivot's filter members in step with an OLAP provider, and lets the user
 * change them by drag and drop or through a member-picking dialog. Dragging from the list carries
 * the selected members' hierarchy IDs as newline-separated text. A drop on the list resolves each
 * ID in the working definition, adds a member entry, marks the hierarchy as a filter and pushes
 * the definition to the provider. Pressing a cell's browse button, or double-clicking, opens
 * FilterDialog over a TreeTable of that hierarchy, built once and cached by hierarchy ID; applying
 * it swaps the entry and updates the measure or the slicing member. Provider change events re-read
 * the compiled definition and rebuild the list, which shows a placeholder string whenever it has
 * no members.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.util.CurrencyChecker;
import com.obsator.common.gui.DndSupport;
import com.obsator.pivot.PivotResourceManager;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapProviderListener;
import com.obsator.pivot.olap.OlapTableModel;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.tuple.TupleSelection;
import com.obsator.treetable.TreeTable;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

class FilterListController extends DndSupport {

    protected DefaultOlapProvider provider;

    /**
     * Watches the list's "UI" property to reload the placeholder text and the dialog title.
     */
    private PropertyChangeListener uiListener;

    /**
     * Placeholder String added to the model when it is empty; wherever a String entry is met in
     * the model, it is treated as this placeholder, not as a member.
     */
    private String emptyText;

    /**
     * Newline-separated hierarchy IDs of the members being dragged from this list, or null when no
     * such drag is pending. While it is set, drops onto this list are refused.
     */
    private String dragText = null;
    /**
     * Last drag-over location; events repeated at the same point are skipped.
     */
    private Point dragPoint = new Point();

    private FilterDialog popup;
    /**
     * TreeTables built for the dialog, keyed by hierarchy ID. Drops read them to pick the member
     * last chosen, and they are cleared when the provider changes.
     */
    private Map tableCache;

    private PivotChangeListener providerListener;
    /**
     * Working copy of the provider's compiled definition. Drops and the dialog edit it,
     * setOlapDefinition pushes it, and it is re-read from the provider after changes.
     */
    private OlapDefinition definition;
    private FilterListMouseHandler mouseListener;
    private MemberCellRenderer cellRenderer;

    // ********************************************************

    public FilterListController(JList list) {
        this(list, null);
    }

    public FilterListController(JList list, DefaultOlapProvider provider) {
        super(list);
        init(provider);
    }

    private void reloadEmptyText() {
        emptyText = PivotResourceManager.getString("OLAP_FILTER_EMPTY_DESC");
    }

    private void init(DefaultOlapProvider provider) {
        EvaluationVersion.startEvaluation();

        // setProvider runs before tableCache is created, which is why setProvider tests tableCache
        // for null.
        reloadEmptyText();
        providerListener = new PivotChangeListener();
        setProvider(provider);
        tableCache = new HashMap();
        // The first listener applies the dialog's choice; the second only hides the dialog.
        popup = new FilterDialog(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent) {
                FilterListController.applyPopupFor(FilterListController.this);
            }
        }, new ActionListener() {

            public void actionPerformed(ActionEvent actionevent) {
                FilterListController.hidePopupOf(FilterListController.this);
            }
        });
    }

    private void hidePopup() {
        popup.getDialog(getComponent()).setVisible(false);
    }

    /**
     * With no entries the placeholder is added; otherwise it is removed. For example, a drop that
     * adds a member to [placeholder] gives a size of 2, so the placeholder is removed and only the
     * member remains. The renderer is then reapplied and the list revalidated.
     */
    private void updateEmptyPlaceholder() {
        JList list = (JList) component;
        DefaultListModel model = (DefaultListModel) list.getModel();

        if (model.getSize() == 0) {
            model.addElement(emptyText);
        } else {
            model.removeElement(emptyText);
        }

        list.setCellRenderer(cellRenderer);
        list.revalidate();
    }

    private void initHelpers() {
        if (mouseListener == null) {
            mouseListener = new FilterListMouseHandler();
        }

        if (cellRenderer == null) {
            cellRenderer = new MemberCellRenderer();
        }

        if (uiListener == null) {
            uiListener = new UiChangeListener();
        }

        if (emptyText == null) {
            reloadEmptyText();
        }
    }

    // ********************************************************       
    public void dragDropEnd(DragSourceDropEvent dsde) {
        commitDrag(dsde);
    }

    private void commitDrag(DragSourceDropEvent dsde) {
        // A successful drop means the target changed the provider's definition, so the working
        // copy is re-read. dragText is cleared either way, so drops onto this list are allowed
        // again.
        if ((dsde.getDropSuccess()) && (dragText != null)) {
            definition = provider.getCompiledOlapDefinition();
        }

        dragText = null;
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        if (canAcceptDrag(dtde)) {
            dtde.acceptDrag(dtde.getDropAction());
        } else {
            dtde.rejectDrag();
        }
    }

    public void dragGestureRecognized(DragGestureEvent dge) {
        // No drag starts unless dragStarted recorded IDs; it records none when the placeholder is
        // selected.
        if (dragText == null) {
            return;
        }

        Transferable transferable = new StringSelection(dragText);
        dge.startDrag(null, null, ((MouseEvent) dge.getTriggerEvent()).getPoint(), transferable, this);
    }

    public void dragOver(DropTargetDragEvent dtde) {
        Point point = dtde.getLocation();

        // Returning on an unchanged point keeps the previous accept or reject decision without
        // checking again.
        if (point.equals(dragPoint)) {
            return;
        }

        dragPoint = point;

        if (!canDragOver(dtde)) {
            dtde.rejectDrag();
        } else {
            dtde.acceptDrag(dtde.getDropAction());
        }
    }

    protected void dragStarted(MouseEvent e) {
        // Builds dragText from the selection: for members of hierarchies H1 and H2 it is H1, a
        // newline, then H2. Null entries are skipped, and a selected placeholder String returns
        // without setting dragText, so no drag begins.
        JList list = (JList) e.getSource();
        Object[] selection = list.getSelectedValues();

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < selection.length; i++) {
            if (selection[ i] == null) {
                continue;
            }

            if (selection[ i] instanceof String) {
                return;
            }

            OlapMember member = (OlapMember) selection[ i];
            sb.append(member.getLevel().getHierarchy().getID());

            if (i != selection.length - 1) {
                sb.append("\n");
            }
        }

        dragText = sb.toString();
    }

    protected void dragStopped(MouseEvent e) {
        dragText = null;
    }

    public void drop(DropTargetDropEvent dtde) {
        try {
            handleDrop(dtde);
        } finally {
            // The placeholder is updated on every exit from handleDrop, including early returns
            // and exceptions.
            updateEmptyPlaceholder();
        }
    }

    private void handleDrop(DropTargetDropEvent dtde) {
        // Refused when no provider is set, when the action is neither copy nor move, when the data
        // isn't text, or when the drag started in this list.
        if ((provider == null) || (!canAcceptDrop(dtde))) {
            dtde.rejectDrop();
            return;
        }

        dtde.acceptDrop(dtde.getDropAction());

        Transferable transferable = dtde.getTransferable();

        DataFlavor[] flavors = transferable.getTransferDataFlavors();

        for (int i = 0; i < flavors.length; i++) {
            DataFlavor df = flavors[ i];

            // Only flavors with the string flavor's MIME type are read.
            if (!df.isMimeTypeEqual(DataFlavor.stringFlavor)) {
                continue;
            }

            try {
                Object obj = transferable.getTransferData(df);
                String data = obj == null ? "" : obj.toString();
                // Each line of the text is one hierarchy ID, in the form dragStarted writes.
                String[] uniques = CurrencyChecker.split(data, "\n");
                JList jlist = (JList) ((DropTarget) dtde.getSource()).getComponent();
                DefaultListModel model = (DefaultListModel) jlist.getModel();

                // fetch selected members
                for (int j = 0; j < uniques.length; j++) {
                    String uniqueName = uniques[j];

                    OlapHierarchy hierarchy = OlapUtils.findHierarchyByID(definition.getCube(), uniqueName);

                    // IDs unknown to the working definition's cube are skipped.
                    if (hierarchy == null) {
                        continue;
                    }

                    // Hierarchies whose type in the definition is FILTER_TYPE get no list entry and are not
                    // registered as filters.
                    if (definition.getHierarchyType(hierarchy) == OlapDefinition.FILTER_TYPE) {
                        continue;
                    }

                    TreeTable table = (TreeTable) tableCache.get(hierarchy.getID());
                    OlapMember member = null;

                    // With no cached table, the hierarchy's default member is added. A failure
                    // there is printed and adds no entry, but the hierarchy is still set as a
                    // filter below.
                    if (table == null) {
                        try {
                            member = hierarchy.getDefaultMember();
                            model.addElement(member);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // With a cached table, the member at its selected row is added, falling
                        // back to row 0 when nothing is selected.
                        int selected = table.getSelectedRow();

                        if (selected == -1) {
                            selected = 0;
                        }

                        Object node = table.getTreeTableModelAdapter().nodeForRow(selected);
                        OlapTableModel model1 = (OlapTableModel) table.getTreeTableModelAdapter().getTreeTableModel();
                        model.addElement(model1.getOlapMember(node));
                    }

                    definition.setFilterHierarchy(hierarchy);
                }
            } catch (UnsupportedFlavorException ex1) {
                // A failed read ends the drop as unsuccessful without pushing the definition to
                // the provider.
                dtde.dropComplete(false);

                return;
            } catch (IOException ex1) {
                dtde.dropComplete(false);

                return;
            }
        }

        try {
            // A provider failure is printed, the list is rebuilt from the provider's definition,
            // and the drop is reported as failed.
            provider.setOlapDefinition(definition);
        } catch (DataSourceException e) {
            e.printStackTrace();
            definition = provider.getCompiledOlapDefinition();
            rebuildList();
            dtde.dropComplete(false);
            dragText = null;
            return;
        }

        dtde.dropComplete(true);
        dragText = null;
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        if (!canAcceptDrag(dtde)) {
            dtde.rejectDrag();
        } else {
            dtde.acceptDrag(dtde.getDropAction());
        }
    }

    // ********************************************************    
    protected void rebuildList() {
        // Rebuilds the entries from the provider: the resolved slicing members come first, then a
        // default entry for each filter hierarchy that no slicer covers. Entries keep the order
        // they had before the rebuild, and the previous selection is restored when it is still
        // listed.
        if (component == null) {
            return;
        }

        OlapMember selection = null;
        JList list = (JList) component;
        DefaultListModel model = (DefaultListModel) list.getModel();
        // Only members are recorded, so the placeholder takes no place in the order.
        List previousOrder = new ArrayList();
        Enumeration enumeration = model.elements();

        while (enumeration.hasMoreElements()) {
            Object obj = enumeration.nextElement();

            if (!(obj instanceof OlapMember)) {
                continue;
            }

            previousOrder.add(obj);
        }

        Object obj = list.getSelectedValue();

        if (obj instanceof OlapMember) {
            selection = (OlapMember) obj;
        }

        model.clear();

        // With no provider the list stays empty, and refreshAll then adds the placeholder.
        if (provider == null) {
            return;
        }

        List objectList = new ArrayList();
        List members = null;
        TupleSelection slicers = provider.getSlicingMembers();

        if (slicers != null) {
            try {
                // Any failure resolving the slicer tuple is ignored and leaves no slicer entries.
                members = slicers.resolveTuple(provider.getConnection()).getMembers();
            } catch (Exception e) {
            }
        }

        // IDs of hierarchies already shown by a slicer member, so their filter hierarchy gets no
        // second entry.
        Set set = new TreeSet();
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                OlapMember member = (OlapMember) members.get(i);
                objectList.add(member);
                set.add(member.getLevel().getHierarchy().getID());
            }
        }

        List hierarchyList = definition.getFilterHierarchies();

        if (hierarchyList != null) {
            for (int i = 0; i < hierarchyList.size(); i++) {
                OlapHierarchy h = (OlapHierarchy) hierarchyList.get(i);

                if (set.contains(h.getID())) {
                    continue;
                }

                // A filter on the measure dimension shows the provider's default measure instead
                // of a default member.
                if (h.getDimension().isMeasureDimension()) {
                    objectList.add(provider.getDefaultMeasure());
                } else {
                    objectList.add(h.getDefaultMember());
                }
            }
        }    //check measures

        OlapHierarchy mh = definition.getMeasureHierarchy();

        int mhType = definition.getHierarchyType(mh);
        // keep the order the members had in the list before the rebuild
        Comparator comparator = new Comparator() {

            // Entries not in the previous list get index -1 and sort first. For example, a
            // previous list [A, B] and new entries [C, B, A] give indexes -1, 1 and 0, so the
            // result is C, A, B. Collections.sort is stable, so several new entries keep their
            // relative order.
            public int compare(Object obj1, Object obj2) {
                OlapMember member1 = (OlapMember) obj1;
                OlapMember member2 = (OlapMember) obj2;

                int index1 = previousOrder.indexOf(member1);
                int index2 = previousOrder.indexOf(member2);

                return index1 - index2;
            }
        };

        Collections.sort(objectList, comparator);

        for (int i = 0; i < objectList.size(); i++) {
            model.addElement(objectList.get(i));
        }

        if (selection != null) {
            // indexOf uses equals, so the selection is restored only when an equal member is still
            // listed.
            int index = model.indexOf(selection);

            if (index != -1) {
                list.setSelectedIndex(index);
            }
        }
    }

    private void refreshAll() {
        rebuildList();
        updateEmptyPlaceholder();
    }

    public DefaultOlapProvider getProvider() {
        return provider;
    }

    private boolean isOverCellBody(Point p) {
        JList jlist = (JList) component;
        // Renders the cell under p and tests whether p falls on the renderer's browseButton. The
        // result is false when the list has no cell there or the renderer isn't a
        // MemberCellRenderer.
        int index = jlist.locationToIndex(p);

        if (index == -1) {
            return false;
        }

        ListCellRenderer listcellrenderer = jlist.getCellRenderer();
        Object value = jlist.getModel().getElementAt(index);
        Component comp = listcellrenderer.getListCellRendererComponent(jlist, value, index, false, false);

        // The renderer gets the cell's bounds before the button's bounds are read.
        comp.setBounds(jlist.getCellBounds(index, index));

        if (!(comp instanceof MemberCellRenderer)) {
            return false;
        }

        MemberCellRenderer renderer = (MemberCellRenderer) comp;
        Rectangle rect = renderer.browseButton.getBounds();
        Point point = new Point(p);
        // The button's bounds are relative to the renderer, so p's y is replaced by 0 and p's x is
        // compared unchanged.
        point.y = 0;

        return rect.contains(point);
    }

    private boolean canAcceptDrag(DropTargetDragEvent dtde) {
        // Mask 3 is DnDConstants.ACTION_COPY_OR_MOVE, so a link-only action is refused.
        if ((dtde.getDropAction() & 3) == 0) {
            return false;
        }

        if (!dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return false;
        }

        return true;
    }

    private boolean canDragOver(DropTargetDragEvent dtde) {
        if ((dtde.getDropAction() & 3) == 0) {
            return false;
        }

        if (!dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return false;
        }

        // Refusing while dragText is set stops members dragged out of this list from being dropped
        // back onto it.
        return dragText == null;
    }

    private boolean canAcceptDrop(DropTargetDropEvent dtde) {
        if ((dtde.getDropAction() & 3) == 0) {
            return false;
        }

        if (!dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return false;
        }

        return dragText == null;
    }

    private void handleMousePress(MouseEvent e) {
        Point targetPoint = e.getPoint();

        // A press opens the dialog only over the browse button; elsewhere it leaves selection and
        // dragging to the list.
        if (!isOverCellBody(targetPoint)) {
            return;
        }

        JList jlist = (JList) component;
        int index = jlist.locationToIndex(targetPoint);

        if (index != -1) {
            jlist.setSelectedIndex(index);
        }

        showPopupAt(targetPoint);
    }

    /**
     * Replaces every entry that belongs to the chosen member's hierarchy but is a different
     * member. A measure updates the definition's measure, which is pushed to the provider and
     * re-read in compiled form; on a provider error the entry is restored. Any other member becomes the
     * provider's slicing member. The dialog is hidden in every case.
     */
    private void applyPopupSelection() {
        // Replacing entries needs a provider to push measures or slicing members to, so without
        // one the dialog stays open.
        if (provider == null) {
            return;
        }

        OlapMember selectedObject = (OlapMember) popup.getSelectedObject();

        if (selectedObject != null) {
            JList list = (JList) component;
            DefaultListModel model = (DefaultListModel) list.getModel();

            for (int i = 0; i < model.size(); i++) {
                OlapMember current = (OlapMember) model.get(i);

                if ((!current.getLevel().getHierarchy().getID().equals(selectedObject.getLevel().getHierarchy().getID()))
                        || (current.getID().equals(selectedObject.getID()))) {
                    continue;
                }

                model.set(i, selectedObject);

                if (selectedObject.getLevel().getHierarchy().getDimension().isMeasureDimension()) {
                    OlapMeasure measure = (OlapMeasure) selectedObject;

                    definition.setMeasure(measure);

                    try {
                        provider.setOlapDefinition(definition);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        model.set(i, current);
                    }

                    definition = provider.getCompiledOlapDefinition();
                } else {
                    provider.assignSlicingMember(selectedObject);

                }
            }
        }

        popup.getDialog(getComponent()).setVisible(false);
    }

    private void showPopupAt(Point targetPoint) {
        // Does nothing without a provider, or when the entry under the point is the placeholder.
        if (provider == null) {
            return;
        }

        JList component = (JList) this.component;
        int targetIndex = component.locationToIndex(targetPoint);
        Rectangle cellBounds = component.getCellBounds(targetIndex, targetIndex);

        Object value = component.getModel().getElementAt(targetIndex);

        if (value instanceof String) {
            return;
        }
        OlapMember curMember = (OlapMember) value;
        // Tables are cached per hierarchy, so reopening the dialog shows the last selection.
        TreeTable table = (TreeTable) tableCache.get(curMember.getLevel().getHierarchy().getID());

        if (table == null) {
            try {
                OlapTableModel model = null;

                if (curMember.getLevel().getHierarchy().getDimension().isMeasureDimension()) {
                    model = provider.getModel(curMember.getLevel().getHierarchy());
                } else {
                    model = provider.getModel(curMember.getLevel().getHierarchy());
                }

                table = new TreeTable();
                table.setTreeTableModel(model);
                // Only the root is expanded, so the search below covers the root and its direct
                // children. A current member deeper in the tree isn't found, and row 0 is selected
                // instead.
                table.getTreeTableModelAdapter().getTree().expandRow(0);

                boolean found = false;
                int maxCount = table.getTree().getRowCount();

                for (int i = 0; i < maxCount; i++) {
                    Object node = table.getTree().getPathForRow(i).getLastPathComponent();

                    OlapMember member = model.getOlapMember(node);

                    if (member.getID().equals(curMember.getID())) {
                        table.getSelectionModel().setSelectionInterval(i, i);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    table.getSelectionModel().setSelectionInterval(0, 0);
                }

                // The table is cached only once it is fully built. If building fails, the error is
                // printed and no dialog opens.
                tableCache.put(curMember.getLevel().getHierarchy().getID(), table);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        // The selected row is read before the table is handed to the dialog and applied again
        // afterwards.
        int selected = table.getSelectedRow();

        popup.setTreeTable(table);

        if (selected != -1) {
            table.getSelectionModel().setSelectionInterval(selected, selected);
        }

        // Places the dialog at the list's left edge just below the cell, in screen coordinates;
        // the caller's Point object is changed.
        targetPoint.x = 0;
        targetPoint.y = cellBounds.y + cellBounds.height;
        SwingUtilities.convertPointToScreen(targetPoint, component);

        int px = targetPoint.x;
        int py = targetPoint.y;

        popup.showAt(this.component, px, py);

        // Any drag recorded by the press that opened the dialog is discarded.
        dragText = null;
    }

    public void setComponent(Component component) {
        // The renderer, the listeners and the empty text are made here, so that they exist
        // whenever a list is attached, even from the superclass constructor.
        initHelpers();

        // Only a JList or null is accepted, and the check runs before super.setComponent, so a
        // wrong type is never attached.
        if ((component != null) && (!(component instanceof JList))) {
            throw new IllegalArgumentException("component is not a JList.");
        }

        Component previous = this.component;

        // This must run before refreshAll, which reads the component field.
        super.setComponent(component);

        if (previous != component) {
            if (previous != null) {
                // The old list is emptied and unhooked, so it keeps no entries, renderer or
                // listeners from this controller.
                JList oldList = (JList) previous;
                ListModel model = oldList.getModel();

                if (model instanceof DefaultListModel) {
                    ((DefaultListModel) model).clear();
                }

                previous.removePropertyChangeListener("UI", uiListener);

                oldList.setCellRenderer(null);
                oldList.removeMouseListener(mouseListener);
            }

            if (component != null) {
                JList newList = (JList) component;

                // Entries are added through DefaultListModel, so any other model is replaced.
                if (!(newList.getModel() instanceof DefaultListModel)) {
                    newList.setModel(new DefaultListModel());
                }

                // The list is filled before the renderer and listeners are attached.
                refreshAll();

                newList.setCellRenderer(cellRenderer);
                newList.addMouseListener(mouseListener);
                newList.addPropertyChangeListener("UI", uiListener);
            }
        }
    }

    public void setProvider(DefaultOlapProvider newProvider) {
        // Setting the same provider again does nothing, so no listener is registered twice.
        if (newProvider == provider) {
            return;
        }

        if (provider != null) {
            provider.removeOlapProviderListener(providerListener);
        }

        provider = newProvider;

        // Cached tables come from the old provider's models, so they are discarded.
        if (tableCache != null) {
            tableCache.clear();
        }

        if (provider != null) {
            definition = provider.getCompiledOlapDefinition();
            provider.addOlapProviderListener(providerListener);
        }

        refreshAll();

    }

    private class FilterListMouseHandler extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            FilterListController.handleMousePress(FilterListController.this, e);
        }

        public void mouseClicked(MouseEvent e) {
            Point curPoint = e.getPoint();

            // Only a double click opens the dialog, and it may land anywhere on the cell.
            if ((e.getClickCount() != 2)) {
                return;
            }

            FilterListController.showPopupAt(FilterListController.this, curPoint);
        }

        private FilterListMouseHandler() {
        }
    }

    private class PivotChangeListener implements OlapProviderListener {

        public void pivotEdgesChanged(ChangeEvent changeevent) {
            // Both events re-read the compiled definition before rebuilding, so the list reflects
            // the provider's current filters.
            FilterListController.setDefinition(FilterListController.this, provider.getCompiledOlapDefinition());
            FilterListController.refreshOwner(FilterListController.this);
        }

        public void pivotFiltersChanged(ChangeEvent changeevent) {
            FilterListController.setDefinition(FilterListController.this, provider.getCompiledOlapDefinition());
            FilterListController.refreshOwner(FilterListController.this);
        }

        private PivotChangeListener() {
        }
    }

    private class UiChangeListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent propertychangeevent) {
            // Acts only on UI changes, and only when the resource manager asks for components to
            // be updated.
            if (propertychangeevent.getPropertyName().equals("UI") && PivotResourceManager.getUpdateComponents()) {
                FilterListController.reloadEmptyText(FilterListController.this);

                Component component = getComponent();

                if (component != null) {
                    JList jlist = (JList) component;
                    DefaultListModel model = (DefaultListModel) jlist.getModel();

                    // The placeholder, when present, is the only entry, so checking index 0 finds
                    // it.
                    if ((model.size() > 0) && ((model.get(0) instanceof String))) {
                        model.set(0, FilterListController.getEmptyText(FilterListController.this));
                    }

                    FilterListController.getPopup(FilterListController.this).getDialog(component)
                            .setTitle(PivotResourceManager.getString("OLAP_FILTER_DIALOG_TITLE"));
                }
            }
        }

        private UiChangeListener() {
        }
    }


    /**
     * These static helpers let the inner listener classes and the dialog callbacks reach this
     * instance's private members.
     */
    static void reloadEmptyText(FilterListController _this) {
        _this.reloadEmptyText();
    }

    static String getEmptyText(FilterListController _this) {
        return _this.emptyText;
    }

    static FilterDialog getPopup(FilterListController _this) {
        return _this.popup;
    }

    static OlapDefinition setDefinition(FilterListController _this, OlapDefinition definition) {
        return _this.definition = definition;
    }

    static void refreshOwner(FilterListController _this) {
        _this.refreshAll();
    }

    static void handleMousePress(FilterListController _this, MouseEvent e) {
        _this.handleMousePress(e);
    }

    static void showPopupAt(FilterListController _this, Point point) {
        _this.showPopupAt(point);
    }

    static void applyPopupFor(FilterListController _this) {
        _this.applyPopupSelection();
    }

    static void hidePopupOf(FilterListController _this) {
        _this.hidePopup();
    }


}
