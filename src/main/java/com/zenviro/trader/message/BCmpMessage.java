/*
 * Base for comparable messages. The default compareTo returns 1 for anything, so nothing matches
 * unless a subclass overrides it.
 */
package com.zenviro.trader.message;

import java.util.List;

public class BCmpMessage extends BMessage implements Comparable<BCmpMessage> {

    @Override
    public int compareTo(BCmpMessage another) {
        return 1;
    }

    public BCmpMessage getNewInstance() {
        return new BCmpMessage();
    }

    // 在srcList 获取temp 对象的位置
    public static <T extends BCmpMessage> int getIndexOf(List<T> srcList, T temp) {
        int index = -1;

        // Returns the first index comparing as 0 to temp, or -1 if none does.
        for (int i = 0; i < srcList.size(); i++) {
            if (temp.compareTo(srcList.get(i)) == 0) {
                index = i;
                break;
            }
        }

        return index;
    }
}
