/*
 * Supplies the accessors that OlapMetadataBuilder leaves open by calling olap4j methods through
 * reflection at run time. Each Method is resolved on every call, while Class objects are cached in
 * static fields. Caption, description and catalog lookups print any exception and return null.
 * Member lookups turn each name segment into an olap4j NameSegment and pass the list to
 * Cube.lookupMember or lookupMembers, wrapping any failure in an OlapException.
 */
package com.obsator.pivot.olap4j;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.MetadataElement;
import org.olap4j.metadata.NamedList;

/**
 * Calls the olap4j API through reflection.
 */
class ReflectiveOlapBuilder extends OlapMetadataBuilder {
  public ReflectiveOlapBuilder(OlapConnection connection) {
    super(connection);
    // This is the second startEvaluation call per construction; the superclass constructor has
    // already made one.
    EvaluationVersion.startEvaluation();
  }

  /**
   * Returns null, after printing the stack trace, when the reflective call fails for any reason.
   */
  public String getCaption(MetadataElement element) {
    try {
      Class c = metadataElementClass == null ? (metadataElementClass = loadClass("org.olap4j.metadata.MetadataElement")) : metadataElementClass;

      Method method = c.getMethod("getCaption", (Class[])null);
      Object result = method.invoke(element, (Object[])null);
      return (String) result;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Invokes getOlapCatalogs on the given connection; any failure prints the stack trace and yields
   * null.
   */
  public NamedList getCatalogs(OlapConnection connection) {
    try {
      Class c = olapConnectionClass == null ? (olapConnectionClass = loadClass("org.olap4j.OlapConnection")) : olapConnectionClass;
      Method method = c.getMethod("getOlapCatalogs", (Class[])null);
      Object catalogs = method.invoke(connection, (Object[])null);
      return (NamedList) catalogs;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public String getDescription(MetadataElement element) {
    try {
      Class c = metadataElementClass == null ? (metadataElementClass = loadClass("org.olap4j.metadata.MetadataElement")) : metadataElementClass;
      Method method = c.getMethod("getDescription", (Class[])null);
      Object result = method.invoke(element, (Object[])null);
      return (String) result;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Each segment becomes one NameSegment in the same order; for example {"Time", "1997"} gives a
   * two-element list that is passed to lookupMember, and its result is returned as is.
   */
  public Member findMember(Cube olapCube, String [] segments) throws OlapException {
    try {
      // NameSegment is resolved on every call rather than cached like the other classes.
      Class c = Class.forName("org.olap4j.mdx.NameSegment");
      Constructor constructor = c.getConstructor(stringParamClass == null ? (stringParamClass = loadClass("java.lang.String")) : stringParamClass);
      List nameSegList = new ArrayList();
      for (int i = 0; i < segments.length ; i++) {
        Object nameSegObj = constructor.newInstance(segments[i]);
        nameSegList.add(nameSegObj);
      }

      c = cubeClass == null ? (cubeClass = loadClass("org.olap4j.metadata.Cube")) : cubeClass;
      Method lookupMember = c.getMethod("lookupMember", listClass == null ? (listClass = loadClass("java.util.List")) : listClass);
      // Reflection failures and errors raised inside lookupMember alike become an OlapException
      // whose message is ex.toString(), with no cause attached.
      return (Member) lookupMember.invoke(olapCube, nameSegList);
    } catch (Exception ex) {
      throw new OlapException(ex.toString());
    }
  }

  /**
   * Builds the segments exactly as findMember does, then calls lookupMembers with memberTypes
   * first and the segment list second, matching its (Set, List) parameter order.
   */
  public List findMembers(Cube olapCube, String [] segments, Set memberTypes) throws OlapException {
    try {
      Class c = Class.forName("org.olap4j.mdx.NameSegment");
      Constructor constructor = c.getConstructor(stringParamClass == null ? (stringParamClass = loadClass("java.lang.String")) : stringParamClass);
      List nameSegList = new ArrayList();
      for (int i = 0; i < segments.length ; i++) {
        Object nameSegObj = constructor.newInstance(segments[i]);
        nameSegList.add(nameSegObj);
      }

      c = cubeClass == null ? (cubeClass = loadClass("org.olap4j.metadata.Cube")) : cubeClass;
      Method lookupMember = c.getMethod("lookupMembers",
              setClass == null ? (setClass = loadClass("java.util.Set")) : setClass,
              listClass == null ? (listClass = loadClass("java.util.List")) : listClass);

      return (List) lookupMember.invoke(olapCube, memberTypes, nameSegList);
    } catch (Exception ex) {
      throw new OlapException(ex.toString());
    }
  }

  /**
   * Same behaviour as the superclass helper; this static method hides it for calls made from this
   * class.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Lazily filled caches shared by all instances; stringParamClass and listClass serve both member
   * lookups.
   */
  static Class metadataElementClass, olapConnectionClass, stringParamClass, listClass, cubeClass, setClass;
}
