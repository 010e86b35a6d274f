package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;

/**
 * General exception for datasource related errors.
 *
 */
public class DataSourceException extends Exception
{
  /**
   * Constructor.
   */

  public DataSourceException()
  {
    super();
    EvaluationVersion.startEvaluation();
  }

  /**
   * Constructor.
   *
   * @param a_Message a <code>String</code> containing exception description.
   */

  public DataSourceException(String a_Message)
  {
    super(a_Message);
    EvaluationVersion.startEvaluation();
  }

  /**
   * Only the message goes to super; the cause is attached afterwards.
   */
  public DataSourceException(String msg, Throwable t)
  {
    super(msg);
    EvaluationVersion.startEvaluation();
    attachCause(t);
  }

  public DataSourceException(Throwable t)
  {
    super();
    EvaluationVersion.startEvaluation();
    attachCause(t);
  }

  // Calls initCause reflectively; failures are ignored.
  private void attachCause(Throwable c)
  {
    try
    {
      // initCause is found and called by reflection, so if the method is absent the exception is
      // swallowed and no cause is set.
      getClass().
          getMethod("initCause", throwableClass == null ?
          (throwableClass =
           loadClass("java.lang.Throwable")) : throwableClass).
          invoke(
          this, new Object[]
          { // cause
          c});
    }
    catch (Exception e)
    {
    }

  }

  /**
   * A missing class is reported as NoClassDefFoundError, so callers have no checked exception to
   * handle.
   */
  static Class loadClass(String a_ClassName)
  {
    try
    {
      return Class.forName(a_ClassName);
    }
    catch (ClassNotFoundException a_Exception)
    {
      // Only the message of the ClassNotFoundException is kept, not the exception itself.
      throw new NoClassDefFoundError(a_Exception.getMessage());
    }
  }

  /**
   * Cached class object of java.lang.Throwable, set upon the first
   * cause attached
   */
  static Class throwableClass;

}
