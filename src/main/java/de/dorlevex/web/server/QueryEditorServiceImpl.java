/*
 * Serves the query editor client: it lists and manages query models, copies query objects and
 * converts them to and from XML, translates property ids, stores per-user expressions, and
 * administers processes, sessions and licenses. Most public methods hand the work to the query,
 * repository or license service from the base class. Each one handles failure the same way: it
 * calls showError, then throws whatever reduceError returns. Saved expressions sit in one XML
 * resource per user under the expressions folder. Save and delete both read the whole list through
 * loadExpressionsInternal, change it in memory and write the whole list back.
 */
package de.dorlevex.web.server;

import de.dorlevex.lang.I18N;
import de.dorlevex.util.StringHelper;
import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.web.client.portal.service.query.GWTExpression;
import de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService;
import de.dorlevex.web.server.navigation.ExpressionsHelper;
import de.dorlevex.ws.data.LicenseInfo;
import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.data.ProcessInfo;
import de.dorlevex.ws.data.SessionInfo;
import de.dorlevex.xml.data.query.HeaderType;
import de.dorlevex.xml.data.query.MultipleQueryContent;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.util.XMLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jibx.runtime.JiBXException;

public class QueryEditorServiceImpl extends BasicServiceImpl implements QueryEditorService {

    /**
     * Suffix added to the user name to form that user's file name; it equals the folder name, so
     * user "bob" maps to ".expressions/bob.expressions".
     */
    static final String EXTENSION_EXPRESSIONS = ".expressions";

    /**
     * Repository folder holding every user's expressions file; saveExpression creates it when it
     * is missing.
     */
    static final String FOLDER_EXPRESSIONS = ".expressions";

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#listModels()
     */
    @Override
    public ModelInfo[] listModels() throws GWTException {
        try {
            ModelInfo[] result = getQueryService().listModels();
            // Dimension, cube, cache and fact details are cleared on each returned model, so only
            // summary fields reach the client; getModelInfo is the call that returns one model
            // with its full details.
            for (ModelInfo model : result) {
                model.dimensionInfos = null;
                model.cubeInfos = null;
                model.cacheInfos = null;
                model.facts = null;
            }
            return result;
        } catch (Throwable e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#getModelNames()
     */
    @Override
    public String[] getModelNames() throws GWTException {
        try {
            ModelInfo[] infos = getQueryService().listModels();
            List<String> names = new ArrayList<String>();
            for (int n = 0; n < infos.length; n++) {
                ModelInfo info = infos[n];
                // Keeps only executable models whose name has no "~"; for example, models "sales",
                // "sales~tmp" and a non-executable "hr" yield just ["sales"].
                if (info.canExecute && info.name.indexOf("~") == -1) {
                    names.add(infos[n].name);
                }
            }
            // An empty list gives an empty array, not null.
            return names.toArray(new String[0]);
        } catch (Throwable e) {
            showError(e);
            throw reduceError(e);
        }
    }

    @Override
    public ModelInfo getModelInfo(String modelName) throws GWTException {
        try {
            // The model info is returned as the query service gives it, with none of the fields
            // listModels clears.
            return getQueryService().getModelInfoExt(modelName, true);
        } catch (Throwable e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#copyMultipleQuery(de.dorlevex.xml.data.query.MultiplequeryType)
     */
    @Override
    public MultiplequeryType copyMultipleQuery(MultiplequeryType original) throws GWTException {
        try {
            return (MultiplequeryType) XMLHelper.copyObject(original);
        } catch (Throwable e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#copyObject(de.dorlevex.xml.data.query.MultipleQueryContent)
     */
    @Override
    public MultipleQueryContent copyObject(MultipleQueryContent original) throws GWTException {
        try {
            // Null content gives null rather than an error.
            if (original == null) {
                return null;
            }
            if (original instanceof HeaderType) {
                HeaderType header = (HeaderType) original;
                HeaderType copy = (HeaderType) XMLHelper.copyObject(header);
                // For a header, the copy keeps its own fields but its list of nested headers is
                // emptied, so child headers are never copied with it; every other content type is
                // copied whole.
                copy.getHeaders().clear();
                return copy;
            }
            return (MultipleQueryContent) XMLHelper.copyObject(original);
        } catch (Throwable e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#translateProperties(java.lang.String[])
     */
    @Override
    public String[] translateProperties(String[] propertyIds) throws GWTException {
        try {
            // Each id is translated with the calling thread's locale; the result keeps the input
            // order and length, and a null array fails like any other error, reported and
            // rethrown.
            Locale locale = getThreadLocalLocale();
            String[] translations = new String[propertyIds.length];
            for (int n = 0; n < translations.length; n++) {
                translations[n] = translate(propertyIds[n], locale);
            }
            return translations;
        } catch (Throwable e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#saveExpression(java.lang.String, de.dorlevex.web.client.portal.service.query.GWTExpression)
     */
    @Override
    public void saveExpression(String user, GWTExpression expression) throws GWTException {
        try {
            // This is a read-modify-write of the whole list: the new expression is appended even
            // if one with the same name already exists, and the full list then replaces the stored
            // resource.
            List<GWTExpression> expressions = loadExpressionsInternal(user);
            expressions.add(expression);
            String xml = ExpressionsHelper.toXML(expressions);
            String path = getExpressionsPath(user);
            // The folder is checked and created before storing, so the first save for any user has
            // a folder to write into.
            if (!getRepositoryService().resourceExists(FOLDER_EXPRESSIONS))
                getRepositoryService().createFolder(FOLDER_EXPRESSIONS);
            // getBytes uses the platform default charset, and loadExpressionsInternal decodes with
            // new String(data), also the default, so the two must stay matched.
            getRepositoryService().storeResource(path, xml.getBytes());
        } catch (Throwable e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#loadExpressions(java.lang.String)
     */
    @Override
    public GWTExpression[] loadExpressions(String user) throws GWTException {
        try {
            // A user with no stored file gets an empty array.
            List<GWTExpression> expressions = loadExpressionsInternal(user);
            return expressions.toArray(new GWTExpression[0]);
        } catch (Throwable e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#deleteExpressions(java.lang.String, java.lang.String[])
     */
    @Override
    public void deleteExpressions(String user, String[] names) throws GWTException {
        try {
            // Keeps each expression whose name is not in names, so every expression with a listed
            // name goes; for example, stored [a, b, a] with names [a] leaves [b].
            List<GWTExpression> expressions = loadExpressionsInternal(user);
            List<GWTExpression> newExpressions = new ArrayList<GWTExpression>();
            for (GWTExpression expression : expressions) {
                if (!contains(names, expression.name)) {
                    newExpressions.add(expression);
                }
            }
            // The pruned list is written back even when no name matched.
            String xml = ExpressionsHelper.toXML(newExpressions);
            String path = getExpressionsPath(user);
            getRepositoryService().storeResource(path, xml.getBytes());
        } catch (Throwable e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /**
     * Helper shared by save, load and delete. A missing resource (null bytes) gives a new,
     * mutable, empty list, which saveExpression appends to. Exceptions pass through unwrapped and
     * the public callers report them.
     */
    public List<GWTExpression> loadExpressionsInternal(String user) throws Exception {
        String path = getExpressionsPath(user);
        byte[] data = getRepositoryService().loadResource(path);
        if (data == null) {
            return new ArrayList<GWTExpression>();
        }
        // Decodes with the default charset to match the getBytes call used when storing.
        String xml = new String(data);
        return ExpressionsHelper.fromXML(xml);
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#multiplequeryToXml(de.dorlevex.xml.data.query.MultiplequeryType)
     */
    @Override
    public String multiplequeryToXml(MultiplequeryType query) throws GWTException {
        try {
            // Only JiBXException is caught here, so runtime exceptions pass through without
            // showError, unlike the methods that catch Throwable.
            return XMLHelper.marshalToString(query);
        } catch (JiBXException e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#xmlToMultiplequery(java.lang.String)
     */
    @Override
    public MultiplequeryType xmlToMultiplequery(String xml) throws GWTException {
        try {
            // Parses the XML back into a query object; exceptions are handled the same way as in
            // multiplequeryToXml.
            return XMLHelper.unmarshal(xml, MultiplequeryType.class);
        } catch (JiBXException e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#startModels(java.lang.String[])
     */
    @Override
    public void startModels(String[] modelNames) throws GWTException {
        try {
            // Models are started one at a time in array order; the first failure ends the loop, so
            // earlier models stay started and later ones are never reached.
            for (String name : modelNames) {
                getQueryService().startModel(name);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#stopModels(java.lang.String[])
     */
    @Override
    public void stopModels(String[] modelNames) throws GWTException {
        try {
            // Stops in array order with the same first-failure behaviour as startModels.
            for (String name : modelNames) {
                getQueryService().stopModel(name);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#rebuildModels(java.lang.String[])
     */
    @Override
    public void rebuildModels(String[] modelNames) throws GWTException {
        try {
            // Rebuilds in array order; a failure leaves earlier models rebuilt and later ones
            // untouched.
            for (String name : modelNames) {
                getQueryService().rebuildModel(name);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#deletePersistentData(java.lang.String[])
     */
    @Override
    public void deletePersistentData(String[] modelNames) throws GWTException {
        try {
            // Deletes persistent data model by model in array order, ending at the first failure.
            for (String name : modelNames) {
                getQueryService().deletePersistentData(name);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#rebuildDimensions(java.lang.String, java.lang.String[])
     */
    @Override
    public void rebuildDimensions(String model, String[] dimensions) throws GWTException {
        try {
            // Each dimension of the one model is rebuilt in turn, ending at the first failure.
            for (String name : dimensions) {
                getQueryService().rebuildDimension(model, name);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#rebuildStores(java.lang.String, java.lang.String[])
     */
    @Override
    public void rebuildStores(String model, String[] stores) throws GWTException {
        try {
            // Unlike the other store operations, the whole store array goes to the query service
            // in a single call.
            getQueryService().rebuildStore(model, stores);
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#clearStores(java.lang.String, java.lang.String[])
     */
    @Override
    public void clearStores(String model, String[] stores) throws GWTException {
        try {
            // Clears the named stores of one model one by one; clearAllStores instead clears every
            // store of each listed model.
            for (String name : stores) {
                getQueryService().clearStore(model, name);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#clearAllStores(java.lang.String[])
     */
    @Override
    public void clearAllStores(String[] modelNames) throws GWTException {
        try {
            for (String name : modelNames) {
                getQueryService().clearStores(name);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#clearCaches(java.lang.String, java.lang.String[])
     */
    @Override
    public void clearCaches(String model, String[] caches) throws GWTException {
        try {
            // Clears named caches of one model one by one; clearAllCaches clears all caches per
            // model.
            for (String name : caches) {
                getQueryService().clearCache(model, name);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#clearAllCaches(java.lang.String[])
     */
    @Override
    public void clearAllCaches(String[] modelNames) throws GWTException {
        try {
            for (String name : modelNames) {
                getQueryService().clearCaches(name);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#getStoreBuildLog(java.lang.String, java.lang.String)
     */
    @Override
    public String[] getStoreBuildLog(String model, String store) throws GWTException {
        try {
            return getQueryService().getStoreLog(model, store);
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#validateCubes(java.lang.String, java.lang.String[])
     */
    @Override
    public void validateCubes(String model, String[] stores) throws GWTException {
        try {
            // Each store is validated separately, in order, and the first failure ends the loop.
            for (String store : stores) {
                getQueryService().validateStore(model, store);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#listProcesses()
     */
    @Override
    public ProcessInfo[] listProcesses() throws GWTException {
        try {
            return getQueryService().listProcesses(null);
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#killProcesses(java.lang.String[])
     */
    @Override
    public void killProcesses(String[] ids) throws GWTException {
        try {
            // Kills processes in array order; ids after a failing one are not tried.
            for (String id : ids) {
                getQueryService().killProcess(id);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#listSessions()
     */
    @Override
    public SessionInfo[] listSessions() throws GWTException {
        try {
            // Sessions and licenses come from the license service, not the query service.
            return getLicenseService().listSessions();
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#killSessions(java.lang.String[])
     */
    @Override
    public void killSessions(String[] ids) throws GWTException {
        try {
            // Ends sessions one at a time; the first failure leaves the rest alive.
            for (String id : ids) {
                getLicenseService().killSession(id);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#listLicenses()
     */
    @Override
    public LicenseInfo[] listLicenses() throws GWTException {
        try {
            return getLicenseService().listLicenses();
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#removeLicenses(java.lang.String[])
     */
    @Override
    public void removeLicenses(String[] ids) throws GWTException {
        try {
            // Removes licenses in order until the first failure.
            for (String id : ids) {
                getLicenseService().removeLicense(id);
            }
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#getChallengeCode(java.lang.String)
     */
    @Override
    public String getChallengeCode(String license) throws GWTException {
        try {
            // The license value goes straight to the license service, with no checks here.
            return getLicenseService().getChallengeCode(license);
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#addLicense(java.lang.String, java.lang.String)
     */
    @Override
    public void addLicense(String license, String responseCode) throws GWTException {
        try {
            // The response code is passed through unchecked; the license service decides whether
            // it is accepted.
            getLicenseService().addLicense(license, responseCode);
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService#assignUsersToLicense(java.lang.String, java.lang.String[])
     */
    @Override
    public void assignUsersToLicense(String license, String[] users) throws GWTException {
        try {
            // All users are assigned in a single call rather than one by one.
            getLicenseService().assignUsers(license, users);
        } catch (Exception e) {
            showError(e);
            throw reduceError(e);
        }
    }

    /**
     * Rejects user names containing '/' or '\', so a name cannot add path segments; the resulting
     * IllegalArgumentException is reported by the public callers like any other failure. A null
     * user is not rejected and yields ".expressions/null.expressions".
     */
    private static String getExpressionsPath(String user) {
        if (user != null && (user.indexOf('/') != -1 || user.indexOf('\\') != -1)) {
            throw new IllegalArgumentException("Invalid user name: " + user);
        }
        return new StringBuilder(FOLDER_EXPRESSIONS).append("/").append(user).append(EXTENSION_EXPRESSIONS).toString();
    }

    /**
     * Exact, case-sensitive match: a null entry in names throws NullPointerException, while a null
     * name never matches a non-null entry.
     */
    private boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For an id holding a number, first looks up the id with that number replaced by "x", then
     * puts the number into the "{0}" placeholder; for example, "column12" tries key "columnx", and
     * the text "Column {0}" becomes "Column 12".
     */
    private static String translate(String id, Locale locale) {
        String number = getNumber(id);
        if (number != null) {
            String newId = StringHelper.replace(id, number, "x");
            String text = I18N.get(newId, locale);
            // A null text or one starting with "!" counts as not found, and then the plain id is
            // looked up, as it is for ids without digits.
            if (text != null && !text.startsWith("!")) {
                text = StringHelper.replace(text, "{0}", number);
                return text;
            }
        }
        return I18N.get(id, locale);
    }

    /**
     * Returns the first run of digits parsed and re-rendered as an int, or null if there is none;
     * for example, "a12b3" gives "12" and "x0042" gives "42". A run too long for an int makes
     * parseInt throw NumberFormatException.
     */
    private static String getNumber(String text) {
        for (int n = 0; n < text.length(); n++) {
            if (Character.isDigit(text.charAt(n))) {
                for (int m = n + 1; m < text.length(); m++) {
                    if (!Character.isDigit(text.charAt(m))) {
                        return Integer.toString(Integer.parseInt(text.substring(n, m)));
                    }
                }
                // Reached when the digit run continues to the end of the text.
                return Integer.toString(Integer.parseInt(text.substring(n)));
            }
        }
        return null;
    }

}
