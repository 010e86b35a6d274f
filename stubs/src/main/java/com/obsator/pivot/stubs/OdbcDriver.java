// Stands in for the Windows ODBC data source MondrianFoodMart that MondrianDemo(false) names
// (jdbc:odbc:MondrianFoodMart): a JDBC driver for jdbc:odbc: URLs that hands the DSN on to the local
// FoodMart database of SampleData. Registered through META-INF/services/java.sql.Driver.
package com.obsator.pivot.stubs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OdbcDriver implements Driver {
    private static final String PREFIX = "jdbc:odbc:";

    static {
        try {
            DriverManager.registerDriver(new OdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String dsn = url.substring(PREFIX.length()).split(";")[0];
        if (!dsn.equalsIgnoreCase("MondrianFoodMart"))
            throw new SQLException("[ODBC Driver Manager] Data source name not found: " + dsn, "IM002");
        return SampleData.open(SampleData.FOODMART);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
