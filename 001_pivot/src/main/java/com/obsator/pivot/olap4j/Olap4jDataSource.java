/*
 * Supplies an MDX data source backed by an olap4j connection. The constructor chooses a metadata
 * provider by probing the classpath for NameSegment. createSchema, getOlap4jConnection and
 * getMetadataBuilder all go through that provider, and createResolver returns a resolver linked
 * back to this data source.
 */
package com.obsator.pivot.olap4j;

import com.obsator.util.DriverVersion;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.mdx.MDXDataSource;
import com.obsator.pivot.olap.mdx.MDXResolver;
import com.obsator.pivot.olap.metadata.OlapSchema;

import org.olap4j.OlapConnection;
import org.olap4j.OlapDatabaseMetaData;

/**
 * Pivot Framework data source extension for the olap4j API.
 */
public class Olap4jDataSource extends MDXDataSource {
	private OlapMetadataProvider delegate;
	
	/**
	 * The connection goes to whichever provider is chosen and is not kept in a field of this
	 * class.
	 */
	public Olap4jDataSource(OlapConnection connection) {
		EvaluationVersion.startEvaluation();
		
		// the result of this driver check does not decide which accessor is used
		boolean directConnectionSupported;
		try {
			OlapDatabaseMetaData meta = connection.getMetaData();
			int driverMajor = meta.getDriverMajorVersion();
			int driverMinor = meta.getDriverMinorVersion();
			String name = meta.getDriverName().toLowerCase();
			String version = meta.getDriverVersion().toLowerCase();
			boolean isMondrian = name.indexOf("mondrian") != -1;
			DriverVersion driverVersion = new DriverVersion(version);
			if(isMondrian) {
				if(driverVersion.getMajor() < 3 || (driverVersion.getMajor() == 3 && driverVersion.getMinor() < 3)) {
					directConnectionSupported = false;
				} else {
					directConnectionSupported = true;
				}
			} else {
				if(driverVersion.getMajor() < 1 || (driverVersion.getMajor() >= 1 && driverMinor <= 293)) {
					directConnectionSupported = false;
				} else {
					directConnectionSupported = true;
				}
			}
		} catch(Exception ex) {
			directConnectionSupported = false;
		}
		
		// Stays true only when Class.forName finds the class; a ClassNotFoundException or any
		// other exception from the lookup sets it false.
		boolean olap4j105 = true;
		try {
			Class NameSegment = Class.forName("org.olap4j.mdx.NameSegment");
			if(NameSegment == null)
				olap4j105 = false;
		} catch(Exception ex0) {
			olap4j105 = false;
		}
			
		// When NameSegment is present (olap4j 1.x) the reflective builder is used, otherwise the
		// reflective accessor.
		if(olap4j105)
			this.delegate = new ReflectiveOlapBuilder(connection);
		else
			this.delegate = new ReflectiveOlap4jAccessor(connection);
	}
	
	protected MDXResolver createResolver() {
		Olap4jResolver resolver = new Olap4jResolver();
		// Each call builds a new resolver and links it to this instance.
		resolver.setDataSource(this);
		return resolver;
	}
	
	/**
	 * The connection is read from the provider rather than from a field here.
	 */
	public OlapConnection getOlap4jConnection() {
		return this.delegate.getConnection();
	}
	
	/**
	 * The schema comes entirely from the provider chosen in the constructor.
	 */
	protected OlapSchema createSchema() {
		return this.delegate.getSchema();
	}
	
	/**
	 * Package-private, so only classes in this package can reach the provider.
	 */
	OlapMetadataProvider getMetadataBuilder() {
		return delegate;
	}
}
