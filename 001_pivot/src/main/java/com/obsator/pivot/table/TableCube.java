/*
 * Table-backed cube that owns its dimensions and measures and builds measure definitions. A cube
 * built from a name gets its own Measures dimension with one hierarchy and one level, and each
 * created measure is attached to that level. Standard measures get an AggregatorResolver seeded
 * with the default aggregator for every dimension present at creation, so dimensions should be
 * added first. Once a data source is set the cube counts as compiled: measure changes are reported
 * to the data source and supported locales can no longer change.
 */
package com.obsator.pivot.table;

import com.obsator.util.CurrencyChecker;
import com.obsator.pivot.olap.metadata.DimensionList;
import com.obsator.pivot.olap.metadata.LocaleList;
import com.obsator.pivot.olap.metadata.MeasureList;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapSchema;
import com.obsator.pivot.olap.metadata.OlapType;
import com.obsator.pivot.table.aggregator.Aggregators;

import java.util.Locale;

public class TableCube extends AbstractTableObject implements OlapCube {
	protected OlapSchema schema;
	protected DimensionList dimensions;
	protected MeasureList measures;
	/**
	 * The Measures dimension whose first level receives every measure created here.
	 */
	private TableDimension measureDimension;
	private LocaleList supportedLocales;
	/**
	 * A non-null data source marks the cube as compiled.
	 */
	private transient TableDataSource dataSource;
	
	/**
	 * Copy form starts with empty dimension and measure lists and does not set measureDimension,
	 * so getMeasureLevel needs setMeasureDimension called first.
	 */
	TableCube(OlapCube parent, TableSchema schema) {
		super(parent);
		this.schema = schema;
		dimensions = new DimensionList();
		measures = new MeasureList();
		supportedLocales = parent.getSupportedLocales();
	}
	
	/**
	 * The hierarchy constructor registers itself with measureDimension, so the level created here
	 * becomes level 0 for getMeasureLevel; supported locales start null.
	 */
	TableCube(String name) {
		super(name);
		dimensions = new DimensionList();
		measures = new MeasureList();
		measureDimension = new TableDimension("Measures");
		measureDimension.setMeasureDimension(true);
		TableHierarchy dimensionHierarchy = new TableHierarchy("Measures", measureDimension);
		dimensionHierarchy.createLevel("measureLevel", null);
	}
	
	/**
	 * An already listed dimension is ignored; measures created earlier get no aggregator entry for
	 * a dimension added later.
	 */
	public void addDimension(TableDimension dimension) {
		if(!dimensions.contains(dimension))
			dimensions.add(dimension);
	}
	
	/**
	 * A repeat registration does nothing; otherwise a compiled cube reports the new measure to its
	 * data source with the flag true.
	 */
	private void registerMeasure(TableMeasure measure) {
		if(measures.contains(measure))
			return;
		
		measures.add(measure);
		if(dataSource != null)
			dataSource.invalidateMeasure(measure, this, true);
	}
	
	/**
	 * Allowed only before compilation; the locale list is created on the first add.
	 */
	public void addSupportedLocale(Locale locale) {
		if(dataSource != null)
			throw new RuntimeException("cannot modify supported locales when cube is compiled");
		
		if(supportedLocales == null) {
			supportedLocales = new LocaleList();
		}
		
		supportedLocales.add(locale);
	}
	
	void setDataSource(TableDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Builds the measure on the measure level and registers it in one step.
	 */
	public DerivedTableMeasure createDerivedMeasure(String name, Class dataType, OlapType type,
			TableMeasure inputMeasure, DerivedMeasureAggregator aggregator) {
		DerivedMeasureEvaluator definition = new DerivedMeasureEvaluator(aggregator);
		DerivedTableMeasure measure = new DerivedTableMeasure(name, dataType,
				type, definition, inputMeasure, getMeasureLevel());
		registerMeasure(measure);
		return measure;
	}
	
	/**
	 * Derives the OLAP type from the Java class; for example Double.class gives DOUBLE.
	 */
	public DerivedTableMeasure createDerivedMeasure(String name, Class dataType,
			TableMeasure inputMeasure, DerivedMeasureAggregator aggregator) {
		return createDerivedMeasure(name, dataType, typeOf(dataType),
				inputMeasure, aggregator);
	}
	
	/**
	 * Defaults to a sum aggregator for every current dimension and a leaf aggregator that reads
	 * the given column.
	 */
	public StandardTableMeasure createMeasure(String name, Class dataType,
			int column) {
		return createMeasure(name, dataType, column, Aggregators.getSum());
	}
	
	public StandardTableMeasure createMeasure(String name, Class dataType,
			int column, StandardMeasureAggregator defaultAggregator) {
		return createMeasure(name, dataType, new DefaultTableLeafAggregator(
				column), defaultAggregator);
	}
	
	StandardTableMeasure addStandardMeasure(String name, Class dataType, OlapType type,
			AggregatorResolver definition) {
		StandardTableMeasure sm = new StandardTableMeasure(name, dataType,  type, definition, getMeasureLevel());
		registerMeasure(sm);
		return sm;
	}

	/**
	 * Example: with dimensions Region and Time the resolver gets defaultAggregator for both, while
	 * a dimension added after this call has no entry.
	 */
	public StandardTableMeasure createMeasure(String name, Class dataType,
			OlapType type, TableLeafAggregator leafAggregator,
			StandardMeasureAggregator defaultAggregator) {
		AggregatorResolver aggregatorSelector = new AggregatorResolver(leafAggregator);
		for(int i = 0; i < dimensions.size(); i++) {
			TableDimension dimension = (TableDimension)dimensions.get(i);
			aggregatorSelector.addAggregator(defaultAggregator, dimension);
		}

		return addStandardMeasure(name, dataType, type, aggregatorSelector);
	}	
	
	StandardTableMeasure addStandardMeasure(String name, Class dataType, AggregatorResolver definition) {
		return addStandardMeasure(name, dataType, typeOf(dataType), definition);
	}

	public StandardTableMeasure createMeasure(String name, Class dataType,
			TableLeafAggregator leafAggregator) {
		return createMeasure(name, dataType, leafAggregator, Aggregators.getSum());
	}

	/**
	 * Same as the typed form above, except that the OLAP type comes from typeOf.
	 */
	public StandardTableMeasure createMeasure(String name, Class dataType,
			TableLeafAggregator leafAggregator,
			StandardMeasureAggregator defaultAggregator) {
		AggregatorResolver aggregatorSelector = new AggregatorResolver(leafAggregator);
		for(int i = 0; i < dimensions.size(); i++) {
			TableDimension dimension = (TableDimension)dimensions.get(i);
			aggregatorSelector.addAggregator(defaultAggregator, dimension);
		}
		return addStandardMeasure(name, dataType, aggregatorSelector);
	}	
	
	public DimensionList getDimensions() {
		return dimensions;
	}
	
	public OlapDimension getMeasureDimension() {
		return measureDimension;
	}
	
	/**
	 * Takes level 0 of the measure dimension's default hierarchy, which is its first hierarchy
	 * unless another was set.
	 */
	private TableLevel getMeasureLevel() {
		return (TableLevel) measureDimension.getDefaultHierarchy().getLevels().get(0);
	}
	
	public MeasureList getMeasures() {
		return measures;
	}
	
	public OlapSchema getSchema() {
		return schema;
	}
	
	public LocaleList getSupportedLocales() {
		return supportedLocales;
	}
	
	// Maps a Java value class to its OLAP type; class objects are looked up lazily and cached.
	private static OlapType typeOf(Class dataType) {
		// Classes are tested in order: Float and Double both give DOUBLE, Short gives
		// UNSIGNED_SHORT and Long gives LARGE_INTEGER. Classes that CurrencyChecker accepts give
		// CURRENCY, and all others give VARIANT.
		OlapType type = null;
		if(dataType == (integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer"))))
			type = OlapType.INTEGER;
		else
			if(dataType == (doubleClass != null ? doubleClass : (doubleClass = loadClass("java.lang.Double"))))
			type = OlapType.DOUBLE;
		else
			if(dataType == (booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean"))))
			type = OlapType.BOOLEAN;
		else
			if(dataType == (shortClass != null ? shortClass : (shortClass = loadClass("java.lang.Short"))))
			type = OlapType.UNSIGNED_SHORT;
		else
			if(dataType == (longClass != null ? longClass : (longClass = loadClass("java.lang.Long"))))
			type = OlapType.LARGE_INTEGER;
		else
			if(dataType == (floatClass != null ? floatClass : (floatClass = loadClass("java.lang.Float"))))
			type = OlapType.DOUBLE;
		else
			if(dataType == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))))
			type = OlapType.STRING;
		else
			if(CurrencyChecker.isCurrency(dataType))
				type = OlapType.CURRENCY;
		else
			type = OlapType.VARIANT;
		return type;
	}	
	
	public void removeDimension(TableDimension dimension) {
		dimensions.remove(dimension);		
	}
	
	/**
	 * Detaches the measure from its level before removing it, and a compiled cube reports the
	 * removal with the flag false.
	 */
	void removeMeasure(TableMeasure measure) {
		measure.setLevel((TableLevel) null);
		measures.remove(measure);
		if(dataSource != null)
			dataSource.invalidateMeasure(measure, this, false);
	}

	/**
	 * Returns false when no locale was ever added, and throws once the cube is compiled.
	 */
	public boolean removeSupportedLocale(Locale locale) {
		if(dataSource != null)
			throw new RuntimeException("cannot modify supported locales when cube is compiled");
		
		if(supportedLocales == null)
			return false;
		else
			return supportedLocales.remove(locale);
	}

	void setMeasureDimension(TableDimension measureDimension) {
		this.measureDimension = measureDimension;
	}
	
	void setSchema(TableSchema schema) {
		this.schema = schema;
	}
	
	/**
	 * Turns a missing class into NoClassDefFoundError, which callers do not have to declare.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	/**
	 * Cache fields that typeOf fills on first use.
	 */
	static Class integerClass;
	static Class doubleClass;
	static Class booleanClass;
	static Class shortClass;
	static Class longClass;
	static Class floatClass;
	static Class stringClass;
	
}
