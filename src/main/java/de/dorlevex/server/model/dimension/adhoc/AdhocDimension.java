/*
 * A two-level dimension with one fixed root key at index 0, plus leaf keys that are made up on
 * demand rather than stored. Each findKey call by id builds a new AdhocKey and takes the next
 * value of a shared index counter. Lookup by index can only return the root. Level 0 lists just
 * the root, and every other level lists nothing. The range and pattern queries also return no
 * stored members, because there are none.
 */
package de.dorlevex.server.model.dimension.adhoc;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.BasicDimensionImpl;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdhocDimension extends BasicDimensionImpl {

    private AdhocKey root;
    /**
     * Counter for leaf indexes. It starts at 1 because 0 belongs to the root, and every
     * findKey(process, id) call advances it. So asking for "a" twice gives two keys with different
     * indexes, yet they are equal because AdhocKey.equals compares ids only.
     */
    private long     nextIndex = 1;

    protected AdhocDimension(Model model, String name, String caption, boolean isFactDimension, String rootID,
            boolean cacheAccessRights) {
        super(model, name, caption, isFactDimension, null, null, null, cacheAccessRights);
        root = new AdhocKey(this, rootID, 0);
        // Depth 2 means the root level plus one level of leaves, which matches AdhocKey.getLevel
        // returning only 0 or 1.
        setDepth(2);
    }

    @Override
    public void close() throws IOlapException {
    }

    @Override
    public int countRegisterdKeys(String attribute) throws IOlapException {
        return 1;
    }

    @Override
    public boolean canOmit(String attributeName, double omitPercentage, int omitLimit, int count) throws IOlapException {
        return false;
    }

    @Override
    public Key findByAttribute(String attribute, Object value) throws IOlapException {
        return null;
    }

    @Override
    public Key findKey(IOlapProcess process, String id) throws IOlapException {
        return new AdhocKey(this, id, nextIndex++);
    }

    @Override
    public Key findKey(long index) throws IOlapException {
        // Leaf keys are never kept, so no index other than 0 can be resolved.
        if (index == 0)
            return root;
        return null;
    }

    @Override
    public Iterator<Key> findKeyRange(String min, String max) throws IOlapException {
        List<Key> result = new ArrayList<>();
        // The range is not enumerated. The result holds only the min and max keys, and creating
        // each one through findKey uses up two indexes from the counter.
        result.add(findKey(null, min));
        result.add(findKey(null, max));
        return result.iterator();
    }

    @Override
    public Iterator<Key> findKeysByPattern(String pattern, String attribute) throws IOlapException {
        return new EmptyIterator<>();
    }

    @Override
    public Iterator<Key> findLevel(IOlapProcess process, int level) throws IOlapException {
        if (level == 0) {
            List<Key> result = new ArrayList<>();
            result.add(root);
            return result.iterator();
        } else {
            return new EmptyIterator<>();
        }
    }

    @Override
    public long getChecksum() throws IOlapException {
        return 0;
    }

    @Override
    public Key getRootKey() throws IOlapException {
        return root;
    }

    @Override
    public long getLastRebuild() {
        // Returns the current time on every call.
        return System.currentTimeMillis();
    }

}
