/*
 * Stores cell values in a hash map keyed by CellKey, a short array with one slot per hierarchy,
 * where each entry holds a list of values picked by an index. A cell is addressed either by
 * parallel dimension and coordinate arrays (putAt, getAt) or by a TableTuple whose members'
 * hierarchy ordinals choose the slots (putTupleAt, getTupleAt). Both paths build a CellKey, so
 * they reach the same entry whenever they produce equal arrays.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CellMap implements Serializable {
    private Map cells;

    public CellMap() {
        EvaluationVersion.startEvaluation();
        cells = new HashMap();
    }

    public CellMap(int initialCapacity) {
        EvaluationVersion.startEvaluation();
        cells = new HashMap(initialCapacity);
    }

    /**
     * The new map copies the mappings but not the value lists, so both maps share each list and a
     * later put on an existing key in one is seen by the other.
     */
    public CellMap(CellMap other) {
        EvaluationVersion.startEvaluation();
        cells = new HashMap(other.cells);
    }

    private int encodeTuple(TableTuple tuple) {
        int result = 0;
        List members = tuple.getMembers();

        for (int i = 0; i < members.size(); i++) {
            result |= encodeMember((TableMember) members.get(i));
        }
        return result;
    }

    public void clear() {
        cells.clear();
    }

    /**
     * Returns null when the key has no entry or its list is shorter than index+1, which cannot be
     * told apart from a stored null.
     */
    public Object getAt(int[] dims, int[] coords, int index) {
        Object key = coordinateKey(dims, coords);
        List values = (List) cells.get(key);
        if (values != null && values.size() > index) {
            return values.get(index);
        } else {
            return null;
        }
    }

    public Object getTupleAt(TableTuple tuple, int index) {
        Object key = tupleKey(tuple);
        List values = (List) cells.get(key);
        if (values != null && values.size() > index) {
            return values.get(index);
        } else {
            return null;
        }
    }

    /**
     * Returns the live map, so changes made through it alter this CellMap.
     */
    public Map getCells() {
        return cells;
    }

    private Object tupleHashKey(TableTuple tuple) {
        return new Integer(encodeTuple(tuple));
    }

    /**
     * Slot dims[i] receives coords[i], so dims must hold distinct indices below dims.length, and
     * slots not named stay 0. Example: dims {1,0} with coords {5,7} gives {7,5}. Each coordinate
     * is cast to short.
     */
    private Object coordinateKey(int[] dims, int[] coords) {
        short[] coordinates = new short[dims.length];
        for (int i = 0; i < dims.length; i++) {
            coordinates[dims[i]] = (short) coords[i];
        }
        return new CellKey(coordinates);
    }

    /**
     * The key length is the tuple's member count, and each member's ordinal lands in the slot
     * given by its hierarchy ordinal, so those hierarchy ordinals must fall below that count. A
     * member of a measure dimension, or one whose hierarchy ordinal is -1, is rejected.
     */
    private Object tupleKey(TableTuple tuple) {
        List members = tuple.getMembers();
        short[] coordinates = new short[tuple.getDimensionality()];

        for (int i = 0; i < members.size(); i++) {
            TableMember member = (TableMember) members.get(i);
            TableHierarchy hierarchy = (TableHierarchy) member.getLevel().getHierarchy();
            int ordinal = hierarchy.getOrdinal();
            if (ordinal == -1 || hierarchy.getDimension().isMeasureDimension()) {
                throw new IllegalArgumentException("tuple contains measure dimension");
            } else {
                coordinates[ordinal] = (short) member.getOrdinal();
            }
        }
        return new CellKey(coordinates);
    }

    // Places the member ordinal in the byte slot of its hierarchy.
    private int encodeMember(TableMember member) {
        int ordinal = ((TableHierarchy) member.getLevel().getHierarchy()).getOrdinal();
        return member.getOrdinal() << (8 * ordinal);
    }

    public void putAt(int[] dims, int[] coords, int index, Object value) {
        Object key = coordinateKey(dims, coords);
        List values = (List) cells.get(key);
        if (values == null) {
            values = new ArrayList(1);
            cells.put(key, values);
        }
        // Pads with nulls so that index becomes valid: with size 1 and index 3, s is 3 and the
        // list grows to 4 before set. When index is already inside the list, s is zero or less and
        // nothing is added.
        int s = index - values.size() + 1;
        for (int i = 0; i < s; i++) {
            values.add(null);
        }
        values.set(index, value);
    }

    public void putTupleAt(TableTuple tuple, int index, Object value) {
        Object key = tupleKey(tuple);
        List values = (List) cells.get(key);
        if (values == null) {
            values = new ArrayList(1);
            cells.put(key, values);
        }
        // Same padding as putAt, so each list is as long as its highest written index plus one.
        int s = index - values.size() + 1;
        for (int i = 0; i < s; i++) {
            values.add(null);
        }
        values.set(index, value);
    }

    public int size() {
        return cells.size();
    }

    /**
     * Equality compares the whole coordinate array, but the cached hash folds only the low 8 bits
     * of each slot, so coordinates 3 and 259 hash alike yet stay different keys. The array is kept
     * rather than copied and hashed once, so it must not change after construction.
     */
    static class CellKey implements Serializable {
        short[] coordinates;
        int hash;

        CellKey(short[] coordinates) {
            this.coordinates = coordinates;
            hash = computeHash();
        }

        public boolean equals(Object o) {
            CellKey that = (CellKey) o;
            return Arrays.equals(this.coordinates, that.coordinates);
        }

        public int hashCode() {
            return hash;
        }

        private int computeHash() {
            int result = 0;
            for (int i = 0; i < coordinates.length; i++) {
                result = 31 * result + (coordinates[i] & 0xFF);
            }
            return result;
        }
    }
}
