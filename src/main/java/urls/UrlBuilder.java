package urls;

public final class UrlBuilder {
    /**
     * The base URL with the query appended ("?" or "&"); the base alone when the query is empty.
     */
    public static String build(String base, String query) {
        if (query == null || query.isEmpty()) {
            return base;
        }
        return base + (base.contains("?") ? "&" : "?") + query;
    }
}
