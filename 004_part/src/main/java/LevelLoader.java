/*
 * Loads game data from resource files. loadMapInfo or setMapInfo fills mapInfo with the tile ids a
 * level uses. loadTypeset then reads /game.dat into sprites, tile sets and pieces stored in the
 * PieceRegistry, and it needs mapInfo already set because containsTileId reads it. loadLevel reads
 * /map_<id>.dat into a Level of per-cell actor stacks, then places the hero, entities and moving
 * blocks, using the pieces registered by loadTypeset. The static cache holds block actors shared
 * between cells of the current level and is emptied at the start of each loadLevel.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

public final class LevelLoader {
   private Image image;
   private GameCanvas game;
   /**
    * Tile ids the current level uses, plus the three that loadMapInfo appends; stays null until
    * loadMapInfo or setMapInfo runs.
    */
   public byte[] mapInfo = null;
   /**
    * The first typeset load appends every piece, including nulls, so a registry index equals the
    * piece id; later loads overwrite slots by id instead.
    */
   public boolean firstLoad = true;
   private static ObjectVector cache;
   private ObjectVector imageCache;

   public LevelLoader(GameCanvas game) {
      this.game = game;
      cache = new ObjectVector();
   }

   /**
    * Images are cached in load order, so a miss assumes index equals the cache size; loadTypeset
    * asks for 0, 1, 2 and so on, which keeps this true. On failure the trace is printed and image
    * keeps its earlier value.
    */
   private void loadImage(int index) {
      try {
         if (this.imageCache == null) {
            this.imageCache = new ObjectVector();
         }

         if (this.imageCache.size <= index) {
            this.image = Image.createImage("/pic" + index + ".png");
            this.imageCache.add(this.image);
         } else {
            this.image = (Image)this.imageCache.elementAt(index);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A negative level keeps the current mapInfo, which is how setMapInfo reloads with -2. Any
    * failure inside is rethrown as one generic exception.
    */
   public final void loadTypeset(int level) throws Exception {
      try {
         if (level >= 0) {
            this.loadMapInfo(level);
         }

         InputStream in = new Object().getClass().getResourceAsStream("/game.dat");
         DataInputStream stream = new DataInputStream(in);
         // Each old piece is reset and its slot set to null, but the registry length stays, so
         // later loads can refill slots by id.
         PieceRegistry.getInstance().clearPieces();
         System.gc();
         byte imageCount = stream.readByte();
         byte spriteCount = stream.readByte();
         // Sprite numbering runs across all images: offset grows by each image's count, so images
         // with 5 and 3 sprites fill indices 0 to 4 and then 5 to 7.
         Sprite[] sprites = new Sprite[spriteCount];
         int offset = 0;

         for(int img = 0; img < imageCount; ++img) {
            this.loadImage(img);
            byte count = stream.readByte();

            for(int k = 0; k < count; ++k) {
               byte tileId = stream.readByte();
               short column = stream.readShort();
               short row = stream.readShort();
               // An unused tile still consumes its five bytes (id, column, row) but leaves a null
               // entry.
               if (this.containsTileId(tileId) && PieceRegistry.getInstance().getPiece(tileId) == null) {
                  sprites[offset + k] = new Sprite(img, column, row, this.image);
               } else {
                  sprites[offset + k] = null;
               }
            }

            offset += count;
            this.image = null;
            System.gc();
         }

         byte tileSetCount = stream.readByte();
         TileSet[] tileSets = new TileSet[tileSetCount];

         // Each set lists 1-based sprite indices. Any null sprite leaves the whole set null. Kind
         // 1 builds a quartered set, kind 2 a flat one, and other kinds also stay null.
         for(int set = 0; set < tileSetCount; ++set) {
            byte length = stream.readByte();
            byte frameHold = stream.readByte();
            byte kind = stream.readByte();
            Sprite[] parts = new Sprite[length];
            boolean complete = true;

            for(int k = 0; k < length; ++k) {
               if (kind == 1) {
                  parts[k] = sprites[stream.readByte() - 1];
                  if (parts[k] == null) {
                     complete = false;
                  }
               } else {
                  parts[k] = sprites[stream.readByte() - 1];
                  if (parts[k] == null) {
                     complete = false;
                  }
               }
            }

            if (complete) {
               if (kind == 1) {
                  tileSets[set] = new TileSet(parts, frameHold, 1);
               } else if (kind == 2) {
                  tileSets[set] = new TileSet(parts, frameHold, 0);
               }
            }
         }

         byte pieceCount = stream.readByte();

         // A piece's id is its position in the file. Every record has a type byte and four more
         // bytes (tile index, layer, solid, flipped). Types 2 and 3 add eight bytes: looping,
         // reversed, a short value, item kind, frame count, one ignored byte and collectable. That
         // is why a skipped record jumps 4 or 4 + 8 = 12 bytes.
         for(int id = 0; id < pieceCount; ++id) {
            byte type = stream.readByte();
            if (this.containsTileId(id) && PieceRegistry.getInstance().getPiece(id) == null) {
               int tileIndex = stream.readByte() - 1;
               byte layer = stream.readByte();
               boolean solid = this.toBoolean(stream.readByte());
               boolean flipped = this.toBoolean(stream.readByte());
               boolean looping = false;
               boolean reversed = false;
               int unusedValue = 0;
               boolean collectable = false;
               short value = 0;
               byte itemKind = 0;
               byte frameCount = 0;
               if (type == 2 || type == 3) {
                  looping = this.toBoolean(stream.readByte());
                  reversed = this.toBoolean(stream.readByte());
                  value = stream.readShort();
                  itemKind = stream.readByte();
                  frameCount = stream.readByte();
                  stream.readByte();
                  collectable = this.toBoolean(stream.readByte());
               }

               boolean isFirstPiece = false;
               if (id == 0) {
                  isFirstPiece = true;
               }

               // Piece 13 is forced to be non-solid whatever the file says.
               if (id == 13) {
                  solid = false;
               }

               Piece piece = null;
               // Type 1 is a Bridge over a tile set. Type 2 is an AnimatedBlock over a tile set,
               // and type 3 is an AnimatedBlock over a single sprite, so for type 3 the index
               // points into the sprite array. Any other type stores null.
               if (type == 1) {
                  piece = new Bridge(tileSets[tileIndex], layer, solid, flipped);
               } else if (type == 2) {
                  piece = new AnimatedBlock(tileSets[tileIndex], layer, solid, flipped, looping, value, reversed, frameCount, collectable, itemKind, isFirstPiece);
               } else if (type == 3) {
                  piece = new AnimatedBlock(sprites[tileIndex], layer, solid, flipped, looping, value, reversed, frameCount, collectable, itemKind, isFirstPiece);
               }

               // Pieces skipped on a later load are not written, so they stay null from
               // clearPieces.
               if (this.firstLoad) {
                  PieceRegistry.getInstance().addPiece(piece);
               } else {
                  PieceRegistry.getInstance().setPieceAt(piece, id);
               }
            } else {
               if (type != 2 && type != 3) {
                  stream.skipBytes(4);
               } else {
                  stream.skipBytes(12);
               }

               if (this.firstLoad) {
                  PieceRegistry.getInstance().addPiece(null);
               }
            }
         }

         System.gc();
         stream.close();
         // Cleared only after the whole file has been read, so a failed first load appends again
         // next time.
         this.firstLoad = false;
      } catch (Exception e) {
         throw new Exception("error while reading the typeset");
      }
   }

   /**
    * Reads the map grid, the hero, other entities, visibility changes, start facings and moving
    * blocks, in the order the file stores them. Counts piece 0 as stars.
    */
   public final Level loadLevel(Level previous, int mapId, int width, int height) throws Exception {
      int stars = 0;
      // Emptied so that block actors from the previous level are never reused.
      cache.removeAllElements();

      Level level;
      try {
         InputStream in = new Object().getClass().getResourceAsStream("/map_" + mapId + ".dat");
         DataInputStream stream = new DataInputStream(in);
         // The header is a size byte (the map is size by size cells), a progress short and an
         // ignored int; map 99 also carries a UTF string.
         byte size = stream.readByte();
         short progress = stream.readShort();
         stream.readInt();
         if (mapId == 99) {
            stream.readUTF();
         }

         if (previous == null) {
            level = new Level(size, this.game, width, height);
         } else {
            previous.clear();
            System.gc();
            level = new Level(size, this.game, width, height);
         }

         System.gc();
         this.game.setLevelProgress(progress, false);

         // Each cell stores a count byte and then that many piece ids, pushed bottom first onto a
         // stack created with 5 slots. An AnimatedBlock actor is shared through the cache, a
         // Bridge gets a fresh AnimatedActor, and any other piece pushes null.
         for(int row = 0; row < size; ++row) {
            for(int col = 0; col < size; ++col) {
               byte count = stream.readByte();

               for(int k = 0; k < count; ++k) {
                  byte pieceId = stream.readByte();
                  Piece piece = PieceRegistry.getInstance().getPiece(pieceId);
                  Actor actor = null;
                  if (piece instanceof AnimatedBlock) {
                     Actor cached = this.findCachedEntry(pieceId, piece);
                     if (cached == null) {
                        actor = new BlockActor((AnimatedBlock)piece);
                        cache.add(actor);
                     } else {
                        actor = cached;
                     }
                  } else if (piece instanceof Bridge) {
                     actor = new AnimatedActor((Bridge)piece);
                  }

                  if (level.stackAt(row, col) == null) {
                     level.setStack(row, col, new ActorStack(5));
                  }

                  level.stackAt(row, col).push(actor);
                  // Cells holding pieces 6, 9, 14, 21 or 18 are marked special.
                  if (piece instanceof AnimatedBlock && (piece == PieceRegistry.getInstance().getPiece(6) || piece == PieceRegistry.getInstance().getPiece(9) || piece == PieceRegistry.getInstance().getPiece(14) || piece == PieceRegistry.getInstance().getPiece(21) || piece == PieceRegistry.getInstance().getPiece(18))) {
                     level.markSpecial(row, col);
                  }

                  if (piece instanceof AnimatedBlock && piece == PieceRegistry.getInstance().getPiece(0)) {
                     ++stars;
                  }
               }
            }
         }

         // The hero is addressed by row, column and depth in that cell's stack, with depth 0 at
         // the bottom, and must be an AnimatedActor.
         byte heroRow = stream.readByte();
         byte heroCol = stream.readByte();
         byte heroDepth = stream.readByte();
         Actor hero = this.actorAt(level.stackAt(heroRow, heroCol), heroDepth);
         ((AnimatedActor)hero).enabled = true;
         // Difficulty 2 sets speed 10 and 1 sets 15; any other value sets 20.
         int difficulty = this.game.difficulty;
         if (difficulty == 2) {
            Bridge.setSpeed(10);
         } else if (difficulty == 1) {
            Bridge.setSpeed(15);
         } else {
            Bridge.setSpeed(20);
         }
         // the charge is capped by the speed, so it is given once the speed is set
         ((AnimatedActor)hero).addCharge(10);

         level.placeHero((AnimatedActor)hero, heroRow, heroCol);
         byte entityCount = stream.readByte();

         // Each entity record is a row, column, depth triple.
         for(int k = 0; k < entityCount; ++k) {
            byte row = stream.readByte();
            byte col = stream.readByte();
            byte depth = stream.readByte();
            level.placeEntity(this.actorAt(level.stackAt(row, col), depth), row, col);
         }

         byte shownCount = stream.readByte();

         for(int k = 0; k < shownCount; ++k) {
            // Java evaluates arguments left to right, so the first byte read is the row.
            level.showCell(stream.readByte(), stream.readByte());
         }

         byte facingCount = stream.readByte();

         // A start facing applies to the top actor of the cell.
         for(int k = 0; k < facingCount; ++k) {
            byte row = stream.readByte();
            byte col = stream.readByte();
            byte facing = stream.readByte();
            ((AnimatedActor)level.stackAt(row, col).peek()).setStartFacing(facing);
         }

         byte hiddenCount = stream.readByte();

         for(int k = 0; k < hiddenCount; ++k) {
            level.hideCell(stream.readByte(), stream.readByte());
         }

         byte blockCount = stream.readByte();

         // Each block record holds row, column and depth, two ignored bytes, then looping, path
         // index, path direction and path length, followed by that many row/column pairs.
         for(int k = 0; k < blockCount; ++k) {
            byte row = stream.readByte();
            byte col = stream.readByte();
            byte depth = stream.readByte();
            ActorStack stack = level.stackAt(row, col);
            Actor block = this.actorAt(stack, depth);
            stream.readByte();
            stream.readByte();
            boolean looping = this.toBoolean(stream.readByte());
            byte pathIndex = stream.readByte();
            byte pathDirection = stream.readByte();
            byte pathLength = stream.readByte();
            int[][] path = new int[pathLength][2];

            for(int p = 0; p < pathLength; ++p) {
               path[p][0] = stream.readByte();
               path[p][1] = stream.readByte();
            }

            // a block shared with other cells gets its own actor
            if (this.findCachedEntry(-1, block.getBlock()) != null) {
               block = new BlockActor((AnimatedBlock)block.getBlock());
               // The new actor replaces the old one directly in the stack slot, so the stack count
               // is unchanged.
               stack.actors[depth] = block;
            }

            int step;
            int delay;
            // Difficulty 2 gives step 2 and delay 2, difficulty 1 gives step 2 and delay 3, and
            // any other value gives step 1 and delay 5.
            if (difficulty == 2) {
               step = 2;
               delay = 2;
            } else if (difficulty == 1) {
               step = 2;
               delay = 3;
            } else {
               step = 1;
               delay = 5;
            }

            level.placeBlock(row, col, block, delay, step, path, pathIndex, pathDirection, looping);
         }

         stream.close();
      } catch (Exception e) {
         throw new Exception("error while reading the level: " + mapId);
      }

      // The stars count is stored only after the whole file has been read without error.
      level.stars = stars;
      this.game.setStarsLeft(stars);
      return level;
   }

   public static final ObjectVector getCache() {
      return cache;
   }

   /**
    * Returns the first cached actor whose block equals the piece. When that block is reversed it
    * returns null, so the caller builds a separate actor and reversed blocks never share one.
    */
   private Actor findCachedEntry(int pieceId, Piece piece) {
      Enumeration entries = cache.rewind();

      while(entries.hasMoreElements()) {
         Actor actor = (Actor)entries.nextElement();
         Piece block = actor.getBlock();
         if (block instanceof AnimatedBlock && piece.equals(block)) {
            if (((AnimatedBlock)block).reversed) {
               return null;
            }

            return actor;
         }
      }

      return null;
   }

   /**
    * The file is a count byte followed by that many ids, and three fixed ids are then appended. A
    * count of 4 gives 7 entries. A failure prints the trace instead of throwing.
    */
   public final void loadMapInfo(int level) {
      try {
         InputStream in = new Object().getClass().getResourceAsStream("/map_info_" + level + ".dat");
         DataInputStream stream = new DataInputStream(in);
         int length = stream.readByte();
         length += 3;
         this.mapInfo = new byte[length];

         int index;
         for(index = 0; index < length - 3; ++index) {
            this.mapInfo[index] = stream.readByte();
         }

         // tile ids 19, 7 and 12 are always available
         this.mapInfo[index++] = 19;
         this.mapInfo[index++] = 7;
         this.mapInfo[index] = 12;
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * This is a linear scan, and mapInfo must be set before it is called.
    */
   public final boolean containsTileId(int tileId) {
      boolean found = false;

      for(int k = 0; k < this.mapInfo.length; ++k) {
         if (tileId == this.mapInfo[k]) {
            found = true;
            break;
         }
      }

      return found;
   }

   public final void setMapInfo(byte[] mapInfo) throws Exception {
      this.mapInfo = mapInfo;
      this.loadTypeset(-2);
   }

   // returns the actor at the given depth, leaving the stack as it was
   public final Actor actorAt(ActorStack stack, int depth) {
      // Depth counts from the bottom. For example, with 4 actors and depth 1, the top 2 are
      // popped, the third from the top is read, and the 2 are pushed back in their old order.
      // Depth must be below count.
      int count = stack.count;
      int above = count - depth - 1;
      Actor[] removed = new Actor[above];

      for(int k = 0; k < above; ++k) {
         removed[k] = stack.pop();
      }

      Actor result = stack.peek();

      for(int k = above; k > 0; --k) {
         stack.push(removed[k - 1]);
      }

      return result;
   }

   /**
    * Any nonzero byte reads as true.
    */
   public final boolean toBoolean(int value) {
      if (value == 0) {
         return false;
      } else {
         return true;
      }
   }
}
