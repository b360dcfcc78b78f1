/*
 * Yields every substring of the input strings that a regular expression matches, in input order.
 * calc evaluates the text argument and then the pattern argument once for the whole call, and
 * wraps the text in MatchesRegexpIterator. That iterator compiles the pattern once and walks the
 * input lazily, keeping one Matcher for the current string. A string with several matches
 * contributes several results and one with none contributes nothing. A null input string yields a
 * single null; a null pattern hands back createNullResult instead of the wrapper.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpFunction extends BasicTextFunction
{
    private static class MatchesRegexpIterator implements Iterator<String>
    {
        private Iterator<String> iterator;
        private Pattern pattern;
        private Matcher matcher;
        private boolean hasValue = false;
        private String value;

        public MatchesRegexpIterator(Iterator<String> iterator, String pattern)
        {
            this.iterator = iterator;
            this.pattern = Pattern.compile(pattern);
            // Looks ahead during construction so hasNext can answer from hasValue alone; the
            // constructor therefore already consumes input up to the first match.
            findNext();
        }

        public boolean hasNext()
        {
            return hasValue;
        }

        public String next()
        {
            // The prefetched value is saved before advancing because findNext overwrites value.
            String v = value;
            findNext();
            return v;
        }

        /**
         * Advances to the next match across strings: input ["a1b22", null, "x"] with pattern
         * [0-9]+ yields "1", "22", null, and then hasValue stays false.
         */
        private void findNext()
        {
            hasValue = false;
            do
            {
                // Drains the remaining matches of the current string before taking the next one;
                // matcher is null before the first string and right after a null.
                while (matcher != null && matcher.find())
                {
                    value = matcher.group();
                    hasValue = true;
                    return;
                }
                if (iterator.hasNext())
                {
                    String s = iterator.next();
                    if (s == null)
                    {
                        value = null;
                        hasValue = true;
                        // Clearing the matcher keeps the following call from resuming matches of
                        // the string that came before the null.
                        matcher = null;
                        return;
                    }
                    else
                    {
                        matcher = pattern.matcher(s);
                    }
                }
                else
                {
                    // Input exhausted with no further match, so hasValue remains false and hasNext
                    // reports the end.
                    break;
                }
            }
            while (true);
        }

        public void remove()
        {
        }
    }

    public RegexpFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        // The cast relies on parameter 0 being declared as a string by RegexpSignature.
        Iterator<String> iterator = (Iterator<String>) getParameter(0).calc(process, matrix, filter);
        String pattern = ExpressionHelper.evalString(process, getParameter(1), matrix, filter);
        if (pattern == null)
        {
            return createNullResult();
        }
        return new MatchesRegexpIterator(iterator, pattern);
    }
}
