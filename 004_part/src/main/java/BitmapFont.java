import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private Image glyphs;
    private Hashtable cache;
    public int charWidth, charHeight;
    private int spacing;
    public int specialChars[];

    public BitmapFont(Image image, int charWidth, int charHeight, int spacing) {
        glyphs = image;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.spacing = spacing;
        cache = new Hashtable();
        cacheGlyph(image, 0);
    }
    
    public final void cacheGlyph(Image image, int id) {
        cache.put(String.valueOf(id), image);
    }

    /**
     * An align of 1 right-aligns the text at x, and 2 centres it, so with width 30 the text starts
     * at x-15. Each glyph is drawn by clipping a charWidth cell and shifting the strip image left
     * to the glyph's cell. The caller's clip is restored afterward.
     */
    public final void drawString(int x, int y, String text, Graphics graphics, int align) {
    	if (align == 1) {
    		x -= stringWidth(text);
    	} else if (align == 2) {
    		x -= stringWidth(text) / 2;
    	}
    	if (text.equals("")) {
    		return;
    	}
    	int chars = text.length();
    	int clipWidth = graphics.getClipWidth();
    	int clipHeight = graphics.getClipHeight();
    	int clipX = graphics.getClipX();
    	int clipY = graphics.getClipY();
        for (int i = 0; i < chars; i++) {
            // Uppercasing is skipped for ß because its upper-case form is "SS", which would change
            // the string length and the index.
            char ch = (text.charAt(i) != 'ß' ? text.toUpperCase().charAt(i) : text.charAt(i));
            int cell = 0;
            
            // ASCII maps to strip cells starting at space, so 'A' (65) is cell 33. Braces and
            // non-ASCII characters are looked up in specialChars, given as (char, index) pairs
            // stored one below the cell number. An unmatched character draws cell 0.
            if (ch <= 127 && ch != '{' && ch != '}') {
            	cell = ch - 32;
            } else {
            	for (int j = 0; j < specialChars.length; j += 2) {
            		if (specialChars[j] == ch) {
            			cell = specialChars[j + 1] + 1;
            		}
            	}
            }
            graphics.setClip((i * charWidth) + x + (spacing * i), y, charWidth, charHeight);
            int glyphX = (-1 * (cell * charWidth)) + (i * charWidth) + x + (spacing * i);
            graphics.drawImage(glyphs, glyphX, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * n glyphs plus n-1 gaps, so 3 chars of width 5 with spacing 1 give 17. An empty string gives
     * -spacing.
     */
    public final int stringWidth(String text) {
    	return (text.length() * charWidth + spacing * (text.length() - 1));
    }

}
