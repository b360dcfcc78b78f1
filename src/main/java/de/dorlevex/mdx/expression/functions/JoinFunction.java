/*
 * Implements the brace set constructor as a lazy concatenation. JoinExpression keeps the argument
 * expressions, and each calc returns a new JoinIterator that evaluates them one after another and
 * streams their elements in argument order. The iterator always looks one element ahead: findNext
 * runs once in the constructor and again after every next, so hasNext only reads the cached flag.
 * With distinct set, a HashSet of the elements already returned drops repeats by equals and
 * hashCode; UnionFunction uses it that way, while parse here keeps duplicates.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.olap4j.OlapException;


public class JoinFunction extends BasicMdxFunction {
	
	public static class JoinIterator implements Iterator<Object> {

		private IOlapProcess process;
		private Matrix matrix;
		private Filter filter;
		private Iterator<Expression> tupleIterator;
		/**
		 * Iterator of the argument currently being drained; it is null until findNext evaluates
		 * the first argument.
		 */
		private Iterator<?> iterator = null;
		
		/**
		 * Allocated only for distinct joins, and it grows by one entry per element returned.
		 */
		private Set<Object> emitted = null;
		
		private boolean hasNext;
		private Object next;
		
		public JoinIterator(IOlapProcess process, Matrix matrix, Filter filter, 
				Collection<Expression> args, boolean distinct) {
			this.process = process;
			this.matrix = matrix;
			this.filter = filter;
			tupleIterator = args.iterator();
			if (distinct) {
				emitted = new HashSet<Object>();
			}
			// Prefetching here means the first argument expression is already evaluated when the
			// iterator is built, before any hasNext call.
			findNext();
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@Override
		public Object next() {
			// Once the input is exhausted, findNext has left next as null, so a further call
			// returns null.
			Object object = next;
			findNext();
			return object;
		}
		
		private void findNext() {
			try {
				hasNext = false;
				next = null;
				while (true) {
					// An argument whose set is empty is passed over here, because its iterator is
					// replaced before anything is read from it.
					if (iterator == null || !iterator.hasNext()) {
						if (!tupleIterator.hasNext()) {
							// No more objects from underlying set
							return;
						}
						Expression expression = tupleIterator.next();
						iterator = expression.calc(process, matrix, filter);
						continue;
					}
					
					Object object = iterator.next();
					if (emitted != null) {
						// Example: {A, B} and {B, C} with distinct yield A, B, C; without distinct
						// they yield A, B, B, C.
						if (emitted.contains(object)) {
							continue;
						} else {
							emitted.add(object);
						}
					}					
					next = object;
					hasNext = true;
					return;
				}
			} catch (OlapException e) {
				// Iterator methods cannot throw the checked OlapException from calc, so it is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}

		// Not implemented
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}	
	
	public static class JoinExpression implements Expression {

		private Collection<Expression> args;
		private boolean distinct;
		
		public JoinExpression(Collection<Expression> tuples,
				boolean distinct) {
			this.args = tuples;
			this.distinct = distinct;
		}	
		
		@Override
		public int getReturnType() {
			// With no arguments the type is TYPE_ALL, although calc would still return an empty
			// iterator.
			if (args.size() == 0) {
				return TYPE_ALL;
			}
			return TYPE_SET;
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix matrix,
				Filter filter) {
			return new JoinIterator(process, matrix, filter, args, distinct);
		}
		
	}

	private Argument[] ARGUMENTS = new Argument[] { };

	/**
	 * There are no fixed arguments, so every argument is matched against this descriptor: a set,
	 * marked optional.
	 */
	private Argument OPEN_ARGUMENTS = new Argument(Expression.TYPE_SET, true);	
	
	@Override
	public String getName() {
		return "{}";
	}
	
	@Override
	public Argument[] getArguments() {
		return ARGUMENTS;
	}
	
	@Override
	public Argument getOpenArgument() {
		return OPEN_ARGUMENTS;
	}
	
	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public Expression parse(List<Expression> args) {
		return new JoinExpression(args, false);
	}	
	
}
