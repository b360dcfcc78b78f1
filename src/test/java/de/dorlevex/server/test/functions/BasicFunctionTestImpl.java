/*
 * Gives function tests one helper that parses an expression text with a required result type,
 * evaluates it at the model's root coordinate in a fresh process and matrix, and returns the
 * result iterator.
 */
package de.dorlevex.server.test.functions;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.test.BasicTestImpl;

import java.util.Iterator;

public class BasicFunctionTestImpl extends BasicTestImpl {

    protected Iterator<?> testFunction(String text, ExpressionType type) throws LicenseException, IOlapException {
        // Uses the model loaded by BasicTestImpl.init.
        return testFunction(model, text, type);
    }

    protected Iterator<?> testFunction(Model model, String text, ExpressionType type) throws LicenseException,
            IOlapException {
        IOlapProcess process = new IOlapProcess(text);
        try {
            Expression e = model.parseExpression(process, text, type, "Wrong data type: ");
            Matrix matrix = MatrixFactory.createMatrix(model, process);
            Coordinate c = model.getRootCoordinate();
            long start = System.currentTimeMillis();
            Iterator<?> i = e.calc(process, matrix, c);
            // Elapsed wall time in seconds, covering calc only and not parsing: 1500 ms prints as
            // 1.5s.
            double duration = (System.currentTimeMillis() - start) / 1000.0;
            System.out.println(new StringBuilder("FUNCTION ").append(text).append(" executed (").append(duration).append("s)").toString());
            matrix.commit();
            return i;
        } finally {
            // Runs even when parsing or evaluation throws; on success the caller reads the
            // iterator only after commit and setFinished have run.
            process.setFinished();
        }
    }
}
