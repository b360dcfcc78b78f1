/*
 * Builds a text result from a comment definition. It evaluates the formula and styling expressions
 * in one remote call, uses the formula result as the text when a formula exists and the literal
 * value otherwise, then measures each line to set the text's width and height. The debug log id is
 * pushed for the duration and popped in the finally block.
 */
package de.dorlevex.web.server.processor;

import de.dorlevex.util.StringHelper;
import de.dorlevex.util.graphics.TextSizeDetector;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.query.CommentType;
import de.dorlevex.xml.data.result.RtextType;

import java.util.HashMap;
import java.util.Map;

public class CommentProcessor extends BasicProcessor
{
  private CommentType comment;
  
  public CommentProcessor(QueryService queryService, RepositoryService repositoryService, String processId, String model,
    String folder, CommentType comment)
  {
    super(queryService, repositoryService, processId, model, folder);
    this.comment = comment;
  }

  public void createSubprocessors() throws IOlapException
  {
  }

  public RtextType process(Filter filter) throws IOlapException
  {
    try
    {
      push(debug("Processing comment"));
      checkInterrupt();
      Map<String, String> expressions = new HashMap<String, String>();
      expressions.put("formula", comment.getFormula());
      expressions.put("color", comment.getColor());
      expressions.put("font", comment.getFont());
      expressions.put("fontSize", comment.getFontSize());
      expressions.put("fontWeight", comment.getFontWeight());
      expressions.put("textIndent", comment.getTextIndent());
      expressions.put("newsTicker", comment.getNewsticker());
      Map<String, String> results = eval(expressions, filter);
      RtextType text = new RtextType();
      text.color = results.get("color");
      text.font = results.get("font");
      text.fontSize = results.get("fontSize");
      text.fontWeight = results.get("fontWeight");
      text.textIndent = results.get("textIndent");
      text.newsticker = results.get("newsTicker");
      // With a formula that yields no value, the text stays null rather than falling back to the
      // literal value, so no size is measured.
      if (comment.getFormula() != null)
      {
        text.value = results.get("formula");
      }
      else
      {
        text.value = comment.getValue();
      }
      String fontName = "Arial";
      if (text.font != null)
      {
        fontName = text.font;
      }
      int fontSize = 11;
      if (text.fontSize != null)
      {
        // A font size that is not an integer throws NumberFormatException, which is not wrapped
        // here.
        fontSize = Integer.parseInt(text.fontSize);
      }
      boolean bold = "bold".equalsIgnoreCase(text.fontWeight);
      if (text.value != null)
      {
        // Width becomes the widest line. Each line adds its height times its wrapped line count,
        // plus one. Example: two lines of height 14 that wrap to one line each add 15 + 15 = 30 to
        // the starting height.
        for (String line : StringHelper.splitString(text.value, "\n"))
        {
          TextSizeDetector detector = new TextSizeDetector(line, fontName, fontSize, bold, false, 0);
          text.width = Math.max(text.width, detector.getWidth());
          text.height += detector.getHeight() * detector.getLines() + 1;
        }
      }
      return text;
    }
    finally
    {
      pop();
    }
  }
}
