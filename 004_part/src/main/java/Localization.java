/*
 * Manages translated text and the choice of locale. setHint loads the locale list, then reads a
 * saved code from the "loc" record store. If no code is saved it detects one and opens the
 * language screen; otherwise it loads the menu texts. loadStrings maps each key to a "count#path"
 * entry, and loadPage reads the file behind an entry into overrides, which getString reads.
 * langIndex is the cursor of the language screen (drawMenu, handleKey), and localeIndex is a
 * separate cursor for nextLocale, previousLocale and selectPendingLocale.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Localization {
   /**
    * Maps each key to "count#path", where count is the number of trailing ints in that page file.
    */
   private Hashtable strings;
   private Hashtable overrides;
   public int pageSize;
   public int[] pageIndices;
   /**
    * The value "--" means no locale has been saved or chosen yet; setHint checks for it.
    */
   private String localeCode = "--";
   private static Localization instance = null;
   private String[] locales;
   private int localeIndex = 0;
   private String hint = "";
   private GameCanvas host;
   private int langIndex = 0;
   /**
    * Mode 1 rewrites the "loc" store from scratch when saving, mode 0 updates record 1 in place,
    * and any other mode saves nothing.
    */
   private int mode;
   private String pendingLocale = null;

   private Localization(GameCanvas host, int mode) {
      this.strings = new Hashtable();
      this.overrides = new Hashtable();
      this.host = host;
      this.mode = mode;
   }

   /**
    * Only the first call creates the instance, so the host and mode passed on later calls are
    * ignored.
    */
   public static final Localization getInstance(GameCanvas host, int mode) {
      if (instance == null) {
         instance = new Localization(host, mode);
      }

      return instance;
   }

   /**
    * The file holds a UTF header that is skipped, an int count, and then a key with a size byte
    * for each entry. For key MENU, size 3, name export and locale EN, the entry is
    * "3#/export.dat_MENU_EN.dat". Any error stops reading silently and keeps the entries already
    * read.
    */
   public final void loadStrings(String name, String locale) {
      try {
         InputStream in = new Object().getClass().getResourceAsStream("/" + name + "_" + locale + ".dat");
         DataInputStream stream = new DataInputStream(in);
         stream.readUTF();
         int count = stream.readInt();

         for(int k = 0; k < count; ++k) {
            String key = stream.readUTF();
            byte size = stream.readByte();
            this.strings.put(key, size + "#/" + name + ".dat_" + key + "_" + locale + ".dat");
         }

         stream.close();
      } catch (EOFException e) {
      } catch (Exception e) {
      }

   }

   /**
    * The key must be present in strings. The page file holds an int pageSize, pageSize keys and
    * then, when loading, pageSize values. When unloading, the keys are removed and the values are
    * not read. The trailing ints fill pageIndices, whose length comes from the entry.
    */
   public final void loadPage(String key, boolean load) {
      System.gc();
      String entry = (String)this.strings.get(key);
      this.pageSize = 0;
      int separator = entry.indexOf("#");
      int indexCount = Integer.parseInt(entry.substring(0, separator));
      String path;
      if ((path = entry.substring(separator + 1, entry.length())) != null) {
         InputStream in = new Object().getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(in);

         try {
            this.pageSize = stream.readInt();
            String[] keys = new String[this.pageSize];

            for(int k = 0; k < this.pageSize; ++k) {
               keys[k] = stream.readUTF();
            }

            for(int k = 0; k < this.pageSize; ++k) {
               if (load) {
                  this.overrides.put(keys[k], stream.readUTF());
               } else {
                  this.overrides.remove(keys[k]);
               }
            }
         } catch (IOException e) {
         }

         try {
            this.pageIndices = new int[indexCount];

            for(int k = 0; k < indexCount; ++k) {
               this.pageIndices[k] = stream.readInt();
            }

            stream.close();
         } catch (Exception e) {
         }
      }

      System.gc();
   }

   /**
    * A missing key gives an empty string, not null.
    */
   public final String getString(String key) {
      String value = (String)this.overrides.get(key);
      return value == null ? "" : value;
   }

   /**
    * The locale list must load first because detectLocale and findLocaleIndex scan it. The saved
    * code is read before the "--" check.
    */
   public final void setHint(String hint) {
      this.loadLocaleList("export.dat");
      this.loadSavedLocale();
      this.hint = hint;
      if (this.localeCode.equals("--")) {
         this.detectLocale();
         this.loadStrings("export", this.localeCode);
         this.host.openLanguageScreen();
      } else {
         this.loadStrings("export", this.localeCode);
         this.host.loadMenuTexts();
         this.host.showLoading();
      }

      this.findLocaleIndex();
   }

   private void findLocaleIndex() {
      this.localeIndex = 0;

      for(int k = 0; k < this.locales.length; ++k) {
         if (this.locales[k].equals(this.localeCode)) {
            return;
         }

         ++this.localeIndex;
      }
   }

   /**
    * Wraps around: with 3 locales, index 2 goes to 0.
    */
   public final void nextLocale() {
      if (this.localeIndex < this.locales.length - 1) {
         ++this.localeIndex;
      } else {
         this.localeIndex = 0;
      }

   }

   public final void previousLocale() {
      if (this.localeIndex > 0) {
         --this.localeIndex;
      } else {
         this.localeIndex = this.locales.length - 1;
      }

   }

   public final String getLocaleName() {
      return this.getString("L_" + this.locales[this.localeIndex]);
   }

   /**
    * Upper-cases the device locale and keeps its first two letters, so "en-US" becomes "EN". A
    * null property or a code not in the list falls back to "EN", and langIndex then moves to EN's
    * position.
    */
   private void detectLocale() {
      this.localeCode = System.getProperty("microedition.locale");
      if (this.localeCode != null) {
         this.localeCode = this.localeCode.toUpperCase();
      }

      if (this.localeCode != null && this.localeCode.length() > 2) {
         this.localeCode = this.localeCode.substring(0, 2).toUpperCase();
      }

      this.langIndex = 0;
      boolean found = false;

      for(int k = 0; k < this.locales.length; ++k) {
         if (this.locales[k].equals(this.localeCode)) {
            found = true;
            break;
         }

         ++this.langIndex;
      }

      if (!found) {
         this.localeCode = "EN";
         this.langIndex = 0;

         for(int k = 0; k < this.locales.length; ++k) {
            if (this.locales[k].equals("EN")) {
               return;
            }

            ++this.langIndex;
         }
      }

   }

   /**
    * The list file holds a count byte followed by that many UTF locale codes.
    */
   private void loadLocaleList(String name) {
      try {
         InputStream in = new Object().getClass().getResourceAsStream("/" + name + ".lang");
         DataInputStream stream = new DataInputStream(in);
         byte count = stream.readByte();
         this.locales = new String[count];

         for(int k = 0; k < count; ++k) {
            this.locales[k] = stream.readUTF();
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads record 1 of an existing "loc" store. When the store is absent the exception is printed
    * and localeCode keeps its value, "--" on first run.
    */
   private void loadSavedLocale() {
      try {
         RecordStore store = RecordStore.openRecordStore("loc", false);
         this.localeCode = new String(store.getRecord(1));
         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("I101");
         e.printStackTrace();
      }
   }

   /**
    * A pending choice wins over the active code. Mode 1 deletes the store and adds one fresh
    * record. Mode 0 overwrites record 1 when any record exists, and adds one otherwise.
    */
   public final void saveLocale() {
      String locale = this.localeCode;
      if (this.pendingLocale != null) {
         locale = this.pendingLocale;
      }

      try {
         RecordStore store;
         if (this.mode == 1) {
            try {
               RecordStore.deleteRecordStore("loc");
            } catch (Exception e) {
               e.printStackTrace();
            }

            store = RecordStore.openRecordStore("loc", true);
            store.addRecord(locale.getBytes(), 0, locale.getBytes().length);
            store.closeRecordStore();
         } else if (this.mode == 0) {
            store = RecordStore.openRecordStore("loc", true);
            if (store.getNumRecords() > 0) {
               store.setRecord(1, locale.getBytes(), 0, locale.getBytes().length);
            } else {
               store.addRecord(locale.getBytes(), 0, locale.getBytes().length);
            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Records a choice that differs from the active locale, which saveLocale prefers; choosing the
    * active locale again drops an earlier choice.
    */
   public final void selectPendingLocale() {
      if (!this.locales[this.localeIndex].equals(this.localeCode)) {
         this.pendingLocale = this.locales[this.localeIndex];
      } else {
         this.pendingLocale = null;
      }

   }

   /**
    * Fills the screen black and draws fixed lines at set heights. The language name comes from
    * langIndex, shown between arrows, with the hint above the bottom line and OK and QUIT in the
    * bottom corners.
    */
   public final void drawMenu(Graphics graphics, int width, int height, BitmapFont font, String title) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      font.drawString(width / 2, 8, title, graphics, 2);
      graphics.setColor(0xffffff);
      font.drawString(width / 2, 25, this.getString("SYL"), graphics, 2);
      font.drawString(width / 2, 35, this.getString("SYL2"), graphics, 2);
      font.drawString(width / 2, 52, "<< " + this.getString("L_" + this.locales[this.langIndex]) + " >>", graphics, 2);
      font.drawString(width / 2, 72, this.getString("SLR"), graphics, 2);
      font.drawString(width / 2, 87, this.getString("SLR2"), graphics, 2);
      font.drawString(width / 2, height - 1 * font.charHeight - 19, this.hint, graphics, 2);
      font.drawString(width - 2, height - font.charHeight - 2, this.getString("SOK"), graphics, 1);
      font.drawString(2, height - font.charHeight - 2, this.getString("QUIT"), graphics, 0);
   }

   /**
    * Left and right move langIndex with wrap-around, and left is tested first. Select makes that
    * locale active, reloads strings, syncs localeIndex, saves the choice and refreshes the host
    * menu. Quit matches only the key code.
    */
   public final void handleKey(int gameAction, int keyCode, int leftKey, int leftAction, int rightKey, int rightAction, int selectKey, int quitKey, int selectAction) {
      if (gameAction == leftAction || keyCode == leftKey) {
         if (this.langIndex > 0) {
            --this.langIndex;
         } else {
            this.langIndex = this.locales.length - 1;
         }
      } else if (gameAction != rightAction && keyCode != rightKey) {
         if (keyCode == selectKey || gameAction == selectAction) {
            this.localeCode = this.locales[this.langIndex];
            this.loadStrings("export", this.localeCode);
            this.findLocaleIndex();
            this.saveLocale();
            this.host.loadMenuTexts();
            this.host.resetMenuState();
         } else if (keyCode == quitKey) {
            this.host.quitGame();
         }

      } else {
         if (this.langIndex < this.locales.length - 1) {
            ++this.langIndex;
         } else {
            this.langIndex = 0;
         }

      }
   }
}
