/*
 * Stand-in for the hosting platform's query filter: a field path, an operator ("=", "!=", "in")
 * and a value, with further filters joined by and(), which changes this filter in place.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Paths;
import kd.bos.host.Values;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public boolean test(DynamicObject record) {
        List<Object> actual = Paths.values(record, property);
        boolean ok;
        switch (cp) {
            case "=":
                ok = actual.stream().anyMatch(a -> Values.comparable(a).equals(Values.comparable(value)));
                break;
            case "!=":
            case "<>":
                ok = actual.stream().noneMatch(a -> Values.comparable(a).equals(Values.comparable(value)));
                break;
            case "in":
                List<String> allowed = new ArrayList<>();
                for (Object item : items(value)) {
                    allowed.add(Values.comparable(item));
                }
                ok = actual.stream().anyMatch(a -> allowed.contains(Values.comparable(a)));
                break;
            default:
                // This stub throws for any operator other than =, !=, <> and in, while the
                // platform's filter also takes comparisons such as > and like.
                throw new UnsupportedOperationException("operator " + cp);
        }
        return ok && ands.stream().allMatch(filter -> filter.test(record));
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return java.util.Collections.singletonList(value);
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
