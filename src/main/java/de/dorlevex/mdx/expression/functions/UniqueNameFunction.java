/*
 * Maps each tuple from its set argument to the unique name string of the tuple's first member, so
 * the result is typed as a string stream. UniqueNameExpression only wraps the source iterator, and
 * the mapping happens lazily in UniqueNameIterator.next.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.List;

import org.olap4j.OlapException;

public class UniqueNameFunction extends BasicMdxFunction {

	static class UniqueNameIterator implements Iterator<Object> {

		private Iterator<?> source;

		public UniqueNameIterator(Iterator<?> source) {
			this.source = source;
		}

		@Override
		public boolean hasNext() {
			return source.hasNext();
		}

		@Override
		public Object next() {
			Object o = source.next();
			// Source elements must be Positions; anything else throws ClassCastException.
			Position pos = (Position) o;
			// Only the first member counts, so for the tuple (x, y) the result is the unique name
			// of x alone.
			Member member = pos.get(0);			
			return member.getUniqueName();
		}

		@Override
		public void remove() {
		}

	}

	private static class UniqueNameExpression implements Expression {
		
		Expression source;

		public UniqueNameExpression(Expression source) {
			this.source = source;
		}
		
		@Override
		public int getReturnType() {
			return TYPE_STRING;
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws OlapException {
			return new UniqueNameIterator(source.calc(process, matrix, filter));
		}
		
	}	
	
	private Argument[] ARGUMENTS = new Argument[] { 
			new Argument(Expression.TYPE_SET, false)
			};	

	@Override
	public String getName() {
		return "UniqueName";
	}
	
	@Override
	public Argument[] getArguments() {
		return ARGUMENTS;
	}
		
	@Override
	public Expression parse(List<Expression> params) throws OlapException {
		return new UniqueNameExpression(params.get(0));
	}
	
}
