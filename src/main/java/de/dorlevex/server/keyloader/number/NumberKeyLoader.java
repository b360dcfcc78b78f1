/*
 * Creates one key per number in an arithmetic sequence from min towards max, with ids formatted by
 * a DecimalFormat pattern, under a parent found by id or under the root key. The direction follows
 * the relation of min to max, and max is included only when the step lands on it. If the parent
 * cannot be found nothing is created. The number of keys and the elapsed time are logged after the
 * run.
 */
package de.dorlevex.server.keyloader.number;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;

import java.text.DecimalFormat;

class NumberKeyLoader extends KeyLoader {

    private String _parentId;
    private int _min;
    private int _max;
    private String _format;
    private String _levelName;
    private boolean isVisible;
    private int step;

    protected NumberKeyLoader(Model model, PersistentDimension dimension, String parentId, int min, int max,
            String format, String levelName, boolean isVisible, int step) {
        super(model, dimension);
        _parentId = parentId;
        _min = min;
        _max = max;
        _format = format;
        _levelName = levelName;
        this.isVisible = isVisible;
        this.step = step;
    }

    @Override
    public boolean check() {
        return false;
    }

    public void load(IOlapProcess process) throws IOlapException {
        long d1 = System.currentTimeMillis();
        int created = 0;
        // An unknown parent id creates no keys; the run still logs zero keys.
        Key parent = _parentId == null ? getDimension().getRootKey() : getDimension().findKey(process, _parentId);
        if (parent != null) {
            DecimalFormat numberFormat = new DecimalFormat(_format);
            int i = _min;
            // The configured step is made to point from min to max, e.g. min 10, max 2, step 3
            // gives step -3 and keys 10, 7, 4; when min equals max the step is negated and only
            // min is created.
            int step = (_min < _max) ? this.step : -this.step;
            // A zero step would never move towards max, so it is rejected before any key is
            // created.
            if (step == 0) {
                throw new IOlapError("Invalid step size for NumberKeyLoader");
            }
            while (true) {
                // Checked on every number so that a long sequence can be interrupted.
                process.checkInterrupt();
                // The pattern pads or shapes the id, e.g. pattern "000" turns 7 into "007".
                String id = numberFormat.format(i);
                getDimension().addKey(parent, id, _levelName, isVisible, null);
                created++;

                // The bound is tested after adding, so the first key is always created; the next
                // value is tested against max, so max is included when reached and never passed.
                if (step > 0) {
                    // The sum is taken as a long so that a value near the int limit cannot wrap
                    // around and keep the loop going; e.g. min 0, max 10, step 4 creates 0, 4, 8
                    // and stops because 12 exceeds 10.
                    if ((long) i + step > _max) {
                        break;
                    }
                } else {
                    if ((long) i + step < _max) {
                        break;
                    }
                }

                i += step;
            }
        }
        long d2 = System.currentTimeMillis();
        Log.debug(new StringBuilder("Keys loaded from ").append(this).append(" ( ").append(created).append(
                " keys / ").append((d2 - d1) / 1000.0).append("s )").toString());
    }

    @Override
    public boolean isRecursive() {
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder("NumberKeyLoader[").append(_min).append(",").append(_max).append("]").toString();
    }
}
