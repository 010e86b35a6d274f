package com.obsator.pivot.olap.gui;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.DefaultOlapProvider;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This panel is used to display user created filters.
 */
public class OlapFilterPanel extends JPanel {

    /** The filter JList that contained by this panel. */
    private JList list;
    
    /** The DnD model that is to be used by the panel. */
    @SuppressWarnings("unused")
	private FilterListController filterModel;
    
    /** A reference to the scroll pane hosting a reference to the list. */
    private JScrollPane scroller;

    /** A reference to the OLAP provider associated with the filter panel. */
    protected DefaultOlapProvider provider;
    
    /**
     * Private Constructor.
     */
    @SuppressWarnings("unused")
	private OlapFilterPanel() {
        // initLayout is not called here, so the list, scroller and DnD layer stay unbuilt.
        EvaluationVersion.startEvaluation();
    }
    
    /**
     * Constructor.
     */
    public OlapFilterPanel(DefaultOlapProvider provider) {
        EvaluationVersion.startEvaluation();
        // This must run before initLayout, which passes this provider to the DnD layer it creates.
        setOlapProvider(provider);
        initLayout();
    }
    
    /**
     * Initializes the panels layout.
     */
    private void initLayout() {
        setLayout(new BorderLayout());
        
        list = new JList();
                
        scroller = new JScrollPane(list);
        
        add(scroller);
        
        // Create the DnD layer;
        filterModel = new FilterListController(list, provider);
    }
    
    /**
     * Returns the OLAP provider associated with this filter panel.
     * 
     * @return  The OLAP provider associated with this filter panel.
     */
    public DefaultOlapProvider getOlapProvider() { return provider; }
    
    /**
     * Sets the OLAP provider to be used by the filter panel.
     * 
     * @param provider  A reference to the OLAP provider to be used by the
     *        filter panel.
     */
    public void setOlapProvider(DefaultOlapProvider provider) {
        // Identity check. Once the layout exists, the DnD layer is handed the new provider.
        if (provider == this.provider)
            return;
        
        this.provider = provider;
        
        if (filterModel != null)
            filterModel.setProvider(provider);
    }
}
