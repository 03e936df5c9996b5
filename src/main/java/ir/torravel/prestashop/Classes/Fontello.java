/*
 * Named constants for glyphs of the app's icon font. Each is a single character from the Unicode
 * Private Use Area and shows as an icon only in a TextView using that font, such as CustomButton's
 * glyph view.
 */
package ir.torravel.prestashop.Classes;

/**
 * Only static string constants with no instance state; callers pass them straight to setText.
 */
public class Fontello {


    /**
     * Each value must match the code point the font assigns; changing one here without changing
     * the font shows a different or blank glyph.
     */
    public static final String LEFT_OPEN = "\ue80e";
    public static final String RIGHT_OPEN = "\ue80f";
    public static final String REFRESH = "\ue803";
    public static final String PLUS = "\ue800";
    public static final String MINUS = "\ue801";
    public static final String BASKET = "\ue802";
    public static final String THUMBS_UP = "\ue81d";
    public static final String THUMBS_DOWN = "\ue81e";
    public static final String GIFT = "\ue81a";
    public static final String PAYMENT = "\ue81b";
    public static final String SHIPPING = "\ue81c";
    public static final String STAR_EMPTY = "\ue820";
    public static final String STAR_FILL = "\ue821";
    public static final String EYE = "\ue82a";
    public static final String EYE_OFF = "\ue82b";
    public static final String RIGHT = "\ue832";
    public static final String LEFT = "\ue833";
    public static final String PLUS_CIRCLED = "\ue831";
    public static final String CHECK = "\ue826";
    public static final String MAIL = "\ue823";
    public static final String DOT3 = "\ue830";
    public static final String ATTENTION = "\ue81f";
    public static final String PHONE = "\ue80c";
    public static final String CARD = "\uf2bc";
    public static final String CANCEL = "\ue80d";
    public static final String UNDO = "\ue817";
    public static final String REDO = "\ue819";
    public static final String KEY = "\ue816";
    public static final String LOGOUT = "\ue818";
    public static final String PENCIL = "\ue808";
    public static final String TRASH = "\ue807";
    public static final String DOWNLOAD = "\ue805";
    public static final String CHECK_EMPTY = "\uf096";
    public static final String SEARCH = "\ue806";
    public static final String LIST = "\ue80b";
    /**
     * ExpandableCardView shows UP while expanded and DOWN while collapsed.
     */
    public static final String UP = "\ue809";
    public static final String DOWN = "\ue80a";
    public static final String RADIO_CHECKED = "\uf192";
    public static final String RADIO_UNCHECKED = "\uf10c";
    public static final String BELL_FILL = "\uf0f3";
    public static final String BELL_EMPTY = "\ue815";
    public static final String BUILDING = "\uf0f7";
    public static final String TH_LARGE = "\ue810";
    public static final String TH = "\ue811";
    public static final String INSTAGRAM = "\uf16d";
    public static final String CHAT = "\uf0e6";
    public static final String ANGLE_RIGHT = "\uf105";
    public static final String ANGLE_LEFT = "\uf104";
    public static final String DOC_TEXT = "\uf0f6";
    public static final String CALENDAR_CHECK = "\uf274";
    public static final String USER = "\uf2c0";
    public static final String RECYCLE = "\uf1b8";
    public static final String HEART_FILL = "\ue812";
    public static final String HEART_EMPTY = "\ue813";
    public static final String SORT = "\uf15d";
    public static final String FILTER = "\uf0b0";
    public static final String LIST_NUMBERED = "\uf0cb";
    public static final String CART_PLUS = "\uf217";
    public static final String ERASER = "\uf12d";
    public static final String REPLY = "\uf112";
    public static final String TAG = "\ue814";
    /**
     * Similar names are separate glyphs: RIGHT and ANGLE_RIGHT, for instance, have distinct code
     * points.
     */
    public static final String OK = "\ue804";
}
