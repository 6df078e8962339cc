/*
 * Holds one tile's column and row within a loaded image, along with that image.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {
   public int column;
   public int row;
   public Image image;

   public Sprite(int imageIndex, int column, int row, Image image) {
      this.column = column;
      this.row = row;
      this.image = image;
   }
}
