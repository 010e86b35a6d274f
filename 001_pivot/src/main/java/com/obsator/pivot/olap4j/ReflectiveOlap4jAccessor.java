/*
 * Reads captions, descriptions and catalogs and looks up members on olap4j metadata by calling the
 * olap4j methods through reflection. Each needed Class is loaded on first use and cached in a
 * static field. Caption, description and catalog calls print any error and return null, while
 * member lookups wrap the error in an OlapException.
 */
package com.obsator.pivot.olap4j;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.MetadataElement;
import org.olap4j.metadata.NamedList;

/**
 * Accessor that calls olap4j metadata methods through reflection.
 */
class ReflectiveOlap4jAccessor extends OlapMetadataBuilder {

    /**
     * Loaded lazily and shared by all instances; loading one twice yields the same Class object,
     * so a repeated load does no harm.
     */
    static Class localeClass;
    static Class metadataElementClass;
    static Class olapConnectionClass;
    static Class stringArrayClass;
    static Class cubeClass;
    static Class setClass;

    public ReflectiveOlap4jAccessor(OlapConnection con) {
        super(con);
        EvaluationVersion.startEvaluation();
    }

    public String getCaption(MetadataElement e) {
        try {
            // The conditional assigns the static field on the first call and reuses it on later
            // calls.
            Class metaData_ = metadataElementClass == null ? 
                metadataElementClass = loadClass("org.olap4j.metadata.MetadataElement") :
                metadataElementClass;
            Class locale_ = localeClass == null ? 
                localeClass = loadClass("java.util.Locale") :
                localeClass;

            Method m = metaData_.getMethod("getCaption", locale_);

            // The single argument is a null Locale, wrapped in a one-element array so that
            // reflection receives one null argument rather than no arguments.
            return (String) m.invoke(e, new Object[] { null });
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public NamedList getCatalogs(OlapConnection con) {
        try {
            Class clazz_ = olapConnectionClass == null ? 
                olapConnectionClass = loadClass("org.olap4j.OlapConnection") :
                olapConnectionClass;
            // A null parameter-type array and a null argument array both select and call the
            // no-argument method.
            Method m = clazz_.getMethod("getCatalogs", (Class[]) null);
            return (NamedList) m.invoke(con, (Object[]) null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String getDescription(MetadataElement e) {
        try {
            Class metaData_ = metadataElementClass == null ? 
                metadataElementClass = loadClass("org.olap4j.metadata.MetadataElement") :
                metadataElementClass;
            Class locale_ = localeClass == null ? 
                localeClass = loadClass("java.util.Locale") :
                localeClass;
            Method m = metaData_.getMethod("getDescription", locale_);

            return (String) m.invoke(e, new Object[] { null });
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public Member findMember(Cube c, String[] mbrNames) throws OlapException {
        try {
            Class clazz_ = cubeClass == null ? 
                cubeClass = loadClass("org.olap4j.metadata.Cube") :
                cubeClass;
            // Class.forName needs the JVM binary name for array types, and this is the name of
            // String[].
            Class class_ = stringArrayClass == null ? 
                stringArrayClass = loadClass("[Ljava.lang.String;") :
                stringArrayClass;
            Method m = clazz_.getMethod("lookupMember", class_);
            // The name array is wrapped in an Object[] so that it is passed as one argument
            // instead of being spread out as the argument list.
            return (Member) m.invoke(c, new Object[] { mbrNames });
        }
        catch (Exception ex) {
            throw new OlapException(ex.toString());
        }
    }

    public List findMembers(Cube c, String[] mbrNames, Set types) throws OlapException {
        try {
            Class clazz_ = cubeClass == null ? 
                cubeClass = loadClass("org.olap4j.metadata.Cube") :
                cubeClass;
            Class class_ = setClass == null ? 
                setClass = loadClass("java.util.Set") :
                setClass;
            Class stringArr_ = stringArrayClass == null ? 
                stringArrayClass = loadClass("[Ljava.lang.String;") :
                stringArrayClass;
            // The parameter types are the type set first and then the names, matching the argument
            // order in the invoke call below.
            Method m = clazz_.getMethod("lookupMembers", class_, stringArr_);
            return (List) m.invoke(c, new Object[] { types, mbrNames });
        }
        catch (Exception ex) {
            throw new OlapException(ex.toString());
        }
    }

    /**
     * A missing class becomes NoClassDefFoundError, an Error rather than an Exception, so it
     * passes through the catch blocks above instead of being printed or converted.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
