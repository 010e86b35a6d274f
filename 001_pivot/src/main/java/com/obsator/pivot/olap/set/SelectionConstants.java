package com.obsator.pivot.olap.set;

/**
 *      Predefined constants used to specify selection criteria for
 *      set selections.
 */
public interface SelectionConstants {

/**
 *      Selection operator indicating that the tuple itself will be included in the selection.
 */
    public static final int SELF = 0x01;

/**
 *      Selection operator indicating that the tuple children will be included in the selection.
 */
    public static final int CHILDREN = 0x02;

/**
 *      Selection operator indicating that the tuple siblings will be included in the selection.
 */
    public static final int SIBLINGS = 0x04;

/**
 *      Selection operator indicating that the tuple parent will be included in the selection.
 */
    public static final int PARENT = 0x08;

/**
 *      Selection operator indicating that the tuple descendants will be included in the selection.
 */
    public static final int DESCENDANTS = 0x10;

/**
 *      Selection operator indicating that the tuple ancestors will be included in the selection.
 */
    public static final int ANCESTORS = 0x20;

/**
 *      Selection operator indicating that the tuple leaves will be included in the selection.
 */
    public static final int LEAVES = 0x40;
}
