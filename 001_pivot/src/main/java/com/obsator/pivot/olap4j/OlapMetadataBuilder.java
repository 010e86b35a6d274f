/*
 * Turns olap4j metadata from the first catalog of a connection into the pivot model of schema,
 * cubes, dimensions, hierarchies, levels, members and measures. getSchema builds this model once,
 * lazily, through buildSchema. buildSchema walks each olap4j schema's cubes and then its shared
 * dimensions, and calls buildDimension and buildMeasure for each element. Non-measure dimensions
 * are shared through a map keyed by unique name, so cubes that name the same dimension with the
 * same hierarchies get one instance. Captions, descriptions and catalogs come from the subclass
 * accessors declared in OlapMetadataProvider.
 */
package com.obsator.pivot.olap4j;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapSchema;
import com.obsator.pivot.olap.metadata.OlapType;
import com.obsator.pivot.olap.metadata.impl.OlapCubeImpl;
import com.obsator.pivot.olap.metadata.impl.OlapDimensionImpl;
import com.obsator.pivot.olap.metadata.impl.OlapHierarchyImpl;
import com.obsator.pivot.olap.metadata.impl.OlapLevelImpl;
import com.obsator.pivot.olap.metadata.impl.OlapMeasureImpl;
import com.obsator.pivot.olap.metadata.impl.OlapMemberImpl;
import com.obsator.pivot.olap.metadata.impl.OlapSchemaImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.metadata.Catalog;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Datatype;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.MetadataElement;
import org.olap4j.metadata.NamedList;
import org.olap4j.metadata.Schema;

/**
 * Builds the pivot metadata model from an olap4j connection; subclasses supply
 * the catalog, caption and description accessors.
 */
abstract class OlapMetadataBuilder implements OlapMetadataProvider {

  /**
   * Set by buildSchema to the catalog the model was built from; null until getSchema first
   * succeeds in reaching it.
   */
  protected Catalog catalog;
  private OlapConnection connection;
  /**
   * Cached result of buildSchema; stays null until a build succeeds.
   */
  private OlapSchemaImpl schema;

  public OlapMetadataBuilder(OlapConnection connection) {
    // Runs on every construction, before the connection is stored; ReflectiveOlapBuilder calls it
    // a second time in its own constructor.
    EvaluationVersion.startEvaluation();
    this.connection = connection;
  }

  private OlapSchemaImpl buildSchema() throws OlapException {
    List dimensions = new ArrayList();
    List cubes = new ArrayList();
    // Only the first catalog is used; any others are ignored.
    NamedList catalogs = getCatalogs(getConnection());
    Catalog catalog = null;
    if (catalogs.size() > 0) {
      catalog = (Catalog) catalogs.get(0);
    }
    if (catalog == null) {
      throw new RuntimeException(new StringBuilder().append("no catalog in database.").toString());
    }
    this.catalog = catalog;
    // The catalog name serves as both the schema's name and its caption.
    OlapSchemaImpl schema = new OlapSchemaImpl(catalog.getName(), null, catalog.getName());
    // Shared by every schema and cube of the catalog, so a non-measure dimension that is seen
    // again with the same hierarchies is reused rather than rebuilt.
    Map duplicateDimensions = new TreeMap();
    NamedList olapSchemas = catalog.getSchemas();
    int size = olapSchemas.size();
    for (int i = 0; i < size; i++) {
      Schema olapSchema = (Schema) olapSchemas.get(i);
      // Collects the measures of all cubes in this olap4j schema, keyed by unique name; a later
      // cube's measure replaces an earlier one with the same name. The shared-dimension pass below
      // reads this map, so the cube loop must run first.
      TreeMap measures = new TreeMap();
      NamedList cub = olapSchema.getCubes();
      for (int j = 0; j < cub.size(); j++) {
        Cube olapCube = (Cube) cub.get(j);
        OlapCubeImpl cube = new OlapCubeImpl(olapCube.getName(),
                olapCube.getUniqueName(),
                getCaption((MetadataElement) olapCube),
                getDescription((MetadataElement) olapCube),
                schema);

        try {
          cube.setSupportedLocales(olapCube.getSupportedLocales());
        } catch (UnsupportedOperationException e) {
          // Mondrian's own olap4j driver lists no locales; the cube is then left with none.
        }
        List olapDimension = olapCube.getDimensions();

        // Stays null if the cube has no dimension of type MEASURE. defaultMeasureName likewise
        // stays null if the default member can't be read, and then falls back to the lowest
        // measure name below.
        OlapDimensionImpl measureDimension = null;
        String defaultMeasureName = null;
        for (int k = 0; k < olapDimension.size(); k++) {
          Dimension dimension = (Dimension) olapDimension.get(k);
          OlapDimensionImpl dim = buildDimension(dimension, duplicateDimensions);
          // The measure dimension is kept apart from the cube's ordinary dimension list.
          if (dim.isMeasureDimension()) {
            measureDimension = dim;
            try {
              defaultMeasureName =
                      dimension.getDefaultHierarchy().getDefaultMember().getUniqueName();
            } catch (Exception ignore) {
            }
            cube.setMeasureDimension(dim);
          } else {
            cube.getDimensions().add(dim);
          }
        }

        List olapMeasure = olapCube.getMeasures();
        // Per-cube view of the same measures, used only for the fallback default below, so another
        // cube's measures can't become this cube's default.
        TreeMap cubeMeasures = new TreeMap();
        for (int k = 0; k < olapMeasure.size(); k++) {
          Measure measure = (Measure) olapMeasure.get(k);
          // Each call makes a new measure object whose level is the first level of
          // measureDimension's default hierarchy.
          OlapMeasureImpl m = buildMeasure(measure, measureDimension);
          measures.put(measure.getUniqueName(), measure);
          cubeMeasures.put(measure.getUniqueName(), measure);
          cube.getMeasures().add(m);
        }

        // Takes the lowest unique name, e.g. [Measures].[Cost] before [Measures].[Sales], among
        // this cube's own measures.
        // firstKey throws NoSuchElementException when the map is empty.
        if (defaultMeasureName == null) {
          defaultMeasureName = (String) cubeMeasures.firstKey();
        }

        // Looks the name up in the schema-wide map and builds a fresh measure object, separate
        // from the one added to the cube's measure list, to set as the default member of the
        // measure hierarchy.
        OlapMeasureImpl defaultMeasure = buildMeasure((Measure) measures.get(defaultMeasureName), measureDimension);
        ((OlapHierarchyImpl) measureDimension.getDefaultHierarchy()).setDefaultMember(defaultMeasure);

        cubes.add(cube);
      }

      NamedList sharedDims = olapSchema.getSharedDimensions();
      int sharedDimsSize = sharedDims.size();
      // Skips repeated unique names within this schema's shared dimensions; duplicateDimensions
      // covers repeats across schemas and cubes.
      Set set = new TreeSet();
      for (int j = 0; j < sharedDimsSize; j++) {
        Dimension sharedDim = (Dimension) sharedDims.get(j);
        if (set.add(sharedDim.getUniqueName())) {
          OlapDimensionImpl dim = buildDimension(sharedDim, duplicateDimensions);
          if (dim.isMeasureDimension()) {
            Member m;
            try {
              m = sharedDim.getDefaultHierarchy().getDefaultMember();
            } catch (Exception e) {
              m = null;
            }

            // Without a readable default member, the lowest-named measure collected from this
            // schema's cubes is used. A default member whose name matches no collected measure
            // leaves measure null, and the hierarchy's default member stays unset.
            Measure measure = null;
            if (m == null) {
              measure = (Measure) measures.get(measures.firstKey());
            } else {
              measure = (Measure) measures.get(m.getUniqueName());
            }

            if (measure != null) {
              ((OlapHierarchyImpl) dim.getDefaultHierarchy()).setDefaultMember(
                      buildMeasure(measure, dim));
            }
          }
          // Only shared dimensions go into the schema's dimension list; cube dimensions stay on
          // their cubes.
          dimensions.add(dim);
        }
      }
    }

    schema.setDimensions(dimensions);
    schema.setCubes(cubes);
    return schema;
  }

  /**
   * Returns the cached dimension when its hierarchies match the olap4j ones by unique name in the
   * same order. For example, cached [Time].[Time], [Time].[Fiscal] matches olap4j [Time].[Time],
   * [Time].[Fiscal]. A different count or order builds a new dimension instead, which then
   * replaces the cache entry.
   */
  private OlapDimensionImpl buildDimension(Dimension olapDim, Map map) throws OlapException {
    OlapDimensionImpl dim = (OlapDimensionImpl) map.get(olapDim.getUniqueName());
    if (dim != null) {
      List hiers1 = dim.getHierarchies();
      List hiers2 = olapDim.getHierarchies();
      int size = hiers1.size();
      if (size == hiers2.size()) {
        boolean flag = true;
        for (int i = 0; i < size; i++) {
          OlapHierarchy hier1 = (OlapHierarchy) hiers1.get(i);
          Hierarchy hier2 = (Hierarchy) hiers2.get(i);
          if (hier1.getID().equals(hier2.getUniqueName())) {
            continue;
          }
          flag = false;
          break;
        }

        if (flag) {
          return dim;
        }
      }
    }
    // Measure dimensions are built fresh on every call and never enter the cache (see the put at
    // the end).
    boolean measure = (olapDim.getDimensionType() == Dimension.Type.MEASURE);
    dim = new OlapDimensionImpl(olapDim.getName(),
            olapDim.getUniqueName(),
            getCaption(olapDim),
            getDescription(olapDim),
            measure);
    Set hierSet = new TreeSet();
    List hiers = olapDim.getHierarchies();
    int size = hiers.size();
    for (int i = 0; i < size; i++) {
      Hierarchy olapHier = (Hierarchy) hiers.get(i);
      // A hierarchy with a repeated unique name is added once. Levels below are de-duplicated the
      // same way within each hierarchy, keeping the first occurrence and the olap4j order.
      if (hierSet.add(olapHier.getUniqueName())) {
        OlapHierarchyImpl hier = new OlapHierarchyImpl(olapHier.getName(),
                olapHier.getUniqueName(),
                getCaption(olapHier),
                getDescription(olapHier),
                dim,
                olapHier.hasAll());
        dim.getHierarchies().add(hier);
        List lvs = olapHier.getLevels();
        int levelSize = lvs.size();
        Set levelSet = new TreeSet();
        for (int j = 0; j < levelSize; j++) {
          Level olapLevel = (Level) lvs.get(j);
          if (levelSet.add(olapLevel.getUniqueName())) {

            OlapLevelImpl lv = new OlapLevelImpl(olapLevel.getName(),
                    olapLevel.getUniqueName(),
                    getCaption(olapLevel),
                    getDescription(olapLevel),
                    hier);

            hier.getLevels().add(lv);

          }
        }

        // Non-measure hierarchies get their default member now, attached to the level with the
        // same unique name among the levels just built. Measure hierarchies get theirs later from
        // buildSchema through buildMeasure.
        if (!dim.isMeasureDimension()) {
          Member olapMember = olapHier.getDefaultMember();
          OlapLevelImpl lv = (OlapLevelImpl) OlapUtils.findLevelByID(hier,
                  olapMember.getLevel().getUniqueName());

          hier.setDefaultMember(new OlapMemberImpl(olapMember.getName(),
                  (olapMember.getUniqueName()),
                  getCaption(olapMember),
                  getDescription(olapMember),
                  lv));
        }
      }
    }
    // Picks the built hierarchy whose unique name matches olap4j's default hierarchy, so that
    // buildMeasure's lookup through getDefaultHierarchy works for this dimension.
    String name = olapDim.getDefaultHierarchy().getUniqueName();

    dim.setDefaultHierarchy(
            (OlapHierarchyImpl) OlapUtils.findHierarchyByID(dim, name));
    if (measure == false) {
      map.put(olapDim.getUniqueName(), dim);
    }
    return dim;
  }

  /**
   * Maps the olap4j datatype twice, once to a Java value class and once to an OlapType, and treats
   * non-Measure members as VARIANT. The two mappings differ: CURR gives Double but
   * OlapType.VARIANT, while BOOLEAN, UNSIGNED_SHORT and UNSIGNED_INTEGER give Object with their
   * own OlapType. The measure sits on the first level of dim's default hierarchy, so dim needs a
   * default hierarchy with at least one level.
   */
  public OlapMeasureImpl buildMeasure(Member olapMember, OlapDimensionImpl dim) {
    Class c;
    Datatype datatype = olapMember instanceof Measure ?
            ((Measure) olapMember).getDatatype() :
            Datatype.VARIANT;

    if (datatype == Datatype.DOUBLE) {
      // Class objects are loaded on first need and kept in static fields shared by all builders.
      c = doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass;
    } else if (datatype == Datatype.INTEGER) {
      c = integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass;
    } else if (datatype == Datatype.STRING) {
      c = stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass;
    } else if (datatype == Datatype.LARGE_INTEGER) {
      c = longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass;
    } else if (datatype == Datatype.CURR || datatype == Datatype.CURRENCY) {
      c = doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass;
    } else if (datatype == Datatype.VARIANT) {
      c = objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
    } else {
      c = objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
    }

    OlapType type;

    if (datatype == Datatype.DOUBLE) {
      type = OlapType.DOUBLE;
    } else if (datatype == Datatype.INTEGER) {
      type = OlapType.INTEGER;
    } else if (datatype == Datatype.STRING) {
      type = OlapType.STRING;
    } else if (datatype == Datatype.LARGE_INTEGER) {
      type = OlapType.LARGE_INTEGER;
    } else if (datatype == Datatype.CURRENCY) {
      type = OlapType.CURRENCY;
    } else if (datatype == Datatype.VARIANT) {
      type = OlapType.VARIANT;
    } else if (datatype == Datatype.BOOLEAN) {
      type = OlapType.BOOLEAN;
    } else if (datatype == Datatype.UNSIGNED_SHORT) {
      type = OlapType.UNSIGNED_SHORT;
    } else if (datatype == Datatype.UNSIGNED_INTEGER) {
      type = OlapType.UNSIGNED_INTEGER;
    } else {
      type = OlapType.VARIANT;
    }

    // Index 0 means an empty level list makes get throw here.
    OlapLevelImpl level = (OlapLevelImpl) dim.getDefaultHierarchy().getLevels().get(0);
    return new OlapMeasureImpl(olapMember.getName(),
            olapMember.getUniqueName(),
            getCaption(olapMember),
            getDescription(olapMember),
            c,
            type, level);
  }

  public OlapConnection getConnection() {
    return connection;
  }

  /**
   * Builds on the first call only. An OlapException is printed and leaves schema null, so null is
   * returned and the next call tries again.
   */
  public OlapSchema getSchema() {
    if (schema == null) {
      try {
        schema = buildSchema();
      } catch (OlapException e) {
        e.printStackTrace();
      }
    }
    return schema;
  }

  /**
   * A missing class surfaces as NoClassDefFoundError, an Error rather than a checked exception.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Filled lazily by buildMeasure and then reused by every instance.
   */
  static Class doubleClass, integerClass, stringClass, longClass, objectClass;
}
