/*
 * Runs each rowset population inside a new IOlapProcess, passes it to the subclass's populate, and
 * marks it finished afterwards, even on failure. Exceptions other than XmlaException are wrapped
 * in an XmlaException with the original message and cause.
 */
package de.dorlevex.xmla.rowsets;

import de.dorlevex.server.Engine;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xmla.XmlaException;
import de.dorlevex.xmla.XmlaHandler;
import de.dorlevex.xmla.XmlaRequest;
import de.dorlevex.xmla.XmlaResponse;

import java.util.List;

public abstract class RowsetWithProcess extends Rowset {

    /**
     * Modellverwaltung
     */
    protected ModelManager modelManager = Engine.getModelManager();

    /**
     * Konstruktor
     */
    RowsetWithProcess(RowsetDefinition definition, XmlaRequest request, XmlaHandler handler) {
        super(definition, request, handler);
    }

    /**
     * Ergebnis erzeugen.
     * 
     * Erzeugt einen Prozess, befüllt damit das Ergebnis und beendet den
     * Prozess anschließend.
     * 
     * @throws XmlaException
     */
    @Override
    public final void populate(XmlaResponse response, List<Rowset.Row> rows) throws XmlaException {
        IOlapProcess process = null;
        try {
            process = new IOlapProcess("XMLA Rowset");
            populate(response, rows, process);
        } catch (XmlaException e) {
            // Rethrown unchanged so an XmlaException is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new XmlaException(e.getMessage(), e);
        } finally {
            // Process stays null if its constructor threw, so there is nothing to finish.
            if (process != null) {
                process.setFinished();
            }
        }
    }

    /**
     * Subclasses fill rows using the given process and need not finish it; the final populate does
     * that.
     */
    protected abstract void populate(XmlaResponse response, List<Rowset.Row> rows,
            IOlapProcess process) throws Exception;

    /**
     * Liefert null, wenn das Modell nicht geladen werden kann.
     */
    protected Model loadModel(IOlapProcess process, String catalog) {
        try {
            return modelManager.loadModel(process, catalog);
        } catch (Exception e) {
            // Every exception is swallowed, so callers must check the result for null.
            return null;
        }
    }

}
