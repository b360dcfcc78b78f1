/*
 * Base for the matrix function signatures; it places each of them in the Matrix group.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.SignatureImpl;

public abstract class MatrixSignatureImpl extends SignatureImpl
{
    public String getGroup()
    {
        return "Matrix";
    }

}
