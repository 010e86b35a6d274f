/*
 * Runs the demo against a Mondrian FoodMart cube through olap4j, opened either over XMLA or with
 * the Mondrian driver directly, as chosen by useOlap4jXmla. createDataSource wraps the resulting
 * OlapConnection in an Olap4jDataSource. customizeTable puts the Time hierarchy on rows and the
 * measures on columns before the window is built.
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

public class MondrianDemo extends AbstractOlapDemo {

	protected boolean useOlap4jXmla;

	/**
	 * Defaults to XMLA, with the remote (non-freezing) model on.
	 */
	public MondrianDemo() {
		this(true);
	}

	public MondrianDemo(boolean useOlap4jXmla) {
		this(useOlap4jXmla, true);
	}

	public MondrianDemo(boolean useOlap4jXmla, boolean useRemote) {
		super(useRemote);
		this.useOlap4jXmla = useOlap4jXmla;
	}

	protected DataSource createDataSource() {
		try {
			// Any failure while connecting is printed and null is returned instead of thrown.
			return new Olap4jDataSource(getConnection());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The cube must have a hierarchy named "Time". It is placed at ROW_TYPE and the measures at
	 * COLUMN_TYPE.
	 */
	protected void customizeTable(PivotTable pivotTable, DefaultOlapProvider provider) {
		OlapDefinition def = provider.getOlapDefinition();
		def.setHierarchy(OlapUtils.findHierarchyByName(def.getCube(), "Time"), OlapDefinition.ROW_TYPE);
		def.setHierarchy(def.getMeasureHierarchy(), OlapDefinition.COLUMN_TYPE);
		try {
			// Changes made to def take effect only once it is handed back to the provider here.
			provider.setOlapDefinition(def);
		} catch (DataSourceException e) {
			e.printStackTrace();
		}
	}

	public OlapConnection getConnection() throws Exception {
		if (useOlap4jXmla) {
			return getMondrianConnectionOlap4j();
		}
		return getMondrianConnectionGeneric();
	}

	public static OlapConnection getMondrianConnectionGeneric() throws Exception {
		// Loading the driver class registers it with DriverManager before getConnection looks it
		// up by URL.
		Class.forName("mondrian.olap4j.MondrianOlap4jDriver");
		Connection connection = DriverManager.getConnection(
				"jdbc:mondrian:Jdbc=jdbc:odbc:MondrianFoodMart;Catalog=c:\\FoodMart.xml;");
		// The plain JDBC connection is unwrapped to olap4j's OlapConnection interface.
		return ((OlapWrapper) connection).unwrap(OlapConnection.class);

	}

	public static OlapConnection getMondrianConnectionOlap4j() throws Exception {
		Class.forName("org.olap4j.driver.xmla.XmlaOlap4jDriver");
		Connection connection = DriverManager
				.getConnection("jdbc:xmla:Server=http://localhost:8080/mondrian/xmla;Catalog=FoodMart;");
		return ((OlapWrapper) connection).unwrap(OlapConnection.class);
	}

	public static void main(String[] args) {
		MondrianDemo demo = new MondrianDemo();
		try {
			demo.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
