/*
 * Holds no state: getSliders always returns an empty immutable list, hasVar always answers false,
 * and the attach, add, remove, clear and release calls have no effect.
 */
package be.selmeria;

import be.selmeria.controls.InputControl;
import be.selmeria.controls.SliderRow;

import java.util.Collections;
import java.util.List;

public class ControlPanel
{
    public List<SliderRow> getSliders()
    {
        return Collections.emptyList();
    }

    public void attachView(InputControl control)
    {

    }

    public void addSlider(SliderRow slider)
    {

    }

    public boolean hasVar(char var)
    {
        return false;
    }

    public void clear()
    {

    }

    void release()
    {

    }

    public void removeSlider(SliderRow row)
    {

    }
}
