package com.obsator.pivot.olap.mdx;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.axis.AxisSelection;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.CustomSelection;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.logical.LogicalSelection;
import com.obsator.pivot.olap.member.MemberSelection;
import com.obsator.pivot.olap.metadata.OlapSchema;
import com.obsator.pivot.olap.query.QuerySelection;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.pivot.olap.string.StringSelection;
import com.obsator.pivot.olap.tab.TabularSelection;
import com.obsator.pivot.olap.tuple.TupleSelection;

import java.util.HashSet;
import java.util.Set;

/**
 * A data source implementation that resolves all selections
 * through an MDX resolver. Subclasses of this class supply
 * the resolver and the schema.
 * 
 * 
 */

public abstract class MDXDataSource implements DataSource
{
    /**
     * Holds the connections created by this source and not yet closed. executeSelection rejects
     * any connection outside this set.
     */
    private Set openConnections;
    private boolean logging;
    protected OlapSchema schema;
    protected MDXResolver resolver;


    /**
     * Creates a new data source. The schema is created lazily
     * on first access.
     * 
     */

    public MDXDataSource()
    {
        super();
        EvaluationVersion.startEvaluation();
        this.openConnections = new HashSet();
        // This runs during construction, before subclass field initializers, so a subclass's
        // createResolver must not depend on its own fields.
        this.resolver = createResolver();
    }

    /**
     * Closes the given connection.
     * 
     * 
     * @param connection the connection object
     * 
     * @throws DataSourceException if the connection could not be closed.
     */

    public void closeConnection(Connection connection) throws DataSourceException
    {
        // Removing first makes a repeated close raise an exception instead of passing silently.
        // Only createConnection adds to this set, so every entry is an MDXConnection. After this,
        // the detached connection rejects execute and getSchema.
        if (!openConnections.remove(connection))
            throw new DataSourceException("connection already closed");
        ((MDXConnection) connection).setDataSource(null);
    }

    public Connection createConnection()
    {
        Connection connection = new MDXConnection(this);
        // Registration lets executeSelection confirm that a connection came from this source and
        // is still open.
        openConnections.add(connection);
        return connection;
    }

    /**
     * Creates the resolver for the data source.
     * 
     * 
     * @return a resolver.
     */
    
    protected abstract MDXResolver createResolver();
    
    /**
     * Creates the schema for the data source.
     * 
     * 
     * @return a schema, not null.
     */

    protected abstract OlapSchema createSchema();

    /**
     * Executes the given selection by passing it to the resolver
     * method that matches its type.
     * 
     * 
     * @param selection the selection to execute.
     * @param connection the current connection.
     * @return the result of the resolver.
     * 
     * @throws DataSourceException on error.
     */

    public Object executeSelection(OlapSelection selection,
                                   Connection connection)
        throws DataSourceException
    {
        // The check runs before dispatch, so a closed or foreign connection never reaches the
        // resolver.
        if (!openConnections.contains(connection))
            throw new DataSourceException(
                "not a valid connection or connection closed.");
        
        Object result;
        // The first matching branch wins. A selection implementing several of these interfaces
        // goes to the earliest one, so CustomSelection takes precedence. A null selection matches
        // no branch and ends in the DataSourceException below.
        if (selection instanceof CustomSelection)
            result = resolver.executeCustom((CustomSelection)selection, connection, this);
        else if (selection instanceof SetSelection)
            result = resolver.executeSet((SetSelection)selection, connection, this);
        else if (selection instanceof AxisSelection)
            result = resolver.executeAxis((AxisSelection)selection, connection, this);
        else if (selection instanceof LogicalSelection)
            result = resolver.executeLogical((LogicalSelection)selection, connection, this);
        else if (selection instanceof MemberSelection)
            result = resolver.executeMember((MemberSelection)selection, connection, this);
        else if (selection instanceof QuerySelection)
            result = resolver.executeQuery((QuerySelection)selection, connection, this);
        else if (selection instanceof StringSelection)
            result = resolver.executeString((StringSelection)selection, connection, this);
        else if (selection instanceof TabularSelection)
            result = resolver.executeTabular((TabularSelection)selection, connection, this);
        else if (selection instanceof TupleSelection)
            result = resolver.executeTuple((TupleSelection)selection, connection, this);
        else
            throw new DataSourceException(
                "cannot execute selection:" + selection);
        return result;
    }

    public boolean getLogging()
    {
        return logging;
    }

    public MDXResolver getResolver()
    {
        return resolver;
    }

    /**
     * Gets the schema for the data source.
     * 
     * 
     * @return the schema.
     */
    
    public OlapSchema getSchema()
    {
        //If null, create a new schema
        if (schema == null)
            schema = createSchema();
        // The schema is cached after the first non-null result. If createSchema returns null, it
        // is called again on the next access.
        return schema;
    }

    /**
     * Sets whether this MDXDataSource will log messages.
     * 
     * 
     * @param logging true if logging or false otherwise.
     */

    public void setLogging(boolean logging)
    {
        this.logging = logging;
    }

    /**
     * The new resolver is used by all later executeSelection calls, including those on connections
     * that are already open.
     */
    public void setResolver(MDXResolver resolver)
    {
        this.resolver = resolver;
    }
}
