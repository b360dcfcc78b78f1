/*
 * Turns a chart block into a parameter map for a chart applet and renders it as a query string or
 * as applet HTML. The constructor splits the block's "format" attribute at "_" into a chart type
 * and overlay types, then adds labels and data for each ResultType child. The first result gets no
 * prefix, the second "overlay_", the third "overlay1_" and so on. Width, height and background
 * follow, then block attributes whose names are not yet used. getUrl and getAppletCode only read
 * the finished map.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.util.StringHelper;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.RattributeType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ChartHelper {

    /**
     * Chart type first, then the overlay types; empty when the attribute is missing, in which case
     * no data parameters are added.
     */
    private String[] formats;
    /**
     * Held in a HashMap, so the order of parameters in the output is unspecified.
     */
    private Map<String, String> parameters = new HashMap<>();

    public ChartHelper(BlockType block) {
        String format = getAttribute(block, "format");
        if(format != null)
            formats = StringHelper.splitString(format, "_");
        else
            formats = new String[0];
        String prefix = "";
        int pos = 0;
        for(Object o : block.getContent()) {
            if(!(o instanceof ResultType)) {
                continue;
            }
            ResultType result = (ResultType)o;
            // samplelabels carries no prefix, so each result's labels replace those of the one
            // before.
            addSampleLabels(result);
            addSeriesLabels(result, prefix);
            if(formats.length > 0) {
                // With "plotter" as the chart type, data is read as x|y|size points instead of
                // value lists.
                if(formats[0].equalsIgnoreCase("plotter")) {
                    addPlotterData(result, prefix);
                } else {
                    addData(result, prefix);
                }
            }
            if(pos > 0) {
                prefix = "overlay" + pos + "_";
            } else {
                prefix = "overlay_";
            }
            pos++;
        }
        // These keys are set before block attributes are copied, so an attribute named width,
        // height or background cannot replace them; the format attribute itself is copied as a
        // parameter.
        parameters.put("width", Integer.toString(BlockHelper.getInnerWidth(block)));
        parameters.put("height", Integer.toString(BlockHelper.getInnerHeight(block)));
        parameters.put("background", (block.background == null) ? "white" : block.background);
        for(Object o : block.getContent()) {
            if(o instanceof RattributeType) {
                RattributeType attribute = (RattributeType)o;
                if(!parameters.containsKey(attribute.name)) {
                    parameters.put(attribute.name, attribute.value);
                }
            }
        }
    }

    /**
     * Rows from cornerHeight up to seriesCount are data series, and each label comes from the last
     * corner column. Example: cornerWidth 1, cornerHeight 1 and seriesCount 3 take labels from
     * column 0 of rows 1 and 2. Commas are removed because the labels are joined with commas.
     */
    private void addSeriesLabels(ResultType result, String prefix) {
        if(result.cornerWidth == 0)
            return;

        StringBuffer b = new StringBuffer();
        int seriesCount = 0;
        for(int y = result.cornerHeight; y < result.seriesCount; y++) {
            SeriesType series = result.series.get(y);
            if(!series.hidden) {
                seriesCount++;
                ValueType value = series.values.get(result.cornerWidth - 1);
                String text = value.display != null ? value.display : value.raw;
                if(text != null)
                    text = StringHelper.replace(text, ",", "");
                if(b.length() > 0) {
                    b.append(",");
                }
                b.append(text);
            }
        }
        parameters.put(prefix + "serieslabels", b.toString());
        parameters.put(prefix + "seriescount", Integer.toString(seriesCount));
    }

    /**
     * Labels come from the header row just above the data, starting at the first data column,
     * skipping hidden values.
     */
    private void addSampleLabels(ResultType result) {
        if(result.cornerHeight == 0)
            return;

        SeriesType series = result.series.get(result.cornerHeight - 1);
        StringBuffer b = new StringBuffer();
        for(int x = result.cornerWidth; x < result.valueCount; x++) {
            ValueType value = series.values.get(x);
            if(!value.hidden) {
                String text = value.display != null ? value.display : value.raw;
                text = StringHelper.replace(text, ",", "");
                if(b.length() > 0) {
                    b.append(",");
                }
                b.append(text);
            }
        }
        parameters.put("samplelabels", b.toString());
    }

    private void addData(ResultType result, String prefix) {
        // Counts data rows including hidden ones. With more than one, keys get a row suffix, for
        // example samplevalues_0 and samplevalues_1; with one it is plain samplevalues.
        boolean isMultiSeries = (result.seriesCount - result.cornerHeight) > 1;
        for(int y = result.cornerHeight; y < result.seriesCount; y++) {
            int yy = y - result.cornerHeight;
            SeriesType series = result.series.get(y);
            if(!series.hidden) {
                StringBuffer b = new StringBuffer();
                for(int x = result.cornerWidth; x < result.valueCount; x++) {
                    ValueType value = series.values.get(x);
                    if(!value.hidden) {
                        int xx = x - result.cornerWidth;
                        if(b.length() > 0) {
                            b.append(",");
                        }
                        String text = value.raw;
                        // A missing value is written as "*" so that later values keep their
                        // position.
                        if(text == null)
                            text = "*";
                        b.append(text);
                        if(value.link != null) {
                            // The indices are relative to the data area and count hidden rows and
                            // columns, for example url_1_2 for data row 1, column 2.
                            String postfix = isMultiSeries ? ("_" + yy + "_" + xx) : ("_" + xx);
                            String name = "url" + postfix;
                            String link = value.link;
                            if(value.linkparameters != null)
                                link += "?" + value.linkparameters;
                            if(value.linktarget != null) {
                                String name2 = "urltarget" + postfix;
                                parameters.put(name2, value.linktarget);
                                // The target is appended as __target, after "?" when the link has
                                // no query yet and after "&" otherwise.
                                link += (link.indexOf('?') < 0 ? "?" : "&") + "__target="+value.linktarget;
                            }
                            parameters.put(name, link);
                        }
                    }
                }
                String name = prefix + "samplevalues";
                if(isMultiSeries)
                    name += "_" + yy;
                parameters.put(name, b.toString());
            }
        }
    }

    private void addPlotterData(ResultType result, String prefix) {
        for(int y = result.cornerHeight; y < result.seriesCount; y++) {
            SeriesType series = result.series.get(y);
            if(!series.hidden) {
                StringBuffer b = new StringBuffer();
                // Each point uses three columns: x, y and an optional size. A size that exists but
                // does not parse skips the whole point. Example: "1", "2", "5" gives "1|2|5.0",
                // while "1", "2", "abc" gives nothing.
                for(int x = result.cornerWidth; x < result.valueCount; x += 3) {
                    if(series.getValues().size() > x + 1) {
                        ValueType v1 = series.getValues().get(x + 0);
                        if(!v1.hidden && v1.raw != null) {
                            ValueType v2 = series.getValues().get(x + 1);
                            if(!v2.hidden && v2.raw != null) {
                                String data = v1.raw + "|" + v2.raw;
                                if(series.getValues().size() > x + 2) {
                                    try {
                                        ValueType v3 = series.getValues().get(x + 2);
                                        double size = Double.parseDouble(v3.raw);
                                        data += "|" + size;
                                    } catch(Throwable e) {
                                        continue;
                                    }
                                }
                                if(b.length() > 0) {
                                    b.append(",");
                                }
                                b.append(data);
                            }
                        }
                    }
                }
                // Series without points get no key; the key index is the data row, counting hidden
                // rows.
                if(b.length() > 0) {
                    int pos = y - result.cornerHeight;
                    parameters.put(prefix + "plots_" + pos, b.toString());
                }
            }
        }
    }

    private String getAttribute(BlockType block, String name) {
        if(block == null || name == null)
            return null;
        for(Object o : block.getContent()) {
            if(o instanceof RattributeType) {
                RattributeType attribute = (RattributeType)o;
                if(name.equals(attribute.name))
                    return attribute.value;
            }
        }
        return null;
    }

    /**
     * Formats come first as chart, overlay, overlay1 and so on; for example "bar", "line", "area"
     * gives "chart=bar&overlay=line&overlay1=area". Every parameter follows with its value
     * URL-encoded as UTF-8. With no formats the string starts with "&".
     */
    public String getUrl() {
        StringBuffer b = new StringBuffer();
        for(int n = 0; n < formats.length; n++) {
            if(n == 0) {
                b.append("chart=" + formats[0]);
            } else if(n == 1) {
                b.append("&overlay=" + formats[n]);
            } else {
                b.append("&overlay" + (n - 1) + "=" + formats[n]);
            }
        }
        for(String name : parameters.keySet()) {
            try {
                b.append("&");
                b.append(name);
                b.append("=");
                b.append(URLEncoder.encode(parameters.get(name), "UTF8"));
            } catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return b.toString();
    }

    /**
     * Width and height are parsed back from the map, where the constructor always stores them;
     * names and values are HTML-escaped for the attributes.
     */
    public String getAppletCode() {
        StringBuffer b = new StringBuffer();
        int width = Integer.parseInt(parameters.get("width"));
        int height = Integer.parseInt(parameters.get("height"));
        b.append("<applet code=\"com.objectplanet.chart.ChartApplet\" ");
        b.append("codebase=\"jars/\" ");
        b.append("archive=\"chart.ext.jar\" ");
        b.append("width=" + width + " " + "height=" + height + ">");
        for(int n = 0; n < formats.length; n++) {
            if(n == 0) {
                b.append("<param name=\"chart\" value=\"" + escapeAttribute(formats[n]) + "\">");
            } else if(n == 1) {
                b.append("<param name=\"overlay\" value=\"" + escapeAttribute(formats[n]) + "\">");
            } else {
                b.append("<param name=\"overlay" + (n - 1) + "\" value=\"" + escapeAttribute(formats[n]) + "\">");
            }
        }
        for(String name : parameters.keySet()) {
            String value = parameters.get(name);
            b.append("<param name=\"" + escapeAttribute(name) + "\" value=\"" + escapeAttribute(value) + "\">");
        }
        b.append("</applet>");
        return b.toString();
    }

    /**
     * Escapes the five characters that could end or break a quoted HTML attribute.
     */
    private static String escapeAttribute(String text) {
        if(text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
