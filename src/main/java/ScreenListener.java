/** What the menu widgets ask of the screen they stand on: its keys, once per press or held. */
public interface ScreenListener {
    boolean isKeyPressed(int key);

    boolean isKeyHeld(int key);
}
