/*
 * A jxl WritableCellFormat with fixed presets, so callers set a cell's alignment, borders,
 * background, font and wrapping through plain calls instead of jxl constants. Its constructors are
 * package-private, so instances come from this package, such as the WorkbookChange factory
 * methods. Each setter changes this format in place, so calls accumulate: setAlignmentLeft
 * followed by setAlignmentTop gives a cell aligned left and at the top.
 */
package ru.elteza.util.xls;

import jxl.biff.DisplayFormat;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WriteException;

public class WorkbookCellFormat extends WritableCellFormat {
	/**
	 * Keeps jxl's default display format; WorkbookChange.createCellFormat uses this one.
	 */
	WorkbookCellFormat() {
	}
	
	/**
	 * Takes the number, date or text display format chosen by the WorkbookChange factory methods;
	 * style setters can still be applied afterwards.
	 */
	WorkbookCellFormat(final DisplayFormat displayFormat) {
		super( displayFormat );
	}
	
	/**
	 * @throws Exception
	 */
	public void setAlignmentBottom() throws Exception {
		// Bottom, Middle and Top set the vertical alignment, while the other alignment presets set
		// the horizontal one, so one of each can be combined.
		super.setVerticalAlignment( VerticalAlignment.BOTTOM );
	}
	
	/**
	 * @throws Exception
	 */
	public void setAlignmentCenter() throws Exception {
		// CENTRE here is horizontal centring; vertical centring is setAlignmentMiddle.
		super.setAlignment( Alignment.CENTRE );
	}
	
	/**
	 * @throws Exception
	 */
	public void setAlignmentFill() throws Exception {
		super.setAlignment( Alignment.FILL );
	}
	
	/**
	 * @throws Exception
	 */
	public void setAlignmentGeneral() throws Exception {
		super.setAlignment( Alignment.GENERAL );
	}
	
	/**
	 * @throws Exception
	 */
	public void setAlignmentJustify() throws Exception {
		super.setAlignment( Alignment.JUSTIFY );
	}
	
	/**
	 * @throws Exception
	 */
	public void setAlignmentLeft() throws Exception {
		super.setAlignment( Alignment.LEFT );
	}
	
	/**
	 * @throws Exception
	 */
	public void setAlignmentMiddle() throws Exception {
		super.setVerticalAlignment( VerticalAlignment.CENTRE );
	}
	
	/**
	 * @throws Exception
	 */
	public void setAlignmentRight() throws Exception {
		super.setAlignment( Alignment.RIGHT );
	}
	
	/**
	 * @throws Exception
	 */
	public void setAlignmentTop() throws Exception {
		super.setVerticalAlignment( VerticalAlignment.TOP );
	}
	
	/**
	 * @throws WriteException
	 */
	public void setBackgroundColor() throws WriteException {
		// Takes no colour argument: the background is always coral.
		super.setBackground( Colour.CORAL );
	}
	
	/**
	 * @throws WriteException
	 */
	public void setBorderBottom() throws WriteException {
		// Every single-side border preset uses 50% grey; the plain ones draw a THIN line and the
		// Dotted ones a DOTTED line, and each touches only its own side, so several sides can be
		// set one after another.
		super.setBorder( Border.BOTTOM, BorderLineStyle.THIN, Colour.GREY_50_PERCENT );
	}
	
	/**
	 * @throws WriteException
	 */
	public void setBorderBottomDotted() throws WriteException {
		super.setBorder( Border.BOTTOM, BorderLineStyle.DOTTED, Colour.GREY_50_PERCENT );
	}
	
	/**
	 * @throws WriteException
	 */
	public void setBorderLeft() throws WriteException {
		super.setBorder( Border.LEFT, BorderLineStyle.THIN, Colour.GREY_50_PERCENT );
	}
	
	/**
	 * @throws WriteException
	 */
	public void setBorderLeftDotted() throws WriteException {
		super.setBorder( Border.LEFT, BorderLineStyle.DOTTED, Colour.GREY_50_PERCENT );
	}
	
	/**
	 * @throws WriteException
	 */
	public void setBorderNone() throws WriteException {
		// Sets ALL sides to NONE, clearing whatever side borders were set before.
		super.setBorder( Border.ALL, BorderLineStyle.NONE );
	}
	
	/**
	 * @throws WriteException
	 */
	public void setBorderRight() throws WriteException {
		super.setBorder( Border.RIGHT, BorderLineStyle.THIN, Colour.GREY_50_PERCENT );
	}
	
	/**
	 * @throws WriteException
	 */
	public void setBorderRightDotted() throws WriteException {
		super.setBorder( Border.RIGHT, BorderLineStyle.DOTTED, Colour.GREY_50_PERCENT );
	}
	
	/**
	 * @throws WriteException
	 */
	public void setBorderTop() throws WriteException {
		super.setBorder( Border.TOP, BorderLineStyle.THIN, Colour.GREY_50_PERCENT );
	}
	
	/**
	 * @throws WriteException
	 */
	public void setBorderTopDotted() throws WriteException {
		super.setBorder( Border.TOP, BorderLineStyle.DOTTED, Colour.GREY_50_PERCENT );
	}
	
	/**
	 * @param fontName
	 * @param pointSize
	 * @param boldWeight
	 * @param italic
	 * @param fontUnderlineType
	 */
	public void setFont(
			final String fontName,
			final int pointSize,
			final boolean boldWeight,
			final boolean italic,
			final int fontUnderlineType) {
		final UnderlineStyle fontUnderline;
		// Maps the integer code to a jxl underline style: 1 gives single, 2 double, -1 single
		// accounting and -2 double accounting.
		switch (fontUnderlineType) {
			case -2 :
				fontUnderline = UnderlineStyle.DOUBLE_ACCOUNTING;
				break;
			case -1 :
				fontUnderline = UnderlineStyle.SINGLE_ACCOUNTING;
				break;
			case 1 :
				fontUnderline = UnderlineStyle.SINGLE;
				break;
			case 2 :
				fontUnderline = UnderlineStyle.DOUBLE;
				break;
			// 0 and any code not listed, for example 3, give no underline rather than an error.
			case 0 :
			default :
				fontUnderline = UnderlineStyle.NO_UNDERLINE;
				break;
		}
		// Builds a fresh WritableFont on every call, so the previous font is replaced entirely;
		// the boolean picks BOLD or NO_BOLD weight.
		super.setFont( new WritableFont( WritableFont.createFont( fontName ), pointSize, boldWeight
																							? WritableFont.BOLD
																							: WritableFont.NO_BOLD,
																						italic,
																						fontUnderline ) );
	}
	
	/**
	 * @param state
	 * @throws WriteException
	 */
	@Override
	public void setWrap(final boolean state) throws WriteException {
		super.setWrap( state );
	}
}
