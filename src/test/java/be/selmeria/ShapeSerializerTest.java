/*
 * Round-trips one item of each form through ShapeSerializer. Each text is built with GraphFactory
 * under its form and one colour, the whole list is encoded and decoded, and each restored item
 * must keep its text, its form as FunctionKinds.typeOf reads it, and, for drawn shapes, the
 * colour.
 */
package be.selmeria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.selmeria.model.FunctionKinds;
import be.selmeria.model.FunctionKinds.Form;
import be.selmeria.model.ModelItem;
import be.selmeria.model.ShapeSerializer;
import be.selmeria.model.ThreadedShape;
import be.selmeria.ui.OptionalInt;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShapeSerializerTest {

    @Test
    public void everyFormComesBackWithItsTextFormAndColor() throws Exception {
        // One text per form, in a fixed order, so each restored item can be compared with the
        // input at the same index.
        Object[][] inputs = {
                {"x^2", Form.CARTESIAN_Y_X}, {"sin(y)", Form.CARTESIAN_X_Y}, {"1+cos(t)", Form.POLAR_R_THETA},
                {"cos(t);sin(t)", Form.PARAMETRIC_XY_T}, {"x^2+y^2<4", Form.IMPLICIT}, {"x*y", Form.CARTESIAN_Z_XY},
                {"cos(t);sin(t);t/4", Form.PARAMETRIC_XYZ_T}, {"u;v;u^2-v^2", Form.PARAMETRIC_XYZ_UV},
                {"x^2-4=0", Form.EQUATION}, {"a=5", Form.ASSIGNMENT}, {"2+3", Form.EXPRESSION},
        };
        // Every item gets the same colour, so a single constant checks them all.
        OptionalInt color = new OptionalInt();
        color.setValue(0xFF336699);
        List<ModelItem> items = new ArrayList<>();
        for (Object[] input : inputs)
            items.add(GraphFactory.createWithSettings((String) input[0], (Form) input[1], color, '\0'));

        // Only the whole list is encoded and decoded, so both the count and the order must survive
        // the round trip.
        List<ModelItem> restored = ShapeSerializer.decodeAll(ShapeSerializer.encodeAll(items));
        assertEquals(inputs.length, restored.size());
        for (int i = 0; i < inputs.length; i++) {
            assertEquals(inputs[i][0], restored.get(i).getText());
            assertEquals(inputs[i][1], FunctionKinds.typeOf(restored.get(i)));
            // Only ThreadedShape items have their colour checked; the others are checked by text
            // and form alone.
            if (restored.get(i) instanceof ThreadedShape)
                assertEquals(0xFF336699, ((ThreadedShape) restored.get(i)).getColor());
        }
    }
}
