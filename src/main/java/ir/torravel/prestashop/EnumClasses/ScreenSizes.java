/*
 * Names three screen size classes, each tagged with an integer value.
 */
package ir.torravel.prestashop.EnumClasses;

public enum ScreenSizes {
    Mobile(0),
    Phablet(1),
    Tablet(2);

    private int value;

    ScreenSizes(int value) {
        this.value = value;
    }
}
