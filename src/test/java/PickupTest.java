/*
 * Drives the player at the pickup with id 7 in two steps: first to a spot 30 units along its -z,
 * where it must still be visible, then onto it until foundColors[7] is set and the pickup hides.
 * After the finish, the messages on the way to the won menu must name the colour. The car screen
 * must then list two colours, and one DOWN press sets saveData[14] to 7.
 */
import static org.junit.Assert.*;

import javax.microedition.m3g.Transform;

import org.junit.Test;

/** Driving into a paint pickup collects it; after the race its colour is found and can be chosen for the car. */
public class PickupTest extends RaceDriver {
    @Test
    public void pickupDisappearsAndItsColourIsFoundAfterTheRace() {
        mainMenu();
        race(CIRCUIT, 0, 0);
        Racer me = started().playerRacer;
        int black = RaceScene.pickupIds.indexOf(Integer.valueOf(7));
        Transform pickup = (Transform)RaceScene.pickupTransforms.elementAt(black), before = new Transform();
        before.set(pickup);
        before.postTranslate(0, 0, -30);
        put(me, before, () -> RaceScene.pickupVisible[black]);
        assertEquals(0, GameScreen.foundColors[7]);
        put(me, pickup, () -> GameScreen.foundColors[7] == 1);
        waitFor("the pickup gone", () -> !RaceScene.pickupVisible[black]);

        finish(me);
        waitScreen(23);
        String shown = toWonMenu();
        assertTrue(shown, shown.contains("|You found a new paint colour: Black!|"));
        select(4, 21); // quit
        yes();
        waitScreen(3);
        select(1, 5);
        select(1, 17);
        assertEquals("white and black", 2, GameScreen.instance.visibleCount);
        press(DOWN);
        assertEquals(7, GameScreen.saveData[14]);
    }
}
