/*
 * Walks the cells of a cell set by stepping one TupleCursor per axis like an odometer. Cell values
 * are stored sparsely, keyed by an integer ordinal built from the axis positions. The given axis
 * cursors are driven directly, so next, reset and setPosition move them. Ordinals put the first
 * axis fastest, while next advances the last axis first, so successive steps do not visit
 * consecutive ordinals.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cursor over the cells of a cell set, addressed by the positions
 * of its axis cursors.
 */
class CellValueCursor implements ValueCursor
{
  private List axes;
  /**
   * Maps an Integer ordinal to an OlapCell; holds only cells stored through setCurrentValue.
   */
  private Map cells;

  public CellValueCursor(List a_Axes)
  {
    EvaluationVersion.startEvaluation();
    axes = a_Axes;
    cells = new HashMap();
  }

  /**
   * Mixed-radix encoding: each coordinate is weighted by the product of the position counts of the
   * axes before it. With counts (2,3) and coordinates (1,2), the offsets are 1 and 2, so the
   * ordinal is 1*1 + 2*2 = 5.
   */
  private int ordinalOf(int[] a_Coordinates)
  {
    if (a_Coordinates.length != axes.size())
      throw new IllegalArgumentException(
        "Coordinates have different dimension " + a_Coordinates.length +
        " than axes " + axes.size());

    int offset = 1, // offset of this dimension's cells in cellset
        ordinal = 0;

    // the first axis varies fastest
    for (int i = 0; i < a_Coordinates.length; i++)
    {
      int coordinate = a_Coordinates[i];
      TupleCursor cursor = (TupleCursor) axes.get(i);

      if ((coordinate < 0) || (coordinate >= cursor.getPositionCount()))
        throw new IndexOutOfBoundsException("Coordinate " + coordinate +
                                            " of axis " + i +
                                            " is out of range");
      ordinal += coordinate * offset;
      offset *= cursor.getPositionCount();
    }
    return ordinal;
  }

  /**
   * Before the first next() the positions are -1, which ordinalOf rejects.
   */
  private int[] currentCoordinates()
  {
    int cCoordinates[] = new int[axes.size()];
    for (int i = 0; i < axes.size(); i++)
    {
      cCoordinates[i] = ( (TupleCursor) axes.get(i)).getPosition();
    }

    return cCoordinates;
  }

  /**
   * Joins the members of each axis's current tuple in axis order, so every axis must be on a
   * tuple.
   */
  public OlapTuple getCurrentTuple()
  {
    List members = new ArrayList();
    for (int i = 0; i < axes.size(); i++)
    {
      members.addAll((( (TupleCursor) axes.get(i)).getCurrentTuple()).
                     getMembers());
    }
    return new DefaultOlapTuple(members);
  }

  public OlapCell getCurrentValue()
  {
    // Null when no cell was stored at this position.
    int ordinal = ordinalOf(currentCoordinates());
    return (OlapCell) cells.get(new Integer(ordinal));
  }

  public int getPosition()
  {
    return ordinalOf(currentCoordinates());
  }

  /**
   * Counts stored cells, not the product of the axis sizes.
   */
  public int getPositionCount()
  {
    return cells.size();
  }

  /**
   * With axis sizes (2,3) the steps visit (0,0), (0,1), (0,2), (1,0) and so on. The first step
   * also moves each other axis off its before-first position.
   */
  public boolean next()
      throws OlapCursorException
  {
    int nAxis = axes.size();
    if (nAxis-- > 0) // no empty sets
    {
      TupleCursor axisN = (TupleCursor) axes.get(nAxis);

      if (axisN.next())
      {
        for (int nAxisAll = nAxis; nAxisAll-- > 0; )
        {
          TupleCursor otherAxis = (TupleCursor) axes.get(nAxisAll);

          // -1: cursor is still before its first tuple
          if (otherAxis.getPosition() == -1)
          {
            if (! otherAxis.next())
            {
              return false;
            }
          }

          else if (otherAxis.getPosition() >= otherAxis.getPositionCount())
          {
            throw new IllegalArgumentException("");
          }
        }
        return true;
      }
      else
      {
        // Carry from axis nAxis-1 down to axis 1. If an axis can advance, the last axis restarts
        // at its first tuple. An exhausted axis is rewound to its first tuple and the carry moves
        // one axis left.
        for (int nAxisOuter = nAxis; nAxisOuter-- > 1; )
        {
          TupleCursor otherAxis = (TupleCursor) axes.get(nAxisOuter);
          if (otherAxis.next())
          {
            axisN.reset();
            axisN.next();
            return true;
          }
          else
          {
            otherAxis.reset();
            otherAxis.next();
          }

        }

        // Axis 0 carries last, and once it is exhausted the walk ends. With a single axis, axis 0
        // is the last axis itself.
        TupleCursor axis0 = (TupleCursor) axes.get(0);
        if (axis0.next())
        {
          axisN.reset();
          return axisN.next();
        }
        return false;
      }
    }
    return false;
  }

  /**
   * Inverse of ordinalOf: coordinate i is (ordinal mod the count product up to i) divided by the
   * product before i. For counts (2,3), ordinal 5 gives (5%2)/1 = 1 and (5%6)/2 = 2.
   */
  private int[] coordinatesOf(int ordinal)
  {
    int coordinates[] = new int[axes.size()];
    int offset = 1 // offset of this dimension's cells in cellset
                 ;

    // the first axis varies fastest
    for (int i = 0; i < axes.size(); i++)
    {
      int oldOffset = offset;
      TupleCursor cursor = (TupleCursor) axes.get(i);

      offset *= cursor.getPositionCount();

      int coord = (ordinal % offset) / oldOffset;
      coordinates[i] = coord;
    }

    if ( (ordinal >= 0) && (ordinal < offset))
    {
      return coordinates;
    }
    else
    {
      throw new IndexOutOfBoundsException(
          "Cell ordinal " + ordinal + ") lies outside CellSet bounds");
    }
  }

  public void reset()
      throws OlapCursorException
  {
    for (int i = 0; i < axes.size(); i++)
    {
      ( (TupleCursor) axes.get(i)).reset();
    }
  }

  /**
   * Each member of each axis's current tuple is replaced by the first member of a_Tuple from the
   * same hierarchy object, compared by reference. Members with no match stay. Changes are written
   * into the list returned by getMembers().
   */
  public void setCurrentTuple(OlapTuple a_Tuple)
  {

    for (int i = 0; i < axes.size(); i++)
    {
      TupleCursor cursor = (TupleCursor) axes.get(i);
      OlapTuple tuple = cursor.getCurrentTuple();

      for (int j = 0; j < tuple.getMembers().size(); j++)
      {
        OlapMember oneCurrentMember = (OlapMember) tuple.getMembers().get(j);
        for (int k = 0; k < a_Tuple.getMembers().size(); k++)
        {
          OlapMember oneInTuple = (OlapMember) a_Tuple.getMembers().get(k);
          if (oneCurrentMember.getLevel().getHierarchy() ==
              oneInTuple.getLevel().getHierarchy())
          {
            tuple.getMembers().set(j, oneInTuple);
            break;
          }
        }

      }
    }

  }

  /**
   * Replaces any cell already stored at this ordinal.
   */
  public void setCurrentValue(OlapCell a_Value)
      throws OlapCursorException
  {
    int ordinal = ordinalOf(currentCoordinates());

    cells.put(new Integer(ordinal), a_Value);
  }

  public void setPosition(int a_iPos)
      throws OlapCursorException
  {
    int[] coords = coordinatesOf(a_iPos);

    for (int i = 0; i < coords.length; i++)
    {
      TupleCursor axisSet = (TupleCursor) axes.get(i);
      axisSet.setPosition(coords[i]);
    }
  }

}
