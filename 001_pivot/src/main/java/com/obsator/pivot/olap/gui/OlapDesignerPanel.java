package com.obsator.pivot.olap.gui;

import com.obsator.pivot.PivotResourceManager;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDataModel;
import com.obsator.pivot.olap.OlapPivotTable;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.remote.RemoteOlapModel;
import com.obsator.pivot.olap.remote.RemoteOlapPanel;
import com.obsator.pivot.olap.remote.RemoteOlapStyle;
import com.obsator.table.AdvancedJScrollPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A GUI panel that displays an OLAP schema and the pivot tables created
 * from its cubes.
 */
public class OlapDesignerPanel extends JPanel {
   
    /**
     * The data source associated with the panel.
     */
    protected DataSource source;
    
    /**
     * The main sub-component of the panel, and contains the schema and pivot
     * sections of the panel.
     */
    protected JSplitPane mainSplitPane;
    
    /**
     * The tabbed pane that contains the pivot tables that are currently open
     * in the panel.
     */
    protected JTabbedPane pivotsPane;
   
    /**
     * The OLAP schema panel that exists in the panel.
     */
    protected OlapSchemaPanel schemaPanel;
    
    /**
     * The context menu used to access the create pivot option.
     */
    private JPopupMenu contextMenu;
    
    /**
     * The currently selected cube object.
     */
    private OlapCube selectedCube;
    
    /**
     * The currently selected tab.
     */
    private int selectedTab;
    
    /**
     * Constructs a new <code>OlapDesignerPanel</code> with no
     * <code>DataSource</code>.
     */
    public OlapDesignerPanel() {
        this(null);
    }
    
    /**
     * Constructs a new <code>OlapDesignerPanel</code>, using the specified 
     * data source.
     * 
     * @param source A reference to the data source to use.
     */
    public OlapDesignerPanel(DataSource source) { 
        EvaluationVersion.startEvaluation();

        // Components must exist before setDataSource uses schemaPanel. The source field starts
        // null, so a null argument is skipped by the identity check and the schema panel keeps its
        // empty tree.
        initialize();
        setDataSource(source);
    }

    
    /**
     * Create a table for a given cube construction.
     */
    public void createPivot(OlapCube cube) {
        // Each pivot gets its own provider over the shared source. The cube panel, filter panel,
        // data model, DnD support and assistant below all use this same provider.
        final DefaultOlapProvider provider = new DefaultOlapProvider(source, cube);
    	OlapCubePanel cubePanel = new OlapCubePanel(provider);
        JSplitPane cubeFilterSplitPane = new JSplitPane();
        cubeFilterSplitPane.setDividerSize(7);
        cubeFilterSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        // Split panes honour minimum sizes when a divider moves, so this keeps the cube tree at
        // least 200 by 20 pixels.
        cubePanel.setMinimumSize(new java.awt.Dimension(200, 20));

        cubeFilterSplitPane.setOneTouchExpandable(true);
               
        // updateUI reads the title from resources again, so a UI refresh picks up changed strings.
        final JPanel filterPanel = new OlapFilterPanel(provider) {
            public void updateUI() {
                super.updateUI();
                setBorder(new TitledBorder(
                        PivotResourceManager.getString("OLAP_DESIGNER_FILTER_TITLE")));
            }
        };
        
        filterPanel.setBorder(new TitledBorder(
                PivotResourceManager.getString("OLAP_DESIGNER_FILTER_TITLE")));
        
        cubeFilterSplitPane.setLeftComponent(new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
        		filterPanel, cubePanel));
   
	    // The table shows the remote wrapper, and the panel added at the bottom is registered as a
	    // listener on that same wrapper.
	    RemoteOlapModel dataModel = new RemoteOlapModel(new OlapDataModel(provider));            

		OlapPivotTable pivotTable = new OlapPivotTable(dataModel);
		AdvancedJScrollPane spane = new AdvancedJScrollPane(pivotTable);           
	    
	    JPanel pivotPanel = new JPanel(new BorderLayout());
		pivotPanel.add(spane);
		
		final RemoteOlapPanel rop = new RemoteOlapPanel();
	    final RemoteOlapStyle ros = new RemoteOlapStyle(); 
	    pivotTable.getStyleModel().addStyle(ros);
	    dataModel.addRemoteListener(rop);
		pivotPanel.add(rop, BorderLayout.SOUTH);           
		
		cubeFilterSplitPane.setRightComponent(pivotPanel);
		
		// Add drag and drop support to the pivot table
		new HeaderDndSupport(pivotTable.getPivotTableHeader(), provider);
	    
		// Add the assistant to the pivot table
		new OlapAssistant(pivotTable, provider);
		
		// Every call adds a tab, even for a cube that is already open. The tab title is the cube
		// caption.
		pivotsPane.addTab(cube.getCaption(), cubeFilterSplitPane);  
    }
    
    /**
     * Returns a reference to the data source contained by the panel.
     * 
     * @return  A reference to the data source.
     */
    public DataSource getDataSource() {
        return source;
    }
    
    /**
     * Performs initialization.
     */
    protected void initialize() {
        initializeComponents();
        makePanel();
    }
   
    /**
     * Creates all sub-components used by the panel.
     */
    protected void initializeComponents() {
	    
        contextMenu = new JPopupMenu();
        // The text is reloaded in updateUI, as with the titled borders.
        final JMenuItem pivotItem = new JMenuItem(PivotResourceManager.getString("OLAP_DESIGNER_CREATE_PIVOT")) {
            public void updateUI() {
                super.updateUI();
                setText(PivotResourceManager.getString("OLAP_DESIGNER_CREATE_PIVOT"));
            }            
        };

        contextMenu.add(pivotItem);
        
        pivotItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // selectedCube is set just before this menu is shown, when a cube node is
                // right-clicked.
                if (selectedCube != null) {
                    createPivot(selectedCube);
                }                
            }
        });
        
        mainSplitPane = new JSplitPane();
        mainSplitPane.setDividerSize(7);
        mainSplitPane.setOneTouchExpandable(true);
        
        final JPopupMenu removeMenu = new JPopupMenu();
        final JMenuItem removeItem = new JMenuItem(PivotResourceManager.getString("OLAP_DESIGNER_CLOSE_PIVOT")) {
            public void updateUI() {
                super.updateUI();
                setText(PivotResourceManager.getString("OLAP_DESIGNER_CLOSE_PIVOT"));
            }            
        };
        
        removeMenu.add(removeItem);
        removeItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // selectedTab comes from the last right-click on the tab pane, where -1 means no
                // tab was hit. Its initial value is 0.
                if (selectedTab != -1) 
                	pivotsPane.remove(selectedTab);
            
            }
        });  
	    
        pivotsPane = new JTabbedPane();
        pivotsPane.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    Point pt = e.getPoint();
	                // tabForCoordinate returns -1 when the point is off every tab. The result is
	                // stored before the check, so a miss also resets selectedTab.
	                int tabtype = pivotsPane.getUI().tabForCoordinate(pivotsPane, pt.x, pt.y);
	                selectedTab = tabtype;  
                    if (tabtype >= 0)
                        removeMenu.show(pivotsPane, pt.x, pt.y);		           
                }
            }
        });
        
        schemaPanel = new OlapSchemaPanel() {
            public void updateUI() {
                super.updateUI();
                setBorder(new TitledBorder(
                        PivotResourceManager.getString("OLAP_DESIGNER_SCHEMA_TITLE")));
            }
        };
        
        schemaPanel.setBorder(new TitledBorder(
                PivotResourceManager.getString("OLAP_DESIGNER_SCHEMA_TITLE")));
        schemaPanel.setMinimumSize(new java.awt.Dimension(200, 20));
        
        schemaPanel.getTree().addMouseListener(new MouseAdapter() {
            // Selecting on press highlights the row under the pointer before the menu opens on
            // click.
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    JTree tree = schemaPanel.getTree();
                    Point pt = e.getPoint();
                    int row = tree.getRowForLocation(pt.x, pt.y);
                    if (row >= 0) tree.setSelectionInterval(row, row);
                }                
            }
            
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    JTree tree = schemaPanel.getTree();
                    Point pt = e.getPoint();
                    int row = tree.getRowForLocation(pt.x, pt.y);
                    if (row >= 0) {
                        // Selection and lookup are repeated here because mouseClicked fires only
                        // when the press and release happen at the same spot.
                        tree.setSelectionInterval(row, row);
                        
                        TreePath path = tree.getPathForRow(row);
                        // getRowForLocation gave a valid row, so the path is not null. Nodes are
                        // assumed to be DefaultMutableTreeNode.
                        DefaultMutableTreeNode temp = (DefaultMutableTreeNode) path.getLastPathComponent();
                        Object o = temp.getUserObject();
                        // Only cube nodes open the menu. Other rows are selected without one.
                        if (o instanceof OlapCube) {
                            selectedCube = (OlapCube) o;
                            contextMenu.show(tree, pt.x, pt.y);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Constructs the panel by adding components to the panel.
     */
    protected void makePanel() {
        setLayout(new BorderLayout());
        // This runs after initializeComponents, so both sides already exist.
        mainSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        
        mainSplitPane.setLeftComponent(schemaPanel);
        mainSplitPane.setRightComponent(pivotsPane);
        
        add(mainSplitPane);
    }    
    
    /**
     * Sets the data source to be used by the pivot panel.
     * 
     * @param source A reference to the data source to use.
     */
    public void setDataSource(DataSource source) {
        // Identity check. A null source shows an empty schema tree.
        if (this.source != source) {
            this.source = source;
            if (source == null)
                schemaPanel.setSchema(null);
            else
                schemaPanel.setSchema(source.getSchema());
        }
    }    
}
