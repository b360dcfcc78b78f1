/*
 * Renders a thematic map from shapefiles in a repository folder, driven by request parameters,
 * either as a raster image or as the text of an HTML image map. Both public entry points take the
 * same path: choose a CRS, union the extents of every named source, add background layers, add
 * category and label layers, fit the extent to the pixel rectangle, zoom, then pan by pixel
 * offsets. Loaded sources and bounds-filtered feature collections are cached per instance by file
 * name, so later calls on the same instance reuse them. Value labels become point features of one
 * static feature type built in the constructor.
 */
package de.dorlevex.web.server.transform;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import de.dorlevex.util.StringHelper;
import de.dorlevex.util.color.ColorHelper;
import de.dorlevex.web.server.transform.htmlimagemap.EncodeHTMLImageMap;
import de.dorlevex.web.server.transform.request.GeoRequest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.SchemaException;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.DefaultMapContext;
import org.geotools.map.MapContext;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.geotools.renderer.lite.RendererUtilities;
import org.geotools.renderer.lite.StreamingRenderer;
import org.geotools.styling.FeatureTypeStyle;
import org.geotools.styling.Fill;
import org.geotools.styling.Graphic;
import org.geotools.styling.PointSymbolizer;
import org.geotools.styling.PolygonSymbolizer;
import org.geotools.styling.Style;
import org.geotools.styling.StyleBuilder;
import org.geotools.styling.Symbolizer;
import org.geotools.styling.TextSymbolizer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.expression.Expression;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * Each instance keeps its source and feature caches across calls, so the first request that loads
 * a file fixes what later requests get for that name.
 */
public class GeoChartGenerator {

	/**
	 * Combined with the layer index into parameter names such as "bg0Source" and "bg0Style";
	 * indexes are read from 0 upward until one is missing.
	 */
	private static final String PREFIX_BACKGROUND = "bg";

	/**
	 * Gives names such as "data0Source" and "data0Style"; the category and value lists use the
	 * bare index instead, e.g. "categories0" and "values0".
	 */
	private static final String PREFIX_DATA = "data";

	/**
	 * Passed with MAX_BG_SCALE as the scale range of each style, so a layer shows at every scale
	 * unless the request sets MinScale or MaxScale.
	 */
	private static final double MIN_BG_SCALE = 0;

	private static final double MAX_BG_SCALE = Double.MAX_VALUE;

	/**
	 * Used when a value's font entry is null or empty.
	 */
	private static final String DEFAULT_FONT = "Arial";

	/**
	 * Also the default FontSize for text-style layers.
	 */
	private static final int DEFAULT_FONTSIZE = 9;

	private static GeometryFactory gf = new GeometryFactory();

	/**
	 * Appended to feature IDs so two labels built in the same millisecond still get distinct IDs.
	 */
	private static final AtomicLong dataFeatureCounter = new AtomicLong();

	private StyleBuilder sb = new StyleBuilder();

	/**
	 * Keyed by the file name as given in the request, relative to repositoryPath.
	 */
	private Map<String, FeatureSource<SimpleFeatureType, SimpleFeature>> sourceCache = new HashMap<String, FeatureSource<SimpleFeatureType, SimpleFeature>>();

	/**
	 * Keyed by file name only, not by bounds, so the bounds of the first load decide which
	 * features stay for later requests.
	 */
	private Map<String, FeatureCollection<SimpleFeatureType, SimpleFeature>> featureCache = new HashMap<String, FeatureCollection<SimpleFeatureType, SimpleFeature>>();

	/**
	 * Attribute order here must match the order of the fb.add calls in createDataFeature.
	 */
	private static SimpleFeatureType dataPointType;

	private String repositoryPath;

	private List<File> tempFiles = new ArrayList<File>();

	/**
	 * Builds the shared label feature type. Any failure is printed and swallowed, leaving the
	 * static type as it was. The repository path is stored afterwards, so it is set even if
	 * building fails.
	 */
	public GeoChartGenerator(String repositoryPath) {
		try {
			SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
			tb.setName("dataPoint");

			tb.add("the_geom", Point.class);
			tb.add("label", String.class);
			tb.add("foreground", String.class);
			tb.add("background", String.class);
			tb.add("font", String.class);
			tb.add("fontSize", Integer.class);

			dataPointType = tb.buildFeatureType();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		this.repositoryPath = repositoryPath;
	}

	/**
	 * Deletes the files in tempFiles when the instance is garbage-collected; the results of delete
	 * are ignored.
	 */
	@Override
	protected void finalize() throws Throwable {
		// delete used temp-files
		for (File file : tempFiles)
			file.delete();

		// clear resources
		super.finalize();
	}

	/**
	 * Renders the map into an ARGB image. The map context is always disposed in the finally block,
	 * even when building the layers throws. A missing width or height parses to 0.
	 */
	public BufferedImage createImage(GeoRequest request, OutputStream imageMap) throws IOException, SchemaException,
			TransformException, FactoryException, NoninvertibleTransformException {

		// create map-context
		CoordinateReferenceSystem crs = getCRS(request);
		MapContext map = new DefaultMapContext(crs);

		try {
			// calculate effect-area from layers
			ReferencedEnvelope bounds = getBounds(request);

			// add background-layers to map
			addBackgroundLayers(map, request, bounds);

			// add data-layers to map
			ReferencedEnvelope dataBounds = addDataLayers(map, request, bounds);
			// With no Source parameters getBounds returns null, and the extent then comes only
			// from the label points.
			if (bounds == null)
				bounds = dataBounds;

			// create image
			int width = parseInt(request.getParameter("width"));
			int height = parseInt(request.getParameter("height"));
			// Zoom 1 leaves the extent unchanged; dx and dy are pixel offsets, 0 by default.
			double zoom = parseDouble(request.getParameter("zoom"), 1);
			double dx = parseDouble(request.getParameter("dx"), 0);
			double dy = parseDouble(request.getParameter("dy"), 0);
			Rectangle rectangle = new Rectangle(width, height);

			// adapt aspect-ratio to exactly fit the rectangle
			bounds = fixAspectRatio(rectangle, bounds, crs);

			// do zoom
			{
				double w = bounds.getMaxX() - bounds.getMinX();
				double h = bounds.getMaxY() - bounds.getMinY();
				// Shrinks each side by half the removed span, keeping the centre: w=100 and zoom=2
				// give dw=(100-50)/2=25, a width of 50. Zoom 0.5 gives dw=-50, widening to 200.
				double dw = (w - w / zoom) / 2;
				double dh = (h - h / zoom) / 2;
				bounds = new ReferencedEnvelope(bounds.getMinX() + dw, bounds.getMaxX() - dw, bounds.getMinY() + dh,
						bounds.getMaxY() - dh, crs);
			}

			// calculate visible map-area
			AffineTransform at = RendererUtilities.worldToScreenTransform(bounds, rectangle, crs);
			ReferencedEnvelope visibleEnvelope = RendererUtilities.createMapEnvelope(rectangle, at, crs);
			// Dividing by the transform's scale turns pixels into world units, including the sign
			// of the flipped Y axis: with scaleX=2 pixels per unit, dx=10 moves the envelope 5
			// units.
			visibleEnvelope.translate(dx / at.getScaleX(), dy / at.getScaleY());

			// render image
			Color background = parseColor(request, "", "background", Color.WHITE);
			return render(map, rectangle, visibleEnvelope, background);

		} finally {
			map.dispose();
		}
	}

	/**
	 * Builds the same layers as createImage, but returns the image-map markup that
	 * EncodeHTMLImageMap writes for them instead of pixels.
	 */
	public String createImageMap(GeoRequest request) throws IOException, SchemaException, TransformException,
			FactoryException, NoninvertibleTransformException {

		// create map-context
		CoordinateReferenceSystem crs = getCRS(request);
		MapContext map = new DefaultMapContext(crs);

		try {
			// calculate effect-area from layers
			ReferencedEnvelope bounds = getBounds(request);

			// add background-layers to map
			addBackgroundLayers(map, request, bounds);

			// add data-layers to map
			ReferencedEnvelope dataBounds = addDataLayers(map, request, bounds);
			if (bounds == null)
				bounds = dataBounds;

			// create image
			int width = parseInt(request.getParameter("width"));
			int height = parseInt(request.getParameter("height"));
			double zoom = parseDouble(request.getParameter("zoom"), 1);
			double dx = parseDouble(request.getParameter("dx"), 0);
			double dy = parseDouble(request.getParameter("dy"), 0);
			Rectangle rectangle = new Rectangle(width, height);

			// adapt aspect-ratio to exactly fit the rectangle
			bounds = fixAspectRatio(rectangle, bounds, crs);

			// do zoom
			{
				double w = bounds.getMaxX() - bounds.getMinX();
				double h = bounds.getMaxY() - bounds.getMinY();
				double dw = (w - w / zoom) / 2;
				double dh = (h - h / zoom) / 2;
				bounds = new ReferencedEnvelope(bounds.getMinX() + dw, bounds.getMaxX() - dw, bounds.getMinY() + dh,
						bounds.getMaxY() - dh, crs);
			}

			// calculate visible map-area
			AffineTransform at = RendererUtilities.worldToScreenTransform(bounds, rectangle, crs);
			AffineTransform t = new AffineTransform(at);
			// Translating the transform by the negated world offset shifts screen positions
			// exactly as moving the envelope does in createImage, so the map areas line up with
			// the panned image.
			t.translate(-dx / at.getScaleX(), -dy / at.getScaleY());

			// render image-map
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			EncodeHTMLImageMap e = new EncodeHTMLImageMap(map);
			e.encode(out, rectangle, t);
			// The bytes are decoded with the platform default charset.
			return new String(out.toByteArray());

		} finally {
			map.dispose();
		}
	}

	/**
	 * Takes the smaller of the two pixel-per-unit scales and grows the other axis symmetrically
	 * until the extent has the rectangle's shape. For a 200x100 rectangle and a 10x10 area:
	 * scaleX=20 and scaleY=10, so scale=10, deltaX=200/10-10=10 and deltaY=0, giving a 20x10
	 * extent centred on the original.
	 */
	private ReferencedEnvelope fixAspectRatio(Rectangle r, ReferencedEnvelope mapArea, CoordinateReferenceSystem crs) {
		double mapWidth = mapArea.getWidth();
		double mapHeight = mapArea.getHeight();

		double scaleX = r.getWidth() / mapArea.getWidth();
		double scaleY = r.getHeight() / mapArea.getHeight();

		double scale = 1;
		if (scaleX < scaleY)
			scale = scaleX;
		else
			scale = scaleY;

		double deltaX = r.getWidth() / scale - mapWidth;
		double deltaY = r.getHeight() / scale - mapHeight;
		double x1 = mapArea.getMinX() - deltaX / 2;
		double y1 = mapArea.getMinY() - deltaY / 2;
		double x2 = mapArea.getMaxX() + deltaX / 2;
		double y2 = mapArea.getMaxY() + deltaY / 2;

		return new ReferencedEnvelope(x1, x2, y1, y2, crs);
	}

	/**
	 * Copies every feature of the source whose bounds intersect the given envelope; null bounds
	 * keep all features. The whole source is read to do this.
	 */
	private FeatureCollection<SimpleFeatureType, SimpleFeature> filterByBounds(
			FeatureSource<SimpleFeatureType, SimpleFeature> source, ReferencedEnvelope bounds) throws IOException {

		FeatureCollection<SimpleFeatureType, SimpleFeature> fc = FeatureCollections
				.newCollection();
		for (Iterator<?> i = source.getFeatures().iterator(); i.hasNext();) {
			SimpleFeature f = (SimpleFeature) i.next();
			if (bounds != null && !f.getBounds().intersects(bounds))
				continue;
			fc.add(f);
		}
		return fc;
	}

	/**
	 * Collects source names from bg0Source, bg1Source… and then data0Source…, each run stopping at
	 * the first missing index, so a gap such as bg0 and bg2 drops bg2. The HashSet removes
	 * duplicates, and its iteration order is unspecified.
	 */
	private Set<String> getSourceNames(GeoRequest request) {
		Set<String> result = new HashSet<String>();

		// sources from background-layers
		for (int n = 0; n < Integer.MAX_VALUE; n++) {
			String prefix = PREFIX_BACKGROUND + n;
			String sourceName = request.getParameter(prefix + "Source");
			if (sourceName == null)
				break;
			result.add(sourceName);
		}

		// sources from data-layers
		for (int n = 0; n < Integer.MAX_VALUE; n++) {
			String prefix = PREFIX_DATA + n;
			String sourceName = request.getParameter(prefix + "Source");
			if (sourceName == null)
				break;
			result.add(sourceName);
		}

		return result;
	}

	/**
	 * Returns the union of the full extents of every named source (not the filtered ones), or null
	 * when no source is named.
	 */
	private ReferencedEnvelope getBounds(GeoRequest request) throws IOException {
		Set<String> sourceNames = getSourceNames(request);
		ReferencedEnvelope bounds = null;
		for (String sourceName : sourceNames) {
			FeatureSource<SimpleFeatureType, SimpleFeature> source = loadSource(sourceName);
			ReferencedEnvelope sourceBounds = source.getBounds();
			if (bounds == null)
				bounds = sourceBounds;
			else
				bounds.expandToInclude(sourceBounds);
		}
		return bounds;
	}

	/**
	 * An explicit "coordinateSystem" parameter is decoded by CRS.decode, e.g. "EPSG:4326".
	 * Otherwise the first source in set order that has a CRS wins, and WGS84 is the final
	 * fallback. Any failure surfaces as an IOException carrying only the message.
	 */
	private CoordinateReferenceSystem getCRS(GeoRequest request) throws IOException {
		try {
			String crsName = parseString(request, null, "coordinateSystem", null);

			// if empty so use from first source
			if (crsName == null) {
				Set<String> sourceNames = getSourceNames(request);
				for (String sourceName : sourceNames) {
					FeatureSource<SimpleFeatureType, SimpleFeature> source = loadSource(sourceName);
					CoordinateReferenceSystem crs = source.getSchema().getCoordinateReferenceSystem();
					if (crs != null)
						return crs;
				}
				return DefaultGeographicCRS.WGS84;
			}

			// decode CRS
			try {
				return CRS.decode(crsName);
			} catch (FactoryException e) {
				// The outer catch wraps this IOException once more; the message is kept.
				throw new IOException(e.getMessage());
			}
		} catch (Throwable e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Adds layer groups for index 0 upward and returns the union of the label-point extents, or
	 * null if no label was made. The "coordinate" style places labels at coordinates given as
	 * categories; any other style groups the features of a shapefile by an attribute value and
	 * labels each group at its centre.
	 */
	private ReferencedEnvelope addDataLayers(MapContext map, GeoRequest request, ReferencedEnvelope bounds)
			throws IOException, SchemaException {

		ReferencedEnvelope dataBounds = null;

		for (int n = 0; n < Integer.MAX_VALUE; n++) {
			String prefix = PREFIX_DATA + n;

			// The loop ends at the first index whose categories list comes back null.
			String[] categories = StringHelper.splitString(request.getParameter("categories" + n), ";");
			if (categories == null)
				break;

			// These lists are indexed by category position y, in step with categories.
			String[] backgrounds = StringHelper.splitString(request.getParameter("backgrounds" + n), ";");

			String[] links = StringHelper.splitString(request.getParameter("links" + n), ";");
			String[] linkNames = StringHelper.splitString(request.getParameter("linknames" + n), ";");

			String[] values = StringHelper.splitString(request.getParameter("values" + n), ";");

			String[] valueColors = StringHelper.splitString(request.getParameter("valueColors" + n), ";");
			String[] valueBackgrounds = StringHelper.splitString(request.getParameter("valueBackgrounds" + n), ";");
			String[] valueFonts = StringHelper.splitString(request.getParameter("valueFonts" + n), ";");
			String[] valueFontSizes = StringHelper.splitString(request.getParameter("valueFontSizes" + n), ";");

			String styleName = request.getParameter(prefix + "Style");
			// Compared case-insensitively here, while createStyle matches style names exactly.
			boolean isCoordinateStyle = "coordinate".equalsIgnoreCase(styleName);

			// labels per category
			// Every list ends with ";", so its last element is empty and no category or value.
			int categoryCount = categories.length;
			if (categoryCount > 0 && categories[categoryCount - 1].length() == 0)
				categoryCount--;
			int valueCount = values.length;
			if (valueCount > 0 && values[valueCount - 1].length() == 0)
				valueCount--;
			// Values come as a flat list, dataCount per category. Categories "A;B;" and values
			// "1;2;3;4;" give 2 categories, 4 values and dataCount 2, so B's values are at indexes
			// 2 and 3. Integer division drops any remainder.
			int dataCount = categoryCount == 0 ? 0 : valueCount / categoryCount;
			int dataPos = 0;

			// lookup data-source
			if (isCoordinateStyle) {
				// coordinate layer
				try {
					MathTransform mt = null;

					// Given as e.g. "data0ValueCRS"; when set, the coordinates are transformed
					// from it into the map CRS, with lenient datum handling.
					String valueCRS = parseString(request, prefix, "ValueCRS", null);
					if (valueCRS != null && valueCRS.length() > 0) {
						CoordinateReferenceSystem utm = CRS.decode(valueCRS);
						mt = CRS.findMathTransform(utm, map.getCoordinateReferenceSystem(), true);
					}

					// The offsets are added before the CRS transform, so they are in the units of
					// the input coordinates.
					double dx = parseDouble(request, prefix, "DeltaX", 0);
					double dy = parseDouble(request, prefix, "DeltaY", 0);

					for (int y = 0; y < categories.length; y++) {
						try {
							FeatureCollection<SimpleFeatureType, SimpleFeature> dataCollection = FeatureCollections
									.newCollection();

							// Each category is an "x/y" pair. Commas become decimal points, so
							// "8,5/49,1" reads as 8.5 and 49.1.
							String category = StringHelper.replace(categories[y], ',', '.');
							String[] xy = StringHelper.splitString(category, "/");
							if (xy.length < 2)
								break;

							// Only the first two slots are filled; the third stays 0.
							double[] coords = new double[3];
							coords[0] = Double.parseDouble(xy[0]) + dx;
							coords[1] = Double.parseDouble(xy[1]) + dy;

							Coordinate coordinate = new Coordinate(coords[0], coords[1]);

							if (mt != null) {
								double[] convertedCoords = new double[3];
								mt.transform(coords, 0, convertedCoords, 0, 1);
								coordinate = new Coordinate(convertedCoords[0], convertedCoords[1]);
							}

							for (int d = 0; d < dataCount; d++) {
								int dataIndex = y * dataCount + d;
								dataPos++;

								String label = values[dataIndex];

								if (label != null && label.length() > 0) {
									SimpleFeature f = createDataFeature(coordinate, label, valueColors[dataIndex],
											valueBackgrounds[dataIndex], valueFonts[dataIndex], valueFontSizes[dataIndex]);
									dataCollection.add(f);
								}
							}

							// In coordinate mode each category gets its own label layer.
							if (!dataCollection.isEmpty()) {
								Style dataStyle = createDataStyle(request, prefix);
								map.addLayer(dataCollection, dataStyle);

								if (dataBounds == null)
									dataBounds = dataCollection.getBounds();
								else
									dataBounds.expandToInclude(dataCollection.getBounds());
							}
						} catch (Throwable e) {
							// A failure in one category (a bad number, a failed transform or a
							// short value list) skips only that category.
							continue;
						}
					}
					dataPos += dataCount;
				} catch (Throwable e) {
					// A failure outside the category loop, such as an unknown ValueCRS, drops this
					// layer; the outer loop goes on with the next index.
					e.printStackTrace();
				}
			} else {
				// region-layer
				String sourceName = request.getParameter(prefix + "Source");
				if (sourceName != null) {
					// Cached by name, so the bounds filter applies only on the first load of this
					// file.
					FeatureCollection<SimpleFeatureType, SimpleFeature> fc = loadFeatureCollection(sourceName, bounds);

					String textAttributeName = request.getParameter(prefix + "TextAttribute");
					// A missing TextAttribute fails the whole request rather than skipping the
					// layer.
					if (textAttributeName == null)
						throw new IOException("Missing attribute name for data-layer");

					// create subcollections per category
					FeatureCollection[] subCollections = new FeatureCollection[categories.length];
					for (int y = 0; y < categories.length; y++)
						subCollections[y] = FeatureCollections
								.newCollection();

					// place filtered data into subcollections
					FeatureIterator<SimpleFeature> i = fc.features();
					while (i.hasNext()) {
						SimpleFeature f = i.next();
						Object v = f.getAttribute(textAttributeName);
						if (v == null)
							continue;
						String vString = v.toString();
						// check for all categories
						for (int y = 0; y < categories.length; y++) {
							// Matching is exact string equality. A feature goes into every
							// category equal to its value, so duplicate categories each receive
							// it.
							if (categories[y].equals(vString)) {
								subCollections[y].add(f);
							}
						}
					}

					// merge data-points
					FeatureCollection<SimpleFeatureType, SimpleFeature> dataCollection = FeatureCollections
							.newCollection();
					for (int y = 0; y < categories.length; y++) {
						if (subCollections[y].isEmpty())
							continue;
						// A blank entry here makes createStyle fall back to the layer's own color
						// parameters.
						Style style = createStyle(request, prefix, backgrounds[y]);
						map.addLayer(subCollections[y], style);

						// set link for this layer
						String link = links[y];
						String linkName = linkNames[y];
						// The layer title carries the link and its name, joined by the literal
						// separator; whatever reads the title has to split on the same separator.
						map.getLayer(map.getLayerCount() - 1).setTitle(link + "///$$$///" + linkName);

						// calculate center point
						Coordinate labelCoordinate = subCollections[y].getBounds().intersection(bounds).centre();

						for (int d = 0; d < dataCount; d++) {
							int dataIndex = y * dataCount + d;
							String label = values[dataIndex];

							if (label != null && label.length() > 0) {
								SimpleFeature f = createDataFeature(labelCoordinate, label, valueColors[dataIndex],
										valueBackgrounds[dataIndex], valueFonts[dataIndex], valueFontSizes[dataIndex]);
								dataCollection.add(f);
							}
						}

					}

					// All labels of a region layer share one layer, added after the category
					// layers so that it is painted above them.
					if (!dataCollection.isEmpty()) {
						Style dataStyle = createDataStyle(request, prefix);
						map.addLayer(dataCollection, dataStyle);

						if (dataBounds == null)
							dataBounds = dataCollection.getBounds();
						else
							dataBounds.expandToInclude(dataCollection.getBounds());
					}
				}
			}
		}

		return dataBounds;
	}

	/**
	 * Colors are decoded with black or white defaults and then re-encoded by ColorHelper, so the
	 * style reads them in its own code format. An empty font or size falls back to the defaults.
	 */
	private SimpleFeature createDataFeature(Coordinate coordinate, String label, String foreground, String background,
			String font, String fontSize) {

		Color foregroundColor = ColorHelper.decodeColor(foreground, Color.BLACK);
		Color backgroundColor = ColorHelper.decodeColor(background, Color.WHITE);

		if (font == null || font.length() == 0)
			font = DEFAULT_FONT;

		if (fontSize == null || fontSize.length() == 0)
			fontSize = "" + DEFAULT_FONTSIZE;

		String foregroundCode = ColorHelper.codeColor(foregroundColor);
		String backgroundCode = ColorHelper.codeColor(backgroundColor);

		SimpleFeatureBuilder fb = new SimpleFeatureBuilder(dataPointType);
		fb.add(gf.createPoint(coordinate));
		fb.add(label);
		fb.add(foregroundCode);
		fb.add(backgroundCode);
		fb.add(font);
		fb.add(fontSize);
		return fb.buildFeature("Hallo " + System.currentTimeMillis() + "_" + dataFeatureCounter.incrementAndGet());
	}

	/**
	 * Adds one layer per bgN index, in index order, so bg0 is painted lowest. Each layer is drawn
	 * with the style its own parameters select.
	 */
	private void addBackgroundLayers(MapContext map, GeoRequest request, ReferencedEnvelope bounds) throws IOException,
			TransformException, FactoryException {

		for (int n = 0; n < Integer.MAX_VALUE; n++) {
			String prefix = PREFIX_BACKGROUND + n;
			String sourceName = request.getParameter(prefix + "Source");
			if (sourceName == null)
				break;

			// lookup data-source
			FeatureCollection<SimpleFeatureType, SimpleFeature> fc = loadFeatureCollection(sourceName, bounds);

			// lookup data-style - build a default style if no style specified
			Style style = createStyle(request, prefix, null);

			// add layer to the map
			map.addLayer(fc, style);
		}
	}

	/**
	 * Clears the whole image to the background color first; with no layers the result is a plain
	 * filled image. The rendering buffer 0 means no extra margin is added around the rendered
	 * area.
	 */
	private BufferedImage render(MapContext map, Rectangle rect, ReferencedEnvelope envelope, Color background) throws IOException {
		BufferedImage image = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gi = image.createGraphics();
		gi.setBackground(background);
		gi.clearRect(0, 0, rect.width, rect.height);

		if (map.getLayerCount() > 0) {
			StreamingRenderer renderer = new StreamingRenderer();
			renderer.setContext(map);
			RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			renderer.setJava2DHints(hints);
			Map<String, Object> renderParameters = new HashMap<String, Object>();
			renderParameters.put("optimizedDataLoadingEnabled", Boolean.TRUE);
			renderParameters.put("renderingBuffer", new Integer(0));
			renderer.setRendererHints(renderParameters);
			renderer.paint(gi, rect, envelope);
		}

		return image;
	}

	/**
	 * A missing parameter gives 0; non-numeric text throws NumberFormatException.
	 */
	private int parseInt(String parameter) {
		if (parameter == null)
			return 0;
		return Integer.parseInt(parameter);
	}

	private double parseDouble(String parameter, double defaultValue) {
		if (parameter == null)
			return defaultValue;
		return Double.parseDouble(parameter);
	}

	/**
	 * Returns the cached collection when present; otherwise loads the source, filters it by the
	 * bounds and caches the result under the file name.
	 */
	private FeatureCollection<SimpleFeatureType, SimpleFeature> loadFeatureCollection(String fileName,
			ReferencedEnvelope bounds) throws IOException {
		FeatureCollection<SimpleFeatureType, SimpleFeature> fc = featureCache.get(fileName);
		if (fc == null) {
			FeatureSource<SimpleFeatureType, SimpleFeature> source = loadSource(fileName);
			fc = filterByBounds(source, bounds);
			featureCache.put(fileName, fc);
		}
		return fc;
	}

	/**
	 * Resolves the name against repositoryPath and rejects names whose canonical path falls
	 * outside it, such as "../x.shp". It opens the shapefile, takes its first type name, and
	 * caches the feature source.
	 */
	private FeatureSource<SimpleFeatureType, SimpleFeature> loadSource(String fileName) throws IOException {
		FeatureSource<SimpleFeatureType, SimpleFeature> source = sourceCache.get(fileName);
		if (source == null) {
			File folder = new File(repositoryPath);
			File file = new File(folder, fileName);
			if (!isInsideFolder(new File(folder, "."), file))
				throw new IOException("Invalid source '" + fileName + "'");
			ShapefileDataStore dataStore = new ShapefileDataStore(file.toURL());
			String type = dataStore.getTypeNames()[0];
			source = dataStore.getFeatureSource(type);
			sourceCache.put(fileName, source);
		}
		return source;
	}

	/**
	 * Appending the separator keeps a sibling such as /data/repo2/x from matching the base
	 * /data/repo.
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return path.startsWith(base);
	}

	/**
	 * A blank color counts as none. Style names match exactly: a missing name means polygon,
	 * "coordinate" and "text" both give a text style, and any other name throws.
	 */
	private Style createStyle(GeoRequest request, String prefix, String color) throws IOException {
		if (color != null && color.trim().length() == 0)
			color = null;
		String styleName = request.getParameter(prefix + "Style");
		if (styleName == null)
			return createPolygonStyle(request, prefix, color);

		if (styleName.equals("polygon"))
			return createPolygonStyle(request, prefix, color);

		if (styleName.equals("point"))
			return createPointStyle(request, prefix, color);

		if (styleName.equals("coordinate"))
			return createTextStyle(request, prefix, color);

		if (styleName.equals("text"))
			return createTextStyle(request, prefix, color);

		throw new IOException("Unknown layer-style '" + styleName + "'");
	}

	/**
	 * With a color from the caller, that color fills the polygon and the outline is black.
	 * Otherwise Background has no default, so a missing Background leaves the polygon unfilled.
	 * Opacity applies only to the fill.
	 */
	private Style createPolygonStyle(GeoRequest request, String prefix, String color) {
		Color background;
		Color foreground;
		if (color == null) {
			// use predefined colors
			background = parseColor(request, prefix, "Background", null);
			foreground = parseColor(request, prefix, "Color", Color.BLACK);
		} else {
			// use features color
			background = ColorHelper.decodeColor(color, Color.BLACK);
			foreground = Color.BLACK;
		}

		double opacity = parseDouble(request, prefix, "Opacity", 1);
		double minScale = parseDouble(request, prefix, "MinScale", MIN_BG_SCALE);
		double maxScale = parseDouble(request, prefix, "MaxScale", MAX_BG_SCALE);

		PolygonSymbolizer ps = sb.createPolygonSymbolizer();
		if (background != null)
			ps.setFill(sb.createFill(background, opacity));
		else
			ps.setFill(Fill.NULL);
		ps.setStroke(sb.createStroke(foreground));
		return sb.createStyle(ps, minScale, maxScale);
	}

	/**
	 * The mark shape defaults to "circle" and the size to 10. A given color replaces the
	 * Background parameter, with blue as the fallback.
	 */
	private Style createPointStyle(GeoRequest request, String prefix, String color) {
		String shape = parseString(request, prefix, "Shape", "circle");
		String shapeSize = parseString(request, prefix, "ShapeSize", "10.0");

		Color background;
		if (color == null)
			background = parseColor(request, prefix, "Background", Color.BLUE);
		else
			background = ColorHelper.decodeColor(color, Color.BLUE);

		double minScale = parseDouble(request, prefix, "MinScale", MIN_BG_SCALE);
		double maxScale = parseDouble(request, prefix, "MaxScale", MAX_BG_SCALE);

		PointSymbolizer ps = sb.createPointSymbolizer();
		Graphic g = ps.getGraphic();
		g.setSize(sb.literalExpression(Double.parseDouble(shapeSize)));
		g.graphicalSymbols().add(sb.createMark(shape, background));
		return sb.createStyle(ps, minScale, maxScale);
	}

	/**
	 * Requires the TextAttribute parameter that names the attribute holding the label text.
	 */
	private Style createTextStyle(GeoRequest request, String prefix, String color) throws IOException {
		String textAttributeName = request.getParameter(prefix + "TextAttribute");
		if (textAttributeName == null)
			throw new IOException("Missing attribute name for text-layer");
		return createTextStyle(textAttributeName, request, prefix, color);
	}

	private Style createTextStyle(String textAttributeName, GeoRequest request, String prefix, String color)
			throws IOException {
		String fontName = parseString(request, prefix, "Font", "Arial");
		int fontSize = parseInt(request, prefix, "FontSize", DEFAULT_FONTSIZE);

		Color foreground;
		if (color == null)
			foreground = parseColor(request, prefix, "Color", Color.BLACK);
		else
			foreground = ColorHelper.decodeColor(color, Color.BLUE);

		double minScale = parseDouble(request, prefix, "MinScale", MIN_BG_SCALE);
		double maxScale = parseDouble(request, prefix, "MaxScale", MAX_BG_SCALE);

		TextSymbolizer ts = sb.createTextSymbolizer();
		ts.setFont(sb.createFont(fontName, fontSize));
		ts.setLabel(sb.attributeExpression(textAttributeName));
		ts.setFill(sb.createFill(foreground));
		// Anchor (0.5, 0) puts the label's bottom centre on the point, so the text sits centred
		// above it.
		ts.setLabelPlacement(sb.createPointPlacement(0.5, 0, 0));
		return sb.createStyle(ts, minScale, maxScale);
	}

	/**
	 * Every visual property comes from the label feature's attributes, so one style serves labels
	 * with different colors, fonts and sizes.
	 */
	private Style createDataStyle(GeoRequest request, String prefix) {

		String shape = parseString(request, prefix, "Shape", null);
		String shapeSize = parseString(request, prefix, "ShapeSize", null);

		Expression fgExpression = sb.attributeExpression("foreground");
		Expression bgExpression = sb.attributeExpression("background");
		Expression fsExpression = sb.attributeExpression("fontSize");

		TextSymbolizer ts = sb.createTextSymbolizer();
		ts.setFont(sb.createFont(sb.attributeExpression("font"), sb.literalExpression("normal"),
				sb.literalExpression("bold"), fsExpression));
		ts.setLabel(sb.attributeExpression("label"));
		ts.setFill(sb.createFill(fgExpression));
		ts.setLabelPlacement(sb.createPointPlacement(0.5, 0, 0));

		FeatureTypeStyle fts = sb.createFeatureTypeStyle(null, new Symbolizer[] { ts });

		if (shape != null) {
			// With a mark, the label is centred on the point and displaced by 10 along x, away
			// from the mark.
			ts.setLabelPlacement(sb.createPointPlacement(0.5, 0.5, 10, 0, 0));

			Expression shapeSizeExpression;
			if (shapeSize == null) {
				// Without ShapeSize, the mark scales with each label's font size.
				shapeSizeExpression = fsExpression;
			} else {
				shapeSizeExpression = sb.literalExpression(Double.parseDouble(shapeSize));
			}

			PointSymbolizer ps = sb.createPointSymbolizer();
			Graphic g = ps.getGraphic();
			g.setSize(shapeSizeExpression);
			g.graphicalSymbols().add(
					sb.createMark(sb.literalExpression(shape), sb.createFill(bgExpression),
							sb.createStroke(fgExpression, sb.literalExpression(1))));

			// The mark symbolizer is listed before the text, so the text is drawn over the mark.
			fts = sb.createFeatureTypeStyle(null, new Symbolizer[] { ps, ts });
		}

		Style style = sb.createStyle();
		style.featureTypeStyles().add(fts);
		return style;
	}

	/**
	 * A null prefix uses the bare name. Only a missing parameter yields the default; an empty
	 * string is returned as it is.
	 */
	private String parseString(GeoRequest request, String prefix, String name, String defautlValue) {
		if (prefix != null)
			name = prefix + name;
		String value = request.getParameter(name);
		if (value == null)
			return defautlValue;
		return value;
	}

	private int parseInt(GeoRequest request, String prefix, String name, int defautlValue) {
		if (prefix != null)
			name = prefix + name;
		String value = request.getParameter(name);
		if (value == null)
			return defautlValue;
		return Integer.parseInt(value);
	}

	private double parseDouble(GeoRequest request, String prefix, String name, double defautlValue) {
		if (prefix != null)
			name = prefix + name;
		String value = request.getParameter(name);
		if (value == null)
			return defautlValue;
		return Double.parseDouble(value);
	}

	/**
	 * A null prefix counts as empty. Decoding and the fallback to the default color are left to
	 * ColorHelper.
	 */
	private Color parseColor(GeoRequest request, String prefix, String name, Color defaultColor) {
		String colorName = request.getParameter((prefix == null ? "" : prefix) + name);
		return ColorHelper.decodeColor(colorName, defaultColor);
	}
}
