/*
 * Image filter that snaps each pixel's red, green and blue channels to multiples of 51, the
 * six-level steps of the 216-color web palette, while keeping alpha unchanged.
 */
package ru.elteza.imaging.wmf;

import java.awt.image.RGBImageFilter;

class Web216ColorsFilter extends RGBImageFilter {
	
	/**
	 * Constructor
	 */
	Web216ColorsFilter() {

		super();
		// The result depends only on rgb and not on x or y, so indexed images can be filtered
		// through their palette entries alone.
		this.canFilterIndexColorModel = true;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.image.RGBImageFilter#filterRGB(int, int, int)
	 */
	@Override
	public int filterRGB(final int x, final int y, final int rgb) {
		
		final int alpha = rgb & 0xFF000000;
		int red = (rgb & 0x00FF0000) >>> 16;
		int green = (rgb & 0x0000FF00) >>> 8;
		int blue = rgb & 0x000000FF;
		// Each channel is rounded up when its remainder over 51 exceeds 22. For example, 130 gives
		// 2*51 plus remainder 28, which becomes 153, and 120 gives remainder 18, which stays at
		// 102. Since 254 maps to 255, no channel passes 255.
		red = (red / 51) * 51 + ((red % 51) > 22 ? 51 : 0);
		green = (green / 51) * 51 + ((green % 51) > 22 ? 51 : 0);
		blue = (blue / 51) * 51 + ((blue % 51) > 22 ? 51 : 0);
		return alpha | red << 16 | green << 8 | blue;
	}
}
