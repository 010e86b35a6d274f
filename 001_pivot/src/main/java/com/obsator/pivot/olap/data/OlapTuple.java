package com.obsator.pivot.olap.data;

import com.obsator.pivot.olap.metadata.MemberList;

/**
 * A tuple is effectively a collection of members identifying a location.
 * A tuple can be of arbitrary size corresponding to the number of dimensions or
 * axes in an OlapCube.  Tuples also have a dimensionality that identifies
 * the number of members present in a tuple.  A cube coordinate and a tuple
 * indicate the same position in the cube.
 */
public interface OlapTuple
{
  /**
   * The number of members in this tuple
   */
  int getDimensionality();

  /**
   * The list of members represented by this tuple
   */
  MemberList getMembers();

}
