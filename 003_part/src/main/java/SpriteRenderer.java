import javax.microedition.lcdui.Image;

public interface SpriteRenderer {

    // draws spriteCount records of the sprite sheet data, starting at record flag * spriteCount
    void drawSprite(Image img, int x, int y, int flag, byte[] data, int count);
}
