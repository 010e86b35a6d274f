/*
 * Builds a one-column tree table whose nodes wrap OlapEdge objects and load their child members
 * lazily from a Connection. The first time EdgeNode.getChildCount runs, loadChildren resolves the
 * SetSelection from createSetSelection and adds one node per returned member. Entries added
 * through insertEntry are marked loaded and never query the connection. The hierarchy must be set
 * before any lazy load, because createSetSelection compares members with the hierarchy's root
 * member and reads its levels.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.set.AbstractSetSelection;
import com.obsator.pivot.olap.set.AllMembersSetSelection;
import com.obsator.pivot.olap.set.EmptySetSelection;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.pivot.olap.set.SingleSetSelection;
import com.obsator.treetable.DataRow;
import com.obsator.treetable.ObjectTreeTableModel;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class DefaultOlapTableModel extends ObjectTreeTableModel implements OlapTableModel
{
    protected OlapHierarchy hierarchy;
    /**
     * Source used by loadChildren; when it is null, lazy loads produce no children.
     */
    Connection connection;
    /**
     * When true, loadChildren recurses into each new child and loads the whole subtree at once
     * instead of one level at a time.
     */
    private boolean autoExpand = false;


    public DefaultOlapTableModel(String caption)
    {
        EvaluationVersion.startEvaluation();

        if (caption == null)
            throw new NullPointerException("name cannot be null.");

        // This root has no edge and is marked loaded, so isLeaf and getChildCount report its real
        // children without reading the null edge.
        EdgeNode root = new EdgeNode();
        root.childrenLoaded = true;

        setRoot(root);
        setColumnName(caption);
    }

    public DefaultOlapTableModel(OlapHierarchy hier)
    {
        this(getHierarchyCaption(hier));

        // Replaces the empty root made by the caption constructor with one for the hierarchy's
        // root member. That root is then marked loaded, since no connection exists to fetch its
        // children.
        setRootMember(new DefaultOlapEdge(OlapRootMember.getRootMember(hier)));

        ((EdgeNode) getRoot()).childrenLoaded = true;

        setOlapHierarchy(hier);
    }

    public DefaultOlapTableModel(OlapHierarchy hier, Connection connection)
    {
        this(hier, connection, getHierarchyCaption(hier));
    }

    public DefaultOlapTableModel(OlapHierarchy hier, Connection connection, String caption)
    {
        EvaluationVersion.startEvaluation();

        if (connection == null)
            throw new NullPointerException("connection cannot be null!");

        if (hier == null)
            throw new NullPointerException("hierarchy cannot be null!");

        if (caption == null)
            caption = getHierarchyCaption(hier);

        setColumnName(caption);
        setOlapHierarchy(hier);
        setConnection(connection);
        // The root stays unloaded, so its first child-count query fetches every member of the
        // hierarchy's first level.
        setRootMember(new DefaultOlapEdge(OlapRootMember.getRootMember(hier)));
    }

    public DefaultOlapTableModel(OlapMember rootMember, Connection connection)
    {
        this(rootMember, connection, getMemberHierarchyCaption(rootMember));
    }

    public DefaultOlapTableModel(OlapMember rootMember, Connection connection, String caption)
    {
        EvaluationVersion.startEvaluation();

        if (connection == null)
            throw new NullPointerException("connection cannot be null!");

        if (rootMember == null)
            throw new NullPointerException("rootMember cannot be null!");

        setConnection(connection);
        setRootMember(new DefaultOlapEdge(rootMember));

        if (caption == null)
            caption = getMemberHierarchyCaption(rootMember);

        setColumnName(caption);
        // The hierarchy comes from the root member's level. Because this root is not the hierarchy
        // root, the first load resolves a selection for that member rather than the whole first
        // level.
        setOlapHierarchy(rootMember.getLevel().getHierarchy());
    }

    public MutableTreeNode addEntry(OlapMember m)
    {
        return insertEntry(m, (MutableTreeNode) root);
    }

    public MutableTreeNode addEntry(OlapEdge edge)
    {
        return insertEntry(edge, (MutableTreeNode) root);
    }

    /**
     * A non-null dimension caption wins. Otherwise the hierarchy caption is used, falling back to
     * the hierarchy name. Example: hierarchy caption "Calendar" with dimension caption "Time"
     * gives "Time"; with no dimension caption it gives "Calendar".
     */
    private static String getHierarchyCaption(OlapHierarchy hier)
    {
        String s = hier.getCaption();

        if (s == null)
            s = hier.getName();

        String caption = hier.getDimension().getCaption();

        if (caption != null)
            s = caption;

        return s;
    }

    private static String getMemberHierarchyCaption(OlapMember m)
    {
        return getHierarchyCaption(m.getLevel().getHierarchy());
    }

    private Connection getConnection()
    {
        return connection;
    }

    /**
     * On the first call, builds the label from the member caption plus the measure caption in
     * parentheses, e.g. "East (Sales)". It stores the label in the edge, so later calls and
     * toString reuse it. A name set through setName skips this step. The node must hold a
     * DefaultOlapEdge.
     */
    public String getName(Object node)
    {
        DefaultMutableTreeNode dataNode = (DefaultMutableTreeNode) node;

        DefaultOlapEdge edge = (DefaultOlapEdge) dataNode.getUserObject();

        String name = edge.getName();

        if (name == null)
        {
            name = edge.getMember().getCaption();

            OlapMeasure measure = edge.getMeasure();

            if (measure != null)
                name += " (" + measure.getCaption() + ")";

            edge.setName(name);
        }

        return name;
    }

    public Object getObjectAt(Object node, int column)
    {
        return getName(node);
    }

    public OlapHierarchy getOlapHierarchy()
    {
        return hierarchy;
    }

    /**
     * Returns null when the node has no edge, such as the root made by the caption-only
     * constructor; getOlapMember and getOlapType (-1) follow the same rule.
     */
    public OlapMeasure getOlapMeasure(Object node)
    {
        DefaultMutableTreeNode dataNode = (DefaultMutableTreeNode) node;

        Object userObject = dataNode.getUserObject();

        OlapEdge edge = (userObject == null) ? null : (OlapEdge) userObject;

        return (edge == null) ? null : edge.getMeasure();
    }

    public OlapMember getOlapMember(Object node)
    {
        DefaultMutableTreeNode dataNode = (DefaultMutableTreeNode) node;

        Object userObject = dataNode.getUserObject();

        OlapEdge edge = (userObject == null) ? null : (OlapEdge) userObject;

        return (edge == null) ? null : edge.getMember();
    }

    /**
     * Chooses what loadChildren fetches. The root member, matched by ID against the hierarchy's
     * root, expands to every member of the first level. Measures and last-level members get an
     * empty selection, so they load no children. Any other member gets a SingleSetSelection.
     */
    SetSelection createSetSelection(Object node)
    {
        OlapMember m = getOlapMember(node);

        AbstractSetSelection selection = null;

        if (m.getID().equals(OlapRootMember.getRootMember(hierarchy).getID()))
            selection = new AllMembersSetSelection((OlapLevel) hierarchy.getLevels().get(0));
        else
        {
            if (m instanceof OlapMeasure)
                selection = EmptySetSelection.instance();
            else
                if (isLastLevel(m))
                    selection = EmptySetSelection.instance();
                else
                    selection = new SingleSetSelection(m, 2);
        }

        return selection;
    }

    /**
     * Example: with levels [Year, Quarter, Month], a Month member's level has index 2, which
     * equals 3 - 1, so it is last. A level missing from the list gives -1 and is never last.
     */
    private boolean isLastLevel(OlapMember mem) {
        OlapLevel lvl = mem.getLevel();

        List lvls = lvl.getHierarchy().getLevels();

        return lvls.indexOf(lvl) == (lvls.size() - 1);
    }

    public int getOlapType(Object node)
    {
        DefaultMutableTreeNode dataNode = (DefaultMutableTreeNode) node;

        Object userObject = dataNode.getUserObject();

        OlapEdge edge = (userObject == null) ? null : (OlapEdge) userObject;

        return (edge == null) ? -1 : edge.getType();

    }

    SetSelection resolveSetSelection(Object node)
    {
        return null;
    }

    public Object getValueAt(Object node, int column)
    {
        return getName(node);
    }

    public MutableTreeNode insertEntry(OlapMember m, MutableTreeNode parent)
    {
        return insertEntry(m, parent, getChildCount(parent));
    }

    public MutableTreeNode insertEntry(OlapMember m, MutableTreeNode parent, int index)
    {
        return insertEntry(new DefaultOlapEdge(m), parent, index);
    }

    public MutableTreeNode insertEntry(OlapEdge edge, MutableTreeNode parent)
    {
        return insertEntry(edge, parent, getChildCount(parent));
    }

    /**
     * The new node is marked loaded, so it never queries the connection, and insertNodeInto
     * notifies listeners of the insertion. Overloads without an index append after the existing
     * children.
     */
    public MutableTreeNode insertEntry(OlapEdge edge, MutableTreeNode parent, int index)
    {
        EdgeNode child = new EdgeNode(edge);

        child.childrenLoaded = true;

        insertNodeInto(child, parent, index);

        return child;
    }

    /**
     * Marks the node loaded on every exit, including a DataSourceException, so a failed or empty
     * fetch is not retried on each child-count query. Children are inserted straight into the node
     * without insertion events; with autoExpand, each child is loaded in turn.
     */
    private void loadChildren(OlapEdge edge, EdgeNode node) throws DataSourceException
    {
        SetSelection selection = createSetSelection(node);

        if (selection == null)
        {
            node.childrenLoaded = true;

            return;
        }

        List members = null;

        if (connection != null)
        {
            try
            {
                members = OlapUtils.extractMembers(selection.resolveSet(connection));
            }
            catch (DataSourceException e)
            {
                node.childrenLoaded = true;

                throw e;
            }
        }

        if (members == null)
        {
            node.childrenLoaded = true;

            return;
        }

        int count = members.size();

        for (int i = 0; i < count; i++)
        {
            OlapMember m = (OlapMember) members.get(i);

            DefaultOlapEdge newEdge = new DefaultOlapEdge(m);
            EdgeNode child = new EdgeNode(newEdge);
            node.insert(child, i);

            if (autoExpand)
            {
                loadChildren(newEdge, child);
            }
        }

        node.childrenLoaded = true;
    }

    /**
     * Clears the node and marks it unloaded, so the next child-count query fetches its children
     * again. The structure-changed event makes views rebuild below that path.
     */
    private void resetChildren(Object node)
    {
        EdgeNode rootNode = (EdgeNode) node;

        rootNode.removeAllChildren();

        rootNode.childrenLoaded = false;

        this.fireTreeStructureChanged(this, this.getPathToRoot(rootNode), null, null);
    }

    private void setConnection(Connection connection)
    {
        this.connection = connection;
    }

    public void setMember(OlapEdge edge, Object node)
    {
        DefaultMutableTreeNode dataNode = (DefaultMutableTreeNode) node;

        dataNode.setUserObject(edge);
    }

    private void setColumnName(String s)
    {
        if (columns.length == 0)
            addColumn(s);
        else
            columns[0] = s;
    }

    /**
     * Replaces the built label and fires nodeChanged so views repaint the row.
     */
    public void setName(String s, Object node)
    {
        DefaultMutableTreeNode dataNode = (DefaultMutableTreeNode) node;

        DefaultOlapEdge edge = (DefaultOlapEdge) dataNode.getUserObject();

        edge.setName(s);

        nodeChanged(dataNode);
    }

    public void setOlapHierarchy(OlapHierarchy hier)
    {
        this.hierarchy = hier;
    }

    public void setRootMember(OlapMember m)
    {
        setRootMember(new DefaultOlapEdge(m));
    }

    public void setRootMember(OlapEdge edge)
    {
        setRoot(new EdgeNode(edge));
    }

    static boolean isLastLevelMember(DefaultOlapTableModel model, OlapMember member)
    {
        return model.isLastLevel(member);
    }

    static void loadChildren(DefaultOlapTableModel model, OlapEdge parent, EdgeNode node) throws DataSourceException
    {
        model.loadChildren(parent, node);
    }

    /**
     * Tree row whose childrenLoaded flag drives lazy loading. owner is the model that created it,
     * used for the static bridge calls and change events.
     */
    class EdgeNode extends DataRow
    {
        boolean childrenLoaded;
        boolean expanded;
        private final DefaultOlapTableModel owner;

        EdgeNode()
        {
            super(null, -1);

            this.owner = DefaultOlapTableModel.this;
        }

        EdgeNode(OlapEdge edge)
        {
            super(edge, -1);

            this.owner = DefaultOlapTableModel.this;
        }

        /**
         * Before loading, predicts leaf status without a query: last-level members and members
         * reporting zero child members are leaves. The root member instead forces the load and
         * answers from its real children.
         */
        public boolean isLeaf()
        {
            if (childrenLoaded)
                return super.isLeaf();

            OlapMember m = ((OlapEdge) userObject).getMember();

            if (m == null)
                return super.isLeaf();

            if (m instanceof OlapRootMember)
            {
                // loads the children of the root member
                getChildCount();

                return super.isLeaf();
            }

            return (isLastLevelMember(owner, m) || (m.getMemberCount() == 0));
        }

        public int getChildCount()
        {
            if (!childrenLoaded)
            {
                try
                {
                    OlapEdge edge = (OlapEdge) userObject;

                    int memberCount = edge.getMember().getMemberCount();

                    loadChildren(owner, edge, this);

                    int loadCount = super.getChildCount();

                    // If the load brought no children although the member reported some, e.g.
                    // memberCount 5 but loadCount 0, a nodes-changed event lets views drop the
                    // expand handle that isLeaf predicted. With memberCount 0, no event fires.
                    if ((loadCount != memberCount) && (loadCount == 0))
                        owner.fireTreeNodesChanged(owner, owner.getPathToRoot(this), null, null);
                }
                catch (Exception e)
                {
                    // Failures are printed and signalled as a node change. A DataSourceException
                    // leaves the node marked loaded. An error raised before loadChildren marks the
                    // node leaves it unloaded, so the next call retries.
                    e.printStackTrace();

                    owner.fireTreeNodesChanged(owner, owner.getPathToRoot(this), null, null);
                }
            }

            return super.getChildCount();
        }

        /**
         * Nodes are equal when their members are equal and they hold the same measure instance. If
         * this node has no edge, or either member is null, DataRow's equality decides.
         */
        public boolean equals(Object o)
        {
            OlapEdge thisEdge = (OlapEdge) this.userObject;

            if (thisEdge == null)
                return super.equals(o);

            OlapMember m1 = thisEdge.getMember();

            if (m1 == null)
                return super.equals(o);

            OlapEdge thisOther = (OlapEdge) ((EdgeNode) o).userObject;

            OlapMember m2 = thisOther.getMember();

            if (m2 == null)
                return super.equals(o);

            return (m1.equals(m2)) ? (thisEdge.getMeasure() == thisOther.getMeasure()) : false;
        }
    }
}
