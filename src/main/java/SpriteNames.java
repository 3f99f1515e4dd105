/**
 * Maps sprite names to integer indices and groups those indices into ten fixed lists. spriteNames
 * gives each name its index by its position, from 0 to 69. spriteIndexTable holds one int array
 * per row, and each element of a row is a position in spriteNames. The table is built once, when
 * the interface is initialized, by the builder in the nested Table class, which fills ten arrays
 * in turn and returns them in a set row order. A name is found as
 * spriteNames[spriteIndexTable[row][i]], so the two arrays must be changed together.
 */
public interface SpriteNames {
    /**
     * Order is the contract here: a name's index is its position. Inserting or removing a name
     * shifts every later index, and each builder value at or above that point must then be shifted
     * to match. Appending at the end keeps existing indices intact. The 70 names run from
     * force_creeping at 0 to stools_jump_lotusleaf at 69. The trailing comma is legal in an array
     * initializer and adds no element.
     */
    String[] spriteNames ={
            //玩家对象与可拾取对象的表现精灵
            "force_creeping",
            "force_changeDirect",
            "force_remember",
            "player",
            "cavalry_rabbit",
            "cavalry_tortoise",
            "cavalry_wildboar",
            "cavalry_dragon",
            "mapEat_lolly",
            "mapEat_meat",
            "mapEat_banana",
            "mapEat_apple",
            "mapEat_grape",
            "mapEat_heat",
            "mapEat_capsule",
            "mapEat_crystal",
            "mapEat_energy",
            "mapEat_smaMilk",
            "mapEat_bigMilk",
            //各种特效的表现精灵
            "effect_hit",
            "effect_getMapThing",
            "effect_smoke",
            "effect_vertigo",
            "effect_ice",
            "effect_dead",
            "effect_PlayerPhoto",
            "effect_addEXP",
            "effect_game_ui",
            //各种子弹
            "player_bullet",
            "cavalryBullet_snowball",
            "cavalryBullet_wave",
            //剩下的默认精灵
            "changeCavalry",
            "cameraMove",
            "dailog",
            "number",
            "stage",
            //接下来是关卡的敌人精灵
            "enemy2",
            "enemy4",
            "enemy5",
            "enemy7",
            "enemy8",
            "enemy10",
            "enemy13",
            "enemy14",
            "enemy15",
            "enemy16",
            "boss1",
            "boss2",
            "enemy_bullet_fart",
            "boss1_bullet_fireball",
            "boss1_bullet_fire",
            "boss1_bullet_stone",
            "boss2_bullet_wave",
            //其下面的为关卡地图的各种装饰与存在物品对象的精灵
            "mapAdorning_iceCream",
            "mapAdorning_flower2",
            "mapAdorning_coco",
            "mapAdorning_flower1",
            "mapAdorning_cloud2",
            "mapAdorning_plane",
            "mapAdorning_arrow",
            "organ_awl",
            "organ_fireball",
            "organ_flagstone",
            "organ_flower",
            "organ_sting",
            "stools_jump_stool1",
            "stools_jump_taxiway",
            "stools_jump_falling",
            "stools_jump_spring",
            "stools_jump_lotusleaf",
    };
    // One list of indices into spriteNames per table entry
    static int[][] spriteIndexTable = Table.buildSpriteIndexTable();

    /**
     * Holds the builder: MicroEmulator rewrites the game's classes with an ASM that breaks every
     * call to a static method of an interface.
     */
    final class Table {
    /**
     * Builds a new set of ten arrays on each call, filling each one slot by slot through a running
     * index, and returns them as rows 0 to 9. Nothing here checks that a value is below
     * spriteNames.length. Every value written is between 0 and 69, so all of them resolve to a
     * name.
     */
    static int[][] buildSpriteIndexTable() {
        // Each array's length equals the number of assignments that follow it, 56 here. One
        // assignment too many would throw ArrayIndexOutOfBoundsException while the interface
        // initializes. One too few would leave a trailing 0, which resolves to force_creeping
        // instead of failing.
        final int[] allEffect = new int[56];

        // index counts the filled slots and ends at 56, equal to the length. It is reset to 0
        // before each later array.
        int index = 0;
        // Opens with the map decoration block 53 to 59, mapAdorning_iceCream through
        // mapAdorning_arrow. Other rows keep only part of this block: fly starts at 54, and laser
        // keeps only 55 and 59.
        allEffect[index++] = 53;
        allEffect[index++] = 54;
        allEffect[index++] = 55;
        allEffect[index++] = 56;
        allEffect[index++] = 57;
        allEffect[index++] = 58;
        allEffect[index++] = 59;
        // From here begins the head that every row shares in this order: 0, 1, 2 (the three force
        // sprites), then 32 to 35 (cameraMove, dailog, number and stage).
        allEffect[index++] = 0;
        allEffect[index++] = 1;
        allEffect[index++] = 2;
        allEffect[index++] = 32;
        allEffect[index++] = 33;
        allEffect[index++] = 34;
        allEffect[index++] = 35;
        // The player and each cavalry are followed by their related sprites: 3 player, 28
        // player_bullet, 31 changeCavalry; 4 cavalry_rabbit, 29 cavalryBullet_snowball; 5
        // cavalry_tortoise, 30 cavalryBullet_wave; 6 cavalry_wildboar. redAndbel is the only row
        // without this group.
        allEffect[index++] = 3;
        allEffect[index++] = 28;
        allEffect[index++] = 31;
        allEffect[index++] = 4;
        allEffect[index++] = 29;
        allEffect[index++] = 5;
        allEffect[index++] = 30;
        allEffect[index++] = 6;
        // 8 to 27 is one unbroken run, mapEat_lolly through effect_game_ui, and all ten rows
        // contain it.
        allEffect[index++] = 8;
        allEffect[index++] = 9;
        allEffect[index++] = 10;
        allEffect[index++] = 11;
        allEffect[index++] = 12;
        allEffect[index++] = 13;
        allEffect[index++] = 14;
        allEffect[index++] = 15;
        allEffect[index++] = 16;
        allEffect[index++] = 17;
        allEffect[index++] = 18;
        allEffect[index++] = 19;
        allEffect[index++] = 20;
        allEffect[index++] = 21;
        allEffect[index++] = 22;
        allEffect[index++] = 23;
        allEffect[index++] = 24;
        allEffect[index++] = 25;
        allEffect[index++] = 26;
        allEffect[index++] = 27;
        // The entries after the shared run set this row apart: enemies 37, 48, 38, 42; stools 65,
        // 67, 68; boss1 (46) with its bullets 49 to 51; then enemies 43 and 44.
        allEffect[index++] = 37;
        allEffect[index++] = 48;
        allEffect[index++] = 38;
        allEffect[index++] = 42;
        allEffect[index++] = 65;
        allEffect[index++] = 67;
        allEffect[index++] = 68;
        allEffect[index++] = 46;
        allEffect[index++] = 49;
        allEffect[index++] = 50;
        allEffect[index++] = 51;
        allEffect[index++] = 43;
        allEffect[index++] = 44;
        // 7, cavalry_dragon, is the last element of allEffect, redAndbel, yellow and back. The
        // other six rows do not contain it.
        allEffect[index++] = 7;

        // 31 entries: 59, the shared head 0 to 35 without the player and cavalry group, the run 8
        // to 27, then 40 enemy8, 41 enemy10 and 7.
        final int[] redAndbel = new int[31];

        // This reset is required. Without it, the first write would go to slot 56 of a 31-slot
        // array and throw.
        index = 0;
        redAndbel[index++] = 59;
        redAndbel[index++] = 0;
        redAndbel[index++] = 1;
        redAndbel[index++] = 2;
        redAndbel[index++] = 32;
        redAndbel[index++] = 33;
        redAndbel[index++] = 34;
        redAndbel[index++] = 35;
        redAndbel[index++] = 8;
        redAndbel[index++] = 9;
        redAndbel[index++] = 10;
        redAndbel[index++] = 11;
        redAndbel[index++] = 12;
        redAndbel[index++] = 13;
        redAndbel[index++] = 14;
        redAndbel[index++] = 15;
        redAndbel[index++] = 16;
        redAndbel[index++] = 17;
        redAndbel[index++] = 18;
        redAndbel[index++] = 19;
        redAndbel[index++] = 20;
        redAndbel[index++] = 21;
        redAndbel[index++] = 22;
        redAndbel[index++] = 23;
        redAndbel[index++] = 24;
        redAndbel[index++] = 25;
        redAndbel[index++] = 26;
        redAndbel[index++] = 27;
        redAndbel[index++] = 40;
        redAndbel[index++] = 41;
        redAndbel[index++] = 7;

        // 52 entries. After the shared run it adds enemies 37, 48, 38, 40, the organs 60 and 62 to
        // 64, and the stools 65, 68 and 69. Index 69, stools_jump_lotusleaf, is the highest index
        // in any row and appears only in this row.
        final int[] yellow = new int[52];

        index = 0;
        yellow[index++] = 55;
        yellow[index++] = 56;
        yellow[index++] = 57;
        yellow[index++] = 58;
        yellow[index++] = 59;
        yellow[index++] = 0;
        yellow[index++] = 1;
        yellow[index++] = 2;
        yellow[index++] = 32;
        yellow[index++] = 33;
        yellow[index++] = 34;
        yellow[index++] = 35;
        yellow[index++] = 3;
        yellow[index++] = 28;
        yellow[index++] = 31;
        yellow[index++] = 4;
        yellow[index++] = 29;
        yellow[index++] = 5;
        yellow[index++] = 30;
        yellow[index++] = 6;
        yellow[index++] = 8;
        yellow[index++] = 9;
        yellow[index++] = 10;
        yellow[index++] = 11;
        yellow[index++] = 12;
        yellow[index++] = 13;
        yellow[index++] = 14;
        yellow[index++] = 15;
        yellow[index++] = 16;
        yellow[index++] = 17;
        yellow[index++] = 18;
        yellow[index++] = 19;
        yellow[index++] = 20;
        yellow[index++] = 21;
        yellow[index++] = 22;
        yellow[index++] = 23;
        yellow[index++] = 24;
        yellow[index++] = 25;
        yellow[index++] = 26;
        yellow[index++] = 27;
        yellow[index++] = 37;
        yellow[index++] = 48;
        yellow[index++] = 38;
        yellow[index++] = 40;
        // 60, organ_awl, appears only here and in back.
        yellow[index++] = 60;
        yellow[index++] = 62;
        yellow[index++] = 63;
        yellow[index++] = 64;
        yellow[index++] = 65;
        yellow[index++] = 68;
        yellow[index++] = 69;
        yellow[index++] = 7;

        // 53 entries, close to allEffect. It drops 58 from the decoration head, adds 40 and the
        // organs 60, 62 and 63, and leaves out the boss1 group and enemies 43 and 44.
        final int[] back = new int[53];

        index = 0;
        back[index++] = 53;
        back[index++] = 54;
        back[index++] = 55;
        back[index++] = 56;
        back[index++] = 57;
        back[index++] = 59;
        back[index++] = 0;
        back[index++] = 1;
        back[index++] = 2;
        back[index++] = 32;
        back[index++] = 33;
        back[index++] = 34;
        back[index++] = 35;
        back[index++] = 3;
        back[index++] = 28;
        back[index++] = 31;
        back[index++] = 4;
        back[index++] = 29;
        back[index++] = 5;
        back[index++] = 30;
        back[index++] = 6;
        back[index++] = 8;
        back[index++] = 9;
        back[index++] = 10;
        back[index++] = 11;
        back[index++] = 12;
        back[index++] = 13;
        back[index++] = 14;
        back[index++] = 15;
        back[index++] = 16;
        back[index++] = 17;
        back[index++] = 18;
        back[index++] = 19;
        back[index++] = 20;
        back[index++] = 21;
        back[index++] = 22;
        back[index++] = 23;
        back[index++] = 24;
        back[index++] = 25;
        back[index++] = 26;
        back[index++] = 27;
        back[index++] = 37;
        back[index++] = 48;
        back[index++] = 38;
        back[index++] = 40;
        back[index++] = 42;
        back[index++] = 60;
        back[index++] = 62;
        back[index++] = 63;
        back[index++] = 65;
        back[index++] = 67;
        back[index++] = 68;
        back[index++] = 7;

        // 48 entries. It starts at 54 and ends with 62, 65, 66 and 68. This is the only row that
        // uses 66, stools_jump_taxiway.
        final int[] fly = new int[48];

        index = 0;
        fly[index++] = 54;
        fly[index++] = 55;
        fly[index++] = 56;
        fly[index++] = 57;
        fly[index++] = 58;
        fly[index++] = 59;
        fly[index++] = 0;
        fly[index++] = 1;
        fly[index++] = 2;
        fly[index++] = 32;
        fly[index++] = 33;
        fly[index++] = 34;
        fly[index++] = 35;
        fly[index++] = 3;
        fly[index++] = 28;
        fly[index++] = 31;
        fly[index++] = 4;
        fly[index++] = 29;
        fly[index++] = 5;
        fly[index++] = 30;
        fly[index++] = 6;
        fly[index++] = 8;
        fly[index++] = 9;
        fly[index++] = 10;
        fly[index++] = 11;
        fly[index++] = 12;
        fly[index++] = 13;
        fly[index++] = 14;
        fly[index++] = 15;
        fly[index++] = 16;
        fly[index++] = 17;
        fly[index++] = 18;
        fly[index++] = 19;
        fly[index++] = 20;
        fly[index++] = 21;
        fly[index++] = 22;
        fly[index++] = 23;
        fly[index++] = 24;
        fly[index++] = 25;
        fly[index++] = 26;
        fly[index++] = 27;
        fly[index++] = 37;
        fly[index++] = 48;
        fly[index++] = 38;
        fly[index++] = 62;
        fly[index++] = 65;
        fly[index++] = 66;
        fly[index++] = 68;

        // 44 entries. After the shared run it holds 65, then the boss1 group 46, 49, 50, 51 and
        // enemies 43 and 44, the same tail that allEffect has before its final 7. Example:
        // laser[0] is 55, so row 5 starts with mapAdorning_coco.
        final int[] laser = new int[44];

        index = 0;
        laser[index++] = 55;
        laser[index++] = 59;
        laser[index++] = 0;
        laser[index++] = 1;
        laser[index++] = 2;
        laser[index++] = 32;
        laser[index++] = 33;
        laser[index++] = 34;
        laser[index++] = 35;
        laser[index++] = 3;
        laser[index++] = 28;
        laser[index++] = 31;
        laser[index++] = 4;
        laser[index++] = 29;
        laser[index++] = 5;
        laser[index++] = 30;
        laser[index++] = 6;
        laser[index++] = 8;
        laser[index++] = 9;
        laser[index++] = 10;
        laser[index++] = 11;
        laser[index++] = 12;
        laser[index++] = 13;
        laser[index++] = 14;
        laser[index++] = 15;
        laser[index++] = 16;
        laser[index++] = 17;
        laser[index++] = 18;
        laser[index++] = 19;
        laser[index++] = 20;
        laser[index++] = 21;
        laser[index++] = 22;
        laser[index++] = 23;
        laser[index++] = 24;
        laser[index++] = 25;
        laser[index++] = 26;
        laser[index++] = 27;
        laser[index++] = 65;
        laser[index++] = 46;
        laser[index++] = 49;
        laser[index++] = 50;
        laser[index++] = 51;
        laser[index++] = 43;
        laser[index++] = 44;

        // 48 entries, with 59 as its only decoration. Its tail 36, 38, 39, 41, 42 holds enemy2
        // (36) and enemy7 (39), which appear only in this row and stone2. The tail then has organs
        // 61 to 64 and stools 65, 67 and 68; 61, organ_fireball, is also limited to these two
        // rows.
        final int[] stone = new int[48];

        index = 0;
        stone[index++] = 59;
        stone[index++] = 0;
        stone[index++] = 1;
        stone[index++] = 2;
        stone[index++] = 32;
        stone[index++] = 33;
        stone[index++] = 34;
        stone[index++] = 35;
        stone[index++] = 3;
        stone[index++] = 28;
        stone[index++] = 31;
        stone[index++] = 4;
        stone[index++] = 29;
        stone[index++] = 5;
        stone[index++] = 30;
        stone[index++] = 6;
        stone[index++] = 8;
        stone[index++] = 9;
        stone[index++] = 10;
        stone[index++] = 11;
        stone[index++] = 12;
        stone[index++] = 13;
        stone[index++] = 14;
        stone[index++] = 15;
        stone[index++] = 16;
        stone[index++] = 17;
        stone[index++] = 18;
        stone[index++] = 19;
        stone[index++] = 20;
        stone[index++] = 21;
        stone[index++] = 22;
        stone[index++] = 23;
        stone[index++] = 24;
        stone[index++] = 25;
        stone[index++] = 26;
        stone[index++] = 27;
        stone[index++] = 36;
        stone[index++] = 38;
        stone[index++] = 39;
        stone[index++] = 41;
        stone[index++] = 42;
        stone[index++] = 61;
        stone[index++] = 62;
        stone[index++] = 63;
        stone[index++] = 64;
        stone[index++] = 65;
        stone[index++] = 67;
        stone[index++] = 68;

        // Same contents as stone, but its own array
        final int[] stone2 = new int[48];

        // Rows 6 and 7 are equal element by element but are not the same object, so a write into
        // one row does not show in the other. An edit to stone must be repeated here to keep the
        // two rows equal.
        index = 0;
        stone2[index++] = 59;
        stone2[index++] = 0;
        stone2[index++] = 1;
        stone2[index++] = 2;
        stone2[index++] = 32;
        stone2[index++] = 33;
        stone2[index++] = 34;
        stone2[index++] = 35;
        stone2[index++] = 3;
        stone2[index++] = 28;
        stone2[index++] = 31;
        stone2[index++] = 4;
        stone2[index++] = 29;
        stone2[index++] = 5;
        stone2[index++] = 30;
        stone2[index++] = 6;
        stone2[index++] = 8;
        stone2[index++] = 9;
        stone2[index++] = 10;
        stone2[index++] = 11;
        stone2[index++] = 12;
        stone2[index++] = 13;
        stone2[index++] = 14;
        stone2[index++] = 15;
        stone2[index++] = 16;
        stone2[index++] = 17;
        stone2[index++] = 18;
        stone2[index++] = 19;
        stone2[index++] = 20;
        stone2[index++] = 21;
        stone2[index++] = 22;
        stone2[index++] = 23;
        stone2[index++] = 24;
        stone2[index++] = 25;
        stone2[index++] = 26;
        stone2[index++] = 27;
        stone2[index++] = 36;
        stone2[index++] = 38;
        stone2[index++] = 39;
        stone2[index++] = 41;
        stone2[index++] = 42;
        stone2[index++] = 61;
        stone2[index++] = 62;
        stone2[index++] = 63;
        stone2[index++] = 64;
        stone2[index++] = 65;
        stone2[index++] = 67;
        stone2[index++] = 68;

        // 36 entries and no decoration head. It holds only the shared head 0 to 35 and the run 8
        // to 27, with 65 as its last element, so others[35] resolves to stools_jump_stool1.
        final int[] others = new int[36];

        index = 0;
        others[index++] = 0;
        others[index++] = 1;
        others[index++] = 2;
        others[index++] = 32;
        others[index++] = 33;
        others[index++] = 34;
        others[index++] = 35;
        others[index++] = 3;
        others[index++] = 28;
        others[index++] = 31;
        others[index++] = 4;
        others[index++] = 29;
        others[index++] = 5;
        others[index++] = 30;
        others[index++] = 6;
        others[index++] = 8;
        others[index++] = 9;
        others[index++] = 10;
        others[index++] = 11;
        others[index++] = 12;
        others[index++] = 13;
        others[index++] = 14;
        others[index++] = 15;
        others[index++] = 16;
        others[index++] = 17;
        others[index++] = 18;
        others[index++] = 19;
        others[index++] = 20;
        others[index++] = 21;
        others[index++] = 22;
        others[index++] = 23;
        others[index++] = 24;
        others[index++] = 25;
        others[index++] = 26;
        others[index++] = 27;
        others[index++] = 65;

        // 39 entries: 59, the shared run, then 47 boss2, 52 boss2_bullet_wave and 45 enemy16. This
        // is the only row that contains any of these three.
        final int[] appear = new int[39];

        index = 0;
        appear[index++] = 59;
        appear[index++] = 0;
        appear[index++] = 1;
        appear[index++] = 2;
        appear[index++] = 32;
        appear[index++] = 33;
        appear[index++] = 34;
        appear[index++] = 35;
        appear[index++] = 3;
        appear[index++] = 28;
        appear[index++] = 31;
        appear[index++] = 4;
        appear[index++] = 29;
        appear[index++] = 5;
        appear[index++] = 30;
        appear[index++] = 6;
        appear[index++] = 8;
        appear[index++] = 9;
        appear[index++] = 10;
        appear[index++] = 11;
        appear[index++] = 12;
        appear[index++] = 13;
        appear[index++] = 14;
        appear[index++] = 15;
        appear[index++] = 16;
        appear[index++] = 17;
        appear[index++] = 18;
        appear[index++] = 19;
        appear[index++] = 20;
        appear[index++] = 21;
        appear[index++] = 22;
        appear[index++] = 23;
        appear[index++] = 24;
        appear[index++] = 25;
        appear[index++] = 26;
        appear[index++] = 27;
        appear[index++] = 47;
        appear[index++] = 52;
        appear[index++] = 45;

        // The order of this list fixes the row numbers, from allEffect at 0 to appear at 9, with
        // stone at 6 and stone2 at 7. Reordering it changes which list each row number selects.
        return new int[][] {
                allEffect,
                redAndbel,
                yellow,
                back,
                fly,
                laser,
                stone,
                stone2,
                others,
                appear,
        };
    }
    }
}
