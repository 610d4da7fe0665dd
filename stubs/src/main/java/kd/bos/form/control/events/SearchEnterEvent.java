// Stand-in for the platform: SearchEnterEvent.
package kd.bos.form.control.events;

public class SearchEnterEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() { return text; }

    /** The fields searched and their texts: [{"fieldName": [...], "value": [...]}], or null. */
    private java.util.List<java.util.Map<String, Object>> searchFields;

    public java.util.List<java.util.Map<String, Object>> getSearchFields() { return searchFields; }

    /** The names of the fields searched (the "fieldName" of each search field). */
    public java.util.List<String> getFieldNames() {
        java.util.List<String> names = new java.util.ArrayList<>();
        if (searchFields != null) {
            for (java.util.Map<String, Object> f : searchFields) {
                Object n = f.get("fieldName");
                for (Object name : n instanceof java.util.Collection ? (java.util.Collection<?>) n : java.util.Collections.singletonList(n)) {
                    names.add(String.valueOf(name));
                }
            }
        }
        return names;
    }
    public void setSearchFields(java.util.List<java.util.Map<String, Object>> searchFields) { this.searchFields = searchFields; }
}
