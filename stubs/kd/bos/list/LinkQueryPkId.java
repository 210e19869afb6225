// Stand-in for the host platform's API: a primary key a list is opened on.
package kd.bos.list;

public class LinkQueryPkId {

    private final Object pkValue;

    public LinkQueryPkId(Object pkValue) {
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return this.pkValue;
    }
}
