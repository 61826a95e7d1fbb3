/*
 * Holds records in an in-memory list and persists them to the file named in load. save writes the
 * whole list as one serialized object, followed by whatever writeState adds, and load reads both
 * back in that order through readState. Subclasses define keyOf, which find and remove compare
 * with Objects.deepEquals, while scan walks a snapshot of the list. load must run before save,
 * since load sets the path.
 */
package com.landicorp.pbocengine.parameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Records kept in memory and saved to one file as serialized objects. Keys are compared by
 * content, so byte arrays match by value.
 */
public abstract class ParameterStore implements RecordScanner {

    private final List<Object> records = new ArrayList<Object>();
    private String path;

    /**
     * Remembers the file and reads what was saved in it; an absent file leaves the store empty.
     */
    public boolean load(String path) {
        // The path is kept even when reading fails, so a later save overwrites the unreadable
        // file.
        this.path = path;
        records.clear();
        if (!new File(path).exists()) {
            return true;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            List<?> saved = (List<?>) in.readObject();
            records.addAll(saved);
            // Must read exactly what writeState wrote after the list.
            readState(in);
            return true;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            // A partial read leaves nothing behind: the store ends up empty and the call returns
            // false.
            records.clear();
            return false;
        }
    }

    public boolean save() {
        if (path == null) {
            return false;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            // Every record must be serializable; otherwise writeObject throws an IOException and
            // save returns false.
            out.writeObject(new ArrayList<Object>(records));
            writeState(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    public void clear() {
        records.clear();
    }

    public void add(Object value) {
        records.add(value);
    }

    @SuppressWarnings("unchecked")
    public void sort(Comparator comparator) {
        Collections.sort(records, comparator);
    }

    /**
     * Removes every record with this key; true if one was there.
     */
    public boolean remove(Object key) {
        boolean removed = false;
        // Walks from the end so that removing index i does not shift the records still to be
        // checked; duplicates under one key are all removed.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (Objects.deepEquals(keyOf(records.get(i)), key)) {
                records.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    public Object find(Object key) {
        // add allows duplicates, so the first in list order wins.
        for (Object record : records) {
            if (Objects.deepEquals(keyOf(record), key)) {
                return record;
            }
        }
        return null;
    }

    @Override
    public void scan(AidCallback callback) {
        // Iterating a copy lets the callback change the store without a
        // ConcurrentModificationException.
        for (Object record : new ArrayList<Object>(records)) {
            if (!callback.accept(record)) {
                return;
            }
        }
    }

    protected abstract Object keyOf(Object value);

    protected void writeState(ObjectOutputStream stream) throws IOException {
    }

    protected void readState(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    }
}
