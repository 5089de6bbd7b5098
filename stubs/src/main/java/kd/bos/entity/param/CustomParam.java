// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.List;

public class CustomParam {
    private List<String> searchKeySet = new ArrayList<>();

    public List<String> getSearchKeySet() {
        return searchKeySet;
    }

    public void setSearchKeySet(List<String> searchKeySet) {
        this.searchKeySet = searchKeySet;
    }
}
