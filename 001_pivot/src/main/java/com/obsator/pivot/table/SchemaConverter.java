/*
 * Converts a table-side schema tree (TableSchema, TableCube, TableDimension and their children)
 * into a tree of private copy objects implementing the Olap metadata interfaces, and back again.
 * toOlapSchema walks the schema dimensions, then each cube's dimensions, measure dimension and
 * measures, building fresh copies that point at each other rather than at the source.
 * toTableSchema runs the same walk in the other direction and casts hierarchies, default members
 * and measures to the copy classes, so its input must be such a copy tree, for example one
 * returned by toOlapSchema. Hierarchy and member ordinals travel with the copies and are restored
 * with setOrdinal on the way back; getInstance hands out one shared converter.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.metadata.CubeList;
import com.obsator.pivot.olap.metadata.DimensionList;
import com.obsator.pivot.olap.metadata.HierarchyList;
import com.obsator.pivot.olap.metadata.LevelList;
import com.obsator.pivot.olap.metadata.LocaleList;
import com.obsator.pivot.olap.metadata.MeasureList;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.metadata.OlapObject;
import com.obsator.pivot.olap.metadata.OlapSchema;
import com.obsator.pivot.olap.metadata.OlapType;

import java.io.Serializable;
import java.util.List;

class SchemaConverter {
    private static SchemaConverter instance;

    /**
     * Root of the copy tree; both lists start empty and toOlapSchema fills them.
     */
    private static class SchemaCopy extends ObjectCopy implements OlapSchema {
        private static final long serialVersionUID4 = 1L;

        protected DimensionList dimensions;
        protected CubeList cubes = new CubeList();

        public SchemaCopy(OlapSchema other) {
            super(other);
            dimensions = new DimensionList();
        }

        public CubeList getCubes() {
            return cubes;
        }

        public DimensionList getDimensions() {
            return dimensions;
        }
    }

    /**
     * Keeps the measure-dimension flag from its source; the hierarchies and the default hierarchy
     * are filled in afterwards by buildCopyDimension.
     */
    private static class DimensionCopy extends ObjectCopy implements OlapDimension {
        private static final long serialVersionUID3 = 1L;

        protected HierarchyList hierarchies;
        private HierarchyCopy defaultHierarchy;
        private boolean measureDimension;

        public DimensionCopy(OlapDimension other) {
            super(other);
            measureDimension = other.isMeasureDimension();
            hierarchies = new HierarchyList();
        }

        public OlapHierarchy getDefaultHierarchy() {
            return defaultHierarchy;
        }

        public HierarchyList getHierarchies() {
            return hierarchies;
        }

        public boolean isMeasureDimension() {
            return measureDimension;
        }

        public void setDefaultHierarchy(HierarchyCopy value) {
            defaultHierarchy = value;
        }
    }

    /**
     * Takes a TableHierarchy so the constructor can read its ordinal, which buildTableDimension
     * later reads back straight from the field.
     */
    private static class HierarchyCopy extends ObjectCopy implements OlapHierarchy {
        private static final long serialVersionUID5 = 1L;

        protected DimensionCopy dimension;
        protected LevelList levels;
        protected MemberCopy defaultMember;
        protected boolean hasAllFlag;
        protected int ordinal;

        public HierarchyCopy(TableHierarchy other, DimensionCopy dimension) {
            super(other);
            this.dimension = dimension;
            ordinal = other.getOrdinal();
            hasAllFlag = other.hasAll();
            levels = new LevelList();
        }

        public OlapDimension getDimension() {
            return dimension;
        }

        public boolean hasAll() {
            return hasAllFlag;
        }

        public OlapMember getDefaultMember() {
            return defaultMember;
        }

        public LevelList getLevels() {
            return levels;
        }

        public void setDefaultMember(MemberCopy member) {
            defaultMember = member;
        }
    }

    private static class LevelCopy extends ObjectCopy implements OlapLevel {
        private static final long serialVersionUID8 = 1L;

        protected HierarchyCopy hierarchy;

        public LevelCopy(OlapLevel other, HierarchyCopy hierarchy) {
            super(other);
            this.hierarchy = hierarchy;
        }

        public OlapHierarchy getHierarchy() {
            return hierarchy;
        }
    }

    /**
     * Carries the Java and OLAP data types of the source measure; getMemberCount always returns 0
     * here instead of the count stored by MemberCopy.
     */
    private static class MeasureCopy extends MemberCopy implements OlapMeasure {
        private static final long serialVersionUID7 = 1L;

        protected Class javaDataType;
        protected OlapType dataType;

        public MeasureCopy(TableMeasure other, LevelCopy level) {
            super(other, level);
            javaDataType = other.getJavaDataType();
            dataType = other.getDataType();
        }

        public Class getJavaDataType() {
            return javaDataType;
        }

        public OlapType getDataType() {
            return dataType;
        }

        public int getMemberCount() {
            return 0;
        }
    }

    /**
     * ordinal is package-visible so the converter can read it directly from the copy when it
     * rebuilds table members; the constructor always overwrites the initial -1.
     */
    private static class MemberCopy extends ObjectCopy implements OlapMember {
        private static final long serialVersionUID2 = 1L;

        private LevelCopy level;
        private int memberCount;
        int ordinal = -1;

        public MemberCopy(TableMember other, LevelCopy level) {
            super(other);
            memberCount = other.getMemberCount();
            ordinal = other.getOrdinal();
            this.level = level;
        }

        public OlapLevel getLevel() {
            return level;
        }

        public int getMemberCount() {
            return memberCount;
        }
    }

    /**
     * The dimension and measure lists start empty and are filled by toOlapSchema; the supported
     * locale list is the source's own object, not a copy.
     */
    private static class CubeCopy extends ObjectCopy implements OlapCube {
        private static final long serialVersionUID6 = 1L;

        protected DimensionList dimensions;
        protected MeasureList measures;
        protected SchemaCopy schema;
        private DimensionCopy measureDimension;
        private LocaleList supportedLocales;

        public CubeCopy(OlapCube other, SchemaCopy schema) {
            super(other);
            this.schema = schema;
            dimensions = new DimensionList();
            measures = new MeasureList();
            supportedLocales = other.getSupportedLocales();
        }

        public DimensionList getDimensions() {
            return dimensions;
        }

        public MeasureList getMeasures() {
            return measures;
        }

        public OlapSchema getSchema() {
            return schema;
        }

        public OlapDimension getMeasureDimension() {
            return measureDimension;
        }

        public LocaleList getSupportedLocales() {
            return supportedLocales;
        }

        /**
         * Static so the converter can set the private field from outside; returns the dimension it
         * was given.
         */
        static DimensionCopy setMeasureDimension(CubeCopy cube, DimensionCopy dimension) {
            cube.measureDimension = dimension;
            return dimension;
        }
    }

    /**
     * Base of every copy class: takes name, ID, description and caption from the source at
     * construction, so later changes to the source are not reflected; toString returns the name.
     */
    private static abstract class ObjectCopy implements OlapObject, Serializable {
        private static final long serialVersionUID1 = 1L;

        protected String name;
        protected String id;
        protected String description;
        protected String caption;

        protected ObjectCopy(OlapObject other) {
            name = other.getName();
            id = other.getID();
            description = other.getDescription();
            caption = other.getCaption();
        }

        public String getCaption() {
            return caption;
        }

        public String getDescription() {
            return description;
        }

        public String getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String toString() {
            return name;
        }
    }

    private SchemaConverter() {
        EvaluationVersion.startEvaluation();
    }

    /**
     * For each hierarchy of a copy dimension, creates a TableHierarchy carrying the stored
     * ordinal, copies its levels in order, and marks the default hierarchy. Only the default
     * member is rebuilt; no other members are copied.
     */
    private TableDimension buildTableDimension(OlapDimension dimension) {
        TableDimension copyDimension = new TableDimension(dimension);

        List hierarchies = dimension.getHierarchies();
        for (int j = 0; j < hierarchies.size(); j++) {
            HierarchyCopy originalHierarchy = (HierarchyCopy) hierarchies.get(j);
            TableHierarchy copyHierarchy = new TableHierarchy(originalHierarchy, copyDimension);
            copyHierarchy.setOrdinal(originalHierarchy.ordinal);
            List levels = originalHierarchy.getLevels();
            for (int k = 0; k < levels.size(); k++) {
                OlapLevel originalLevel = (OlapLevel) levels.get(k);
                TableLevel copyLevel = new TableLevel(originalLevel, copyHierarchy);
                copyHierarchy.getLevels().add(copyLevel);
            }

            // Matched by object identity, so the default is set only when the source's default
            // hierarchy is one of the entries in its own hierarchy list.
            if (originalHierarchy == dimension.getDefaultHierarchy()) {
                copyDimension.setDefaultHierarchy(copyHierarchy);
            }

            // Each hierarchy needs a default member. Its level is looked up by ID in copyHierarchy
            // after all levels were added, so the new member points at the new TableLevel rather
            // than at a LevelCopy.
            MemberCopy defaultMember = (MemberCopy) originalHierarchy.getDefaultMember();
            TableLevel defaultLevel =
                    (TableLevel) OlapUtils.findLevelByID(copyHierarchy, defaultMember.getLevel().getID());
            TableMember copyDefaultMember = new TableMember(defaultMember, defaultLevel);
            copyDefaultMember.setOrdinal(defaultMember.ordinal);
            copyHierarchy.setDefaultMember(copyDefaultMember);
            copyDimension.getHierarchies().add(copyHierarchy);
        }
        return copyDimension;
    }

    /**
     * Table-to-copy counterpart of buildTableDimension: source hierarchies must be TableHierarchy
     * and default members TableMember. The new MemberCopy picks up its ordinal in its constructor
     * rather than through a setOrdinal call.
     */
    private DimensionCopy buildCopyDimension(OlapDimension originalDimension) {
        DimensionCopy copyDimension = new DimensionCopy(originalDimension);

        List hierarchies = originalDimension.getHierarchies();
        for (int j = 0; j < hierarchies.size(); j++) {
            TableHierarchy originalHierarchy = (TableHierarchy) hierarchies.get(j);
            HierarchyCopy copyHierarchy = new HierarchyCopy(originalHierarchy, copyDimension);
            List levels = originalHierarchy.getLevels();
            for (int k = 0; k < levels.size(); k++) {
                OlapLevel originalLevel = (OlapLevel) levels.get(k);
                LevelCopy copyLevel = new LevelCopy(originalLevel, copyHierarchy);
                copyHierarchy.getLevels().add(copyLevel);
            }

            if (originalHierarchy == originalDimension.getDefaultHierarchy()) {
                copyDimension.setDefaultHierarchy(copyHierarchy);
            }

            TableMember originalDefaultMember = (TableMember) originalHierarchy.getDefaultMember();
            LevelCopy copyDefaultLevel = (LevelCopy) OlapUtils.findLevelByID(copyHierarchy,
                    originalDefaultMember.getLevel().getID());
            MemberCopy copyDefaultMember = new MemberCopy(originalDefaultMember, copyDefaultLevel);
            copyHierarchy.setDefaultMember(copyDefaultMember);
            copyDimension.getHierarchies().add(copyHierarchy);
        }
        return copyDimension;
    }

    /**
     * Schema-level dimensions and each cube's dimensions are converted separately, so a dimension
     * listed in both places yields two unrelated TableDimension objects.
     */
    public TableSchema toTableSchema(OlapSchema object) {
        TableSchema schema = new TableSchema(object);

        List objectDimensions = object.getDimensions();
        for (int i = 0; i < objectDimensions.size(); i++) {
            OlapDimension originalDimension = (OlapDimension) objectDimensions.get(i);
            TableDimension dimension = buildTableDimension(originalDimension);
            schema.getDimensions().add(dimension);
        }

        List cubes = object.getCubes();

        for (int i = 0; i < cubes.size(); i++) {
            OlapCube originalCube = (OlapCube) cubes.get(i);
            TableCube copyCube = new TableCube(originalCube, schema);
            List cubeDimensions = originalCube.getDimensions();
            for (int j = 0; j < cubeDimensions.size(); j++) {
                OlapDimension originalDimension = (OlapDimension) cubeDimensions.get(j);
                TableDimension dimension = buildTableDimension(originalDimension);
                copyCube.getDimensions().add(dimension);
            }
            // The cube joins the schema before its measure dimension and measures are filled in
            // below.
            schema.getCubes().add(copyCube);

            TableDimension copyMeasureDimension = buildTableDimension(originalCube.getMeasureDimension());
            copyCube.setMeasureDimension(copyMeasureDimension);
            // Every measure hangs off the first level of the copied measure dimension's default
            // hierarchy, so that dimension needs a default hierarchy with at least one level.
            TableLevel measureLevel = (TableLevel) copyMeasureDimension.getDefaultHierarchy().getLevels().get(0);

            List measures = originalCube.getMeasures();
            for (int j = 0; j < measures.size(); j++) {
                MeasureCopy originalMeasure = (MeasureCopy) measures.get(j);
                TableMeasure copyMeasure = new StandardTableMeasure(originalMeasure, measureLevel);
                normalizeDataType(copyMeasure);
                copyMeasure.setOrdinal(originalMeasure.ordinal);
                copyCube.getMeasures().add(copyMeasure);
            }
        }

        return schema;
    }

    // Replaces a deserialized type with the matching shared OlapType constant.
    private void normalizeDataType(TableMeasure measure) {
        OlapType type = measure.getDataType();
        // Matching is by type name; a name that matches none of the nine constants keeps the
        // original object, and setType is called either way.
        if (type.getName().equals(OlapType.BOOLEAN.getName())) {
            type = OlapType.BOOLEAN;
        } else if (type.getName().equals(OlapType.CURRENCY.getName())) {
            type = OlapType.CURRENCY;
        } else if (type.getName().equals(OlapType.DOUBLE.getName())) {
            type = OlapType.DOUBLE;
        } else if (type.getName().equals(OlapType.INTEGER.getName())) {
            type = OlapType.INTEGER;
        } else if (type.getName().equals(OlapType.LARGE_INTEGER.getName())) {
            type = OlapType.LARGE_INTEGER;
        } else if (type.getName().equals(OlapType.STRING.getName())) {
            type = OlapType.STRING;
        } else if (type.getName().equals(OlapType.UNSIGNED_INTEGER.getName())) {
            type = OlapType.UNSIGNED_INTEGER;
        } else if (type.getName().equals(OlapType.UNSIGNED_SHORT.getName())) {
            type = OlapType.UNSIGNED_SHORT;
        } else if (type.getName().equals(OlapType.VARIANT.getName())) {
            type = OlapType.VARIANT;
        }
        measure.setType(type);
    }

    /**
     * Creates the converter on first use; because the method is synchronized, concurrent first
     * calls still produce only one instance.
     */
    public static synchronized SchemaConverter getInstance() {
        if (instance == null) {
            instance = new SchemaConverter();
            EvaluationVersion.startEvaluation();
        }
        return instance;
    }

    /**
     * Same walk as toTableSchema in the opposite direction: cube measures must be TableMeasure,
     * and each MeasureCopy keeps its ordinal and data types through its constructors. Schema and
     * cube dimensions again become separate copies, and each cube's measures hang off level 0 of
     * its copied measure dimension's default hierarchy.
     */
    public OlapSchema toOlapSchema(TableSchema object) {
        SchemaCopy newSchema = new SchemaCopy(object);

        List objectDimensions = object.getDimensions();
        for (int i = 0; i < objectDimensions.size(); i++) {
            OlapDimension originalDimension = (OlapDimension) objectDimensions.get(i);
            DimensionCopy dimension = buildCopyDimension(originalDimension);
            newSchema.getDimensions().add(dimension);
        }

        List cubes = object.getCubes();

        for (int i = 0; i < cubes.size(); i++) {
            OlapCube originalCube = (OlapCube) cubes.get(i);
            CubeCopy copyCube = new CubeCopy(originalCube, newSchema);
            List cubeDimensions = originalCube.getDimensions();
            for (int j = 0; j < cubeDimensions.size(); j++) {
                OlapDimension originalDimension = (OlapDimension) cubeDimensions.get(j);
                DimensionCopy dimension = buildCopyDimension(originalDimension);
                copyCube.getDimensions().add(dimension);
            }
            newSchema.getCubes().add(copyCube);

            DimensionCopy copyMeasureDimension = buildCopyDimension(originalCube.getMeasureDimension());
            CubeCopy.setMeasureDimension(copyCube, copyMeasureDimension);
            LevelCopy measureLevel = (LevelCopy) copyMeasureDimension.getDefaultHierarchy().getLevels().get(0);

            List measures = originalCube.getMeasures();
            for (int j = 0; j < measures.size(); j++) {
                TableMeasure originalMeasure = (TableMeasure) measures.get(j);
                MeasureCopy copyMeasure = new MeasureCopy(originalMeasure, measureLevel);
                copyCube.getMeasures().add(copyMeasure);
            }
        }

        return newSchema;
    }
}
