/*
 * Builds a one-column tree of a cube's structure for a tree table, once, in the constructor. Under
 * an optional cube node come the measure dimension with its measures, then the cube's dimensions
 * sorted by caption, each with its hierarchies as children. Each cell shows the caption of its
 * node's object.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.DimensionList;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapObject;
import com.obsator.treetable.ObjectTreeTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

class CubeTreeModel extends ObjectTreeTableModel {

    OlapCube cube;

    public CubeTreeModel(OlapCube cube) {
        // The cube node is left out by default, so the measure dimension and the dimensions hang
        // directly under the root.
        this(cube, false);
    }

    public CubeTreeModel(OlapCube cube, boolean showCube) {
        EvaluationVersion.startEvaluation();

        this.cube = cube;
        buildTree(showCube);
    }

    private void buildTree(boolean showCube) {
        addColumn("Dimensions");

        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) root;

        if (showCube == true) {
            DefaultMutableTreeNode cubeNode = new DefaultMutableTreeNode(this.cube);
            rootNode.add(cubeNode);
            // With showCube set, every later node is attached under the cube node instead of the
            // root.
            rootNode = cubeNode;
        }

        List measures = cube.getMeasures();
        OlapDimension dim = cube.getMeasureDimension();
        DefaultMutableTreeNode dimNode1 = new DefaultMutableTreeNode(dim);
        rootNode.add(dimNode1);

        for (int i = 0; i < measures.size(); i++) {
            OlapMeasure measure = (OlapMeasure) measures.get(i);
            dimNode1.add(new DefaultMutableTreeNode(measure));
        }

        DimensionList dims = cube.getDimensions();

        // Orders by caption ignoring case: for example 'customer', 'Product' and 'time' sort in
        // that order, whereas a case-sensitive compare would put 'Product' first.
        Comparator comparator = new Comparator() {

            public int compare(Object obj1, Object obj2) {
                OlapDimension dimension1 = (OlapDimension) obj1;
                OlapDimension dimension2 = (OlapDimension) obj2;

                return dimension1.getCaption().compareToIgnoreCase(dimension2.getCaption());
            }
        };

        // Sorting a copy leaves the cube's DimensionList in its own order.
        List dimList = new ArrayList(dims);

        Collections.sort(dimList, comparator);

        for (int i = 0; i < dimList.size(); i++) {
            dim = (OlapDimension) dimList.get(i);

            DefaultMutableTreeNode dimNode = new DefaultMutableTreeNode(dim);
            rootNode.add(dimNode);

            List hierarchies = dim.getHierarchies();

            for (int j = 0; j < hierarchies.size(); j++) {
                OlapHierarchy hierarchy = (OlapHierarchy) hierarchies.get(j);
                dimNode.add(new DefaultMutableTreeNode(hierarchy));
            }
        }
    }

    public Object getChild(Object obj, int i) {
        return super.getChild(obj, i);
    }

    /**
     * Every column shows the caption. The object is cast to OlapObject, so every node object
     * placed by buildTree must be one.
     */
    public Object getObjectAt(Object obj, int col) {
        return ((OlapObject) obj).getCaption();
    }
}
