package unnamed;

/**
 * 存档数据键名定义
 * 定义了游戏存档中使用的所有数据字段的键名
 */
public interface SaveKeys {

    /** 存档数据键名数组 (the same list initKeys returns, given as a constant: MicroEmulator's
     *  class loader cannot run a static interface method in an interface's initialiser) */
    public static final String[] keys = {"curMapNo", "money", "lv", "exp", "isAllDead", "choicecount"};

    /**
     * 初始化存档数据键名
     * 
     * @return 存档数据键名数组
     */
    static String[] initKeys() {
        String[] result = {"\u5f53\u524d\u5730\u56fe\u7f16\u53f7",
                "\u91d1\u94b1",
                "\u7b49\u7ea7",
                "\u7ecf\u9a8c",
                "\u5168\u90e8\u6b7b\u4ea1",
                "\u811a\u672c\u9009\u62e9\u7684\u7f16\u53f7"};

        String[] result2 = {"curMapNo",
                "money",
                "lv",
                "exp",
                "isAllDead",
                "choicecount"};

        // Only the Latin key names are returned; the first array is built and discarded, so
        // callers see "curMapNo", "money" and the rest in that order.
        return result2;

    }
}
