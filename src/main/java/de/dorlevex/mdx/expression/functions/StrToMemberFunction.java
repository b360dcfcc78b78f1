/*
 * Turns each string produced by its single argument into a one-member Position.
 * StrToMemberExpression wraps the argument's iterator in a StrToMemberIterator, passing it the
 * model from the matrix. Each string is then parsed as an olap4j identifier and resolved only when
 * next is called. The first segment selects a dimension, and the third segment is the member id
 * looked up in that dimension. An unknown dimension or id is reported as a RuntimeException.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.SingleMember;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.List;

import org.olap4j.OlapException;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.IdentifierSegment;

public class StrToMemberFunction extends BasicMdxFunction {

	static class StrToMemberIterator implements Iterator<Object> {

		private Model model;
		private Iterator<?> source;

		public StrToMemberIterator(Iterator<?> source, Model model) {
			this.source = source;
			this.model = model;
		}

		@Override
		public boolean hasNext() {
			return source.hasNext();
		}

		@Override
		public Object next() {
			try {
				Object o = source.next();
				// Elements must be Strings; any other element throws ClassCastException here.
				String uniqueName = (String) o;
				List<IdentifierSegment> segments = IdentifierNode.parseIdentifier(uniqueName).getSegmentList();
				
				// Get rid of brackets
				String dimensionName = segments.get(0).getName();
				Dimension dimension = model.getDimension(dimensionName);
				if (dimension == null) {
					throw new RuntimeException("Unknown dimension " + dimensionName);
				}
				
				// Example: [Product].[Category].[Bikes] gives dimension Product and id Bikes. The
				// middle segment is never read, and an identifier with fewer than three segments
				// throws from get.
				String id = segments.get(2).getName();
				Key key = dimension.findKey(null, id);
				if (key == null) {
					throw new RuntimeException("Unknown member " + id);
				}
				// Each string yields exactly one Position, so the output has as many elements as
				// the input.
				return new Position(new SingleMember(key));
			} catch (IOlapException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void remove() {
		}

	}

	private static class StrToMemberExpression implements Expression {
		
		Expression source;

		public StrToMemberExpression(Expression source) {
			this.source = source;
		}
		
		@Override
		public int getReturnType() {
			return TYPE_SET;
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws OlapException {
			// Evaluation stays lazy: only the source's iterator is created here, and the
			// conversion happens per element.
			return new StrToMemberIterator(source.calc(process, matrix, filter), matrix.getModel());
		}
		
	}	
	
	private Argument[] ARGUMENTS = new Argument[] { 
			new Argument(Expression.TYPE_STRING, false)
			};	

	@Override
	public String getName() {
		return "StrToMember";
	}
	
	@Override
	public Argument[] getArguments() {
		return ARGUMENTS;
	}
		
	@Override
	public Expression parse(List<Expression> params) throws OlapException {
		return new StrToMemberExpression(params.get(0));
	}
	
}
