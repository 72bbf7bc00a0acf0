/*
 * Static toJson helper; as shown, it returns the same constant text for every argument.
 */
package tru.cn.com.trudianlibrary.helper.common.util;

/**
 * @Description : 工具类
 */
public class JsonUtil {

    public static String toJson(Object object) {
        return "JSON.toJSONString(object)";
    }
}
