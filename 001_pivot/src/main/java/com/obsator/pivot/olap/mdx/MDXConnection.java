/*
 * Per-client handle onto an MDX data source. execute and getSchema forward to the owning source,
 * while the locale and an optional cube are kept per connection. Closing asks the source to drop
 * this connection, and the source then clears its reference here. After that, execute and
 * getSchema throw IllegalStateException.
 */
package com.obsator.pivot.olap.mdx;

import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapSchema;

import java.util.Locale;

/**
 * A connection object for MDXDataSource.
 * 
 */

class MDXConnection implements Connection
{
    private MDXDataSource dataSource;
    private Locale locale;
    private OlapCube cube;

    MDXConnection(MDXDataSource dataSource)
    {
        setDataSource(dataSource);
    }

    public void close() throws DataSourceException
    {
        dataSource.closeConnection(this);
    }

    public Object execute(OlapSelection selection) throws DataSourceException
    {
        // A null data source means close has already detached this connection. The source
        // separately rejects connections that it no longer tracks.
        if (dataSource == null)
            throw new IllegalStateException("connection has been closed.");
        return dataSource.executeSelection(selection, this);
    }

    public OlapCube getCube()
    {
        return cube;
    }

    public MDXDataSource getDataSource()
    {
        return dataSource;
    }

    public Locale getLocale()
    {
        return locale;
    }
    
    // Falls back to the first cube of the schema when no cube is set
    OlapCube resolveCube()
    {
        OlapCube cube = this.cube;
        // The fallback is not stored, so a later setCube still takes effect. For example, with no
        // cube set and the cubes [Sales, Budget], Sales is used. An empty cube list fails on
        // get(0).
        if (cube == null)
            cube = (OlapCube)this.getSchema().getCubes().get(0);
        return cube;
    }

    public OlapSchema getSchema()
    {
        if (dataSource == null)
            throw new IllegalStateException("connection has been closed.");
        return dataSource.getSchema();
    }

    public void setCube(OlapCube cube)
    {
        this.cube = cube;
    }

    /**
     * Package-private, so only the data source attaches this connection, or detaches it by passing
     * null on close.
     */
    void setDataSource(MDXDataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }
}
