package reveal.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RevealInfoEvaluatorTest {

    @Test
    public void interpolatesEachValueIntoOneReusedResult() {
        RevealInfo start = new RevealInfo(0, 10, 100);
        RevealInfo end = new RevealInfo(8, 20, 0);
        RevealInfo quarter = (RevealInfo) RevealInfoEvaluator.INSTANCE.evaluate(0.25f, start, end);
        assertEquals(2, quarter.centerX, 0);
        assertEquals(12.5f, quarter.centerY, 0);
        assertEquals(75, quarter.radius, 0);
        // past the end the values go on along the same line
        assertSame(quarter, RevealInfoEvaluator.INSTANCE.evaluate(1.5f, start, end));
        assertEquals(-50, quarter.radius, 0);
    }
}
