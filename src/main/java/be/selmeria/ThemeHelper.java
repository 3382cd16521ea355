package be.selmeria;

public final class ThemeHelper
{
    /**
     * The dark theme is used only when both lightTheme and solarizedLight are false.
     */
    public static int getThemeRes(boolean solarizedLight)
    {
        if (!Settings2.lightTheme && !solarizedLight)
            return R.style.AppThemeDark;

        return R.style.AppThemeLight;
    }
}
