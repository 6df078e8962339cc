import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The playfield: a size x size grid of actor stacks (null = empty cell) drawn isometrically, the
 * hero, the enemies, the moving blocks and the rules of a level. draw is the only call per frame,
 * so it also advances the game while drawSprites is set.
 *
 * Rules where the loader leaves them open:
 * - A step costs one unit of the hero's charge, which the blue bar shows; with none left the hero
 *   dies. A collectable (item kind 1) adds its value to the charge as to the bar, and a special
 *   cell fills it up.
 * - The hero can climb at most one block (CLIMB) and drop any height. A cell with nothing to stand
 *   on, or with a piece that is not solid on top, is a fall.
 * - Enemies and moving blocks rest WAIT ticks in each cell, so the hero can step on a block.
 * - Walking into an enemy kills the hero, unless the fork is active (stats.value > 0); then the
 *   enemy dies. Enemies walk on in their facing and turn back where they cannot go on; they take
 *   the items they walk over.
 * - Shown cells are stop cells: the hero halts there and a dialog with the stop image stays open
 *   until '#' is pressed, while the rest of the level goes on. Hidden cells are walkable but not
 *   drawn until the hero has stood on them.
 * - The level is complete when the last star (piece 0) is taken.
 */
public final class Level {

    // One cell is drawn 24 px wide: a step moves a walker 12 px across and 6 px up or down.
    private static final int CELL = 12;
    private static final int CLIMB = 12;
    private static final int HERO_SPEED = 4;
    private static final int ENEMY_SPEED = 2;
    // ticks an enemy or a moving block rests in a cell before it goes on
    private static final int WAIT = 10;
    private static final int RESPAWN = 60;
    private static final int DYING = 12;
    // Facings 1..4 step up, right, down and left on the grid: '3', '9', '7' and '1' on the keypad.
    private static final int[] ROW_STEP = {-1, 0, 1, 0};
    private static final int[] COL_STEP = {0, 1, 0, -1};
    private static final int SPECIAL = 1, STOP = 2, SECRET = 4, HIDDEN = 8;

    private static int screenWidth, screenHeight;

    public int stars;
    public boolean drawSprites = true;
    public boolean dialogOpen = false;
    public Image stopImage;
    public Stats stats = new Stats();

    private GameCanvas game;
    private int size;
    private ActorStack[][] grid;
    private Actor[][][] start;
    private int[][] flags;
    private BlockActor[][] taken;
    private Mover hero;
    private Vector enemies = new Vector();
    private Vector blocks = new Vector();
    private int startStars, startCharge;
    private boolean touch = true;
    private int top, left, width, height, lineHeight, bottom;
    private int originX, originY;
    private boolean placed;
    private String banner1 = "", banner2 = "";
    private int bannerTicks;
    private int held = -1, pending = -1;
    private int dying;

    public Level(int size, GameCanvas game, int width, int height) {
        this.size = size;
        this.game = game;
        screenWidth = width;
        screenHeight = height;
        grid = new ActorStack[size][size];
        flags = new int[size][size];
        taken = new BlockActor[size][size];
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public final ActorStack stackAt(int row, int col) {
        return grid[row][col];
    }

    public final void setStack(int row, int col, ActorStack stack) {
        grid[row][col] = stack;
    }

    public final void markSpecial(int row, int col) {
        flags[row][col] |= SPECIAL;
    }

    public final void showCell(int row, int col) {
        flags[row][col] |= STOP;
    }

    public final void hideCell(int row, int col) {
        flags[row][col] |= SECRET;
    }

    public final void placeHero(AnimatedActor actor, int row, int col) {
        hero = new Mover(actor, row, col, HERO_SPEED, 1);
    }

    public final void placeEntity(Actor actor, int row, int col) {
        enemies.addElement(new Mover(actor, row, col, ENEMY_SPEED, 1));
    }

    /**
     * path[p] is the step (rows, cols) from waypoint p to waypoint p+1; the block stands at waypoint
     * pathIndex and walks the path in pathDirection (1 or -1), step px every delay ticks. At an end
     * a looping block starts over, any other turns back.
     */
    public final void placeBlock(int row, int col, Actor block, int delay, int step, int[][] path, int pathIndex, int pathDirection, boolean looping) {
        Mover m = new Mover(block, row, col, step, delay);
        m.path = path;
        m.startIndex = pathIndex;
        m.startDir = pathDirection;
        m.looping = looping;
        blocks.addElement(m);
    }

    public final void setTouchControl(boolean touch) {
        this.touch = touch;
    }

    // The line height and the top of the bottom HUD place the banner.
    public final void setBannerLayout(int lineHeight, int bottom) {
        this.lineHeight = lineHeight;
        this.bottom = bottom;
    }

    public final void setBounds(int top, int bottom, int left, int right) {
        this.top = top;
        this.left = left;
        width = screenWidth - left - right;
        height = screenHeight - top - bottom;
    }

    /**
     * The first call keeps the loaded layout as the start; every call puts the level back to it.
     */
    public final void restart() {
        AnimatedActor a = (AnimatedActor) hero.actor;
        if (start == null) {
            start = new Actor[size][size][];
            for (int r = 0; r < size; r++) {
                for (int c = 0; c < size; c++) {
                    if (grid[r][c] != null) {
                        start[r][c] = new Actor[grid[r][c].count];
                        System.arraycopy(grid[r][c].actors, 0, start[r][c], 0, grid[r][c].count);
                    }
                }
            }
            startStars = stars;
            startCharge = a.charge;
        }
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                grid[r][c] = null;
                if (start[r][c] != null) {
                    grid[r][c] = new ActorStack(5);
                    for (int k = 0; k < start[r][c].length; k++) {
                        grid[r][c].push(start[r][c][k]);
                    }
                }
                taken[r][c] = null;
                flags[r][c] &= ~HIDDEN;
                if ((flags[r][c] & SECRET) != 0) {
                    flags[r][c] |= HIDDEN;
                }
            }
        }
        hero.reset();
        for (int k = 0; k < enemies.size(); k++) {
            ((Mover) enemies.elementAt(k)).reset();
        }
        for (int k = 0; k < blocks.size(); k++) {
            ((Mover) blocks.elementAt(k)).reset();
        }
        a.clearCharge();
        a.addCharge(startCharge);
        stars = startStars;
        game.setStarsLeft(stars);
        dialogOpen = false;
        bannerTicks = 0;
        held = -1;
        pending = -1;
        dying = 0;
        placed = false;
        game.clearBackground();
        game.loadBackground();
    }

    public final void resetState() {
        held = -1;
        pending = -1;
        hero.progress = CELL;
        for (int k = 0; k < enemies.size(); k++) {
            ((Mover) enemies.elementAt(k)).progress = CELL;
        }
        for (int k = 0; k < blocks.size(); k++) {
            ((Mover) blocks.elementAt(k)).progress = CELL;
        }
    }

    public final void clear() {
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                if (grid[r][c] != null) {
                    grid[r][c].clear();
                }
            }
        }
        start = null;
        enemies.removeAllElements();
        blocks.removeAllElements();
    }

    public final void dispose() {
        clear();
        hero = null;
        stopImage = null;
    }

    public final void showBanner(String line1, String line2, int ticks) {
        banner1 = line1;
        banner2 = line2;
        bannerTicks = ticks;
    }

    public final void dismissDialog() {
        dialogOpen = false;
    }

    // The keys name screen directions; the second control scheme turns them a quarter.
    private void move(int direction, boolean start) {
        held = start ? (touch ? direction : (direction + 3) % 4) : -1;
        pending = held;
    }

    public final void moveUp(boolean start) {
        move(0, start);
    }

    public final void moveRight(boolean start) {
        move(1, start);
    }

    public final void moveDown(boolean start) {
        move(2, start);
    }

    public final void moveLeft(boolean start) {
        move(3, start);
    }

    // A tap still makes the one step it asked for.
    public final void stopMove() {
        held = -1;
    }

    public final boolean isBlocked() {
        return hero.progress < CELL;
    }

    public final void dropBubble(int col, int row) {
        BlockActor item = taken[row][col];
        if (item != null) {
            taken[row][col] = null;
            if (grid[row][col] == null) {
                grid[row][col] = new ActorStack(5);
            }
            // the item goes back under whoever stands on the cell
            ActorStack s = grid[row][col];
            Actor[] above = new Actor[s.count];
            int n = 0;
            while (s.peek() instanceof AnimatedActor) {
                above[n++] = s.pop();
            }
            s.push(item);
            while (n > 0) {
                s.push(above[--n]);
            }
        }
    }

    public final void draw(Graphics g) {
        if (drawSprites) {
            tick();
        }
        g.translate(left - g.getTranslateX(), top - g.getTranslateY());
        g.clipRect(0, 0, width, height);
        // the view follows the hero, and the background scrolls with it
        int p = CELL - hero.progress;
        int x = width / 2 - CELL - (hero.col - hero.row) * CELL - (hero.dRow - hero.dCol) * p;
        int y = height / 2 + CELL - (hero.col + hero.row) * CELL / 2 + (hero.dRow + hero.dCol) * p / 2;
        if (placed) {
            game.scrollBackground(x - originX, y - originY);
        }
        originX = x;
        originY = y;
        placed = true;
        game.paintTiledBackground(g, width, height);
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                ActorStack s = grid[r][c];
                if (s == null || (flags[r][c] & HIDDEN) != 0) {
                    continue;
                }
                x = originX + (c - r) * CELL;
                y = originY + (c + r) * CELL / 2;
                Mover m = slidingAt(r, c);
                if (m == null) {
                    s.drawAll(x, y, g);
                } else {
                    // the actors that moved are drawn on their way from the cell they left
                    p = CELL - m.progress;
                    s.drawWithOffset(x, y, (m.dRow - m.dCol) * p, -(m.dRow + m.dCol) * p / 2, m.lift * p / CELL, g, s.count - indexOf(s, m.actor));
                }
                for (int k = 0; k < s.count; k++) {
                    if (s.actors[k] instanceof BlockActor) {
                        ((BlockActor) s.actors[k]).reset();
                    }
                }
            }
        }
        g.setClip(0, 0, width, height);
        if (bannerTicks > 0) {
            y = (bottom - top) / 2 - lineHeight;
            g.setColor(0);
            g.fillRect(0, y - 2, width, 2 * lineHeight + 2);
            game.drawText(g, banner1, width / 2, y, 17);
            game.drawText(g, banner2, width / 2, y + lineHeight, 17);
        }
        if (dialogOpen) {
            g.setColor(0);
            g.fillRect(width / 2 - 20, height / 2 - 20, 40, 40);
            if (stopImage != null) {
                g.drawImage(stopImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            game.drawText(g, "#", width / 2, height / 2 + 12, 17);
        }
    }

    // One frame of play: animation, the hero's step, enemies and moving blocks.
    private void tick() {
        AnimatedActor a = (AnimatedActor) hero.actor;
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                for (int k = 0; grid[r][c] != null && k < grid[r][c].count; k++) {
                    grid[r][c].actors[k].update();
                }
            }
        }
        if (bannerTicks > 0) {
            bannerTicks--;
        }
        if (dying > 0) {
            if (a.shrinking) {
                a.shrinkAmount++;
            } else {
                a.tickBlink();
            }
            if (--dying == 0) {
                game.loseLife();
            }
            return;
        }
        if (!slide(hero) && !dialogOpen) {
            int direction = held >= 0 ? held : pending;
            pending = -1;
            if (direction >= 0) {
                stepHero(direction);
            }
        }
        for (int k = 0; k < enemies.size(); k++) {
            Mover m = (Mover) enemies.elementAt(k);
            if (!m.gone && !slide(m) && ++m.wait > WAIT) {
                m.wait = 0;
                stepEnemy(m);
            }
        }
        for (int k = 0; k < blocks.size(); k++) {
            Mover m = (Mover) blocks.elementAt(k);
            if (!slide(m) && ++m.wait > WAIT) {
                m.wait = 0;
                stepBlock(m);
            }
        }
        if (stats.total != a.charge) {
            stats.total = a.charge;
            game.markBarDirty();
        }
    }

    private void stepHero(int direction) {
        AnimatedActor a = (AnimatedActor) hero.actor;
        a.facing = direction + 1;
        int r = hero.row + ROW_STEP[direction];
        int c = hero.col + COL_STEP[direction];
        if (!free(r, c) || busy(hero.row, hero.col) || groundHeight(r, c) - groundHeight(hero.row, hero.col) > CLIMB) {
            return;
        }
        Actor t = grid[r][c] == null ? null : grid[r][c].peek();
        if (t instanceof AnimatedActor) {
            if (stats.value == 0) {
                die(false);
                return;
            }
            kill(t, r, c);
            t = grid[r][c].peek();
        }
        if (a.charge == 0) {
            die(false);
            return;
        }
        a.decrementCharge();
        game.countMove();
        if (isItem(t)) {
            grid[r][c].pop();
            AnimatedBlock b = (AnimatedBlock) t.getBlock();
            if (b.star) {
                game.setStarsLeft(--stars);
            } else {
                taken[r][c] = (BlockActor) t;
                if (b.itemKind == 1) {
                    a.addCharge(b.value);
                }
                game.onCollision((BlockActor) t, new Bubble(c, r, RESPAWN));
            }
        }
        int ground = groundIndex(grid[r][c]);
        boolean falls = ground < 0 || !grid[r][c].actors[ground].getBlock().solid;
        shift(hero, ROW_STEP[direction], COL_STEP[direction]);
        flags[r][c] &= ~HIDDEN;
        if (stars == 0) {
            game.startBonusPhase();
        } else if (falls) {
            die(true);
        } else if ((flags[r][c] & SPECIAL) != 0) {
            a.addCharge(Bridge.speed);
            game.onFailSound();
        } else if ((flags[r][c] & STOP) != 0) {
            dialogOpen = true;
            held = -1;
        }
    }

    private void stepEnemy(Mover m) {
        AnimatedActor a = (AnimatedActor) m.actor;
        int direction = a.facing - 1;
        int r = m.row + ROW_STEP[direction];
        int c = m.col + COL_STEP[direction];
        if (inside(r, c)) {
            ActorStack s = grid[r][c];
            Actor t = s == null ? null : s.peek();
            if (t == hero.actor) {
                if (stats.value > 0) {
                    kill(a, m.row, m.col);
                } else {
                    die(false);
                }
                return;
            }
            int ground = groundIndex(s);
            if (free(r, c) && !busy(m.row, m.col) && ground >= 0 && s.actors[ground].getBlock().solid && !(t instanceof AnimatedActor) && !(isItem(t) && ((AnimatedBlock) t.getBlock()).star)
                    && groundHeight(r, c) - groundHeight(m.row, m.col) <= CLIMB) {
                if (isItem(t)) {
                    s.pop();
                    taken[r][c] = (BlockActor) t;
                    game.onEnemyTakesItem((BlockActor) t, new Bubble(c, r, RESPAWN));
                }
                shift(m, ROW_STEP[direction], COL_STEP[direction]);
                return;
            }
        }
        a.facing = (direction + 2) % 4 + 1;
    }

    private void stepBlock(Mover m) {
        if (m.index + m.dir < 0 || m.index + m.dir > m.path.length) {
            if (m.looping) {
                m.index = m.dir > 0 ? 0 : m.path.length;
            } else {
                m.dir = -m.dir;
            }
        }
        int[] step = m.path[m.dir > 0 ? m.index : m.index - 1];
        int r = m.row + step[0] * m.dir;
        int c = m.col + step[1] * m.dir;
        // it waits while anything moves at either end, or while anything stands in its way
        if (free(r, c) && !busy(m.row, m.col) && (grid[r][c] == null || groundIndex(grid[r][c]) == grid[r][c].count - 1)) {
            shift(m, step[0] * m.dir, step[1] * m.dir);
            m.index += m.dir;
        }
    }

    private void kill(Actor enemy, int row, int col) {
        grid[row][col].pop();
        for (int k = 0; k < enemies.size(); k++) {
            if (((Mover) enemies.elementAt(k)).actor == enemy) {
                ((Mover) enemies.elementAt(k)).gone = true;
            }
        }
        game.onPopSound();
    }

    private void die(boolean sink) {
        AnimatedActor a = (AnimatedActor) hero.actor;
        a.shrinking = sink;
        a.shrinkAmount = 0;
        a.startBlink();
        game.onHitSound();
        game.vibrate(0, 300);
        dying = DYING;
        held = -1;
    }

    // Moves the mover's actor and all above it one cell on, where they slide in over CELL px.
    private void shift(Mover m, int dRow, int dCol) {
        ActorStack from = grid[m.row][m.col];
        int n = from.count - indexOf(from, m.actor);
        Actor[] group = new Actor[n];
        for (int k = n - 1; k >= 0; k--) {
            group[k] = from.pop();
        }
        m.row += dRow;
        m.col += dCol;
        if (grid[m.row][m.col] == null) {
            grid[m.row][m.col] = new ActorStack(5);
        }
        ActorStack to = grid[m.row][m.col];
        m.lift = from.stackHeight - to.stackHeight;
        for (int k = 0; k < n; k++) {
            to.push(group[k]);
        }
        m.dRow = dRow;
        m.dCol = dCol;
        m.progress = 0;
        m.wait = 0;
        // walkers standing on a moving block go along with it
        for (int k = 0; k <= enemies.size(); k++) {
            Mover w = k == enemies.size() ? hero : (Mover) enemies.elementAt(k);
            for (int j = 1; j < n; j++) {
                if (group[j] == w.actor) {
                    w.row = m.row;
                    w.col = m.col;
                }
            }
        }
    }

    private boolean slide(Mover m) {
        if (m.progress < CELL && ++m.wait >= m.delay) {
            m.wait = 0;
            m.progress = Math.min(CELL, m.progress + m.speed);
        }
        return m.progress < CELL;
    }

    private boolean inside(int r, int c) {
        return r >= 0 && c >= 0 && r < size && c < size;
    }

    private boolean free(int r, int c) {
        return inside(r, c) && !busy(r, c);
    }

    private boolean busy(int r, int c) {
        return slidingAt(r, c) != null;
    }

    private Mover slidingAt(int r, int c) {
        if (hero.progress < CELL && hero.row == r && hero.col == c) {
            return hero;
        }
        for (int k = 0; k < enemies.size() + blocks.size(); k++) {
            Mover m = (Mover) (k < enemies.size() ? enemies.elementAt(k) : blocks.elementAt(k - enemies.size()));
            if (!m.gone && m.progress < CELL && m.row == r && m.col == c) {
                return m;
            }
        }
        return null;
    }

    private static int indexOf(ActorStack s, Actor actor) {
        int k = s.count - 1;
        while (k > 0 && s.actors[k] != actor) {
            k--;
        }
        return k;
    }

    // Items are the pieces with an item kind, and the star.
    private static boolean isItem(Actor actor) {
        return actor instanceof BlockActor && (((AnimatedBlock) actor.getBlock()).itemKind > 0 || ((AnimatedBlock) actor.getBlock()).star);
    }

    // The top actor of a stack that is neither a walker nor an item, -1 if there is none.
    private static int groundIndex(ActorStack s) {
        int k = s == null ? -1 : s.count - 1;
        while (k >= 0 && (s.actors[k] instanceof AnimatedActor || isItem(s.actors[k]))) {
            k--;
        }
        return k;
    }

    private int groundHeight(int r, int c) {
        int h = 0;
        for (int k = groundIndex(grid[r][c]); k >= 0; k--) {
            h += grid[r][c].actors[k].getBlock().layer;
        }
        return h;
    }

    /**
     * The hero, an enemy or a moving block: its cell, and the slide into it from the cell it left.
     */
    private static final class Mover {
        Actor actor;
        int row, col, startRow, startCol;
        int dRow, dCol, lift;
        int progress = CELL;
        int speed, delay, wait;
        int[][] path;
        int index, dir, startIndex, startDir;
        boolean looping, gone;

        Mover(Actor actor, int row, int col, int speed, int delay) {
            this.actor = actor;
            this.row = startRow = row;
            this.col = startCol = col;
            this.speed = speed;
            this.delay = delay;
        }

        void reset() {
            row = startRow;
            col = startCol;
            index = startIndex;
            dir = startDir;
            progress = CELL;
            wait = 0;
            gone = false;
            if (actor instanceof AnimatedActor) {
                AnimatedActor a = (AnimatedActor) actor;
                a.resetFacing();
                a.stopBlink();
                a.shrinking = false;
                a.shrinkAmount = -1;
            }
        }
    }

    /**
     * value is the fork's power (0 when it has run out); total is the blue bar, capped like the
     * hero's charge.
     */
    public static final class Stats {
        public int value;
        public int total;

        public final void reset() {
            value = 0;
            total = 0;
        }

        public final void setValue(int value) {
            this.value = value;
        }

        public final void add(int n) {
            total += n;
            if (total > Bridge.speed) {
                total = Bridge.speed;
            }
        }
    }
}
