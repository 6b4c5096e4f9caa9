import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

public class LoadTest {
    @Test
    public void loaderReadsTheDataFilesForEachScreenGroup() throws Exception {
        Harness.start();
        // The logo leaves after its group-1 load; the intro (4) then runs on what was loaded.
        Harness.waitScreen(4, 30000);
        for (int i = 0; i < 35; i++) {
            assertNotNull("sprite " + i, GameCanvas.sprites[i]);
        }
        assertNotNull(GameCanvas.sprites[61]);
        assertEquals(4096, GameCanvas.sinFixed(0));
        assertEquals(2048, GameCanvas.sinFixed(60));
        assertEquals(-4096, GameCanvas.sinFixed(180));
        assertEquals(72, GameCanvas.dataTables[2].length);
        assertEquals(96, GameCanvas.dataTables[3].length);
        assertNotNull(GameCanvas.soundData[14]);
        assertNotNull(GameCanvas.images[4]);
        assertEquals(432, GameCanvas.labels.length);

        // A game's load brings its own sprites and tables and frees the title's and other games'.
        Harness.quickPlay(11);
        assertNotNull(GameCanvas.sprites[58]);
        assertNotNull(GameCanvas.levelData[4]);
        assertNull(GameCanvas.sprites[62]);
        assertNull(GameCanvas.sprites[35]);
        assertNull(GameCanvas.levelData[0]);
        assertNotNull(GameCanvas.sprites[0]);
    }

    // A sprite read from inside a larger array takes its header from the given offset.
    @Test
    public void spriteLoadsFromAnOffsetInsideItsArray() throws Exception {
        DataInputStream in = new DataInputStream(LoadTest.class.getResourceAsStream("/s49.bin"));
        byte[] file = new byte[in.available()];
        in.readFully(file);
        byte[] padded = new byte[file.length + 8];
        Arrays.fill(padded, 0, 8, (byte) 0x7f);
        System.arraycopy(file, 0, padded, 8, file.length);
        Sprite plain = new Sprite();
        plain.loadFromBytes(file, 0);
        Sprite inside = new Sprite();
        inside.loadFromBytes(padded, 8);
        assertNotNull(plain.collisionRects);
        assertArrayEquals(plain.collisionRects, inside.collisionRects);
    }
}
