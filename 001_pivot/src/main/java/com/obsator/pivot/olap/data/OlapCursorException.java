/*
 * Cursor failure that builds on DataSourceException. The two constructors that take a cause pass
 * it up, where it is attached through initCause called reflectively, and any failure there is
 * ignored.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;

public class OlapCursorException extends DataSourceException
{

  /**
   * Constructor.
   */

  public OlapCursorException()
  {
    super();
    EvaluationVersion.startEvaluation();
  }

  /**
   * Constructor.
   *
   * @param a_Message a <code>String</code> containing exception description.
   */

  public OlapCursorException(String a_Message)
  {
    super(a_Message);
    EvaluationVersion.startEvaluation();
  }

  public OlapCursorException(String a_Message, Throwable a_Cause)
  {
    super(a_Message, a_Cause);
    EvaluationVersion.startEvaluation();
  }

  public OlapCursorException(Throwable a_Cause)
  {
    super(a_Cause);
    EvaluationVersion.startEvaluation();
  }


}
