/*
 * Thin static helpers over StringUtils: one repeats a character count times, the other joins
 * values with no separator; the private constructor blocks instances.
 */
package ins.framework.lang;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 * 
 */
public final class Strings {

    private Strings() {

    }

    /**
     * 由count个c组成的字符串
     */
    public static String newString(char c, int count) {
        return StringUtils.repeat(c, count);
    }

    /**
     * 连接各参数的字符串形式，中间不加分隔符
     */
    public static String concat(Object... values) {
        return StringUtils.join(values);
    }
}
