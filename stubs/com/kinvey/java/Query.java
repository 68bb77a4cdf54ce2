package com.kinvey.java;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the Kinvey client library: the conditions of a collection query, all of which a
 * record must meet. The in-process backend tests each stored record with matches.
 */
public class Query {

    private final List<Object[]> conditions = new ArrayList<>();

    public Query equals(String key, Object value) {
        conditions.add(new Object[]{key, Arrays.asList(value), true});
        return this;
    }

    public Query notEqual(String key, Object value) {
        conditions.add(new Object[]{key, Arrays.asList(value), false});
        return this;
    }

    public Query in(String key, Object[] values) {
        conditions.add(new Object[]{key, Arrays.asList(values), true});
        return this;
    }

    public Query notIn(String key, String[] values) {
        conditions.add(new Object[]{key, Arrays.asList(values), false});
        return this;
    }

    /**
     * Values are compared by their text, so a stored BigDecimal 1 equals an Integer 1. A missing
     * field equals no value, so notEqual keeps records that lack the field.
     */
    public boolean matches(Map<String, Object> record) {
        for (Object[] condition : conditions) {
            Object value = record.get(condition[0]);
            boolean found = false;
            for (Object candidate : (List<?>) condition[1]) {
                // Comparing text also makes a stored string "1" equal the number 1, which the
                // library's server-side query would not match.
                found |= value != null && candidate != null && Objects.equals(value.toString(), candidate.toString());
            }
            if (found != (Boolean) condition[2]) {
                return false;
            }
        }
        return true;
    }
}
