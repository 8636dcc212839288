// Stand-in for a Jira server's REST services, written for this project so that every action of
// the client runs on this machine. This file holds the small JQL parser the stand-in understands.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * A parsed JQL query: clauses {@code FIELD = VALUE} or {@code FIELD in (A, B)} joined by AND,
 * optionally followed by an ignored {@code ORDER BY ...}. Parse errors are IllegalArgumentExceptions
 * whose message is meant for the client.
 */
final class Jql {
    private static final Set<String> FIELDS = Set.of("project", "key", "sprint", "status", "issuetype");
    private final List<String> fields = new ArrayList<>();
    private final List<List<String>> values = new ArrayList<>();

    private Jql() { }

    /** Parses a query; null or blank means "all issues". */
    static Jql parse(String text) {
        Jql q = new Jql();
        List<String[]> t = tokens(text == null ? "" : text);
        int i = 0;
        boolean needClause = false;
        while (i < t.size()) {
            if (word(t, i, "order") && word(t, i + 1, "by")) {
                if (needClause) throw syntax("Expecting a field name but got 'order'", text);
                break;
            }
            if (!q.fields.isEmpty() && !needClause) {
                if (!word(t, i, "and")) throw syntax("Expecting 'AND' or 'ORDER BY' but got '" + t.get(i)[1] + "'", text);
                i++;
                needClause = true;
                continue;
            }
            String[] f = t.get(i++);
            if (f[0].equals("p")) throw syntax("Expecting a field name but got '" + f[1] + "'", text);
            String field = f[1].toLowerCase(Locale.ROOT);
            if (!FIELDS.contains(field)) {
                throw new IllegalArgumentException("Field '" + f[1] + "' does not exist or you do not have permission to view it.");
            }
            List<String> vals = new ArrayList<>();
            if (punct(t, i, "=")) {
                vals.add(value(t, ++i, f[1], text));
                i++;
            } else if (word(t, i, "in") && punct(t, i + 1, "(")) {
                i += 2;
                vals.add(value(t, i++, f[1], text));
                while (punct(t, i, ",")) {
                    vals.add(value(t, i + 1, f[1], text));
                    i += 2;
                }
                if (!punct(t, i++, ")")) throw syntax("Expecting ',' or ')' in the list of values for '" + f[1] + "'", text);
            } else {
                throw syntax("Expecting '=' or 'in' after '" + f[1] + "'", text);
            }
            q.fields.add(field);
            q.values.add(vals);
            needClause = false;
        }
        if (needClause) throw syntax("Expecting a clause after 'AND'", text);
        return q;
    }

    /** True when, for every clause, one of the values for the field equals a clause value (ignoring case). */
    boolean matches(Function<String, List<String>> actual) {
        for (int c = 0; c < fields.size(); c++) {
            List<String> have = actual.apply(fields.get(c));
            if (values.get(c).stream().noneMatch(v -> have.stream().anyMatch(v::equalsIgnoreCase))) return false;
        }
        return true;
    }

    private static String value(List<String[]> t, int i, String field, String text) {
        if (i >= t.size() || t.get(i)[0].equals("p")) throw syntax("Expecting a value for '" + field + "'", text);
        return t.get(i)[1];
    }

    private static boolean word(List<String[]> t, int i, String w) {
        return i < t.size() && t.get(i)[0].equals("w") && t.get(i)[1].equalsIgnoreCase(w);
    }

    private static boolean punct(List<String[]> t, int i, String p) {
        return i < t.size() && t.get(i)[0].equals("p") && t.get(i)[1].equals(p);
    }

    private static IllegalArgumentException syntax(String what, String text) {
        return new IllegalArgumentException("Error in the JQL Query: " + what + ". The query was: " + text);
    }

    /** Splits into tokens {kind, text}: kind "w" bare word, "q" quoted string, "p" one of ( ) , =. */
    private static List<String[]> tokens(String s) {
        List<String[]> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if ("(),=".indexOf(c) >= 0) {
                out.add(new String[] {"p", String.valueOf(c)});
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder b = new StringBuilder();
                int j = i + 1;
                while (j < s.length() && s.charAt(j) != c) {
                    if (s.charAt(j) == '\\' && j + 1 < s.length()) j++;
                    b.append(s.charAt(j++));
                }
                if (j >= s.length()) throw syntax("Unterminated quoted value", s);
                out.add(new String[] {"q", b.toString()});
                i = j + 1;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "(),=\"'".indexOf(s.charAt(j)) < 0) j++;
                out.add(new String[] {"w", s.substring(i, j)});
                i = j;
            }
        }
        return out;
    }
}
