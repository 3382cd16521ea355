package be.selmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import be.selmeria.controls.InputControl;
import be.selmeria.model.Registry;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFirstRowAndItsGraph() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        InputControl row = (InputControl) ((android.view.ViewGroup) activity.findViewById(R.id.inputLayout)).getChildAt(0);
        assertNotNull(row);
        assertEquals("x^2", row.getUpdater().getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.graphLayout).getVisibility());
        assertEquals(1, Registry.getItemCount());
    }
}
