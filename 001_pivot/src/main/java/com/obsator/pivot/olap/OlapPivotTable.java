/*
 * Pivot table set up for OLAP data: it uses DefaultOlapStyleModel as its default style model and
 * registers OlapCellRenderer for the OlapCell class. The provider constructor wraps an
 * OlapDataModel in a DefaultPivotTableModel, and every constructor calls
 * EvaluationVersion.startEvaluation.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.DefaultPivotTableModel;
import com.obsator.pivot.PivotDataModel;
import com.obsator.pivot.PivotStyleModel;
import com.obsator.pivot.PivotTable;
import com.obsator.pivot.PivotTableModel;
import com.obsator.pivot.bootstrap.EvaluationVersion;

public class OlapPivotTable extends PivotTable {

	public OlapPivotTable() {
		EvaluationVersion.startEvaluation();
	}

	public OlapPivotTable(OlapProvider provider) {
		// createModel is static because no instance method can run before the super constructor
		// call.
		super(createModel(provider));
		EvaluationVersion.startEvaluation();
	}

	public OlapPivotTable(PivotDataModel dm) {
		super(dm);
		EvaluationVersion.startEvaluation();
	}

	public OlapPivotTable(PivotTableModel tableModel) {
		super(tableModel);
		EvaluationVersion.startEvaluation();
	}

	protected PivotStyleModel createDefaultPivotStyleModel() {
		return new DefaultOlapStyleModel();
	}

	protected void createDefaultRenderers() {
		super.createDefaultRenderers();
		OlapCellRenderer renderer = new OlapCellRenderer();
		// The key matches the class that OlapDataModel.getColumnClass reports for every cell, so
		// all OLAP cells draw with this renderer.
		setDefaultRenderer(cellClass == null ? (cellClass = loadClass("com.obsator.pivot.olap.data.OlapCell")) : cellClass, renderer);
	}

	private static PivotTableModel createModel(OlapProvider provider) {
		OlapDataModel model = new OlapDataModel(provider);
		return new DefaultPivotTableModel(model);
	}

	static Class cellClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
