/*
 * Puts every signature in this package into the "User" function group.
 */
package de.dorlevex.server.expression.user;

import de.dorlevex.server.expression.SignatureImpl;

abstract class BasicUserSignature extends SignatureImpl {

    @Override
    public String getGroup() {
        return "User";
    }

}
