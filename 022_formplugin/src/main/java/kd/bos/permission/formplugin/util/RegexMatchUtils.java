/*
 * Reports whether a regular expression matches somewhere in a string.
 */
package kd.bos.permission.formplugin.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatchUtils {

    public static Boolean regexMatch(String regEx,String matcherStr){
        Boolean flag = Boolean.FALSE;
        // 编译正则表达式
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(matcherStr);
        // 字符串是否与正则表达式相匹配
        if(!m.find()){
            flag = Boolean.FALSE;
        }else {
            flag = Boolean.TRUE;
        }
        return flag;
    }

    public static void main(String[] args) {
    }
}
