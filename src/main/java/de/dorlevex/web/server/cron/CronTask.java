/*
 * Shared base for the cron jobs. It holds the repository service, query service and process id
 * handed in by the caller, and offers helpers that the subclasses combine. A job calls
 * getIteration to turn an iteration expression into keys, then calls executeQuery once per key, or
 * once with a null key. executeQuery resolves a .link resource to its target query plus preset
 * filter values, loads and unmarshals the .query resource, and runs it through
 * MultipleQueryProcessor. hasAssertion walks the nested result tree so that results without any
 * assertion can be dropped. replacePatterns fills placeholders in text fields such as mail
 * subjects.
 */
package de.dorlevex.web.server.cron;

import de.dorlevex.util.file.FileUtils;
import de.dorlevex.web.server.processor.Filter;
import de.dorlevex.web.server.processor.MultipleQueryProcessor;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.link.LinkType;
import de.dorlevex.xml.data.link.ParameterType;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;
import de.dorlevex.xml.util.XMLHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public abstract class CronTask {

    private RepositoryService repositoryService;

    private String processId;

    private QueryService queryService;

    public CronTask(ServletContext servletContext, RepositoryService repositoryService, QueryService queryService, String processId) {
        this.repositoryService = repositoryService;
        this.queryService = queryService;
        this.processId = processId;
    }

    /**
     * Descends recursively through MultipleresultType and BlockType containers, whose content may
     * hold nested containers and other objects. It returns true as soon as any ResultType leaf has
     * a value with a non-null assertion. Any other object type counts as having no assertion, so
     * an empty container yields false.
     */
    protected boolean hasAssertion(Object result) {
        if (result instanceof MultipleresultType) {
            MultipleresultType mResult = (MultipleresultType)result;
            for (Object o:mResult.getContent()) {
                if (hasAssertion(o)) {
                    return true;
                }
            }
            return false;
        } else if (result instanceof BlockType) {
            BlockType block = (BlockType)result;
            for (Object o:block.getContent()) {
                if (hasAssertion(o)) {
                    return true;
                }
            }
            return false;
        } else if (result instanceof ResultType) {
            ResultType resultType = (ResultType)result;
            for (SeriesType series:resultType.series) {
                for (ValueType v:series.values) {
                    if (v.assertion != null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the keys that an iteration expression produces for the model behind the given query.
     * A null or blank expression yields an empty array, so callers that loop over the result run
     * zero times. The query resource is loaded only to read its model name, which createModelPath
     * resolves against the query's location. The query service then computes the keys under this
     * task's process id, with the remaining arguments passed as they stand.
     */
    protected KeyInfo[] getIteration(String queryPath, String iteration) throws Exception {
        if ((iteration == null) || (iteration.trim().length() == 0)) {
            return new KeyInfo[0];
        }

        // Paths may be given without an extension; for example, reports/sales becomes
        // reports/sales.query.
        if (!queryPath.endsWith(".query")) {
            queryPath = queryPath + ".query";
        }

        byte[] data = repositoryService.loadResource(queryPath);
        MultiplequeryType query = XMLHelper.unmarshal(data, MultiplequeryType.class);
        String modelPath = createModelPath(query.getModel(), queryPath);
        return queryService.calcKeys(processId, modelPath, null, iteration, 1000);
    }

    protected RepositoryService getRepositoryService() {
        return repositoryService;
    }

    protected QueryService getQueryService() {
        return queryService;
    }

    protected String getProcessId() {
        return processId;
    }

    /**
     * Executes a query with given filter
     * @param queryPath The path to the query
     * @param queryString The query string to use as filter
     * @return The result of the query
     * @throws Exception
     */
    protected MultipleresultType executeQuery(String queryPath, boolean onlyAssertions, String queryString, KeyInfo key) throws Exception {
        // The filter is built from the raw query string and tagged with the iteration key (null
        // when not iterating). The private overload may then add link parameters to it.
        Filter filter = new Filter(queryString);
        filter.setKey(key);
        MultipleresultType result = executeQuery(queryPath, filter);
        // With onlyAssertions set, a result with no assertion anywhere is reported as null, which
        // the export and send jobs treat as nothing to do. Without the flag, the result is
        // returned as is.
        if (onlyAssertions) {
            if (hasAssertion(result)) {
                return result;
            } else {
                return null;
            }
        }
        return result;
    }

    /**
     * Executes a query with given filter.
     * @param queryPath The path to the query
     * @param filter The query filter to apply
     * @throws Exception
     */
    private MultipleresultType executeQuery(String queryPath, Filter filter) throws Exception {
        // A .link resource names a query and carries preset parameter values. A missing link
        // returns null, while a missing query further down throws.
        if (queryPath.endsWith(".link")) {
            byte[] data = getRepositoryService().loadResource(queryPath);
            if (data == null) {
                return null;
            }
            LinkType linkType = XMLHelper.unmarshal(data, LinkType.class);
            // From here on queryPath is the linked query, so the extension check, the folder
            // lookup and the processor use its location, not the link's.
            queryPath = linkType.getQuery();

            // Create active filter
            for (ParameterType parameterType:linkType.getParameters()) {
                // Every value of every link parameter is added on top of the query string and key
                // set by the caller. A parameter with several values adds several entries.
                for (de.dorlevex.xml.data.link.ValueType valueType:parameterType.getValues()) {
                    filter.addValue(parameterType.getName(), valueType.getValue());
                }
            }
        }

        if (!queryPath.endsWith(".query")) {
            queryPath = queryPath + ".query";
        }

        byte[] data = getRepositoryService().loadResource(queryPath);
        if (data == null) {
            throw new Exception("Query " + queryPath + " not found");
        }

        MultiplequeryType multiplequeryType = XMLHelper.unmarshal(data, MultiplequeryType.class);
        String folder = FileUtils.getFolder(queryPath);
        // The processor receives the filter rendered as a string, along with the query's folder
        // and full path. The flags and the trailing null are passed as they stand.
        MultipleQueryProcessor processor = new MultipleQueryProcessor(getQueryService(), getRepositoryService(), processId, filter.toString(), multiplequeryType, folder, queryPath, true, null, true);
        return processor.process();
    }

    /** Create model path
     * @param modelName The model name
     * @return absolute path
     * @throws ServletException On errors
     */
    private String createModelPath(String modelName, String queryPath) throws ServletException {
        // Resolves a model reference against the query's folder. A leading slash makes it
        // root-relative, with the slash removed. Each leading ../ climbs one folder by recursing
        // with the parent folder and the same file name. A plain name is appended to the folder.
        String folder = FileUtils.getFolder(queryPath);

        if (modelName.startsWith("/")) {
            return modelName.substring(1);
        } else if (modelName.startsWith("../")) {
            if (folder == null) {
                throw new ServletException("Invalid model-path '" + modelName + "' (invalid use of ../)");
            }
            // Example: folder a/b gives pos 1 and parent a, so model ../m recurses with query path
            // a/x.query and model m.
            int pos = folder.lastIndexOf("/");
            // A folder without a slash is a single top-level folder, so climbing out of it
            // recurses with an empty path. An empty folder has nothing to climb and is rejected.
            if (pos == -1) {
                if (folder.length() == 0) {
                    throw new ServletException("Invalid model-path '" + modelName + "' (invalid use of ../)");
                }
                return createModelPath(modelName.substring(3), "");
            } else {
                String parent = folder.substring(0, pos);
                return createModelPath(modelName.substring(3), parent + "/" + queryPath.substring(queryPath.lastIndexOf("/") + 1));
            }
        } else {
            // A null or empty folder means the query sits at the root, so the name is returned
            // unchanged.
            if ((folder == null) || (folder.length() == 0)) {
                return modelName;
            } else {
                return folder + "/" + modelName;
            }
        }
    }

    /**
     * Replaces each %NAME%, %TITLE%, %AUTHOR% and %TIMESTAMP% placeholder with its value after
     * passing it through cleanTitle. Inserted text therefore holds only letters, digits and
     * underscores, and a null argument becomes Unnamed. The timestamp is the current local time as
     * fourteen digits, from year down to seconds.
     */
    protected String replacePatterns(String value, String queryName, String queryTitle, String author) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String timeStamp = formatter.format(new Date(System.currentTimeMillis()));

        value = value.replaceAll("\\%NAME\\%", cleanTitle(queryName));
        value = value.replaceAll("\\%TITLE\\%", cleanTitle(queryTitle));
        value = value.replaceAll("\\%AUTHOR\\%", cleanTitle(author));
        value = value.replaceAll("\\%TIMESTAMP\\%", cleanTitle(timeStamp));
        return value;
    }

    /**
     * Keeps letters and digits, turns whitespace into underscores and drops everything else.
     */
    private String cleanTitle(String queryTitle) {
        // A null value becomes Unnamed before the loop, so the loop never receives null.
        if (queryTitle == null) {
            queryTitle = "Unnamed";
        }

        StringBuffer buffer = new StringBuffer();
        // Example: Q1 Sales-Report! becomes Q1_SalesReport. The space turns into an underscore,
        // and the hyphen and exclamation mark are dropped.
        for (int n = 0; n < queryTitle.length(); n++) {
            char ch = queryTitle.charAt(n);
            if (Character.isWhitespace(ch)) {
                buffer.append("_");
            } else if (Character.isLetterOrDigit(ch)) {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

}
