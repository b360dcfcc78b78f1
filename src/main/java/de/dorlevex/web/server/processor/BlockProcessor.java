/*
 * Turns a query-definition block into a result block. It evaluates the block's layout expressions
 * under the filter and optionally its selector. When data processing is on, it then runs each
 * query and comment child. Finally it recurses into child blocks once per key of their iteration.
 * Filter names ending in this block's prefix are copied to their unsuffixed names, so a nested
 * block sees the values meant for it. An "include" block loads another query file's top block,
 * appends it as a child and switches itself to vertical. An IOlapError becomes an error message on
 * the result block, and other failures propagate as IOlapException.
 */
package de.dorlevex.web.server.processor;

import de.dorlevex.util.URLHelper;
import de.dorlevex.util.error.ErrorHelper;
import de.dorlevex.util.file.FileUtils;
import de.dorlevex.util.graphics.TextSizeDetector;
import de.dorlevex.web.server.transform.MetricProcessor;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.query.AttributeType;
import de.dorlevex.xml.data.query.BlockType;
import de.dorlevex.xml.data.query.CommentType;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.data.query.QueryType;
import de.dorlevex.xml.data.query.SelectorType;
import de.dorlevex.xml.data.result.RattributeType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.RselectType;
import de.dorlevex.xml.data.result.RselectgroupType;
import de.dorlevex.xml.data.result.RselectsType;
import de.dorlevex.xml.data.result.RtextType;
import de.dorlevex.xml.refactor.QueryConverter;
import de.dorlevex.xml.util.XMLHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jibx.runtime.JiBXException;

public class BlockProcessor extends BasicProcessor
{
  private BlockType                    block;
  private boolean                      processData;
  private boolean                      processSelector;
  /**
   * Set only for nested blocks, as "_" plus the block's ID. It stays null if the ID cannot be
   * created, and then no filter names are renamed.
   */
  private String                       prefix;
  /**
   * Lets a block whose selector has autoExecuteBody "false" still run its body.
   */
  private boolean                      manuallyTriggered;
  private String reportName;
  
  public BlockProcessor(QueryService queryService, RepositoryService repositoryService, String processId, String model,
    String folder, String reportName, BlockType block, boolean calcSelector, boolean processData, boolean hasParent,
    boolean manuallyTriggered)
  {
    // The block's own model, resolved against folder, overrides the inherited model.
    super(queryService, repositoryService, processId, block.getModel() == null ? model : URLHelper.makeAbsolute(block.getModel(), folder),
      folder);
    this.block = block;
    this.processData = processData;
    this.processSelector = calcSelector;
    this.manuallyTriggered = manuallyTriggered;
    this.reportName = reportName;
    if (hasParent)
    {
      try
      {
        this.prefix = "_" + XMLHelper.createID(block);
      }
      catch (JiBXException e)
      {
      }
    }
  }
  
  public de.dorlevex.xml.data.result.BlockType process(Filter filter) throws IOlapException
  {
    // The debug entry's id becomes the parent for everything logged while this block runs,
    // including nested processors. The finally block pops it on every exit path.
    push(debug("Processing block"));
    checkInterrupt();
    de.dorlevex.xml.data.result.BlockType resultBlock = new de.dorlevex.xml.data.result.BlockType();
    try
    {
      resultBlock.format = block.getFormat();
      resultBlock.model = this.model;
      resultBlock.blockId = XMLHelper.createID(block);
      resultBlock.source = XMLHelper.marshalToString(block);
      resultBlock.sourceId = block.getId();
      // Example: with prefix "_b1", the name "region_b1" also sets "region" to the same keys in
      // the copy. The suffixed name stays as well.
      Filter newFilter = filter.getCopy();
      for (String name : filter.getNames())
      {
        if (prefix != null && name.endsWith(prefix))
        {
          String newName = name.substring(0, name.length() - prefix.length());
          newFilter.setValues(newName, filter.getKeys(name));
        }
      }
      filter = newFilter;
      debug("Filter=" + filter);
      // The map keys are internal names used only to read the results back below.
      Map<String, String> expressions = new HashMap<String, String>();
      expressions.put("animation-delay", block.getAnimationDelay());
      expressions.put("title", block.getTitle());
      expressions.put("title-align", block.getTitleAlign());
      expressions.put("export-title", block.getExportTitle());
      expressions.put("color", block.getColor());
      expressions.put("background", block.getBackground());
      expressions.put("font", block.getFont());
      expressions.put("font-size", block.getFontSize());
      expressions.put("font-weight", block.getFontWeight());
      expressions.put("border", block.getBorder());
      expressions.put("padding", block.getPadding());
      expressions.put("width", block.getWidth());
      expressions.put("height", block.getHeight());
      expressions.put("keep-together", block.getKeepTogether());
      expressions.put("export", block.getExport());
      expressions.put("pagebreak", block.getPagebreak());
      expressions.put("collapse", block.getCollapse());
      expressions.put("submitToParent", block.getSubmitToParent());
      expressions.put("enableFullscreen", block.getEnableFullscreen());
      expressions.put("refreshTime", block.getRefreshTime());
      // Attributes are keyed as "attribute-" plus their name, so a repeated name keeps only the
      // last value.
      for (AttributeType attribute : XMLHelper.filterContent(block.getContent(), AttributeType.class))
      {
        expressions.put("attribute-" + attribute.getName(), attribute.getValue());
      }
      Map<String, String> results = eval(expressions, filter);
      resultBlock.title = results.get("title");
      resultBlock.titleAlign = results.get("title-align");
      resultBlock.exportTitle = results.get("export-title");
      resultBlock.color = results.get("color");
      resultBlock.background = results.get("background");
      resultBlock.font = results.get("font");
      resultBlock.fontSize = results.get("font-size");
      resultBlock.fontWeight = results.get("font-weight");
      resultBlock.border = results.get("border");
      resultBlock.padding = results.get("padding");
      resultBlock.width = results.get("width");
      resultBlock.height = results.get("height");
      // export defaults to true and the other flags to false when their expression is absent or
      // yields no value.
      resultBlock.keepTogether = getBoolean(results, "keep-together", false);
      resultBlock.export = getBoolean(results, "export", true);
      resultBlock.pagebreak = getBoolean(results, "pagebreak", false);
      resultBlock.collapse = getBoolean(results, "collapse", false);
      resultBlock.submitToParent = getBoolean(results, "submitToParent", false);
      resultBlock.enableFullscreen = getBoolean(results, "enableFullscreen", false);
      resultBlock.refreshTime = results.get("refreshTime");
      resultBlock.animationDelay = results.get("animation-delay");
      // Measures the title with Arial 11 when no font or size is given; the height gets one extra
      // unit. A font size that does not parse as an integer ends up as IOlapException through the
      // Throwable catch.
      if (resultBlock.title != null)
      {
        String fontName = resultBlock.font == null ? "Arial" : resultBlock.font;
        int fontSize = resultBlock.fontSize == null ? 11 : Integer.parseInt(resultBlock.fontSize);
        TextSizeDetector tsd = new TextSizeDetector(resultBlock.title, fontName, fontSize, true, false, 0);
        resultBlock.titleHeight = tsd.getHeight() + 1;
        resultBlock.titleWidth = tsd.getWidth();
      }
      for (AttributeType attribute : XMLHelper.filterContent(block.getContent(), AttributeType.class))
      {
        String value = results.get("attribute-" + attribute.getName());
        if (value != null)
        {
          RattributeType resultAttribute = new RattributeType();
          resultBlock.getContent().add(resultAttribute);
          resultAttribute.name = attribute.getName();
          resultAttribute.value = value;
        }
      }
      // The selector gets this block's prefix, so its names match the renamed filter entries.
      if (processSelector)
      {
        SelectorType selector = block.findSelector();
        if (selector != null)
        {
          SelectorProcessor selectorProcessor = new SelectorProcessor(queryService, repositoryService, getProcessID(), model,
            folder, selector, prefix);
          resultBlock.selector = selectorProcessor.process(filter);
        }
      }
      resultBlock.queryString = filter.toString();
      // With an incomplete selection, the block returns with its layout and selector but no data
      // content.
      if (!hasValidSelection(resultBlock.selector))
      {
        return resultBlock;
      }
      // A collapsed block without data processing drops its selector as well.
      if (!processData && resultBlock.collapse)
      {
        resultBlock.selector = null;
        return resultBlock;
      }
      else if (processData && !"include".equals(block.getFormat()))
      {
        // Runs only for non-include blocks. Each query child is marshalled, computed remotely,
        // unmarshalled and post-processed by MetricProcessor. A null query result makes the whole
        // block return null, which a parent block then leaves out.
        for (Iterator<?> childIterator = block.getContent().iterator(); childIterator.hasNext();)
        {
          Object child = childIterator.next();
          if (child instanceof QueryType)
          {
            QueryType query = (QueryType) child;
            String queryXml = XMLHelper.marshalToString(query);
            String resultXml = queryService.calcQuery(getSubProcessID(), model, reportName, queryXml, filter.toString(), null);
            if (resultXml != null)
            {
              ResultType result = XMLHelper.unmarshal(resultXml, ResultType.class);
              MetricProcessor metricProcessor = new MetricProcessor(new ResourceLoaderImpl(getRepositoryService()), folder);
              metricProcessor.process(result);
              resultBlock.getContent().add(result);
            }
            else
            {
              return null;
            }
          }
          else if (child instanceof CommentType)
          {
            CommentType comment = (CommentType) child;
            CommentProcessor processor = new CommentProcessor(queryService, repositoryService, getProcessID(), model, folder, comment);
            RtextType result = processor.process(filter);
            if (result != null)
            {
              resultBlock.getContent().add(result);
            }
            else
            {
              return null;
            }
          }
        }
      }
      // Appends the loaded top block to the source block's own content and sets its format to
      // vertical, so processing the same BlockType again does not include it a second time. A
      // missing "attribute-query" value raises IOlapError. A null load result is appended too, but
      // the child loop below ignores it.
      if ("include".equals(block.getFormat()))
      {
        String queryFile = results.get("attribute-query");
        block.getContent().add(loadIncludedQuery(queryFile));
        block.setFormat("vertical");
        resultBlock.format = "vertical";
      }
      // Each child block gets a copy of the filter extended by its filter expression. Its
      // iteration keys are computed with its own model, and each real key narrows the filter
      // through new Filter(filter, key). Invisible iterations are skipped, with visibility
      // defaulting to true. Children are built with hasParent true, so they get a prefix.
      for (Iterator<?> contentIterator = block.getContent().iterator(); contentIterator.hasNext();)
      {
        checkInterrupt();
        Object child = contentIterator.next();
        if (child instanceof BlockType)
        {
          BlockType subBlock = (BlockType) child;
          Filter subFilter = filter.getCopy();
          extendFilterFromExpression(subFilter, subBlock.getFilter());
          KeyInfo[] iteration = evalIteration(subBlock.getModel(), subFilter, subBlock.getIteration());
          for (KeyInfo key : iteration)
          {
            // Null keys in the iteration result are skipped.
            if (key != null)
            {
              Filter iterationFilter = subFilter.getCopy();
              if (key != DUMMY_ITERATOR)
              {
                iterationFilter = new Filter(iterationFilter, key);
              }
              boolean visible = evalBoolean(subBlock.getVisible(), "visible", iterationFilter, true);
              if (visible)
              {
                BlockProcessor blockProcessor = new BlockProcessor(queryService, repositoryService, getProcessID(), model, folder,
                  reportName, subBlock, processSelector, processData, true, manuallyTriggered);
                de.dorlevex.xml.data.result.BlockType resultSubBlock = blockProcessor.process(iterationFilter);
                if (resultSubBlock != null)
                {
                  resultBlock.getContent().add(resultSubBlock);
                }
              }
            }
          }
        }
      }
      return resultBlock;
    }
    catch (IOlapError e)
    {
      // The message is measured in non-bold Arial 11, and its width and height are stored with it
      // on the partially filled block.
      String msg = ErrorHelper.getErrorMessage(e);
      resultBlock.errorMessage = msg;
      TextSizeDetector sd = new TextSizeDetector(msg, "Arial", 11, false, false, 0);
      resultBlock.errorMessageWidth = sd.getWidth();
      resultBlock.errorMessageHeight = sd.getHeight();
      return resultBlock;
    }
    catch (IOlapException e)
    {
      // Rethrown unchanged so the Throwable catch below does not wrap it again.
      throw e;
    }
    catch (Throwable e)
    {
      throw new IOlapException(e);
    }
    finally
    {
      pop();
    }
  }

  /**
   * With no selector the selection counts as valid. autoExecuteBody "false" blocks the body unless
   * the run was triggered manually. Otherwise every select that needs a selection must have one,
   * including selects inside groups.
   */
  private boolean hasValidSelection(RselectsType selects)
  {
    if (selects != null)
    {
      if ("false".equalsIgnoreCase(selects.autoExecuteBody) && !manuallyTriggered)
      {
        return false;
      }
      for (Object o : selects.getContent())
      {
        if (o instanceof RselectgroupType)
        {
          RselectgroupType group = (RselectgroupType) o;
          if (!hasValidSelection(group))
          {
            return false;
          }
        }
        else if (o instanceof RselectType)
        {
          RselectType select = (RselectType) o;
          if (!hasValidSelection(select))
          {
            return false;
          }
        }
      }
    }
    return true;
  }

  private boolean hasValidSelection(RselectType select)
  {
    if (select != null && select.needsSelection && !select.hasSelection)
    {
      return false;
    }
    return true;
  }

  private boolean hasValidSelection(RselectgroupType group)
  {
    if (group != null)
    {
      for (Object select : group.getSelects())
      {
        // Every entry of a group is cast to RselectType.
        if (!hasValidSelection((RselectType) select))
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Resolves the path against folder, requires "execute" access, loads and converts the query, and
   * returns its top block with a model path relative to the included file's folder. A missing
   * resource or top block returns null. Every failure, including the errors thrown here, is
   * wrapped in a new IOlapError.
   */
  private BlockType loadIncludedQuery(String queryFile) throws IOlapError
  {
    try
    {
      if (queryFile == null)
      {
        throw new IOlapError("Missing imported query path");
      }
      queryFile = URLHelper.makeAbsolute(queryFile, folder);
      if (!repositoryService.checkAccess("execute", queryFile))
      {
        throw new IOlapError("Access denied");
      }
      byte[] data = repositoryService.loadResource(queryFile);
      if (data == null)
      {
        return null;
      }
      MultiplequeryType query = XMLHelper.unmarshal(data, MultiplequeryType.class);
      QueryConverter.convert(query);
      BlockType block = query.findTopBlock();
      if (block == null)
      {
        return null;
      }
      String folder = FileUtils.getFolder(queryFile);
      String model = createModelPath(query.getModel(), folder);
      // A leading slash is added so the model path is always absolute.
      block.setModel(model == null || model.startsWith("/") ? model : "/" + model);
      return block;
    }
    catch (Throwable e)
    {
      throw new IOlapError(e);
    }
  }

  /**
   * Example: "../m.olap" with base "/a/b" becomes "/a/m.olap", because each "../" strips one
   * trailing segment. Base "a" with "../x" gives "/x". Base "/a" with "../../m" strips down to ""
   * and then throws. Absolute names come back unchanged, and a null base gives "/" plus the name.
   */
  private static String createModelPath(String modelName, String basePath) throws Exception
  {
    if (modelName == null)
    {
      return null;
    }
    if (modelName.startsWith("/"))
    {
      return modelName;
    }
    if (modelName.startsWith("../"))
    {
      if (basePath == null)
      {
        throw new Exception("Invalid model path");
      }
      int index = basePath.lastIndexOf("/");
      if (index == -1)
      {
        if (basePath.length() == 0)
        {
          throw new Exception("Invalid model path");
        }
        return createModelPath(modelName.substring(3), "");
      }
      else
      {
        String parentFolder = basePath.substring(0, index);
        return createModelPath(modelName.substring(3), parentFolder);
      }
    }
    else
    {
      if (basePath == null)
      {
        return "/" + modelName;
      }
      else
      {
        return basePath + "/" + modelName;
      }
    }
  }
}
