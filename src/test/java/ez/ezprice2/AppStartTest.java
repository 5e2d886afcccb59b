/*
 * Launches the main screen with the launcher intent, lets background work run for four seconds,
 * then checks the selected bottom item, the main frame layout and the 首頁 label among the visible
 * texts. It also draws the whole window into a bitmap saved as target/start.png.
 */
package ez.ezprice2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import ez.ezprice2.newmain.EZMainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start (README: mvn test -Dtest=AppStartTest): the app launched as the launcher would, against
 * the backend stand-in. Prints the texts of the first screen and saves target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void startShowsHomeTabWithBottomBar() throws Exception {
        EZMainActivity activity = launch().get();
        settle(4000);

        View root = root(activity);
        List<String> texts = texts(root);
        System.out.println("First screen shows: " + texts);
        assertEquals(5000, activity.nowSelectItem);
        assertNotNull(activity.findViewById(R.id.ezmain_framelayout));
        // The full list of visible texts is the failure message, so a failed run shows what the
        // first screen held instead.
        assertTrue(texts.toString(), texts.contains("首頁"));

        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw()
        // render real pixels, so the PNG shows the screen as drawn.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
