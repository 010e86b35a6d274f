/*
 * Runs the demo on an in-memory cube built from rows that OlapTableReader reads from report.txt.
 * createDataSource defines three dimensions whose levels group by table columns, adds four
 * measures, and compiles a TableDataSource. customizeTable then puts Customer and Time on rows,
 * Products on columns and the measures in the filter area. With showOriginalData, getFramePanel
 * shows the raw rows below the pivot view; otherwise it drops the cached rows once the cube is
 * built.
 */
package com.obsator.pivot.demo;

import com.obsator.pivot.PivotTable;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.table.DefaultTableLeafAggregator;
import com.obsator.pivot.table.StandardTableMeasure;
import com.obsator.pivot.table.TableCube;
import com.obsator.pivot.table.TableDataSource;
import com.obsator.pivot.table.TableDimension;
import com.obsator.pivot.table.TableHierarchy;
import com.obsator.pivot.table.TableSchema;
import com.obsator.pivot.table.aggregator.Aggregators;
import com.obsator.pivot.table.aggregator.Functions;
import com.obsator.pivot.table.aggregator.RankAggregator;
import com.obsator.pivot.table.context.MonthContext;
import com.obsator.pivot.table.context.QuarterContext;
import com.obsator.pivot.table.context.SingleGroupContext;
import com.obsator.pivot.table.context.YearContext;
import com.obsator.renderers.DateRenderer;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.DefaultListTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.TitledBorder;

public class OlapTableDemo extends AbstractOlapDemo {

	/**
	 * Raw rows cached by getDataModel; the cube and the optional raw-data view both use them.
	 */
	protected DefaultListTableModel dataModel;
	protected boolean showOriginalData;

	/**
	 * By default the raw rows are not shown and the remote (non-freezing) model is on.
	 */
	public OlapTableDemo() {
		this(false, true);
	}

	public OlapTableDemo(boolean showOriginalData) {
		this(showOriginalData, true);
	}

	public OlapTableDemo(boolean showOriginalData, boolean useRemote) {
		super(useRemote);
		this.showOriginalData = showOriginalData;
	}

	protected DataSource createDataSource() {
		return createDataSource(getDataModel());
	}

	/**
	 * Reads report.txt anew on each call and does not touch any instance's cached rows.
	 */
	public static DataSource getTableDataSource() {
		return createDataSource(new OlapTableReader().createTableModel("report.txt"));
	}

	/**
	 * Levels find their column by header name through findColumn, so the file's headers must match
	 * these strings. Each hierarchy's top level is a SingleGroupContext with a fixed label instead
	 * of a column.
	 */
	protected static DataSource createDataSource(DefaultListTableModel dataModel) {
		TableSchema schema = new TableSchema("My Schema");
		TableDimension dimProducts = schema.createDimension("Products");
		TableHierarchy htiProducts = dimProducts.createHierarchy("Products");
		htiProducts.createLevel("All Products", new SingleGroupContext("All Products"));
		htiProducts.createLevel("Categories", dataModel.findColumn("Category"));
		htiProducts.createLevel("Products", dataModel.findColumn("Product"));

		TableDimension timeDimension = schema.createDimension("Time");
		TableHierarchy timeHierarchy = timeDimension.createHierarchy("Time");
		timeHierarchy.createLevel("All Years", new SingleGroupContext("All Years"));
		// Year, Quarter and Month all read the same Order Date column; each context takes its own
		// part of the date.
		timeHierarchy.createLevel("Year", new YearContext(dataModel.findColumn("Order Date")));
		timeHierarchy.createLevel("Quarter", new QuarterContext(dataModel.findColumn("Order Date")));
		timeHierarchy.createLevel("Month", new MonthContext(dataModel.findColumn("Order Date")));

		TableDimension dimCustomers = schema.createDimension("Customer");
		TableHierarchy htiCustomers = dimCustomers.createHierarchy("Customer");
		htiCustomers.createLevel("All Customers", new SingleGroupContext("All Customers"));
		htiCustomers.createLevel("Customer Country", dataModel.findColumn("Customer Country"));
		htiCustomers.createLevel("Customer City", dataModel.findColumn("Customer City"));
		htiCustomers.createLevel("Customer", dataModel.findColumn("Customer"));

		TableCube cube = schema.createCube("sales");
		cube.addDimension(dimProducts);
		cube.addDimension(timeDimension);
		cube.addDimension(dimCustomers);
		StandardTableMeasure netSales;

		// netSales is kept because "Sales Rank" is derived from it.
		netSales = cube.createMeasure("Net Sales",
				Double.class,
				dataModel.findColumn("Net Sales"), Aggregators.getSum());

		// Max Sales reads the same column as Net Sales but uses the max aggregator.
		cube.createMeasure("Max Sales",
				Double.class,
				dataModel.findColumn("Net Sales"), Aggregators.getMax());
		// This measure reads the Net Sales column, but its leaf aggregator applies the count
		// function, and levels above the leaves sum those results. For example, two leaves
		// counting 3 and 4 give 7 at their parent.
		cube.createMeasure("# of Orders",
				Integer.class,
				dataModel.findColumn("Net Sales"), Aggregators.getSum())
				.setLeafAggregator(new DefaultTableLeafAggregator(dataModel.findColumn("Net Sales"),
						Functions.getCountFunction()));
		// Built from the netSales measure object, with a RankAggregator over the Time dimension.
		cube.createDerivedMeasure("Sales Rank",
				Double.class, netSales,
				new RankAggregator(timeDimension));

		TableDataSource ds = new TableDataSource(schema, dataModel);
		try {
			System.out.println("compiling cube");
			// The cube must compile before the source is used; any failure is printed and null is
			// returned.
			ds.compile();
			System.out.println("finished compiling cube");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ds;
	}

	protected void customizeTable(PivotTable pivotTable, DefaultOlapProvider provider) {
		OlapDefinition def = provider.getOlapDefinition();
		def.setHierarchy(OlapUtils.findHierarchyByName(provider.getCube(), "Customer"), OlapDefinition.ROW_TYPE);
		// Index 1 puts Time after Customer, which was placed on rows just above.
		def.setHierarchy(OlapUtils.findHierarchyByName(provider.getCube(), "Time"), OlapDefinition.ROW_TYPE, 1);
		def.setHierarchy(OlapUtils.findHierarchyByName(provider.getCube(), "Products"), OlapDefinition.COLUMN_TYPE);
		// The measures go to the filter area rather than to the rows or columns.
		def.setHierarchy(def.getMeasureHierarchy(), OlapDefinition.FILTER_TYPE);
		try {
			provider.setOlapDefinition(def);
		} catch (DataSourceException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the file once and caches the rows until getFramePanel clears them.
	 */
	private DefaultListTableModel getDataModel() {
		if (dataModel == null) {
			dataModel = new OlapTableReader().createTableModel("report.txt");
			System.out.println("read " + dataModel.getRowCount() + " lines of data.");
		}
		return dataModel;
	}

	protected Container getFramePanel(Container pnlCharts) {

		if (showOriginalData) {

			// original data model
			AdvancedJTable table = new AdvancedJTable(getDataModel());
			table.getTableAssistant().setMaxColumns(5);

			// format date to MEDIUM
			DateRenderer dr = (DateRenderer) table.getDefaultRenderer(Date.class);
			dr.setDateFormat(DateFormat.getDateInstance());

			AdvancedJScrollPane scrollDataModel = new AdvancedJScrollPane(table);
			JPanel dataPanel = new JPanel(new BorderLayout());
			dataPanel.add(scrollDataModel);
			dataPanel.setBorder(new TitledBorder("Data model"));

			// add data panel and cube panels in a split window
			return new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, pnlCharts, dataPanel);

		} else {
			// show calls this after the cube is built, so the rows can be dropped here; a later
			// getDataModel call would read the file again.
			dataModel = null;
			return super.getFramePanel(pnlCharts);
		}

	}

	public static void main(String[] args) {
		OlapTableDemo demo = new OlapTableDemo();
		try {
			demo.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
