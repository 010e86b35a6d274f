/*
 * Builds a Swing window around an OLAP pivot table and wires its option check boxes to the table.
 * show() fetches the data source through getDataSource, which calls the subclass's
 * createDataSource once. It then builds the provider and table, calls the customizeTable hook,
 * applies styles and totals, and passes the main split pane through getFramePanel before the frame
 * is shown. The useRemote flag decides whether the table starts on a RemoteOlapModel wrapper, and
 * setUseRemote later swaps that wrapper in or out. setUseRemote reads pivotTable, which only
 * show() assigns, so show() must run first.
 */
package com.obsator.pivot.demo;

import com.obsator.pivot.DefaultPivotTableModel;
import com.obsator.pivot.PivotDataModel;
import com.obsator.pivot.PivotTable;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDataModel;
import com.obsator.pivot.olap.OlapPivotTable;
import com.obsator.pivot.olap.OlapProvider;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.gui.HeaderDndSupport;
import com.obsator.pivot.olap.gui.OlapAssistant;
import com.obsator.pivot.olap.gui.OlapCubePanel;
import com.obsator.pivot.olap.gui.OlapFilterPanel;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.remote.RemoteOlapModel;
import com.obsator.pivot.olap.remote.RemoteOlapPanel;
import com.obsator.pivot.olap.remote.RemoteOlapStyle;
import com.obsator.pivot.version.PivotVersion;
import com.obsator.table.AdvancedJScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public abstract class AbstractOlapDemo {

	/**
	 * Cached by getDataSource; a null value makes the next call create the source again.
	 */
	protected DataSource dataSource;
	protected PivotTable pivotTable;
	/**
	 * Starting mode only: createTable and show read it, but setUseRemote never updates it.
	 */
	protected boolean useRemote;
	/**
	 * Set by createTable in remote mode, or first needed by setUseRemote; after that it is
	 * re-pointed at a model rather than recreated.
	 */
	protected RemoteOlapModel remoteModel;

	/**
	 * Starts in direct mode, with no remote wrapper.
	 */
	public AbstractOlapDemo() {
		this(false);
	}

	public AbstractOlapDemo(boolean useRemote) {
		this.useRemote = useRemote;
	}

	protected abstract DataSource createDataSource();

	/**
	 * In remote mode the provider is wrapped twice: an OlapDataModel, then a RemoteOlapModel kept
	 * in remoteModel so that show and setUseRemote can reach it. Otherwise the table is built on
	 * the provider itself.
	 */
	private PivotTable createTable(OlapProvider olapProvider) {
		PivotTable table;
		if (useRemote) {
			remoteModel = new RemoteOlapModel(new OlapDataModel(olapProvider));
			table = new OlapPivotTable(remoteModel);
		} else {
			table = new OlapPivotTable(olapProvider);
		}
		table.setOddColor(new Color(194, 194, 194));
		return table;
	}

	/**
	 * Called by show right after the table exists, and before styles, totals and panels are set
	 * up.
	 */
	protected void customizeTable(PivotTable pivotTable, DefaultOlapProvider provider) {
		// default is to do nothing.
	}

	public DataSource getDataSource() {
		if (dataSource == null) {
			dataSource = createDataSource();
		}
		return dataSource;
	}

	/**
	 * Lets a subclass wrap the main split pane before it goes into the frame; by default it is
	 * returned unchanged.
	 */
	protected Container getFramePanel(Container container) {
		return container;
	}

	/**
	 * The table model is cast to DefaultPivotTableModel in both branches. Switching on wraps the
	 * current model only if it is an OlapDataModel, so calling it twice leaves the wrapper in
	 * place. Switching off unwraps only when the table currently holds remoteModel.
	 */
	protected void setUseRemote(boolean useRemote) {
		if (useRemote) {
			DefaultPivotTableModel tableModel = (DefaultPivotTableModel) pivotTable.getPivotTableModel();
			PivotDataModel dataModel = tableModel.getDataModel();
			if (dataModel instanceof OlapDataModel) {
				if (remoteModel == null) {
					remoteModel = new RemoteOlapModel((OlapDataModel) dataModel);
				} else {
					remoteModel.setOlapDataModel((OlapDataModel) dataModel);
				}
				tableModel.setDataModel(remoteModel);
			}
		} else {
			DefaultPivotTableModel tableModel = (DefaultPivotTableModel) pivotTable.getPivotTableModel();
			if (tableModel.getDataModel() == remoteModel) {
				OlapDataModel dataModel = remoteModel.getOlapDataModel();
				// The wrapper is emptied before the inner model goes back to the table; the next
				// switch-on refills it through setOlapDataModel.
				remoteModel.setOlapDataModel(null);
				tableModel.setDataModel(dataModel);
			}
		}
	}

	public void show() throws Exception {

		try {
			// A failure is printed and ignored, so the window keeps the default look and feel.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			System.out.println(e);
		}

		dataSource = getDataSource();

		// assume we only have one cube
		OlapCube olapCube = dataSource.getSchema().getCubes().getCube(0);

		// create a new olap provider
		DefaultOlapProvider olapProvider = new DefaultOlapProvider(dataSource, olapCube);

		// create a pivot table on this provider.
		pivotTable = createTable(olapProvider);

		// customize table as required
		customizeTable(pivotTable, olapProvider);

		// setup special style for this table
		final OlapDemoStyleModel demoStyle = new OlapDemoStyleModel();
		pivotTable.setPivotStyleModel(demoStyle);

		// show grand total for columns and rows
		olapProvider.setShowColumnGrandTotal(true);
		// The grand totals are set on the provider, which feeds the table, rather than on the
		// table itself.
		olapProvider.setShowRowGrandTotal(true);

		// initially, show all row headers
		pivotTable.setShowRowHeader(true);

		// initially fix grand totals
		pivotTable.setFixedGrandTotals(true);

		// setup pop-up menu
		new OlapAssistant(pivotTable, olapProvider);

		// create UI components
		AdvancedJScrollPane scrollPane = new AdvancedJScrollPane(pivotTable);
		JPanel pivotPanel = new JPanel(new BorderLayout());
		pivotPanel.add(scrollPane);
		pivotPanel.setBorder(new TitledBorder("Pivot Table"));

		JPanel filterPanel = new OlapFilterPanel(olapProvider);
		filterPanel.setBorder(new TitledBorder("Filters"));

		// show cube drill down
		JPanel cubePanel = new OlapCubePanel(olapProvider);
		cubePanel.setBorder(new TitledBorder(olapCube.getName()));

		// add split pane for cube navigation and filter view
		JSplitPane splitLower = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, filterPanel, cubePanel);

		// create a panel for options
		JPanel optionPanel = new JPanel();
		optionPanel.setLayout(new BoxLayout(optionPanel, BoxLayout.Y_AXIS));
		optionPanel.setBorder(new TitledBorder("Options"));

		// show style option. When toggled, toggle our demo style model
		final JCheckBox showStyle = new JCheckBox("show style", true);
		showStyle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This toggles instead of reading the box, so it relies on the box and demoStyle
				// both starting true. The header is repainted as well because its styles also
				// depend on applyStyle.
				demoStyle.setApplyStyle(!demoStyle.getApplyStyle());
				pivotTable.repaint();
				pivotTable.getTableHeader().repaint();
			}
		});
		optionPanel.add(showStyle);

		// show fix grand total option. When checked toggle pivotTable's fixed
		// grand totals property.
		final JCheckBox fixGrandTotal = new JCheckBox("fix grand totals", true);
		fixGrandTotal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same toggle pattern: the box and setFixedGrandTotals(true) above both start
				// checked.
				pivotTable.setFixedGrandTotals(!pivotTable.getFixedGrandTotals());
			}
		});
		optionPanel.add(fixGrandTotal);

		// use remote olap model option. When checked call setUseRemote helper
		// method.
		final JCheckBox useRemoteNoFreeze = new JCheckBox("non-freezing", useRemote);
		useRemoteNoFreeze.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Passes the box state rather than toggling; the box starts at the constructor's
				// useRemote.
				setUseRemote(useRemoteNoFreeze.isSelected());
			}
		});
		optionPanel.add(useRemoteNoFreeze);

		// add options and filters inside a panel;
		JPanel pnlRight = new JPanel(new BorderLayout());
		pnlRight.add(splitLower);
		pnlRight.add(optionPanel, BorderLayout.NORTH);

		// have the whole thing inside a split pane
		JSplitPane splitAll = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, pivotPanel, pnlRight);
		splitAll.setMinimumSize(new Dimension(600, 300));

		// add drag and drop support to pivotTable
		new HeaderDndSupport(pivotTable.getPivotTableHeader(), olapProvider);

		// create new frame and add split pane
		JFrame frame = new JFrame();
		// Only the pivot split pane passes through the subclass hook; the status panel below is
		// added to the frame separately.
		Container c = getFramePanel(splitAll);
		// The status panel appears only when remote mode was on at startup. Enabling non-freezing
		// later through the check box adds no panel.
		if (useRemote && remoteModel != null) {
			RemoteOlapPanel pnlRemote = new RemoteOlapPanel();
			frame.getContentPane().add(pnlRemote, BorderLayout.SOUTH);
			remoteModel.addRemoteListener(pnlRemote);
		}
		RemoteOlapStyle style = new RemoteOlapStyle();
		// Added in both modes, so the style is present whichever model the table currently uses.
		pivotTable.getStyleModel().addStyle(style);

		frame.getContentPane().add(c);
		frame.setTitle("Citra Pivot Demo version " + PivotVersion.getVersion() + " - "
				+ DateFormat.getDateInstance().format(PivotVersion.getVersionDate()));
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the whole JVM.
				System.exit(0);
			}
		});

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Three quarters of the screen: for example, 1920x1080 gives 1440x810, which the centring
		// below places at (240, 135). A size of zero or less falls back to 700x500.
		int w = (int) (d.width * .75);
		int h = (int) (d.height * .75);
		if (w <= 0)
			w = 700;
		if (h <= 0)
			h = 500;
		frame.setSize(w, h);

		Dimension frameSize = frame.getSize();
		frame.setLocation((d.width - frameSize.width) / 2, (d.height - frameSize.height) / 2);
		frame.setVisible(true);

		// set default divider
		splitAll.setDividerLocation((double) .8);
	}

}
