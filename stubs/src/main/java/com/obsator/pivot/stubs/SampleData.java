// Stands in for the relational databases behind the demos' OLAP servers: Mondrian's FoodMart sample
// database (ODBC data source MondrianFoodMart) and the Adventure Works DW database behind Analysis
// Services. Each is an in-memory HSQLDB, created and filled with a few dozen rows on first use in a JVM.
package com.obsator.pivot.stubs;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public final class SampleData {
    public static final String FOODMART = "jdbc:hsqldb:mem:foodmart";
    public static final String ADVENTURE_WORKS = "jdbc:hsqldb:mem:adventureworks";
    public static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";

    private static final Set<String> filled = new HashSet<String>();

    private SampleData() {
    }

    /** Opens one of the two databases as user sa, filling it first if this JVM has not yet done so. */
    public static synchronized Connection open(String url) throws SQLException {
        Connection c = DriverManager.getConnection(url, "sa", "");
        if (filled.add(url)) {
            if (url.equals(FOODMART))
                fillFoodMart(c);
            else if (url.equals(ADVENTURE_WORKS))
                fillAdventureWorks(c);
        }
        return c;
    }

    private static void fillFoodMart(Connection c) throws SQLException {
        // FoodMart proper keeps its facts in separate tables per year, sales_fact_1997 and
        // sales_fact_1998, with many more columns; here one SALES_FACT table holds both years.
        run(c, "create table TIME_BY_DAY (TIME_ID int primary key, THE_YEAR int, QUARTER varchar(2), MONTH_OF_YEAR int)",
                "create table PRODUCT (PRODUCT_ID int primary key, PRODUCT_FAMILY varchar(30), PRODUCT_CATEGORY varchar(30))",
                "create table STORE (STORE_ID int primary key, STORE_COUNTRY varchar(30), STORE_CITY varchar(30))",
                "create table SALES_FACT (TIME_ID int, PRODUCT_ID int, STORE_ID int, UNIT_SALES int, STORE_SALES decimal(10,2))");
        for (int m = 0; m < 24; m++)
            insert(c, "insert into TIME_BY_DAY values (?, ?, ?, ?)", m + 1, 1997 + m / 12, "Q" + (m % 12 / 3 + 1), m % 12 + 1);
        String[][] products = { { "Drink", "Beverages" }, { "Drink", "Dairy" }, { "Food", "Baking Goods" },
                { "Food", "Produce" }, { "Non-Consumable", "Household" } };
        for (int p = 0; p < products.length; p++)
            insert(c, "insert into PRODUCT values (?, ?, ?)", p + 1, products[p][0], products[p][1]);
        String[][] stores = { { "USA", "Seattle" }, { "USA", "Portland" }, { "Mexico", "Acapulco" }, { "Canada", "Vancouver" } };
        for (int s = 0; s < stores.length; s++)
            insert(c, "insert into STORE values (?, ?, ?)", s + 1, stores[s][0], stores[s][1]);
        for (int i = 0; i < 60; i++) {
            int units = 1 + i * 7 % 13;
            insert(c, "insert into SALES_FACT values (?, ?, ?, ?, ?)", i * 5 % 24 + 1, i % 5 + 1, i / 5 % 4 + 1, units,
                    BigDecimal.valueOf(units * 250 + i % 4 * 25, 2));
        }
    }

    private static void fillAdventureWorks(Connection c) throws SQLException {
        // Adventure Works DW proper reaches a customer's country, state and city through
        // DimGeography and keeps dates by day; here DIM_CUSTOMER holds the geography itself and
        // DIM_DATE goes down only to quarters.
        run(c, "create table DIM_DATE (DATE_KEY int primary key, CALENDAR_YEAR int, CALENDAR_QUARTER varchar(2))",
                "create table DIM_CUSTOMER (CUSTOMER_KEY int primary key, COUNTRY varchar(30), STATE_PROVINCE varchar(30), CITY varchar(30))",
                "create table FACT_INTERNET_SALES (DATE_KEY int, CUSTOMER_KEY int, SALES_AMOUNT decimal(12,2), ORDER_QUANTITY int)");
        for (int q = 0; q < 12; q++)
            insert(c, "insert into DIM_DATE values (?, ?, ?)", q + 1, 2005 + q / 4, "Q" + (q % 4 + 1));
        String[][] customers = { { "Australia", "Victoria", "Melbourne" }, { "France", "Seine (Paris)", "Paris" },
                { "Germany", "Hessen", "Frankfurt" }, { "United States", "California", "Los Angeles" },
                { "United States", "California", "San Francisco" }, { "United States", "Washington", "Seattle" } };
        for (int k = 0; k < customers.length; k++)
            insert(c, "insert into DIM_CUSTOMER values (?, ?, ?, ?)", k + 1, customers[k][0], customers[k][1], customers[k][2]);
        for (int i = 0; i < 48; i++)
            insert(c, "insert into FACT_INTERNET_SALES values (?, ?, ?, ?)", i * 5 % 12 + 1, i % 6 + 1,
                    BigDecimal.valueOf(2000 + i * 3917 % 25000, 2), 1 + i * 5 % 7);
    }

    private static void run(Connection c, String... ddl) throws SQLException {
        try (Statement s = c.createStatement()) {
            for (String sql : ddl)
                s.execute(sql);
        }
    }

    private static void insert(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }
}
