/**
 * Holds one battle unit's grid position, side, combat stats and status, built either empty or from
 * a numbered preset. The preset constructor first fills fixed per-id values in a switch. It then
 * derives per-level growth rates from the category, and finally computes hp, blockGain and mp from
 * base stats, growth and level. The stored values and the getters share one formula, so they agree
 * only until a stat or the level changes without a new recalculate call. Every field is public, so
 * any caller can change position, stats or status directly.
 */
public final class Figure {
  /**
   * Grid position as passed to the preset constructor; nothing in this class moves it afterwards.
   */
  public int col;
  public int row;
  public int characterId;
  /**
   * scriptId, portraitIndex, side and index are copied from constructor arguments and read by no
   * method in this class.
   */
  public int scriptId;
  public int portraitIndex;
  public int attackRange;
  public int side;
  public int index;
  public int bonus;
  public int visionRange;
  /**
   * A byte, so a value above 127 would wrap to a negative number; the presets only use 3 to 5.
   */
  public byte moveRange;
  public boolean active;
  public int attack;
  public int defense;
  public int intellect;
  public int strength;
  /**
   * Written only by recalculate, from strength alone.
   */
  public int blockGain;
  /**
   * Snapshot of baseHp + hpGrowth * level taken by recalculate; unlike getHp it does not follow
   * later changes to level or growth.
   */
  public int hp;
  /**
   * Level-0 hp. It stays 0 for ids with no preset, and their growth also stays 0, so their hp is 0
   * at any level.
   */
  public int baseHp;
  /**
   * Not range-checked; a negative level would push hp and mp below their level-0 values.
   */
  public int level = 0;
  /**
   * Neither constructor assigns it, so it stays 0 unless a caller sets it.
   */
  public int extraStat;
  public int mp;
  /**
   * Each growth rate is added once per level. hpGrowth and intellectGrowth feed getHp, getMp and
   * recalculate, while attackGrowth and defenseGrowth are read by no method here.
   */
  public int attackGrowth;
  public int defenseGrowth;
  public int intellectGrowth;
  public int hpGrowth;
  public String name = "";
  public String description = "";
  /**
   * Starts at -1 and neither constructor assigns it.
   */
  public int slot = -1;
  /**
   * Every figure starts on the shared skillLevelsH table, and a preset case may swap in another
   * table.
   */
  public int[] skillLevels = BattleDataTables.skillLevelsH;
  /**
   * Selects the growth row in applyGrowth; presets use 1 to 9, and 0 remains for ids with no case.
   */
  public int category;
  /**
   * Starts false and no method in this class sets it.
   */
  public boolean visited = false;
  /** The block (格档): raised by hits taken, reset to 0 by a miss. */
  public int block = 0;
  /**
   * Starts at 0; nothing in this class adds to it or raises level from it.
   */
  public int exp = 0;
  /** Turns left of the slow status; -1 means none. */
  public int statusTurns = -1;

  /**
   * applyGrowth is private, so on a figure built here the growth rates stay 0 unless a caller
   * writes the growth fields directly before calling recalculate.
   */
  public Figure() {

  }

  /**
   * Builds a figure from a preset chosen by characterId. Ids with no case below (such as 9, 25, 35 or
   * anything above 40) keep an empty name and zero stats. They also keep category 0, moveRange 3,
   * attackRange 2 and the default skillLevels.
   */
  public Figure(int index, int col, int row, int characterId, int scriptId, int portraitIndex, int side, int level) {
    // Arguments are stored as given with no range check on position, id or level.
    this.col = col;
    this.row = row;
    this.characterId = characterId;
    this.index = index;
    this.side = side;
    this.scriptId = scriptId;
    this.portraitIndex = portraitIndex;
    this.level = level;
    // Only this constructor marks the figure active. The no-argument one leaves active false,
    // moveRange 0 and every stat at 0.
    active = true;
    // Defaults that cases may overwrite. No case sets visionRange or bonus, so every preset shares
    // 36 and 0.
    moveRange = 3;
    attackRange = 2;
    visionRange = 36;
    bonus = 0;
    category = 0;
    // Each case sets name, description, the four base stats, baseHp, category, moveRange and
    // attackRange. A case that omits skillLevels keeps skillLevelsH from the field initializer, as
    // ranks 12, 13, 18 and 36 do.
    switch (characterId) {
      // Worked example: this preset at level 3 gets category 1 growth (hp 15, intellect 6).
      // recalculate then gives hp 100 + 45 = 145, mp 150 / 3 + 18 = 68 and blockGain 8 * 3 / 2 =
      // 12.
      case 1:
        name = "\u5218\u90a6";
        description = "\u79e6\u672b\u519c\u6c11\u8d77\u4e49\u519b\u9886\u8896\uff0c\u5f97\u8427\u4f55\uff0c\u6a0a\u54d9\u7b49\u4eba\u8f85\u4f50\u4e8e\u6c9b\u53bf\u8d77\u4e49\uff0c\u79f0\u201c\u6c9b\u516c\u201d\u3002";
        // This stores a reference to the shared table array, not a copy. Writing into skillLevels
        // changes it for every figure pointing at the same table.
        skillLevels = BattleDataTables.skillLevelsI;
        attack = 70;
        defense = 80;
        strength = 80;
        intellect = 75;
        baseHp = 100;
        category = 1;
        moveRange = 5;
        attackRange = 1;
        break;
      // Category 5 gives the highest attack growth, 19, paired with the lowest hp growth, 10.
      case 2:
        name = "\u6a0a\u54d9";
        description = "\u5218\u90a6\u5fc3\u8179\uff0c\u5c60\u592b\u51fa\u8eab\uff0c\u7c97\u4e2d\u6709\u7ec6\uff0c\u4e3a\u4eba\u5fe0\u8bda\uff0c\u6709\u4e07\u592b\u4e0d\u6321\u4e4b\u52c7\u3002";
        skillLevels = BattleDataTables.skillLevelsK;
        attack = 90;
        defense = 65;
        strength = 82;
        intellect = 30;
        baseHp = 120;
        category = 5;
        moveRange = 4;
        attackRange = 4;
        break;
      case 3:
        name = "\u590f\u4faf\u5a74";
        description = "\u4e0e\u5218\u90a6\u4e2a\u6027\u76f8\u4f3c\uff0c\u4e3a\u4eba\u70ed\u60c5\uff0c\u559c\u7231\u5f00\u73a9\u7b11\uff0c\u64c5\u957f\u4ea4\u9645\uff0c\u9b3c\u70b9\u5b50\u591a\u3002";
        skillLevels = BattleDataTables.skillLevelsJ;
        attack = 85;
        defense = 75;
        strength = 83;
        intellect = 65;
        baseHp = 100;
        category = 6;
        moveRange = 5;
        attackRange = 1;
        break;
      // Category 9 has the largest hp growth, 20, so this preset at level 3 has hp 90 + 60 = 150.
      case 4:
        name = "\u8d3c\u5934";
        description = "\u4eba\u79f0\u201c\u9b3c\u65a7\u738b\u201d\uff0c\u5360\u5c71\u4e3a\u738b\uff0c\u4e13\u95e8\u4ece\u4e8b\u6740\u4eba\u8d8a\u8d27\u7684\u52fe\u5f53\u3002";
        skillLevels = BattleDataTables.skillLevelsJ;
        attack = 70;
        defense = 75;
        strength = 73;
        intellect = 65;
        baseHp = 90;
        category = 9;
        moveRange = 4;
        attackRange = 4;
        break;
      case 5:
        name = "\u4e8c\u5934\u76ee";
        description = "\u7ef0\u53f7\u201c\u5200\u75a4\u8138\u201d\uff0c\u4e3a\u8eb2\u907f\u4ec7\u5bb6\u8ffd\u6740\uff0c\u6295\u9760\u201c\u9b3c\u65a7\u738b\u201d\uff0c\u4f4d\u5217\u7b2c\u4e8c\u3002";
        skillLevels = BattleDataTables.skillLevelsT;
        attack = 65;
        defense = 60;
        strength = 70;
        intellect = 56;
        baseHp = 80;
        category = 9;
        moveRange = 4;
        attackRange = 4;
        break;
      case 6:
        name = "\u66f9\u53c2";
        description = "\u6027\u683c\u5916\u5411\u7387\u771f,\u5c11\u865a\u4f2a\u4e4b\u5fc3\uff0c\u66fe\u4e3a\u6c9b\u53bf\u72f1\u63be\uff0c\u540e\u968f\u5218\u90a6\u8d77\u4e49\uff0c\u6218\u529f\u663e\u8d6b\u3002";
        skillLevels = BattleDataTables.skillLevelsM;
        attack = 68;
        defense = 60;
        strength = 95;
        intellect = 56;
        baseHp = 100;
        category = 4;
        moveRange = 5;
        attackRange = 2;
        break;
      case 7:
        name = "\u738b\u53bf\u4ee4";
        description = "\u79e6\u6c9b\u53bf\u53bf\u4ee4\uff0c\u65e0\u8fc7\u4eba\u624d\u5fb7\uff0c\u8d2a\u751f\u6015\u6b7b\u4e4b\u5f92\u3002";
        skillLevels = BattleDataTables.skillLevelsR;
        attack = 68;
        defense = 60;
        strength = 72;
        intellect = 56;
        baseHp = 80;
        category = 6;
        moveRange = 5;
        attackRange = 1;
        break;
      // Category 7 gives hp growth 10 and intellect growth 8. At level 4 that is hp 105 + 40 =
      // 145, and intellect 85 gives mp 170 / 3 + 32 = 56 + 32 = 88.
      case 8:
        name = "\u8427\u4f55";
        description = "\u5218\u90a6\u4e3b\u8981\u8c0b\u81e3\u4e4b\u4e00\uff0c\u539f\u4e3a\u6c9b\u53bf\u72f1\u540f\uff0c\u968f\u5218\u90a6\u8d77\u4e49\u540e\u4efb\u519b\u5e08\uff0c\u4e3b\u8981\u8d1f\u8d23\u540e\u52e4\u3002";
        skillLevels = BattleDataTables.skillLevelsL;
        attack = 30;
        defense = 70;
        strength = 75;
        intellect = 85;
        baseHp = 105;
        category = 7;
        moveRange = 4;
        attackRange = 1;
        break;
      case 12:
        name = "\u532a\u5175";
        description = "\u591a\u4e3a\u8d2b\u82e6\u519c\u6c11\u51fa\u8eab\uff0c\u79e6\u671d\u5ef7\u5b9e\u65bd\u66b4\u653f\uff0c\u8feb\u4e8e\u751f\u8ba1\u843d\u8349\u4e3a\u5bc7\u3002";
        attack = 70;
        defense = 70;
        strength = 65;
        intellect = 48;
        baseHp = 70;
        category = 9;
        moveRange = 4;
        attackRange = 1;
        break;
      case 13:
        name = "\u6b65\u5175";
        description = "\u6218\u4e89\u4e2d\u6700\u5e38\u89c1\u7684\u5175\u79cd\uff0c\u4e5f\u662f\u9002\u5e94\u80fd\u529b\u6700\u5f3a\u6700\u4e3a\u7075\u6d3b\u7684\u5175\u79cd\u3002";
        attack = 70;
        defense = 50;
        strength = 70;
        intellect = 48;
        baseHp = 90;
        category = 2;
        moveRange = 4;
        attackRange = 4;
        break;
      case 14:
        name = "\u5f13\u7bad\u5175";
        description = "\u5177\u6709\u8fdc\u7a0b\u653b\u51fb\u80fd\u529b\u7684\u5175\u79cd\uff0c\u5728\u6218\u4e89\u53d1\u6325\u7740\u5de8\u5927\u7684\u4f5c\u7528\u3002";
        skillLevels = BattleDataTables.skillLevelsU;
        attack = 70;
        defense = 45;
        strength = 75;
        intellect = 30;
        baseHp = 90;
        category = 4;
        moveRange = 4;
        attackRange = 2;
        break;
      case 15:
        name = "\u7b56\u58eb";
        description = "\u4ece\u6218\u56fd\u65f6\u671f\u5f00\u59cb\u5927\u91cf\u6d8c\u73b0\uff0c\u6d3b\u8dc3\u4e8e\u653f\u6cbb\u821e\u53f0\uff0c\u51fa\u8c0b\u5212\u7b56\uff0c\u53d1\u6325\u4f5c\u7528\u3002";
        skillLevels = BattleDataTables.skillLevelsQ;
        attack = 40;
        defense = 50;
        strength = 60;
        intellect = 78;
        baseHp = 90;
        category = 8;
        moveRange = 4;
        attackRange = 1;
        break;
      case 16:
        name = "\u704c\u5a74";
        description = "\u521d\u4ee5\u8d29\u5356\u4e1d\u7ef8\u4e3a\u4e1a\uff0c\u540e\u968f\u5218\u90a6\u8f6c\u6218\u5404\u5730\uff0c\u9677\u9635\u5374\u654c\uff0c\u4ee5\u9a81\u52c7\u5584\u6218\u95fb\u540d\u5168\u519b\u3002";
        skillLevels = BattleDataTables.skillLevelsN;
        attack = 88;
        defense = 76;
        strength = 84;
        intellect = 50;
        baseHp = 110;
        category = 3;
        moveRange = 5;
        attackRange = 1;
        break;
      case 17:
        name = "\u5468\u52c3";
        description = "\u4e50\u5e08\uff0c\u4e3a\u4eba\u6734\u5b9e\u5fe0\u539a\uff0c\u521a\u76f4\u65e0\u79c1\uff0c\u4e0d\u82df\u8a00\u7b11\uff0c\u4ece\u5c0f\u4e60\u6b66\uff0c\u6280\u827a\u9ad8\u8d85\u3002";
        skillLevels = BattleDataTables.skillLevelsO;
        attack = 77;
        defense = 86;
        strength = 90;
        intellect = 60;
        baseHp = 100;
        category = 6;
        moveRange = 5;
        attackRange = 1;
        break;
      case 18:
        name = "\u9a91\u5175";
        description = "\u673a\u52a8\u529b\u529b\u6700\u5f3a\u7684\u5175\u79cd\uff0c\u5a01\u529b\u5de8\u5927\uff0c\u5728\u6218\u4e89\u4e2d\u53d1\u52a8\u7a81\u88ad\u5e38\u80fd\u53d7\u5230\u5947\u6548";
        attack = 76;
        defense = 68;
        strength = 80;
        intellect = 55;
        baseHp = 100;
        category = 3;
        moveRange = 5;
        attackRange = 1;
        break;
      case 19:
        name = "\u8d3e\u5e73";
        description = "\u79e6\u5c06\uff0c\u6cd7\u6c34\u90e1\u90e1\u76d1.";
        skillLevels = BattleDataTables.skillLevelsR;
        attack = 80;
        defense = 75;
        strength = 80;
        intellect = 68;
        baseHp = 120;
        category = 6;
        moveRange = 5;
        attackRange = 1;
        break;
      case 20:
        name = "\u738b\u72b6";
        description = "\u79e6\u5c06\uff0c\u6cd7\u6c34\u90e1\u90e1\u5b88.";
        skillLevels = BattleDataTables.skillLevelsR;
        attack = 78;
        defense = 82;
        strength = 82;
        intellect = 60;
        baseHp = 130;
        category = 6;
        moveRange = 5;
        attackRange = 1;
        break;
      case 21:
        name = "\u529b\u58eb";
        description = "\u5c5e\u4e8e\u7cbe\u9510\u90e8\u961f\uff0c\u91cd\u6b65\u5175\uff0c\u529b\u5927\u8fc7\u4eba\uff0c\u5177\u6709\u6781\u5f3a\u7684\u653b\u51fb\u529b\u3002";
        skillLevels = BattleDataTables.skillLevelsS;
        attack = 79;
        defense = 60;
        strength = 84;
        intellect = 28;
        baseHp = 105;
        category = 5;
        moveRange = 4;
        attackRange = 4;
        break;
      // At level 0 this preset stores hp 140, mp 128 / 3 = 42 and blockGain 9 * 3 / 2 = 13.
      case 22:
        name = "\u9879\u7fbd";
        description = "\u695a\u56fd\u540d\u5c06\u9879\u71d5\u4e4b\u540e\uff0c\u968f\u53d4\u7236\u9879\u6881\u4e8e\u4f1a\u7a3d\u8d77\u4e49\u6297\u79e6\uff0c\u8eab\u9ad8\u516b\u5c3a\uff0c\u529b\u80fd\u625b\u9f0e\u3002";
        skillLevels = BattleDataTables.skillLevelsO;
        attack = 98;
        defense = 95;
        strength = 98;
        intellect = 64;
        baseHp = 140;
        category = 6;
        moveRange = 5;
        attackRange = 1;
        break;
      case 23:
        name = "\u82f1\u5e03";
        description = "\u5e73\u6c11\u51fa\u8eab\uff0c\u4f5c\u6218\u52c7\u731b\uff0c\u5f52\u6c49\u540e\u5c01\u6dee\u5357\u738b\uff0c\u4e0e\u97e9\u4fe1\uff0c\u5f6d\u8d8a\u5e76\u79f0\u6c49\u521d\u4e09\u5927\u540d\u5c06\u3002";
        skillLevels = BattleDataTables.skillLevelsN;
        attack = 90;
        defense = 86;
        strength = 90;
        intellect = 75;
        baseHp = 130;
        category = 6;
        moveRange = 5;
        attackRange = 1;
        break;
      case 24:
        name = "\u8d75\u7686";
        description = "\u8be5\u4eba\u7269\u751f\u5e73\u4e0d\u660e.";
        skillLevels = BattleDataTables.skillLevelsR;
        attack = 80;
        defense = 60;
        strength = 82;
        intellect = 28;
        baseHp = 105;
        category = 6;
        moveRange = 5;
        attackRange = 1;
        break;
      case 26:
        name = "\u674e\u7531";
        description = "\u79e6\u519b\u5927\u5c06\uff0c\u5b98\u62dc\u4e09\u5ddd\u90e1\u90e1\u5b88\u3002";
        skillLevels = BattleDataTables.skillLevelsR;
        attack = 80;
        defense = 60;
        strength = 84;
        intellect = 28;
        baseHp = 105;
        category = 6;
        moveRange = 5;
        attackRange = 1;
        break;
      case 27:
        name = "\u9f99\u4e14";
        description = "\u695a\u519b\u5927\u5c06\uff0c\u4ee5\u4f5c\u6218\u52c7\u731b\u8457\u79f0\uff0c\u8ddf\u968f\u9879\u7fbd\u5c61\u7acb\u6218\u529f\u3002";
        skillLevels = BattleDataTables.skillLevelsR;
        attack = 80;
        defense = 60;
        strength = 85;
        intellect = 28;
        baseHp = 105;
        category = 6;
        moveRange = 5;
        attackRange = 1;
        break;
      case 28:
        name = "\u9648\u5e73";
        description = "\u8db3\u667a\u591a\u8c0b\uff0c\u521d\u4e3a\u9879\u7fbd\u624b\u4e0b\u8c0b\u58eb\uff0c\u4f46\u4e0d\u88ab\u91cd\u7528\uff0c\u540e\u6295\u9760\u5218\u90a6\u3002";
        skillLevels = BattleDataTables.skillLevelsQ;
        attack = 40;
        defense = 72;
        strength = 63;
        intellect = 95;
        baseHp = 105;
        category = 8;
        moveRange = 4;
        attackRange = 1;
        break;
      case 29:
        name = "\u5f20\u826f";
        description = "\u97e9\u56fd\u8d35\u65cf\uff0c\u4e2a\u6027\u8c6a\u653e\uff0c\u80c6\u5927\u5fc3\u7ec6\uff0c\u6df1\u5bcc\u8c0b\u7565\uff0c\u8fd0\u7b79\u5e37\u5e44\uff0c\u51b3\u80dc\u5343\u91cc\u3002";
        skillLevels = BattleDataTables.skillLevelsP;
        attack = 50;
        defense = 70;
        strength = 70;
        intellect = 98;
        baseHp = 120;
        category = 7;
        moveRange = 4;
        attackRange = 1;
        break;
      case 30:
        name = "\u519b\u5e08";
        description = "\u624d\u601d\u654f\u6377\uff0c\u80c6\u8bc6\u8fc7\u4eba\uff0c\u4ece\u4f17\u7b56\u58eb\u4e2d\u8131\u9896\u800c\u51fa\uff0c\u62c5\u4efb\u519b\u961f\u9996\u5e2d\u8c0b\u58eb\u3002";
        skillLevels = BattleDataTables.skillLevelsQ;
        attack = 36;
        defense = 58;
        strength = 70;
        intellect = 80;
        baseHp = 80;
        category = 7;
        moveRange = 4;
        attackRange = 1;
        break;
      case 31:
        name = "\u5927\u5c06";
        description = " \u6b64\u4eba\u751f\u5e73\u4e0d\u660e";
        skillLevels = BattleDataTables.skillLevelsR;
        attack = 80;
        defense = 70;
        strength = 86;
        intellect = 60;
        baseHp = 110;
        category = 7;
        moveRange = 4;
        attackRange = 1;
        break;
      case 32:
        name = "\u5f6d\u8d8a";
        description = " \u6b64\u4eba\u751f\u5e73\u4e0d\u660e";
        skillLevels = BattleDataTables.skillLevelsN;
        attack = 82;
        defense = 75;
        strength = 85;
        intellect = 70;
        baseHp = 110;
        category = 2;
        moveRange = 4;
        attackRange = 4;
        break;
      case 33:
        name = "\u5e9e\u989c";
        description = " \u6b64\u4eba\u751f\u5e73\u4e0d\u660e";
        skillLevels = BattleDataTables.skillLevelsR;
        attack = 93;
        defense = 80;
        strength = 91;
        intellect = 81;
        baseHp = 130;
        category = 3;
        moveRange = 4;
        attackRange = 1;
        break;
      case 34:
        name = "\u6768\u718a";
        description = " \u6b64\u4eba\u751f\u5e73\u4e0d\u660e";
        skillLevels = BattleDataTables.skillLevelsR;
        attack = 88;
        defense = 81;
        strength = 82;
        intellect = 74;
        baseHp = 130;
        category = 3;
        moveRange = 4;
        attackRange = 1;
        break;
      case 36:
        name = "\u5415\u501a";
        description = " \u6b64\u4eba\u751f\u5e73\u4e0d\u660e";
        attack = 88;
        defense = 81;
        strength = 82;
        intellect = 74;
        baseHp = 130;
        category = 3;
        moveRange = 4;
        attackRange = 1;
        break;
      // Largest baseHp of any preset at 180; with category 3 hp growth of 16, level 5 gives hp
      // 260.
      case 37:
        name = "\u7a0b\u4e8c";
        description = " \u6b64\u4eba\u751f\u5e73\u4e0d\u660e";
        skillLevels = BattleDataTables.skillLevelsR;
        attack = 68;
        defense = 81;
        strength = 77;
        intellect = 74;
        baseHp = 180;
        category = 3;
        moveRange = 4;
        attackRange = 1;
        break;
      case 38:
        name = "\u5510\u592a\u5c09";
        description = " \u6b64\u4eba\u751f\u5e73\u4e0d\u660e";
        skillLevels = BattleDataTables.skillLevelsI;
        attack = 90;
        defense = 93;
        strength = 97;
        intellect = 85;
        baseHp = 170;
        category = 3;
        moveRange = 4;
        attackRange = 1;
        break;
      case 39:
        name = "\u8521\u4e2d\u5c09";
        description = " \u6b64\u4eba\u751f\u5e73\u4e0d\u660e";
        skillLevels = BattleDataTables.skillLevelsK;
        attack = 98;
        defense = 90;
        strength = 88;
        intellect = 79;
        baseHp = 160;
        category = 3;
        moveRange = 4;
        attackRange = 1;
        break;
      case 40:
        name = "\u8463\u536b\u5c09";
        description = " \u6b64\u4eba\u751f\u5e73\u4e0d\u660e";
        skillLevels = BattleDataTables.skillLevelsR;
        attack = 92;
        defense = 86;
        strength = 80;
        intellect = 76;
        baseHp = 150;
        category = 3;
        moveRange = 4;
        attackRange = 1;
        break;
    }
    // Must follow the switch because it reads the category chosen there.
    applyGrowth();
    // Must follow applyGrowth. If run first, it would read growth rates of 0, store hp as plain
    // baseHp and leave the level term out of mp.
    recalculate();
  }

  /**
   * Sets the per-level growth rates from category. Any category outside 1 to 9 returns without
   * touching them, so they keep their current values, which are 0 on a new figure. attackGrowth and
   * defenseGrowth are only set here.
   */
  private void applyGrowth() {
    // Sets four rates per category. No case falls through, because each ends in a break or a
    // return.
    switch (category) {
      case 1:
        hpGrowth = 15;
        attackGrowth = 15;
        defenseGrowth = 11;
        intellectGrowth = 6;
        break;
      case 2:
        hpGrowth = 18;
        attackGrowth = 12;
        defenseGrowth = 8;
        intellectGrowth = 2;
        break;
      case 3:
        hpGrowth = 16;
        attackGrowth = 16;
        defenseGrowth = 9;
        intellectGrowth = 3;
        break;
      case 4:
        hpGrowth = 14;
        attackGrowth = 13;
        defenseGrowth = 8;
        intellectGrowth = 2;
        break;
      case 5:
        hpGrowth = 10;
        attackGrowth = 19;
        defenseGrowth = 9;
        intellectGrowth = 1;
        break;
      case 6:
        hpGrowth = 13;
        attackGrowth = 17;
        defenseGrowth = 10;
        intellectGrowth = 5;
        break;
      case 7:
        hpGrowth = 10;
        attackGrowth = 9;
        defenseGrowth = 8;
        intellectGrowth = 8;
        break;
      case 8:
        hpGrowth = 12;
        attackGrowth = 10;
        defenseGrowth = 8;
        intellectGrowth = 7;
        break;
      // default sits before case 9, but Java matches labels by value, so 9 still reaches its own
      // case. Since default returns and case 9 breaks, moving default last would not change
      // behavior.
      default:
        return;
      case 9:
        hpGrowth = 20;
        attackGrowth = 11;
        defenseGrowth = 8;
        intellectGrowth = 1;
        break;
    }
  }

  /**
   * Recomputes from the current fields on every call, so it can differ from the hp field if level
   * or growth changed since the last recalculate. Example: baseHp 130, hpGrowth 13 and level 2
   * give 156.
   */
  public final int getHp() {
    return baseHp + hpGrowth * level;
  }

  /**
   * Integer division truncates before the growth term is added. For example, intellect 56 gives
   * 112 / 3 = 37, plus 5 * level for category 6.
   */
  public final int getMp() {
    return ((2 * intellect) / 3) + (intellectGrowth * level);
  }

  /**
   * Refreshes the stored hp, blockGain and mp from the current stats and level. These fields are
   * snapshots, so they go stale after level, strength, intellect or the growth rates change until
   * this is called again. The no-argument constructor never calls it, which leaves hp, blockGain and
   * mp at 0.
   */
  public final void recalculate() {
    // Overwrites hp outright, so any other value a caller had written into the public field is
    // replaced on each call.
    hp = baseHp + hpGrowth * level;
    // The steps evaluate left to right with integer truncation at each one, so the ones digit of
    // strength is dropped first. For example, strength 83 gives 8, then 24, then 12. Strength 95
    // gives 9, then 27, then 13. Any strength from 80 to 89 yields the same blockGain.
    blockGain = (strength / 10 * 3 / 2);
    // Same truncating formula as getMp; intellect 85 at level 0 stores 170 / 3 = 56.
    mp = ((2 * intellect) / 3) + (intellectGrowth * level);
  }
}
