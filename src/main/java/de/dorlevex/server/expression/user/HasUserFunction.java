/*
 * Implements HASUSER, a boolean test of whether the calling session's user equals any string
 * yielded by any parameter. Values are checked in parameter order, and the first match returns
 * true.
 */
package de.dorlevex.server.expression.user;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class HasUserFunction extends BasicUserFunction {

    public HasUserFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess variableContext, Matrix context, Filter filter) throws IOlapException {
        try {
            // A session without a user can never match, so the result is false without evaluating
            // any parameter.
            if (variableContext.getSession().getUser() == null) {
                return BooleanHelper.createResult(false);
            }
            // Unlike HASROLES, parameters are alternatives here: a match in any of them is enough.
            for (int i = 0; i < countParameters(); i++) {
                @SuppressWarnings("unchecked")
                Iterator<String> iterator = (Iterator<String>) getParameter(i).calc(variableContext, context, filter);
                while (iterator.hasNext()) {
                    String user = iterator.next();
                    // A null value produces a null result only if it comes before a match; any
                    // value after the first match is never read.
                    if (user == null) {
                        return createNullResult();
                    }
                    // The comparison is exact string equality. With ("u2", "u1") and user u1, it
                    // succeeds on the second value.
                    if (variableContext.getSession().getUser().equals(user)) {
                        return BooleanHelper.createResult(true);
                    }
                }
            }
            // Reached when no value matched, including when there are no parameters or all of them
            // yielded nothing.
            return BooleanHelper.createResult(false);
        } catch (Throwable t) {
            // Every failure is rethrown as an IOlapException.
            throw IOlapException.convert(t);
        }
    }

    @Override
    public ExpressionType calcReturnType() {
        return TYPE_BOOLEAN;
    }

}
