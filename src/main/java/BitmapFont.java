import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tiny bitmap font renderer for MIDP.
 *
 * Usage:
 *   - Create a single image that contains the glyphs in the same order as the charset string.
 *   - Provide an int[] of character widths (in same order as charset).
 *   - drawString(...) will render glyphs by clipping the image at computed offsets and drawing it.
 */
public final class BitmapFont {
    private Image img;
    private int[] widths;
    private int[] offsets;
    private Hashtable glyphs = new Hashtable(); // char-string -> Integer[]{offsetX, width}
    
    public static final String CHARSET =  "abcdefghijklmnopqrstuvwxyz:,.! 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ()\"-*#<?/";
    private char[] chars;
    private int penX = 0;
    private int penY = 0;
    /**
     * Construct font from a bitmap strip image.
     * @param resourcePath path to image resource
     * @param widths int[] of widths for each char of CHARSET
     * @param index not used
     */
    public BitmapFont(String resourcePath,  int[] widths, byte index) {
       
    	chars = CHARSET.toCharArray();
        loadImage(resourcePath);
        this.widths = new int[widths.length];
        this.offsets = new int[widths.length];
        // Each offset is the sum of the widths before it. For example, widths {3, 5, 4} give
        // offsets {0, 3, 8} into the strip. The widths are copied, so later changes to the
        // caller's array do not move glyphs.
        for(int z = 0; z < widths.length; z++){
        	this.widths[z] = widths[z];
        	if(z!= 0)
        		offsets[z] = offsets[z-1] + (this.widths[z-1]);
        }
        // The glyphs are keyed by single-character strings from CHARSET. widths must not be longer
        // than CHARSET, or chars[z] throws. Characters past the end of widths are never drawable.
        for(int z = 0; z < widths.length; z++)
        	 glyphs.put(String.valueOf(chars[z]), new Integer[]{ new Integer(offsets[z]),new Integer(this.widths[z])});
        
    }
    /**
     * Draw a string using this bitmap font.
     * Will apply simple alignment using the anchor values defined in javax.microedition.lcdui.Graphics.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
    	
        if (s == null) return;
        // The incoming clip is saved so it can be restored before each glyph and after the last,
        // because drawImageAligned narrows the clip and then resets it.
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        char[] cArray = s.toCharArray();
        
        penX = x;
        penY = y;
        // Only these anchor combinations shift the pen. Any other value, including 0 and LEFT|TOP,
        // treats x,y as the top-left corner. BOTTOM and BASELINE are handled alike and lift the
        // text by the strip height.
        switch (anchor) {
            case Graphics.HCENTER | Graphics.TOP:
                penX = x - (measureWidth(s) >> 1);
                break;
            case Graphics.RIGHT | Graphics.TOP:
                penX = x - measureWidth(s);
                break;
            case Graphics.HCENTER | Graphics.BOTTOM: // bottom-center
                penX = x - (measureWidth(s) >> 1);
                penY = y - getCharHeight();
                break;
            case Graphics.LEFT | Graphics.BOTTOM:
            case Graphics.LEFT | Graphics.BASELINE:
                penY = y - getCharHeight();
                break;
            case Graphics.RIGHT | Graphics.BOTTOM:
            case Graphics.RIGHT | Graphics.BASELINE:
                penX = x - measureWidth(s);
                penY = y - getCharHeight();
                break;
            default:
                break;
        }
        // draw each char
        for (int i = 0; i < cArray.length; i++) {
            // Characters outside the charset are skipped and take no space, the same as in
            // measureWidth.
            if(glyphs.containsKey(String.valueOf(cArray[i]))){
            	g.setClip(savedX, savedY, savedW, savedH);
                drawChar(g, cArray[i], penX, penY, Graphics.LEFT | Graphics.TOP);
                Integer[] info = (Integer[]) glyphs.get(String.valueOf(cArray[i]));
                // The pen moves by the glyph width plus 1 px. With widths 3 and 5 starting at x,
                // the second glyph lands at x+4.
                penX += info[1].intValue() + 1; // slight 1px spacing
            }
        }
        g.setClip(savedX, savedY, savedW, savedH);
    }
    private void drawChar(Graphics g, char c, int dx, int dy, int anchor) {
		Integer[] glyph = (Integer[]) glyphs.get(String.valueOf(c));
		drawImageAligned(g, img, glyph[0].intValue(), 0, glyph[1].intValue(), img.getHeight(), dx, dy, anchor);
	}
    private static void drawImageAligned(Graphics g, Image image, int sx, int sy, int sw, int sh, int dx, int dy, int a)
    {
    	if (image == null) {
    		return;
    	}
    	int ax = alignOffsetX(sw, a);
    	int ay = alignOffsetY(sh, a);
    	dx += ax;
    	dy += ay;
    	// The clip is limited to the glyph's cell, and the whole strip is drawn shifted left by
    	// sx, so only this glyph shows.
    	g.clipRect(dx, dy, sw, sh);
    	if (g.getClipWidth() > 0) {
    		g.drawImage(image, dx - sx, dy - sy, 0);
    	}
    	// The clip ends at the full 240x320 screen whatever it was before; drawString puts the
    	// caller's clip back.
    	g.setClip(0, 0, 240, 320);
    }
    private static int alignOffsetX(int w, int a)
    {
    	// HCENTER wins if both HCENTER and RIGHT are set.
    	if ((a & Graphics.HCENTER) == Graphics.HCENTER) {
    		return -(w >>> 1);
    	}
    	if ((a & Graphics.RIGHT) == Graphics.RIGHT) {
    		return -w;
    	}
    	return 0;
    }
    private static int alignOffsetY(int h, int a)
    {
    	// BASELINE is not handled here.
    	if ((a & Graphics.VCENTER) == Graphics.VCENTER) {
    		return -(h >>> 1);
    	}
    	if ((a & Graphics.BOTTOM) == Graphics.BOTTOM) {
    		return -h;
    	}
    	return 0;
    }
    /* ---------------- helper methods ---------------- */
    private void loadImage(String resourcePath) {
        try {
            img = Image.createImage(resourcePath);
        } catch (Exception e) {
        	e.printStackTrace();
        	System.out.println("image creation error");
        }
        System.gc();
    }

    /**
     * measure the width of the whole string (sums widths + 1px spacing)
     */
    private int measureWidth(String s) {
        // The 1 px gap after the last glyph is also counted. For example, "ab" with widths 3 and 5
        // measures 10.
        if (s == null) return 0;
        int sum = 0;
        Integer[] info = null;
        char[] cArray = s.toCharArray();
        for (int i = 0; i < s.length(); i++) {
        	if(glyphs.containsKey(String.valueOf(cArray[i]))){
        		info = (Integer[]) glyphs.get(String.valueOf(cArray[i]));
        		sum += info[1].intValue() + 1;
        	}
        }
        return sum;
    }

    /**
     * Approximate char height (simple: image height)
     */
    private int getCharHeight() {
        // All glyphs sit in one row of the strip, so the line height is the image height.
        return img.getHeight();
    }
}
