/**
 * Level table for Constant mode, one row per level from level 1: the drop delay in ms, then the
 * task counters, the lines to clear one, two, three and four at a time.
 */
public final class Levels {
   /**
    * One past the last level number, since play goes on to the next level while level < tableCount.
    */
   public static int tableCount = 51;

   /**
    * Returns the 205 ints initGame reads: the level's row, then 200 empty board cells.
    */
   public static int[] getLevel(int level) {
      // The delay falls by 13 ms a level, from 800 at level 1 to 163 at level 50; the counters
      // never fall from one level to the next.
      int[][] table = new int[][]{
         {800, 3, 0, 0, 0}, {787, 3, 0, 0, 0}, {774, 3, 0, 0, 0}, {761, 3, 1, 0, 0}, {748, 3, 1, 0, 0},
         {735, 4, 1, 0, 0}, {722, 4, 1, 0, 0}, {709, 4, 1, 0, 0}, {696, 4, 1, 0, 0}, {683, 4, 2, 1, 0},
         {670, 4, 2, 1, 0}, {657, 5, 2, 1, 0}, {644, 5, 2, 1, 0}, {631, 5, 2, 1, 0}, {618, 5, 2, 1, 0},
         {605, 5, 3, 1, 1}, {592, 5, 3, 1, 1}, {579, 6, 3, 2, 1}, {566, 6, 3, 2, 1}, {553, 6, 3, 2, 1},
         {540, 6, 3, 2, 1}, {527, 6, 4, 2, 1}, {514, 6, 4, 2, 1}, {501, 7, 4, 2, 1}, {488, 7, 4, 2, 2},
         {475, 7, 4, 3, 2}, {462, 7, 4, 3, 2}, {449, 7, 5, 3, 2}, {436, 7, 5, 3, 2}, {423, 8, 5, 3, 2},
         {410, 8, 5, 3, 2}, {397, 8, 5, 3, 2}, {384, 8, 5, 3, 2}, {371, 8, 6, 4, 3}, {358, 8, 6, 4, 3},
         {345, 9, 6, 4, 3}, {332, 9, 6, 4, 3}, {319, 9, 6, 4, 3}, {306, 9, 6, 4, 3}, {293, 9, 7, 4, 3},
         {280, 9, 7, 4, 3}, {267, 10, 7, 5, 3}, {254, 10, 7, 5, 4}, {241, 10, 7, 5, 4}, {228, 10, 7, 5, 4},
         {215, 10, 8, 5, 4}, {202, 10, 8, 5, 4}, {189, 11, 8, 5, 4}, {176, 11, 8, 5, 4}, {163, 11, 8, 6, 4}};
      // Items 5 to 204 stay 0, which is the empty board.
      int[] data = new int[205];

      for(int i = 0; i < 5; ++i) {
         // Level is 1-based and must be 1 to 50; 0 or 51 throws. For example, level 4 gives 761,
         // 3, 1, 0, 0.
         data[i] = table[level - 1][i];
      }

      return data;
   }
}
