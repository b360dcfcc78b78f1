/*
 * Expands a header template tree into concrete headers for a matrix. Each sub-header's iteration
 * expression is evaluated under its parent's filter, and one copy of the sub-header is made per
 * resulting key or group of keys. Drilled child keys are inserted when the request's "_drill"
 * parameter names them. Expressions are first registered as to-do coordinates on the matrix.
 * Sub-headers whose expressions access the cube are parked in the shared toExpand list, and the
 * four-argument expand drains that list in passes: it registers the to-dos of a whole pass first
 * and then expands it. Sizes are bounded by maxSize, with an IOlapError when the bound is passed.
 */
package de.dorlevex.queryprocessor.cell;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.queryprocessor.processors.BasicProcessor;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.expression.AccessIterator;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ProcessExecutor;
import de.dorlevex.server.util.AutoPersisitentList;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HeaderExpander extends ProcessExecutor {

    /**
     * Supplies the dimension count for cluster keys and dimension ordinals for drill ids, and is
     * the model of the merged filters built in each deferred pass.
     */
    private Model model;

    /**
     * Upper bound checked in two places: against the entry count while collecting a header's keys,
     * and against leaf counts after each expansion step.
     */
    private long maxSize = 0;

    /**
     * Prefix of the IOlapError message; the bound is appended as " (>N headers)".
     */
    private String errorMessage;

    /**
     * Headers whose children access the cube. The three-argument expand appends to this list and
     * the four-argument expand drains it, so the list is state shared across all calls on this
     * instance.
     */
    private List<ExpandedHeader> toExpand;

    /**
     * When an iteration expression yields no keys, a true value keeps one null entry, so the
     * template still produces a header, with no key.
     */
    private boolean showEmptyHeaders;

    public HeaderExpander(IOlapProcess process, Model model, long maxSize,
            String errorMessage, boolean showEmptyHeaders) {
        super(process);
        this.model = model;
        this.maxSize = maxSize;
        this.errorMessage = errorMessage;
        // Starts empty; a pass only runs while something has been deferred.
        this.toExpand = new ArrayList<ExpandedHeader>();
        this.showEmptyHeaders = showEmptyHeaders;
    }

    public void expand(Matrix matrix, ExpandedHeader header, Filter filter,
            Filter subCube) throws IOlapException {
        if (header == null) {
            return;
        }
        // The root gets the caller's filter and no key; every sub-filter is later copied or
        // derived from it.
        header.setFilter(filter, null);

        Log.push(Log.debug("Adding ToDo-Entries for headers"));
        try {
            // Registers the first-level expressions before any evaluation, so their coordinates
            // are queued before the first expand pass computes them.
            this.addToDo(matrix, header);
            Log.debug("ToDo-Entries created");
        } finally {
            Log.pop();
        }

        Log.push(Log.debug("Expanding headers"));
        try {
            this.expand(matrix, header, subCube);
            Log.debug("Headers expanded");
        } finally {
            Log.pop();
        }

        // Each pass snapshots and clears the list before working on it, because expanding the
        // snapshot may defer new headers into the same list. The loop ends after a pass that
        // defers nothing.
        while (true) {
            if (this.toExpand.isEmpty()) {
                break;
            }
            List<ExpandedHeader> headers = new ArrayList<ExpandedHeader>(
                    this.toExpand);
            this.toExpand.clear();
            Log
                    .push(Log.debug("Expanding left over headers ("
                            + headers.size() + " headers)"));
            try {

            Log.push(Log.debug("Adding ToDo-Entries for headers"));
            long start = System.currentTimeMillis();
            try {
            // Deferred headers are clustered by generateKey. Filters with the same root/non-root
            // pattern per dimension share one merged filter whose keys are the union of theirs,
            // and each distinct expression is registered once per cluster instead of once per
            // header. Example with two dimensions: filters holding a non-root key only in
            // dimension 0 both map to "1,0," and are merged.
            Map<String, Set<Key>> clusteredKeys = new HashMap<String, Set<Key>>();
            Map<String, Set<Expression>> clusteredExpressions = new HashMap<String, Set<Expression>>();
            for (ExpandedHeader subHeader : headers) {
                Filter f = subHeader.getFilter();
                // This extends the deferred header's own filter in place, not a copy, before its
                // keys are taken into the cluster.
                if (subHeader.getCompiledHeader() != null)
                    BasicProcessor.extendFilterFromExpression(this.getProcess(),
                            matrix, f, subHeader.getCompiledHeader()
                                    .getFilterExpression());

                String key = this.generateKey(f);
                Set<Key> k = clusteredKeys.get(key);
                if (k == null) {
                    k = new HashSet<Key>();
                    clusteredKeys.put(key, k);
                }
                k.addAll(f.getKeys());

                Set<Expression> expressions = clusteredExpressions.get(key);
                if (expressions == null) {
                    expressions = new HashSet<Expression>();
                    clusteredExpressions.put(key, expressions);
                }
                // The expressions come from the deferred header's children, because those are what
                // the following expand call evaluates.
                for (ExpandedHeader h : subHeader.getSubHeader()) {
                    if (h.getIterationExpression() != null)
                        expressions.add(h.getIterationExpression());
                    if (h.getCompiledHeader() != null) {
                        CompiledHeader cHeader = h.getCompiledHeader();
                        if (cHeader.getRowFilterExpression() != null)
                            expressions.add(cHeader.getRowFilterExpression());
                        if (cHeader.getSortExpression() != null)
                            expressions.add(cHeader.getSortExpression());
                        if (cHeader.getDescendingExpression() != null)
                            expressions.add(cHeader.getDescendingExpression());
                        if (cHeader.getDrilldownExpression() != null)
                            expressions.add(cHeader.getDrilldownExpression());
                        if (cHeader.getDrilldownIterationExpression() != null)
                            expressions.add(cHeader
                                    .getDrilldownIterationExpression());
                        if (cHeader.getDrilldownPrefetchExpression() != null)
                            expressions.add(cHeader
                                    .getDrilldownPrefetchExpression());
                        if (cHeader.getDrilldownEncapsulateExpression() != null)
                            expressions.add(cHeader
                                    .getDrilldownEncapsulateExpression());
                    }
                }
            }
            // The count is only logged.
            int count = 0;
            for (String key : clusteredKeys.keySet()) {
                Set<Key> keys = clusteredKeys.get(key);
                Filter f = new Filter(this.model, keys);
                Set<Expression> expressions = clusteredExpressions.get(key);
                // A Set holds each expression, so a shared template expression is registered once
                // for the cluster.
                for (Expression e : expressions) {
                    count += matrix.addToDoCoordinates(this.getProcess(), e, f);
                }
            }
            long duration = System.currentTimeMillis() - start;
            Log.debug("ToDo-Entries created (" + count + " entries / "
                    + (duration / 1000D) + "s)");
            } finally {
                Log.pop();
            }

            Log.push(Log.debug("Expanding headers"));
            start = System.currentTimeMillis();
            try {
            // Expanding happens only after every cluster's to-dos are registered.
            for (ExpandedHeader iteratedSubHeader : headers) {
                this.expand(matrix, iteratedSubHeader, subCube);
                // The check uses the root header's leaf count, so the whole pass aborts as soon as
                // the complete tree exceeds maxSize.
                if (header.getLeafCount() > this.maxSize) {
                    throw new IOlapError(this.errorMessage + " (>"
                            + this.maxSize + " headers)");
                }
            }
            long duration = System.currentTimeMillis() - start;
            Log.debug("Headers expanded (" + (duration / 1000D) + "s)");
            } finally {
                Log.pop();
            }
            // Closes the push made above for this pass.
            } finally {
                Log.pop();
            }
        }
    }

    // Builds a cluster key marking per dimension whether the filter holds only root keys
    private String generateKey(Filter f) throws IOlapException {
        StringBuffer b = new StringBuffer();
        // One character per model dimension, each followed by a comma. A dimension with no keys in
        // the filter leaves onlyRoot true and counts as root-only. Example with three dimensions
        // holding a root key, a non-root key and nothing: "0,1,0,".
        for (int n = 0; n < this.model.countDimensions(); n++) {
            boolean onlyRoot = true;
            for (Key k : f.getKeys(n)) {
                if (!k.isRoot()) {
                    onlyRoot = false;
                    break;
                }
            }
            b.append(onlyRoot ? "0" : "1");
            b.append(",");
        }
        return b.toString();
    }

    /**
     * Replaces the header's template sub-headers with one deep copy per expanded key, in key
     * order. For each template, keys come from expandKeys, get access-checked filters and optional
     * drill information, and are then expanded recursively or deferred.
     */
    public void expand(Matrix matrix, ExpandedHeader header, Filter subCube)
            throws IOlapException {
        if (header == null) {
            return;
        }

        // Every value of every parameter named "_drill" counts as a requested drill id; these are
        // compared against ids built by getDrillId.
        List<String> drillIds = new ArrayList<String>();
        QueryParameter[] parameters = matrix.getParameters();
        for (int n = 0; n < parameters.length; n++) {
            if (parameters[n].getName().equals("_drill")) {
                for (int v = 0; v < parameters[n].getValues().length; v++) {
                    String value = parameters[n].getValues()[v];
                    drillIds.add(value);
                }
            }
        }

        MatrixData matrixData = (MatrixData) matrix.getUserObject();
        // Offset in expandedHeader's rebuilt sub-header list at which the current template's
        // copies begin. drillParents positions are relative to the current template's key list, so
        // the offset converts them. Example: the first template yields 3 copies, so firstPosition
        // becomes 3, and position 1 of the second template with parent position 0 reads list index
        // 3.
        int firstPosition = 0;
        ExpandedHeader expandedHeader = header;
        // The templates are copied before clearing, because the same list is then refilled with
        // expanded copies.
        List<ExpandedHeader> subHeaders = new ArrayList<ExpandedHeader>(header
                .getSubHeader());
        header.clearSubHeader();
        for (ExpandedHeader subHeader : subHeaders) {
            checkInterrupt();
            // A fresh copy per template, so one template's filter expression does not leak into
            // the next.
            Filter headerFilter = header.getFilter().getCopy();
            if (subHeader.getCompiledHeader() != null)
                BasicProcessor.extendFilterFromExpression(this.getProcess(),
                        matrix, headerFilter, subHeader.getCompiledHeader()
                                .getFilterExpression());
            // With encapsulation, expandKeys runs non-recursively, so drilled keys are not inlined
            // as siblings; they are nested under their header by expandEncapsulatedDrillDown
            // instead.
            boolean encapsulate = this.hasEncapsulatedDrilldown(matrix,
                    subHeader);

            Map<Integer, Integer> drillParents = new HashMap<Integer, Integer>();
            // The drill stack is reset per template before key collection pushes and pops drill
            // keys on it.
            matrixData.setDrillStack(new ArrayList<Key>());
            List<Object> keys = this.expandKeys(matrix, subHeader,
                    headerFilter, subCube, !encapsulate, drillParents, drillIds);
            // Starts at -1 because it is incremented before first use; after the loop, position +
            // 1 equals the number of entries.
            int position = -1;
            for (Object next : keys) {
                checkInterrupt();
                position++;

                // A deep copy per entry gives every key its own subtree, so filters and ids set
                // below do not affect siblings.
                ExpandedHeader iteratedSubHeader = subHeader.getDeepCopy();

                Key key = null;
                Filter filter;
                // A collection is a group-by group: the filter gets all its keys and key stays
                // null, which skips id suffixing and drill handling.
                if (next instanceof Collection) {
                    @SuppressWarnings("unchecked")
                    Collection<Key> collection = (Collection<Key>) next;
                    filter = new Filter(headerFilter, collection);
                } else {
                    key = (Key) next;
                    filter = new Filter(headerFilter, key);
                }
                // The row filter expression is applied after the key, so it sees the row's own
                // key.
                if (subHeader.getCompiledHeader() != null)
                    BasicProcessor.extendFilterFromExpression(this.getProcess(),
                            matrix, filter, subHeader.getCompiledHeader()
                                    .getRowFilterExpression());
                // Keeps only keys the process is granted; the header stores this reduced filter.
                filter = this.checkAccess(filter, matrix);
                iteratedSubHeader.setFilter(filter, key);

                boolean hasDrillDown = false;
                boolean hasDrillOptions = false;
                boolean expand = true;
                if (key != null) {
                    for (ExpandedHeader subSubHeader : iteratedSubHeader
                            .getSubHeader()) {
                        // Child ids get the key index appended, so copies for different keys stay
                        // distinct, e.g. "h" with index 42 becomes "h_42".
                        String subId = subSubHeader.getId() + "_"
                                + key.getIndex();
                        subSubHeader.setId(subId);
                    }
                    hasDrillDown = this.hasDrillDown(matrix, iteratedSubHeader,
                            iteratedSubHeader.getFilter());

                    List<Key> stack = new LinkedList<Key>();
                    // drillParents maps the position of a drilled key to the position of the key
                    // it was drilled from. The walk climbs that chain through the already-added
                    // copies, collecting ancestors and writing into this row's filter each
                    // ancestor whose dimension differs from the key below it.
                    Integer parentPosition = drillParents.get(new Integer(
                            position));
                    if (parentPosition != null) {
                        ExpandedHeader drillParentWrapper = expandedHeader
                                .getSubHeader().get(
                                        parentPosition.intValue()
                                                + firstPosition);
                        iteratedSubHeader.setDrillParent(drillParentWrapper);
                        Key drillKey = key;
                        while (true) {
                            Key parentDrillKey = drillParentWrapper.getKey();
                            if (parentDrillKey == null)
                                break;
                            // Inserting at the front builds the stack root first; the current key
                            // is appended last below.
                            stack.add(0, parentDrillKey);
                            if (parentDrillKey.getDimension() != drillKey
                                    .getDimension()) {
                                iteratedSubHeader.getFilter().setKey(
                                        parentDrillKey);
                            }
                            parentPosition = drillParents.get(parentPosition);
                            if (parentPosition == null)
                                break;
                            drillKey = parentDrillKey;
                            drillParentWrapper = expandedHeader.getSubHeader()
                                    .get(parentPosition.intValue()
                                            + firstPosition);
                        }
                    }
                    stack.add(key);
                    matrixData.setDrillStack(stack);

                    // If a prefetch expression exists and yields no true value, options are not
                    // computed and the header is marked as having drill options anyway. Otherwise
                    // the options are computed to see whether any exist.
                    if (hasDrillDown) {
                        boolean performPrefetch = true;
                        Expression prefetchExpression = iteratedSubHeader
                                .getCompiledHeader()
                                .getDrilldownPrefetchExpression();
                        if (prefetchExpression != null) {

                            Iterator<?> prefetch = prefetchExpression.calc(this
                                    .getProcess(), matrix, iteratedSubHeader
                                    .getFilter());
                            performPrefetch = BooleanHelper
                                    .containsTrue(prefetch);
                        }

                        if (!performPrefetch) {
                            hasDrillOptions = true;
                        } else {
                            Iterator<Key> drillOptions = this.calcDrillOptions(
                                    matrix, iteratedSubHeader.getKey(),
                                    iteratedSubHeader.getFilter(), subCube,
                                    iteratedSubHeader.getCompiledHeader()
                                            .getDrilldownIterationExpression(),
                                    0);
                            hasDrillOptions = drillOptions.hasNext();
                        }

                        // When the encapsulated drilldown is requested and expanded, it has
                        // already built this header's children, so the normal expansion is
                        // skipped.
                        if (encapsulate) {
                            expand = !this.expandEncapsulatedDrillDown(matrix,
                                    key, drillIds, iteratedSubHeader, subCube);
                        }
                    }
                }
                // Headers whose children read cube data are deferred so their to-dos can be
                // batched with others in the next pass. The rest are expanded at once.
                if (expand) {
                    if (!this.isAccessingCube(matrix, iteratedSubHeader))
                        this.expand(matrix, iteratedSubHeader, subCube);
                    else
                        toExpand.add(iteratedSubHeader);
                }
                if (hasDrillDown) {
                    this.addDrillInformation(matrix, iteratedSubHeader,
                            hasDrillOptions);
                }
                if (iteratedSubHeader.getLeafCount() > this.maxSize) {
                    throw new IOlapError(this.errorMessage + " (>"
                            + this.maxSize + " headers)");
                }
                // A deferred header is still attached here, so the later pass expands it in place
                // inside the tree.
                iteratedSubHeader.setParent(expandedHeader);
                expandedHeader.addSubHeader(iteratedSubHeader);
            }

            // Advances the offset past the copies this template added.
            firstPosition += position + 1;
        }
    }

    /**
     * Registers to-dos for each direct sub-header's iteration and compiled expressions under the
     * parent filter extended by that sub-header's filter expression. It returns the summed count.
     */
    private int addToDo(Matrix matrix, ExpandedHeader header)
            throws IOlapException {
        int count = 0;
        Filter topFilter = header.getFilter();
        for (ExpandedHeader subHeader : header.getSubHeader()) {
            Filter headerFilter = topFilter.getCopy();
            if (subHeader.getCompiledHeader() != null)
                BasicProcessor.extendFilterFromExpression(this.getProcess(),
                        matrix, headerFilter, subHeader.getCompiledHeader()
                                .getFilterExpression());
            count += matrix.addToDoCoordinates(this.getProcess(), subHeader
                    .getIterationExpression(), headerFilter);

            CompiledHeader cHeader = subHeader.getCompiledHeader();
            if (cHeader != null) {
                count += matrix.addToDoCoordinates(this.getProcess(), cHeader
                        .getRowFilterExpression(), headerFilter);
                count += matrix.addToDoCoordinates(this.getProcess(), cHeader
                        .getSortExpression(), headerFilter);
                count += matrix.addToDoCoordinates(this.getProcess(), cHeader
                        .getDescendingExpression(), headerFilter);
                count += matrix.addToDoCoordinates(this.getProcess(), cHeader
                        .getGroupByExpression(), headerFilter);
                count += matrix.addToDoCoordinates(this.getProcess(), cHeader
                        .getDrilldownExpression(), headerFilter);
                count += matrix.addToDoCoordinates(this.getProcess(), cHeader
                        .getDrilldownIterationExpression(), headerFilter);
                count += matrix.addToDoCoordinates(this.getProcess(), cHeader
                        .getDrilldownPrefetchExpression(), headerFilter);
                count += matrix.addToDoCoordinates(this.getProcess(), cHeader
                        .getDrilldownEncapsulateExpression(), headerFilter);
            }
        }
        return count;
    }

    /**
     * Mirrors addToDo's filter building and returns true at the first child expression that
     * accesses the cube under that filter.
     */
    private boolean isAccessingCube(Matrix matrix, ExpandedHeader header)
            throws IOlapException {
        Filter topFilter = header.getFilter();
        for (ExpandedHeader subHeader : header.getSubHeader()) {
            Filter headerFilter = topFilter.getCopy();
            if (subHeader.getCompiledHeader() != null)
                BasicProcessor.extendFilterFromExpression(this.getProcess(),
                        matrix, headerFilter, subHeader.getCompiledHeader()
                                .getFilterExpression());
            if (this.isAccessingCube(matrix, headerFilter, subHeader
                    .getIterationExpression()))
                return true;

            CompiledHeader cHeader = subHeader.getCompiledHeader();
            if (cHeader != null) {
                if (this.isAccessingCube(matrix, headerFilter, cHeader
                        .getRowFilterExpression()))
                    return true;
                if (this.isAccessingCube(matrix, headerFilter, cHeader
                        .getSortExpression()))
                    return true;
                if (this.isAccessingCube(matrix, headerFilter, cHeader
                        .getDescendingExpression()))
                    return true;
                if (this.isAccessingCube(matrix, headerFilter, cHeader
                        .getDrilldownExpression()))
                    return true;
                if (this.isAccessingCube(matrix, headerFilter, cHeader
                        .getDrilldownIterationExpression()))
                    return true;
                if (this.isAccessingCube(matrix, headerFilter, cHeader
                        .getDrilldownPrefetchExpression()))
                    return true;
                if (this.isAccessingCube(matrix, headerFilter, cHeader
                        .getDrilldownEncapsulateExpression()))
                    return true;
            }
        }
        return false;
    }

    private boolean isAccessingCube(Matrix matrix, Filter f, Expression e)
            throws IOlapException {
        // A missing expression never counts as accessing the cube.
        if (e == null)
            return false;
        return e.isAccessingCube(matrix.getProcess(), matrix, f);
    }

    /**
     * Marks the header as drillable and stores its path-based drill id.
     */
    private void addDrillInformation(Matrix matrix, ExpandedHeader header,
            boolean hasDrillOptions) throws IOlapException {
        String drillId = this.getDrillId(header);
        header.setDrillId(drillId);
        header.setDrilldown(true, hasDrillOptions);
    }

    /**
     * Returns false only when the header's drill id is not requested. Otherwise it returns true
     * even with no options, in which case the old children stay untouched. Each option becomes a
     * copy of the header whose iteration is a constant of the drill key, not drillable itself, and
     * carrying the header as drill parent.
     */
    private boolean expandEncapsulatedDrillDown(Matrix matrix, Key key,
            List<String> drillIds, ExpandedHeader header, Filter subCube)
            throws IOlapException {
        if (!drillIds.contains(this.getDrillId(header)))
            return false;

        MatrixData matrixData = (MatrixData) matrix.getUserObject();
        Iterator<Key> drillOptions = this.calcDrillOptions(matrix, key,
                new Filter(header.getFilter(), key), subCube, header
                        .getCompiledHeader()
                        .getDrilldownIterationExpression(), drillIds.size());
        boolean hasDrillOptions = drillOptions.hasNext();
        List<ExpandedHeader> oldSubHeaders = new ArrayList<ExpandedHeader>(
                header.getSubHeader());
        // Children are cleared only when options exist, so a requested header without options
        // keeps its existing subtree.
        if (hasDrillOptions) {
            header.clearSubHeader();
        }
        while (drillOptions.hasNext()) {
            Key drillKey = drillOptions.next();
            checkInterrupt();
            // The drill key stays on the stack while the copy and its subtree are built, and is
            // popped after it is attached.
            matrixData.pushDrillKey(drillKey);
            Filter subFilter = new Filter(header.getFilter(), drillKey);
            ExpandedHeader expandedHeader = header.getCopy();
            expandedHeader.setIterationExpression(new ConstValueExpression(
                    matrix.getModel(), drillKey));
            expandedHeader.setFilter(subFilter, drillKey);
            expandedHeader.setDrilldown(false, false);
            expandedHeader.setDrillParent(header);

            for (ExpandedHeader oldSubHeader : oldSubHeaders) {
                // Children that came from an earlier drill are skipped; only template children are
                // copied under each option.
                if (oldSubHeader.getDrillParent() != null)
                    continue;

                ExpandedHeader newSubHeader = oldSubHeader.getDeepCopy();
                // The suffix uses the drill key index, keeping ids unique per option, as in the
                // main expansion.
                String subId = newSubHeader.getId() + "_"
                        + drillKey.getIndex();
                newSubHeader.setId(subId);
                newSubHeader.setParent(expandedHeader);
                expandedHeader.addSubHeader(newSubHeader);
            }
            Iterator<Key> subHeaderDrillOptions = this.calcDrillOptions(matrix,
                    expandedHeader.getKey(), expandedHeader.getFilter(),
                    subCube, expandedHeader.getCompiledHeader()
                            .getDrilldownIterationExpression(), drillIds.size());

            this.addDrillInformation(matrix, expandedHeader,
                    subHeaderDrillOptions.hasNext());
            // Nested requested drill ids are expanded recursively; otherwise the copy gets a
            // normal expansion.
            if (!this.expandEncapsulatedDrillDown(matrix, drillKey, drillIds,
                    expandedHeader, subCube)) {
                this.expand(matrix, expandedHeader, subCube);
            }
            header.addSubHeader(expandedHeader);
            expandedHeader.setParent(header);
            matrixData.popDrillKey();
        }
        return true;
    }

    /**
     * Returns the entries to create headers for. Each entry is a Key, a Collection of keys sharing
     * a group-by value, or null for a header without key. Drilled keys are appended right after
     * their parent key, with their parent positions recorded in drillParents.
     */
    private List<Object> expandKeys(Matrix matrix, ExpandedHeader header,
            Filter filter, Filter subCube, boolean recursive,
            Map<Integer, Integer> drillParents, List<String> drillIds)
            throws IOlapException {
        checkInterrupt();
        AutoPersisitentList<Object> keys = new AutoPersisitentList<Object>(
                matrix);
        Map<Object, Collection<Key>> groups = new HashMap<Object, Collection<Key>>();
        Expression iterationExpression = header.getIterationExpression();
        if (iterationExpression == null) {
            // Without an iteration expression the template is emitted once, with the parent's
            // filter.
            keys.add(null);
        } else {
            Iterator<Key> iterationKeys = (Iterator<Key>) iterationExpression
                    .calc(this.getProcess(), matrix, filter);
            if (subCube != null) {
                iterationKeys = subCube.reduce(iterationKeys);
            }
            if (iterationKeys.hasNext()) {
                boolean hasDrilldown = hasDrillDown(matrix, header, filter);
                Expression groupByExpression = header.getCompiledHeader() == null ? null
                        : header.getCompiledHeader().getGroupByExpression();
                while (iterationKeys.hasNext()) {
                    checkInterrupt();
                    Key key = iterationKeys.next();
                    // Null keys from the iterator are skipped and do not count toward the limit.
                    if (key == null)
                        continue;
                    // Checked before adding, so the list never holds more than maxSize entries;
                    // drilled keys count too because they share the list. Example: with maxSize
                    // 100 and 100 entries, the next key raises the error.
                    if (keys.size() >= this.maxSize) {
                        throw new IOlapError(this.errorMessage + " (>"
                                + this.maxSize + " headers)");
                    }
                    if (groupByExpression == null)
                        keys.add(key);
                    else {
                        // Only the first value of the group-by expression is used; a key for which
                        // it yields nothing is dropped. A group enters the list where its first
                        // member appeared.
                        Iterator<?> i = groupByExpression.calc(this.getProcess(),
                                matrix, new Filter(filter, key));
                        if (i.hasNext()) {
                            Object groupByValue = i.next();
                            Collection<Key> group = groups.get(groupByValue);
                            if (group == null) {
                                group = new ArrayList<Key>();
                                groups.put(groupByValue, group);
                                keys.add(group);
                            }
                            group.add(key);
                        }
                    }
                    // Inline drilldown only happens when not encapsulated; addDrilledKeys itself
                    // checks whether this key's drill id is requested.
                    if (hasDrilldown && recursive) {
                        String drillId = header.getId();
                        this.addDrilledKeys(matrix, keys, key, header
                                .getCompiledHeader()
                                .getDrilldownIterationExpression(),
                                new Filter(filter, key), subCube, drillParents,
                                drillIds, drillId);
                    }
                }
                return keys;
            }
            // Reached only when the iterator yielded nothing at all.
            if (this.showEmptyHeaders)
                keys.add(null);
        }
        return keys;
    }

    private Filter checkAccess(Filter filter, Matrix matrix)
            throws IOlapException {
        // Builds a new filter instead of editing the input, so a denied key is simply absent from
        // the result. Grants are checked against the full original filter.
        Filter result = new Filter(matrix.getModel());
        for (Dimension dimension : filter.getDimensions()) {
            for (Key key : filter.getKeys(dimension)) {
                if (key.getDimension().checkGrant(this.getProcess(), matrix,
                        filter, key, false))
                    result.addKey(key);
            }
        }
        return result;
    }

    private void addDrilledKeys(Matrix matrix, List<Object> result, Key key,
            Expression drillExpression, Filter filter, Filter subCube,
            Map<Integer, Integer> drillParents, List<String> drillIds,
            String drillId) throws IOlapException {
        MatrixData matrixData = (MatrixData) matrix.getUserObject();
        // The key that was just appended is the last entry, so its position is size - 1.
        Integer position = new Integer(result.size() - 1);
        // Extends the parent's id with this key's part, giving ids of the form id_part_part that
        // must match a "_drill" value to be expanded.
        String subDrillId = drillId + "_" + getDrillId(key);
        if (!drillIds.contains(subDrillId))
            return;
        matrixData.pushDrillKey(key);
        Iterator<Key> drillOptions = this.calcDrillOptions(matrix, key, filter,
                subCube, drillExpression, drillIds.size());
        while (drillOptions.hasNext()) {
            Key drillKey = drillOptions.next();
            Filter drillFilter = new Filter(filter, drillKey);
            // Each option records its parent's position and is appended, then recursed into
            // depth-first. Example: A at 0 drilled to B and C; B gets 1 with parent 0, B's child
            // gets 2 with parent 1, and C gets 3 with parent 0.
            drillParents.put(new Integer(result.size()), position);
            result.add(drillKey);
            this.addDrilledKeys(matrix, result, drillKey, drillExpression,
                    drillFilter, subCube, drillParents, drillIds, subDrillId);
        }
        matrixData.popDrillKey();
    }

    private Iterator<Key> calcDrillOptions(Matrix matrix, Key key,
            Filter filter, Filter subCube, Expression drillExpression,
            int drillLevel) throws IOlapException {
        // A header without key has nothing to drill into.
        if (key == null)
            return new EmptyIterator<Key>();

        Iterator<Key> options = null;
        if (drillExpression != null) {
            // The drill expression's coordinates are registered right before it is evaluated.
            matrix.addToDoCoordinates(this.getProcess(), drillExpression,
                    filter);
            options = (Iterator<Key>) drillExpression.calc(this.getProcess(),
                    matrix, filter);
        } else {
            // Without a drill expression, options are the key's children, iterated through
            // AccessIterator.
            options = new AccessIterator<Key>(this.getProcess(), matrix,
                    filter, false, key.getChildrenIterator(this.getProcess()));
        }
        // Both kinds of options are limited to the sub-cube when one is given.
        if (subCube != null) {
            options = subCube.reduce(options);
        }
        return options;
    }

    private boolean hasDrillDown(Matrix matrix, ExpandedHeader header,
            Filter filter) throws IOlapException {
        CompiledHeader cHeader = header.getCompiledHeader();
        if (cHeader == null)
            return false;
        // A drilldown iteration expression alone makes the header drillable, without evaluating
        // anything.
        if (cHeader.getDrilldownIterationExpression() != null)
            return true;

        Expression drillDownExpression = cHeader.getDrilldownExpression();
        if (drillDownExpression == null) {
            return false;
        }
        matrix.addToDoCoordinates(matrix.getProcess(), drillDownExpression,
                filter);
        Iterator<?> drillDownResult = drillDownExpression.calc(this
                .getProcess(), matrix, filter);
        // Drillable when any value of the drilldown expression is true.
        return BooleanHelper.containsTrue(drillDownResult);
    }

    private boolean hasEncapsulatedDrilldown(Matrix matrix,
            ExpandedHeader header) throws IOlapException {
        if (header.getCompiledHeader() == null)
            return false;
        Expression expression = header.getCompiledHeader()
                .getDrilldownEncapsulateExpression();
        if (expression == null)
            return false;
        // The header's own filter is used; at the call site this is the template's filter, not the
        // per-key one.
        Iterator<?> result = expression.calc(this.getProcess(), matrix, header
                .getFilter());
        return BooleanHelper.containsTrue(result);
    }

    /**
     * Walks the drill-parent chain from the header upward, prepending each key part, so parts
     * appear root first after the header id. Example: id "h", parent key with ordinal 2 and index
     * 7, own key with ordinal 2 and index 9, gives "h_2.7_2.9". Headers without key add nothing.
     */
    private String getDrillId(ExpandedHeader header) throws IOlapException {
        String drillId = "";
        ExpandedHeader thisHeader = header;
        while (thisHeader != null) {
            Key key = thisHeader.getKey();
            String subDrillId = this.getDrillId(key);
            if (subDrillId.length() > 0)
                drillId = "_" + subDrillId + drillId;
            thisHeader = thisHeader.getDrillParent();
        }
        return header.getId() + drillId;
    }

    /**
     * Formats the dimension ordinal in hex, a dot and the decimal key index, e.g. ordinal 10 and
     * index 5 give "a.5"; a null key gives an empty part.
     */
    private String getDrillId(Key key) throws IOlapException {
        if (key == null)
            return "";
        StringBuffer buffer = new StringBuffer();
        int ordinal = model.getOrdinal(key.getDimension());
        buffer.append(Integer.toHexString(ordinal));
        long index = key.getIndex();
        buffer.append(".");
        buffer.append(index);
        return buffer.toString();
    }

}
