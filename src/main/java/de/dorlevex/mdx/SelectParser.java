/*
 * Turns an olap4j-parsed MDX SELECT into this server's expression objects and, on request, a
 * Query. validateSelect clears the per-statement state and resolves the cube from FROM. It then
 * builds a Matrix for that cube and evaluates the WITH clauses first, so the sets and members maps
 * hold those definitions before the slicer and axis expressions that may refer to them are parsed.
 * Identifiers are resolved segment by segment against those maps and the model's dimensions,
 * levels and keys, while function calls go through FunctionTable with argument-type checks.
 * createQuery reads the matrix, cube, axes, slicer and cell properties that the last
 * validateSelect left behind, so it must follow that call.
 */
package de.dorlevex.mdx;

import de.dorlevex.mdx.expression.ConstantNumericExpression;
import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.FactExpression;
import de.dorlevex.mdx.expression.Object2TupleExpression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.expression.SimpleLevelExpression;
import de.dorlevex.mdx.expression.SimpleMemberExpression;
import de.dorlevex.mdx.expression.ValueExpression;
import de.dorlevex.mdx.expression.functions.FunctionTable;
import de.dorlevex.mdx.expression.functions.MdxFunction;
import de.dorlevex.mdx.members.ExpressionMember;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.mdx.members.SingleMember;
import de.dorlevex.mdx.result.Query;
import de.dorlevex.mdx.result.QueryAxis;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.key.FamilyFunction;
import de.dorlevex.server.expression.key.LevelFunction;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.olap4j.OlapException;
import org.olap4j.mdx.AxisNode;
import org.olap4j.mdx.CallNode;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.IdentifierSegment;
import org.olap4j.mdx.LiteralNode;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.mdx.Quoting;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.WithMemberNode;
import org.olap4j.mdx.WithSetNode;
import org.olap4j.mdx.parser.MdxParser;
import org.olap4j.mdx.parser.MdxValidator;
import org.olap4j.mdx.parser.impl.DefaultMdxParserImpl;

/**
 * Implements the olap4j validator contract, but keeps the outcome of the most recent validation in
 * instance fields, so one instance serves one statement at a time.
 */
public class SelectParser implements MdxValidator {

	private IOlapProcess process;

	/**
	 * Created per statement for the chosen cube; passed to every calc call during WITH evaluation
	 * and handed on to the Query.
	 */
	private Matrix matrix;

	private Model model;

	private Cube cube;

	/**
	 * Slicer (WHERE) axis; stays null when the statement has none.
	 */
	private QueryAxis filterAxis;

	/**
	 * Keyed by axis ordinal; the HashMap has no order, which createQuery restores by sorting the
	 * keys.
	 */
	private Map<Integer, QueryAxis> axes;

	/**
	 * WITH SET results, already evaluated to members and keyed by the first segment of the set
	 * name.
	 */
	private Map<String, List<Member>> sets;

	/**
	 * WITH MEMBER results, keyed only by the third identifier segment, so the dimension part of
	 * the name does not take part in lookups.
	 */
	private Map<String, Member> members;

	private String[] cellProperties;

	public SelectParser(IOlapProcess process, Model model) {
		this.process = process;
		this.model = model;
	}

	public Cube getCube() {
		return cube;
	}

	/**
	 * Parses the text with olap4j's default parser, then runs the same validation as for a
	 * ready-made tree.
	 */
	public SelectNode validateSelect(String stmt) throws OlapException {
		final MdxParser parser = new DefaultMdxParserImpl();
		final SelectNode node = parser.parseSelect(stmt);
		return validateSelect(node);
	}

	@Override
	public SelectNode validateSelect(SelectNode selectNode) throws OlapException {
		// The cube and the name maps are reset first so that a reused instance never resolves
		// identifiers against sets or members of an earlier statement.
		cube = null;
		this.filterAxis = null;
		axes = new HashMap<>();
		sets = new HashMap<>();
		members = new HashMap<>();
		cube = getCube(selectNode);

		try {
			// The IOlapException is rewrapped with its message and cause, because this method
			// declares only OlapException.
			matrix = MatrixFactory.createMatrix(model, cube, process);
		} catch (IOlapException e) {
			throw new OlapException(e.getMessage(), e);
		}

		// WITH items are handled in list order before any axis, so each one can see only the sets
		// and members declared before it.
		for (ParseTreeNode node : selectNode.getWithList()) {
			parseWith(node);
		}

		final AxisNode filterAxis = selectNode.getFilterAxis();
		if (filterAxis != null) {
			final Expression filter = parseExpression(filterAxis.getExpression());
			// parseExpression returns null only for a null node, in which case no slicer axis is
			// recorded.
			if (filter != null) {
				// 3 = Rückgabetyp Positionen
				if (filter.getReturnType() != Expression.TYPE_SET) {
					throw new OlapException("Invalid return type for filter-axis");
				}
				this.filterAxis = new QueryAxis(filter, filterAxis.isNonEmpty(), null);
			}
		}

		for (AxisNode axis : selectNode.getAxisList()) {
			final Expression expression = parseExpression(axis.getExpression());

			if (expression.getReturnType() != Expression.TYPE_SET) {
				throw new OlapException("Invalid return type for axis");
			}

			final String[] properties = parseProperties(axis.getDimensionProperties());
			final QueryAxis queryAxis = new QueryAxis(expression, axis.isNonEmpty(), properties);
			// With olap4j ordinals, COLUMNS maps to 0 and ROWS to 1; a repeated ordinal replaces
			// the earlier axis.
			axes.put(axis.getAxis().axisOrdinal(), queryAxis);
		}

		// Cell properties use the same rules as dimension properties, including de-duplication of
		// single-segment names.
		cellProperties = parseProperties(selectNode.getCellPropertyList());

		return selectNode;
	}

	/**
	 * WITH node types other than set and member are ignored.
	 */
	private void parseWith(ParseTreeNode node) throws OlapException {
		if (node instanceof WithSetNode) {
			WithSetNode withSetNode = (WithSetNode) node;
			parsetWithSet(withSetNode);
		} else if (node instanceof WithMemberNode) {
			WithMemberNode withMemberNode = (WithMemberNode) node;
			parsetWithMember(withMemberNode);
		}
	}

	/**
	 * Evaluates the set at once with a fresh Filter for the model, so the named set is stored as a
	 * fixed list of members. Each element is normalised to a Member: a Key is wrapped in
	 * SingleMember, a Position is reduced to its first member, and any other object is dropped.
	 */
	private void parsetWithSet(WithSetNode node) throws OlapException {
		final String name = node.getIdentifier().getSegmentList().get(0).getName();
		final Expression expression = parseExpression(node.getExpression());
		List<Member> members = new ArrayList<>();
		for (final Iterator<?> i = expression.calc(process, matrix, new Filter(model)); i.hasNext();) {
			Object o = i.next();
			if (o instanceof Member) {
				Member member = (Member) o;
				members.add(member);
			} else if (o instanceof Key) {
				final Key key = (Key) o;
				members.add(new SingleMember(key));
			} else if (o instanceof Position) {
				final Position position = (Position) o;
				final Member member = position.get(0);
				members.add(member);
			}
		}
		// A second WITH SET with the same first segment replaces the earlier list.
		sets.put(name, members);
	}

	/**
	 * Segment 0 names the dimension and segment 2 names the member, while segment 1 is skipped;
	 * for example [Measures].[Measures].[Margin] registers the name Margin.
	 */
	private void parsetWithMember(WithMemberNode node) throws OlapException {
		final String dimensionName = node.getIdentifier().getSegmentList().get(0).getName();
		// Matching "Measures" ignores case and selects the fact dimension, the same rule
		// parseMemberExpression uses.
		Dimension dimension = dimensionName.equalsIgnoreCase("Measures") ? model.getFactDimension() : model.getDimension(dimensionName);
		if (dimension == null) {
			throw new OlapException("Unknown dimension " + dimensionName);
		}

		final String name = node.getIdentifier().getSegmentList().get(2).getName();
		final Expression expression = parseExpression(node.getExpression());

		// For a set expression, only the first member of the first position is registered; an
		// empty set registers nothing.
		if (expression.getReturnType() == Expression.TYPE_SET) {
			for (final Iterator<?> i = expression.calc(process, matrix, new Filter(model)); i.hasNext();) {
				Position position = (Position) i.next();
				Member member = position.get(0);
				members.put(name, member);
				break;
			}
		} else {
			// In this branch the member is created on the fact dimension, and the dimension
			// resolved above serves only as an existence check.
			Member member = new ExpressionMember(model.getFactDimension(), name, name, expression);
			members.put(name, member);
		}

	}

	private Cube getCube(SelectNode selectNode) throws OlapException {
		try {
			// The FROM clause is expected to be an identifier whose first segment is the cube
			// name.
			IdentifierNode from = (IdentifierNode) selectNode.getFrom();
			String cubeName = from.getSegmentList().get(0).getName();
			Cube cube = model.getCube(cubeName);
			if (cube == null) {
				throw new OlapException("Unknown cube " + cubeName);
			}
			return cube;
		} catch (IOlapException e) {
			throw new OlapException();
		}
	}

	@SuppressWarnings("unused")
	private ValueExpression parseValueExpression(ParseTreeNode node) throws OlapException {
		final Expression exp = parseExpression(node);
		if (!(exp instanceof ValueExpression)) {
			throw new OlapException("Value-expression expected");
		}
		return (ValueExpression) exp;
	}

	/**
	 * Dispatches on the olap4j node class; any node kind not handled here is rejected with its
	 * class in the message.
	 */
	private Expression parseExpression(ParseTreeNode node) throws OlapException {
		if (node == null) {
			return null;
		} else if (node instanceof IdentifierNode) {
			final IdentifierNode identifier = (IdentifierNode) node;
			return parseMemberExpression(identifier);
		} else if (node instanceof CallNode) {
			final CallNode call = (CallNode) node;
			return parseCall(call);
		} else if (node instanceof LiteralNode) {
			final LiteralNode literal = (LiteralNode) node;
			// Numeric literals arrive as BigDecimal and are stored as double, so 1.5 becomes 1.5d;
			// other literal values are passed through unchanged.
			final Object value = literal.getValue() instanceof BigDecimal ? ((BigDecimal) literal.getValue()).doubleValue() : literal.getValue();
			return new ConstantNumericExpression(value);
		} else {
			throw new OlapException("Invalid expression-type " + node.getClass());
		}
	}

	/**
	 * Argument nodes are matched by position to the function's declared arguments, and any extra
	 * ones use the open argument. For example, with two declared arguments and an open argument, a
	 * call with four arguments checks positions 2 and 3 against the open argument.
	 */
	private Expression parseCall(CallNode call) throws OlapException {
		final String operator = call.getOperatorName();
		final MdxFunction function = FunctionTable.get(operator);
		if (function == null) {
			throw new OlapException("Unknown operator " + operator);
		}

		MdxFunction.Argument[] arguments = function.getArguments();
		final MdxFunction.Argument openArgument = function.getOpenArgument();

		final List<Expression> args = new ArrayList<>();
		int pos = 0;
		for (ParseTreeNode node : call.getArgList()) {
			MdxFunction.Argument argument = null;
			if (pos >= arguments.length) {
				if (openArgument == null) {
					throw new OlapException("Unexpected argument in function " + operator);
				}
				argument = openArgument;
			} else {
				argument = arguments[pos];
			}
			pos++;
			Expression arg = parseExpression(node);

			// 1 = Wert erwartet, 3 = Positionen geliefert
			if ((argument.type == Expression.TYPE_NUMERIC) && (arg.getReturnType() == Expression.TYPE_SET)) {
				arg = new FactExpression(arg);
			}
			final int returnType = arg.getReturnType();
			// 5 passt zu jedem Argumenttyp
			if ((returnType != Expression.TYPE_ALL) && (returnType != argument.type)) {
				throw new OlapException("Invalid argument-type in function " + operator);
			}
			args.add(arg);
		}

		// Only the first declared argument that received no value is checked for optional; for
		// example, with three declared and one given, only arguments[1] is inspected.
		if ((pos < arguments.length) && !arguments[pos].optional) {
			throw new OlapException("Missing argument " + pos + " in function " + operator);
		}

		return function.parse(args);
	}

	/**
	 * Löst einen Identifier Segment für Segment in einen Member-, Set-, Level- oder Funktions-Ausdruck auf.
	 * 
	 * @param node Parse-Tree
	 * @return der aufgelöste Ausdruck
	 * @throws OlapException
	 */
	private Expression parseMemberExpression(ParseTreeNode node) throws OlapException {
		try {
			// These locals carry resolution state across segments: the dimension, a skipped
			// hierarchy segment, a level, a calculated member and a key, with result holding the
			// expression built so far.
			Expression result = null;
			Dimension dimension = null;
			Dimension hierarchy = null;
			Level level = null;
			Member member = null;
			Key key = null;
			if (!(node instanceof IdentifierNode)) {
				throw new OlapException("Identifier expected");
			}
			final IdentifierNode identifier = (IdentifierNode) node;
			for (IdentifierSegment segment : identifier.getSegmentList()) {
				// For a key segment such as &[123], only its first key part is used as the name.
				final String name = segment.getQuoting() == Quoting.KEY ? segment.getKeyParts().get(0).getName() : segment.getName();
				if (segment.getQuoting().equals(Quoting.KEY)) {
					if (dimension == null) {
						throw new OlapException("Invalid key " + name + " (missing dimension)");
					}
					if (key != null) {
						throw new OlapException("Invalid key " + name + " (more than one key referenced in expression)");
					}
					key = dimension.findKey(null, name);
					if (key == null) {
						throw new OlapException("Invalid key " + name + " (not found)");
					}
					result = new SimpleMemberExpression(key, Expression.TYPE_SET);
				} else {
					// A named set takes precedence over every other interpretation of a segment.
					final List<Member> set = sets.get(name);
					if (set != null) {
						result = new Object2TupleExpression(set);
						continue;
					}
					// Calculated members are looked up only until one is found; a match supplies
					// the dimension and key, so later segments are resolved within that dimension.
					if (member == null) {
						member = members.get(name);
						if (member != null) {
							dimension = member.getDimension();
							key = member.getKey();
							result = new SimpleMemberExpression(member, Expression.TYPE_SET);
							continue;
						}
					}
					// The first segment that is neither a set nor a calculated member must name a
					// dimension.
					if (dimension == null) {
						if (name.equalsIgnoreCase("Measures")) {
							dimension = model.getFactDimension();
						} else {
							dimension = model.getDimension(name);
						}
						if (dimension == null) {
							throw new OlapException("Unknown dimension " + name);
						}
					} else if ((hierarchy == null) && name.equals(dimension.getName())) {
						// Hierarchie-Segment überspringen
						hierarchy = dimension;
					} else if ((level == null) && ((level = dimension.getLevel(name)) != null)) {
						// Level erkannt. Weiter geht es!
					} else {
						// Key resolution runs only while no key is known. An exact findKey is
						// tried first, then a pattern search on the default text attribute. When a
						// level is known, matches at other depths are skipped: with a level at
						// depth 2, a hit at depth 3 is ignored. Two remaining hits throw an
						// exception.
						if (key == null) {
							key = dimension.findKey(null, name);
							if (key != null) {
								result = new SimpleMemberExpression(key, Expression.TYPE_SET);
								continue;
							}
							final String defaultAttribute = dimension.getDefaultTextAttribute();
							if (defaultAttribute != null) {
								final Iterator<Key> keys = dimension.findKeysByPattern(name, defaultAttribute);
								while (keys.hasNext()) {
									final Key found = keys.next();
									if (level != null) {
										if (found.getLevel() != level.getDepth()) {
											continue;
										}
									}
									if (key != null) {
										throw new OlapException("Ambigious key " + name);
									}
									key = found;
								}
								if (key != null) {
									result = new SimpleMemberExpression(key, Expression.TYPE_SET);
									continue;
								}
							}
						}
						// MEMBERS with a level iterates all keys at that level's depth; without
						// one it iterates the family of the dimension's root key.
						if (name.equalsIgnoreCase("MEMBERS")) {
							if (level != null) {
								result = new SimpleMemberExpression(new LevelFunction.LevelIterator(dimension, new int[] { level.getDepth() }),
										Expression.TYPE_SET);
							} else {
								result = new SimpleMemberExpression(new FamilyFunction.FamilyIterator(dimension.getRootKey()),
										Expression.TYPE_SET);
							}
						} else if (name.equalsIgnoreCase("DEFAULTMEMBER")) {
							result = new SimpleMemberExpression(dimension.getRootKey(), Expression.TYPE_SET);
						} else {
							// Any other segment must be a FunctionTable name and is applied to the
							// expression built so far as its only argument.
							MdxFunction f = FunctionTable.get(name);
							if (f == null) {
								throw new OlapException("Unknown name " + name);
							}
							if (result == null) {
								throw new OlapException("Invalid function call");
							}
							List<Expression> args = new ArrayList<>();
							args.add(result);
							result = f.parse(args);
						}
					}
				}
			}
			// An identifier that resolves only as far as a level yields a level expression, while
			// a bare dimension is rejected.
			if (result == null) {
				if (level != null) {
					result = new SimpleLevelExpression(level);
				} else {
					throw new OlapException("Invalid member-expression " + identifier);
				}
			}
			return result;
		} catch (IOlapException e) {
			throw new OlapException(e.getMessage(), e);
		}
	}

	public Query createQuery() {
		Query query = new Query(process, matrix, cube, cellProperties);
		query.setSlicerAxis(filterAxis);
		// Sorting the ordinals means axes are added in ascending order, whatever order the
		// statement listed them in; the slicer may be null.
		TreeSet<Integer> ordinals = new TreeSet<>(axes.keySet());
		for (final Integer ordinal : ordinals) {
			final QueryAxis axis = axes.get(ordinal);
			query.addAxis(axis);
		}
		return query;
	}

	/**
	 * A single-segment property name is kept once, even if it is repeated. A qualified name needs
	 * a known dimension, a second segment equal to it ignoring case, and at least four segments;
	 * it is stored as the identifier's text, without de-duplication.
	 */
	private String[] parseProperties(List<IdentifierNode> propertyList) throws OlapException {
		List<String> properties = new ArrayList<>();
		for (IdentifierNode node : propertyList) {
			if (node.getSegmentList().size() == 1) {
				final String name = node.getSegmentList().get(0).getName();
				if (!properties.contains(name)) {
					properties.add(name);
				}
			} else {
				final String dimensionName = node.getSegmentList().get(0).getName();
				Dimension dimension = model.getDimension(dimensionName);
				if (dimension == null) {
					throw new OlapException("Unknown dimension " + dimensionName);
				}
				final String hierarchyName = node.getSegmentList().get(1).getName();
				if (!hierarchyName.equalsIgnoreCase(dimensionName)) {
					throw new OlapException("Unknown hierarchy " + hierarchyName);
				}
				// With fewer than four segments these reads throw IndexOutOfBoundsException.
				node.getSegmentList().get(2).getName();
				node.getSegmentList().get(3).getName();
				properties.add(node.toString());
			}
		}
		return properties.toArray(new String[0]);
	}

}
