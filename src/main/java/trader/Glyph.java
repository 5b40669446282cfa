package trader;

// One picture of a sprite sheet: the rectangle at (x, y) with its size, as gfx.obj lists it.
final class Glyph {
    final int x;
    final int y;
    final int width;
    final int height;

    /**
     * Every field is final, so a glyph never changes once built.
     */
    Glyph(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
