/**
 * An image of the game: wraps the lcdui image.
 */
public final class Image {
    public final javax.microedition.lcdui.Image image;

    public Image(final javax.microedition.lcdui.Image image) {
        // Graphics.drawImage and MenuCommand read the wrapped lcdui image through this field.
        this.image = image;
    }
}
