/*
 * Plain holder for one attribute option, unselected and without a pattern by default.
 */
package ir.torravel.prestashop.Classes;

public class SimpleAttribute
{
    public int id_attribute;
    public String name;
    public String color;
    public boolean isSelected = false;
    public String pattern = null;
}
