package com.obsator.pivot;

/**
 * Types of rows and columns in a pivot table.
 */

public interface PivotConstants {

  /**
   * Values returned by getPivotType on the row and column adapters.
   */
  static final int NORMAL_TYPE = 0;
  static final int SUBTOTAL_TYPE = 1;
  static final int GRAND_TOTAL_TYPE = 2;
}
