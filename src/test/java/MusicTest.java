import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The menu music plays while sound is on, stops when it is turned off, pauses while the phone hides the game. */
public class MusicTest {
    private static boolean playing() {
        // An existing but paused or stopped player counts as not playing.
        return LoadingScreen.midiPlayer != null && LoadingScreen.midiPlayer.getState() == Player.STARTED;
    }

    @Test
    public void musicFollowsTheSoundSetting() {
        GameDriver.title();
        GameDriver.press(GameDriver.FIRE); // name entry
        GameDriver.press(GameDriver.FIRE); // main menu, with the sound question
        assertFalse(playing());
        GameDriver.press(GameDriver.LEFT); // yes
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameScreen.saveData[1]);
        // The music starts after the answer, so wait for it.
        GameDriver.waitFor("the music", MusicTest::playing, 3000);

        GameDriver.press(GameDriver.POUND);
        assertEquals(0, GameScreen.saveData[1]);
        assertFalse(playing());
        GameDriver.press(GameDriver.POUND);
        GameDriver.waitFor("the music", MusicTest::playing, 3000);

        // the phone hides the game: the music stops, and the sound question comes back
        GameDriver.canvas().hideNotify();
        assertFalse(playing());
        GameDriver.waitFor("the sound question", () -> GameScreen.instance.dialog != null, 5000);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the music", MusicTest::playing, 3000);
    }
}
