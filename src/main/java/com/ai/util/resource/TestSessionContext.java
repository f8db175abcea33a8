package com.ai.util.resource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of one test session, shared by its commands and actions. Null values are allowed.
 */
public class TestSessionContext {
    private final Long id;
    private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());

    public TestSessionContext(long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Object getAttribute(String name, Object fallback) {
        Object value = attributes.get(name);
        return value == null ? fallback : value;
    }

    /**
     * Same id, and a copy of the attributes.
     */
    public TestSessionContext cloneContext() {
        TestSessionContext context = new TestSessionContext(id);
        synchronized (attributes) {
            context.attributes.putAll(attributes);
        }
        return context;
    }
}
