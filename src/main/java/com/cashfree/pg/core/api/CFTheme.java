/*
 * An immutable set of three colour strings that nothing here checks, so a malformed value fails
 * only where a screen parses it, as the verification sheet does with the button colour.
 */
package com.cashfree.pg.core.api;

/**
 * Colours of the screens, as strings that Color.parseColor reads ("#RRGGBB" or "#AARRGGBB").
 */
public class CFTheme {

    private final String navigationBarBackgroundColor;
    /**
     * The tests expect the authentication page's toolbar title to take this colour: "#FF0000"
     * gives Color.RED.
     */
    private final String navigationBarTextColor;
    private final String buttonBackgroundColor;

    public CFTheme(String navigationBarBackgroundColor, String navigationBarTextColor, String buttonBackgroundColor) {
        this.navigationBarBackgroundColor = navigationBarBackgroundColor;
        this.navigationBarTextColor = navigationBarTextColor;
        this.buttonBackgroundColor = buttonBackgroundColor;
    }

    public String getNavigationBarBackgroundColor() {
        return navigationBarBackgroundColor;
    }

    public String getNavigationBarTextColor() {
        return navigationBarTextColor;
    }

    public String getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }
}
