/*
 * Turns SQL expression text into a tree of SqlExpression objects by recursive descent over a
 * SymbolicTokenizer, resolving tables, columns and known functions through an SQLRepository. The
 * string entry point builds a tokenizer, registers every keyword and operator with addSymbols,
 * reads the first token, parses, and then requires that all input was consumed. The token-level
 * parseExpression reads one operand, then keeps passing it to parseBinaryOperator until no
 * operator follows. Each sub-parser starts on its first token and leaves the tokenizer on the
 * first token it did not consume. LazyExpression wraps the same parse so that it runs only when
 * the expression is first queried.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.server.log.Log;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.repository.Function;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.sql.repository.SQLRepositoryException;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;
import de.dorlevex.util.StringHelper;
import de.dorlevex.util.tokenizer.SymbolicTokenizer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Has no fields of its own; each string parse creates a fresh tokenizer, so the only state shared
 * between calls is the parser instance that the synchronized parseExpression locks.
 */
public class SQLParser {

	/**
	 * Only reads and parses an expression when needed
	 */
	public class LazyExpression extends BasicExpressionImpl {

		private String expressionText;

		/**
		 * The constructors set exactly one of db and repository; when only db is given, repository
		 * is taken from it on the first parse and reused afterwards.
		 */
		private Database db;

		private SQLRepository repository;

		/**
		 * Cached parse result. It stays null until a parse succeeds, so after a failed parse the
		 * next call parses again.
		 */
		private SqlExpression expression;

		public LazyExpression(String expressionText, Database db) {
			this.expressionText = expressionText;
			this.db = db;
		}

		public LazyExpression(String expressionText, SQLRepository repository) {
			this.expressionText = expressionText;
			this.repository = repository;
		}

		@Override
		public SqlExpression getRealExpression() {
			// Parses at most once per successful result; later calls return the same cached
			// object.
			if (this.expression == null) {
				try {
					if (this.repository == null) {
						this.repository = this.db.getSqlRepository();
					}

					this.expression = SQLParser.this.parseExpression(this.expressionText, this.repository);
				} catch (IOlapSQLException e) {
					// The checked parse error is wrapped unchecked, so any delegating method below
					// can fail at its first call with a RuntimeException.
					throw new RuntimeException(e);
				}
			}

			return this.expression;
		}

		/**
		 * Each delegating method forces the parse first and then forwards to the parsed
		 * expression.
		 */
		public void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns) {
			getRealExpression().addColumns(checked, columns);
		}

		public void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean expanded) {
			getRealExpression().addTables(checked, tables, expanded);
		}

		public String getAlias() {
			return getRealExpression().getAlias();
		}

		public String getSql(boolean qualified, boolean useAliases) throws IOlapSQLException {
			return getRealExpression().getSql(qualified, useAliases);
		}

		public SqlType getType() {
			return getRealExpression().getType();
		}

		public boolean isAggregated() {
			return getRealExpression().isAggregated();
		}

		public boolean isOrderable() {
			return getRealExpression().isOrderable();
		}

		@Override
		public boolean isInstanceOf(Class<?> cls) {
			SqlExpression expr = getRealExpression();

			// Guards the case where parsing yields no expression, answering false instead of
			// dereferencing null.
			if (expr == null) {
				return false;
			}

			return expr.isInstanceOf(cls);
		}
	}

	public SqlExpression parseLazyExpression(String expressionString, Database db) throws IOlapSQLException {
		// Null or blank text gives null rather than a lazy wrapper, so a LazyExpression never
		// holds text that would parse to nothing.
		if (expressionString == null) {
			return null;
		}

		if (expressionString.trim().length() == 0) {
			return null;
		}

		return new LazyExpression(expressionString, db);
	}

	public SqlExpression parseLazyExpression(String expressionString, SQLRepository repository) throws IOlapSQLException {
		if (expressionString == null) {
			return null;
		}

		if (expressionString.trim().length() == 0) {
			return null;
		}

		return new LazyExpression(expressionString, repository);
	}

	/**
	 * Parses eagerly; the three-argument form decides between lazy and eager.
	 */
	public SqlExpression parseExpression(String expressionString, SQLRepository sqlRepo) throws IOlapSQLException {
		return parseExpression(expressionString, sqlRepo, false);
	}

	/**
	 * Synchronized on the parser instance, so concurrent parses through one SQLParser run one at a
	 * time, including those started by a LazyExpression's first query.
	 */
	public synchronized SqlExpression parseExpression(String expressionString, SQLRepository sqlRepo, boolean lazy)
			throws IOlapSQLException {
		if (lazy) {
			return parseLazyExpression(expressionString, sqlRepo);
		}

		SymbolicTokenizer tokenizer = null;

		try {
			if (expressionString == null) {
				return null;
			}

			if (expressionString.trim().length() == 0) {
				return null;
			}

			tokenizer = new SymbolicTokenizer(new StringReader(expressionString));

			// Symbols must be registered before the first next(), because the tokenizer decides
			// from them whether text like "<=" or "AND" is read as one symbol.
			addSymbols(tokenizer);

			tokenizer.next();

			SqlExpression expression = parseExpression(tokenizer, sqlRepo);

			// The expression parser stops at the first token it cannot use; anything left over,
			// such as the ")" in "a)", is rejected here.
			if (!tokenizer.isEnd()) {
				throw new IOlapSQLException("Unexpected text after SQL-expression");
			}

			return expression;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOlapSQLException("Error near " + tokenizer.getLastText() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns left unchanged when the current token is not an operator; the caller's loop stops on
	 * that identity. Otherwise it consumes the operator and a full right-hand expression.
	 */
	private SqlExpression parseBinaryOperator(SymbolicTokenizer tokenizer, SqlExpression left, SQLRepository sqlRepo)
			throws IOlapSQLException {
		try {
			boolean numOnly = false;
			// AND and OR are taken as operators only when the left side is boolean or has no type.
			// This lets "x BETWEEN 1 AND 5" stop the lower bound at AND, because the constant 1 is
			// INTEGER.
			boolean boolOnly = ((left.getType() == null) || left.getType() == SqlType.BOOLEAN);
			int op = 0;
			// Expected operand type, used only for the warnings below. It stays ANY for +, -, ||,
			// IS, and the comparisons, so those operators never warn.
			SqlType leftType = SqlType.ANY;

			if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("+"))) {
				op = SqlExpression.OPERATOR_ADD;
				numOnly = false;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("-"))) {
				op = SqlExpression.OPERATOR_SUB;
				numOnly = false;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("*"))) {
				op = SqlExpression.OPERATOR_MUL;
				leftType = SqlType.NUMBER;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("/"))) {
				op = SqlExpression.OPERATOR_DIV;
				leftType = SqlType.NUMBER;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("||"))) {
				op = SqlExpression.OPERATOR_CONCAT;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("<"))) {
				op = SqlExpression.OPERATOR_LESS;
				numOnly = true;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("<="))) {
				op = SqlExpression.OPERATOR_LESS_OR_EQUAL;
				numOnly = true;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("="))) {
				op = SqlExpression.OPERATOR_EQUAL;
				numOnly = true;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("LIKE"))) {
				op = SqlExpression.OPERATOR_LIKE;
				leftType = SqlType.STRING;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("<>"))) {
				op = SqlExpression.OPERATOR_UNEQUAL;
				numOnly = true;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals(">"))) {
				op = SqlExpression.OPERATOR_GREATER;
				numOnly = true;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals(">="))) {
				op = SqlExpression.OPERATOR_GREATER_OR_EQUAL;
				numOnly = true;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("IS"))) {
				// Peeks one token. With NOT, the shared next() below skips NOT. Without it, prev()
				// steps back so that the shared next() lands on the token after IS.
				tokenizer.next();

				if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("NOT"))) {
					op = SqlExpression.OPERATOR_IS_NOT;
				} else {
					op = SqlExpression.OPERATOR_IS;

					tokenizer.prev();
				}
			} else if (boolOnly && (tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("AND"))) {
				op = SqlExpression.OPERATOR_AND;
				leftType = SqlType.BOOLEAN;
			} else if (boolOnly && (tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("OR"))) {
				op = SqlExpression.OPERATOR_OR;
				leftType = SqlType.BOOLEAN;
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("BETWEEN"))) {
				// BETWEEN builds a two-element ListExpression as its right side, lower then upper
				// bound, and the 'AND' between them is required.
				tokenizer.next();

				List<SqlExpression> expressions = new ArrayList<SqlExpression>();

				expressions.add(parseExpression(tokenizer, sqlRepo));

				if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("AND"))) {
					tokenizer.next();

					expressions.add(parseExpression(tokenizer, sqlRepo));

					SqlExpression right = new ListExpression(expressions);

					return new BinaryOperatorExpression(sqlRepo, left, SqlExpression.OPERATOR_BETWEEN, right);
				} else {
					throw new IOlapSQLException("'AND' expected");
				}
			} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("IN"))) {
				// IN requires a bracketed, comma-separated list, parsed by parseListExpression.
				tokenizer.next();

				SqlExpression right = parseListExpression(tokenizer, sqlRepo);

				return new BinaryOperatorExpression(sqlRepo, left, SqlExpression.OPERATOR_IN, right);
			} else if (tokenizer.isNegative()) {
				// a negative number directly after an expression is read as a subtraction
				if (tokenizer.isInt()) {
					// The constant is built from the negated tokenizer value and joined with
					// OPERATOR_SUB. If the number is neither int nor real, execution falls through
					// to the shared next() below.
					int intValue = tokenizer.getInt();
					tokenizer.next();
					SqlExpression right = new ConstExpression(sqlRepo.getDatabase(), Integer.toString(-intValue), SqlType.INTEGER);
					return new BinaryOperatorExpression(sqlRepo, left, SqlExpression.OPERATOR_SUB, right);
				} else if (tokenizer.isReal()) {
					double realValue = tokenizer.getReal();
					tokenizer.next();
					SqlExpression right = new ConstExpression(sqlRepo.getDatabase(), Double.toString(-realValue), SqlType.DOUBLE);
					return new BinaryOperatorExpression(sqlRepo, left, SqlExpression.OPERATOR_SUB, right);
				}
			} else {
				// Returning the same object is the signal that ends the operator loop in
				// parseExpression.
				return left;
			}

			tokenizer.next();

			// The right side is a complete expression that absorbs every following operator, so
			// all operators share one level and group to the right: "a * b + c" becomes a * (b +
			// c).
			SqlExpression right = parseExpression(tokenizer, sqlRepo);

			// Type mismatches only log a warning; the operator expression is still built. Operands
			// of unknown or ANY type are not checked.
			if ((left.getType() != null) && !(left.getType().equals(SqlType.ANY))) {
				if (!left.getType().isSubTypeof(leftType)) {
					Log.warn("Expression of type " + leftType + " expected left to the operator " + sqlRepo.getOperatorText(op));
				}
			}

			if ((right.getType() != null) && !(right.getType().equals(SqlType.ANY))) {
				if (!right.getType().isSubTypeof(leftType)) {
					Log.warn("Expression of type " + leftType + " expected right to the operator " + sqlRepo.getOperatorText(op));
				}
			}

			return new BinaryOperatorExpression(sqlRepo, left, op, right);
		} catch (IOException e) {
			throw new IOlapSQLException(e.getMessage());
		}
	}

	private SqlExpression parseBracketExpression(SymbolicTokenizer tokenizer, SQLRepository sqlRepo) throws IOlapSQLException,
			IOException {
		// Wraps the inner expression in a BracketExpression so the parentheses are kept in the
		// tree. Both brackets are required.
		if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("("))) {
			tokenizer.next();

			SqlExpression expression = parseExpression(tokenizer, sqlRepo);

			if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals(")"))) {
				tokenizer.next();

				return new BracketExpression(expression);
			}
			throw new IOlapSQLException("')' expected");
		}
		throw new IOlapSQLException("'(' expected");
	}

	/**
	 * Numbers are stored as their Java string form, so an int 5 becomes "5" and a real 1.5 becomes
	 * "1.5". Strings are stored as the tokenizer's string value.
	 */
	private SqlExpression parseConstExpression(SQLRepository sqlRepo, SymbolicTokenizer tokenizer) throws IOlapSQLException {
		try {
			if (tokenizer.isInt()) {
				String valueString = Integer.toString(tokenizer.getInt());
				tokenizer.next();
				return new ConstExpression(sqlRepo.getDatabase(), valueString, SqlType.INTEGER);
			}

			if (tokenizer.isReal()) {
				String valueString = Double.toString(tokenizer.getReal());
				tokenizer.next();
				return new ConstExpression(sqlRepo.getDatabase(), valueString, SqlType.DOUBLE);
			}

			if (!tokenizer.isString()) {
				throw new IOlapSQLException("value of type int, real or string expected");
			}

			String valueString = tokenizer.getString();
			tokenizer.next();
			return new ConstExpression(sqlRepo.getDatabase(), valueString, SqlType.STRING);
		} catch (IOException e) {
			throw new IOlapSQLException(e.getMessage());
		}
	}

	/**
	 * Precondition: the tokenizer is on the expression's first token. The branch order matters;
	 * for example, a name that the repository knows as a function is never read as a table name.
	 */
	public SqlExpression parseExpression(SymbolicTokenizer tokenizer, SQLRepository sqlRepo) throws IOlapSQLException, IOException {
		SqlExpression expression = null;

		if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("NULL"))) {
			tokenizer.next();
			expression = new NullExpression();
		} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("*"))) {
			tokenizer.next();
			expression = new AsterixExpression();
		} else if (tokenizer.isString()) {
			// a string followed by '.' is a quoted table or schema name
			tokenizer.next();

			// One token of lookahead: a string followed by "." starts a qualified column such as
			// "my table".col. prev() restores the position before either branch reads it.
			boolean column = (tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("."));
			tokenizer.prev();

			if (column) {
				expression = parseTableColumnExpression(tokenizer, sqlRepo);
			} else {
				expression = parseConstExpression(sqlRepo, tokenizer);
			}
		} else if (tokenizer.isInt() || tokenizer.isReal()) {
			expression = parseConstExpression(sqlRepo, tokenizer);
		} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("("))) {
			expression = parseBracketExpression(tokenizer, sqlRepo);
		} else if ((tokenizer.isName()) && (sqlRepo.hasFunction(tokenizer.getName()))) {
			expression = parseFunctionExpression(tokenizer, sqlRepo);
		} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("@"))) {
			expression = parseUnknownFunctionExpression(tokenizer, sqlRepo);
		} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("CASE"))) {
			expression = parseCaseExpression(tokenizer, sqlRepo);
		} else if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("NOT"))) {
			// The operand is parsed as a full expression, so "NOT a AND b" negates the whole of "a
			// AND b". An operand of unknown type is accepted with a warning; a typed non-boolean
			// operand fails.
			tokenizer.next();

			FunctionExpression expr = new FunctionExpression("NOT", false, false, SqlType.BOOLEAN);
			SqlExpression subExpr = parseExpression(tokenizer, sqlRepo);
			SqlType type = subExpr.getType();

			if (type == null) {
				Log.warn("Expression " + subExpr.toString() + " has no type, skipping test");
			} else if (!type.isSubTypeof(SqlType.BOOLEAN)) {
				throw new IOlapSQLException("Boolean expression expected after NOT");
			}

			expr.addSubExpression(subExpr);
			expression = expr;
		} else if (((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("SUM")))
				|| ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("AVG")))
				|| ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("MIN")))
				|| ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("MAX")))
				|| ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equalsIgnoreCase("COUNT")))) {
			// These keywords are registered as symbols in both cases, so equalsIgnoreCase matches
			// them here rather than the function branch.
			expression = parseAggregateExpression(tokenizer, sqlRepo);
		} else {
			// Anything not matched above must be a qualified column, or parsing fails there.
			expression = parseTableColumnExpression(tokenizer, sqlRepo);
		}

		// chain binary operators until no further operator follows
		while (true) {
			SqlExpression oldExpression = expression;
			expression = parseBinaryOperator(tokenizer, expression, sqlRepo);
			// Reference comparison works because parseBinaryOperator returns its argument
			// unchanged when no operator follows.
			if (oldExpression == expression) {
				break;
			}
		}

		return expression;
	}

	/**
	 * The repository's Function supplies the return type. The argument list is optional, so a bare
	 * known name is accepted as a function with no arguments.
	 */
	private SqlExpression parseFunctionExpression(SymbolicTokenizer tokenizer, SQLRepository sqlRepo) throws IOlapSQLException {
		try {
			if (!tokenizer.isName()) {
				throw new IOlapSQLException("Functionname expected");
			}

			String functionName = tokenizer.getName();
			Function function = sqlRepo.getFunction(functionName);

			if (function == null) {
				throw new IOlapSQLException("Unknown function '" + functionName + "'");
			}

			tokenizer.next();

			FunctionExpression functionExpression = new FunctionExpression(functionName, true, false, function.getReturnType());

			parseArguments(tokenizer, sqlRepo, functionExpression);

			return functionExpression;
		} catch (IOException e) {
			throw new IOlapSQLException(e.getMessage());
		}
	}

	/**
	 * Needs at least one WHEN before END or ELSE. ELSE, if present, must be immediately followed
	 * by END. Example: "CASE WHEN a THEN 1 ELSE 0 END" gives one when-pair and an else of 0.
	 */
	private SqlExpression parseCaseExpression(SymbolicTokenizer tokenizer, SQLRepository sqlRepo) throws IOlapSQLException {
		try {
			tokenizer.next();

			CaseExpression e = new CaseExpression();

			String k = "";
			boolean first = true;

			while (true) {
				if (!(tokenizer.isSymbol())) {
					throw new IOlapSQLException("'WHEN', 'ELSE' or 'END' expected");
				}

				k = tokenizer.getSymbol();

				tokenizer.next();

				// Keywords are compared case-sensitively, matching the uppercase-only registration
				// of CASE, WHEN, THEN, ELSE and END in addSymbols.
				if ("END".equals(k)) {
					if (first) {
						throw new IOlapSQLException("'WHEN' expected");
					}

					break;
				} else if ("WHEN".equals(k)) {
					SqlExpression when = parseExpression(tokenizer, sqlRepo);

					// The WHEN condition stops at THEN because THEN is not a binary operator. The
					// token is read here without checking that it is a symbol.
					k = tokenizer.getSymbol();

					if (!"THEN".equals(k)) {
						throw new IOlapSQLException("'THEN' expected");
					}

					tokenizer.next();

					SqlExpression then = parseExpression(tokenizer, sqlRepo);

					e.addWhen(when, then);
				} else if ("ELSE".equals(k)) {
					if (first) {
						throw new IOlapSQLException("'WHEN' expected");
					}

					SqlExpression elseExpression = parseExpression(tokenizer, sqlRepo);

					e.setElseExpression(elseExpression);

					k = tokenizer.getSymbol();

					if (!"END".equals(k)) {
						throw new IOlapSQLException("'END' expected");
					}

					tokenizer.next();

					break;
				} else {
					throw new IOlapSQLException("'WHEN' or 'END' expected");
				}

				// Cleared after each WHEN pair, so END or ELSE is accepted from then on.
				first = false;
			}
			return e;
		} catch (IOException e) {
			throw new IOlapSQLException(e.getMessage());
		}
	}

	private SqlExpression parseUnknownFunctionExpression(SymbolicTokenizer tokenizer, SQLRepository sqlRepo) throws IOlapSQLException {
		try {
			if ((!tokenizer.isSymbol()) || (!tokenizer.getSymbol().equals("@"))) {
				throw new IOlapSQLException("'@' expected");
			}

			tokenizer.next();

			boolean aggregating = false;

			// A second '@' marks the function as aggregating.
			if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("@"))) {
				tokenizer.next();
				aggregating = true;
			}

			if ((!tokenizer.isName()) && (!tokenizer.isSymbol()) && (!tokenizer.isString())) {
				throw new IOlapSQLException("Type, functionname or string expected");
			}

			String s = null;
			SqlType type = null;

			if (tokenizer.isName()) {
				s = tokenizer.getName();
			} else if (tokenizer.isString()) {
				s = tokenizer.getString();
				// Line breaks and backslashes in a quoted name are replaced by spaces before the
				// text becomes the function name.
				s = StringHelper.replace(s, '\n', ' ');
				s = StringHelper.replace(s, '\r', ' ');
				s = StringHelper.replace(s, '\\', ' ');
			} else {
				s = tokenizer.getSymbol();
			}

			tokenizer.next();

			// "type:function" - the text before ':' names the result type
			if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals(":"))) {
				tokenizer.next();
				// The first part is resolved as a type name; an unknown one raises
				// SQLRepositoryException, which is rewrapped below.
				type = SqlType.getColumnType(s);

				if ((!tokenizer.isName()) && (!tokenizer.isSymbol()) && (!tokenizer.isString())) {
					throw new IOlapSQLException("Functionname or string expected");
				}

				if (tokenizer.isName()) {
					s = tokenizer.getName();
				} else if (tokenizer.isString()) {
					s = tokenizer.getString();
					s = StringHelper.replace(s, '\n', ' ');
					s = StringHelper.replace(s, '\r', ' ');
					s = StringHelper.replace(s, '\\', ' ');
				} else {
					s = tokenizer.getSymbol();
				}

				tokenizer.next();
			}

			// Without a "type:" prefix, the result type is ANY, so binary-operator type warnings
			// never fire for it.
			if (type == null) {
				type = SqlType.ANY;
			}

			// Only a following '(' makes it a call; otherwise the expression is bare text with no
			// arguments.
			boolean isFunction = (tokenizer.isSymbol() && tokenizer.getSymbol().equals("("));

			FunctionExpression functionExpression = new FunctionExpression(s, isFunction, aggregating, type);

			parseArguments(tokenizer, sqlRepo, functionExpression);

			return functionExpression;
		} catch (IOException e) {
			throw new IOlapSQLException(e.getMessage());
		} catch (SQLRepositoryException e) {
			throw new IOlapSQLException(e.getMessage());
		}
	}

	/**
	 * Reads an optional bracketed argument list into functionExpression. A ')' right after '('
	 * gives an empty argument list. Otherwise arguments must be separated by commas.
	 */
	private void parseArguments(SymbolicTokenizer tokenizer, SQLRepository sqlRepo, FunctionExpression functionExpression)
			throws IOlapSQLException, IOException {
		if (tokenizer.isSymbol() && tokenizer.getSymbol().equals("(")) {
			tokenizer.next();

			boolean first = true;

			while (true) {
				if (tokenizer.isSymbol() && tokenizer.getSymbol().equals(")")) {
					tokenizer.next();
					break;
				}

				// Every argument after the first needs a leading comma. An empty list "()" ends at
				// once, because the ')' check comes before the comma check.
				if (!first) {
					if (!(tokenizer.isSymbol()) || !(tokenizer.getSymbol().equals(","))) {
						throw new IOlapSQLException("',' expected before next function-parameter");
					}

					tokenizer.next();
				}

				first = false;

				SqlExpression subExpression = parseExpression(tokenizer, sqlRepo);

				functionExpression.addSubExpression(subExpression);
			}
		}
	}

	/**
	 * Maps the keyword to a numeric code: sum 1, min 2, max 3, avg 4, count 5, and count with
	 * DISTINCT 6. Exactly one argument in required parentheses is accepted.
	 */
	private SqlExpression parseAggregateExpression(SymbolicTokenizer tokenizer, SQLRepository sqlRepo) throws IOlapSQLException {
		try {
			String functionText = tokenizer.getSymbol();

			tokenizer.next();

			int function = 0;

			if ("sum".equalsIgnoreCase(functionText)) {
				function = 1;
			} else if ("min".equalsIgnoreCase(functionText)) {
				function = 2;
			} else if ("max".equalsIgnoreCase(functionText)) {
				function = 3;
			} else if ("avg".equalsIgnoreCase(functionText)) {
				function = 4;
			} else if ("count".equalsIgnoreCase(functionText)) {
				function = 5;
			} else {
				throw new IOlapSQLException("Invalid aggregation function " + functionText);
			}

			if (!(tokenizer.isSymbol()) || !(tokenizer.getSymbol().equals("("))) {
				throw new IOlapSQLException("'(' expected");
			}

			tokenizer.next();

			// DISTINCT is matched case-sensitively in uppercase, though both spellings are
			// registered. So "count(DISTINCT x)" gives code 6 and any other aggregate with
			// DISTINCT fails.
			if (tokenizer.isSymbol() && tokenizer.getSymbol().equals("DISTINCT")) {
				if (function != 5) {
					throw new IOlapSQLException("Invalid usage of DISTINCT with aggregation " + functionText);
				}

				function = 6;

				tokenizer.next();
			}

			SqlExpression subExpression = parseExpression(tokenizer, sqlRepo);

			if (!(tokenizer.isSymbol()) || !(tokenizer.getSymbol().equals(")"))) {
				throw new IOlapSQLException("')' expected");
			}

			tokenizer.next();

			return new AggregateExpression(function, subExpression);
		} catch (IOException e) {
			throw new IOlapSQLException(e.getMessage());
		}
	}

	/**
	 * Reads "table.column" or "schema.table.column". Each part can be a name or a quoted string.
	 * The column must exist in the repository's table.
	 */
	private SqlExpression parseTableColumnExpression(SymbolicTokenizer tokenizer, SQLRepository sqlRepo) throws IOlapSQLException {
		try {
			String schemaName = null;
			String tableName = null;
			String columnName = null;

			if (tokenizer.isName()) {
				tableName = tokenizer.getName();
			} else {
				if (!tokenizer.isString()) {
					throw new IOlapSQLException("Table- or schema-name excepted");
				}

				tableName = tokenizer.getString();
			}

			tokenizer.next();

			if (!(tokenizer.isSymbol()) || !(tokenizer.getSymbol().equals("."))) {
				throw new IOlapSQLException("'.' expected after table- or schema-name");
			}

			tokenizer.next();

			if (tokenizer.isName()) {
				columnName = tokenizer.getName();
			} else {
				if (!tokenizer.isString()) {
					throw new IOlapSQLException("Column-name excepted");
				}

				columnName = tokenizer.getString();
			}

			tokenizer.next();

			// a second '.' means the form schema.table.column
			if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("."))) {
				tokenizer.next();

				// Shifts the parts already read. For "s.t.c", t was first taken as the column; it
				// now becomes the table, s the schema, and c the column.
				schemaName = tableName;
				tableName = columnName;

				if (tokenizer.isName()) {
					columnName = tokenizer.getName();
				} else {
					if (!tokenizer.isString()) {
						throw new IOlapSQLException("Column-name excepted");
					}

					columnName = tokenizer.getString();
				}

				tokenizer.next();
			}

			// The schema stays null for two-part names, and the error message then omits it.
			Table table = sqlRepo.getTable(schemaName, tableName);
			if (table == null) {
				if (schemaName == null) {
					throw new IOlapSQLException("Unknown table '" + tableName + "'");
				}

				throw new IOlapSQLException("Unknown table '" + schemaName + "." + tableName + "'");
			}

			Table.Column column = table.getColumn(columnName);
			if (column == null) {
				throw new IOlapSQLException("Unknown column '" + columnName + "' in table '" + table + "'");
			}

			return new ColExpression(column);
		} catch (Exception e) {
			throw new IOlapSQLException(e.getMessage(), e);
		}
	}

	/**
	 * Needs parentheses and at least one element: "()" fails, because the first element is parsed
	 * from ")".
	 */
	private SqlExpression parseListExpression(SymbolicTokenizer tokenizer, SQLRepository sqlRepo) throws IOlapSQLException {
		try {
			if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals("("))) {
				tokenizer.next();

				List<SqlExpression> expressions = new ArrayList<SqlExpression>();

				while (true) {
					SqlExpression expression = parseExpression(tokenizer, sqlRepo);
					expressions.add(expression);

					// A comma continues the list. Any other token ends it and must then be ')'.
					if (((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals(",")))) {
						tokenizer.next();
					} else {
						break;
					}
				}

				if ((tokenizer.isSymbol()) && (tokenizer.getSymbol().equals(")"))) {
					tokenizer.next();
					return new ListExpression(expressions);
				}
				throw new IOlapSQLException("')' expected");
			}
			throw new IOlapSQLException("'(' expected");
		} catch (Exception e) {
			throw new IOlapSQLException(e.getMessage(), e);
		}
	}

	/**
	 * Must run on a tokenizer before its first next(). Most keywords are registered in both upper
	 * and lower case, while the CASE keywords are registered only in uppercase.
	 */
	public void addSymbols(SymbolicTokenizer tokenizer) {
		tokenizer.addSymbol("SUM");
		tokenizer.addSymbol("sum");
		tokenizer.addSymbol("AVG");
		tokenizer.addSymbol("avg");
		tokenizer.addSymbol("MIN");
		tokenizer.addSymbol("min");
		tokenizer.addSymbol("MAX");
		tokenizer.addSymbol("max");
		tokenizer.addSymbol("COUNT");
		tokenizer.addSymbol("count");
		tokenizer.addSymbol("NULL");
		tokenizer.addSymbol("null");
		tokenizer.addSymbol("BETWEEN");
		tokenizer.addSymbol("between");
		tokenizer.addSymbol("@");
		tokenizer.addSymbol("(");
		tokenizer.addSymbol(")");
		tokenizer.addSymbol(".");
		tokenizer.addSymbol(",");
		tokenizer.addSymbol("+");
		tokenizer.addSymbol("-");
		tokenizer.addSymbol("*");
		tokenizer.addSymbol("/");
		tokenizer.addSymbol("||");
		tokenizer.addSymbol("<");
		tokenizer.addSymbol("<=");
		tokenizer.addSymbol("=");
		tokenizer.addSymbol("LIKE");
		tokenizer.addSymbol("like");
		tokenizer.addSymbol("<>");
		tokenizer.addSymbol(">");
		tokenizer.addSymbol(">=");
		tokenizer.addSymbol("IS");
		tokenizer.addSymbol("is");
		tokenizer.addSymbol("AND");
		tokenizer.addSymbol("and");
		tokenizer.addSymbol("OR");
		tokenizer.addSymbol("or");
		tokenizer.addSymbol("NOT");
		tokenizer.addSymbol("not");
		tokenizer.addSymbol("IN");
		tokenizer.addSymbol("in");
		tokenizer.addSymbol("DISTINCT");
		tokenizer.addSymbol("distinct");
		tokenizer.addSymbol("*");
		tokenizer.addSymbol(":");
		// Registered only in uppercase, which matches the case-sensitive comparisons in
		// parseCaseExpression.
		tokenizer.addSymbol("CASE");
		tokenizer.addSymbol("WHEN");
		tokenizer.addSymbol("THEN");
		tokenizer.addSymbol("ELSE");
		tokenizer.addSymbol("END");
	}

}
