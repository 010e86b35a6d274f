package com.obsator.pivot.olap.metadata;

import java.io.Serializable;

/**
 * Class to represent an <i>OLAP</i> type. An <code>OlapType</code>
 * contains a name and a code. The code corresponds to the integer value
 * of the type in OLE DB.
 */
public interface OlapType {
    /**
     * Each constant pairs an OLE DB type identifier with its OLE DB numeric code. getName returns
     * the identifier, for example "DBTYPE_I4".
     */
    public static final OlapType INTEGER 
        = new DefType("DBTYPE_I4", 3);
    public static final OlapType DOUBLE 
        = new DefType("DBTYPE_R8", 5);
    public static final OlapType CURRENCY 
        = new DefType("DBTYPE_CY", 6);
    public static final OlapType BOOLEAN 
        = new DefType("DBTYPE_BOOL", 11);
    public static final OlapType VARIANT 
        = new DefType("DBTYPE_VARIANT", 12);
    public static final OlapType UNSIGNED_SHORT 
        = new DefType("DBTYPE_UI2", 18);
    public static final OlapType UNSIGNED_INTEGER 
        = new DefType("DBTYPE_UI4", 19);
    public static final OlapType LARGE_INTEGER 
        = new DefType("DBTYPE_I8", 20);
    public static final OlapType STRING 
        = new DefType("DBTYPE_WSTR", 130);

    /**
     * A class implementing the <code>OlapType</code> interface
     * using OLE DB datatypes.
     */
    static final class DefType implements OlapType, Serializable {
        /**
         * DefType does not override equals, so types compare by identity. The constants here are
         * the shared instances, and a deserialized DefType is a separate object from them.
         */
        String typeName;
        int typeCode;

        /**
         * Constructor.
         * @param tName the name of the OLE DB type
         * @param tCode the code of the OLE DB type
         */
        DefType(String tName, int tCode) {
            typeName = tName;
            typeCode = tCode;
        }

        /**
         * Returns the name.
         * @return the name
         **/
        public String getName() {
            return typeName;
        }

        /**
         * Returns a string representation of this type.
         * @return a string representation of this type
         */
        public String toString() {
            // toString and getName both return the OLE DB name, so printing a type shows, for
            // example, "DBTYPE_WSTR".
            return typeName;
        }
    }

    /**
     *  Returns the name.
     *  @return a the name
     */
    public String getName();
}
