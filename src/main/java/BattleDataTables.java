/**
 * Holds constant battle data in public static arrays and has no methods. The range tables list
 * (row, column)-style offset pairs, flattened into even-length int arrays. The skill arrays are
 * parallel: every skillLevels array, along with skillNames, skillIds, skillCosts and
 * skillEffectTexts, has 11 entries, and each index describes the same skill.
 */
public final class BattleDataTables {
    /**
     * Every range table has an even length. Taken in pairs, this one gives (-1,0), (0,-1), (0,1),
     * (1,0), (0,0).
     */
    public static final int[] rangeAdjacent = {
        -1, 0, 0, -1, 0, 1, 1, 0, 0, 0
    };

    /**
     * The nine pairs cover every offset whose absolute components sum to exactly 2, plus the
     * centre (0,0).
     */
    public static final int[] rangeRing2 = {
        -2, 0, -1, -1, -1, 1, 0, -2, 0, 0, 0, 2, 1, -1, 1, 1, 2, 0
    };

    /**
     * The twelve pairs are straight-line offsets along the four axes, grouped by distance 2, then
     * 3, then 1. There is no centre pair.
     */
    public static final int[] rangeLines3 = {
        -2, 0, 0, -2, 0, 2, 2, 0, -3, 0, 0, -3, 0, 3, 3, 0, -1, 0, 0, -1, 0, 1, 1, 0
    };

    /**
     * The nine pairs form the full 3x3 block: the four adjacent cells, then the centre, then the
     * four diagonals.
     */
    public static final int[] rangeSquare = {
        -1, 0, 0, -1, 0, 1, 1, 0, 0, 0, -1, -1, -1, 1, 1, 1, 1, -1
    };

    /**
     * The first 18 entries equal rangeRing2, and the last 8 equal the first 8 of rangeAdjacent.
     */
    public static final int[] rangeDiamond2 = {
        -2, 0, -1, -1, -1, 1, 0, -2, 0, 0, 0, 2, 1, -1, 1, 1, 2, 0, -1, 0, 0, -1, 0, 1, 1, 0
    };

    /**
     * Starts with the same 24 entries as rangeLines3, then adds the ±4 and ±5 groups.
     */
    public static final int[] rangeLines5 = {
        -2, 0, 0, -2, 0, 2, 2, 0, -3, 0, 0, -3, 0, 3, 3, 0, -1, 0, 0, -1, 0, 1, 1, 0, -4, 0, 0, -4, 0, 4, 4, 0, -5, 0, 0, -5, 0, 5, 5, 0
    };

    /**
     * Holds three help pages of Chinese text. Within each string, the segments are separated by
     * the letter A.
     */
    public static final String[] helpTexts = {
        "基本操作A左软键：游戏菜单 / 确定A右软键：人物切换 / 取消 A数字键2、4、6、8：上、左、右、下A数字键5：人物选定 / 确定A数字键0：人物属性",
        "十字菜单A数字键2：攻击A数字键4：技能A数字键5：移动A数字键6：道具A数字键8：休息",
        "战斗简介A朝向：会直接影响命中率，从正面攻击的命中率较低，从后方较高。A朝向选择：方向选择箭头出现后，按数字键2、4、6、8确定最终朝向"
    };

    /**
     * Each row is indexed like skillNames. In this row every entry is 100, while the other rows
     * mix 100 with small values.
     */
    public static final int[] skillLevelsH = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    public static final int[] skillLevelsI = {100, 2, 100, 1, 100, 100, 100, 100, 5, 100, 100};
    public static final int[] skillLevelsJ = {4, 1, 100, 100, 100, 100, 6, 100, 100, 1, 100};
    public static final int[] skillLevelsK = {100, 100, 4, 100, 100, 100, 100, 2, 100, 100, 100};
    public static final int[] skillLevelsL = {5, 2, 100, 100, 2, 100, 100, 100, 100, 2, 8};
    public static final int[] skillLevelsM = {100, 100, 100, 100, 100, 2, 100, 100, 5, 4, 100};
    public static final int[] skillLevelsN = {100, 100, 100, 100, 100, 100, 4, 100, 100, 8, 100};
    public static final int[] skillLevelsO = {100, 100, 100, 100, 100, 100, 4, 100, 3, 100, 100};
    public static final int[] skillLevelsP = {100, 100, 7, 100, 5, 100, 100, 100, 100, 8, 8};
    public static final int[] skillLevelsQ = {1, 1, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    public static final int[] skillLevelsR = {100, 1, 100, 100, 100, 100, 1, 100, 100, 100, 100};
    public static final int[] skillLevelsS = {100, 100, 1, 100, 100, 100, 100, 100, 100, 100, 100};
    public static final int[] skillLevelsT = {100, 1, 1, 100, 100, 100, 100, 100, 100, 100, 100};
    public static final int[] skillLevelsU = {100, 100, 100, 100, 100, 100, 100, 100, 100, 1, 100};
    /**
     * Index 1 reads across as 回复, with id 2 and cost 12. skillIds skips 3 and 4, so an id is not
     * the same as its array index.
     */
    public static final String[] skillNames = {"火计", "回复", "落石", "赤霄斩", "迟缓", "箭阵", "冲锋", "强袭", "激励", "混乱", "大回复"};
    public static final int[] skillIds = {1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    public static final int[] skillCosts = {15, 12, 15, 20, 15, 16, 16, 15, 8, 15, 25};
    /**
     * Skills with no effect description hold an empty string.
     */
    public static final String[] skillEffectTexts = {"", "生命回复", "", "", "降低敌人移动能力", "", "", "", "加强我方格档", "降低敌方格档", "回复大量生命"};

}
