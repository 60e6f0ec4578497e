package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's Symbol: the style of a Graphic; keeps the line colour and
 * width it is given.
 */
public class Symbol {

	private Color lineColor;
	private int lineWidth;

	public void setLineSymbol(Color color, int width) {
		this.lineColor = color;
		this.lineWidth = width;
	}

	/** An RGBA colour, each part 0..255. */
	public class Color {
		public int red;
		public int green;
		public int blue;
		public int alpha;
	}
}
