/*
 * Registers sixteen function signatures, from ColspanSignature to YHeaderSignature, with the
 * static ExpressionParser registry so that expressions parsed afterwards can use them. All work
 * happens in the static init method. The constructor does nothing and the class holds no state.
 */
package de.dorlevex.queryprocessor.processors;

import de.dorlevex.queryprocessor.functions.DrillkeySignature;
import de.dorlevex.queryprocessor.functions.DrilllevelSignature;
import de.dorlevex.queryprocessor.functions.IterationkeySignature;
import de.dorlevex.queryprocessor.functions.matrix.ColspanSignature;
import de.dorlevex.queryprocessor.functions.matrix.MatrixSignature;
import de.dorlevex.queryprocessor.functions.matrix.MaxXSignature;
import de.dorlevex.queryprocessor.functions.matrix.MaxYSignature;
import de.dorlevex.queryprocessor.functions.matrix.MinXSignature;
import de.dorlevex.queryprocessor.functions.matrix.MinYSignature;
import de.dorlevex.queryprocessor.functions.matrix.RowspanSignature;
import de.dorlevex.queryprocessor.functions.matrix.ScreenYSignature;
import de.dorlevex.queryprocessor.functions.matrix.SubtotalSignature;
import de.dorlevex.queryprocessor.functions.matrix.XHeaderSignature;
import de.dorlevex.queryprocessor.functions.matrix.XSignature;
import de.dorlevex.queryprocessor.functions.matrix.YHeaderSignature;
import de.dorlevex.queryprocessor.functions.matrix.YSignature;
import de.dorlevex.server.expression.ExpressionParser;

public class QueryProcessorConfig {

    public QueryProcessorConfig() {
    }
    
    /**
     * Creates one new instance of each signature class and hands it to
     * ExpressionParser.registerSignature. The class keeps no record of what it registered, so
     * whether a second call duplicates or replaces entries depends on the parser.
     */
    public static void init() {
        ExpressionParser.registerSignature(new ColspanSignature());
        ExpressionParser.registerSignature(new DrillkeySignature());
        ExpressionParser.registerSignature(new DrilllevelSignature());
        ExpressionParser.registerSignature(new IterationkeySignature());
        ExpressionParser.registerSignature(new MatrixSignature());
        ExpressionParser.registerSignature(new MaxXSignature());
        ExpressionParser.registerSignature(new MaxYSignature());
        ExpressionParser.registerSignature(new MinXSignature());
        ExpressionParser.registerSignature(new MinYSignature());
        ExpressionParser.registerSignature(new RowspanSignature());
        ExpressionParser.registerSignature(new ScreenYSignature());
        ExpressionParser.registerSignature(new SubtotalSignature());
        ExpressionParser.registerSignature(new XSignature());
        ExpressionParser.registerSignature(new XHeaderSignature());
        ExpressionParser.registerSignature(new YSignature());
        ExpressionParser.registerSignature(new YHeaderSignature());
    }
    
}
