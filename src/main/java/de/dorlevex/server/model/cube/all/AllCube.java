/*
 * Acts as a cube over the whole model by delegating to the model's other cubes. For matching,
 * findCubes asks each fact's matchers and bundles their MatchInfos into an AllCubeMatchInfo. For
 * loading, each loadable cube whose user object the matrix holds runs in a parallel LoadTask, and
 * the counts are summed. It is built without a match expression and without a lock, so the
 * inherited lock methods do nothing.
 */
package de.dorlevex.server.model.cube.all;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.expression.key.FamilyFunction;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.log.Node;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Matcher;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.CubeImpl;
import de.dorlevex.server.model.cube.cache.Cache;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AllCube extends CubeImpl {

	public AllCube(Model model) throws IOlapException {
		super("ALL", model, null, false);
	}

	@Override
	public Collection<Dimension> getMappedDimensions() throws IOlapException {
		throw new IOlapException("Not implemented");
	}

	@Override
	public List<Dimension> getDimensions() throws IOlapException {
		return getModel().getDimensions();
	}

	/**
	 * Collects keys from a FamilyIterator started at the fact dimension's root key, leaving out
	 * any key whose isRoot() is true.
	 */
	@Override
	public List<Key> getFacts() throws IOlapException {
		Key factRoot = getModel().getFactDimension().getRootKey();
		List<Key> facts = new ArrayList<Key>();
		for (Iterator<Key> i = new FamilyFunction.FamilyIterator(factRoot); i.hasNext();) {
			Key fact = i.next();
			if (fact.isRoot()) {
				continue;
			}
			facts.add(fact);
		}
		return facts;
	}

	private List<MatchInfo> findCubes(IOlapProcess process, Filter filter,
			Matrix matrix, boolean useCaches) throws IOlapException {
		MatchInfo bestMatch = null;
		List<MatchInfo> result = new ArrayList<MatchInfo>();
		boolean trace = Log.isTrace();
		if (trace) {
			Log.push(Log.trace("Matching " + filter));
		}
		try {
			Collection<Key> facts = filter.getKeys(getModel()
					.getFactDimension());
			for (Key fact : facts) {
				List<Matcher> cubes = getModel().getMatchers(fact);
				// Ends up true only when the fact has exactly one non-AllCube matcher: none leaves
				// it false, the first sets it, and a second resets it and stops the loop. Caches
				// count here even when useCaches is false.
				boolean hasOnlyOneCube = false;
				for (Matcher c : cubes) {
					if (c instanceof AllCube) {
						continue;
					}
					if (hasOnlyOneCube) {
						hasOnlyOneCube = false;
						break;
					}
					hasOnlyOneCube = true;
				}
				for (Matcher cube : cubes) {
					if (cube instanceof AllCube) {
						continue;
					}
					if (!useCaches && (cube instanceof Cache)) {
						continue;
					}
					MatchInfo match = cube.matches(process, filter, matrix,
							hasOnlyOneCube);
					if (match == null) {
						Log.trace("Match-factor for " + cube + " = <NULL>");
						continue;
					}
					if (trace) {
						Log.trace("Match-factor for " + cube + " = "
								+ match.getFactor());
					}
					// bestMatch lives outside the fact loop, so across all facts only the
					// highest-factor best-mode match stays in result. With factors 3 then 5, the 3
					// is replaced; with 5 then 3, or a tie, the earlier match stays.
					if (cube.getMatchMode() == Matcher.MATCHMODE_BEST) {
						if (bestMatch != null) {
							if (match.getFactor() > bestMatch.getFactor()) {
								result.remove(bestMatch);
								bestMatch = match;
								result.add(match);
							}
						} else {
							bestMatch = match;
							result.add(match);
						}
					} else {
						// take matches in order until one is complete
						if (bestMatch != null) {
							// Once a best-mode match exists, reaching an ordered matcher ends this
							// fact's scan without adding that matcher.
							break;
						}
						result.add(match);
						if (cube.isComplete()) {
							break;
						}
					}
				}
			}
		} finally {
			if (trace) {
				Log.pop();
			}
		}
		return result;
	}

	@Override
	public Integer getPriority() {
		return 4;
	}

	@Override
	public String getType() {
		return "ALL";
	}

	@Override
	public int load(IOlapProcess process, Matrix matrix,
			QueryParameter[] parameters) throws IOlapException {
		Node node = null;
		ExecutorService service = null;
		try {
			List<Cube> cubes = new ArrayList<Cube>();
			for (Cube cube : getModel().getCubes()) {
				if (cube instanceof AllCube) {
					continue;
				}
				if (!cube.canLoad()) {
					continue;
				}
				// Checked once for each cube that passes canLoad, before anything is queued.
				process.checkInterrupt();
				if (!matrix.hasCubeUserObject(cube)) {
					continue;
				}
				cubes.add(cube);
			}
			// With nothing to load, returns 0 before logging or creating a thread pool, leaving
			// node null so the finally block pops nothing.
			if (cubes.isEmpty()) {
				return 0;
			}
			node = Log.debug("Loading batch-data from " + cubes.size()
					+ " cube(s)");
			Log.push(node);
			long start = System.currentTimeMillis();
			// each cube is loaded by its own task in parallel
			Collection<Callable<Integer>> tasks = new ArrayList<Callable<Integer>>();
			for (Cube cube : cubes) {
				LoadTask loadTask = new LoadTask(node, process, matrix, cube,
						parameters);
				tasks.add(loadTask);
			}
			service = Executors.newCachedThreadPool();
			// invokeAll returns only once every task has finished; each task pushes the shared
			// node, so its log lines nest under this batch entry.
			List<Future<Integer>> results = service.invokeAll(tasks);
			int count = 0;
			for (Future<Integer> result : results) {
				if (result.isCancelled()) {
					throw new IOlapError("Query timed out");
				}
				try {
					count += result.get().intValue();
				} catch (ExecutionException e) {
					// A task's failure arrives wrapped in ExecutionException, and its cause is
					// converted so the caller sees the cube's own error.
					throw IOlapException.convert(e.getCause());
				}
			}
			// Reported in seconds, so 1500 ms shows as 1.5s.
			long duration = System.currentTimeMillis() - start;
			Log.debug("Entries loaded from batch-cubes ( " + count
					+ " entries, " + duration / 1000.0 + "s )");
			return count;
		} catch (Throwable e) {
			throw IOlapException.convert(e);
		} finally {
			// Shuts the per-call pool down on every path so its threads do not linger.
			if (service != null) {
				service.shutdown();
			}
			if (node != null) {
				Log.pop();
			}
		}
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public MatchInfo matches(IOlapProcess process, Filter filter,
			Matrix matrix, boolean singleCube) throws IOlapException {
		// Always includes caches and ignores singleCube; an empty list means no cube matched and
		// yields null.
		List<MatchInfo> matches = findCubes(process, filter, matrix, true);
		if (matches.isEmpty()) {
			return null;
		}
		return new AllCubeMatchInfo(filter, matches);
	}

	@Override
	public boolean hasDataForKey(Key key) throws IOlapException {
		for (Cube cube : getModel().getCubes()) {
			if (cube instanceof AllCube) {
				continue;
			}
			if (cube.hasDataForKey(key)) {
				return true;
			}
		}
		return false;
	}

}
