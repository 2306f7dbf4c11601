/*
 * Checks that ScoreCanvas handles key, command, tick and paint calls without throwing, both with
 * no match and after one match replaces another. Matches come from label and picture records
 * passed straight to FeedLoader.parseRecords, with no magic and no compression.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreCanvasTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        TestPhone.start();
    }

    /** Sets a match of n labels and n banner pictures on the canvas */
    private static void setMatch(ScoreCanvas canvas, int n) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(records);
        for (int i = 1; i <= n; i++) {
            // For n=2, labels take ids 1 and 2 with type 27, and pictures ids 3 and 4 with type
            // 28.
            out.writeInt(i); out.write(27); out.writeInt(10); out.writeInt(0); out.writeUTF("Label " + i);
            out.writeInt(n + i); out.write(28); out.writeInt(10); out.writeInt(0); out.writeUTF("pic");
            // The picture's PNG bytes follow their int length.
            out.writeInt(png.size()); out.write(png.toByteArray());
        }
        new FeedLoader(canvas).parseRecords(new ByteArrayInputStream(records.toByteArray()));
    }

    @Test
    public void downAndScoresBeforeAnyMatchDoNothing() throws Exception {
        ScoreCanvas canvas = new ScoreCanvas();
        // DOWN and the scores command are sent before any match is set.
        canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
        canvas.commandAction((Command) TestPhone.field(canvas, "scoresCommand"), canvas);
    }

    @Test
    public void matchWithFewerPicturesAndLabelsPaints() throws Exception {
        ScoreCanvas canvas = new ScoreCanvas();
        setMatch(canvas, 2);
        // the second picture and label come up at the 40th and 120th tick
        for (int i = 0; i < 120; i++) canvas.tick();
        // A one-item match replaces the two-item one after the canvas has reached the second
        // items.
        setMatch(canvas, 1);
        Display display = Display.getDisplay(CricketCast.getInstance());
        // The canvas is made current, and paint runs only once isShown holds.
        display.setCurrent(canvas);
        try {
            TestPhone.waitFor(canvas::isShown);
            canvas.paint(Image.createImage(176, 208).getGraphics());
        } finally {
            // The app's Browser is made current again so that later tests act on it.
            display.setCurrent(TestPhone.browser());
        }
    }
}
