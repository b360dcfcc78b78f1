/*
 * Returns the values of its parameter in reverse order. ReverseIterator first reads the whole
 * input into a list created on the matrix. It then hands the elements out from last to first and
 * closes the list as soon as the first element has been returned. The optimize method removes a
 * double reversal, so REVERSE(REVERSE(x)) becomes x.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.AutoPersisitentList;

import java.io.IOException;
import java.util.Iterator;

public class ReverseFunction extends BasicListFunction {

    private class ReverseIterator implements Iterator<Object> {

        private AutoPersisitentList<Object> list;
        private int _pos = 0;

        public ReverseIterator(Matrix matrix, Iterator<?> iterator) {
            try {
                list = new AutoPersisitentList<Object>(matrix);
                // No value can be returned until the final input value is known, so the whole
                // input is held before iteration starts.
                while (iterator.hasNext()) {
                    list.add(iterator.next());
                }
                // _pos is the index of the next value to return, and -1 means iteration is done;
                // three values give _pos 2, then 1, then 0.
                _pos = list.size() - 1;
                // An empty input closes the list at once, so nothing stays open if next is never
                // called.
                if (_pos < 0) {
                    closeList();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }   
        }
        
        public boolean hasNext() {
            if (_pos >= 0) {
                return true;
            }
            return false;
        }
    
        public Object next() {
            // The list is closed once its last element is read; calling next past the end
            // returns null. A failure while closing is only logged.
            if (_pos < 0) {
                closeList();
                return null;
            }
            Object value = list.get(_pos--);
            if (_pos < 0) {
                closeList();
            }
            return value;
        }

        private void closeList() {
            // After the first close the list is null, so later calls do nothing.
            if (list == null) {
                return;
            }
            try {
                list.close();
            } catch (IOException e) {
                Log.error(e);
            }
            list = null;
        }

        public void remove() {
        }

    }

    public ReverseFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        return new ReverseIterator(matrix, getParameter(0).calc(process, matrix, filter));
    }

    @Override
    public ExpressionType calcReturnType() {
        return getParameter(0).getReturnType();
    }

    public Expression optimize(IOlapProcess process) throws IOlapException {
        Expression e = getParameter(0);
        if (e instanceof ReverseFunction) {
            ReverseFunction subFunction = (ReverseFunction) e;
            // The inner parameter is returned as it is, without being optimized itself.
            return subFunction.getParameter(0);
        }
        return super.optimize(process);
    }

}
