/*
 * Builds the result for one selector control from its query definition. It first evaluates the
 * display expressions (title, size, font, visibility, attributes) against the filter and finds the
 * dimension returned by the options or default expression. It then evaluates the option list as
 * id/text pairs and writes the selection and its display text into the result. The Filter passed
 * in is changed: keys of the dimension that are not among the options are dropped, default keys
 * are written when nothing is selected, and an empty value is stored when no selection remains.
 * Options and defaults are evaluated with a cleaned copy of the filter, or with null when
 * useFilter is off.
 */
package de.dorlevex.web.server.processor;

import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.util.graphics.TextSizeDetector;
import de.dorlevex.ws.data.ExpressionInfo;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.query.AttributeType;
import de.dorlevex.xml.data.query.SelectType;
import de.dorlevex.xml.data.result.RattributeType;
import de.dorlevex.xml.data.result.RselectType;
import de.dorlevex.xml.data.result.RselectoptionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SelectProcessor extends BasicProcessor {
	private SelectType select;
	private String suffix;
	public SelectProcessor(QueryService queryService,
			RepositoryService repositoryService, String processId, String model,
			String folder, SelectType select, String suffix) {
		super(queryService, repositoryService, processId, model, folder);
		this.select = select;
		this.suffix = suffix;
	}

	public RselectType process(Filter filter) throws IOlapException {
		try {
			final int n = Integer.MIN_VALUE;
			
			push(debug( "Processing selector"));
			checkInterrupt();
			debug(	"Filter = "+filter);
			Filter usedFilter = null;
			// When useFilter is off, usedFilter stays null and is passed as null to every
			// evalArray call below.
			if(select.isUseFilter()) {
				// A copy is cleaned so the caller's filter keeps its empty entries; a name whose
				// keys are all null or empty, such as region -> [""], is dropped.
				usedFilter = filter.getCopy();
				// Remove empty selections
				List<String> toRemove = new ArrayList<String>();
				// Names are collected first and removed in a second loop, so usedFilter is not
				// changed while its names are iterated.
				for(String name : usedFilter.getNames()) {
					boolean hasValue = false;
					for(String value : usedFilter.getKeys(name)) {
						if(value != null && value.length() > 0) {
							hasValue = true;
							break;
						}
					}
					if(!hasValue) {
						toRemove.add(name);
					}
				}
				for(String name : toRemove) {
					usedFilter.remove(name);
				}
			} 
			debug( "Used filter = "+usedFilter);
			
			// All display expressions go through one eval call against the full filter; attribute
			// expressions are keyed with the prefix "attribute-" so they stay apart from the fixed
			// keys.
			Map<String, String> expressions = new HashMap<String, String>();
			expressions.put("title", select.getTitle());
			expressions.put("width", select.getWidth());
			expressions.put("height", select.getHeight());
			expressions.put("visible", select.getVisible());
			expressions.put("border", select.getBorder());
			expressions.put("background", select.getBackground());
			expressions.put("font", select.getFont());
			expressions.put("fontSize", select.getFontSize());
			for(AttributeType attribute : select.getAttributes()) {
				expressions.put("attribute-" + attribute.getName(), attribute.getValue());
			}
			
			Map<String, String> results = eval(expressions, filter);
			
			RselectType result = new RselectType();
			result.type = select.getType();
			result.name = select.getName();
			result.submit = select.isSubmit();
			result.useFilter = select.isUseFilter();
			result.needsSelection = select.isNeedsSelection();
			result.optionExpression = select.getOptions();
			result.textExpression = select.getText();
			result.defaultExpression = select.getDefaultValue();
			result.matchExpression = select.getMatch();
			
			result.title = results.get("title");
			result.width = results.get("width");
			result.height = results.get("height");
			// Visibility falls back to true.
			result.visible = getBoolean(results, "visible", true);
			result.border = results.get("border");
			result.background = results.get("background");
			result.font = results.get("font");
			result.fontSize = results.get("fontSize");
			
			// The dimension comes from the options expression, or from the default expression when
			// there are no options; an empty dimension name is turned into null so later null
			// checks treat it as no dimension.
			String keyExpression = select.getOptions();
			if(keyExpression == null) {
				keyExpression = select.getDefaultValue();
			}
			ExpressionInfo info = queryService.getExpressionInfo(model, keyExpression);
			if(info != null) {
				result.dimension = info.returnDimension;
				if(result.dimension != null && result.dimension.length() == 0) {
					result.dimension = null;
				}
			}
			// The title falls back to the name, then to the dimension.
			if(result.title == null) {
				result.title = result.name;
			}
			if(result.title == null) {
				result.title = result.dimension;
			}
			// The font defaults to Arial at size 11; a size of "12.6" rounds to 13, and a
			// non-numeric size falls back to 11.
			String fontName = result.font == null ? "Arial" : result.font;
			int fontSize = 11;
			if(result.fontSize != null) {
				try {
					fontSize = (int) Math.round(Double.parseDouble(result.fontSize.trim()));
				} catch(NumberFormatException ex) {
					fontSize = 11;
				}
			}
			// The measured title size is stored for layout; a null title is measured as
			// "<Unknown>".
			TextSizeDetector tsd = new TextSizeDetector(result.title == null ? 
					"<Unknown>" : result.title, fontName,
					fontSize, true, false, 0);
			result.titleWidth = tsd.getWidth();
			result.titleHeight = tsd.getHeight();
			
			ArrayList<RattributeType> attributes = new ArrayList<RattributeType>();
			for(AttributeType attribute : select.getAttributes()) {
				String value = results.get("attribute-" + attribute.getName());
				// Attributes whose expression evaluated to null are left out of the result.
				if(value != null) {
					RattributeType rAttribute = new RattributeType();
					rAttribute.name = attribute.getName();
					rAttribute.value = value;
					attributes.add(rAttribute);
				}
			}
			result.attributes = attributes;
			
			String type = select.getType();
			// Suggest boxes and inputs get no precomputed option list.
			boolean skipOptions = "suggestbox".equals(type) || "multiple-suggestbox".equals(type) || "input".equals(type);
			if(!skipOptions && select.getOptions() != null) {
				String expression = null;
				String optionsExpression = select.getOptions();
				String textExpression = select.getText();
				// The built expression must yield ids and texts alternately, as the loop below
				// reads them; a dimension result goes through FOREACH with IVALUE, optionally
				// narrowed by MATCH, and plain values go through MIX.
				boolean isKeyExpression =  result.dimension != null;
				if(!isKeyExpression) {
					if(textExpression == null) {
						expression = "MIX( TOSTRING( " + optionsExpression + " ), DEFAULTTEXT( "+ optionsExpression +" ) )";
					}	else {
						expression = "MIX( TOSTRING( " + optionsExpression + " ), " + textExpression + " )";
					}
				} else {
					if(select.getMatch() != null) {
						optionsExpression = "MATCH( " + optionsExpression + ", "+ select.getMatch() + ")";
					}
					if(textExpression == null) {
						expression = "FOREACH( " + optionsExpression + ", { IVALUE() } | DEFAULTTEXT( IVALUE() ) )";
					} else {
						expression = "FOREACH( " + optionsExpression + ", { IVALUE() } | "
								+ "FIRST( EMPTYASNULL( " + textExpression + " ) ) )";
					}
				}
				String[] options = evalArray(expression, "options", usedFilter, n);
				// Reads pairs, so [a, A, b, B] gives two options; a pair with a null id is
				// skipped, and so is a last element that has no text after it.
				for(int i=0; i<options.length; i+=2) {
					if(options[i] == null || i >= options.length-1) {
						continue;
					}
					RselectoptionType option = new RselectoptionType();
					option.id = options[i];
					option.text = options[i+1];
					result.options.add(option);
				}
				// Keys of the caller's filter that are not among the returned values are dropped;
				// contains checks every array element, texts included.
				if(result.dimension != null) {
					// Remove keys from filter that do not exist in options
					List<String> newKeys = new ArrayList<String>();
					for(String k : filter.getKeys(result.dimension)) {
						if(contains(options, k)) {
							newKeys.add(k);
						}
					}
					filter.setValues(result.dimension, newKeys);
					// When no key of the dimension is left, the dimension is also removed from the
					// copy, so the default evaluation below ignores it.
					if(usedFilter != null && newKeys.isEmpty()) {
						usedFilter.remove(result.dimension);
					}
				}
			}
			
			// Hierarchy types without an explicit default select the first option, such as
			// Region:'EU', or "dimension::0" when no options were returned.
			boolean useRootAsDefault = "hierarchy".equals(type) || "hierarchy-applet".equals(type) || "hierarchy-tree".equals(type);
			String defaultExpression = select.getDefaultValue();
			if(defaultExpression == null) {
				if(useRootAsDefault) {
					if(result.dimension != null) {
						if(result.options.size() > 0) {
							RselectoptionType option = result.options.get(0);
							defaultExpression = result.dimension	 + ":'" + option.id + "'";
						} else {
							defaultExpression = result.dimension	 + "::0";
						}
					}
				}
			}
			
			// The filter entry is keyed by the select name, or by the dimension when the select
			// has no name.
			String name = result.name;
			if(name == null) {
				name = result.dimension;
			}
			debug("Name = "+name);
			if(name != null) {
				if(defaultExpression != null) {
					// The default applies only when the filter has no key that is not blank; keys
					// that are only whitespace count as no selection.
					boolean hasSelection = false;
					List<String> keys = filter.getKeys(name);
					for(String key : keys) {
						if(key != null && key.trim().length() > 0) {
							hasSelection = true;
							break;
						} 
					}
					if(!hasSelection) {
						String expression = "{" + defaultExpression + "}";
						String[] defaultKeys = evalArray(expression, "default", usedFilter, n);
						// For interval types with two or more default keys, the default becomes a
						// RANGE from the first to the last key and is evaluated again, so keys [a,
						// b, c] on Period become RANGE(Period:'a', Period:'c').
						if(("interval".equals(type) || "calendar-interval".equals(type))
								&& result.dimension != null && defaultKeys.length > 1) {
							String firstKey = result.dimension + ":'" + defaultKeys[0] + "'";
							String lastKey = result.dimension + ":'" + defaultKeys[defaultKeys.length-1] + "'";
							expression = "{RANGE(" + firstKey + ", " + lastKey + ")}";
							defaultKeys = evalArray(expression, "default", usedFilter, n);
						}
						debug("No selection, using default " + Arrays.toString(defaultKeys));
						filter.remove(name);
						for(String key : defaultKeys) {
							filter.addValue(name, key);
							// With a suffix, each default key is also written under name plus
							// suffix.
							if(suffix != null) {
								filter.addValue(name + suffix, key);
							}
						}
					}
				}
				
				List<String> keys = filter.getKeys(name);
				// The selection is checked again because the default may have filled it.
				result.hasSelection = false;
				for(String key : keys) {
					if(key != null && key.trim().length() > 0) {
						result.hasSelection = true;
						break;
					} 
				}
				// With no selection, the name is stored with an empty string.
				if(!result.hasSelection) {
					filter.setValue(name, "");
				}
				StringBuffer b = new StringBuffer();
				// Interval types show only the first and last key as "first - last"; other types
				// join the texts of all keys with ", ".
				if("interval".equals(type) || "calendar-interval".equals(type)) {
					ArrayList<String> array = new ArrayList<String>(keys);
					if(!array.isEmpty()) {
						String first = getText(result.options, result.dimension, filter, array.get(0));
						String last = getText(result.options, result.dimension, filter, array.get(array.size() - 1));
						result.text = first + " - " + last;
					}
				} else {
					for(String key : keys) {
						if(b.length() > 0) {
							b.append(", ");
						}
						String text = getText(result.options, result.dimension, filter, key);
						b.append(text);
					}
					result.text = b.toString();
				}
			}
			// The selection is read after all filter changes above, so it includes removed keys
			// and applied defaults.
			List<String> selection = filter.getKeys(name);
			if(selection != null) {
				result.selection = selection.toArray(new String[]{});
				debug("Selection = "+Arrays.toString(result.selection));
			}
			return result;
		} catch(SOAPException e) {
			throw new IOlapError(e);
		} finally {
			pop();
		}
	}

	/**
	 * Exact string comparison; null entries are skipped.
	 */
	private boolean contains(String[] options, String k) {
		for(String o : options) {
			if(o != null && o.equals(k)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty id gives "", and an id among the options gives its text. Otherwise the text is
	 * looked up with FIND on the dimension, with quotes doubled (O'Neil becomes O''Neil) and one
	 * key requested. If no key comes back, or the call fails, the id itself is returned.
	 */
	private String getText(ArrayList<RselectoptionType> options, String dimension, Filter filter, String id) {
		if(id == null || id.length() == 0) {
			return "";
		}
		for(RselectoptionType option : options) {
			if(id.equals(option.id)) {
				return option.text;
			}
		}
		if(dimension != null) {
			try {
				String e = "FIND( "+dimension+", '"+id.replace("'", "''")+"' )";
				KeyInfo[] k = queryService.calcKeysWithText(getSubProcessID(), model, filter.toString(), e, select.getText(), 1);
				if(k.length>0)
					return k[0].text;
			} catch(SOAPException e) {
				// Fall back to the id itself
			}
		}
		return id;
	}

	
}
