/*
 * Keeps a process-wide registry of MDX function objects keyed by upper-cased name. Both public
 * accessors call the lazy init first, so the first call builds the map and the list and later
 * calls return the same instances. Lookups ignore case because names are upper-cased on insert and
 * on query.
 */
package de.dorlevex.mdx.expression.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The function table contains all possible MDX-functions.
 *
 */
public class FunctionTable {

	/**
	 * Function map.
	 */
	private static TreeMap<String, MdxFunction> functions;
	
	/**
	 * Additional function list
	 * to enable index access.
	 */
	private static List<MdxFunction> functionList;

	private static synchronized void init() {
		// A non-null map means the registry is already built; synchronized lets concurrent first
		// calls build it only once.
		if (functions != null) {
			return;
		}
		functions = new TreeMap<String, MdxFunction>();
		
		addFunction(new JoinFunction());
		addFunction(new TupleFunction());
		addFunction(new CrossJoinFunction());
		addFunction(new HierachizeFunction());
		addFunction(new ChildrenFunction());
		addFunction(new UnionFunction());
		addFunction(new DrilldownLevelFunction());
		addFunction(new DrilldownLevelTopFunction());
		addFunction(new DrilldownLevelBottomFunction());
		addFunction(new DrilldownMemberFunction());
		addFunction(new VisualTotalsFunction());
		addFunction(new AscendantsFunction());
		addFunction(new DescendantsFunction());
		addFunction(new DistinctFunction());
		addFunction(new IntersectFunction());
		addFunction(new AggregateFunction());
		addFunction(new ExceptFunction());
		addFunction(new AddCalculatedMembersFunction());
		addFunction(new UniqueNameFunction());
		addFunction(new StrToMemberFunction());
		
		functionList = new ArrayList<MdxFunction>();
		// The list is filled from the TreeMap, so it is ordered alphabetically by upper-cased
		// name, not by registration order.
		for (String name : functions.keySet()) {
			MdxFunction function = functions.get(name);
			functionList.add(function);
		}
	}
	
	private static void addFunction(MdxFunction f) {
		// A later function with the same upper-cased name replaces the earlier one.
		functions.put(f.getName().toUpperCase(), f);
	}
	
	/**
	 * Returns all MDX-functions of this server.
	 * 
	 * @return List
	 */
	public static List<MdxFunction> getFunctions() {
		init();
		return functionList;
	}
	
	/**
	 * Returns a function (case insensitive)
	 * by name.
	 * 
	 * @param name
	 * @return {@link MdxFunction}
	 */
	public static MdxFunction get(String name) {
		init();
		// An unknown name returns null from the map; a null name throws NullPointerException.
		return functions.get(name.toUpperCase());
	}

}
