/*
 * Holds one text style, defaulting to size 14 and alignment 4, with a colour object fixed at
 * construction: a new RgbaColor, or one passed in. apply copies another layout field by field. It
 * writes the colour component by component into this layout's own colour object instead of
 * replacing the reference, so a colour passed to the constructor is changed by apply too.
 */
package unnamed;

/**
 * How a text is drawn: font family, size in dip, bold, italic, underline, alignment (4 left,
 * 1 centre, 8 right) and colour.
 */
public final class TextLayout {
    private String font;
    private int size = 14;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private int align = 4;
    /**
     * The reference never changes after construction; only its components change, through apply or
     * through the object returned by getColor.
     */
    private final RgbaColor color;

    public TextLayout() {
        this.color = new RgbaColor();
    }

    public TextLayout(RgbaColor color) {
        this.color = color;
    }

    public final String getFontFamily() {
        return this.font;
    }

    public final void setFont(String font) {
        this.font = font;
    }

    public final int getTextSize() {
        return this.size;
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final boolean isBold() {
        return this.bold;
    }

    public final void setBold(boolean bold) {
        this.bold = bold;
    }

    public final boolean isItalic() {
        return this.italic;
    }

    public final void setItalic(boolean italic) {
        this.italic = italic;
    }

    public final boolean isUnderlined() {
        return this.underline;
    }

    public final void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public final int getAlignment() {
        return this.align;
    }

    public final void setAlign(int align) {
        this.align = align;
    }

    public final RgbaColor getColor() {
        return this.color;
    }

    /** Copies every property of the declared layout onto this one. */
    public final void apply(TextLayout source) {
        this.font = source.font;
        this.size = source.size;
        this.bold = source.bold;
        this.italic = source.italic;
        this.underline = source.underline;
        this.align = source.align;
        // Copying the components keeps the two layouts from sharing one colour object, so later
        // changes to the source's colour do not reach this one.
        this.color.setRed(source.color.getRed());
        this.color.setGreen(source.color.getGreen());
        this.color.setBlue(source.color.getBlue());
        this.color.setAlpha(source.color.getAlpha());
    }
}
