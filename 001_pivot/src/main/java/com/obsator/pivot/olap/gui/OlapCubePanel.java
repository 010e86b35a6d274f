package com.obsator.pivot.olap.gui;

import com.obsator.pivot.icons.Icons;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapObject;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * A panel for the display of cube objects.
 */
public class OlapCubePanel extends JPanel {

    /**
     * The OLAP data provider in use by the panel.
     */
    protected DefaultOlapProvider provider;

    /**
     * The JTree used to display the cube tree model.
     */
    protected JTree tree;

    /**
     * The JScrollPane used to host the tree.
     */
    protected JScrollPane scroller;

    /**
     * A reference to the cube tree model in use by the panel.
     */
    private CubeTreeModel cubeTreeModel;

    /**
     * A reference to the tree cell renderer used for the cube tree.
     */
    private CubeCellRenderer cellRenderer = new CubeCellRenderer();

    /**
     * The object used to support DnD for the cube tree.
     */
    private ProviderBinder providerBinder;    

    /**
     * A flag controlling the auto-expansion of nodes of the cube tree.
     */
    private boolean expandOnLoad;

    /**
     * Creates a new cube panel, with the provider field set to null.
     * 
     */
    public OlapCubePanel() {
        this(null);
    }

    /**
     * Creates a new <code>OlapCubePanel</code>.
     * 
     * @param provider A reference to the OLAP data provider to use.
     */
    public OlapCubePanel(DefaultOlapProvider provider) {
        this(provider, false);
    }

    /**
     * Creates a new <code>OlapCubePanel</code>
     * 
     * @param provider  A reference to the OLAP data provider to use.
     * @param expandOnLoad  A flag controlling the auto-expansion of certain nodes
     *          of the cube.
     */
    OlapCubePanel(DefaultOlapProvider provider, boolean expandOnLoad) {
        // Set before initLayout and setOlapProvider, because setOlapProvider loads the cube and
        // loadCube reads this flag.
        this.expandOnLoad = expandOnLoad;
        // The tree must exist before setOlapProvider, which binds the DnD handler to it and
        // replaces its model.
        initLayout();
        setOlapProvider(provider);
    }

    /**
     * Creates a new <code>OlapCubePanel</code>, with the provider field set to null.
     * 
     * @param expandOnLoad A flag controlling the auto-expansion of certain nodes
     *          of the cube.
     */
    OlapCubePanel(boolean expandOnLoad) {
        this(null, expandOnLoad);
    }

    /**
     * Performs the initialization of the sub components of the panel.
     */
    private void initLayout() {
        setLayout(new BorderLayout());

        // An empty placeholder model shows nothing until a cube is loaded.
        tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
        // The root is hidden, so root handles are needed to give top-level nodes expand controls.
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(cellRenderer);
        tree.setRootVisible(false);

        scroller = new JScrollPane(tree);

        add(scroller);
    }

    /**
     * Returns a reference to the OLAP data provider in use by the cube panel.
     * 
     * @return  A reference to the OLAP data provider in use by the cube panel.
     */
    public DefaultOlapProvider getOlapProvider() {
        return provider;
    }

    /**
     * Returns a reference to the JScrollPane that hosts the cube tree display.
     * 
     * @return  A reference to the JScrollPane that hosts the cube tree display.
     */
    public JScrollPane getScrollPane() {
        return scroller;
    }

    /**
     * Returns a reference to the JTree used by the cube panel.
     * 
     * @return  A reference to the JTree used by the cube panel.
     */
    public JTree getTree() {
        return tree;
    }

    /**
     * Loads the specified cube into the display.
     */
    private void loadCube(OlapCube cube) {
        // A new model is built on every load, and the flag is passed to the model as well as used
        // below.
        cubeTreeModel = new CubeTreeModel(cube, expandOnLoad);
        tree.setModel(cubeTreeModel);
        if (expandOnLoad) {
                // With the root hidden, row 0 is the first top-level node. The guard skips an
                // empty tree.
                if (tree.getRowCount() > 0)
                        tree.expandRow(0);
        }
    }    

    /**
     * Sets the OLAP data provider in use by the cube panel.
     * 
     * @param provider The OLAP data provider to be used by the cube panel.
     */
    public void setOlapProvider(DefaultOlapProvider provider) {
        // Identity check only. When the panel is built with a null provider this returns at once,
        // so no DnD handler is made and the placeholder model stays until a non-null provider is
        // set.
        if (provider == this.provider)
            return;

        this.provider = provider;
        // The handler is created once for the tree. Later calls only rebind it to the new
        // provider.
        if (providerBinder == null)
            providerBinder = new ProviderBinder(tree, provider);
        else
            providerBinder.setProvider(provider);

        // A null provider passes a null cube to loadCube.
        OlapCube cube = null;
        if (provider != null)
            cube = provider.getCube();
        loadCube(cube);
    }

    /**
     * A class used for the cube panel cell renderer. Customizes the icons
     * displayed by the renderer based on the cube object node type.
     */
    private static class CubeCellRenderer extends DefaultTreeCellRenderer {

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

                    // A measure dimension gets the measure icon, not the dimension icon.
                    if (olapObject instanceof OlapDimension) { 
					    OlapDimension dim = (OlapDimension) olapObject; 
					 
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
