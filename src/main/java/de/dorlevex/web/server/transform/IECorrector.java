/*
 * Shrinks the precomputed column widths and series heights of a result table by the padding and
 * border sizes its cells' styles declare, but only when the agent reports IE6 or IE7. correct
 * walks each column index and each series. It asks getIEWidthCorrect or getIEHeightCorrect for the
 * largest padding-plus-border sum among the cells that stand alone there, and subtracts it in
 * place. It has to run after columnInfos and series heights are filled, because it only edits
 * those values.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;

public class IECorrector {

	/**
	 * Korrigiert für IE6/IE7 die Breiten der Spalten und die Höhen der Zeilen
	 * um Padding und Ränder der Zellen.<br>
	 * Diese Methode liest die Werte aus und korrigiert die Größen entsprechend.
	 */
	public static void correct(AgentInfo agentInfo, StyleHelper styleFactory,
			ResultType result) {
		if (result == null)
			return;
		// For any other agent the result is left untouched.
		if (agentInfo.isIE6() || agentInfo.isIE7()) {

			for (int x = 0; x < result.valueCount; x++) {
				int c = getIEWidthCorrect(agentInfo, styleFactory, result, x);			
				result.getColumnInfos().get(x).width -=  c ;				
			}
			for (int y = 0; y < result.seriesCount; y++) {
				SeriesType s = result.getSeries().get(y);
				int c = getIEHeightCorrect(agentInfo, styleFactory, s);
				
				// In the last series, if every value is spanned, the correction drops by one, e.g.
				// a correction of 3 becomes 2.
				if (y == result.seriesCount - 1) {				
					boolean spanned = true;
					for (ValueType v : s.values) {
						if (!v.spanned) {
							spanned = false;
							break;
						}
					}
					if (spanned)
						c--;
				}														
				// Clamped at zero, so a height of 1 with a correction of 2 gives 0 rather than a
				// negative height.
				s.height = Math.max(s.height - c, 0);
			}
		} 
	}

	/**
	 * Ermittelt die Breitenkorrektur einer Spalte aus Padding und Rändern.
	 */
	private static int getIEWidthCorrect(AgentInfo agentInfo, StyleHelper styleFactory,
			ResultType result, int x) {
		int c = 0;
		for (int y = 0; y < result.seriesCount; y++) {
			SeriesType s = result.getSeries().get(y);
			ValueType v = s.getValues().get(x);
			// Only cells that stand alone count: spanned cells, hidden cells and colspan origins
			// are skipped, so a column holding only those gets a correction of 0.
			if (!v.spanned && !v.hidden && v.colspan == null) {
				int l= v.raw != null ? v.raw.length() : 0;						
				// Padding defaults to 1 per side when the style has no value. A border counts as 1
				// whenever the style holds any value for it, whatever that value is.
				double paddingL = 1;
				double paddingR = 1;
				double borderL = 0;
				double borderR = 0;			

				String value = styleFactory.get(v.style, "leftpadding");
				if (value != null)
					paddingL = Double.parseDouble(value);

				value = styleFactory.get(v.style, "rightpadding");
				if (value != null)
					paddingR = Double.parseDouble(value);

				value = styleFactory.get(v.style, "leftborder");
				if (value != null)				
						borderL = 1;

				value = styleFactory.get(v.style, "rightborder");
				if (value != null)				
						borderR = 1;
				
				// The sum is truncated only after adding, e.g. paddings 2.5 and 2.5 plus one
				// border give 6. The largest sum over all series wins.
				int lc = (int) (paddingL + paddingR + borderL + borderR);
				c = Math.max(c, lc);
			}
		}
		return c;
	}

	/**
	 * Mirrors getIEWidthCorrect over the values of one series, using top and bottom styles and
	 * skipping rowspan origins instead of colspan origins.
	 */
	private static int getIEHeightCorrect(AgentInfo agentInfo, StyleHelper styleFactory,
			SeriesType s) {
		int c = 0;

		for (ValueType v : s.getValues()) {
			if (!v.spanned && !v.hidden && v.rowspan == null) {
				int l = v.raw != null ? v.raw.length() : 0;
				double paddingT = 1;
				double paddingB = 1;
				double borderT = 0;
				double borderB = 0;
						
				String value = styleFactory.get(v.style, "toppadding");
				if (value != null)
					paddingT = Double.parseDouble(value);

				value = styleFactory.get(v.style, "bottompadding");
				if (value != null)
					paddingB = Double.parseDouble(value);

				value = styleFactory.get(v.style, "topborder");
				if (value != null)					
						borderT = 1;

				value = styleFactory.get(v.style, "bottomborder");
				if (value != null)
					borderB = 1;
				
				// grobe Abschätzung
				int lc = (int) (paddingT + paddingB + borderT + borderB);				
				c = Math.max(c, lc);
			}
		}
		return c;
	}
}
