/*
 * Converts slider ranges to a string and back. Each slider becomes its variable character followed
 * by three range values. Each value is written, after a separator character, as the decimal form
 * of its raw double bits, so values round-trip exactly. Sliders are joined by a second separator.
 */
package be.selmeria;

import be.selmeria.controls.SliderRow;

import java.util.List;

final class SliderSerializer
{
    public static String serializeSlider(SliderRow slider)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(slider.getVarName());

        double[] range = slider.getRange();
        for (int i = 0; i < 3; i++)
            builder.append('\u05DC').append(Double.doubleToLongBits(range[i]));

        return builder.toString();
    }

    public static String serializeSliders(List<SliderRow> sliders)
    {
        if (sliders.isEmpty())
            return "";

        StringBuilder builder = new StringBuilder();
        for (SliderRow slider : sliders)
            builder.append(serializeSlider(slider)).append('\u0BB8');

        // Drops the separator appended after the last slider; a single slider produces no
        // separator at all.
        return builder.substring(0, builder.length() - 1);
    }

    public static void restoreSlider(SliderRow slider, String serialized)
    {
        String[] parts = serialized.split("\u05DC");
        char varPart = parts[0].charAt(0);

        if (varPart != slider.getVarName())
            throw new IllegalArgumentException("Slider var name (" + slider.getVarName() + ") doesn't equal serialized (" + varPart + ")");

        slider.setRange(
                Double.longBitsToDouble(Long.parseLong(parts[1])),
                Double.longBitsToDouble(Long.parseLong(parts[2])),
                Double.longBitsToDouble(Long.parseLong(parts[3]))
        );
    }

    public static void restoreSliders(String serialized, List<SliderRow> sliders)
    {
        if (sliders.isEmpty())
            return;

        String[] parts = serialized.split("\u0BB8");
        try
        {
            // Each stored part is applied to every slider with the same variable character, and
            // parts for absent variables are skipped. A malformed part throws, which stops the
            // remaining restores and only prints the stack trace.
            for (String part : parts)
                for (SliderRow slider : sliders)
                    if (!part.isEmpty() && slider.getVarName() == part.charAt(0))
                        restoreSlider(slider, part);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
