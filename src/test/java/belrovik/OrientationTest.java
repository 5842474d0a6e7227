/*
 * Checks that Orientation finds the angle of generated blob rows at -60 and -150 degrees, to
 * within 3 degrees.
 */
package belrovik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OrientationTest {

    @Test
    public void findsTheAngleOfTheRows() {
	for (double angle : new double[]{-60, -150}) {
	    Orientation o = new Orientation(Images.rows("rows", angle));
	    o.run();
	    assertEquals(angle, o.getAngle(), 3);
	}
    }
}
