package com.obsator.pivot.olap.data;

/**
 * A selection for an implementation-specific query, executed through
 * the Connection's execute(OlapSelection) method.
 */

public interface CustomSelection extends OlapSelection
{
}
