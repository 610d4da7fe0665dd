/*
 * Carries one remote API call: the endpoint and parameters going out, then the success flag,
 * message, raw response and data rows coming back.
 */
package kd.bos.yzj.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 云之家接口调用的请求与结果：接口地址、参数、是否成功、消息、原始响应和响应中的数据集合
 */
public class YzjData {
    /**
     * 接口地址，拼接在云之家地址之后
     */
    private String api;
    /**
     * 请求参数（Map或List），以JSON发送
     */
    private Object params;
    /**
     * Defaults to false, unlike a single batch result, so a call is unsuccessful until marked
     * otherwise.
     */
    private boolean success;
    private String msg;
    /**
     * 云之家原始响应
     */
    private String response;
    /**
     * 响应中的data集合；批量获取时各页数据追加到此集合
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * 是否全量获取（使用较长的超时时间）
     */
    private boolean getAll;

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    /**
     * The cast is unchecked. If the caller asks for a type other than the one stored with
     * setParams, the ClassCastException appears where the value is used, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getParams() {
        return (T) params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        // Replaces the list that paged fetches append to, and may set it to null, a case isEmpty
        // handles.
        this.dataList = dataList;
    }

    public boolean isGetAll() {
        return getAll;
    }

    public void setGetAll(boolean getAll) {
        this.getAll = getAll;
    }

    /**
     * 没有获取到数据
     */
    public boolean isEmpty() {
        // Treats a null list the same as an empty one.
        return dataList == null || dataList.isEmpty();
    }

    @Override
    public String toString() {
        // Leaves out params, the raw response and the data rows, so printing stays short.
        return "YzjData[api=" + api + ", success=" + success + ", msg=" + msg + "]";
    }
}
