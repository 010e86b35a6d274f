/*
 * Declares what the pivot layer needs from an olap4j connection: the built schema, measure
 * building, member lookup by name segments, and access to captions, descriptions and catalogs.
 * OlapMetadataBuilder uses these accessors while building the model, and ReflectiveOlapBuilder
 * supplies them by calling olap4j through reflection.
 */
package com.obsator.pivot.olap4j;

import com.obsator.pivot.olap.metadata.OlapSchema;
import com.obsator.pivot.olap.metadata.impl.OlapDimensionImpl;
import com.obsator.pivot.olap.metadata.impl.OlapMeasureImpl;

import java.util.List;
import java.util.Set;

import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.MetadataElement;
import org.olap4j.metadata.NamedList;

interface OlapMetadataProvider {
  OlapConnection getConnection();
  OlapSchema getSchema();
  Member findMember(Cube olapCube, String[] segments) throws OlapException;
  List findMembers(Cube olapCube, String[] segments, Set memberTypes) throws OlapException;
  String getCaption(MetadataElement element);
  NamedList getCatalogs(OlapConnection connection);
  String getDescription(MetadataElement element);
  OlapMeasureImpl buildMeasure(Member olapMember, OlapDimensionImpl dim);
}
