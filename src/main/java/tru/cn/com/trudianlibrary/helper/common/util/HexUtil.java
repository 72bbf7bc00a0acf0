/*
 * Converts a byte array to uppercase hexadecimal text, with two digits per byte when padding is
 * on.
 */
package tru.cn.com.trudianlibrary.helper.common.util;

/**
 * @Description : 工具类
 */
public class HexUtil {

    public static String toHexString(byte[] data) {
        return toHexString(data, "", true, true);
    }

    /**
     * 字节数组转十六进制字符串，uniformFlag 为 true 时单个字符补 0
     */
    public static String toHexString(byte[] data, String decollator, boolean prefixFlag, boolean uniformFlag) {
        // A null array yields an empty result instead of an exception.
        if (data == null) {
            return "";
        }
        String zero = "0";
        String rel = "";
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF reads each byte as 0–255, so -1 gives ff rather than ffffffff.
            // With padding on, {0x0A, (byte) 0xFF} becomes 0aff, which is uppercased to 0AFF.
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (prefixFlag) {
                rel = "" + rel;
            }
            if (uniformFlag) {
                if (hex.length() == 1) {
                    rel = rel + zero;
                }
            }
            rel = rel + hex;
            if (i < data.length) {
                rel = "" + rel;
            }
        }
        return rel.toUpperCase().replaceAll("", "");
    }
}
