/*
 * Runs a falling-block puzzle on a 10-by-20 board held in a flat int grid, where 0 is empty and a
 * positive value picks the cell image drawn there. play drives everything: it starts, resumes or
 * restores a game, then loops once per frame, turning key states into a direction code for
 * handleInput. handleInput moves or rotates the current piece and calls dropPiece on a timer;
 * dropPiece locks the piece, clears full rows, scores them and sets state. render repaints only
 * the cells flagged in gridDirty, then draws the falling piece, the next-piece preview and the
 * score box. When state leaves 1, play shows menus and transitions, adjusts lives and level, and
 * saves or loads the whole game through a record store kept per mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Game state lives in public fields, and drawing goes through the GameView taken from CT.ct.main.
 * play is the only public method and reaches every private one, so the blocking animations and
 * menus stall the frame loop while they run.
 */
public final class ActionHandler {
   // each entry: size of the square, then size*size cells row by row
   public int[][] shapes = new int[][]{{3, 0, 1, 0, 0, 1, 0, 0, 1, 1}, {3, 0, 1, 0, 0, 1, 0, 1, 1, 0}, {2, 1, 1, 1, 1}, {3, 0, 1, 0, 1, 1, 0, 1, 0, 0}, {3, 0, 1, 0, 0, 1, 1, 0, 0, 1}, {3, 0, 1, 0, 1, 1, 1, 0, 0, 0}, {4, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0}};
   // per shape: empty columns, empty rows, used width, used height of the preview
   public int[][] previewOffsets = new int[][]{{1, 0, 2, 3}, {0, 0, 2, 3}, {0, 0, 2, 2}, {0, 0, 2, 3}, {1, 0, 2, 3}, {0, 0, 3, 2}, {2, 0, 1, 4}};
   public GameView game;
   /**
    * Shared canvas Graphics; every drawing method sets its own clip and restores the full-canvas
    * clip before returning.
    */
   public Graphics g;
   /**
    * Seeded from the clock, so the piece sequence differs from run to run.
    */
   public Random rnd = new Random(System.currentTimeMillis());
   /**
    * Current falling piece, indexed [column][row], a square of side shapeW.
    */
   public int[][] shape;
   /**
    * Next piece, shown in the preview box. While null, spawnBlock draws two pieces so the current
    * one is random too.
    */
   public int[][] shape2;
   /**
    * One-based index into shapes; cellImages[shapeId - 1] is the image used for the piece's cells
    * and for the grid cells it leaves when it locks.
    */
   public int shapeId;
   public int shapeId2;
   /**
    * Side of the current square, 2, 3 or 4 according to the shapes table.
    */
   public int shapeW;
   public int shapeWidth2;
   /**
    * 200 cells, index col + row * 10, with row 0 at the top of the board.
    */
   public int[] grid;
   /**
    * Cells that drawBoard repaints on its next call. Any change to grid, and any piece move, must
    * flag the cells it leaves, or their old image stays on screen.
    */
   public boolean[] gridDirty;
   public int state = 0;
   /**
    * Makes render repaint the whole background once, then it is cleared.
    */
   public boolean gridDirtyAll;
   /**
    * Set for each new piece. handleInput then skips whole calls while down (3) is held, and any
    * other input, including no key (0), clears it.
    */
   public boolean ignoreHeldDrop = true;
   public int previewTimer = 50;
   /**
    * Counts accepted repeats of the same horizontal direction, for auto-repeat in handleInput.
    */
   public int repeatCount;
   public boolean needRedrawHUD;
   public boolean classicMode = false;
   /**
    * Line counters indexed by chunk size minus one; in level mode they count down to 0, in
    * classicMode up.
    */
   public int[] chunkCounters;
   /**
    * Rows found full by findFullRows, in ascending row order.
    */
   public Vector fullRows;
   /**
    * Milliseconds between gravity steps when down is not held.
    */
   public int dropDelay;
   /**
    * Direction code of the previous frame, used to debounce moves and to rotate once per press.
    */
   public int lastDirection;
   public long lastDirTime;
   /**
    * Time of the last gravity step, compared with dropDelay or the 25 ms soft-drop delay.
    */
   public long dropTime;
   public int level;
   public int lives;
   public int score;
   public int lineCount;
   /**
    * Board cell of the top-left corner of the piece's square. y is negative while part of the
    * square is above the board.
    */
   public int x;
   public int y;
   /**
    * Indexed by direction code: 1 gives -1 (left) and 2 gives +1 (right). movePiece is only called
    * for those two codes.
    */
   public int[] moveDir = new int[]{0, -1, 1};

   /**
    * CT.ct.main and its graphics must already exist, since both are captured here once.
    */
   public ActionHandler() {
      this.game = CT.ct.main;
      this.g = this.game.graphics;
      // 10 columns times 20 rows.
      this.grid = new int[200];
      this.gridDirty = new boolean[200];
      this.fullRows = new Vector();
      this.chunkCounters = new int[4];
   }

   /**
    * Promotes the next piece to current and draws a new next piece. On a fresh game (shape2 null)
    * it first fills the next slot, so the current piece is random as well.
    */
   private void spawnBlock() {
      int index;
      if(this.shape2 == null) {
         index = ImageFactory.randomBelow(this.rnd, this.shapes.length);
         this.shapeId2 = index + 1;
         this.shapeWidth2 = this.shapes[index][0];
         this.shape2 = new int[this.shapeWidth2][this.shapeWidth2];
         int cell = 1;

         for(int row = 0; row < this.shapeWidth2; ++row) {
            for(int col = 0; col < this.shapeWidth2; ++col) {
               // The table lists cells row by row, but the array is stored [column][row].
               this.shape2[col][row] = this.shapes[index][cell];
               ++cell;
            }
         }
      }

      // The same array objects move over to the current slot, and shape2 then gets a fresh array.
      this.shape = this.shape2;
      this.shapeId = this.shapeId2;
      this.shapeW = this.shapeWidth2;
      index = ImageFactory.randomBelow(this.rnd, this.shapes.length);
      this.shapeId2 = index + 1;
      this.shapeWidth2 = this.shapes[index][0];
      this.shape2 = new int[this.shapeWidth2][this.shapeWidth2];
      int cell = 1;

      for(int row = 0; row < this.shapeWidth2; ++row) {
         for(int col = 0; col < this.shapeWidth2; ++col) {
            this.shape2[col][row] = this.shapes[index][cell];
            ++cell;
         }
      }

   }

   /**
    * Builds a new array turned 90 degrees clockwise on screen: cell (col, row) goes to (W-1-row,
    * col). Example: the 4-wide bar filling column 2 becomes row 2 across columns 0 to 3. shape
    * itself is left unchanged, so rotatePiece can drop the result if it does not fit.
    */
   private int[][] rotateShape() {
      int[][] rotated = new int[this.shapeW][this.shapeW];

      for(int row = 0; row < this.shapeW; ++row) {
         for(int col = 0; col < this.shapeW; ++col) {
            rotated[this.shapeW - row - 1][col] = this.shape[col][row];
         }
      }

      return rotated;
   }

   /**
    * Plays sound 2, then opens a square hole in the centre of every cell of the row, showing
    * gameBackground through a growing clip, with a 20 ms pause per step. With cellSize 12, half is
    * 7: step 0 draws nothing, and step 6 has offset 0 and size 12, so it covers the whole cell.
    */
   private void flashRow(int row) {
      this.game.midiPlayer.queueTrack(2, this.game.soundIndex);
      int half = 1 + this.game.cellSize / 2;

      for(int step = 0; step < half; ++step) {
         for(int col = 0; col < 10; ++col) {
            this.g.setClip(this.game.boardX + this.game.cellSize * col + half - step - 1, this.game.boardY + this.game.cellSize * row + half - step - 1, step * 2, step * 2);
            this.g.drawImage(this.game.gameBackground, 0, 0, 0);
         }

         this.game.flushGraphics();

         try {
            Thread.sleep(20L);
         } catch (Exception ignored) {
         }
      }

      // The clip is reset because drawBoard and render assume the full canvas when they draw
      // filled cells.
      this.g.setClip(0, 0, this.game.canvasWidth, this.game.canvasHeight);
   }

   // wipes the board cell by cell, row after row, revealing the given two lines of text
   private void showTransition(String[] lines) {
      // Off-screen copy of the board area: background shifted by the board origin, plus the
      // optional text. Each cell reveals it through a clip.
      Image buffer = Image.createImage(this.game.boardWidth, this.game.boardHeight);
      Graphics bufferGraphics = buffer.getGraphics();
      bufferGraphics.drawImage(this.game.gameBackground, -this.game.boardX, -this.game.boardY, 0);
      if(lines != null && lines.length > 1) {
         // Two text rows with a 2 px gap, centred vertically in the board.
         int top = (this.game.boardHeight - (this.game.textRenderer.glyphHeight * 2 + 2)) / 2;
         Image first = this.game.textRenderer.renderText(lines[0], -1);
         bufferGraphics.drawImage(first, (buffer.getWidth() - first.getWidth()) / 2, top, 0);
         Image second = this.game.textRenderer.renderText(lines[1], -1);
         bufferGraphics.drawImage(second, (buffer.getWidth() - second.getWidth()) / 2, top + this.game.textRenderer.glyphHeight + 2, 0);
         System.gc();
      }

      int cellSize = this.game.cellSize;
      int half = 1 + cellSize / 2;
      // Animation step of each cell, from 0 up to 2*half.
      int[] progress = new int[200];
      // Number of active columns per row. Entry i starts at 1 - i, so each row starts one frame
      // after the row above and the wipe moves diagonally. The extra 2*half entries need up to 28
      // + 2*half frames to reach 10. That keeps the loop running until row 19's last column, which
      // starts on frame 28, has finished its 2*half steps.
      int[] rowSteps = new int[20 + half * 2];

      for(int i = 0; i < 200; ++i) {
         progress[i] = 0;
      }

      int start = 1;

      for(int i = 0; i < 20 + half * 2; ++i) {
         rowSteps[i] = start;
         --start;
      }

      boolean done;

      do {
         done = true;

         for(int i = 0; i < 20 + half * 2; ++i) {
            if(rowSteps[i] < 10) {
               done = false;
               ++rowSteps[i];
            }
         }

         for(int row = 0; row < 20; ++row) {
            if(rowSteps[row] > 0) {
               for(int col = 0; col < rowSteps[row]; ++col) {
                  // Cell phases, with half 7 as the example: steps 1 to 6 grow a white square up
                  // to 12 px, steps 7 to 12 reveal the buffer through a square of 0 to 10 px, step
                  // 13 shows the whole cell, and at 14 nothing more is drawn.
                  if(progress[col + row * 10] < half * 2) {
                     ++progress[col + row * 10];
                  }

                  int size;
                  if((size = progress[col + row * 10]) > 0 && size < half) {
                     this.g.setClip(this.game.boardX + cellSize * col + half - size - 1, this.game.boardY + cellSize * row + half - size - 1, size * 2, size * 2);
                     // setColor takes RGB and ignores the top byte, so -1 paints white.
                     this.g.setColor(-1);
                     this.g.fillRect(this.game.boardX + cellSize * col + half - size - 1, this.game.boardY + cellSize * row + half - size - 1, size * 2, size * 2);
                  }

                  if(size > half - 1 && size < half * 2 - 1) {
                     size -= half;
                     this.g.setClip(this.game.boardX + cellSize * col + half - size - 1, this.game.boardY + cellSize * row + half - size - 1, size * 2, size * 2);
                     this.g.drawImage(buffer, this.game.boardX, this.game.boardY, 0);
                  }

                  if(size == half * 2 - 1) {
                     this.g.setClip(this.game.boardX + cellSize * col, this.game.boardY + cellSize * row, cellSize, cellSize);
                     this.g.drawImage(buffer, this.game.boardX, this.game.boardY, 0);
                  }
               }
            }
         }

         this.game.flushGraphics();

         try {
            Thread.sleep(10L);
         } catch (Exception ignored) {
         }
      } while(!done);

      System.gc();
      this.g.setClip(0, 0, this.game.canvasWidth, this.game.canvasHeight);
   }

   /**
    * Rows outside 0 to 19 are ignored. Every cell above the row moves down one row, the top row
    * becomes empty, and all moved cells are flagged dirty.
    */
   private void removeRow(int row) {
      if(row > -1 && row < 20) {
         if(row > 0) {
            // Walks backwards from the last cell of the row above, so each cell is copied before
            // the copy from the row above overwrites it.
            for(int cell = row * 10 - 1; cell > -1; --cell) {
               this.grid[cell + 10] = this.grid[cell];
               this.gridDirty[cell + 10] = true;
            }
         }

         // Row 0 has nothing above it, so it is always cleared. For row 0 this is the whole
         // removal.
         for(int col = 0; col < 10; ++col) {
            this.grid[col] = 0;
            this.gridDirty[col] = true;
         }

      }
   }

   /**
    * Rebuilds fullRows from scratch, scanning top to bottom.
    */
   private void findFullRows() {
      this.fullRows.removeAllElements();

      for(int row = 0; row < 20; ++row) {
         boolean full = true;

         for(int col = 0; col < 10; ++col) {
            // Any value below 1 counts as a gap.
            if(this.grid[col + row * 10] < 1) {
               full = false;
            }
         }

         if(full) {
            this.fullRows.addElement(new Integer(row));
         }
      }

   }

   /**
    * Brings in the next piece, centred horizontally with only the bottom row of its square on the
    * board. Each new piece costs one point, and the score never goes below 0.
    */
   private void resetPiece() {
      this.ignoreHeldDrop = true;
      this.spawnBlock();
      this.dropTime = System.currentTimeMillis();
      // Width 3 gives x 3, width 4 gives 3, and width 2 gives 4.
      this.x = (10 - this.shapeW) / 2;
      // Width 3 gives y -2, so rows 0 and 1 of the square start above the board.
      this.y = -this.shapeW + 1;
      this.previewTimer = 50;
      this.needRedrawHUD = true;
      --this.score;
      if(this.score < 0) {
         this.score = 0;
      }

   }

   /**
    * Level data of exactly 205 ints holds dropDelay, the four line counters, then the 200 grid
    * cells. Any other data falls back to a 700 ms delay and 20 single lines. classicMode ignores it
    * and starts empty at 1000 ms with counters at 0. shape and shape2 are cleared first so
    * resetPiece draws a fresh current and next piece.
    */
   private void initGame(int[] levelData) {
      // A fresh background is generated for every level start.
      this.game.gameBackground = ImageFactory.createBackground(this.game.canvasWidth, this.game.canvasHeight, false);
      this.gridDirtyAll = true;
      this.needRedrawHUD = true;
      this.state = 1;
      this.shape2 = null;
      this.shape = null;
      this.ignoreHeldDrop = true;
      // This runs before the grid is filled below, so nothing here checks that the new piece fits
      // the level's grid. It also takes the one-point charge from resetPiece.
      this.resetPiece();
      int i;
      if(this.classicMode) {
         this.dropDelay = 1000;
         this.chunkCounters[0] = 0;
         this.chunkCounters[1] = 0;
         this.chunkCounters[2] = 0;
         this.chunkCounters[3] = 0;

         for(i = 0; i < 200; ++i) {
            this.grid[i] = 0;
         }
      } else if(levelData != null && levelData.length == 205) {
         this.dropDelay = levelData[0];
         this.chunkCounters[0] = levelData[1];
         this.chunkCounters[1] = levelData[2];
         this.chunkCounters[2] = levelData[3];
         this.chunkCounters[3] = levelData[4];

         for(i = 0; i < 200; ++i) {
            this.grid[i] = levelData[i + 5];
         }
      } else {
         this.dropDelay = 700;
         this.chunkCounters[0] = 20;
         this.chunkCounters[1] = 0;
         this.chunkCounters[2] = 0;
         this.chunkCounters[3] = 0;

         for(i = 0; i < 200; ++i) {
            this.grid[i] = 0;
         }
      }

      for(i = 0; i < 200; ++i) {
         this.gridDirty[i] = true;
      }

      // Both timers restart, so the first gravity step waits a full dropDelay.
      this.lastDirTime = this.dropTime = System.currentTimeMillis();
      System.gc();
   }

   // trims empty edge columns and bottom rows, then checks bounds and collisions
   private boolean canPlace(int px, int py, int[][] piece, int size) {
      boolean result = true;
      int left = px;
      int right = px + size - 1;
      int bottom = py + size - 1;
      boolean leftFound = false;
      boolean rightFound = false;
      boolean bottomFound = false;

      // leftFound and rightFound stay true once set, so only leading empty columns move left in
      // and only trailing empty columns move right in. Example: the bar in column 2 of a 4-wide
      // square gives left = right = px + 2, so px can be as low as -2.
      for(int col = 0; col < size; ++col) {
         for(int row = 0; row < size; ++row) {
            if(piece[col][row] != 0) {
               leftFound = true;
            }

            if(piece[size - col - 1][row] != 0) {
               rightFound = true;
            }
         }

         if(!leftFound) {
            ++left;
         }

         if(!rightFound) {
            --right;
         }
      }

      // Only empty rows at the bottom are trimmed. The top is not checked, so a piece may stick
      // out above the board.
      for(int row = size - 1; row > -1; --row) {
         for(int col = 0; col < size; ++col) {
            if(piece[col][row] != 0) {
               bottomFound = true;
            }
         }

         if(!bottomFound) {
            --bottom;
         }
      }

      // After trimming, every filled cell lies in columns 0 to 9, so the flat index below cannot
      // wrap into a neighbouring row.
      if(left > -1 && right < 10 && bottom < 20) {
         boolean blocked = false;

         outer:
         for(int row = 0; row < this.shapeW; ++row) {
            for(int col = 0; col < this.shapeW; ++col) {
               int cell = col + px + (row + py) * 10;
               // Cells with a negative index are above the board and never collide.
               if(piece[col][row] != 0 && cell > -1 && cell < 200 && this.grid[cell] != 0) {
                  blocked = true;
                  break outer;
               }
            }
         }

         if(blocked) {
            result = false;
         }

         return result;
      } else {
         return false;
      }
   }

   /**
    * Shifts the piece by dx columns if it fits there, playing sound 1 on success. A blocked move
    * does nothing.
    */
   private void movePiece(int dx) {
      if(this.canPlace(this.x + dx, this.y, this.shape, this.shapeW)) {
         this.game.midiPlayer.queueTrack(1, this.game.soundIndex);

         // The cells under the old square are flagged so drawBoard repaints them from grid. render
         // then draws the piece at its new x.
         for(int row = 0; row < this.shapeW; ++row) {
            for(int col = 0; col < this.shapeW; ++col) {
               int cell = col + this.x + (row + this.y) * 10;
               if(cell > -1 && cell < 200) {
                  this.gridDirty[cell] = true;
               }
            }
         }

         this.x += dx;
      }

   }

   /**
    * One gravity step. If the piece can go one row lower it moves; otherwise it locks into grid,
    * clears rows, scores, and either spawns the next piece or ends the round through state.
    */
   private void dropPiece() {
      if(this.canPlace(this.x, this.y + 1, this.shape, this.shapeW)) {
         for(int row = 0; row < this.shapeW; ++row) {
            for(int col = 0; col < this.shapeW; ++col) {
               int cell;
               if((cell = col + this.x + (row + this.y) * 10) > -1 && cell < 200) {
                  this.gridDirty[cell] = true;
               }
            }
         }

         ++this.y;
      } else {
         for(int row = 0; row < this.shapeW; ++row) {
            for(int col = 0; col < this.shapeW; ++col) {
               int cell;
               // Filled cells still above the board are dropped when the piece locks.
               if((cell = col + this.x + (row + this.y) * 10) > -1 && cell < 200 && this.shape[col][row] != 0) {
                  this.grid[cell] = this.shapeId;
                  this.gridDirty[cell] = true;
               }
            }
         }

         this.findFullRows();
         if(this.fullRows.size() > 0) {
            // fullRows holds indices in ascending order. Removing one row only shifts the rows
            // above it, so later entries, which lie further down, keep their indices.
            for(int i = 0; i < this.fullRows.size(); ++i) {
               int fullRow = ((Integer)this.fullRows.elementAt(i)).intValue();
               this.flashRow(fullRow);
               this.removeRow(fullRow);
               // Each removal is drawn before the next row flashes, so the shift shows between
               // flashes.
               this.drawBoard();
               this.game.flushGraphics();
            }
         } else {
            // Sound 0 marks a landing that clears nothing.
            this.game.midiPlayer.queueTrack(0, this.game.soundIndex);
         }

         int remaining;
         if((remaining = this.fullRows.size()) > 0) {
            boolean idle;

            // Cleared lines are paid out greedily in chunks of 4, 3, 2 and 1. A chunk counts only
            // while its counter in chunkCounters is above zero, or always in classicMode. Example
            // in level mode with chunkCounters {2,0,0,0} and three lines cleared: no triple or
            // double is open, so two singles give 20 points and the third line gives nothing.
            // classicMode runs a single pass, so its largest matching chunk takes all the lines at
            // once.
            do {
               // The loop also stops once all four counters reach 0 in level mode. Lines left over
               // are then neither counted nor scored.
               idle = true;
               // Points follow 10 times the square of the chunk size: 4 lines give 160, 3 give 90,
               // 2 give 40 and 1 gives 10.
               if(remaining > 3 && (this.chunkCounters[3] > 0 || this.classicMode)) {
                  idle = false;
                  remaining -= 4;
                  this.lineCount += 4;
                  if(this.classicMode) {
                     ++this.chunkCounters[3];
                  } else {
                     --this.chunkCounters[3];
                  }

                  this.score += 160;
               } else if(remaining > 2 && (this.chunkCounters[2] > 0 || this.classicMode)) {
                  idle = false;
                  remaining -= 3;
                  this.lineCount += 3;
                  if(this.classicMode) {
                     ++this.chunkCounters[2];
                  } else {
                     --this.chunkCounters[2];
                  }

                  this.score += 90;
               } else if(remaining > 1 && (this.chunkCounters[1] > 0 || this.classicMode)) {
                  idle = false;
                  remaining -= 2;
                  this.lineCount += 2;
                  if(this.classicMode) {
                     ++this.chunkCounters[1];
                  } else {
                     --this.chunkCounters[1];
                  }

                  this.score += 40;
               } else if(remaining > 0 && (this.chunkCounters[0] > 0 || this.classicMode)) {
                  idle = false;
                  --remaining;
                  ++this.lineCount;
                  if(this.classicMode) {
                     ++this.chunkCounters[0];
                  } else {
                     --this.chunkCounters[0];
                  }

                  this.score += 10;
               }
            } while(!idle && this.chunkCounters[0] + this.chunkCounters[1] + this.chunkCounters[2] + this.chunkCounters[3] > 0 && !this.classicMode);
         }

         // lineCount counts cleared lines, and the remainder carries over. In classicMode, each
         // time it exceeds 10 the level rises and dropDelay shrinks by 100, stopping at 100
         // (reached from 1000 after nine steps). In level mode, passing 100 lines gives a life, up
         // to 9.
         if(this.classicMode) {
            if(this.lineCount > 10) {
               if(this.dropDelay > 100) {
                  this.dropDelay -= 100;
               }

               ++this.level;
               this.lineCount -= 10;
            }
         } else if(this.lineCount > 100) {
            if(this.lives < 9) {
               ++this.lives;
            }

            this.lineCount -= 100;
         }

         // In level mode, emptying every counter finishes the level (state 3) without spawning a
         // piece. In classicMode the counters only grow, so this never happens there.
         if(this.chunkCounters[0] + this.chunkCounters[1] + this.chunkCounters[2] + this.chunkCounters[3] == 0 && !this.classicMode) {
            this.state = 3;
         } else {
            this.resetPiece();
            // If the new piece already overlaps the grid at its spawn position, the round is lost
            // (state 2).
            if(!this.canPlace(this.x, this.y, this.shape, this.shapeW)) {
               this.state = 2;
            }

         }
      }
   }

   /**
    * Tries the rotated shape in the same square with no sideways adjustment. If it does not fit,
    * shape stays as it was.
    */
   private void rotatePiece() {
      int[][] rotated = this.rotateShape();
      if(this.canPlace(this.x, this.y, rotated, this.shapeW)) {
         this.game.midiPlayer.queueTrack(1, this.game.soundIndex);

         // Both shapes occupy the same W-by-W square, so flagging that square covers the old and
         // the new cells.
         for(int row = 0; row < this.shapeW; ++row) {
            for(int col = 0; col < this.shapeW; ++col) {
               int cell = col + this.x + (row + this.y) * 10;
               if(cell > -1 && cell < 200) {
                  this.gridDirty[cell] = true;
               }
            }
         }

         this.shape = rotated;
      }

      System.gc();
   }

   /**
    * Runs once per frame with the direction code from play. It handles moves, rotation and the
    * gravity timer.
    */
   private void handleInput(int direction) {
      // While ignoreHeldDrop is set and down is held, the whole call is skipped, gravity included,
      // until the key changes.
      if(!this.ignoreHeldDrop || direction != 3) {
         this.ignoreHeldDrop = false;
         long now = System.currentTimeMillis();
         int delay = this.dropDelay;
         // Holding down shortens the gravity delay to 25 ms.
         if(direction == 3) {
            delay = 25;
            this.needRedrawHUD = true;
         } else if(direction != this.lastDirection || now > this.lastDirTime + 50L) {
            if(direction != 1 && direction != 2) {
               // lastDirection is updated every frame, so holding rotate turns the piece only once
               // per press.
               if(direction == 4 && this.lastDirection != 4) {
                  this.rotatePiece();
               }
            } else {
               if(direction == this.lastDirection) {
                  ++this.repeatCount;
               } else {
                  this.repeatCount = 0;
               }

               // The piece moves on the first accepted step, skips the next two, then moves on
               // every accepted step about 50 ms apart. This gives a short pause before
               // auto-repeat.
               if(this.repeatCount == 0 || this.repeatCount > 2) {
                  this.movePiece(this.moveDir[direction]);
               }
            }

            this.lastDirTime = now;
         }

         this.lastDirection = direction;
         // Gravity runs whatever the input; direction 0 uses the normal dropDelay.
         if(now > this.dropTime + delay) {
            this.dropPiece();
            this.dropTime = now;
         }

      }
   }

   /**
    * Repaints only dirty cells. Filled cells draw with the full clip. Empty cells clip to the cell
    * and redraw gameBackground so only that cell's background shows. needClip tracks a narrowed
    * clip so it is widened only when needed and always before returning.
    */
   private void drawBoard() {
      int row = 0;
      int col = 0;
      boolean needClip = true;

      for(int cell = 0; cell < 200; ++cell) {
         if(this.gridDirty[cell]) {
            int px = this.game.boardX + col * this.game.cellSize;
            int py = this.game.boardY + row * this.game.cellSize;
            if(this.grid[cell] > 0) {
               if(needClip) {
                  this.g.setClip(0, 0, this.game.canvasWidth, this.game.canvasHeight);
                  needClip = false;
               }

               // A grid value v draws cellImages[v - 1].
               this.g.drawImage(this.game.cellImages[this.grid[cell] - 1], px, py, 0);
            } else {
               needClip = true;
               this.g.setClip(px, py, this.game.cellSize, this.game.cellSize);
               this.g.drawImage(this.game.gameBackground, 0, 0, 0);
            }

            this.gridDirty[cell] = false;
         }

         // col and row track the flat index so pixel positions need no division.
         if(++col > 9) {
            ++row;
            col = 0;
         }
      }

      if(needClip) {
         this.g.setClip(0, 0, this.game.canvasWidth, this.game.canvasHeight);
      }

   }

   /**
    * Draws one frame in this order: full background if requested, dirty board cells, the falling
    * piece over them, the preview countdown, then the score box. Only the full background is
    * repainted when gridDirtyAll is set; board cells are repainted only where gridDirty is
    * flagged. The piece is drawn every frame without flagging cells; its old cells are repainted
    * when a move flags them.
    */
   private void render() {
      if(this.gridDirtyAll) {
         this.gridDirtyAll = false;
         this.g.setClip(0, 0, this.game.canvasWidth, this.game.canvasHeight);
         this.g.drawImage(this.game.gameBackground, 0, 0, 0);
      }

      this.drawBoard();

      for(int row = 0; row < this.shapeW; ++row) {
         for(int col = 0; col < this.shapeW; ++col) {
            // Only the piece cells inside the board are drawn, so the part above the top stays
            // hidden.
            if(col + this.x > -1 && col + this.x < 10 && row + this.y > -1 && row + this.y < 20 && this.shape[col][row] != 0) {
               int px = this.game.boardX + (col + this.x) * this.game.cellSize;
               int py = this.game.boardY + (row + this.y) * this.game.cellSize;
               this.g.drawImage(this.game.cellImages[this.shapeId - 1], px, py, 0);
            }
         }
      }

      // Counts down once per frame from 50. For values 1 to 9 the preview box shows noiseImages
      // frames. On reaching 0 the next piece is painted there once. The timer then stays 0 until
      // resetPiece or resetFlags sets it back to 50.
      if(this.previewTimer > 0) {
         --this.previewTimer;
         if(this.previewTimer > 0) {
            if(this.previewTimer < 10) {
               this.g.drawImage(this.game.noiseImages[this.previewTimer / 2 % 3], this.game.nextBoxX, this.game.nextBoxY, 0);
            }
         } else {
            this.g.setClip(this.game.nextBoxX, this.game.nextBoxY, this.game.nextBoxWidth, this.game.nextBoxHeight);
            this.g.drawImage(this.game.gameBackground, 0, 0, 0);
            // Centres the next piece in a 4-cell preview box, skipping its empty edges. Example
            // for the bar (2 empty columns, width 1) with cellSize 12: left = nextBoxX + 3*12/2 -
            // 2*12 = nextBoxX - 6. Its column 2 then lands at nextBoxX + 18, centred in the
            // 48-pixel box.
            int left = this.game.nextBoxX + (4 - this.previewOffsets[this.shapeId2 - 1][2]) * this.game.cellSize / 2 - this.previewOffsets[this.shapeId2 - 1][0] * this.game.cellSize;
            int top = this.game.nextBoxY + (4 - this.previewOffsets[this.shapeId2 - 1][3]) * this.game.cellSize / 2 - this.previewOffsets[this.shapeId2 - 1][1] * this.game.cellSize;

            try {
               for(int row = 0; row < this.shapeWidth2; ++row) {
                  for(int col = 0; col < this.shapeWidth2; ++col) {
                     if(this.shape2[col][row] != 0) {
                        this.g.drawImage(this.game.cellImages[this.shapeId2 - 1], left + col * this.game.cellSize, top + row * this.game.cellSize, 0);
                     }
                  }
               }
            } catch (Exception ignored) {
            }
         }
      }

      // Score box rows from top: level, lives (left blank in classicMode because the box is
      // cleared first), score, then the four chunk counters for 1 to 4 lines.
      if(this.needRedrawHUD) {
         this.needRedrawHUD = false;
         this.g.setClip(this.game.scoreBoxX, this.game.scoreBoxY, this.game.scoreBoxWidth, this.game.scoreBoxHeight);
         this.g.drawImage(this.game.gameBackground, 0, 0, 0);
         this.game.drawNumber(this.level, this.game.numberRight, this.game.scoreRowY[0]);
         if(!this.classicMode) {
            this.game.drawNumber(this.lives, this.game.numberRight, this.game.scoreRowY[1]);
         }

         this.game.drawNumber(this.score, this.game.numberRight, this.game.scoreRowY[2]);
         this.game.drawNumber(this.chunkCounters[0], this.game.numberRight, this.game.scoreRowY[3]);
         this.game.drawNumber(this.chunkCounters[1], this.game.numberRight, this.game.scoreRowY[4]);
         this.game.drawNumber(this.chunkCounters[2], this.game.numberRight, this.game.scoreRowY[5]);
         this.game.drawNumber(this.chunkCounters[3], this.game.numberRight, this.game.scoreRowY[6]);
      }

      this.g.setClip(0, 0, this.game.canvasWidth, this.game.canvasHeight);
   }

   /**
    * Reads the layout saveGame writes, in the same order: ids, widths, each shape row by row, 200
    * grid cells, level, lives, lineCount, score, x, y, dropDelay and the four counters. Any
    * failure, such as a short record, returns false; fields read before it keep their new values.
    */
   private boolean loadGame() {
      boolean loaded = false;
      RecordStore store = null;

      try {
         // Each mode has its own store, "classic" for classicMode and "constant" otherwise.
         store = RecordStore.openRecordStore("Constant.SaveGame" + (this.classicMode?"classic":"constant"), true);
         // Only record 1 is read. An empty store returns false without touching any field.
         if(store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);
            this.shapeId = input.readInt();
            this.shapeId2 = input.readInt();
            this.shapeW = input.readInt();
            this.shapeWidth2 = input.readInt();
            // The arrays take their sizes from the widths just read.
            this.shape = new int[this.shapeW][this.shapeW];

            for(int row = 0; row < this.shapeW; ++row) {
               for(int col = 0; col < this.shapeW; ++col) {
                  this.shape[col][row] = input.readInt();
               }
            }

            this.shape2 = new int[this.shapeWidth2][this.shapeWidth2];

            for(int row = 0; row < this.shapeWidth2; ++row) {
               for(int col = 0; col < this.shapeWidth2; ++col) {
                  this.shape2[col][row] = input.readInt();
               }
            }

            for(int i = 0; i < 200; ++i) {
               this.grid[i] = input.readInt();
            }

            this.level = input.readInt();
            this.lives = input.readInt();
            this.lineCount = input.readInt();
            this.score = input.readInt();
            this.x = input.readInt();
            this.y = input.readInt();
            this.dropDelay = input.readInt();

            for(int i = 0; i < 4; ++i) {
               this.chunkCounters[i] = input.readInt();
            }

            loaded = true;
         }
      } catch (Throwable t) {
         loaded = false;
      }

      // The store is closed whether reading succeeded or not.
      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }

      System.gc();
      return loaded;
   }

   /**
    * Deletes this mode's save. A failure, including a store that does not exist, is ignored.
    */
   private void deleteSave() {
      try {
         RecordStore.deleteRecordStore("Constant.SaveGame" + (this.classicMode?"classic":"constant"));
      } catch (Exception ignored) {
      }

   }

   /**
    * Stores the full game state in the current mode's record store, to be read back by loadGame.
    */
   private void saveGame() {
      RecordStore store = null;

      // Deleting first makes the new record the first in a fresh store, so it gets record id 1,
      // the one loadGame reads.
      try {
         RecordStore.deleteRecordStore("Constant.SaveGame" + (this.classicMode?"classic":"constant"));
      } catch (Exception ignored) {
      }

      try {
         store = RecordStore.openRecordStore("Constant.SaveGame" + (this.classicMode?"classic":"constant"), true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(stream);
         // The order of writes must match loadGame exactly. Any change here needs the same change
         // there, or old saves will load wrongly.
         output.writeInt(this.shapeId);
         output.writeInt(this.shapeId2);
         output.writeInt(this.shapeW);
         output.writeInt(this.shapeWidth2);

         for(int row = 0; row < this.shapeW; ++row) {
            for(int col = 0; col < this.shapeW; ++col) {
               output.writeInt(this.shape[col][row]);
            }
         }

         for(int row = 0; row < this.shapeWidth2; ++row) {
            for(int col = 0; col < this.shapeWidth2; ++col) {
               output.writeInt(this.shape2[col][row]);
            }
         }

         for(int i = 0; i < 200; ++i) {
            output.writeInt(this.grid[i]);
         }

         output.writeInt(this.level);
         output.writeInt(this.lives);
         output.writeInt(this.lineCount);
         output.writeInt(this.score);
         output.writeInt(this.x);
         output.writeInt(this.y);
         output.writeInt(this.dropDelay);

         for(int i = 0; i < 4; ++i) {
            output.writeInt(this.chunkCounters[i]);
         }

         byte[] data = stream.toByteArray();
         store.addRecord(data, 0, data.length);
      } catch (Exception ignored) {
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }

      System.gc();
   }

   /**
    * Forces a complete redraw, including the preview countdown and the score box. It is called
    * after menus or transitions have painted over the canvas.
    */
   private void resetFlags() {
      this.gridDirtyAll = true;
      this.ignoreHeldDrop = true;
      this.previewTimer = 50;
      this.needRedrawHUD = true;

      for(int i = 0; i < 200; ++i) {
         this.gridDirty[i] = true;
      }

   }

   /**
    * Shows the winning text, wrapped into lines, through showMessage.
    */
   private void showEnding() {
      this.showMessage(Texts.wrapText(Texts.winText[this.game.langIndex]));
      System.gc();
   }

   /**
    * Shows lines over the animated background until fire is pressed. visible is how many lines fit
    * in (rows - 1) * cellSize pixels, at most lines.length. Example: rows 11, cellSize 16 and
    * glyphHeight 10 give 160 px, room for 16 lines.
    */
   private void showMessage(String[] lines) {
      int visible;
      if((visible = (this.game.background.rows - 1) * this.game.background.cellSize / this.game.textRenderer.glyphHeight) > lines.length) {
         visible = lines.length;
      }

      // Start of the text area when scrolling is needed, placed where the message area is centred
      // vertically.
      int top = (this.game.canvasHeight - (this.game.background.rows - 1) * this.game.background.cellSize) / 2;
      int first = 0;
      Image[] images = new Image[visible];

      for(int i = 0; i < visible; ++i) {
         images[i] = this.game.textRenderer.renderText(lines[i], 0xfffefefe);
      }

      boolean fits = false;
      // If every line fits, the text is centred and scrolling is turned off.
      if(lines.length * this.game.textRenderer.glyphHeight <= (this.game.background.rows - 1) * this.game.background.cellSize) {
         fits = true;
         top = (this.game.canvasHeight - this.game.textRenderer.glyphHeight * visible) / 2;
      }

      // Waits for keys to be released so the key that opened this screen does not close it at
      // once.
      this.game.waitKeysReleased();
      boolean exit = false;

      do {
         int keys = this.game.getKeyStates();
         if((keys & GameCanvas.FIRE_PRESSED) != 0) {
            exit = true;
         } else if(!fits) {
            // Scrolling moves the window by one line and renders only the line that enters. The
            // other images shift one slot along the array.
            if((keys & GameCanvas.UP_PRESSED) != 0) {
               if(first > 0) {
                  --first;

                  for(int i = visible - 1; i > 0; --i) {
                     images[i] = images[i - 1];
                  }

                  images[0] = this.game.textRenderer.renderText(lines[first], 0xfffefefe);
                  System.gc();
               }
            } else if((keys & GameCanvas.DOWN_PRESSED) != 0 && first + visible < lines.length) {
               ++first;

               for(int i = 0; i < visible - 1; ++i) {
                  images[i] = images[i + 1];
               }

               images[visible - 1] = this.game.textRenderer.renderText(lines[first + visible - 1], 0xfffefefe);
               System.gc();
            }
         }

         this.game.background.render();
         this.game.graphics.drawImage(this.game.background.buffer, 0, 0, 0);
         int lineHeight = this.game.textRenderer.glyphHeight;

         for(int i = 0; i < visible; ++i) {
            if(images[i] != null) {
               this.game.graphics.drawImage(images[i], (this.game.canvasWidth - images[i].getWidth()) / 2, top + lineHeight * i, 0);
            }
         }

         this.game.flushGraphics();
         this.game.limitFrameRate(25);
      } while(!exit);

      for(int i = 0; i < visible; ++i) {
         images[i] = null;
      }

      System.gc();
      this.game.waitKeysReleased();
   }

   /**
    * mode 0 starts a new game and deletes the save; other modes resume from the save, or start
    * afresh without one. variant 1 selects classicMode. state is 1 while playing, 2 when a new
    * piece cannot be placed, 3 when a level is cleared and 4 after the last level.
    */
   public final void play(int mode, int variant) {
      // Track numbers queued in this class run from 0 to 6, and -1 is also queued after menus.
      this.game.midiPlayer.loadTracks("s", 7);
      this.classicMode = variant == 1;
      // A new game clears lives, score, level and lineCount, then waits on a "Level N" menu before
      // play starts.
      if(mode == 0) {
         this.deleteSave();
         this.lives = this.classicMode?0:3;
         this.score = 0;
         this.level = 1;
         this.lineCount = 0;
         this.initGame(Levels.getLevel(this.level));
         this.render();
         this.game.midiPlayer.queueTrack(3, this.game.soundIndex);
         String[] options = new String[]{Texts.beginText[this.game.langIndex]};
         this.game.choiceDialog.showMenu(Texts.levelText[this.game.langIndex] + " " + this.level, options);
         this.game.midiPlayer.queueTrack(-1, this.game.soundIndex);
         this.resetFlags();
      } else if(!this.loadGame()) {
         this.deleteSave();
         this.lives = this.classicMode?0:3;
         this.score = 0;
         this.level = 1;
         this.initGame(Levels.getLevel(this.level));
      } else {
         // Resuming from a save: grid, pieces, position and counters come from the record. Only
         // the background, state, redraw flags and timers are rebuilt.
         this.game.gameBackground = ImageFactory.createBackground(this.game.canvasWidth, this.game.canvasHeight, false);
         this.state = 1;
         this.resetFlags();
         this.lastDirTime = this.dropTime = System.currentTimeMillis();
         System.gc();
      }

      boolean quit = false;

      // Each pass runs frames until state leaves 1 or a quit request arrives, then handles the
      // outcome below.
      do {
         boolean leave = false;

         do {
            int keys = this.game.getKeyStates();
            int direction = 0;
            // Direction codes: 1 left, 2 right, 4 up or fire (rotate), 3 down.
            if((keys & GameCanvas.LEFT_PRESSED) != 0) {
               direction = 1;
            } else if((keys & GameCanvas.RIGHT_PRESSED) != 0) {
               direction = 2;
            } else if((keys & (GameCanvas.UP_PRESSED | GameCanvas.FIRE_PRESSED)) != 0) {
               direction = 4;
            } else if((keys & GameCanvas.DOWN_PRESSED) != 0) {
               direction = 3;
            }

            // Star, hash, midletState 2 or a hidden canvas all count as a quit request, which
            // leads to the pause menu below.
            if(this.game.starPressed || this.game.hashPressed || CT.ct.midletState == 2 || this.game.hidden) {
               quit = true;
            }

            this.handleInput(direction);
            // In level mode the zero key ends the current level at once, as if it were cleared.
            if(!this.classicMode && this.game.zeroPressed) {
               leave = true;
               this.state = 3;
            }

            // A frame that changes state is not rendered; the outcome handling below redraws the
            // screen.
            if(this.state != 1) {
               leave = true;
            } else {
               this.render();
               this.game.flushGraphics();

               try {
                  Thread.sleep(10L);
               } catch (Exception ignored) {
               }
            }
         } while(!leave && !quit);

         String[] options;
         // state is still 1 only after a quit request, so this is the pause menu. Continue clears
         // quit and resumes.
         if(this.state == 1) {
            options = new String[]{Texts.continueText[this.game.langIndex], Texts.quitText[this.game.langIndex]};
            if(this.game.choiceDialog.showMenu(Texts.pauseText[this.game.langIndex], options) == 0) {
               quit = false;
               this.resetFlags();
            } else {
               // Quit saves the game, and since quit stays true, play returns.
               this.saveGame();
            }
         } else if(this.state == 2) {
            // Sound 4, then a two-line transition, and the code waits until the sound stops.
            this.game.midiPlayer.queueTrack(4, this.game.soundIndex);
            options = new String[]{Texts.youText[this.game.langIndex], Texts.loseText[this.game.langIndex]};
            this.resetFlags();
            this.render();
            this.showTransition(options);

            do {
               GameView.sleepTick();
            } while(this.game.midiPlayer.isPlaying());

            // cheatUnlocked keeps lives unchanged. Play goes on at 0 lives and ends below 0, so
            // classicMode, which starts at 0, ends on its first block-out.
            if(!this.game.cheatUnlocked) {
               --this.lives;
            }

            if(this.lives > -1) {
               this.game.midiPlayer.queueTrack(3, this.game.soundIndex);
               // The same level restarts from its level data, while score and lineCount carry
               // over.
               this.initGame(Levels.getLevel(this.level));
               this.render();
               String[] startOptions = new String[]{Texts.beginText[this.game.langIndex]};
               this.game.choiceDialog.showMenu(Texts.levelText[this.game.langIndex] + " " + this.level, startOptions);
               this.game.midiPlayer.queueTrack(-1, this.game.soundIndex);
               this.resetFlags();
            } else {
               this.game.midiPlayer.queueTrack(5, this.game.soundIndex);
               String[] endOptions = new String[]{Texts.okText[this.game.langIndex]};
               this.game.choiceDialog.showMenu(Texts.gameOverText[this.game.langIndex], endOptions);
               this.resetFlags();
               this.game.midiPlayer.queueTrack(-1, this.game.soundIndex);
               quit = true;
            }
         } else if(this.state == 3) {
            this.game.midiPlayer.queueTrack(6, this.game.soundIndex);
            // Levels 24 and 44 show a one-time message in place of the transition. Raising
            // extraItems keeps the message from repeating.
            if(this.level == 24 && this.game.extraItems < 1) {
               this.showMessage(Texts.wrapText(Texts.availableMessages[this.game.langIndex][0]));
               this.game.extraItems = 1;
            } else if(this.level == 44 && this.game.extraItems < 2) {
               this.showMessage(Texts.wrapText(Texts.availableMessages[this.game.langIndex][1]));
               this.game.extraItems = 2;
            } else {
               options = new String[]{Texts.levelText[this.game.langIndex], Texts.doneText[this.game.langIndex]};
               this.resetFlags();
               this.render();
               this.showTransition(options);
            }

            do {
               GameView.sleepTick();
            } while(this.game.midiPlayer.isPlaying());

            // After the last level in the Levels table, the ending text is shown, state becomes 4
            // and play returns.
            ++this.level;
            if(this.level < Levels.tableCount) {
               this.initGame(Levels.getLevel(this.level));
               this.render();
               this.game.midiPlayer.queueTrack(3, this.game.soundIndex);
               String[] startOptions = new String[]{Texts.beginText[this.game.langIndex]};
               this.game.choiceDialog.showMenu(Texts.levelText[this.game.langIndex] + " " + this.level, startOptions);
               this.game.midiPlayer.queueTrack(-1, this.game.soundIndex);
               this.resetFlags();
            } else {
               this.game.midiPlayer.queueTrack(5, this.game.soundIndex);
               this.showEnding();
               this.game.midiPlayer.queueTrack(-1, this.game.soundIndex);
               this.state = 4;
               quit = true;
            }
         }
      } while(!quit);
   }
}
