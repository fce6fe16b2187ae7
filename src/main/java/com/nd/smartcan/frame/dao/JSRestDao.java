package com.nd.smartcan.frame.dao;

import com.nd.smartcan.core.restful.ClientResourceUtils;
import com.nd.smartcan.frame.exception.DaoException;

/**
 * Thin JS-facing wrapper over RestDao. Every request is typed as String, and JSON-string
 * parameters are converted to maps.
 */
public class JSRestDao implements IJSHttpBaseDao {
    private static final String TAG = "JSRestDao";
    private RestDao<String> daoHandler = null;
    private static final String SLASH = "/";

    public JSRestDao() {
        daoHandler = new RestDao<String>() {
            @Override
            protected String getResourceUri() {
                return "";
            }

        };
    }

    /**
     * 根据参数取得某个具体的URI的某个具体的对象
     * @param strUri 接口的URI基础部分（比如：接口地址端点http://ip:port/v0.1/users，则Uri是users）
     * @param strObjID 对象ID
     * @param strParam 参数(json格式)
     * @return String 对应的对象的Object的json格式
     */
    @Override
    public String get(String strUri, String strObjID, String strParam) throws DaoException {
        String strDestUri = strUri;

        // Appends "/ID" only when an ID is given. For example, "users" with "42" gives "users/42",
        // and "users" with null stays "users".
        if (null != strObjID && 0 != strObjID.length()) {
            strDestUri = strUri + SLASH + strObjID;
        }

        return daoHandler.get(strDestUri, ClientResourceUtils.turnJsonStringToMap(strParam), String.class);
    }

    /**
     * 创建某个具体的URI的一个对象
     * @param strUri 接口的URI
     * @param strParam 参数(json格式)
     * @param strData 创建对象时对应的数据(json格式)
     * @return String 创建成功后返回的对象(json格式)
     */
    @Override
    public String post(String strUri, String strParam, String strData) throws DaoException {
        return daoHandler.post(strUri, strData, ClientResourceUtils.turnJsonStringToMap(strParam), String.class);
    }

    /**
     * 修改某个具体的URI的对象
     * @param strUri 接口的URI基础部分（比如：接口地址端点http://ip:port/v0.1/users，则Uri是users）
     * @param strObjID 对象ID
     * @param strParam 参数(json格式)
     * @param strData 修改对象时对应的数据(json格式)
     * @return String 修改成功后返回的对象(json格式)
     */
    @Override
    public String put(String strUri, String strObjID, String strParam, String strData) throws DaoException {
        // The ID is appended unconditionally, so callers must pass a non-empty ID.
        String strDestUri = strUri + SLASH + strObjID;
        return daoHandler.put(strDestUri, strData, ClientResourceUtils.turnJsonStringToMap(strParam), String.class);
    }

    /**
     * 修改某个具体的URI的对象局部属性
     * @param strUri 接口的URI基础部分（比如：接口地址端点http://ip:port/v0.1/users，则Uri是users）
     * @param strObjID 对象ID
     * @param strParam 参数(json格式)
     * @param strData 修改对象时对应的局部属性(json格式)
     * @return String 修改成功后返回的对象(json格式)
     */
    @Override
    public String patch(String strUri, String strObjID, String strParam, String strData) throws DaoException {
        String strDestUri = strUri + SLASH + strObjID;
        // Unlike put, the body is passed as a map parsed from strData, not as the raw string.
        return daoHandler.patch(strDestUri, ClientResourceUtils.turnJsonStringToMap(strData),
                ClientResourceUtils.turnJsonStringToMap(strParam), String.class);
    }

    /**
     * 删除某个具体的对象
     * @param strUri 接口的URI基础部分（比如：接口地址端点http://ip:port/v0.1/users，则Uri是users）
     * @param strObjID 对象ID
     * @param strParam 参数(json格式)
     * @return String 对应的对象的Object的json格式
     */
    @Override
    public String delete(String strUri, String strObjID, String strParam) throws DaoException {
        String strDestUri = strUri + SLASH + strObjID;
        return daoHandler.delete(strDestUri, ClientResourceUtils.turnJsonStringToMap(strParam), String.class);
    }

}
