/*
 * Builds a one-column tree model of an OLAP schema: root, then an optional schema node, then one
 * node per cube. Under each cube comes first its measure dimension with the measures, then its
 * dimensions sorted by caption, each holding its hierarchies. The whole tree is built in the
 * constructor. getObjectAt shows each node's caption.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.pivot.olap.metadata.DimensionList;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapObject;
import com.obsator.pivot.olap.metadata.OlapSchema;
import com.obsator.treetable.ObjectTreeTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import com.obsator.pivot.bootstrap.EvaluationVersion;

class SchemaTreeModel extends ObjectTreeTableModel {
    /**
     * Read only while the constructor builds the tree.
     */
    OlapSchema schema;

    public SchemaTreeModel(OlapSchema sch) {
        this(sch, false);
    }

    /**
     * Passing true for includeSchema inserts a node for the schema itself between the root and the
     * cubes.
     */
    public SchemaTreeModel(OlapSchema sch, boolean includeSchema) {
		EvaluationVersion.startEvaluation();
        schema = sch;
        buildTree(includeSchema);
    }

    private void buildTree(boolean includeSchema) {
        // The only column; getObjectAt ignores the column index and always returns the caption.
        addColumn("Dimensions");

        // The root node comes from the superclass; cubes attach to it, or to the schema node when
        // that was requested.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)root;

        // Add the schema at the root level only if requested
        if (includeSchema) {
            DefaultMutableTreeNode schemaNode = new DefaultMutableTreeNode(schema);
            node.add(schemaNode);

            // Change the root node to be the schema node making all the
            // cubes/members fall under the schema
            node = schemaNode;
        }

        // Add all the cubes from the schema
        List cubes = schema.getCubes();

        // Cubes are added in the order the schema returns them.
        for (int i = 0, n = cubes.size(); i < n; i++) {
            addCubeNode((OlapCube)cubes.get(i), node);
        }
    }

    private void addCubeNode(OlapCube cube, DefaultMutableTreeNode parentNode) {
        DefaultMutableTreeNode cubeNode = new DefaultMutableTreeNode(cube);
        parentNode.add(cubeNode);

        List measures = cube.getMeasures();
        // The measure dimension node is added first under each cube, ahead of the sorted
        // dimensions, and holds the cube's measures in their given order.
        OlapDimension measureDim = cube.getMeasureDimension();
        DefaultMutableTreeNode measDimNode = new DefaultMutableTreeNode(measureDim);
        DefaultMutableTreeNode measureNode;
        OlapMeasure measure;

        cubeNode.add(measDimNode);

        for (int i = 0, n = measures.size(); i < n; i++) {
            measure = (OlapMeasure)measures.get(i);
            measureNode = new DefaultMutableTreeNode(measure);
            measDimNode.add(measureNode);
        }

        // Sort the dimensions before showing them in the schema tree.
        DimensionList dims = cube.getDimensions();
        // The comparison is case-insensitive and needs a caption on every dimension; a null
        // caption throws NullPointerException during the sort.
        Comparator comp = new Comparator() {
                public int compare(Object object1, Object object2) {
                    OlapDimension dim1 = (OlapDimension)object1;
                    OlapDimension dim2 = (OlapDimension)object2;

                    return dim1.getCaption().compareToIgnoreCase(dim2.getCaption());
                }
            };

        // Add all dimension nodes
        DefaultMutableTreeNode dimNode;
        // Sorting a copy leaves the cube's own dimension list in its order; captions "sales",
        // "Region" and "Account" come out as Account, Region, sales.
        List list = new ArrayList(dims);
        Collections.sort(list, comp);

        for (int i = 0; i < list.size(); i++) {
            OlapDimension dimension = (OlapDimension)list.get(i);
            dimNode = new DefaultMutableTreeNode(dimension);
            cubeNode.add(dimNode);

            List hierarchies = dimension.getHierarchies();
            DefaultMutableTreeNode hierarchyNode;
            OlapHierarchy hierarchy;

            // Hierarchies keep their given order and are the deepest level; no levels or members
            // are added beneath them.
            for (int k = 0; k < hierarchies.size(); k++) {
                hierarchy = (OlapHierarchy)hierarchies.get(k);
                hierarchyNode = new DefaultMutableTreeNode(hierarchy);
                dimNode.add(hierarchyNode);
            }
        }
    }

    public Object getObjectAt(Object obj, int index) {
        // Casts the incoming value to OlapObject and returns its caption for every column index.
        OlapObject object = (OlapObject)obj;

        return object.getCaption();
    }
}
