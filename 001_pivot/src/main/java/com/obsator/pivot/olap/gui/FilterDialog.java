/*
 * Builds a modal filter dialog around a tree table. The caller passes OK and Cancel listeners,
 * hands in the table through setTreeTable, shows the dialog with showAt and reads the chosen row
 * back through getSelectedObject. The scroll pane is made in the constructor, so the table can be
 * placed in it before the dialog exists. The JDialog and its button row are built once, on the
 * first getDialog call, and reused after that. The Esc key is bound to the same listeners as the
 * Cancel button. ResizeListener holds edge-drag resizing logic for a popup's window.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.pivot.PivotResourceManager;
import com.obsator.pivot.olap.OlapTableModel;
import com.obsator.pivot.olap.metadata.OlapObject;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.treetable.TreeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MouseInputListener;

import com.obsator.pivot.bootstrap.EvaluationVersion;

class FilterDialog {
    /**
     * Caller-supplied listeners, either of which may be null; they reach the buttons only when
     * createButtonPanel runs inside the first getDialog call.
     */
    private ActionListener okListener;
    private ActionListener cancelListener;
    private ActionListener actionListener;
    private MouseClickAdapter mouseHandler;
    private MouseInputListener mouseListener;
    /**
     * Null until setTreeTable is called; getSelectedObject reads it without a check, so
     * setTreeTable has to come first.
     */
    private TreeTable treeTable;
    /**
     * Built lazily by getDialog and cached; once it is set, the component passed to later
     * getDialog calls no longer affects the owner frame.
     */
    private JDialog dialog;
    private JScrollPane scrollPane;
    private JButton okButton;
    private JButton cancelButton;

    public FilterDialog(ActionListener okL, ActionListener cancelL) {
		EvaluationVersion.startEvaluation();
        okListener = okL;
        cancelListener = cancelL;
        initComponents();
    }

    private void onButtonAction(ActionEvent evt) {
        Object object = evt.getSource();

        if (object == okButton) {
        } else if (object == cancelButton) {
        }
    }

    /**
     * Creates the scroll pane and the shared mouse handler that setTreeTable relies on, which is
     * why the constructor runs this before returning.
     */
    private void initComponents() {
        mouseHandler = new MouseClickAdapter();

        scrollPane = new AdvancedJScrollPane();
        scrollPane.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);

        new TreeTable().setShowGrid(false);
    }

    private JPanel createButtonPanel() {
        // Borrows the look and feel's localized OK and Cancel labels from the color chooser
        // entries.
        String okString = UIManager.getString("ColorChooser.okText");
        String cancelString = UIManager.getString("ColorChooser.cancelText");

        // The internal listener goes on both buttons so onButtonAction sees every press; the
        // caller's listeners are added beside it, not in its place.
        actionListener = new ButtonActionListener();

        okButton = new JButton(okString);
        okButton.addActionListener(actionListener);

        if (okListener != null) {
            okButton.addActionListener(okListener);
        }

        cancelButton = new JButton(cancelString);
        cancelButton.addActionListener(actionListener);

        if (cancelListener != null) {
            cancelButton.addActionListener(cancelListener);
        }

        // Register esc as a keyboard shortcut for the cancel button's listeners
        KeyStroke cancelKeyStroke = KeyStroke.getKeyStroke('\u001b');
        // This binding gives Esc an action even when no cancel listener was supplied.
        cancelButton.registerKeyboardAction(actionListener, cancelKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        if (cancelListener != null) {
            // Registering the same keystroke and condition again replaces the earlier binding, so
            // this wrapper calls the internal listener and then the caller's cancel listener
            // itself; without the wrapper Esc would reach only one of them.
            cancelButton.registerKeyboardAction(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionListener.actionPerformed(e);
                    cancelListener.actionPerformed(e);
                }
            }, cancelKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setBorder(new EmptyBorder(5, 0, 0, 0));
        buttonPane.add(okButton);
        buttonPane.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPane.add(cancelButton);
        buttonPane.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        buttonPane.setMaximumSize(buttonPane.getPreferredSize());

        return buttonPane;
    }

    public JDialog getDialog(Component component) {
        if (dialog == null) {
            // The owner frame comes from the component passed on the first call; JOptionPane falls
            // back to a shared frame when the component has no frame ancestor.
            Frame frame = JOptionPane.getFrameForComponent(component);
            String title = PivotResourceManager.getString("OLAP_FILTER_DIALOG_TITLE");

            // The third argument makes the dialog modal, so setVisible(true) in showAt blocks
            // until the dialog is hidden.
            dialog = new JDialog(frame, title, true);
            // With no constraint, the scroll pane goes to the center of the content pane's default
            // BorderLayout and takes all the space the buttons leave.
            dialog.getContentPane().add(scrollPane);

            JPanel buttonPane = createButtonPanel();
            dialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);

            ((JComponent)dialog.getContentPane()).setBorder(new EmptyBorder(5, 5, 5, 5));

            dialog.pack();

            Dimension dim = dialog.getSize();

            // The packed size is cut to three quarters of its height and half its width, then
            // raised to at least 200 by 200. A 600 by 400 pack becomes 300 by 300, while 300 by
            // 200 becomes 150 by 150 and then 200 by 200.
            dim.height -= (dim.height / 4);
            dim.width /= 2;

            dim.height = Math.max(dim.height, 200);
            dim.width = Math.max(dim.width, 200);

            dialog.setSize(dim);
        }

        return dialog;
    }

    public OlapObject getSelectedObject() {
        // Maps the selected view row to its tree node through the model adapter, then to an OLAP
        // member through the table model; the cast requires the tree table's model to be an
        // OlapTableModel.
        int selection = treeTable.getSelectedRow();

        // No row is selected
        if (selection == -1) {
            return null;
        }

        OlapTableModel cubeModel = (OlapTableModel)treeTable.getTreeTableModelAdapter().getTreeTableModel();
        Object object = treeTable.getTreeTableModelAdapter().nodeForRow(selection);

        return cubeModel.getOlapMember(object);
    }

    private TreeTable getTreeTable() {
        return treeTable;
    }

    public void setTreeTable(TreeTable treeTbl) {
        // This works whether or not the dialog has been built, because the dialog shows this same
        // scroll pane.
        scrollPane.setViewportView(treeTbl);

        treeTbl.setShowDummyColumn(false);

        treeTbl.getTableHeader().setReorderingAllowed(false);
        // Single selection matches getSelectedObject, which reads only one selected row.
        treeTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Removing before adding keeps the handler registered once when the same table is passed
        // in more than once.
        treeTbl.removeMouseListener(mouseHandler);
        treeTbl.addMouseListener(mouseHandler);

        treeTbl.getTableAssistant().setShowPopup(false);

        treeTable = treeTbl;
    }

    public void showAt(Component component, int x, int y) {
        // The location is set before the modal show, since setVisible(true) does not return until
        // the dialog closes; both calls return the same cached dialog.
        getDialog(component).setLocation(x, y);
        getDialog(component).setVisible(true);
    }

    /**
     * Resizes a popup's window when the user drags within 5 pixels of its edges. mousePressed
     * records an anchor point, mouseDragged applies the pointer's movement since that anchor, and
     * the popup's minimum size limits shrinking.
     */
    private class ResizeListener implements MouseInputListener {
        private Cursor eastCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        private Cursor northCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        private Cursor northWestCursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
        private Cursor southWestCursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
        private Cursor defaultCursor = Cursor.getDefaultCursor();
        /**
         * Both stay -1 until a press lands on an edge band.
         */
        private int anchorX = -1;
        private int anchorY = -1;
        private boolean dragging = false;
        /**
         * The edge flags are last set by updateEdges, on mouse moves for the cursor and on presses
         * for the drag that follows.
         */
        private boolean atTop;
        private boolean atBottom;
        private boolean atLeft;
        private boolean atRight;
        private JPopupMenu popup;

        public ResizeListener(JPopupMenu popup) {
            this.popup = popup;
        }

        public void mouseClicked(MouseEvent event) {
        }

        public void mouseDragged(MouseEvent event) {
            if (!dragging) {
                return;
            }

            Point aPoint = event.getPoint();
            // These are deltas from the anchor in popup coordinates; a drag 12 pixels right of the
            // anchor gives x = 12.
            int x = aPoint.x - anchorX;
            int y = aPoint.y - anchorY;
            Dimension minDim = popup.getMinimumSize();

            // Dragging the top or left edge moves the window as well as resizing it, so the
            // opposite edge stays put. The anchor on those sides is kept, because the popup moves
            // along with the pointer.
            if (atLeft || atTop) {
                Window window = SwingUtilities.windowForComponent(popup);
                Dimension dim = popup.getSize();
                Point loc = window.getLocation();

                if (this.atLeft) {
                    dim.width -= x;
                    loc.x += x;
                } else if (this.atRight) {
                    dim.width += x;
                    this.anchorX = aPoint.x;
                }

                if (this.atTop) {
                    dim.height -= y;
                    loc.y += y;
                } else if (this.atBottom) {
                    dim.height += y;
                    this.anchorY = aPoint.y;
                }

                // Clamps to the minimum size. At the top, the window is moved back by the
                // shortfall so its bottom stays fixed; otherwise the anchor shifts instead. With a
                // 100 pixel minimum, a 110 pixel popup dragged 20 down from the top gives 90,
                // which becomes 100 with loc.y moved by 10 rather than 20.
                int heightDiff = minDim.height - dim.height;
                int widthDiff = minDim.width - dim.width;

                if (heightDiff > 0) {
                    dim.height = minDim.height;

                    if (this.atTop) {
                        loc.y -= heightDiff;
                    } else {
                        this.anchorY += heightDiff;
                    }
                }

                if (widthDiff > 0) {
                    dim.width = minDim.width;

                    if (this.atLeft) {
                        loc.x -= widthDiff;
                    } else {
                        this.anchorX += widthDiff;
                    }
                }

                // setBounds applies position and size in one step, then validate lays out the
                // contents again.
                window.setBounds(loc.x, loc.y, dim.width, dim.height);
                window.validate();
            } else {
                // Right and bottom drags change only the size; the window's location is left
                // alone.
                Window window = SwingUtilities.windowForComponent(popup);
                Dimension dim = popup.getSize();

                if (this.atRight) {
                    dim.width += x;
                }

                if (this.atBottom) {
                    dim.height += y;
                }

                int heightDiff = minDim.height - dim.height;
                int widthDiff = minDim.width - dim.width;

                // When the size is clamped, the shortfall is added to the point that becomes the
                // new anchor, so the anchor sits where the clamped edge actually is rather than at
                // the pointer.
                if (heightDiff > 0) {
                    dim.height = minDim.height;
                    aPoint.y += heightDiff;
                }

                if (widthDiff > 0) {
                    dim.width = minDim.width;
                    aPoint.x += widthDiff;
                }

                window.setSize(dim);
                window.validate();

                this.anchorX = aPoint.x;
                this.anchorY = aPoint.y;
            }
        }

        public void mouseEntered(MouseEvent event) {
        }

        public void mouseExited(MouseEvent event) {
            // The resize cursor is kept while a drag carries the pointer outside the popup.
            if (!dragging) {
                popup.setCursor(defaultCursor);
            }
        }

        public void mouseMoved(MouseEvent event) {
            Cursor cursor = popup.getCursor();
            Cursor newCursor = cursorFor(event.getPoint());

            if (newCursor != cursor) {
                popup.setCursor(newCursor);
            }
        }

        public void mousePressed(MouseEvent event) {
            Point aPoint = event.getPoint();

            // Only a press inside the edge band starts a drag; the flags set here then steer
            // mouseDragged until release.
            if (updateEdges(aPoint)) {
                this.anchorX = aPoint.x;
                this.anchorY = aPoint.y;
                this.dragging = true;
            }
        }

        public void mouseReleased(MouseEvent event) {
            this.dragging = false;
        }

        private Cursor cursorFor(Point point) {
            updateEdges(point);

            Cursor cursor = defaultCursor;

            // For corners, top-right and bottom-left share the SW shape and top-left and
            // bottom-right share the NW shape; a single side gets E for left or right and N for
            // top or bottom.
            if ((atTop && atRight) || ((atBottom && atLeft))) {
                cursor = southWestCursor;
            } else if ((atTop && atLeft) || ((atBottom && atRight))) {
                cursor = northWestCursor;
            } else if ((atLeft) || (atRight)) {
                cursor = eastCursor;
            } else if ((atTop) || (atBottom)) {
                cursor = northCursor;
            }

            return cursor;
        }

        private boolean updateEdges(Point point) {
            Rectangle bounds = popup.getBounds();

            // A point counts as on an edge when it lies within 5 pixels of it, measured against
            // the popup's own bounds. With a width of 200, x = 196 sets atRight and x = 3 sets
            // atLeft.
            atTop = point.y < 5;
            atBottom = ((bounds.height - point.y) < 5);
            atLeft = point.x < 5;
            atRight = ((bounds.width - point.x) < 5);

            return atTop || atBottom || atRight || atLeft;
        }
    }

    private class ButtonActionListener implements ActionListener {
        /**
         * Routes button presses and Esc to onButtonAction, which tells OK from Cancel by the event
         * source.
         */
        public void actionPerformed(ActionEvent e) {
            onButtonAction(e);
        }
    }

    private class MouseClickAdapter extends MouseAdapter {
        public void mouseClicked(MouseEvent event) {
        }
    }
}
