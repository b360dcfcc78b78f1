/*
 * Flattens a chart block into name/value parameters and renders them as a URL query fragment. The
 * constructor fills the map from the block's results first and then from the block's own
 * attributes. getUrl only reads the finished map, so every value is fixed at construction.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.util.URLHelper;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.RattributeType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;

import java.util.HashMap;
import java.util.Map;

public class GeoChartHelper {
  private Map<String, String> parameters = new HashMap<String, String>();

  public GeoChartHelper(BlockType block) {
    parameters.put("width", block.width);
    parameters.put("height", block.height);
    parameters.put("background", block.background != null ? block.background : "white");

    // Counts only ResultType children, so result parameters are numbered 0, 1, … without gaps, as
    // in values0 and values1.
    int index = 0;
    for (Object content : block.getContent()) {
      if (!(content instanceof ResultType))
        continue;
      ResultType result = (ResultType) content;
      StyleHelper styleHelper = new StyleHelper(result);

      StringBuffer categories = new StringBuffer();
      StringBuffer backgrounds = new StringBuffer();
      StringBuffer links = new StringBuffer();
      StringBuffer linknames = new StringBuffer();
      StringBuffer values = new StringBuffer();
      StringBuffer valueColors = new StringBuffer();
      StringBuffer valueBackgrounds = new StringBuffer();
      StringBuffer valueFonts = new StringBuffer();
      StringBuffer valueFontSizes = new StringBuffer();

      for (SeriesType series : result.getSeries()) {
        if (series.header || series.hidden)
          continue;

        // store categories
        ValueType first = series.getValues().get(0);
        String styleId = first.style;
        String color = styleHelper.get(styleId, "color");
        String background = styleHelper.get(styleId, "background");

        String font = styleHelper.get(styleId, "font");
        String size = styleHelper.get(styleId, "size");
        append(categories, first.raw);
        append(backgrounds, background);
        append(links, first.link);
        append(linknames, first.linkname);

        // store values
        for (int x = result.cornerWidth; x < result.valueCount; x++) {
          ValueType value = series.getValues().get(x);
          String text = value.display;
          if (text == null)
            text = value.raw;
          append(values, text);
          append(valueColors, color);
          append(valueBackgrounds, background);
          append(valueFonts, font);
          append(valueFontSizes, size);
        }
      }
      parameters.put("categories" + index, categories.toString());
      parameters.put("backgrounds" + index, backgrounds.toString());
      parameters.put("links" + index, links.toString());
      parameters.put("linknames" + index, linknames.toString());
      parameters.put("values" + index, values.toString());
      parameters.put("valueColors" + index, valueColors.toString());
      parameters.put("valueBackgrounds" + index, valueBackgrounds.toString());
      parameters.put("valueFonts" + index, valueFonts.toString());
      parameters.put("valueFontSizes" + index, valueFontSizes.toString());

      index++;
    }

    for (Object content : block.getContent()) {
      if (!(content instanceof RattributeType))
        continue;
      RattributeType attribute = (RattributeType) content;
      // Attributes cannot replace computed entries such as width or values0, and the first
      // attribute with a given name wins.
      if (!parameters.containsKey(attribute.name))
        parameters.put(attribute.name, attribute.value);
    }
  }

  /**
   * Every entry ends with ';' and null becomes an empty entry, so positions line up across lists.
   * For example, links null then "x" gives ";x;".
   */
  private void append(StringBuffer values, String text) {
    if (text == null)
      values.append("");
    else
      values.append(text);
    values.append(";");
  }

  public String getUrl() {
    StringBuffer url = new StringBuffer();
    // HashMap order is unspecified, so the pairs come in no fixed order. Each pair is preceded by
    // '&', giving for example "&width=400&height=300".
    for (String name : parameters.keySet()) {
      url.append("&");
      url.append(name);
      url.append("=");
      url.append(URLHelper.encodeURL(parameters.get(name)));
    }
    return url.toString();
  }
}
