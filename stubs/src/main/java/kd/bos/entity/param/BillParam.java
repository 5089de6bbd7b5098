// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.param;

public class BillParam {
    private OverallParam overallParam = new OverallParam();

    public OverallParam getOverallParam() {
        return overallParam;
    }

    public void setOverallParam(OverallParam overallParam) {
        this.overallParam = overallParam;
    }

    public static class OverallParam {
        private int maxReturnData = 10000;

        public int getMaxReturnData() {
            return maxReturnData;
        }

        public void setMaxReturnData(int maxReturnData) {
            this.maxReturnData = maxReturnData;
        }
    }
}
