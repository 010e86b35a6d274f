package com.obsator.table.span;

/**
 * A block of merged cells. Row and column name its top-left (anchor) cell; rowSpan and columnSpan
 * count the rows and columns it covers beyond that cell, so 0 and 0 is a single cell and
 * new CellSpan(3, 0, 2, 1) covers rows 3 to 5 of columns 0 and 1.
 */
public class CellSpan {
	private int row;
	private int column;
	private int rowSpan;
	private int columnSpan;

	public CellSpan(int row, int column, int rowSpan, int columnSpan) {
		this.row = row;
		this.column = column;
		this.rowSpan = rowSpan;
		this.columnSpan = columnSpan;
	}

	public int getSpannedRow() {
		return row;
	}//getSpannedRow

	public void setSpannedRow(int row) {
		this.row = row;
	}//setSpannedRow

	public int getSpannedColumn() {
		return column;
	}//getSpannedColumn

	public void setSpannedColumn(int column) {
		this.column = column;
	}//setSpannedColumn

	public int getRowSpan() {
		return rowSpan;
	}//getRowSpan

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}//setRowSpan

	public int getColumnSpan() {
		return columnSpan;
	}//getColumnSpan

	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}//setColumnSpan

}//CellSpan
