// Stand-in for the platform: a trace span; its tags are kept until it closes.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {
    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public Map<String, String> getTags() { return tags; }

    @Override
    public void close() {
    }
}
