// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.mulentities;

public class QuerySelectField {
    private String alias;

    public QuerySelectField() {
    }

    public QuerySelectField(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
