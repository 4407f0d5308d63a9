// Stand-in for the host platform's FormulaEngine: reads the variables (field paths such as entry.field) out of a formula expression.
package kd.bos.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEngine {

    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)(\\s*\\()?");
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "true", "false", "null");

    /** The distinct names in the expression, in order; quoted text, function names and keywords are left out. */
    public static String[] extractVariables(String expression) {
        Set<String> variables = new LinkedHashSet<>();
        Matcher matcher = TOKEN.matcher(expression == null ? "" : expression);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (name != null && matcher.group(2) == null && !KEYWORDS.contains(name.toLowerCase())) {
                variables.add(name);
            }
        }
        return variables.toArray(new String[0]);
    }
}
