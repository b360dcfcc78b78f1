/*
 * Stand-in for objectplanet's EasyCharts chart servlet (com.objectplanet.chart.ChartServlet), written from
 * EasyChartServlet (init, service(request, response), encodeChartImage(image, w, h, out, response)) and from
 * the parameters ChartHelper and the report block attributes write. It draws the chart with JFreeChart.
 * Parameter names are matched ignoring case, as applet parameters are:
 * - chart: bar, line, area, pie or plotter (default bar); overlay, overlay1, overlay2 ...: bar, line or area
 *   drawn over the chart, with their data under the prefix "overlay_", "overlay1_", "overlay2_" ...;
 * - [prefix]samplevalues, or [prefix]samplevalues_N for several series (comma lists; a value that is no
 *   number, e.g. "*", is missing), [prefix]serieslabels, samplelabels (comma lists), [prefix]plots_N for
 *   plotter charts ("x|y" or "x|y|size" items; with sizes a bubble chart, else a scatter plot);
 * - sampleColors, [prefix]sampleColors (names or hex colours; per series, per sample with multiColorOn on a
 *   one-series chart, per slice on a pie), background, chartBackground, chartTitle, width, height;
 * - label switches: barLabelsOn/sampleLabelsOn (sample labels under the bars, on pie slices; a
 *   sampleLabelStyle of "inside" puts pie labels on the slices), pieLabelsOn, valueLabelsOn with
 *   valueLabelStyle ("inside", else above the bar), seriesLabelsOn/legendOn (legend).
 */
package com.objectplanet.chart;

import com.objectplanet.image.PngEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.DefaultXYZDataset;

public class ChartServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Color[] DEFAULT_COLORS = { new Color(0x3366CC), new Color(0xDC3912), new Color(0xFF9900),
			new Color(0x109618), new Color(0x990099), new Color(0x0099C6), new Color(0xDD4477), new Color(0x66AA00),
			new Color(0xB82E2E), new Color(0x316395), new Color(0x994499), new Color(0x22AA99) };

	private static final Map<String, Color> COLOR_NAMES = new HashMap<String, Color>();

	static {
		Object[] names = { "black", Color.BLACK, "blue", Color.BLUE, "cyan", Color.CYAN, "darkgray", Color.DARK_GRAY,
				"gray", Color.GRAY, "green", Color.GREEN, "lightgray", Color.LIGHT_GRAY, "magenta", Color.MAGENTA, "orange",
				Color.ORANGE, "pink", Color.PINK, "red", Color.RED, "white", Color.WHITE, "yellow", Color.YELLOW };
		for (int n = 0; n < names.length; n += 2)
			COLOR_NAMES.put((String) names[n], (Color) names[n + 1]);
	}

	/** A sample or series: its position keeps equal labels apart, its label is what the chart shows. */
	private static final class Key implements Comparable<Key> {
		final int index;

		final String label;

		Key(int index, String label) {
			this.index = index;
			this.label = label;
		}

		public int compareTo(Key o) {
			return Integer.compare(index, o.index);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key && ((Key) o).index == index;
		}

		@Override
		public int hashCode() {
			return index;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	@Override
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// Only the parameters read in this class have any effect in this stub; EasyCharts reads
		// many more chart settings, which are ignored here.
		Map<String, String> p = readParameters(request);
		int width = intParameter(p, "width", 300);
		int height = intParameter(p, "height", 200);
		if (width <= 0 || height <= 0 || (long) width * height > 25000000L)
			throw new ServletException("Invalid chart size " + width + "x" + height);
		// The chart is drawn with JFreeChart in this stub, unlike EasyCharts, which draws with its
		// own chart classes, so layout, fonts and default colours differ from what the real
		// servlet produces.
		JFreeChart chart = createChart(p);
		Color background = color(p.get("background"), Color.WHITE);
		chart.setBackgroundPaint(background);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		chart.draw(g, new Rectangle(width, height));
		g.dispose();
		encodeChartImage(image, width, height, response.getOutputStream(), response);
	}

	protected void encodeChartImage(Image image, int w, int h, OutputStream out, ServletResponse res) throws IOException {
		res.setContentType("image/png");
		new PngEncoder().encode(image, out);
		out.flush();
	}

	/** Live and listed parameter names, keyed in lower case; the value is what getParameter answers. */
	private static Map<String, String> readParameters(ServletRequest request) {
		List<String> names = new ArrayList<String>(request.getParameterMap().keySet());
		for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();)
			names.add(e.nextElement());
		Map<String, String> result = new HashMap<String, String>();
		for (String name : names) {
			String value = request.getParameter(name);
			if (value != null)
				result.put(name.toLowerCase(Locale.ENGLISH), value);
		}
		return result;
	}

	private JFreeChart createChart(Map<String, String> p) throws ServletException {
		String type = p.containsKey("chart") ? p.get("chart").trim().toLowerCase(Locale.ENGLISH) : "bar";
		String title = p.get("charttitle");
		boolean legend = flag(p, "legendon") || flag(p, "serieslabelson");
		List<Key> samples = sampleKeys(p);
		if (type.equals("pie"))
			return createPieChart(p, title, samples);
		if (type.equals("plotter"))
			return createPlotterChart(p, title, legend);

		DefaultCategoryDataset dataset = categoryDataset(p, "", samples);
		JFreeChart chart;
		if (type.equals("bar"))
			chart = ChartFactory.createBarChart(title, null, null, dataset);
		else if (type.equals("line"))
			chart = ChartFactory.createLineChart(title, null, null, dataset);
		else if (type.equals("area"))
			chart = ChartFactory.createAreaChart(title, null, null, dataset);
		else
			throw new ServletException("Unknown chart type '" + type + "'");
		CategoryPlot plot = chart.getCategoryPlot();
		plot.setBackgroundPaint(color(p.get("chartbackground"), color(p.get("background"), Color.WHITE)));
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		plot.getDomainAxis().setTickLabelsVisible(flag(p, "barlabelson") || flag(p, "samplelabelson"));
		List<Color> colors = colors(p.get("samplecolors"));
		int seriesCount = dataset.getRowCount();
		if (type.equals("bar") && seriesCount == 1 && flag(p, "multicoloron")) {
			// one colour per sample
			final List<Color> sampleColors = colors;
			plot.setRenderer(new BarRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Paint getItemPaint(int row, int column) {
					return sampleColors.get(column % sampleColors.size());
				}
			});
		}
		configure(plot.getRenderer(), p, colors, 0);

		// overlays: "overlay" with prefix "overlay_", then "overlay1" with "overlay1_" ...
		for (int k = 0;; k++) {
			String overlayType = p.get(k == 0 ? "overlay" : "overlay" + k);
			if (overlayType == null)
				break;
			String prefix = (k == 0 ? "overlay" : "overlay" + k) + "_";
			overlayType = overlayType.trim().toLowerCase(Locale.ENGLISH);
			CategoryItemRenderer renderer;
			if (overlayType.equals("bar"))
				renderer = new BarRenderer();
			else if (overlayType.equals("line"))
				renderer = new LineAndShapeRenderer(true, false);
			else if (overlayType.equals("area"))
				renderer = new AreaRenderer();
			else
				throw new ServletException("Unknown overlay type '" + overlayType + "'");
			DefaultCategoryDataset overlay = categoryDataset(p, prefix, samples);
			plot.setDataset(k + 1, overlay);
			plot.setRenderer(k + 1, renderer);
			String overlayColors = p.get(prefix + "samplecolors");
			if (overlayColors != null)
				configure(renderer, p, colors(overlayColors), 0);
			else
				configure(renderer, p, colors, seriesCount);
			seriesCount += overlay.getRowCount();
		}
		if (!legend && chart.getLegend() != null)
			chart.removeLegend();
		return chart;
	}

	private static void configure(CategoryItemRenderer renderer, Map<String, String> p, List<Color> colors, int firstColor) {
		if (renderer instanceof BarRenderer) {
			BarRenderer bars = (BarRenderer) renderer;
			bars.setBarPainter(new StandardBarPainter());
			bars.setShadowVisible(false);
			bars.setDrawBarOutline(false);
		}
		for (int s = 0; s < 100; s++)
			renderer.setSeriesPaint(s, colors.get((firstColor + s) % colors.size()));
		if (flag(p, "valuelabelson")) {
			renderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator());
			renderer.setDefaultItemLabelsVisible(true);
			if (renderer.getPlot() != null)
				renderer.getPlot().getRangeAxis().setUpperMargin(0.15);
			if ("inside".equalsIgnoreCase(p.get("valuelabelstyle")))
				renderer.setDefaultPositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER));
			else
				renderer.setDefaultPositiveItemLabelPosition(
						new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER));
		}
	}

	private JFreeChart createPieChart(Map<String, String> p, String title, List<Key> samples) {
		DefaultPieDataset<Key> dataset = new DefaultPieDataset<Key>();
		List<String[]> series = seriesValues(p, "");
		String[] values = series.isEmpty() ? new String[0] : series.get(0);
		for (int n = 0; n < values.length; n++) {
			Double v = number(values[n]);
			if (v != null && v > 0)
				dataset.setValue(sample(samples, n), v);
		}
		JFreeChart chart = ChartFactory.createPieChart(title, dataset, flag(p, "legendon"), false, false);
		@SuppressWarnings("unchecked")
		PiePlot<Key> plot = (PiePlot<Key>) chart.getPlot();
		plot.setBackgroundPaint(color(p.get("chartbackground"), color(p.get("background"), Color.WHITE)));
		plot.setOutlineVisible(false);
		plot.setShadowPaint(null);
		List<Color> colors = colors(p.get("samplecolors"));
		for (int n = 0; n < values.length; n++)
			plot.setSectionPaint(sample(samples, n), colors.get(n % colors.size()));
		boolean sampleLabels = flag(p, "pielabelson") || flag(p, "samplelabelson");
		boolean valueLabels = flag(p, "valuelabelson");
		if (sampleLabels || valueLabels) {
			String format = sampleLabels && valueLabels ? "{0}: {1}" : sampleLabels ? "{0}" : "{1}";
			plot.setLabelGenerator(new StandardPieSectionLabelGenerator(format));
			plot.setSimpleLabels("inside".equalsIgnoreCase(p.get("samplelabelstyle")));
		} else
			plot.setLabelGenerator(null);
		return chart;
	}

	private JFreeChart createPlotterChart(Map<String, String> p, String title, boolean legend) {
		DefaultXYZDataset dataset = new DefaultXYZDataset();
		String[] labels = split(p.get("serieslabels"));
		TreeSet<Integer> indexes = indexes(p, "plots_");
		int s = 0;
		boolean sized = false;
		for (int index : indexes) {
			List<double[]> points = new ArrayList<double[]>();
			for (String item : split(p.get("plots_" + index))) {
				String[] xyz = item.split("\\|");
				Double x = number(xyz[0]);
				Double y = xyz.length > 1 ? number(xyz[1]) : null;
				Double z = xyz.length > 2 ? number(xyz[2]) : null;
				if (x != null && y != null)
					points.add(new double[] { x, y, z == null ? 0 : z });
				sized |= z != null;
			}
			double[][] data = new double[3][points.size()];
			for (int n = 0; n < points.size(); n++)
				for (int d = 0; d < 3; d++)
					data[d][n] = points.get(n)[d];
			dataset.addSeries(new Key(s, s < labels.length ? labels[s] : "Series " + (s + 1)), data);
			s++;
		}
		// with sizes a bubble chart, else plain points
		JFreeChart chart = sized ? ChartFactory.createBubbleChart(title, null, null, dataset)
				: ChartFactory.createScatterPlot(title, null, null, dataset);
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(color(p.get("chartbackground"), color(p.get("background"), Color.WHITE)));
		List<Color> colors = colors(p.get("samplecolors"));
		for (int n = 0; n < s; n++)
			plot.getRenderer().setSeriesPaint(n, colors.get(n % colors.size()));
		if (!legend && chart.getLegend() != null)
			chart.removeLegend();
		return chart;
	}

	private DefaultCategoryDataset categoryDataset(Map<String, String> p, String prefix, List<Key> samples) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		String[] labels = split(p.get(prefix + "serieslabels"));
		List<String[]> series = seriesValues(p, prefix);
		int count = samples.size();
		for (String[] values : series)
			count = Math.max(count, values.length);
		for (int s = 0; s < series.size(); s++) {
			Key seriesKey = new Key(s, s < labels.length ? labels[s] : "Series " + (s + 1));
			String[] values = series.get(s);
			for (int n = 0; n < count; n++)
				dataset.addValue(n < values.length ? number(values[n]) : null, seriesKey, sample(samples, n));
		}
		return dataset;
	}

	/** The value lists of the series: samplevalues, or samplevalues_N in the order of N. */
	private static List<String[]> seriesValues(Map<String, String> p, String prefix) {
		List<String[]> result = new ArrayList<String[]>();
		TreeSet<Integer> indexes = indexes(p, prefix + "samplevalues_");
		if (indexes.isEmpty()) {
			if (p.containsKey(prefix + "samplevalues"))
				result.add(split(p.get(prefix + "samplevalues")));
		} else
			for (int index : indexes)
				result.add(split(p.get(prefix + "samplevalues_" + index)));
		return result;
	}

	private static TreeSet<Integer> indexes(Map<String, String> p, String name) {
		TreeSet<Integer> result = new TreeSet<Integer>();
		Pattern pattern = Pattern.compile(Pattern.quote(name) + "(\\d+)");
		for (String key : p.keySet()) {
			Matcher m = pattern.matcher(key);
			if (m.matches())
				result.add(Integer.valueOf(m.group(1)));
		}
		return result;
	}

	private static List<Key> sampleKeys(Map<String, String> p) {
		List<Key> result = new ArrayList<Key>();
		String[] labels = split(p.get("samplelabels"));
		for (int n = 0; n < labels.length; n++)
			result.add(new Key(n, labels[n]));
		return result;
	}

	private static Key sample(List<Key> samples, int n) {
		return n < samples.size() ? samples.get(n) : new Key(n, Integer.toString(n + 1));
	}

	private static String[] split(String list) {
		if (list == null || list.length() == 0)
			return new String[0];
		return list.split(",", -1);
	}

	private static Double number(String text) {
		try {
			return Double.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean flag(Map<String, String> p, String name) {
		return "true".equalsIgnoreCase(p.get(name));
	}

	private static int intParameter(Map<String, String> p, String name, int defaultValue) throws ServletException {
		String value = p.get(name);
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ServletException("Invalid " + name + " '" + value + "'");
		}
	}

	private static List<Color> colors(String list) {
		List<Color> result = new ArrayList<Color>();
		for (String c : split(list)) {
			Color color = color(c, null);
			if (color != null)
				result.add(color);
		}
		if (result.isEmpty())
			Collections.addAll(result, DEFAULT_COLORS);
		return result;
	}

	/** A colour name, "#rrggbb", "rrggbb" or "0xrrggbb". */
	private static Color color(String text, Color defaultColor) {
		if (text == null || text.trim().length() == 0)
			return defaultColor;
		String t = text.trim().toLowerCase(Locale.ENGLISH);
		Color named = COLOR_NAMES.get(t);
		if (named != null)
			return named;
		if (t.startsWith("#"))
			t = t.substring(1);
		else if (t.startsWith("0x"))
			t = t.substring(2);
		try {
			return t.length() == 6 ? new Color(Integer.parseInt(t, 16)) : defaultColor;
		} catch (NumberFormatException e) {
			return defaultColor;
		}
	}
}
