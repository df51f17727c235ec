package unnamed;

/**
 * A request of the configuration (its URL element): HTTP method, address and the key=value query.
 * A GET sends the query in the address, a POST as the body; a body starting with '<' is sent as XML.
 */
public final class MessageTemplate {
    private String method;
    private String value;
    private String query;

    public final String getMethod() {
        return this.method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getQuery() {
        return this.query;
    }

    public final void setQuery(String query) {
        this.query = query;
    }

    public final void setUrl(String url) {
        this.value = url;
    }

    /** The address to call: for a GET with a query, the address followed by '?' and the query. */
    public final String getUrl() {
        if ("GET".equals(this.method) && this.query != null && this.query.length() > 0) {
            return this.value + (this.value.indexOf('?') < 0 ? "?" : "&") + this.query;
        }
        return this.value;
    }

    /** The request body: the query of a POST, none for other methods. */
    public final String getBody() {
        return "POST".equals(this.method) ? this.query : null;
    }

    public final boolean isXml() {
        return this.query != null && this.query.trim().startsWith("<");
    }

    /** The whole template: the address followed by '?' and the query, when there is one. */
    public final String getText() {
        return this.query == null ? this.value : this.value + "?" + this.query;
    }

    /** A copy, so filling a request never alters the configured template. */
    public final MessageTemplate createMessage() {
        MessageTemplate copy = new MessageTemplate();
        copy.method = this.method;
        copy.value = this.value;
        copy.query = this.query;
        return copy;
    }
}
