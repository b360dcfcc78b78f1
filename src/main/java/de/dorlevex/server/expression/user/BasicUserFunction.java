/*
 * Common base for the user and session functions in this package, passing model and signature to
 * FunctionImpl.
 */
package de.dorlevex.server.expression.user;

import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.Model;

abstract class BasicUserFunction extends FunctionImpl {

    public BasicUserFunction(Model model, Signature signature) {
        super(model, signature);
    }

    /**
     * Every result here depends on the calling session, so no subclass may report itself constant.
     */
    @Override
    public final boolean isConstant() {
        return false;
    }

}
