/*
 * Runs the game's one full-screen canvas as a state machine kept in the int field state: paint
 * draws the screen for the current state and steps its tick counters, and the key handlers change
 * state, menus and selections. The frame loop alternates between run and paint. run is first
 * entered on the thread from startThread, and after that through Display.callSerially at the end
 * of paint. run sleeps to pad each frame to frameMillis and then asks for a repaint. Screen
 * changes go through state 8, which draws a notice for one frame and then loads what nextState
 * asks for. During play the HUD redraws only the regions whose update flags are set; level
 * callbacks such as onCollision, loseLife and startBonusPhase set those flags, change score and
 * lives, and start the result sequence of state 6. Settings, best level and record score are read
 * from a six-record store at construction and written back by saveRecords.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable 
{    private String versionText;
    /**
     * Null between levels, after unloadLevel or releaseLevel; the play, pause, message and result
     * paths dereference it, so they may only run while a level is loaded.
     */
    public Level level;
    /**
     * Set by startThread and cleared by exitGame; paint draws the play state only while it is not
     * null.
     */
    public Thread frameThread=null;
    /**
     * False makes the next play, pause or message frame call paintBackground first; resetRegions
     * and enterLevel clear it so the whole frame is rebuilt.
     */
    public boolean backgroundDrawn=false;
    private boolean imagesLoaded=false;
    /**
     * Target length of one frame in milliseconds, used by sleepFrame to pad each frame.
     */
    private int frameMillis = 90;
    /**
     * The three sound modes also index soundItems: 0 plays effects, 1 plays looping background
     * music, 2 mutes MusicPlayer.
     */
    public static int SOUND_EFFECTS = 0, SOUND_MUSIC=1, SOUND_OFF = 2;
    /**
     * Starts at 18 so that the first paint runs paintSplash.
     */
    public int state = 18;
    /**
     * State 8 draws its notice while this is above zero, then performs the transition on the
     * following frame and resets it to 1.
     */
    private int loadingFrames=1;
    public MIDlet midlet;
    public Font font;
    public int selectedIndex = 0;
    /**
     * The paused menu redraws the level only inside the row strip stored here, which erases the
     * old highlight without a full repaint.
     */
    public int prevSelectedIndex = 0;
    /**
     * Index into volumeItems, from 0 to 2, passed to MusicPlayer as the playback volume.
     */
    private int volume = 1;
    private int soundMode = SOUND_EFFECTS;
    /**
     * 0 turns touch control on in the level, 1 turns it off; it is applied in startLevel and again
     * in finishOptions.
     */
    private int controlScheme = 0;
    /**
     * Index into difficultyItems; getLevelBonus takes 500 off at 0 and adds 500 at 2.
     */
    public int difficulty = 1;
    /**
     * The menu arrays are filled by loadMenu. Menu checks such as currentMenu.equals(optionItems)
     * compare array identity, because arrays do not override equals.
     */
    private final String menuItems[]=new String[5];
    private final String volumeItems[]=new String[3];
    private final String soundItems[]=new String[3];
    private final String controlItems[]=new String[2];
    private final String difficultyItems[]=new String[3];
    private final String optionItems[]=new String[6];
    private final String pauseItems[]=new String[3];
    private String playMenuItems[]=new String[3];
    /**
     * Target of the loading state 8: 1 starts pendingLevel, 3 opens help, 4 opens credits and 5
     * opens the ending.
     */
    private int nextState=-1;
    private int pendingLevel=-1;
    /**
     * Piece id currently drawn beside the help text. -1 means none, and the -2 set by showNotify
     * makes paintHelp repaint the whole frame.
     */
    private int shownHelpPiece=-1;
    private boolean paused=false;
    private String[] currentMenu=menuItems;
    /**
     * Changed only through setScore and the bonus step of state 6, both of which mark the score
     * region for redrawing.
     */
    public int curScore;
    private int lives;
    /**
     * Mirrors level.stats.value after item pickups and after the fork runs out.
     */
    private int levelProgress;
    /**
     * Top edge of the bottom HUD strip; showNotify recomputes it once the full-screen height is
     * known.
     */
    private int bottomHudY;
    private int hudMargin = 1;
    /**
     * barWidth, barTiles, tileX and barUnit are derived in paintBackground from the HUD image
     * sizes and used when paintHud draws the progress bar.
     */
    private int barWidth;
    private int barTiles;
    private int tileX;
    private int barUnit;
    /**
     * Each paintHud section draws only when its flag is set and then clears it. updateHud gates
     * the call to paintHud in play and result frames.
     */
    private boolean updateStars=true;
    private boolean updateTitle=true;
    private boolean updateScore=true;
    private boolean updateHud=true;
    private boolean updateFork=true;
    private boolean updateBar=true;
    private boolean updateLives=true;
    private Image hudAliceImage;
    private Image hudAliceReliefImage;
    private Image hudForkImage;
    private Image hudMainImage;
    private Image hudTopImage;
    private Image hudSideLeftImage;
    private Image hudSideRightImage;
    private Image hudTopTopImage;
    private Image hudEdgeTopLeftImage;
    private Image hudEdgeTopRightImage;
    private Image hudEdgeBottomLeftImage;
    private Image hudEdgeBottomRightImage;
    private BitmapFont bitmapFont;
    /**
     * Base end-of-level bonus for levels 1 to 25, indexed by level number minus one.
     */
    private int[] levelBonus={450,790,1300,1000,1300,2100,1700,1700,2200,2700,2900,2800,2700,3600,4400,4500,4000,5100,3400,5300,4100,3500,6000,4500,5500};
    /**
     * Frame counter whose meaning depends on the state, for example banner phases during play, the
     * result sequence in state 6, or the countdowns on the logo and game-over screens.
     */
    private int progressTicks=0;
    private boolean levelMusicStarted=false;
    private Image titleImage;
    /**
     * First visible line on the help and credits screens; on credits it also picks the animation
     * frame.
     */
    private int scrollPos=0;
    /**
     * Line count of the loaded help or credits page, read from textBundle.pageSize; it bounds
     * scrolling.
     */
    private int pageLines=-1;
    private LevelLoader levelLoader;
    /**
     * Piece ids shown beside successive help pages, indexed by countPassedThresholds. The same
     * array is passed to levelLoader.setMapInfo before help opens, so these pieces can be fetched
     * from PieceRegistry.
     */
    private byte helpPieces[]={20,0,1,6,19,7,8,5,11,10,12,13};
    private long startFrameTime;
    private long endFrameTime;
    /**
     * Bubbles waiting to be dropped back into the level; onCollision and onEnemyTakesItem add them
     * and updateBubbles releases them one at a time.
     */
    private Vector respawns;
    /**
     * Set when options are opened from the pause menu, so that finishOptions returns to the pause
     * menu instead of the main menu.
     */
    private boolean backFromOption=false;
    private boolean updateMenuTitle=false;
    /**
     * Frames the logo stays up before the second countdown in progressTicks begins.
     */
    private int logoWaitTicks=20;
    private Image logoImage;
    private int textHeight=11;
    private int menuWidth=120;
    /**
     * Eight text rows, 88 pixels with textHeight 11.
     */
    private int menuHeight=8*textHeight;
    /**
     * Computed at field initialisation from the current canvas size and again in showNotify, after
     * full-screen mode has taken effect.
     */
    private int menuDrawX=(getWidth()-menuWidth)/2;
    private int menuDrawY=getHeight()-menuHeight-4;
    /**
     * Five text rows, 55 pixels, used for the play and pause boxes.
     */
    public final int shortMenuHeight=5*textHeight;
    /**
     * Tick bounds of the result sequence in state 6. Ticks 0 to 9 show the score, 10 to 29 the
     * move count, 30 to 49 the bonus, and 50 to 69 the loading banner. Tick 80 loads the next
     * level and tick 81 resumes play; ticks 70 to 79 only redraw.
     */
    public byte scoreEnd=10;
    public byte movesEnd=30;
    public byte bonusEnd=50;
    public byte loadingEnd=70;
    public byte resumeTick=81;
    public byte nextLevelTick=80;
    /**
     * Incremented by countMove; each move takes 10 points off the end-of-level bonus.
     */
    private int moveCount=0;
    /**
     * Highest level reached, saved in the record store. When it is above 1 the play menu gains a
     * level-select entry.
     */
    private int maxGameLevel=1;
    private int selectedLevel=1;
    private int firstLevel=1;
    private int currentLevel=1;
    /**
     * Toggled by typing the code on the credits screen. While on, the star key during play jumps
     * to the bonus phase and the title shows two marker lines.
     */
    private boolean cheatOn=false;
    private String cheatInput="";
    private int maxScore=0;
    /**
     * Tiled play-field background image with its size and scroll offset, loaded by loadBackground
     * and drawn by paintTiledBackground.
     */
    private Image bkImage;
    private int bkWidth;
    private int bkHeight;
    private int bkX;
    private int bkY;
    /**
     * Timing shared by all frames: paint adds the milliseconds between frames into
     * millisThisSecond and runs its once-per-second work when the total passes 1000.
     */
    private static int framesThisSecond=0;
    private static long millisThisSecond=0L;
    private static long frameTime=0L;
    private static long lastFrameTime=0L;
    /**
     * Pixel sizes of the HUD frame around the play field, passed to level.setBounds.
     */
    private static int topHeight=30;
    private static int bottomHeight=28;
    private static int leftBorder=4;
    private static int rightBorder=4;
    /**
     * The fork is active after a kind-2 item is picked up. forkLeft counts down from 5 every two
     * seconds, and forkBlinkOn alternates each frame to blink its overlay.
     */
    private boolean forkActive=false;
    private int forkLeft=5;
    private int forkSeconds=0;
    private boolean forkBlinkOn=false;
    private int starsLeft=0;
    private Localization textBundle;
    /**
     * menuMusicPending asks state 4 to start the menu music on its next frame; menuMusicPlaying
     * records that it was started.
     */
    private boolean menuMusicPlaying=false;
    private boolean menuMusicPending=true;
    /**
     * Playback position of the background music, saved when the game pauses and used as the start
     * point when the music is played again.
     */
    private long backgroundMusicPosition=0L;
    private boolean backgroundMusicPlaying=false;
    private int secondsCount=0;
    private String creditLines[];
    private Image moleImage;
    private Image hudMoleBubbleImage;
    private Image fountainImage;
    private long sleepTime;
    /**
     * Set once the intro message of a level has been dismissed, so paint does not show it again
     * for that level.
     */
    private boolean messageShown=false;
    private Random random;

  public GameCanvas(MIDlet midlet)
  {
    // Full-screen mode is set before bottomHudY is derived from getHeight below.
    setFullScreenMode(true);
    this.midlet=midlet;
    // Settings are read before the menus and the sound are set up, so the saved volume, sound mode
    // and difficulty are used from the first frame.
    loadSettings();
    this.versionText="v"+this.midlet.getAppProperty("MIDlet-Version")+" AB-(51)";
    this.textBundle=Localization.getInstance(this, 0);
    this.textBundle.setHint(this.versionText);
    try{
      // If the logo cannot be loaded, logoImage stays null.
      this.logoImage=Image.createImage("/LOGO.png");
    }
    catch(IOException _ex) { }
    font=Font.getFont(0, 0, 8);
    lives=3;
    bottomHudY=getHeight()-bottomHeight;
    levelLoader=new LevelLoader(this);
    Image fontImage = null;
    try
    {
      fontImage = Image.createImage("/image_font.png");
    }
    catch(IOException ex)
    {
      System.out.println("E007");
    }
    // If the font image failed to load, the bitmap font is created with a null image.
    bitmapFont=new BitmapFont(fontImage, 5, 7, 0);
    // This table is handed to the bitmap font unchanged as its specialChars array.
    int[] arr={225,64,193,64,233,65,201,65,237,66,205,66,243,67,211,67,250,68,218,
            68,161,69,191,70,241,71,209,71,46,13,228,72,196,72,246,73,214,73,252,74,220,74,223,75,123,76,125,77,
            180,6,224,79,192,79,244,80,212,80,232,81,200,81,269,82,268,82,382,83,381,83,345,84,344,84,367,85,366,85,
            283, 86, 282, 86,253,87,221,87,353,88,352,88,328,89,327,89};
    bitmapFont.specialChars=arr;
    // The frame loop is started here, with state 18, so the first frame is the splash screen.
    startThread();
    respawns=new Vector();
    // Score, lives and the current level start from their initial values; no level is loaded yet,
    // so the stats reset is skipped.
    resetGame();
    random=new Random();
  }


  /**
   * State 17 lets textBundle draw the language list and handle its keys.
   */
  public final void openLanguageScreen()
  {
    textBundle.loadPage("TEXT_Lang", true);
    state=17;
  }
    
  public final void showLoading()
  {
    state=18;
  }

  
  /**
   * Returns to the splash state with its tick counter at zero, so paintSplash runs again from its
   * first step.
   */
  public final void resetMenuState()
  {
    progressTicks=0;
    state=18;
    selectedIndex=0;
  }

  
  public final void quitGame()
  {
    exitGame();
  }

  
  /**
   * Text pages are loaded before loadMenu reads menu strings from them.
   */
  public final void loadMenuTexts()
  {
    textBundle.loadPage("TEXT_Other", true);
    textBundle.loadPage("TEXT_Perm", true);
    textBundle.loadPage("TEXT_Lang", true);
    textBundle.loadPage("TEXT_Game", true);
    loadMenu(true);
  }


  /**
   * Score goes to 0, lives to 3 and the level back to firstLevel; the HUD regions are flagged for
   * redrawing.
   */
  private void resetGame()
  {
    resetGameState();
    setScore(0);
    setLives(3);
    currentLevel=firstLevel;
  }


  /**
   * Flags all HUD regions and resets the level statistics and the fork, but only when a level is
   * loaded.
   */
  private void resetGameState()
  {
    resetRegions();
    levelProgress=0;
    if(level!=null)
    {
      level.stats.reset();
      forkActive=false;
      forkLeft=5;
    }
  }


  /**
   * With true it loads the menu page and fills every menu array; with false it unloads the page
   * and nulls only the main and play menu entries.
   */
  private void loadMenu(boolean loadMenuItems)
  {
    if(loadMenuItems)
    {
      textBundle.loadPage("TEXT_Menu", true);
      menuItems[0]=textBundle.getString("MM1");
      menuItems[1]=textBundle.getString("MM2");
      menuItems[2]=textBundle.getString("MM3");
      menuItems[3]=textBundle.getString("MM4");
      menuItems[4]=textBundle.getString("MM5");
      volumeItems[0]=textBundle.getString("SM1");
      volumeItems[1]=textBundle.getString("SM2");
      volumeItems[2]=textBundle.getString("SM3");
      soundItems[0]=textBundle.getString("SMM1");
      soundItems[1]=textBundle.getString("SMM2");
      soundItems[2]=textBundle.getString("SM4");
      controlItems[0]=textBundle.getString("CM1");
      controlItems[1]=textBundle.getString("CM2");
      difficultyItems[0]=textBundle.getString("DM1");
      difficultyItems[1]=textBundle.getString("DM2");
      difficultyItems[2]=textBundle.getString("DM3");
      // Option rows are ordered so that paintMenu can append volume, sound mode, controls,
      // difficulty and locale to rows 0 to 4; row 5 is the back entry.
      optionItems[0]=textBundle.getString("OM1");
      optionItems[1]=textBundle.getString("OM5");
      optionItems[2]=textBundle.getString("OM2");
      optionItems[3]=textBundle.getString("OM3");
      optionItems[4]=textBundle.getString("OM4");
      optionItems[5]=textBundle.getString("P1");
      pauseItems[0]=textBundle.getString("IM1");
      pauseItems[1]=textBundle.getString("MM2");
      pauseItems[2]=textBundle.getString("IM3");
      // Builds the play menu without switching to it.
      buildPlayMenu(false);
    }
    else
    {
      textBundle.loadPage("TEXT_Menu", false);
      for(int i=0;i< menuItems.length;i++)
        menuItems[i]=null;
      
      for(int i=0;i<playMenuItems.length;i++)
        playMenuItems[i]=null;
    }
  }


  // Marks every HUD region for redrawing.
  private void resetRegions()
  {
    updateStars=true;
    updateHud=true;
    updateScore=true;
    updateLives=true;
    updateFork=true;
    updateBar=true;
    updateTitle=true;
    // Also forces the full HUD background to be repainted.
    backgroundDrawn=false; 
  }


  /**
   * Counts the leading thresholds at or below position and stops at the first larger one, so the
   * thresholds must be ascending. For example, with thresholds {0, 9, 17} a position of 10 gives
   * 2.
   */
  private int countPassedThresholds(int position)
  {
    int count=0;
    int[] thresholds=textBundle.pageIndices;
    for(int k=0;k<thresholds.length;k++)
      if(position>=thresholds[k])
        count++;
     else
        break;
       
    return count;
  }


  /**
   * Order matters: the respawn queue and the piece registry are cleared before the level is
   * disposed, and the reference is dropped before System.gc so the level's memory can be
   * reclaimed.
   */
  private void unloadLevel()
  {
    respawns.removeAllElements();
    progressTicks=0;
    updateHud=true;
    PieceRegistry.getInstance().clearPieces();
    level.dispose();
    level=null;
    System.gc();
    progressTicks=-1;
    // Lets the next level start its music again when its first play frame runs.
    levelMusicStarted=false;
  }


  // Levels above 25 lead to the ending screen, no lives left to game over.
  private void handleLevelResult(int levelNumber)
  {
    if(levelNumber>25&&lives>0)
    {
      unloadLevel();
      nextState=5;
      state=8;
      progressTicks=0;
    }
    else if(levelNumber<=25&&lives>0)
    {
      startLevel(levelNumber);
      // maxGameLevel only ever grows, and every new maximum is saved right away.
      if(levelNumber<=25&&levelNumber>maxGameLevel)
      {
        maxGameLevel=levelNumber;
        saveRecords();
      }
    }
    else
    {
      unloadLevel();
      state=10;
      progressTicks=0;
    }
    // The stop image is loaded once for each level object, from "/STOP.dat".
    if(level!=null&&level.stopImage==null)
      level.stopImage=loadImage("STOP");
    startThread();
  }


  /**
   * Clears the pieces of the previous level and frees memory before loading the typeset and the
   * level. The old level object is passed to loadLevel, and the result replaces it. Load errors
   * are printed and not thrown on.
   */
  private void startLevel(int levelNumber)
  {
    try
    {
      PieceRegistry.getInstance().clearPieces();
      System.gc();
      levelLoader.loadTypeset(levelNumber);
      level=levelLoader.loadLevel(level, levelNumber, getWidth(), getHeight());
      if (controlScheme == 0)
        level.setTouchControl(true);
      else
        level.setTouchControl(false);
      // Tells the level where the bottom HUD begins and how tall a text line is, so its banners
      // fit.
      level.setBannerLayout(textHeight,bottomHudY);
      messageShown=false;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    updateHud=true;
    level.setBounds(topHeight, bottomHeight, leftBorder, rightBorder);
  }


  /**
   * Draws one of two layouts. Unpaused, it draws the full menu frame over the title image. Paused,
   * it draws a translucent box over the frozen level, with the pause heading and, except in
   * options, the record score.
   */
  private void paintMenu(Graphics g)
  {
    if(updateMenuTitle)
    {
      paintTitle(g);
      updateMenuTitle=false;
    }
    if(!paused)
    {
      g.setClip(0, 0, getWidth(), getHeight());  
      paintMenuFrame(g);
    } 
    else if(paused)
    {
      if(!backgroundDrawn)
      {
        paintBackground(g);
        paintHud(g);
      }
      // The level is drawn without sprites while the overlay is up and then switched back, so play
      // shows them again.
      level.drawSprites = false;
      // The level is redrawn only in the strip of the previously highlighted row, which erases
      // that highlight before the new one is drawn.
      g.clipRect((getWidth() - menuWidth) / 2, menuDrawY + 24 + 10 * prevSelectedIndex - 1, menuWidth, 10);
      level.draw(g);
      // Resets any translation left by level.draw, so the box below uses screen coordinates.
      g.translate(g.getTranslateX() * -1, g.getTranslateY() * -1);
      g.setClip((getWidth() - menuWidth) / 2, menuDrawY + 24, menuWidth, shortMenuHeight);
      fillQuad((getWidth() - menuWidth) / 2, menuDrawY + 24, menuWidth, shortMenuHeight, g, 0xdd506999);
      g.setColor(2909134);
      g.fillRect((getWidth() - menuWidth) / 2, menuDrawY + 24, menuWidth, 11);
      g.drawRect((getWidth() - menuWidth) / 2, menuDrawY + 24, menuWidth - 1, shortMenuHeight - 1);
      if(!currentMenu.equals(optionItems))
      {
        g.setColor(9936837);
        g.drawLine((getWidth() - menuWidth) / 2 + 1, menuDrawY + 24 + 4 * textHeight - 1, (getWidth() - menuWidth) / 2 + menuWidth - 2, menuDrawY + 24 + 4 * textHeight - 1);
        drawText(g, textBundle.getString("REC") + ": " + maxScore, getWidth() / 2, menuDrawY + 24 + shortMenuHeight - 2, 33);
      }
      g.setColor(0xffffff);
      level.drawSprites = true;
      drawText(g, textBundle.getString("PAU"), getWidth() / 2, menuDrawY + 24 + 2, 17);
    }
    if((currentMenu.equals(optionItems))&&!paused)
    {
      drawText(g, textBundle.getString("MM2"), menuDrawX + menuWidth / 2, menuDrawY + 2, 17);
      drawBottomBanner(g, textBundle.getString("P1"));
      g.setClip(0, 0, getWidth(), getHeight());
    } 
    else if(currentMenu.equals(playMenuItems))
    {
      drawText(g, textBundle.getString("MM1"), menuDrawX + menuWidth / 2, menuDrawY + 2, 17);
      drawText(g, textBundle.getString("REC") + ": " + maxScore, getWidth() / 2, menuDrawY + shortMenuHeight - 2, 33);
      drawBottomBanner(g, textBundle.getString("P1"));
      g.setClip(0, 0, getWidth(), getHeight());
    }
    g.setFont(font);
    int y=13;
    // The first row starts 13 pixels into the box, or 24 pixels lower for the pause menu and
    // paused options, which sit inside the pause overlay.
    if((currentMenu.equals(pauseItems))||paused)
      y += 24;
     
    for(int i=0;i< currentMenu.length;i++)
      if(!currentMenu.equals(optionItems)||!paused||i!=4)
      {
        String s = currentMenu[i];
        if(currentMenu.equals(playMenuItems)&&i==0&&playMenuItems.length==3)
          s=new StringBuffer().append(s).append(": (").append(selectedLevel).append(")").toString();
        else if(currentMenu.equals(optionItems)&&i==0)
          s=new StringBuffer().append(s).append(volumeItems[volume]).toString();
        else if(currentMenu.equals(optionItems)&&i==1)
          s=new StringBuffer().append(s).append(soundItems[soundMode]).toString();
        else if(currentMenu.equals(optionItems)&&i==2)
          s=new StringBuffer().append(s).append(controlItems[controlScheme]).toString();
        else if(currentMenu.equals(optionItems)&&i==3)
          s=new StringBuffer().append(s).append(difficultyItems[difficulty]).toString();
        else if(currentMenu.equals(optionItems)&&i==4)
          s=new StringBuffer().append(s).append(textBundle.getLocaleName()).toString();
        // The selected row gets a highlight bar in one of three styles; the main menu gets none,
        // because it shows only the selected item.
        if(i==selectedIndex)
        {
          // Row 5 of paused options is highlighted one row higher, matching where its text is
          // drawn below to close the gap left by the skipped language row.
          if((currentMenu.equals(optionItems))&&paused&&(selectedIndex==5))
            fillQuad((getWidth() - menuWidth) / 2 + 1, menuDrawY + y - 2 - textHeight, 118, textHeight - 1, g, 0x99770000);
          else if((!paused)&&(!currentMenu.equals(playMenuItems)))
          {
            if(!currentMenu.equals(menuItems))
            {
              g.setColor(0x99770000);
              g.fillRect(menuDrawX + 1, menuDrawY + y - 2, menuWidth - 1, textHeight - 1);
            }
          } 
          else
            fillQuad((getWidth() - menuWidth) / 2 + 1, menuDrawY + y - 2, 118, textHeight - 1, g, 0x99770000);
         
          if((currentMenu.equals(optionItems))&&paused&&((i==0)||(i==1)||(i==2)||(i==3)))
          {
            drawText(g, "<", (getWidth() - menuWidth) / 2 + 3, menuDrawY + y, 20);
            drawText(g, ">", getWidth() - (getWidth() - menuWidth) / 2, menuDrawY + y, 24);
          }
          if((currentMenu.equals(optionItems))&&(!(paused)))
          {
            g.setColor(2909134);
            if((i==0)||(i==1)||(i==2)||(i==3)||(i==4))
            {
              drawText(g, "<", menuDrawX + 3, menuDrawY + y, 20);
              drawText(g, ">", menuDrawX + menuWidth - 2, menuDrawY + y, 24);
            }
            if(i==4)
            {
              // When the language row is selected in the full options menu, the CTE2 hint is shown
              // in the bottom row of the box.
              fillQuad(menuDrawX + 1, menuDrawY + menuHeight - textHeight, menuWidth - 1, textHeight, g, 0x99770000);
              drawText(g, textBundle.getString("CTE2"), getWidth() / 2 + 1, menuDrawY + menuHeight - 2, 33);
            }
          } 
          else if((currentMenu.equals(playMenuItems))&&i==0&&playMenuItems.length==3)
          {
            drawText(g, "<", (getWidth() - menuWidth) / 2 + 3, menuDrawY + y, 20);
            drawText(g, ">", (getWidth() - menuWidth) / 2 + menuWidth - 2, menuDrawY + y, 24);
          }
        }
        if((currentMenu.equals(playMenuItems))&&i==0&&playMenuItems.length==3)
          drawText(g, new StringBuffer().append(currentMenu[i]).append(" (").append(selectedLevel).append(")").toString(), getWidth() / 2, menuDrawY + y, 17);
        else if(currentMenu.equals(optionItems)&&i==0)
          drawText(g, new StringBuffer().append(currentMenu[i]).append(volumeItems[volume]).toString(), getWidth() / 2, menuDrawY + y, 17);
        else if(currentMenu.equals(optionItems)&&i==1)
          drawText(g, new StringBuffer().append(currentMenu[i]).append(soundItems[soundMode]).toString(), getWidth() / 2, menuDrawY + y, 17);
        else if(currentMenu.equals(optionItems)&&i==2)
          drawText(g, new StringBuffer().append(currentMenu[i]).append(controlItems[controlScheme]).toString(), getWidth() / 2, menuDrawY + y, 17);
        else if(currentMenu.equals(optionItems)&&i==3)
        {
          // Difficulty is not drawn while paused, although its row still takes space; the UP and
          // DOWN keys also skip it in that case.
          if(!paused)
            drawText(g, new StringBuffer().append(currentMenu[i]).append(difficultyItems[difficulty]).toString(), getWidth() / 2, menuDrawY + y, 17);
        } 
        else if(currentMenu.equals(optionItems)&&i==4)
          drawText(g, new StringBuffer().append(currentMenu[i]).append(textBundle.getLocaleName()).toString(), getWidth() / 2, menuDrawY + y, 17);
        else if(currentMenu.equals(menuItems))
        {
          if(i==selectedIndex)
            drawText(g, currentMenu[i], getWidth() / 2, getHeight() - 2 * textHeight - 10, 17);
          drawText(g, "{", getWidth() / 2, getHeight() - textHeight - 10, 17);
          drawText(g, "}", getWidth() / 2, getHeight() - 3 * textHeight - 10, 17);
        } 
        else if((currentMenu.equals(optionItems))&&paused)
          drawText(g, currentMenu[i], getWidth() / 2, menuDrawY + y - textHeight, 17);
        else
          drawText(g, currentMenu[i], getWidth() / 2, menuDrawY + y, 17);
        y += textHeight;
      }
     
    // Remembered so the next paused frame knows which row strip to redraw.
    prevSelectedIndex=selectedIndex;
  }


  /**
   * Draws the title background and, depending on the current menu and state, the translucent menu
   * box with its border and header band.
   */
  private void paintMenuFrame(Graphics g)
  {
    paintTitle(g);
    // The empty branch skips the big box for the main and play menus outside the help, credits and
    // loading states; every other case draws it.
    if(((currentMenu.equals(menuItems)||(currentMenu.equals(playMenuItems))))&&(state!=14)&&(state!=7)&&(state!=8));
    else
    {
      fillQuad(menuDrawX, menuDrawY, menuWidth, menuHeight, g, 0xdd506999);
      g.setColor(2909134);
      g.drawRect(menuDrawX, menuDrawY, menuWidth, menuHeight);
    }
    g.setColor(2909134);
    if((currentMenu.equals(optionItems))&&(!(paused)))
      g.fillRect(menuDrawX, menuDrawY, menuWidth, textHeight);
    else if((currentMenu.equals(playMenuItems))&&(state!=8))
    {
      fillQuad((getWidth() - menuWidth) / 2, menuDrawY, 119, shortMenuHeight, g, 0xdd506999);
      g.setColor(2909134);
      g.fillRect((getWidth() - menuWidth) / 2, menuDrawY, 119, textHeight);
      g.drawRect((getWidth() - menuWidth) / 2, menuDrawY, 119, shortMenuHeight);
      g.setColor(9936837);
      g.drawLine((getWidth() - menuWidth) / 2 + 1, menuDrawY + shortMenuHeight - 1 - textHeight, (getWidth() - menuWidth) / 2 + menuWidth - 2, menuDrawY + shortMenuHeight - 1 - textHeight);
    }
    g.setColor(0xffffff);
  }


  /**
   * Notice drawn during the loading state. It shows the PSB text, with its last three characters
   * cut off, as a heading, then play instructions before a level or a loading line before help.
   */
  private void paintTutorial(Graphics g)
  {
    g.setFont(font);
    g.setColor(0xffffff);
    g.setClip(0, 0, getWidth(), getHeight());
    paintMenuFrame(g);
    String s=textBundle.getString("PSB");
    String heading=s.substring(0,s.length()-3);
    drawText(g,new StringBuffer().append("- ").append(heading).append(" -").toString(),getWidth()/2,menuDrawY+3,17);
    if(nextState==1)
    {
      int line=1;
      drawText(g,textBundle.getString("UT1"),getWidth()/2,menuDrawY +25,17);
      // UT11 is optional: it is drawn only when longer than one character, and then the following
      // lines move down one row.
      if(textBundle.getString("UT11").length()>1)
      {
        drawText(g,textBundle.getString("UT11"),getWidth()/2,menuDrawY+25+1*textHeight,17);
        line++;
      }
      drawText(g,textBundle.getString("UT2"),getWidth()/2,menuDrawY+25+line*textHeight,17);
      line++;
      drawText(g,textBundle.getString("UT3"),getWidth()/2,menuDrawY+25+line*textHeight,17);
    }
    else if(nextState==3)
      drawText(g,textBundle.getString("LOAD")+" "+textBundle.getString("HELP"),getWidth()/2,menuDrawY+25+textHeight,17);
  }


  /**
   * Draws the credits screen: a four-frame animated sprite of piece 20, four credit lines from
   * scrollPos, and the up and down scroll marks.
   */
  private void paintCredits(Graphics g)
  {
    g.setFont(font);
    g.setColor(0xffffff);
    g.setClip(0, 0, getWidth(), getHeight());
    paintMenuFrame(g);
    Sprite sprite;
    int frame;
    // the animation frame follows the scroll position
    if((frame=scrollPos%4)==0)
      sprite=((Bridge)PieceRegistry.getInstance().getPiece(20)).getSpriteAt(0,3);
    else if(frame==1)
      sprite=((Bridge)PieceRegistry.getInstance().getPiece(20)).getSpriteAt(1,3);
    else if(frame==2)
      sprite=((Bridge)PieceRegistry.getInstance().getPiece(20)).getSpriteAt(2,3);
    else
      sprite=((Bridge)PieceRegistry.getInstance().getPiece(20)).getSpriteAt(3,3);
    // The sprite image holds several frames; column is used as the top offset, and the 24 by 40
    // clip shows only the chosen frame.
    int top=sprite.column;
    g.setClip(menuDrawX+menuWidth/2-12,menuDrawY+2,24,40);
    g.drawImage(sprite.image,menuDrawX+menuWidth/2,menuDrawY+2-top,17);
    // Four credit lines are visible at once; the bound check keeps the window from reading past
    // the end of creditLines when scrolling to pageLines+1.
    for(int i=0;i<4;i++)
      if(i+scrollPos<creditLines.length)
        drawText(g,creditLines[(i+scrollPos)],menuDrawX+menuWidth/2,menuDrawY+45+i*textHeight,17);
      
    drawBottomBanner(g,textBundle.getString("P1"));
    if(scrollPos>0)
      drawText(g,"}",getWidth()/2,menuDrawY+menuHeight+2,17);
    // Credits can scroll two lines past pageLines, which handleHelpKey also allows.
    if(scrollPos<(pageLines+1))
      drawText(g,"{",getWidth()/2,menuDrawY+menuHeight+7,17);
  }


  /**
   * Draws one help page: the picture of the page's piece on the left and up to nine text lines to
   * its right, repainting only what changed.
   */
  private void paintHelp(Graphics g)
  {
    int y=3;
    // The number of passed thresholds selects which piece image goes beside the current help page;
    // past the end of helpPieces no image is shown (-1).
    int passed=countPassedThresholds(scrollPos);
    byte pieceId=-1;
    // -2, set by showNotify, makes the frame behind the help box be repainted after the screen
    // returns.
    if(shownHelpPiece<-1)
    {
      g.setClip(0,0,getWidth(),getHeight());
      paintMenuFrame(g);
    }
    if(passed<=helpPieces.length-1)
      pieceId=helpPieces[passed];
     
    // The piece image is redrawn only when the help piece changes; otherwise only the text column
    // to its right is cleared, which saves a full repaint on every scroll.
    if(pieceId!=shownHelpPiece)
    {
      g.setClip(menuDrawX,0,menuWidth+1,getHeight());
      paintMenuFrame(g);
      shownHelpPiece=pieceId;
      if(shownHelpPiece!=-1)
      {
        Piece piece=PieceRegistry.getInstance().getPiece(shownHelpPiece);
        if(piece instanceof Bridge)
        {
          // Pieces 19 and 7 use the separate mole and fountain pictures; other Bridge pieces show
          // frame (0,2), cut from their sprite strip.
          if(pieceId==19)
            g.drawImage(moleImage,menuDrawX+23,menuDrawY+3,24);
          else if(pieceId==7)
            g.drawImage(fountainImage,menuDrawX+1,menuDrawY+3,20);
          else
          {
            Sprite sprite=((Bridge)piece).getSpriteAt(0,2);
            int top=sprite.column;
            int bottom=sprite.row;
            g.setClip(menuDrawX,menuDrawY+3,24,bottom-top);
            g.drawImage(sprite.image,menuDrawX, menuDrawY+3 -top,20);
          }
        } 
        else if(piece == PieceRegistry.getInstance().getPiece(6))
        {
          Sprite sprite=((AnimatedBlock)piece).frames.getSprite(4);
          int top=sprite.column;
          int bottom=sprite.row;
          g.setClip(menuDrawX,menuDrawY+3,24,bottom-top);
          g.drawImage(sprite.image,menuDrawX,menuDrawY+3-top,20);
        } 
        else
        {
          g.drawImage(piece.sprite.image,menuDrawX,menuDrawY+3,20);
        }
      }
    } 
    else
    {
      g.setClip(menuDrawX+24,menuDrawY+2,menuWidth-23,menuHeight-2);
      paintMenuFrame(g);
    }
    // Up to nine help lines are shown starting at scrollPos, keyed "H0", "H1", ...; only indices
    // below pageLines exist in the loaded page.
    for(int i=0;i<9;i++)
      if(i+scrollPos<pageLines)
      {
        drawText(g,textBundle.getString(new StringBuffer().append("H").append(i+scrollPos).toString()),menuDrawX+24,menuDrawY+y,20);
        y+=textHeight;
      }
     
    // Repaints the strip below the box so that old scroll marks are cleared before new ones are
    // drawn.
    g.setClip(0,menuDrawY+menuHeight,getWidth(),getHeight()-menuDrawY-menuHeight);
    paintMenuFrame(g);
    if(scrollPos>0)
      drawText(g,"}",getWidth()/2,menuDrawY+menuHeight+2,17);
    if(scrollPos< pageLines)
      drawText(g,"{",getWidth()/2,menuDrawY+menuHeight+7,17);
    drawBottomBanner(g,textBundle.getString("P1"));
  }


  /**
   * Runs over two frames. The first paints the PSB heading on black; the second does the slow
   * work, so the text is already on screen while sounds and images load. Then it moves to the logo
   * state 9.
   */
  private void paintSplash(Graphics g)
  {
    if(progressTicks==0)
    {
      g.setColor(0);
      g.fillRect(0,0,getWidth(),getHeight());
      String s=textBundle.getString("PSB");
      String heading=s.substring(0,s.length()-3);
      drawText(g,heading,getWidth()/2,20,17);
      progressTicks++;
    } 
    else if(progressTicks==1)
    {
      MusicPlayer.getInstance().initPlayers();
      if(soundMode==SOUND_OFF)
        MusicPlayer.getInstance().muted=true;
      try
      {
        moleImage=Image.createImage("/hud_mole.png");
        fountainImage=Image.createImage("/brunnen_mini.png");
        titleImage=Image.createImage("/title.png");
      }
      catch(IOException ex1)
      {
        System.out.println("E001");
      }
      // The HUD images are loaded only once; if any of them fails, imagesLoaded stays false and a
      // later splash tries again.
      if(!imagesLoaded)
        try
        {
          hudAliceImage=Image.createImage("/hud_alice.png");
          hudAliceReliefImage=Image.createImage("/hud_alice_reli.png");
          hudEdgeBottomLeftImage=Image.createImage("/hud_edge_bottomleft.png");
          hudEdgeBottomRightImage=Image.createImage("/hud_edge_bottomright.png");
          hudEdgeTopLeftImage=Image.createImage("/hud_edge_topleft.png");
          hudEdgeTopRightImage=Image.createImage("/hud_edge_topright.png");
          hudForkImage=Image.createImage("/hud_fork.png");
          hudMainImage=Image.createImage("/hud_main.png");
          hudSideLeftImage=Image.createImage("/hud_side_left.png");
          hudSideRightImage=Image.createImage("/hud_side_right.png");
          hudTopImage=Image.createImage("/hud_top.png");
          hudTopTopImage=Image.createImage("/hud_top_top.png");
          hudMoleBubbleImage=Image.createImage("/hud_mole_bubble.png");
          imagesLoaded=true;
        }
        catch(IOException ex)
        {
          System.out.println("E002");
        }
      state=9;
      progressTicks=0;
    }
  }


  /**
   * Shows the ending. The first two frames clear the play field, then each frame adds one randomly
   * placed piece sprite under the six ending lines, so the picture fills up. After 100 frames it
   * moves to the game-over state 10.
   */
  private void paintEnding(Graphics g)
  {
    g.setClip(0, 0, getWidth(), getHeight());
    if(progressTicks<2)
    {
      g.setColor(0);
      g.fillRect(leftBorder, topHeight, getWidth() - rightBorder - leftBorder, getHeight() - topHeight - bottomHeight);
    }
    // x stays inside the play field width; y skips at least one text row and stays above the
    // bottom HUD.
    int x=Math.abs(random.nextInt())%(getWidth()-rightBorder-leftBorder);
    int y=1*textHeight+Math.abs(random.nextInt())%(getHeight()-topHeight-bottomHeight-1*textHeight);
    // The random value 0 to 4 picks one of the five pieces that the ending transition passes to
    // setMapInfo.
    int pieceId=Math.abs(random.nextInt())%5;
    if(pieceId==0)
      pieceId=9;
    else if(pieceId==1)
      pieceId=18;
    else if(pieceId==2)
      pieceId=21;
    else if(pieceId==3)
      pieceId=6;
    else if(pieceId==4)
      pieceId=14;
    // keep the sprite below the text lines
    if(y<(topHeight+2+5*textHeight+33))
      y+=35;
    AnimatedBlock block=(AnimatedBlock)PieceRegistry.getInstance().getPiece(pieceId);
    Sprite sprite=block.frames.getSprite(4);
    int top=sprite.column;
    int bottom=sprite.row;
    g.setClip(x,y,24,bottom-top);
    g.drawImage(sprite.image,x,y-top,20);
    drawText(g,textBundle.getString("E1"),getWidth()/2,topHeight+2,17);
    drawText(g,textBundle.getString("E2"),getWidth()/2,topHeight+2+textHeight,17);
    drawText(g,textBundle.getString("E3"),getWidth()/2,topHeight+2+textHeight*2,17);
    drawText(g,textBundle.getString("E4"),getWidth()/2,topHeight+2+textHeight*3,17);
    drawText(g,textBundle.getString("E5"),getWidth()/2,topHeight+2+textHeight*4,17);
    drawText(g,textBundle.getString("E6"),getWidth()/2,topHeight+2+textHeight*5,17);
    progressTicks++;
    if(progressTicks>100)
    {
      state=10;
      progressTicks=0;
    }
  }


  /**
   * Draws one frame for the current state and advances that state's counters; the final
   * callSerially queues run, which waits for the frame time and repaints, so this keeps the loop
   * going.
   */
  public final void paint(Graphics g)
  {
    // Play state: background and HUD as needed, queued bubbles, the level, the fork blink,
    // once-per-second timers, the intro message and the opening banners.
    if(frameThread!=null&&state==2)
    {
      if(!backgroundDrawn)
        paintBackground(g);
      updateBubbles();
      if(updateHud)
        paintHud(g);
      if(level!=null)
        level.draw(g);
      if(forkActive)
      {
        forkBlinkOn=!forkBlinkOn;
        updateFork=true;
        updateHud=true;
      }
      // The milliseconds since the previous frame are added to millisThisSecond before
      // lastFrameTime moves on.
      frameTime=System.currentTimeMillis(); 
      millisThisSecond += frameTime - lastFrameTime;
      lastFrameTime=System.currentTimeMillis(); 
      // once per second
      if(millisThisSecond>1000L)
      {
        framesThisSecond=0;
        millisThisSecond=0L;
        secondsCount++;
        // The background music is checked every fifth second and restarted from the saved position
        // backgroundMusicPosition if it has stopped.
        if(secondsCount>4)
        {
          secondsCount=0;
          if(soundMode==SOUND_MUSIC&&!MusicPlayer.getInstance().isPlaying(10))
          {
            playSound(10,backgroundMusicPosition);
            backgroundMusicPlaying=true;
          }
        }
        forkSeconds++;
        // While the fork is active it loses one fifth of its time every two seconds, from 5 down to
        // 0, where updateBubbles ends it.
        if(forkActive&&forkSeconds>1)
        {
          forkSeconds=0;
          forkLeft--;
          updateFork=true;
          updateHud=true;
        }
      }
      framesThisSecond++;
      g.setColor(0xffffff);
      // some levels show an intro message first
      if((!messageShown)&&((currentLevel==1)||(currentLevel==2)||(currentLevel==5)||(currentLevel==12)||(currentLevel==20)||(currentLevel==22)))
      {
        textBundle.loadPage(new StringBuffer().append("TEXT_Msg").append(currentLevel).toString(), true);
        if(state!=6)
          state=16;
      }
      // The first 15 play frames show the level number and difficulty, and the next 15 show the
      // level's bonus before any moves are taken off; after tick 29 no banner is set.
      if((progressTicks>=0)&&(progressTicks<15))
      {
        menuMusicPlaying=false;
        // Level music starts once per level: a jingle in effects mode, or background music from
        // its saved position in music mode if it is not already playing.
        if(!levelMusicStarted)
        {
          if(soundMode==SOUND_EFFECTS)
            playSound(4,0L);
          else if(soundMode==SOUND_MUSIC&&!backgroundMusicPlaying)
            playSound(10,backgroundMusicPosition);
          levelMusicStarted=true;
        }
        String s=new StringBuffer().append(textBundle.getString("LV")).append(" ").append(currentLevel).append(" ").append(textBundle.getString("GO")).toString();
        level.showBanner(s,new StringBuffer().append(textBundle.getString("OM3")).append(" ").append(difficultyItems[difficulty]).toString(),20);
        progressTicks++;
      } 
      else if(progressTicks>=15&&progressTicks<30)
      {
        int bonus=getLevelBonus(currentLevel);
        if(bonus<0)
          bonus=0;
        level.showBanner(new StringBuffer().append(textBundle.getString("BON")).append(": ").toString(),String.valueOf(bonus),20);
        progressTicks++;
      }
    } 
    else if(state==17)
    {
      textBundle.drawMenu(g,getWidth(),getHeight(),bitmapFont,"Aquababe");
    } 
    else if(state==11)
    {
      paintEnding(g);
    } 
    else if(state==10)
    {
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0xffffff);
      g.setFont(font);
      if((progressTicks>=0)&&(progressTicks<=100))
      {
        drawText(g,textBundle.getString("GVR"),getWidth()/2,30,17);
        drawText(g,textBundle.getString("YSC"),getWidth()/2,30+textHeight,17);
        drawText(g,new StringBuffer().append(curScore).append("").toString(),getWidth()/2,30+textHeight*2,17);
        if(curScore>maxScore)
          drawText(g,textBundle.getString("NRC"),getWidth()/2,30+textHeight*3,17);
      } 
      else
      {
        if(curScore>maxScore)
        {
          maxScore=curScore;
          saveRecords();
        }
        // openMainMenu checks for state 10 to re-arm the menu music, so state is changed only
        // after the call.
        openMainMenu();
        resetGame();
        state=4;
      }
      progressTicks++;
    } 
    else if(state==13)
    {
      // Quit to menu: shows the PSB text for two frames and then unloads the level and resets
      // score, lives and level.
      if(progressTicks<2)
      {
        g.setColor(0xffffff);
        g.setFont(font);
        drawText(g,textBundle.getString("PSB"),getWidth()/2,topHeight+3,17);
        progressTicks++;
      } 
      else
      {
        unloadLevel();
        openMainMenu();
        setScore(0);
        currentLevel=firstLevel;
        setLives(3);
        progressTicks=0;
        state=4;
      }
    } 
    else if(state==12)
    {
      // Leaving help unloads its text page before returning to the main menu.
      textBundle.loadPage("TEXT_Help",false);
      openMainMenu();
      progressTicks=0;
      state=4;
    } 
    else if(state==15)
    {
      // Leaving credits unloads the page and drops the credit lines before returning to the menu.
      textBundle.loadPage("TEXT_Credits",false);
      resetCredits();
      System.gc();
      openMainMenu();
      progressTicks=0;
      state=4;
    } 
    else if(state==1)
    {
      // The logo is not needed after the logo screen, so it is released before the title is shown.
      logoImage=null;
      System.gc();
      paintTitle(g);
      g.setColor(0xffffff);
      g.setFont(font);
      state=4;
    } 
    else if(state==18)
    {
      paintSplash(g);
    } 
    else if(state==9)
    {
      // Logo screen. logoWaitTicks counts 20 frames down to 1, then progressTicks is set to 30 and
      // counted down to 0, and the title state 1 follows; about 50 frames in all.
      startThread();
      g.setColor(0);
      g.fillRect(0,0,getWidth(),getHeight());
      g.drawImage(logoImage,getWidth()/2,getHeight()/2,3);
      if(logoWaitTicks>1)
        logoWaitTicks--;
      else if(logoWaitTicks==1)
      {
        logoWaitTicks--;
        progressTicks=30;
      } 
      else if(logoWaitTicks==0)
      {
        progressTicks--;
        if(progressTicks==0)
        {
          state=1;
          progressTicks=60;
        }
      }
    } 
    else if(state==4)
    {
      // The menu music starts once when it is pending and the game is not paused; millisThisSecond
      // is reset so the play timers start fresh later.
      if(!menuMusicPlaying&&menuMusicPending&&!paused)
      {
        menuMusicPlaying=true;
        menuMusicPending=false;
        playSound(9,0L);
        millisThisSecond=0L;
      }
      paintMenu(g);
    } 
    else if(state==16)
    {
      paintMessage(g);
    } 
    else if(state==6)
    {
      // Result sequence after a level. It steps through score, moves, bonus and loading banners by
      // tick, then loads the next level and resumes play.
      if((progressTicks>=0)&&(progressTicks<scoreEnd))
        level.showBanner(textBundle.getString("SC"),new StringBuffer().append(textBundle.getString("PT")).append(": ").append(curScore).toString(),20);
      else if((progressTicks>=scoreEnd)&&(progressTicks<movesEnd))
        level.showBanner(new StringBuffer().append(textBundle.getString("MOV")).append(":").toString(),new StringBuffer().append(moveCount).append("").toString(),20);
      else if((progressTicks>=movesEnd)&&(progressTicks<bonusEnd))
      {
        // For example, level 3 at difficulty 1 after 45 moves gives 1300 - 450 = 850; at
        // difficulty 0 it gives 800 - 450 = 350, and a negative result is shown as 0.
        int bonus=getLevelBonus(currentLevel)-moveCount*10;
        if(bonus<0)
          bonus=0;
        level.showBanner(new StringBuffer().append(textBundle.getString("BON1")).append(":").toString(),String.valueOf(bonus),20);
        // The bonus is added to the score only on the last bonus tick, so it is counted once.
        if(progressTicks==(bonusEnd-1))
        {
          curScore+=bonus;
          updateHud=true;
          updateScore=true;
        }
      } 
      else if((progressTicks>=bonusEnd)&&(progressTicks<loadingEnd))
      {
        // The loading banner appears only when another level follows or the game was finished;
        // when lives have run out, nothing is shown.
        if(((currentLevel+1)<=25&&lives>0)||((currentLevel+1)>25))
          level.showBanner(textBundle.getString("LOAD"),textBundle.getString("PSB"),20);
      } 
      else if(progressTicks==nextLevelTick)
      {
        // The level number is increased before handleLevelResult, so it loads the following level,
        // or routes to the ending or to game over.
        currentLevel++;
        moveCount=0;
        handleLevelResult(currentLevel);
        progressTicks++;
        // These branches return early, so they queue the next frame themselves.
        Display.getDisplay(midlet).callSerially(this);
        return;
      } 
      else if(progressTicks==resumeTick)
      {
        progressTicks=0;
        levelMusicStarted=false;
        state=2;
        level.restart();
        resetGameState();
        updateTitle=true;
        Display.getDisplay(midlet).callSerially(this);
        return;
      }
      progressTicks++;
      if(updateHud)
        paintHud(g);
      if(level != null)
      {
        // The level is drawn without sprites under the banners.
        level.drawSprites=false;
        level.draw(g);
        level.drawSprites=true;
      }
    } 
    else if(state==7)
    {
      paintHelp(g);
    } 
    else if(state==14)
    {
      paintCredits(g);
    } 
    else if(state==8)
    {
      // The notice is drawn on the first frame, and the transition runs on the next one, so the
      // slow load happens after the notice is on screen.
      if(loadingFrames>0)
      {
        loadingFrames--;
        if((nextState==1)||(nextState==3)||(nextState==4))
          paintTutorial(g);
      } 
      else
      {
        loadingFrames=1;
        if(nextState==1)
        {
          enterLevel(pendingLevel);
        } 
        else if(nextState==3)
        {
          try
          {
            // Makes the help pieces available from PieceRegistry; load errors are ignored.
            levelLoader.setMapInfo(helpPieces);
          }
          catch(Exception ex1){}
          textBundle.loadPage("TEXT_Help",true);
          pageLines=textBundle.pageSize;
          state=7;
          g.setClip(0, 0, getWidth(), getHeight());  
          paintMenuFrame(g);
        } 
        else if(nextState==4)
        {
          // Credits need only piece 20, whose sprite paintCredits animates.
          byte creditPieces[]={20};
          try
          {
            levelLoader.setMapInfo(creditPieces);
          }
          catch(Exception ex1){}
          textBundle.loadPage("TEXT_Credits",true);
          pageLines=textBundle.pageSize;
          cheatInput="";
          buildCredits();
          state=14;
          g.setClip(0,0,getWidth(),getHeight());
          paintMenuFrame(g);
        } 
        else if(nextState==5)
        {
          byte endingPieces[]={6, 18, 9, 21, 14};
          try
          {
            levelLoader.setMapInfo(endingPieces);
          }
          catch(Exception ex1){}
          state=11;
        }
      }
    }
    Display.getDisplay(midlet).callSerially(this);
  }


  /**
   * Tiles the whole screen with the HUD pattern, adds the side, top and bottom borders, corners
   * and mole pictures, and then derives the progress-bar geometry from the image sizes.
   */
  private void paintBackground(Graphics g)
  {
    g.setClip(0,0,getWidth(),getHeight());
    for(int i=0;i<getWidth();i += hudMainImage.getWidth())
      for(int j=0;j<=getHeight();j += hudMainImage.getHeight())
        g.drawImage(hudMainImage,i,j,20);
       
    g.setClip(0,topHeight,getWidth(),getHeight()-topHeight-bottomHeight);
    for(int i=topHeight;i <= bottomHudY;i += hudSideLeftImage.getHeight())
      g.drawImage(hudSideLeftImage,0,i,20);
    
    for(int i=topHeight;i <= bottomHudY;i += hudSideRightImage.getHeight())
      g.drawImage(hudSideRightImage,getWidth()-hudSideRightImage.getWidth(),i,20);
    
    g.setClip(0,0,getWidth(),getHeight());
    for(int i=0;i<getWidth();i += hudTopTopImage.getWidth())
      g.drawImage(hudTopTopImage,i,topHeight-hudTopTopImage.getHeight(),20);
    // Anchor 0x24 is BOTTOM|LEFT and 0x28 is BOTTOM|RIGHT, so the corner pieces sit on the top
    // border line.
    g.drawImage(hudEdgeTopLeftImage,0,topHeight,0x24);
    g.drawImage(hudEdgeTopRightImage,getWidth(),topHeight,0x28);
    g.drawImage(hudMoleBubbleImage,getWidth()-moleImage.getWidth(),1,24);
    g.drawImage(moleImage,getWidth()-1,topHeight-hudTopTopImage.getHeight(),0x28);
    for(int i=0;i <getWidth();i+= hudTopImage.getWidth())
      g.drawImage(hudTopImage,i,bottomHudY,20);
    
    g.drawImage(hudEdgeBottomLeftImage,0,bottomHudY,20);
    g.drawImage(hudEdgeBottomRightImage,getWidth(),bottomHudY,24);
    // The bar takes the width left after the three life icons, the fork icon and the margins. For
    // example, a 176-pixel screen with 16-pixel icons and margin 1 gives 176 - 2 - 48 - 16 - 2 =
    // 108.
    barWidth=getWidth()-2*hudMargin-3*hudAliceImage.getWidth()-hudForkImage.getWidth()-2;
    barTiles=barWidth/hudMainImage.getWidth();
    tileX = getWidth() - hudMargin;
    // barUnit is barWidth rounded down to a multiple of 10, divided by Bridge.speed.
    barUnit = (barWidth- barWidth%10) / Bridge.speed;
    backgroundDrawn = true;
    g.setClip(0,0,getWidth(),getHeight());
    System.gc();
  }


  // Bonus points of a level, adjusted by difficulty.
  private int getLevelBonus(int curLevel)
  {
    // curLevel is 1-based and must be 1..25 to stay inside levelBonus. Difficulty 0 subtracts and
    // difficulty 2 adds 500, e.g. level 1 on difficulty 0 gives 450 - 500 = -50, which callers
    // clamp to 0.
    int bonus=levelBonus[curLevel-1];
    if(difficulty==0)
      bonus-=500;
    else if(difficulty==2)
      bonus+=500;
    return bonus;
  }


  /**
   * Reloads the title image if it was released. If it cannot be loaded, the screen is filled black
   * instead; while cheats are on, two marker lines are added at the top right.
   */
  private void paintTitle(Graphics g)
  {
    if(titleImage==null)
      try
      {
        titleImage=Image.createImage("/title.png");
      }
      catch(IOException ex){}
    if(titleImage!=null)
      g.drawImage(titleImage,getWidth()/2,getHeight()/2,3);
     else
    {
      g.setColor(0);
      g.fillRect(0,0,getWidth(),getHeight());
    }
    g.setColor(0xffffff);
    g.setFont(font);
    if(cheatOn)
    {
      g.drawString("[you're]",getWidth(),2,24);
      g.drawString("[cheating]",getWidth(),3+font.getHeight(),24);
    }
  }


  private void sleepFrame()
  {
    sleepTime=0L;
    // The frame is padded to frameMillis (90 ms) measured from the end of the previous frame, e.g.
    // if 30 ms have passed it sleeps 60; a slow frame does not sleep at all.
    if(startFrameTime < endFrameTime+frameMillis)
      try
      {
        long wait=endFrameTime+frameMillis-startFrameTime;
        sleepTime=wait;
        sleepTime+=1L;
        Thread.sleep(wait);
      }
      catch(InterruptedException ex1)
      {
        ex1.printStackTrace();
      }
  }


  /**
   * startFrameTime is taken just before sleepFrame, so the wait covers the time since the previous
   * endFrameTime, including painting. endFrameTime then becomes the reference for the next frame.
   */
  public final void run()
  {
    startFrameTime=System.currentTimeMillis();
    sleepFrame();
    endFrameTime=System.currentTimeMillis();
    repaint();
  }


  public final void startThread()
  {
    try
    {
      // Only one frame thread is ever started; exitGame sets frameThread to null, and paint draws
      // the play state only while frameThread is set.
      if(frameThread==null)
      {
        frameThread=new Thread(this);
        frameThread.start();
      }
    }
    catch(Exception ex1)
    {
      ex1.printStackTrace();
      System.out.println(ex1.toString());
    }
  }


  /**
   * getGameAction can throw for key codes with no game action, so such keys are handled with
   * action 0.
   */
  public final void keyPressed(int keyCode)
  {
    int gameAction=0;
    try
    {
      gameAction=getGameAction(keyCode);
    }
    catch(Exception ex){}
    if(state==16)
    {
      // FIRE or key code -7 closes the level's intro message, unloads its page and returns to
      // play.
      if(gameAction==FIRE||keyCode==-7)
      {
        state=2;
        textBundle.loadPage("TEXT_Msg"+currentLevel,false);
        messageShown=true;
      }
    } 
    else if(state==2)
      handleGameKey(gameAction,keyCode);
     else if(state==4)
      handleMenuKey(gameAction,keyCode);
     else if(state==7)
      handleHelpKey(gameAction,keyCode);
     else if(state==14)
    {
      // typing *1046# on the credits screen toggles the cheat
      cheatInput=new StringBuffer().append(cheatInput).append((char)keyCode).toString();
      if((cheatInput.toUpperCase()).equals("*1046#"))
      {
        cheatInput="";
        cheatOn=!cheatOn;
        state=15;
        progressTicks=0;
      } 
      else
      {
        if(cheatInput.length()>10)
          cheatInput="";
        handleHelpKey(gameAction,keyCode);
      }
    } 
    else if(state==17)
    {
      // The language screen passes its keys, together with the codes it should treat as left,
      // right, confirm and back, to textBundle.
      textBundle.handleKey(gameAction,keyCode,KEY_NUM4,LEFT,KEY_NUM6,RIGHT,-7,-6,FIRE);
      repaint();
    }
  }


  /**
   * In play, releasing a direction stops movement. Releasing number keys 1, 3, 7 or 9 stops it in
   * any state, as long as a level is loaded.
   */
  public final void keyReleased(int keyCode)
  {
    int gameAction=getGameAction(keyCode);
    if((((state==2)&&((gameAction==UP)||(gameAction==DOWN)||(gameAction==LEFT)||(gameAction==RIGHT))))||(keyCode==KEY_NUM1)||(keyCode==KEY_NUM3)||(keyCode==KEY_NUM7)||(keyCode==KEY_NUM9))
      if(level!=null)
        level.stopMove();
  }


  public final void hideNotify()
  {
    // the menu music stopped here starts again once the menu is drawn after the screen returns
    if(menuMusicPlaying)
      menuMusicPending=true;
    menuMusicPlaying=false;
    backgroundMusicPlaying=false;
    MusicPlayer.getInstance().stopAll();
    // Play and message screens pause; the title, splash and logo states exit the application.
    if(state==2||state==16)
      pauseGame();
    else if((state==1)||(state==18)||(state==9))
      exitGame();
  }


  public final void showNotify()
  {
    // the canvas has its full-screen size once it is shown, so the layout is taken here
    menuDrawX=(getWidth()-menuWidth)/2;
    menuDrawY=getHeight()-menuHeight-4;
    bottomHudY=getHeight()-bottomHeight;
    resetRegions();
    // On help, forces the whole help frame to be repainted.
    if(state==7)
      shownHelpPiece=-2;
    repaint();
  }


  /**
   * Clears the level banner, saves the background music position, stops all sound and opens the
   * pause menu from its first entry.
   */
  private void pauseGame()
  {
    paused=true;
    level.showBanner("","",0);
    // The playback position of the background music is kept so that resuming continues where it
    // stopped.
    if(MusicPlayer.getInstance().isPlaying(10))
      backgroundMusicPosition=MusicPlayer.getInstance().getMediaTime(10);
    MusicPlayer.getInstance().stopAll();
    backgroundMusicPlaying=false;
    selectedIndex=0;
    currentMenu=pauseItems;
    state=4;
  }


  /**
   * Waits up to one second on the canvas monitor, clears frameThread so paint stops drawing play,
   * and asks the MIDlet to destroy itself.
   */
  private void exitGame()
  {
    try
    {
      synchronized(this)
      {
        wait(1000L);
      }
    }
    catch(InterruptedException ex1){}
    frameThread=null;
    ((Aquababe)midlet).destroyApp(true);
  }


  /**
   * With more than one level reached, the play menu has a level-select entry starting at
   * maxGameLevel; otherwise it has only start and back. With true it also becomes the current
   * menu.
   */
  private void buildPlayMenu(boolean forceMenu)
  {
    if(maxGameLevel>1)
    {
      selectedLevel=maxGameLevel;
      playMenuItems=new String[3];
      playMenuItems[0]=textBundle.getString("PM2");
      playMenuItems[1]=textBundle.getString("PM1");
      playMenuItems[2]=textBundle.getString("P1");
    } 
    else
    {
      playMenuItems=new String[2];
      playMenuItems[0]=textBundle.getString("PM1");
      playMenuItems[1]=textBundle.getString("P1");
    }
    if(forceMenu)
      currentMenu=playMenuItems;
  }


  /**
   * Applies the chosen locale, saves all settings, applies the control scheme to a loaded level,
   * then returns to the pause menu or the main menu.
   */
  private void finishOptions()
  {
    textBundle.selectPendingLocale();
    saveRecords();
    if(level!=null)
    {
      if(controlScheme==0)
        level.setTouchControl(true);
      else
        level.setTouchControl(false);
    }
    if(backFromOption)
    {
      backFromOption=false;
      selectedIndex=0;
      currentMenu=pauseItems;
    } 
    else
      openMainMenu();
  }


  private void handleMenuKey(int gameAction,int keyCode)
  {
    // Key code -7 backs out of options, saving them, or out of the play menu; it does nothing on
    // other menus.
    if(keyCode==-7)
    {
      if(currentMenu.equals(optionItems))
        finishOptions();
      else if(currentMenu.equals(playMenuItems))
        openMainMenu();
    } 
    else if(gameAction==FIRE)
    {
      progressTicks=0;
      if(currentMenu.equals(menuItems))
      {
        if(selectedIndex==0)
        {
          selectedIndex=0;
          buildPlayMenu(true);
        } 
        else if(selectedIndex==1)
        {
          selectedIndex=0;
          currentMenu=optionItems;
        } 
        else if(selectedIndex==2)
        {
          nextState=3;
          state=8;
        } 
        else if(selectedIndex==3)
        {
          nextState=4;
          state=8;
        } 
        else if(selectedIndex==4)
          exitGame();
      } 
      else if(currentMenu.equals(playMenuItems))
      {
        // The last entry (index 2 of 3, or 1 of 2) goes back to the main menu; "continue" starts
        // firstLevel and "select" starts selectedLevel.
        if(((selectedIndex!=2)||(playMenuItems.length!=3))&&((selectedIndex!=1)||(playMenuItems.length!=2)))
        {
          // Both menu layouts start at firstLevel from the start entry; level select also sets
          // currentLevel, and enterLevel sets it in either case.
          if(((selectedIndex==1)&&(playMenuItems.length==3))||((selectedIndex==0)&&(playMenuItems.length==2)))
          {
            pendingLevel=firstLevel;
            nextState=1;
            state=8;
          } 
          else if((selectedIndex==0)&&(playMenuItems.length==3))
          {
            pendingLevel=selectedLevel;
            currentLevel=selectedLevel;
            nextState=1;
            state=8;
          }
        } 
        else
          openMainMenu();
      } 
      else if(currentMenu.equals(optionItems))
      {
        if(selectedIndex == 5)
          finishOptions();
      } 
      else if(currentMenu.equals(pauseItems))
      {
        // Every pause entry unpauses; the options entry sets paused again, because options opened
        // from pause are drawn as a paused overlay.
        paused=false;
        if(selectedIndex==0)
        {
          menuMusicPlaying=false;
          if(soundMode==SOUND_MUSIC)
          {
            playSound(10,backgroundMusicPosition);
            // The saved position is used once and then reset to the start.
            backgroundMusicPosition=0L;
            backgroundMusicPlaying=true;
          }
          state = 2;
          startThread();
        } 
        else if(selectedIndex==1)
        {
          currentMenu = optionItems;
          selectedIndex = 0;
          paused = true;
          backFromOption = true;
        } 
        else if(selectedIndex==2)
        {
          menuMusicPlaying=false;
          backgroundMusicPlaying=false;
          MusicPlayer.getInstance().stopAll();
          state=13;
          progressTicks=0;
        }
      }
    } 
    else if(gameAction==UP)
    {
      // UP and DOWN wrap around. In paused options they skip rows 3 and 4: DOWN from 2 gives 3 and
      // jumps to 5, and UP from 5 gives 4 and jumps to 2.
      if(selectedIndex > 0)
      {
        selectedIndex--;
        if((paused)&&(selectedIndex==4)&&(currentMenu.equals(optionItems)))
          selectedIndex=2;
      } 
      else
        selectedIndex=currentMenu.length-1;
    } 
    else if(gameAction==DOWN)
    {
      if(selectedIndex<currentMenu.length-1)
      {
        selectedIndex++;
        if((paused)&&(selectedIndex==3)&&(currentMenu.equals(optionItems)))
          selectedIndex=5;
      } 
      else
        selectedIndex=0;
    } 
    else if(gameAction==LEFT)
    {
      // LEFT and RIGHT cycle the selected option with wraparound, for example volume 0 to 2 on
      // LEFT, and volume changes go straight to both music tracks.
      if(currentMenu.equals(optionItems))
      {
        if(selectedIndex==0)
        {
          if(volume>0)
          {
            volume = volume - 1;
            MusicPlayer.getInstance().updateVolume(9,volume,false);
            MusicPlayer.getInstance().updateVolume(10,volume,false);
          } 
          else
          {
            volume = volumeItems.length - 1;
            MusicPlayer.getInstance().updateVolume(9,volume,false);
            MusicPlayer.getInstance().updateVolume(10,volume,false);
          }
        }
        else if(selectedIndex==1)
        {
          if(soundMode>0)
            soundMode=soundMode-1;
          else
            soundMode=soundItems.length-1;
          // Sound off mutes all sound and stops what is playing; the other modes unmute.
          if(soundMode==SOUND_EFFECTS)
            MusicPlayer.getInstance().muted=false;
          else if(soundMode==SOUND_MUSIC)
            MusicPlayer.getInstance().muted=false;
          else if(soundMode==SOUND_OFF)
          {
            menuMusicPlaying=false;
            backgroundMusicPlaying=false;
            MusicPlayer.getInstance().stopAll();
            MusicPlayer.getInstance().muted=true;
          }
        } 
        else if(selectedIndex==2)
        {
          if(controlScheme>0)
            controlScheme = controlScheme - 1;
          else
            controlScheme = controlItems.length - 1;
        } 
        else if(selectedIndex==3)
        {
          if(difficulty>0)
            difficulty=difficulty-1;
          else
            difficulty=difficultyItems.length-1;
        }  
        else if(selectedIndex == 4)
        {
          textBundle.previousLocale();
        }
      } 
      else if((currentMenu.equals(playMenuItems))&&selectedIndex == 0 && playMenuItems.length == 3)
      {
        // Level select cycles through 2 to maxGameLevel. For example, with a maximum of 7, LEFT
        // from 2 gives 7 and RIGHT from 7 gives 2; level 1 comes from the start entry.
        if(selectedLevel>2)
          selectedLevel--;
        else
          selectedLevel=maxGameLevel;
      } 
      else if(currentMenu.equals(menuItems))
      {
        // The main menu shows one item at a time, so LEFT and RIGHT step through it like UP and
        // DOWN.
        if(selectedIndex>0)
          selectedIndex--;
        else
          selectedIndex=currentMenu.length-1; 
      }
    } 
    else if(gameAction==RIGHT)
    {
      if(currentMenu.equals(optionItems))
      {
        if(selectedIndex==0)
        {
          if(volume<volumeItems.length-1)
          {
            volume++;
            MusicPlayer.getInstance().updateVolume(9,volume,false);
            MusicPlayer.getInstance().updateVolume(10,volume,false);
          } 
          else
          {
            volume=0;
            MusicPlayer.getInstance().updateVolume(9,volume,false);
            MusicPlayer.getInstance().updateVolume(10,volume,false);
          }
        }
        else if(selectedIndex==1)
        {
          if(soundMode<soundItems.length-1)
            soundMode++;
          else
            soundMode=0;
          if(soundMode==SOUND_EFFECTS)
            MusicPlayer.getInstance().muted=false;
          else if(soundMode==SOUND_MUSIC)
            MusicPlayer.getInstance().muted=false;
          else if(soundMode==SOUND_OFF)
          {
            menuMusicPlaying=false;
            MusicPlayer.getInstance().stopAll();
            MusicPlayer.getInstance().muted=true;
          }
        } 
        else if(selectedIndex==2)
        {
          if(controlScheme < controlItems.length - 1)
            controlScheme++;
          else
            controlScheme=0;
        } 
        else if(selectedIndex==3)
        {
          if(difficulty < difficultyItems.length - 1)
            difficulty++;
          else
            difficulty=0;
        }  
        else if(selectedIndex == 4)
        {
          textBundle.nextLocale();
        }
      }
      else if((currentMenu.equals(playMenuItems))&&selectedIndex == 0 && playMenuItems.length == 3)
      {
        if(selectedLevel<maxGameLevel)
          selectedLevel++;
        else
          selectedLevel=2;
      } 
      else if(currentMenu.equals(menuItems))
      {
        if(selectedIndex<currentMenu.length-1)
          selectedIndex++;
        else
          selectedIndex=0; 
      }
    }
    repaint();
  }


  /**
   * handleLevelResult loads the level with the current lives. resetGame then zeroes score, lives
   * and the new level's stats and sets currentLevel to firstLevel, so the last line is what makes
   * currentLevel match the level that was started.
   */
  private void enterLevel(int levelId)
  {
    backgroundDrawn=false;
    moveCount=0;
    handleLevelResult(levelId);
    level.restart();
    updateTitle=true;
    resetGame();
    state=2;
    currentLevel=levelId;
  }


  /**
   * Switches to the main menu from its first entry and resets help scrolling; the menu music is
   * re-armed only when coming from quit or game over.
   */
  private void openMainMenu()
  {
    updateMenuTitle=true;
    selectedIndex=0;
    scrollPos=0;
    shownHelpPiece=-1;
    currentMenu=menuItems;
    startThread();
    if((state==13)||(state==10))
      menuMusicPending=true;
  }


  private void handleGameKey(int gameAction,int keyCode)
  {
    // While a level dialog is open, only the pound key is handled, and it closes the dialog.
    if((level.dialogOpen)&&(keyCode!=KEY_POUND));
    else
    {
      if(keyCode== KEY_POUND)
        level.dismissDialog();
      else if(keyCode== -7&&progressTicks>=1)
        pauseGame();
      else if((keyCode== KEY_STAR)&&(cheatOn))
        startBonusPhase();
      else if((gameAction==UP)||(keyCode== KEY_NUM3))
        level.moveUp(true);
      else if((gameAction==DOWN)||(keyCode== KEY_NUM7))
        level.moveDown(true);
      else if((gameAction==LEFT)||(keyCode== KEY_NUM1))
        level.moveLeft(true);
      else if((gameAction==RIGHT)||(keyCode== KEY_NUM9))
        level.moveRight(true);
      repaint();
    }
  }


  /**
   * FIRE or -7 leaves help or credits through states 12 or 15, which unload their pages on the
   * next frame. DOWN scrolls up to pageLines - 1 on help and pageLines + 1 on credits.
   */
  private void handleHelpKey(int gameAction,int keyCode)
  {
    if((gameAction==FIRE)||(keyCode== -7))
    {
      if(state==7)
      {
        state=12;
        progressTicks=0;
      } 
      else if(state==14)
      {
        state=15;
        progressTicks=0;
      }
    } 
    else if(gameAction==UP)
    {
      if(scrollPos>0)
        scrollPos--;
    } 
    else if(gameAction==DOWN)
      if(scrollPos<(state==7?pageLines-1:pageLines+1))
        scrollPos++;
       
    repaint();
  }


  public final void releaseLevel()
  {
    if(level!=null)
      level.dispose();
    level=null;
  }


  /**
   * Plays one of tracks 1 to 10 at the current volume; only track 10 uses startAt, and other track
   * numbers play nothing.
   */
  private void playSound(int track,long startAt)
  {
    if(track==1)
      MusicPlayer.getInstance().play(1,volume,false,0L);
    else if(track==2)
      MusicPlayer.getInstance().play(2,volume,false,0L);
    else if(track==3)
      MusicPlayer.getInstance().play(3,volume,false,0L);
    else if(track==4)
      MusicPlayer.getInstance().play(4,volume,false,0L);
    else if(track==5)
      MusicPlayer.getInstance().play(5,volume,false,0L);
    else if(track==6)
      MusicPlayer.getInstance().play(6,volume,false,0L);
    else if(track==7)
      MusicPlayer.getInstance().play(7,volume,false,0L);
    else if(track==8)
      MusicPlayer.getInstance().play(8,volume,false,0L);
    else if(track==9)
      MusicPlayer.getInstance().play(9,volume,false,0L);
    else if(track==10)
      MusicPlayer.getInstance().play(10,volume,false,startAt);
  }


  /**
   * Runs every play frame. Each queued bubble's tick count is decreased until it reaches 1. The
   * first bubble at 1 or below is dropped back into the level if the level is not blocked, and the
   * loop ends there in any case, so at most one bubble returns per frame and the enumeration is
   * not continued over the changed Vector.
   */
  public final void updateBubbles()
  {
    if(respawns!=null)
    {
      Enumeration elements=respawns.elements();
      while(elements.hasMoreElements())
      {
        Bubble bubble=(Bubble)elements.nextElement();
        if(bubble.ticks>1)
        {
          bubble.ticks--;
          continue;
        }
        if(!level.isBlocked())
        {
          respawns.removeElement(bubble);
          level.dropBubble(bubble.col,bubble.row);
        }
        break;
      }
    }
    // When the fork runs out, forkLeft is reset to 5, the level stats value to 0, and the affected
    // HUD parts are marked for redrawing.
    if((forkActive)&&(forkLeft==0))
    {
      forkActive=false;
      forkLeft=5;
      level.stats.setValue(0);
      levelProgress=level.stats.value;
      setLevelProgress(levelProgress,false);
      updateFork=true;
      updateHud=true;
    }
  }


  /**
   * Writes the six settings as records 1 to 6 in a fixed order that loadSettings relies on; an
   * existing store is overwritten in place, otherwise the records are added. Errors are ignored.
   */
  private void saveRecords()
  {
    String v[]=new String[6];
    v[0]= String.valueOf(volume);
    v[1]= String.valueOf(controlScheme);
    v[2]= String.valueOf(maxGameLevel);
    v[3]= String.valueOf(maxScore);
    v[4]= String.valueOf(difficulty);
    v[5]= String.valueOf(soundMode);
    textBundle.saveLocale();
    try
    {
      RecordStore rs=null;
      rs=RecordStore.openRecordStore("values",true);
      if(rs.getNumRecords()>0)
      {
        int i=1;
        for(int j=0;i<=v.length;j++)
        {
          rs.setRecord(i,v[j].getBytes(),0,v[j].getBytes().length);
          i++;
        }
      } 
      else
      {
        int i=1;
        for(int j=0;i<=v.length;j++)
        {
          rs.addRecord(v[j].getBytes(),0,v[j].getBytes().length);
          i++;
        }
      }
      rs.closeRecordStore();
    }
    catch(Exception ex1){}
  }


  /**
   * Opens the store without creating it, so on first run this throws and the field defaults stay.
   * All six records are read before any field is parsed.
   */
  private void loadSettings()
  {
    try
    {
      String v[]=new String[6];
      RecordStore rs=RecordStore.openRecordStore("values",false);
      int i=0;
      for (int v_len=v.length;i<v_len;i++)
      {
        v[i]=new String(rs.getRecord(i+1));
      }
      rs.closeRecordStore();
      volume=Integer.parseInt(v[0]);
      controlScheme=Integer.parseInt(v[1]);
      maxGameLevel=Integer.parseInt(v[2]);
      maxScore=Integer.parseInt(v[3]);
      difficulty=Integer.parseInt(v[4]);
      soundMode=Integer.parseInt(v[5]);
    }
    catch(Exception ex1)
    {
      ex1.printStackTrace();
    }
  }


  /**
   * Redraws only the HUD parts whose flags are set: title and area name, star count, progress bar,
   * lives, fork and score. Then it clears updateHud.
   */
  private void paintHud(Graphics g)
  {   
      int i;
      int j = 0;
    if (updateTitle)
    {   
      for (i = 0; i < getWidth()/2; i += hudMainImage.getWidth())
      {
        for (j = 2; j >= 0; j--)
        {
          g.drawImage(hudMainImage, i, topHeight - hudTopTopImage.getHeight() - j * hudMainImage.getHeight(), 40);
        }
        tileX -= hudMainImage.getWidth();
      }
    
      textBundle.getString("GAR4");
      String areaName = "";           
        // The area name follows level ranges: 1 to 5 GAR1, 6 to 8 GAR2, 9 to 11 GAR5, 12 and 13
        // GAR3, 14 to 16 GAR4, 17 to 19 GAR6, and GAR7 after that; for example, level 10 shows
        // GAR5.
        if (currentLevel<6)
              areaName = textBundle.getString("GAR1");               
            else if (currentLevel<9)
              areaName = textBundle.getString("GAR2");
            else if (currentLevel<12)
              areaName = textBundle.getString("GAR5");            
            else if (currentLevel<14)
              areaName = textBundle.getString("GAR3");
            else if (currentLevel<17)
              areaName = textBundle.getString("GAR4");                
            else if (currentLevel<20)
              areaName = textBundle.getString("GAR6");
            else
              areaName  = textBundle.getString("GAR7");
        bitmapFont.drawString(2, 1, new StringBuffer().append(textBundle.getString("LV")).append(" ").append(currentLevel).toString(), g, 0);
        bitmapFont.drawString(2, 9, textBundle.getString("GAR"), g, 0);                            
        bitmapFont.drawString(2, 17, areaName, g, 0);                       
        updateTitle=false;
    }   
    if (updateStars)
    {   
        g.setColor(0xffffff);
        g.fillRect(78, 1, 21, font.getHeight());
        g.setColor(0x0000ff);
        g.setFont(font);              
        // The star count is shown with three digits, for example 7 as "007".
        g.drawString(padZeros(starsLeft, 3), 80, 1, 20);
    }
    if (updateBar)
    {   
        // tileX restarts at the right edge; the bar area is cleared with background tiles from
        // right to left before the bar is drawn.
        tileX=getWidth()-2*hudMargin;      
        g.setClip(hudMargin + 4 * hudAliceImage.getWidth() + 1, (bottomHudY + hudTopImage.getHeight() + hudMargin) + bitmapFont.charHeight, 
        getWidth(), 20);                    
        for (i = barTiles; i > 0; i--)
        {
          for (j = 1; j < 3; j++)
          {
            g.drawImage(hudMainImage, tileX, bottomHudY + hudTopImage.getHeight() + j * hudMainImage.getHeight(), 24);
          }
          tileX -= hudMainImage.getWidth();
        }                
        g.setColor(0x0000ff);        
        // The bar width grows with level.stats.total times barUnit and is anchored at the
        // right edge.
        fillQuad(getWidth() - hudMargin - level.stats.total * barUnit - 1, bottomHudY + hudTopImage.getHeight() + 2 * hudMargin + 9,
               level.stats.total * barUnit, getHeight() - bottomHudY - hudTopImage.getHeight() - 2 * hudMargin - 12 , g, 0x990000ff);
                       
        // The stats total is printed with two digits next to the bar.
        drawText(g, padZeros(level.stats.total, 2), getWidth() - hudMargin - 2, bottomHudY + (getHeight() - bottomHudY) / 2 - bitmapFont.charHeight / 2 + 6, 24);
        updateBar=false;       
    }
      if (updateLives)
      {
        // Three slots: full icons for the lives left and relief icons for lost ones; for example,
        // one life shows one full icon and two relief icons.
        j = bottomHudY + hudTopImage.getHeight() + hudMargin;
        g.setClip(hudMargin, j, hudAliceImage.getWidth() * 3, hudAliceImage.getHeight());
        for (i = 0; i < lives; i++)
        {
          g.drawImage(hudAliceImage, hudMargin + i * hudAliceImage.getWidth(), j, 20);
        }
        for (i = lives; i < 3; i++)
        {
          g.drawImage(hudAliceReliefImage, hudMargin + i * hudAliceImage.getWidth(), j, 20);
        }
        updateLives=false;
      }
      if (updateFork)
      {
        i = hudMargin + 3 * hudAliceImage.getWidth();
        j = bottomHudY + hudTopImage.getHeight() + hudMargin;
        g.setClip(i, j, hudForkImage.getWidth(), hudForkImage.getHeight());
        g.drawImage(hudForkImage, i, j, 20);
        // blinking overlay shows the remaining fork time
        if ((forkActive) && (forkBlinkOn))
        {   
            // The red overlay covers forkLeft fifths of the fork icon from the bottom, e.g.
            // forkLeft 2 fills the lowest 2/5; it is drawn only every other frame through forkBlinkOn.
            fillQuad(i, j + hudForkImage.getHeight() / 5 * (5 - forkLeft), hudForkImage.getWidth(), hudForkImage.getHeight() / 5 * forkLeft, g, 0x99ff0000);
        }
        updateFork=false;
      }
      if (updateScore)
      {
        // The score area is cleared with six background tiles and then shows five digits aligned
        // to the right.
        g.setClip(getWidth() - hudMargin - 5 * bitmapFont.charWidth - 2, bottomHudY + hudTopImage.getHeight() + hudMargin,
        5 * bitmapFont.charWidth + 2, bitmapFont.charHeight + 1);
        for (i = 0; i < 6; i++)
        {
          g.drawImage(hudMainImage, getWidth() - hudMargin - i * hudMainImage.getWidth() - 1, bottomHudY + hudTopImage.getHeight() + hudMargin, 24);
        }
        drawText(g, padZeros(curScore, 5), getWidth() - 2 * hudMargin, bottomHudY + hudTopImage.getHeight() + hudMargin + 1, 24);
        updateScore = false;
      }
      updateHud = false;
  }


  // Pads the number with leading zeros up to the given digit count.
  private String padZeros(int value,int digits)
  {
    // Numbers already as long as digits or longer are left unchanged, e.g. (7, 3) gives "007" and
    // (1234, 2) gives "1234".
    int length=String.valueOf(value).length();
    String zeros="";
    for(int j=length;j<digits;j++)
      zeros=new StringBuffer().append(zeros).append("0").toString();

    return new StringBuffer().append(zeros).append(String.valueOf(value)).toString();
  }


  private String getText(String id)
  {
    return textBundle.getString(id);
  }


  /**
   * Loads "/" + name + ".dat" as an image and returns null on any failure.
   */
  private static  Image loadImage(String name)
  {
    Image image=null;
    try
    {
      image=Image.createImage(new StringBuffer().append("/").append(name).append(".dat").toString());
    }
    catch(Exception _ex) { }
    return image;
  }

  
  /**
   * Also marks the lives region for redrawing.
   */
  private void setLives(int remLives)
  {
    lives=remLives;
    updateHud=true;
    updateLives=true;
  }


  public final void onHitSound()
  {
    if(soundMode==SOUND_EFFECTS)
      playSound(6,0L);
  }

  public final void onPopSound()
  {
    if(soundMode==SOUND_EFFECTS)
      playSound(8,0L);
  }


  public final void onCollision(BlockActor actor,Bubble bubble)
  {
    // The touched actor's block must be an AnimatedBlock; its itemKind and value decide the
    // reward.
    AnimatedBlock block=(AnimatedBlock)actor.block;
    int itemKind=block.itemKind;
    int value=block.value;
    // item kind 1 scores value points directly; kind 2 adds to the stats value, scores ten
    // times value, and starts the fork with its full time.
    if(itemKind==1)
    {
      if(soundMode==SOUND_EFFECTS)
        playSound(1,0L);
      level.stats.add(value);
      setScore(curScore+value);
      // The bar depends on the stats total, so it is redrawn after the pickup.
      markBarDirty();
      respawns.addElement(bubble);
    } 
    else if(itemKind==2)
    {
      level.stats.setValue(level.stats.value+value);
      levelProgress=level.stats.value;
      setLevelProgress(levelProgress,false);
      setScore(curScore+value*10);
      respawns.addElement(bubble);
      forkLeft=5;
      forkActive=true;
      level.showBanner(new StringBuffer().append(textBundle.getString("AMM")).append("!").toString(),":))",15);
      if(soundMode==SOUND_EFFECTS)
        playSound(5,0L);
    }
  }


  /**
   * Stores the progress and marks the fork and HUD for redrawing.
   */
  public final void setLevelProgress(int progress, boolean clampCounter)
  {
    levelProgress=progress;
    updateHud=true;
    updateFork=true;
  }


  public final void loseLife()
  {
    // Lives never go below zero.
    if(lives>0)
      setLives(--lives);
    respawns.removeAllElements();
    level.resetState();
    if(level.dialogOpen)
      level.dismissDialog();
    state=6;
    updateHud=true;
    // With lives left the result screen jumps straight to resumeTick (restart the same level); with
    // none it jumps to nextLevelTick, which reloads level 1 and lets handleLevelResult see lives==0 and
    // go to game over.
    if(lives>0)
      progressTicks=resumeTick;
    else
    {
      currentLevel=1;
      progressTicks=nextLevelTick;
    }
  }


  /**
   * Starts the full result sequence from tick 0, ends the fork and clears the respawn queue, so
   * nothing drops back during the banners.
   */
  public final void startBonusPhase()
  {
    respawns.removeAllElements();
    state=6;
    progressTicks=0;
    forkLeft=0;
    forkActive=false;
    if(soundMode==SOUND_EFFECTS)
      playSound(3,0L);
    level.resetState();
  }


  public final void countMove()
  {
    moveCount=moveCount+1;
  }


  public final ObjectVector getBlockActorCache()
  {
    return LevelLoader.getCache();
  }


  /**
   * Tiles from one tile before the origin to one tile past the clip, offset by bkX and bkY, so any
   * offset within one tile still covers the area; without an image it fills black.
   */
  public final void paintTiledBackground(Graphics g,int clipw,int cliph)
  {
    if(bkImage!=null)
    {
      for(int i=-bkHeight;i<cliph+bkHeight;i+=bkHeight)
        for(int j=-bkWidth;j<clipw+bkWidth;j+=bkWidth)
          g.drawImage(bkImage,j+bkX,i+bkY,20);
       
    } 
    else
    {
      g.setColor(0);
      g.fillRect(0,0,clipw,cliph);
    }
  }


  public final void clearBackground()
  {
    bkImage=null;
  }


  public final void loadBackground()
  {
    // A background is loaded only with more than 8000 bytes free and none loaded. By level: 1 to 4
    // use "1", 5 to 8 "2", 9 to 11 "3", 12 and 13 "4", 14 to 16 "0", 17 to 20 "2", and later
    // levels "3".
    if(Runtime.getRuntime().freeMemory()>8000L&&bkImage==null)
    {
      try
      {
        String name="";
        if(currentLevel<5)
          name="1";
        else if(currentLevel<9)
          name="2";
        else if(currentLevel<12)
          name="3";
        else if(currentLevel<14)
          name="4";
        else if(currentLevel<17)
          name="0";
        else if(currentLevel<21)
          name="2";
        else
          name="3";
        bkImage=Image.createImage(new StringBuffer().append("/ingame_background_").append(name).append(".png").toString());
        bkWidth=bkImage.getWidth();
        bkHeight=bkImage.getHeight();
      }
      catch(Exception ex1)
      {
        System.out.println("E008");
      }
    }
  }


  /**
   * Shifts the background offset and wraps it back by one tile once it passes a tile size. For
   * example, with width 32, bkX -30 and dx -5 gives -35, which becomes -3.
   */
  public final void scrollBackground(int dx,int dy)
  {
    bkX+=dx;
    bkY+=dy;
    if(bkX < -bkWidth)
      bkX += bkWidth;
    else if(bkX > bkWidth)
      bkX -= bkWidth;
     
    if(bkY < -bkHeight)
    {
      bkY += bkHeight;
    } 
    else if(bkY > bkHeight)
      bkY -= bkHeight;
     
  }


  public final void setScore(int score)
  {
    this.curScore=score;
    updateScore=true;
    updateHud=true;
  }


  public final void markBarDirty()
  {
    updateHud=true;
    updateBar=true;
  }


  public final void onFailSound()
  {
    if(soundMode==SOUND_EFFECTS)
      playSound(7,0L);
  }


  /**
   * Only kind-1 items play the sound, but the bubble is queued for respawn for every kind.
   */
  public final void onEnemyTakesItem(BlockActor actor,Bubble bubble)
  {
    AnimatedBlock block=(AnimatedBlock)actor.block;
    int itemKind=block.itemKind;
    if(itemKind==1&&soundMode==SOUND_EFFECTS)
      playSound(2,0L);
    respawns.addElement(bubble);
  }


  public final void vibrate(int unused,long duration)
  {
    // The duration is passed to Display.vibrate in milliseconds, cast to int.
    Display.getDisplay(midlet).vibrate((int)duration);
  }


  public final void setStarsLeft(int stars)
  {
    starsLeft=stars;
    updateHud=true;
    updateStars=true;
  }


  /**
   * Draws the intro message over the frozen level: a translucent box above the bottom HUD with
   * five MSG lines and the mole picture.
   */
  private void paintMessage(Graphics g)
  {
    if(!backgroundDrawn)
    {
      paintBackground(g);
      paintHud(g);
    }
    level.drawSprites=false;
    level.showBanner("","",0);
    level.draw(g);
    level.drawSprites=true;
    g.setColor(0xdd506999);
    g.setColor(0xdd506999);
    // The box top is getHeight() - 30 - 28 - 55 - 18, which is getHeight() - 131, and its height
    // is 88 / 2 + 12 = 56.
    fillQuad(menuDrawX,getHeight()-topHeight-bottomHeight-5*textHeight-8-10,menuWidth-12,menuHeight/2+12,g,0xdd506999);
    g.setColor(2909134);
    g.drawRect(menuDrawX,getHeight()-topHeight-bottomHeight-5*textHeight-8-10,menuWidth-12,menuHeight/2+12);
    g.drawImage(moleImage,menuDrawX+menuWidth-24,bottomHudY-30,36);
    drawText(g,textBundle.getString("MSG1"),menuDrawX+3,getHeight()-topHeight-bottomHeight-5*textHeight-5-10,20);
    drawText(g,textBundle.getString("MSG2"),menuDrawX+3,getHeight()-topHeight-bottomHeight-4*textHeight-5-10,20);
    drawText(g,textBundle.getString("MSG3"),menuDrawX+3,getHeight()-topHeight-bottomHeight-3*textHeight-5-10,20);
    drawText(g,textBundle.getString("MSG4"),menuDrawX+3,getHeight()-topHeight-bottomHeight-2*textHeight-5-10,20);
    drawText(g,textBundle.getString("MSG5"),menuDrawX+3,getHeight()-topHeight-bottomHeight-textHeight-5-10,20);
  }


  private void buildCredits()
  {
    // The array is sized from the loaded page, but indices 0..24 are always written, so the
    // credits page must make pageLines at least 21.
    creditLines=new String[pageLines+4];
    creditLines[0]=textBundle.getString("CTIT");
    creditLines[1]=textBundle.getString("CCOP");
    creditLines[2]=textBundle.getString("CCOD");
    creditLines[3]=textBundle.getString("CCOD1");
    creditLines[4]=textBundle.getString("CCOD2");
    creditLines[5]=textBundle.getString("CGRA");
    creditLines[6]=textBundle.getString("CGRA1");
    creditLines[7]=textBundle.getString("CSOU");
    creditLines[8]=textBundle.getString("CSOU1");
    creditLines[9]=textBundle.getString("CTT");
    creditLines[10]=textBundle.getString("CTT1");
    creditLines[11]=textBundle.getString("CTT2");
    creditLines[12]=textBundle.getString("CTT3");
    creditLines[13]=textBundle.getString("CTT4");
    creditLines[14]=textBundle.getString("CTT5");
    creditLines[15]=textBundle.getString("CTT6");
    creditLines[16]=textBundle.getString("CTT7");
    creditLines[17]=textBundle.getString("CTT8");
    creditLines[18]=textBundle.getString("CENG");
    creditLines[19]=textBundle.getString("CENG1");
    creditLines[20]=textBundle.getString("CCOP");
    creditLines[21]="--";
    creditLines[22]=textBundle.getString("CWWW");
    creditLines[23]="--";
    creditLines[24]=versionText;
  }


  /**
   * Drops the credit strings and the array so the memory can be reclaimed after credits close.
   */
  private void resetCredits()
  {
    int i=creditLines.length-1;
    for(;i>0;i--)
    {
      creditLines[i]=null;
    }
    creditLines=null;
  }


  /**
   * Maps MIDP anchor values to the bitmap font's alignment: 20 and 36 draw left, 24 and 40 right,
   * and 33 and every other value centred. The bottom anchors 36, 40 and 33 move y up by
   * charHeight, because the font draws from the top.
   */
  public final void drawText(Graphics g,String text,int x,int y,int alignment)
  {
    if(alignment==36)
      bitmapFont.drawString(x,y-bitmapFont.charHeight,text,g,0);
    else if(alignment==40)
      bitmapFont.drawString(x,y-bitmapFont.charHeight,text,g,1);
    else if(alignment==33)
      bitmapFont.drawString(x,y-bitmapFont.charHeight,text,g,2);
    else if(alignment==24)
      bitmapFont.drawString(x,y,text,g,1);
    else if(alignment==20)
      bitmapFont.drawString(x,y,text,g,0);
    else
      bitmapFont.drawString(x,y,text,g,2);
    
  }


  // Fills a rectangle with an ARGB color through the Nokia API.
  private void fillQuad(int x,int y,int width,int height,Graphics g,int argb)
  {
    // argb is a full ARGB value, e.g. 0xdd506999 is mostly opaque.
    DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{x,x+width,x+width,x},0,new int[]{y,y,y+height,y+height},0,4,argb);
  }


  /**
   * Repaints the title behind a 20-pixel strip at the bottom, covers it with a translucent band,
   * and draws the label in a box aligned to the right.
   */
  private void drawBottomBanner(Graphics g,String label)
  {
    int boxWidth=0;
    g.setClip(2,getHeight()-20-2,getWidth()-4,20);
    paintTitle(g);
    fillQuad(2,getHeight()-20-2,getWidth()-4,20,g,0xdd506999);
    g.setColor(2909134);
    g.drawRect(2,getHeight()-20-2,getWidth()-4-1,19);
    // The box is the label width plus 6 pixels, for example 4 × charWidth + 6 for a four-character
    // label, and the label is centred in it.
    boxWidth=(label.length()*bitmapFont.charWidth);
    boxWidth+=6;
    fillQuad(getWidth()-boxWidth-4,getHeight()-textHeight-6,boxWidth-1,textHeight+1,g,0xdd506999);
    g.setColor(2909134);
    g.drawRect(getWidth()-boxWidth-4,getHeight()-textHeight-6,boxWidth-1,textHeight+1);
    g.setColor(0xffffff);
    drawText(g,label,getWidth()-boxWidth/2-4,getHeight()-textHeight-2-1,17);
  }

}
