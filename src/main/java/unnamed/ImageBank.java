/*
 * Images are fetched by id and cached in a static table until released; a failed load caches
 * nothing, so it is retried on every call and the sizes read 0. Texts are parsed once into a
 * second table on the first getText, while frame sequences are read again on every loadBytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's resources on the classpath root: images /<id>.png, loaded once and kept,
 * the texts of /texts.txt and the frame sequences /<id>.bin.
 */
public final class ImageBank {

    /**
     * Integer id to Image; setImage can put an image here that no /<id>.png backs, and getImage
     * then returns it until releaseImage.
     */
    private static final Hashtable images = new Hashtable();

    /**
     * Set before the load is tried, so after a failed or partial read it stays as filled and
     * /texts.txt is never read again.
     */
    private static Hashtable texts;

    public static Image getImage(int id) {
        Image image = (Image) images.get(new Integer(id));
        if (image == null) {
            try {
                image = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                return null;
            }
            setImage(id, image);
        }
        return image;
    } //getImage()

    public static void setImage(int id, Image image) {
        images.put(new Integer(id), image);
    } //setImage()

    public static void releaseImage(int id) {
        images.remove(new Integer(id));
    } //releaseImage()

    public static int getWidth(int id) {
        final Image image = getImage(id);
        return image == null ? 0 : image.getWidth();
    } //getWidth()

    public static int getHeight(int id) {
        final Image image = getImage(id);
        return image == null ? 0 : image.getHeight();
    } //getHeight()

    /**
     * Text id of /texts.txt, a UTF-8 file of one "id=text" a line.
     */
    public static String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                final String all = new String(loadResource("/texts.txt"), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    // The last line may lack a newline; it then runs to the end of the text.
                    if (end < 0) {
                        end = all.length();
                    }
                    final String line = all.substring(start, end);
                    final int eq = line.indexOf('=');
                    // eq > 0 skips lines with no '=' or an empty id; "12=Start" maps 12 to
                    // "Start".
                    if (eq > 0) {
                        texts.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1));
                    }
                    start = end + 1;
                }
            } catch (IOException e) {
            }
        }
        // Null for an id absent from the file, and for every id when the file could not be read.
        return (String) texts.get(new Integer(id));
    } //getText()

    /**
     * The bytes of /<id>.bin: a sequence of image ids.
     */
    public static byte[] loadBytes(int id) {
        try {
            return loadResource("/" + id + ".bin");
        } catch (IOException e) {
            // A missing file gives an empty sequence, never null.
            return new byte[0];
        }
    } //loadBytes()

    private static byte[] loadResource(String name) throws IOException {
        final InputStream in = ImageBank.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[512];
        int n;
        // read gives -1 at the end of the stream, which stops the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    } //loadResource()
} //class
