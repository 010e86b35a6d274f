/*
 * Runs the pivot demo against SQL Server Analysis Services over the olap4j XMLA driver.
 * getSQLServerConnection loads the driver, connects to a local XMLA endpoint and unwraps the
 * result to an OlapConnection. createDataSource wraps that connection as the demo's data source.
 * customizeTable then puts the Customer Geography hierarchy on rows and measures on columns.
 */
package com.obsator.pivot.demo;

import com.obsator.pivot.PivotTable;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap4j.Olap4jDataSource;

import java.sql.Connection;
import java.sql.DriverManager;

import org.olap4j.OlapConnection;
import org.olap4j.OlapWrapper;

/**
 * Simple demo that connects to Microsoft SQL Server Analysis Services through
 * the olap4j XMLA driver.
 */
public class SSASDemo extends AbstractOlapDemo {

    public SSASDemo() {
        this(true);
    }

    public SSASDemo(boolean startServer) {
        super(startServer);
    }

    /**
     * Any connection failure is printed and null is returned in place of a data source.
     */
    protected DataSource createDataSource() {
        try {
            return new Olap4jDataSource(getConnection());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void customizeTable(PivotTable table,
        DefaultOlapProvider provider) {
        OlapDefinition od = provider.getOlapDefinition();
        // Override customer geography hierarchy
        od.setHierarchy(OlapUtils.findHierarchyByName(od.getCube(),
            "Customer Geography"), OlapDefinition.ROW_TYPE);

        od.setHierarchy(od.getMeasureHierarchy(), OlapDefinition.COLUMN_TYPE);
        try {
            // The edited definition is set back on the provider so the new row and column layout
            // takes effect.
            provider.setOlapDefinition(od);
        } catch (DataSourceException e) {
            e.printStackTrace();
        }
    }

    public OlapConnection getConnection() throws Exception {
        return getSQLServerConnection();
    }

    public static OlapConnection getSQLServerConnection() throws Exception {
        // Loading the driver class lets DriverManager resolve the jdbc:xmla URL.
        Class.forName("org.olap4j.driver.xmla.XmlaOlap4jDriver");
        final StringBuilder buf = new StringBuilder();

        buf.append("jdbc:xmla:Server=")
        .append("http://localhost/olap/msmdpump.dll;");
        Connection connection =
            DriverManager.getConnection(buf.toString());
        OlapWrapper olapWrapper = (OlapWrapper) connection;
        // The OlapConnection class is looked up once, cached in olapConnectionClass and reused on
        // later calls.
        return (OlapConnection) olapWrapper.unwrap(olapConnectionClass == null
            ? (olapConnectionClass =
                classForName("org.olap4j.OlapConnection"))
            : olapConnectionClass);
    }

    static Class olapConnectionClass;

    /**
     * Returns a class with the given name. Converts checked exceptions to
     * unchecked ones.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an unchecked error, so callers need no
            // ClassNotFoundException handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static void main(String[] args) {
        // The no-argument constructor passes true as startServer to the superclass.
        SSASDemo demo = new SSASDemo();
        try {
            demo.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
