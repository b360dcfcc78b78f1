/*
 * A hidden dimension whose members are line numbers. It has one LineRoot at level 0 with id "*"
 * and index 0. Its level-1 LineKeys are built on demand from integer ids, with index equal to id
 * plus one. Nothing is stored: findKey parses the id, findKey(long) reverses the index, and
 * findKeyRange walks a numeric range through LineIterator. Listing by level gives only the root.
 */
package de.dorlevex.server.model.dimension.direct.line;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.BasicDimensionImpl;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.iterators.EmptyIterator;

public class LineDimension extends BasicDimensionImpl {

    private Key _rootKey;

    public LineDimension(Model model) throws IOlapException {
        // Fixed name with no caption. Going by the AdhocDimension constructor's parameter names,
        // the two false values are the fact-dimension flag and the access-rights cache flag.
        super(model, "LINE_DIMENSION", null, false, null, null, null, false);
        _rootKey = new LineRoot(this);
        setLevelName(0, "LINE_ROOT");
        setLevelName(1, "LINE");
        setVisible(false);
    }

    @Override
    public int countRegisterdKeys(String attribute) {
        return 1;
    }

    @Override
    public Key findByAttribute(String attribute, Object value) {
        return null;
    }

    @Override
    public Key findKey(IOlapProcess process, String id) {
        try {
            // A null id gives no key, and "*" is the root's id, matching LineRoot.getId.
            if (id == null)
                return null;
            if (id.equals("*"))
                return _rootKey;

            int pos = Integer.parseInt(id);
            return new LineKey(this, pos);
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public Key findKey(long index) {
        if (index == 0) {
            return _rootKey;
        } else {
            // Maps the index to the line id index - 1
            return new LineKey(this, (int) (index - 1));
        }
    }

    @Override
    public Iterator<Key> findKeyRange(String minId, String maxId) {
        int min = Integer.parseInt(minId);
        int max = Integer.parseInt(maxId);
        return new LineIterator(this, min, max);
    }

    @Override
    public Iterator<Key> findKeysByPattern(String pattern, String attribute) {
        return EmptyIterator.INSTANCE;
    }

    @Override
    public Iterator<Key> findLevel(IOlapProcess process, int level) {
        if (level == 0) {
            List<Key> result = new ArrayList<Key>();
            result.add(_rootKey);
            return result.iterator();
        } else {
            // Lines are not listed by level. They come from the root's children iterator instead.
            if (level == 1) {
                List<Key> result = new ArrayList<Key>();
                return result.iterator();
            } else {
                List<Key> result = new ArrayList<Key>();
                return result.iterator();
            }
        }
    }

    @Override
    public Key getRootKey() {
        return _rootKey;
    }

    @Override
    public boolean canOmit(String attributeName, double omitPercentage, int omitLimit, int count) {
        return false;
    }

    public void close() {
    }

    @Override
    public void delete() {
    }

    @Override
    public long getLastRebuild() {
        // Reports the current time on every call.
        return System.currentTimeMillis();
    }

    @Override
    public boolean isVisible() {
        // Returns false regardless of state, in line with setVisible(false) in the constructor.
        return false;
    }

    @Override
    public long getChecksum() {
        return 0;
    }

}
