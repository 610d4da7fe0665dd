package kd.bos.yzj.interfaces;

import java.util.List;

import kd.bos.yzj.model.YzjApiRes;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;

/**
 * 云之家同步接口
 */
public interface IYzjService {

    /**
     * 获取云之家配置项
     */
    YzjConfig getConfig();

    /**
     * 调用云之家接口
     *
     * @param yzj 云之家数据
     */
    void post(YzjData yzj);

    /**
     * 调用云之家GET请求接口并返回数据
     *
     * @param yzj 云之家数据
     */
    void getData(YzjData yzj);

    /**
     * 调用云之家GET请求接口并获取所有数据
     *
     * @param yzj 云之家数据
     */
    void getBatchData(YzjData yzj);

    /**
     * 解析云之家响应值的错误信息
     *
     * @param response 响应值
     */
    void parseResponse(String response, List<YzjApiRes> apiRes);

}
