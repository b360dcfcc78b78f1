/*
 * Collects cell styles from result tables into a map from style id to a map of property names
 * (alignment, colors, font, borders, paddings) and their values, for lookup by id and name. Each
 * instance also takes its own stylesheet id from a static counter.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.StyleType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class StyleHelper {

  /**
   * Shared counter: each constructor call takes the next number, giving stylesheet_0, stylesheet_1
   * and so on.
   */
  private static int nextId = 0;

  private Map<String, Map<String, String>> styles = new HashMap<String, Map<String, String>>();

  private String id;

  public StyleHelper() {
    this.id = "stylesheet_" + (nextId++);
  }

  public StyleHelper(ResultType result) {
    this();
    this.addStyles(result);
  }

  public void addStyles(ResultType result) {
    if (result.styles == null) {
      return;
    }
    // A later style whose id is already present replaces the earlier map. A table without styles
    // adds nothing.
    for (StyleType style : result.styles) {
      String id = style.id;
      Map<String, String> values = new HashMap<String, String>();
      values.put("align", style.align);
      values.put("valign", style.valign);
      values.put("color", style.color);
      values.put("background", style.background);
      values.put("font", style.font);
      values.put("size", style.fontSize);
      values.put("weight", style.fontWeight);
      values.put("topborder", style.topborder);
      values.put("bottomborder", style.bottomborder);
      values.put("leftborder", style.leftborder);
      values.put("rightborder", style.rightborder);
      values.put("toppadding", style.toppadding);
      values.put("bottompadding", style.bottompadding);
      values.put("leftpadding", style.leftpadding);
      values.put("rightpadding", style.rightpadding);
      this.styles.put(id, values);
    }
  }

  /**
   * Returns null for a null id, an unknown id or a property that was not put.
   */
  public String get(String id, String name) {
    if (id == null) {
      return null;
    }
    Map<String, String> style = this.styles.get(id);
    if (style == null) {
      return null;
    }
    return style.get(name);
  }

  /**
   * Key set view of the map, so it reflects styles added later.
   */
  public Collection<String> getIDs() {
    return this.styles.keySet();
  }

  public String getId() {
    return this.id;
  }

}
