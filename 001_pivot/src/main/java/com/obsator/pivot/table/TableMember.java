/*
 * Member of a table level that holds its level, a member count and an ordinal, the last two
 * starting at -1 until set. The ordinal is the value CellMap places in the member's hierarchy slot
 * when it builds cell keys. The copying constructor takes the member count but leaves the ordinal
 * at -1, so SchemaConverter sets it afterwards.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMember;

public class TableMember extends AbstractTableObject implements OlapMember {
    protected OlapLevel level;
    private int memberCount = -1;
    private int ordinal = -1;

    TableMember(OlapMember other, TableLevel level) {
        super(other);
        memberCount = other.getMemberCount();
        this.level = level;
    }

    /**
     * The constructors that take a name leave memberCount at -1.
     */
    TableMember(String name, TableLevel level) {
        this(name, null, null, null, level);
    }

    TableMember(String name, String id, TableLevel level) {
        this(name, id, null, null, level);
    }

    TableMember(String name, String id, String description, TableLevel level) {
        this(name, id, description, null, level);
    }

    TableMember(String name, String id, String description, String caption, TableLevel level) {
        super(name, id, description, caption);
        this.level = level;
    }

    public OlapLevel getLevel() {
        return level;
    }

    int getOrdinal() {
        return ordinal;
    }

    public int getMemberCount() {
        return memberCount;
    }

    void setLevel(TableLevel level) {
        this.level = level;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }
}
