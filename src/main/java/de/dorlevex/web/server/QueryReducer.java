/*
 * Removes every BasicRselectType element from a query's content list in place, leaving all other
 * content in its order. Matches are collected first and removed afterwards, not inside the
 * for-each over that same list.
 */
package de.dorlevex.web.server;

import de.dorlevex.xml.data.query.BlockTypeContent;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.data.result.BasicRselectType;

import java.util.ArrayList;
import java.util.List;

public class QueryReducer {

    public static void removeSelectors(MultiplequeryType query) {
        List<BasicRselectType> remove = new ArrayList<BasicRselectType>();
        for (Object o : query.getContent()) {
            if (o instanceof BasicRselectType) {
                remove.add((BasicRselectType) o);
            }
        }
        query.getContent().removeAll(remove);
    }

}
