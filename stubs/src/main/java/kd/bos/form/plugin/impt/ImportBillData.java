// Stand-in for the platform: one record of an import — its fields as JSON and the sheet rows it came from.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() { return data; }
    public int getStartIndex() { return startIndex; }
    public int getEndIndex() { return endIndex; }
}
