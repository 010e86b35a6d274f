/*
 * Lets the user rearrange an OLAP pivot by dragging hierarchy headers of a PivotTableHeader and
 * dropping them on the row or column axis. A mouse press (dragStarted) picks the hierarchy under
 * the pointer from currentDefinition. dragGestureRecognized then renders its caption into a
 * translucent image and starts a string transfer that carries the hierarchy ID. During the drag,
 * dragOver repaints a snapshot of the header's parent with that image and an indicator. It uses
 * computeDropIndicator, which also records dropAxis and dropPosition. drop reads the ID back,
 * moves the hierarchy (or, for a measure member, changes its filter), pushes the definition to the
 * provider and re-reads the compiled definition, which ProviderChangeListener also refreshes on
 * every provider change.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.util.CurrencyChecker;
import com.obsator.util.ComponentFactory;
import com.obsator.ui.HeaderRendererFactory;
import com.obsator.config.FeatureFlags;
import com.obsator.common.gui.DndSupport;
import com.obsator.pivot.PivotRowAdapter;
import com.obsator.pivot.PivotTableHeader;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapFilter;
import com.obsator.pivot.olap.OlapProviderListener;
import com.obsator.pivot.olap.OlapTableModel;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.member.StrToMemberSelection;
import com.obsator.pivot.olap.metadata.MemberList;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.GroupTableColumn;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

/**
 * Acts as the drag source listener and the drop target listener of one PivotTableHeader: startDrag
 * passes this object, and the drop* and drag* callbacks below handle the target side.
 */
public class HeaderDndSupport extends DndSupport {

    /**
     * While this is null, dragStarted, canAcceptDrag, canAcceptDrop and computeDropIndicator all
     * refuse, so no drag can start or land.
     */
    protected DefaultOlapProvider provider;
    /**
     * Drop indicator in header coordinates, written by computeDropIndicator and filled in dragOver
     * only when the drop point is valid.
     */
    private Rectangle dropIndicator = new Rectangle();
    /**
     * Blue with alpha 64 out of 255, so the indicator is about one quarter opaque over the header.
     */
    private Color indicatorColor;
    /**
     * A 75 by 20 rendering of the dragged dimension's caption, built in dragGestureRecognized and
     * drawn under the pointer in dragOver.
     */
    private BufferedImage dragImage;
    /**
     * Snapshot of the header's parent taken in dragEnter. It stays null when dragEnter rejected
     * the drag, and dragOver then keeps rejecting.
     */
    private BufferedImage parentImage;
    /**
     * Target index on dropAxis. drop calls canAcceptDrop just before importTransferable, so this
     * value and dropAxis match the final drop point.
     */
    private int dropPosition;
    private int dropAxis;
    /**
     * Set by a press on a hierarchy header. Cleared on release, at drag end and after a successful
     * import. It stays null for drags that come from outside, and dragGestureRecognized starts no
     * drag while it is null.
     */
    private OlapHierarchy draggedHierarchy = null;
    /**
     * Lets dragOver skip the recompute and repaint when the pointer has not moved since the last
     * event.
     */
    private Point lastPoint = new Point();
    /**
     * Compiled definition from the provider. importTransferable edits it in place with
     * setHierarchy and then pushes it back to the provider.
     */
    private OlapDefinition currentDefinition;
    /**
     * Registered only with the current provider; setOlapProvider moves it when the provider
     * changes.
     */
    private ProviderChangeListener listener;

    private final static boolean DEBUG = false;

    /**
     * Without a provider every drag is refused until setOlapProvider is called.
     */
    public HeaderDndSupport(PivotTableHeader component) {
        this(component, null);
    }

    public HeaderDndSupport(PivotTableHeader component, DefaultOlapProvider provider) {
        super(component);
        EvaluationVersion.startEvaluation();
        // The listener must exist before setOlapProvider, which registers it with the provider.
        listener = new ProviderChangeListener();
        Color indicatorColor0 = Color.blue;

        // Keeps the RGB of blue and sets alpha 64 for a translucent fill.
        indicatorColor = new Color(indicatorColor0.getRed(), indicatorColor0.getGreen(), indicatorColor0.getBlue(), 64);
        setOlapProvider(provider);
        // Registers this helper with the header so the header can call back into it.
        component.setHeaderDnd(this);
    }


    /**
     * Pushes currentDefinition to the provider. With false it calls setOlapDefinition directly,
     * which is how importTransferable uses it. With true the call runs inside the refresh of a
     * tree item shown by a ModalWorkerMonitor, under a wait cursor.
     */
    private void applyDefinition(boolean b) throws Exception {
        if (b) {
            // A one-element array lets the anonymous refresh hand its exception back to this
            // method.
            final Exception[] errors = new Exception[1];
        final ModalWorkerMonitor workerMonitor = new ModalWorkerMonitor();
        BaseTreeItem item = new BaseTreeItem("Creating pivot. Please wait...") {
            public void refresh() {
                Component c = workerMonitor.getFrame();
                Cursor oldCursor = c.getCursor();
                c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    provider.setOlapDefinition(currentDefinition);
                } catch (Exception e) {
                    errors[0] = e;
                } finally {
                    // The old cursor is restored in finally, so a failing provider call does not
                    // leave the wait cursor behind.
                    c.setCursor(oldCursor);
                }
            }
        };
        workerMonitor.setTimeout(500);
        workerMonitor.setModel(item);
        workerMonitor.setBlocking(false);
        workerMonitor.setFrame(JOptionPane.getFrameForComponent(getComponent()));
        workerMonitor.show();
        // errors[0] is checked once show() returns; on failure an error dialog appears and the
        // exception is rethrown to the caller.
        if (errors[0] != null) {
            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(getComponent()), "Cannot create pivot.", "Error", JOptionPane.ERROR_MESSAGE);
            throw errors[0];
        }
        } else {
            provider.setOlapDefinition(currentDefinition);
        }
    }

    /**
     * Clears the dragged hierarchy whatever the outcome, so a later external drag is not taken for
     * a move of it.
     */
    public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent) {
        boolean b = dragSourceDropEvent.getDropSuccess();
        draggedHierarchy = null;
    }

    /**
     * An accepted drag snapshots the parent of the drop target for dragOver to paint on; a
     * rejected one nulls the snapshot so dragOver keeps rejecting.
     */
    public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
        if (!canAcceptDrag(dropTargetDragEvent)) {
            parentImage = null;
            dropTargetDragEvent.rejectDrag();
        } else {
            captureParentImage(((DropTarget) dropTargetDragEvent.getSource()).getComponent());
            dropTargetDragEvent.acceptDrag(dropTargetDragEvent.getDropAction());
        }
    }

    /**
     * The drag image and indicator were painted straight onto the header's Graphics, so a repaint
     * is needed to erase them when the pointer leaves.
     */
    public void dragExit(DropTargetEvent dropTargetEvent) {
        Component c = dropTargetEvent.getDropTargetContext().getDropTarget().getComponent();
        c.repaint();
    }

    /**
     * Starts a drag only when dragStarted picked a hierarchy. It renders that dimension's caption
     * into dragImage and transfers the hierarchy ID as a string, which importTransferable reads
     * back as the first line.
     */
    public void dragGestureRecognized(DragGestureEvent dragGestureEvent) {
        if (draggedHierarchy == null)
            return;

        JTableHeader header = (JTableHeader) dragGestureEvent.getComponent();
        TableColumn column = header.getColumnModel().getColumn(0);
        // Only the origin of column 0's header rectangle is kept; the size is fixed at 75 by 20
        // for the drag image.
        Rectangle rect = header.getHeaderRect(0);
        rect.width = 75;
        rect.height = 20;

        // Render component
        TableCellRenderer renderer = column.getHeaderRenderer();
        if (renderer == null) {
            // The first column's own header renderer is preferred, then the factory default; the
            // feature flag overrides both.
            renderer = HeaderRendererFactory.getRenderer(header);
        }
        if (FeatureFlags.useCustomHeaderRenderer())
            renderer = CurrencyChecker.createHeaderRenderer(header);

        String value = draggedHierarchy.getDimension().getCaption();
        // Falls back to the dimension description when it has no caption.
        if (value == null) {
            value = draggedHierarchy.getDimension().getDescription();
        }

        // Row -1 asks the renderer for a header cell instead of a body cell.
        Component comp = renderer.getTableCellRendererComponent(
                header.getTable(),
                value,
                false, false,
                -1, 0);
        comp.setBounds(rect);

        // Capture as image
        BufferedImage image = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        // The SRC rule with alpha 0.75 writes every painted pixel at 75 percent opacity into the
        // ARGB image.
        AlphaComposite transf = AlphaComposite.getInstance(AlphaComposite.SRC, 0.75f);
        g2d.setComposite(transf);
        comp.paint(g2d);
        g2d.dispose();
        dragImage = image;

        // Start dragging
        dragGestureEvent.startDrag(null, new StringSelection(draggedHierarchy.getID()), this);
    }

    /**
     * Each time the pointer moves, it recomputes the drop target and draws the parent snapshot,
     * the drag image and the indicator off screen. It then copies the result onto the header in
     * one call and accepts or rejects the drag to match.
     */
    public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
        if (parentImage == null) {
            dropTargetDragEvent.rejectDrag();
            return;
        }
        Point p = dropTargetDragEvent.getLocation();
        // When the pointer has not moved, the previous accept or reject state stands and nothing
        // is repainted.
        if (p.equals(lastPoint))
            return;

        lastPoint = p;
        // Cleared first so an indicator from an earlier position is not reused.
        dropIndicator.setRect(0.0, 0.0, 0.0, 0.0);
        // Besides its result, this call sets dropAxis, dropPosition and dropIndicator.
        boolean canDrop = isValidDropLocation(dropTargetDragEvent, dropTargetDragEvent.getLocation());
        Component dropTarget = dropTargetDragEvent.getDropTargetContext().getDropTarget().getComponent();
        PivotTableHeader header = (PivotTableHeader) dropTarget;
        JScrollPane scrollPane = ComponentFactory.getEnclosingScrollPane(header);
        // Inside an AdvancedJScrollPane, x is converted with convertX. Past the locked columns,
        // the header's own x offset is added so the drag image lines up with the parent snapshot.
        if (scrollPane instanceof AdvancedJScrollPane) {
            AdvancedJScrollPane advancedScrollPane = (AdvancedJScrollPane) scrollPane;
            int xx = advancedScrollPane.convertX(p.x);
            if (header.columnAtPoint(new Point(xx,p.y)) > advancedScrollPane.getLockedModel().getLockedColumns(0)) {
                xx += dropTarget.getX();
            }
            p = new Point(xx, p.y);
        }
        // Composed off screen so the header gets one complete image instead of three separate
        // draws.
        BufferedImage swap = new BufferedImage(parentImage.getWidth(), parentImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = swap.createGraphics();
        graphics.drawImage(parentImage, 0, 0, null);
        if (draggedHierarchy != null) {
            // Centres the image horizontally and puts it two thirds of its height above the
            // pointer. For a 75 by 20 image and a pointer at (200, 30) it is drawn at (163, 17),
            // using 75/2 = 37 and 20*2/3 = 13.
            int x = p.x - dragImage.getWidth() / 2;
            int y = p.y - dragImage.getHeight() * 2 / 3;
            graphics.drawImage(dragImage, x, y, dropTarget);
        }

        if (canDrop) {
            graphics.setColor(indicatorColor);
            graphics.fill(dropIndicator);
        }

        graphics.dispose();
        graphics = (Graphics2D) dropTarget.getGraphics();
        // The snapshot is in parent coordinates, so shifting by the header's x makes parent pixel
        // (getX(), 0) land on the header's (0, 0).
        graphics.translate(-dropTarget.getX(), 0);
        graphics.drawImage(swap, 0, 0, dropTarget);
        graphics.dispose();

        // The accept or reject comes after painting, so a refused point still shows the drag
        // image, just without an indicator.
        if (!canDrop) {
            dropTargetDragEvent.rejectDrag();
        } else {
            dropTargetDragEvent.acceptDrag(dropTargetDragEvent.getDropAction());
        }
    }

    /**
     * Picks the hierarchy under a mouse press: a press in a leading row header column maps to that
     * row hierarchy, and a press elsewhere maps through the group column's adapter level to a
     * column hierarchy.
     */
    protected void dragStarted(MouseEvent mouseEvent) {
        Component c = (Component) mouseEvent.getSource();
        // A press while the header shows the east-resize cursor is ignored and starts no hierarchy
        // drag.
        boolean blocked = c.getCursor() == Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        if (blocked) {
            return;
        }
        if (provider == null) {
            return;
        }

        PivotTableHeader header = (PivotTableHeader) c;
        int leadingDummyColumns;
        // Counts the leading columns with model index 10000, the same count
        // countLeadingDummyColumns gives.
        for (leadingDummyColumns = 0; leadingDummyColumns < header.getColumnModel().getColumnCount(); leadingDummyColumns++)
            if (header.getColumnModel().getColumn(leadingDummyColumns).getModelIndex() != 10000)
                break;

        int c0 = header.columnAtPoint(mouseEvent.getPoint());
        if (c0 == -1)
            return;

        // A leading column index is a row hierarchy index; a press on the third leading column
        // picks row hierarchy 2 if at least three exist.
        if (c0 < leadingDummyColumns) {
            if (currentDefinition.getRowHierarchies().size() <= c0)
                return;
            draggedHierarchy = (OlapHierarchy) currentDefinition.getRowHierarchies().get(c0);
        } else {
            // For the other columns the adapter level of the group column is the column hierarchy
            // index; level -1 or a level past the last column hierarchy clears the selection.
            int level = header.getAdapterLevel(header.groupColumnAtPoint(mouseEvent.getPoint()));
            if (level != -1) {
                if (level < currentDefinition.getColumnHierarchies().size())
                draggedHierarchy = (OlapHierarchy) currentDefinition.getColumnHierarchies().get(level);
                else
                    draggedHierarchy = null;
            } else {
                draggedHierarchy = null;
            }
        }
    }

    /**
     * Called on release, so a plain click leaves nothing selected for a later drag.
     */
    protected void dragStopped(MouseEvent mouseEvent) {
        draggedHierarchy = null;
    }

    /**
     * Handles the first string-typed flavor. Its first line is an ID that is either a hierarchy of
     * the cube, which is moved to dropAxis and dropPosition, or a measure member, whose
     * hierarchy's filter is widened and which is then moved the same way. Returns true only after
     * the new definition has been applied.
     */
    private boolean importTransferable(Transferable transferable) {
        DataFlavor[] flavors = transferable.getTransferDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
            DataFlavor flavor = flavors[i];
            if (flavor.isMimeTypeEqual(DataFlavor.stringFlavor)) {
                try {
                    Object data = transferable.getTransferData(flavor);
                    // A null payload becomes an empty string, so split still runs.
                    String data0 = data == null ? "" : data.toString();
                    String[] list = CurrencyChecker.split(data0, "\n");
                    if (list.length == 0)
                        return false;

                    String ID = list[0];

                    // An ID that names a hierarchy skips member resolution and goes straight to
                    // the move.
                    OlapHierarchy hierarchy = OlapUtils.findHierarchyByID(currentDefinition.getCube(), ID);
                    if (hierarchy == null) {
                        try {
                            // Otherwise the ID is parsed as a member string and resolved against
                            // the provider's connection; only members of a measure dimension are
                            // handled.
                            StrToMemberSelection m = new StrToMemberSelection(ID);
                            OlapMember member = m.resolveMember(provider.getConnection());
                            if (member != null) {
                                if (member.getLevel().getHierarchy().getDimension().isMeasureDimension()) {
                                    hierarchy = member.getLevel().getHierarchy();
                                    if (hierarchy.getDimension().isMeasureDimension()) {
                                        OlapFilter filter = provider.getFilter(hierarchy);

                                        // An existing filter is kept only while the hierarchy sits
                                        // on axis ROW_TYPE or COLUMN_TYPE. Otherwise a new member list starts from
                                        // the dropped member.
                                        int axis = provider.getOlapDefinition().getHierarchyType(hierarchy);
                                        if (axis != OlapDefinition.COLUMN_TYPE && axis != OlapDefinition.ROW_TYPE)
                                            filter = null;

                                        // No kept filter starts a list holding just the dropped
                                        // member. An existing member list gets the member appended
                                        // in place, and a selection filter selects it.
                                        if (filter == null) {
                                            filter = new MemberListFilter(new MemberList(member));
                                        } else if (filter instanceof MemberListFilter) {
                                            MemberListFilter f = (MemberListFilter) filter;
                                            f.members.add(member);
                                        } else if (filter instanceof SelectionOlapFilter) {
                                            ((SelectionOlapFilter) filter).selectMember(member);
                                        } else {
                                            // Any other filter is turned into a member list of the
                                            // dropped member plus the root children that filter
                                            // accepts. For example, if it accepts 2 of 5 root
                                            // children, the list holds 3 members.
                                            OlapTableModel model = provider.getModel(hierarchy);
                                            MemberList list2 = new MemberList();
                                            list2.add(member);
                                            if (filter.hasFilterDescendants(model, model.getRoot())) {
                                                TreePath path = new TreePath(model.getRoot());

                                                for (int i1 = 0; i1 < model.getChildCount(model.getRoot()); i1++) {
                                                    Object child = model.getChild(model.getRoot(), i1);
                                                    if (filter.accept(model, model.getRoot(), child))
                                                        list2.add(model.getOlapMember(child));
                                                }
                                            }
                                            filter = new MemberListFilter(list2);

                                        }
                                        // The filter is set before the hierarchy is moved onto its
                                        // axis below.
                                        provider.setFilter(filter, hierarchy);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An ID that is not a member is ignored; a failure once the hierarchy
                            // is known is passed on.
                            if (hierarchy != null)
                                throw e;
                        }
                        // An ID that is neither a hierarchy nor a resolvable measure member
                        // rejects the drop.
                        if (hierarchy == null)
                            return false;
                    }

                    // Within one axis, removing the hierarchy from its old slot shifts later slots
                    // down. So row hierarchy 1 dropped at position 3 ends up at index 2, and
                    // dropPosition is decremented to match.
                    if (draggedHierarchy != null) {
                        int axis = currentDefinition.getHierarchyType(hierarchy);
                        int ht = currentDefinition.getHierarchyIndex(hierarchy);
                        if (axis == dropAxis) {
                            if (ht < dropPosition)
                                dropPosition--;
                        }
                    }
                    // setHierarchy edits currentDefinition in place, and applyDefinition pushes it
                    // synchronously to the provider.
                    currentDefinition.setHierarchy(hierarchy, dropAxis, dropPosition);
                    applyDefinition(false);
                    // Re-read so the next drag works on the provider's compiled form rather than
                    // the edited copy.
                    currentDefinition = provider.getCompiledOlapDefinition();
                    draggedHierarchy = null;
                    return true;
                } catch (UnsupportedFlavorException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;

                } catch (Exception e) {
                    e.printStackTrace();
                    currentDefinition = provider.getCompiledOlapDefinition();
                    return false;
                }
            }
        }
        // Reached when the transferable offers no string flavor.
        return false;
    }

    /**
     * canAcceptDrop recomputes the drop point, which sets the dropAxis and dropPosition that
     * importTransferable uses. The repaint erases the overlay dragOver painted, and dropComplete
     * reports whether the import succeeded.
     */
    public void drop(DropTargetDropEvent dropTargetDropEvent) {
        boolean droppable = canAcceptDrop(dropTargetDropEvent);
        if (!droppable) {
            dropTargetDropEvent.rejectDrop();
        } else {
            dropTargetDropEvent.acceptDrop(dropTargetDropEvent.getDropAction());
            boolean b = importTransferable(dropTargetDropEvent.getTransferable());
            component.repaint();
            dropTargetDropEvent.dropComplete(b);
        }
    }

    /**
     * Repeats the dragEnter checks without retaking the parent snapshot.
     */
    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
        if (!canAcceptDrag(dropTargetDragEvent)) {
            dropTargetDragEvent.rejectDrag();
        } else {
            dropTargetDragEvent.acceptDrag(dropTargetDragEvent.getDropAction());
        }
    }

    /**
     * Returns the index of the column identified as ROW_COLUMN_SEP. Without one it falls back to
     * the row adapter's depth, or -1 when there is no row adapter. computeDropIndicator uses the
     * result as the column the indicator starts after.
     */
    private int findRowSeparatorColumn(TableColumnModel model) {
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getColumn(i).getIdentifier() == "ROW_COLUMN_SEP") {
                return i;
            }
        }
        PivotRowAdapter adapter = provider.getRowAdapter();
        if (adapter == null)
            return -1;
        return adapter.getAdapterDepth();
    }

    public DefaultOlapProvider getOlapProvider() {
        return provider;
    }

    // Leading row header columns carry the model index 10000.
    private int countLeadingDummyColumns(JTableHeader header) {
        // Returns 0 when the first column is not a leading column and the full column count when
        // all of them are.
        int result = 0;
        while (result < header.getColumnModel().getColumnCount()) {
            if (header.getColumnModel().getColumn(result).getModelIndex() != 10000)
                break;
            result++;
        }
        return result;
    }

    /**
     * Checks only the provider, the action and the flavor; dragOver checks the location.
     */
    private boolean canAcceptDrag(DropTargetDragEvent dropTargetDragEvent) {
        if (provider == null) {
            return false;
        }
        int da = dropTargetDragEvent.getDropAction();
        // Accepts copy, move or both, and refuses link-only actions.
        if ((da & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
            return false;
        }
        if (!dropTargetDragEvent.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return false;
        }
        return true;
    }

    /**
     * Same checks as canAcceptDrag plus the location, so a drop refreshes dropAxis and
     * dropPosition just before the import.
     */
    private boolean canAcceptDrop(DropTargetDropEvent dropTargetDropEvent) {
        if (provider == null) {
            return false;
        }
        int da = dropTargetDropEvent.getDropAction();
        if ((da & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
            return false;
        }
        if (!dropTargetDropEvent.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return false;
        }
        return isValidDropLocation(dropTargetDropEvent, dropTargetDropEvent.getLocation());
    }

    private boolean isValidDropLocation(DropTargetEvent dropTargetEvent, Point p) {
        return computeDropIndicator(dropTargetEvent, p);
    }

    /**
     * Returns whether p is a valid drop point. As side effects it sets dropAxis (COLUMN_TYPE for column
     * hierarchies, ROW_TYPE for row hierarchies), dropPosition and dropIndicator, and drop() later relies
     * on these values.
     */
    private boolean computeDropIndicator(DropTargetEvent dropTargetEvent, Point p) {
        if (provider == null) {
            return false;
        }
        Component dropTarget = dropTargetEvent.getDropTargetContext().getDropTarget().getComponent();
        PivotTableHeader header = (PivotTableHeader) dropTarget;
        JScrollPane scrollPane = ComponentFactory.getEnclosingScrollPane(header);
        // The unconverted point is kept for the left-edge test, which works in parent coordinates.
        Point oldP = p;
        if (scrollPane instanceof AdvancedJScrollPane)  {
            AdvancedJScrollPane advancedScrollPane = (AdvancedJScrollPane) scrollPane;
            int xx = advancedScrollPane.convertX(p.x);
            p = new Point(xx, p.y);
        }
        // A point over no column is never a drop target.
        int c = header.columnAtPoint(p);
        if (c == -1)
            return false;

        int leadingDummyColumns = countLeadingDummyColumns(header);
        // With no dragged hierarchy, for example a drag from outside, both values are -1, so the
        // no-op checks below never match.
        int hType = draggedHierarchy == null ? -1 : currentDefinition.getHierarchyType(draggedHierarchy);
        int hIndex = draggedHierarchy == null ? -1 : currentDefinition.getHierarchyIndex(draggedHierarchy);
        Rectangle rect = header.getHeaderRect(c);
        boolean canCompute = false;

        SwingUtilities.getAncestorOfClass(PivotTableHeader.class, dropTarget);
        Component topmostComponent = header;
        boolean anywhere = false;
        if (topmostComponent != null) {
            // The point is moved into the parent's coordinates. anywhere is true within 10 pixels
            // of the parent's left edge, and it forces column 0 and the row branch below.
            Point pointInTopmostComponent = SwingUtilities.convertPoint(dropTarget, oldP.x, oldP.y, topmostComponent);
            pointInTopmostComponent.x += topmostComponent.getX();
            pointInTopmostComponent.y += topmostComponent.getY();
            anywhere = pointInTopmostComponent.x <= 10;
            if (anywhere) {
                c = 0;
            }
        }

        // Points right of the leading columns target the column axis, and the vertical position
        // within a hierarchy's band picks before or after it.
        if (!anywhere && c >= leadingDummyColumns) {
            dropAxis = OlapDefinition.COLUMN_TYPE;
            AdvancedJTable table = (AdvancedJTable) header.getTable();
            if (table.isDummyColumn(c)) {
                return false;
            }
            TableColumn column = header.groupColumnAtPoint(p);
            // The column header separator is a target only while there are no column hierarchies.
            if (column.getIdentifier() == "COLUMN_HEADER_SEP" && currentDefinition.getColumnHierarchies().size() > 0)
                return false;


            int level = header.getAdapterLevel(column);
            if (level == -1) {
                return false;
            }

            // A level past the last column hierarchy (any level when the column axis is empty,
            // since size-1 is -1) drops at position 0 across the whole cell.
            if (level > currentDefinition.getColumnHierarchies().size() - 1) {
                dropPosition = 0;
                dropIndicator.setRect(rect.x, rect.y, rect.width, rect.height);
                return true;
            }

            OlapHierarchy hierarchy = (OlapHierarchy) currentDefinition.getColumnHierarchies().get(level);
            int ht = currentDefinition.getHierarchyIndex(hierarchy);
            int axis = currentDefinition.getHierarchyType(hierarchy);

            // The indicator starts just right of the row separator, or at x 0 when there is none.
            int rowSeparatorPos = findRowSeparatorColumn(header.getColumnModel());
            Rectangle rsepLoc;
            if (rowSeparatorPos == -1) {
                rsepLoc = new Rectangle(0,0,0,0);
            } else {
                TableCellRenderer rsepRenderer = header.getColumnModel().getColumn(rowSeparatorPos).getHeaderRenderer();
                if (rsepRenderer == null)
                    rsepRenderer = HeaderRendererFactory.getRenderer(header);
                Component rsep = rsepRenderer.getTableCellRendererComponent(
                        table, null, false, false, -1, rowSeparatorPos);
                rsepLoc = header.getHeaderRect(rowSeparatorPos);
                rsep.setBounds(rsepLoc);
            }

            Point newP = new Point(p);
            newP.x = rsepLoc.x + rsepLoc.width;
            // The component right of the separator at this height gives the vertical bounds r of
            // the hovered level's band.
            Component dropTargetComponent = header.getComponentAtPoint(newP);
            rect.x = rsepLoc.x + rsepLoc.width;

            Rectangle r = dropTargetComponent.getBounds();

            int loosePadding = 10000;
            // The indicator runs from the separator to the right end of all columns.
            rect.width = header.getColumnModel().getTotalColumnWidth() - 0 - rect.x;
            // The top 10 pixels of the band mean insert before this hierarchy and the bottom 10
            // mean insert after it; in between canCompute stays false and the drop is refused.
            if (p.y - r.getY() < 10) {
                // Insert before current hierarchy
                dropPosition = ht;
                // Refused when the dragged hierarchy is on this axis and is either this hierarchy
                // or the one just before it, since either move changes nothing. For example,
                // dragging column hierarchy 1 onto the top of hierarchy 2 gives position 2, and
                // 2-1 equals 1.
                if (draggedHierarchy == null || hType != axis || (hierarchy != draggedHierarchy && dropPosition - 1 != hIndex)) {
                    // If the parent group column has the same level, this top edge lies inside a
                    // band, not between two levels.
                    if (column instanceof GroupTableColumn) {
                        GroupTableColumn gtc = (GroupTableColumn) column;
                        GroupTableColumn parent = gtc.getParent();
                        if (parent != null) {
                            int parentLevel = header.getAdapterLevel(parent);
                            if (parentLevel == level)
                                return false;
                        }
                    }
                    
                    // Same idea 10 pixels higher: the same level there means the pointer is not at
                    // the level's top boundary.
                    Point searchPoint = new Point(p);
                    searchPoint.y -= 10;
                    if (searchPoint.y < header.getHeight() && searchPoint.y >= 0) {
                        int ll = header.getAdapterLevel(header.groupColumnAtPoint(searchPoint));
                        if (ll == level) {
                            return false;
                        }
                    }

                    // A 20-pixel bar straddles the boundary between two levels; at position 0 a
                    // 10-pixel bar sits inside the top edge.
                    if (dropPosition > 0) {
                        dropIndicator.setRect(rect.x, r.getY() - 10, rect.width, 20);
                    } else {
                        dropIndicator.setRect(rect.x, r.getY(), rect.width, 10);
                    }

                    canCompute = true;
                }
            } else if (r.getY() + r.getHeight() - p.y < 10) {
                // Insert after current hierarchy
                dropPosition = ht + 1;
                // Refused when the dragged hierarchy is this one or the one right after it on the
                // same axis.
                if (draggedHierarchy == null || hType != axis || (hierarchy != draggedHierarchy && (dropPosition != hIndex))) {
                    // The level found 10 pixels lower becomes the position. The same level there
                    // means the pointer is inside the band, not at its bottom.
                    Point searchPoint = new Point(p);
                    searchPoint.y += 10;
                    if (searchPoint.y < header.getHeight()) {
                        int nextLevel = header.getAdapterLevel(header.groupColumnAtPoint(searchPoint));
                        if (nextLevel == level)
                            return false;
                        dropPosition = nextLevel;
                    } else {
                        header.getAdapterLevel(header.groupColumnAtPoint(searchPoint));
                        // Below the header's bottom the hierarchy is appended after the last
                        // column hierarchy.
                        dropPosition = currentDefinition.getColumnHierarchies().size();
                    }

                    // A 20-pixel bar straddles the boundary between levels; when appending, a
                    // 10-pixel bar is used.
                    if (dropPosition < currentDefinition.getColumnHierarchies().size()) {
                        dropIndicator.setRect(rect.x, r.getY() + r.getHeight() - 10, rect.width, 20);
                    } else {
                        dropIndicator.setRect(rect.x, r.getY() + r.getHeight() - 10, rect.width, 10);
                    }

                    canCompute = true;
                }
            }
        } else {
            // Row axis: the leading column index is the row hierarchy index, and the horizontal
            // position picks front or behind.
            dropAxis = OlapDefinition.ROW_TYPE;
            // The column just after the last row hierarchy is accepted only at column 0 or near
            // the left edge. For example, with no row hierarchies and the pointer over column 0,
            // the drop goes to position 0.
            if (currentDefinition.getRowHierarchies().size() == c) {
                if (!anywhere && c != 0) {
                    return false;
                }
                dropPosition = c;
                dropIndicator.setRect(0, 0, 10, rect.height);
                return true;
            }

            if (c >= currentDefinition.getRowHierarchies().size()) {
                return false;
            }

            OlapHierarchy hierarchy = (OlapHierarchy) currentDefinition.getRowHierarchies().get(c);
            if (hierarchy == null)
                return false;

            int axis = currentDefinition.getHierarchyType(hierarchy);
            // Within 15 pixels of the left edge means insert at c; within 15 of the right edge
            // means insert at c+1; in between the drop is refused.
            if (p.x - rect.x < 15) {
                // Insert in front
                dropPosition = c;

                // Same no-op rule as on the column axis: dropping in front of itself or right
                // after its own slot is refused.
                if (draggedHierarchy == null || hType != axis || hierarchy != draggedHierarchy && dropPosition - 1 != hIndex) {

                    if (dropPosition > 0) {
                        // A 30-pixel bar centred on the boundary, or a 15-pixel bar inside the
                        // left edge at position 0.
                        dropIndicator.setRect(rect.x - 15, 0, 30, rect.height);
                    } else {
                        dropIndicator.setRect(rect.x, 0, 15, rect.height);
                    }

                    canCompute = true;
                }
            } else if (rect.x + rect.width - p.x < 15) {
                // Insert behind
                dropPosition = c + 1;
                if (draggedHierarchy == null || hType != axis || hierarchy != draggedHierarchy && dropPosition != hIndex) {
                    // If the next column is still a leading column the bar straddles the boundary,
                    // and it is narrowed to 15 when that column is the row separator. Otherwise a
                    // 15-pixel bar sits inside the right edge.
                    if (dropPosition < leadingDummyColumns) {
                        int w = 30;
                        TableColumn col = header.getColumnModel().getColumn(dropPosition);
                        if (col.getIdentifier() == "ROW_COLUMN_SEP")
                            w = 15;
                        dropIndicator.setRect(rect.x + rect.width - 15, 0, w, rect.height);
                    } else {
                        dropIndicator.setRect(rect.x + rect.width - 15, 0, 15, rect.height);
                    }

                    canCompute = true;
                }
            }
        }

        if (canCompute) {
            return true;
        }

        return false;
    }

    private void captureParentImage(Component component) {
        Component parent = component.getParent();
        // Paints the parent into an ARGB image of its size, which dragOver uses as the backdrop
        // for each frame.
        parentImage = new BufferedImage(parent.getWidth(), parent.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = parentImage.createGraphics();
        graphics.setClip(0, 0, parent.getWidth(), parent.getHeight());
        parent.paint(graphics);
    }

    /**
     * Only null or a PivotTableHeader is accepted, since the drag code casts the component to
     * PivotTableHeader.
     */
    public void setComponent(Component component) {
        if (component != null) {
            if(!(component instanceof PivotTableHeader))
                throw new IllegalArgumentException("component is not a PivotTableHeader.");
        }
        super.setComponent(component);
    }

    /**
     * Setting the same provider again does nothing. Otherwise the listener moves to the new
     * provider and currentDefinition is reloaded from it; with null, currentDefinition keeps its
     * old value, but the drag checks refuse while provider is null.
     */
    public void setOlapProvider(DefaultOlapProvider provider) {
        if (provider == this.provider) {
            return;
        }
        if (this.provider != null) {
            this.provider.removeOlapProviderListener(listener);
        }
        this.provider = provider;
        if (provider != null) {
            currentDefinition = provider.getCompiledOlapDefinition();
            provider.addOlapProviderListener(listener);
        }
    }

    /**
     * Both edge and filter changes reload currentDefinition, so drop computations see the
     * provider's current axes.
     */
    private class ProviderChangeListener implements OlapProviderListener {
        public void pivotEdgesChanged(ChangeEvent changeEvent) {
            currentDefinition = provider.getCompiledOlapDefinition();
        }

        public void pivotFiltersChanged(ChangeEvent changeEvent) {
            currentDefinition = provider.getCompiledOlapDefinition();
        }
    }

    /**
     * Accepts a child when its member's ID equals the ID of a member in the list, so matching is
     * by ID, not by object.
     */
    private class MemberListFilter implements OlapFilter {
        /**
         * importTransferable appends to this list in place when a member is dropped on a hierarchy
         * that already uses this filter.
         */
        MemberList members;

        MemberListFilter(MemberList members) {
            this.members = members;
        }

        public boolean accept(OlapTableModel model, Object parent, Object child) {
            OlapMember member = model.getOlapMember(child);
            for (int i = 0; i < members.size(); i++) {
                if (members.getMember(i).getID().equals(member.getID()))
                    return true;
            }
            return false;
        }

        /**
         * Always true, so every node counts as having filtered descendants.
         */
        public boolean hasFilterDescendants(OlapTableModel model, Object parent) {
            return true;
        }
    }

}
