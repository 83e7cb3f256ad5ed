package reveal.animation;

public class RevealConstants {

    /**
     * Set once to 2 in the static block below; being final, it never changes.
     */
    public static final int REVEAL_MODE;

    static {
        REVEAL_MODE = 2;
    }
}
