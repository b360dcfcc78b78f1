package de.dorlevex.xml.refactor;

import de.dorlevex.xml.data.query.BlockType;
import de.dorlevex.xml.data.query.BlockTypeContent;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.data.query.MultipleQueryContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Upgrades a query document of an older version in place.
 * <p>
 * Older documents hold their queries, comments, selectors and attributes directly below
 * &lt;multiplequery&gt; (web.server.QueryReducer still reads them so); the current version wraps
 * them in one top block. Such content is moved, in its order, into a new vertical top block.
 * A document that already has a block is left as it is.
 */
public class QueryConverter {

	public static void convert(MultiplequeryType query) {
		if (query == null || query.findTopBlock() != null) {
			return;
		}
		List<MultipleQueryContent> moved = new ArrayList<MultipleQueryContent>();
		for (MultipleQueryContent o : query.getContent()) {
			if (o instanceof BlockTypeContent) {
				moved.add(o);
			}
		}
		if (moved.isEmpty()) {
			return;
		}
		BlockType block = new BlockType();
		block.setFormat("vertical");
		for (MultipleQueryContent o : moved) {
			block.getContent().add((BlockTypeContent) o);
		}
		query.getContent().removeAll(moved);
		query.getContent().add(0, block);
	}
}
