package com.obsator.pivot.olap.gui;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.icons.Icons;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapObject;
import com.obsator.pivot.olap.metadata.OlapSchema;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * This panel is used to display the contents of a specific OLAP schema.
 */
public class OlapSchemaPanel extends JPanel {
   
    /**
     * A reference to the JScrollPane used to contain the tree.
     */
    private JScrollPane scroller;
    
    /**
     * The JTree the panel uses to display the schema.
     */
    private JTree tree;
    
    /**
     * The cell renderer to be used by the panel
     */
    private SchemaCellRenderer cellRenderer;
    
    /**
    * A reference to the OLAP schema being viewed.
    */
    private OlapSchema schema;
    
    /**
     * Constructor.
     */
    public OlapSchemaPanel() {
        this(null);
    }
    
    /**
     * Constructor. Creates a new OLAP schema panel with the specified schema.
     * 
     * @param schema A reference to the OLAP schema to be displayed by the
     *        schema panel.
     */
    public OlapSchemaPanel(OlapSchema schema) {
        EvaluationVersion.startEvaluation();
        // Created before initLayout, which installs it on the tree.
        cellRenderer = new SchemaCellRenderer();
        // The tree must exist before setSchema replaces its model.
        initLayout();
        setSchema(schema);
    }
    
    /**
     * Handles the initialization of the panel's components.
     */
    private void initLayout() {
        setLayout(new BorderLayout());
        
        // An empty placeholder model shows nothing until a schema is set.
        tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(cellRenderer);
        // The root is hidden, so the first row is a top-level node, and root handles give those
        // nodes expand controls.
        tree.setRootVisible(false);
        
        scroller = new JScrollPane(tree);
        
        add(scroller);
    }

    /**
     * Returns a reference to the OLAP schema model used by the panel.
     * 
     * @return A reference to the OLAP schema model used by the panel.
     */
    public OlapSchema getSchema() { return schema; }
    
    /**
     * Returns a reference to the JTree used by the panel.
     * 
     * @return A reference to the JTree currently used by the panel.
     */
    JTree getTree() { return tree; }
    
    /**
     * Loads a new OLAP schema into the panel.
     * 
     * @param schema A reference to the OLAP schema to be loaded into the panel.
     */
    public void setSchema(OlapSchema schema) {
        this.schema = schema;

        TreeModel model = null;
        
        // A null schema gets a new empty model, matching the placeholder from initLayout.
        if (schema == null)
            model = new DefaultTreeModel(new DefaultMutableTreeNode());
        else
            model = new SchemaTreeModel(schema, true);
        
        tree.setModel(model);
        
        // With the root hidden, row 0 is the first top-level node, and expanding it shows its
        // children at once. The guard skips an empty tree.
        if (tree.getRowCount() > 0)
            tree.expandRow(0);
    }
    
    /**
     * A private cell renderer used to customize the display of the tree.
     */
    private static class SchemaCellRenderer extends DefaultTreeCellRenderer {

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // Every node is cast to DefaultMutableTreeNode, so any other node type throws
            // ClassCastException.
            DefaultMutableTreeNode temp = (DefaultMutableTreeNode) value; 
            
            Object userObject = temp.getUserObject(); 

                OlapObject olapObject = null; 
                
                // instanceof is false for a null user object, so such nodes keep the default
                // rendering.
                if(userObject instanceof OlapObject) 
                    olapObject = (OlapObject) userObject; 
             
                if (olapObject != null) { 
                    // The caption replaces the value, so the superclass draws the caption and not
                    // the node's string form.
                    value = olapObject.getCaption(); 
                    Icon ico = null; 

                    if (olapObject instanceof OlapDimension) { 
					    OlapDimension dim = (OlapDimension) olapObject; 

					    // A measure dimension gets the measure icon, not the dimension icon.
					    if (dim.isMeasureDimension()) 
					        ico = Icons.getMeasureIcon(); 
					    else 
					        ico = Icons.getDimensionIcon(); 
                    } 
                    else if (olapObject instanceof OlapMeasure) { 
					    ico = Icons.getMeasureIcon(); 
                    } 
                    else if (olapObject instanceof OlapHierarchy) { 
					    ico = Icons.getHierarchyIcon(); 
                    } 
                    
                    // All three states get the same icon. An OlapObject of none of the listed
                    // kinds sets them to null and shows no icon.
                    setLeafIcon(ico); 
                    setOpenIcon(ico); 
                    setClosedIcon(ico); 
                } 
                 
                return super.getTreeCellRendererComponent(tree, value, selected, expanded, 
                	leaf, row, hasFocus); 
            } 
        } 
}
