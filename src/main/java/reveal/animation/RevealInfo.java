package reveal.animation;

/**
 * Mutable center and radius of a reveal circle; the evaluator overwrites its shared instance in
 * place through set.
 */
public class RevealInfo {

    public float centerX;
    public float centerY;
    public float radius;


    public RevealInfo() {
    }


    public RevealInfo(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }


    public void set(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }
}
