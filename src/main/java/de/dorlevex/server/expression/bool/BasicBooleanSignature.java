/*
 * Places every signature extending it in the "Boolean" group.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.expression.SignatureImpl;

abstract class BasicBooleanSignature extends SignatureImpl
{

    @Override
    public String getGroup()
    {
        return "Boolean";
    }

}
