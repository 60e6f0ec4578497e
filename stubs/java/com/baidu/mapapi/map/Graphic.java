package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's Graphic: a Geometry drawn with a Symbol.
 */
public class Graphic {

	private final Geometry geometry;
	private final Symbol symbol;

	public Graphic(Geometry geometry, Symbol symbol) {
		this.geometry = geometry;
		this.symbol = symbol;
	}
}
