/*
 * Entry point whose only action is to call Geography.register().
 */
package ru.elteza.geo;

public class GeographyImpl {
	
	public static final void main(final String[] args) {

		Geography.register();
	}
}
