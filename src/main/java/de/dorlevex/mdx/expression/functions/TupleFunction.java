/*
 * Builds a single tuple from the parenthesised argument list. calc evaluates every argument
 * eagerly and requires each one to produce exactly one element, either a Member or a Position. A
 * Position is flattened into its members, so the result is one Position that concatenates all the
 * members in argument order. It is returned as a one-element iterator.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.olap4j.OlapException;

public class TupleFunction extends BasicMdxFunction {

	public static class BuildTupleExpression implements Expression {

		private List<Expression> args;

		public BuildTupleExpression(List<Expression> args) {
			this.args = args;
		}
		
		@Override
		public int getReturnType() {
			return TYPE_SET;
		}

		@Override
		public Iterator<?> calc(IOlapProcess process, Matrix matrix,
				Filter filter) throws OlapException {
			List<Member> keys = new ArrayList<Member>();
			for (Expression arg : args) {
				Iterator<?> i = arg.calc(process, matrix, filter);
				// An argument with no element, or with more than one, cannot stand for a single
				// tuple component, so both cases raise OlapException.
				if (!i.hasNext()) {
					throw new OlapException("Empty member " + arg + " in tuple");
				}
				Object o = i.next();
				if (o instanceof Member) {
					keys.add((Member) o);
				} else if (o instanceof Position) {
					Position position = (Position) o;					
					// Example: arguments x and the tuple (y, z) produce the Position (x, y, z).
					for (Member key : position) {
						keys.add(key);
					}
				} else {
					throw new OlapException("Illegal member " + arg + " in tuple");					
				}
				if (i.hasNext()) {
					throw new OlapException("Amibigous member " + arg + " in tuple");					
				}
			}
			// The result always holds exactly one Position, even when there are no arguments, in
			// which case it has no members.
			return Collections.singleton(new Position(keys)).iterator();
		}
		
	}
	
	private Argument[] ARGUMENTS = new Argument[] {
		};		

	private Argument OPEN_ARGUMENTS = new Argument(Expression.TYPE_SET, true);	
	
	@Override
	public String getName() {
		return "()";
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
	public Expression parse(List<Expression> args) throws OlapException {
		return new BuildTupleExpression(args);		
	}	
	
}
