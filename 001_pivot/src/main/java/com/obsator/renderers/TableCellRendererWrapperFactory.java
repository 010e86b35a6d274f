package com.obsator.renderers;

/**
 * Makes one renderer wrapper per call, e.g. one for each header column.
 */
public interface TableCellRendererWrapperFactory {

	TableCellRendererWrapper createRendererWrapper();

}//TableCellRendererWrapperFactory
