/*
 * Holds fixed tables of opaque ARGB colours, one SparseIntArray per hue keyed by shade number, and
 * looks colours up by hue enum, by wrapping index, by another colour of the same hue, or from the
 * blue table alone. Keys 50 to 900 are the ten regular shades; thirteen hues also carry keys 1100,
 * 1200, 1400 and 1700. Every public lookup first requires the shade to be in SHADES and otherwise
 * returns -1, the same value returned when nothing matches. The tables are filled once in static
 * initialisers and only read afterwards.
 */
package com.bravirio.de.utils;

import android.util.SparseIntArray;

import java.util.ArrayList;

public class MaterialColors {

    /**
     * Shade numbers the public methods accept; contains() boxes the int and scans these ten
     * entries, so a shade such as 1100 is rejected before any table is read.
     */
    private static final ArrayList<Integer> SHADES = new ArrayList<Integer>() {{
        add(50);
        add(100);
        add(200);
        add(300);
        add(400);
        add(500);
        add(600);
        add(700);
        add(800);
        add(900);
    }};

    /**
     * Adding 1000 to each of these gives the 1100, 1200, 1400 and 1700 keys found in the hue
     * tables.
     */
    private static final ArrayList<Integer> ACCENTS = new ArrayList<Integer>() {{
        add(100);
        add(200);
        add(400);
        add(700);
    }};


    /**
     * Keys are appended in ascending order, which lets SparseIntArray.append add each entry at the
     * end instead of doing a sorted insert.
     */
    private static final SparseIntArray pinkShades = new SparseIntArray() {{
        append(50, 0xFFFCE4EC);
        append(100, 0xFFF8BBD0);
        append(200, 0xFFF48FB1);
        append(300, 0xFFF06292);
        append(400, 0xFFEC407A);
        append(500, 0xFFE91E63);
        append(600, 0xFFD81B60);
        append(700, 0xFFC2185B);
        append(800, 0xFFAD1457);
        append(900, 0xFF880E4F);

        // Keys above 1000 can't be fetched through getColor or getShadeColor, which accept only
        // SHADES values, but getShadeColor still finds this hue when given one of these colours.
        append(1100, 0xFFFF80AB);
        append(1200, 0xFFFF4081);
        append(1400, 0xFFF50057);
        append(1700, 0xFFC51162);

    }};

    private static final SparseIntArray purpleShades = new SparseIntArray() {{
        append(50, 0xFFF3E5F5);
        append(100, 0xFFE1BEE7);
        append(200, 0xFFCD93D8);
        append(300, 0xFFBA68C8);
        append(400, 0xFFAB47BC);
        append(500, 0xFF9C27B0);
        append(600, 0xFF8E24AA);
        append(700, 0xFF7B1FA2);
        append(800, 0xFF6A1B9A);
        append(900, 0xFF4A148C);

        append(1100, 0xFFEA80FC);
        append(1200, 0xFFE040FB);
        append(1400, 0xFFD500F9);
        append(1700, 0xFFAA00FF);

    }};

    private static final SparseIntArray deepPurpleShades = new SparseIntArray() {{
        append(50, 0xFFEDE7F6);
        append(100, 0xFFD1C4E9);
        append(200, 0xFFB39DDB);
        append(300, 0xFF9575CD);
        append(400, 0xFF7E57C2);
        append(500, 0xFF673AB7);
        append(600, 0xFF5E35B1);
        append(700, 0xFF512DA8);
        append(800, 0xFF4527A0);
        append(900, 0xFF311B92);

        append(1100, 0xFFB388FF);
        append(1200, 0xFF7C4DFF);
        append(1400, 0xFF651FFF);
        append(1700, 0xFF6200EA);

    }};

    private static final SparseIntArray indigoShades = new SparseIntArray() {{
        append(50, 0xFFE8EAF6);
        append(100, 0xFFC5CAE9);
        append(200, 0xFF9FA8DA);
        append(300, 0xFF7986CB);
        append(400, 0xFF5C6BC0);
        append(500, 0xFF3F51B5);
        append(600, 0xFF3949AB);
        append(700, 0xFF303F9F);
        append(800, 0xFF283593);
        append(900, 0xFF1A237E);

        append(1100, 0xFF8C9EFF);
        append(1200, 0xFF536DFE);
        append(1400, 0xFF3D5AFE);
        append(1700, 0xFF304FFE);

    }};

    private static final SparseIntArray blueShades = new SparseIntArray() {{
        append(50, 0xFFE7E9FD);
        append(100, 0xFFD0D9FF);
        append(200, 0xFFAFBFFF);
        append(300, 0xFF91A7FF);
        append(400, 0xFF738FFE);
        append(500, 0xFF5677FC);
        append(600, 0xFF4E6CEF);
        append(700, 0xFF455EDE);
        append(800, 0xFF3B50CE);
        append(900, 0xFF2A36B1);

        append(1100, 0xFFA6BAFF);
        append(1200, 0xFF6889FF);
        append(1400, 0xFF4D73FF);
        append(1700, 0xFF4D69FF);

    }};

    private static final SparseIntArray lightBlueShades = new SparseIntArray() {{
        append(50, 0xFFE1F5F3);
        append(100, 0xFFB3E5FC);
        append(200, 0xFF81D4FA);
        append(300, 0xFF4FC3F7);
        append(400, 0xFF29B6F6);
        append(500, 0xFF03A9F4);
        append(600, 0xFF039BE5);
        append(700, 0xFF0288D1);
        append(800, 0xFF0277BD);
        append(900, 0xFF01579B);

        append(1100, 0xFF80D8FF);
        append(1200, 0xFF40C4FF);
        append(1400, 0xFF00B0FF);
        append(1700, 0xFF0091EA);

    }};

    private static final SparseIntArray cyanShades = new SparseIntArray() {{
        append(50, 0xFFE0F7FA);
        append(100, 0xFFB2EBF2);
        append(200, 0xFF80DEEA);
        append(300, 0xFF4DD0E1);
        append(400, 0xFF26C6DA);
        append(500, 0xFF00BCD4);
        append(600, 0xFF00ACC1);
        append(700, 0xFF0097A7);
        append(800, 0xFF00838F);
        append(900, 0xFF006064);

        append(1100, 0xFF84FFFF);
        append(1200, 0xFF18FFFF);
        append(1400, 0xFF00E5FF);
        append(1700, 0xFF00B8D4);

    }};

    private static final SparseIntArray tealShades = new SparseIntArray() {{
        append(50, 0xFFE0F2F1);
        append(100, 0xFFB2DFDB);
        append(200, 0xFF80CBC4);
        append(300, 0xFF4DB6AC);
        append(400, 0xFF26A69A);
        append(500, 0xFF009688);
        append(600, 0xFF00897B);
        append(700, 0xFF00796B);
        append(800, 0xFF00695C);
        append(900, 0xFF004D40);

        append(1100, 0xFFA7FFEB);
        append(1200, 0xFF64FFDA);
        append(1400, 0xFF1DE9B6);
        append(1700, 0xFF00BFA5);

    }};

    private static final SparseIntArray greenShades = new SparseIntArray() {{
        append(50, 0xFFD0F8CE);
        append(100, 0xFFA3E9A4);
        append(200, 0xFF72D572);
        append(300, 0xFF42BD41);
        append(400, 0xFF2BAF2B);
        append(500, 0xFF259B24);
        append(600, 0xFF0A8F08);
        append(700, 0xFF0A7E07);
        append(800, 0xFF056F00);
        append(900, 0xFF0D5302);

        append(1100, 0xFFA2F78D);
        append(1200, 0xFF5AF158);
        append(1400, 0xFF14E715);
        append(1700, 0xFF12C700);

    }};

    private static final SparseIntArray limeShades = new SparseIntArray() {{
        append(50, 0xFFF9FBE7);
        append(100, 0xFFF0F4C3);
        append(200, 0xFFE6EE9C);
        append(300, 0xFFDCE775);
        append(400, 0xFFD4E157);
        append(500, 0xFFCDDC39);
        append(600, 0xFFC0CA33);
        append(700, 0xFFAFB42B);
        append(800, 0xFF9E9D24);
        append(900, 0xFF827717);

        append(1100, 0xFFF4FF81);
        append(1200, 0xFFEEFF41);
        append(1400, 0xFFC6FF00);
        append(1700, 0xFFAEEA00);

    }};

    private static final SparseIntArray amberShades = new SparseIntArray() {{
        append(50, 0xFFFFF8E1);
        append(100, 0xFFFFECB3);
        append(200, 0xFFFFE082);
        append(300, 0xFFFFD54F);
        append(400, 0xFFFFCA28);
        append(500, 0xFFFFC107);
        append(600, 0xFFFFB300);
        append(700, 0xFFFFA000);
        append(800, 0xFFFF8F00);
        append(900, 0xFFFF6F00);

        append(1100, 0xFFFFE57F);
        append(1200, 0xFFFFD740);
        append(1400, 0xFFFFC400);
        append(1700, 0xFFFFAB00);

    }};

    private static final SparseIntArray orangeShades = new SparseIntArray() {{
        append(50, 0xFFFFF3E0);
        append(100, 0xFFFFE0B2);
        append(200, 0xFFFFCC80);
        append(300, 0xFFFFB74D);
        append(400, 0xFFFFA726);
        append(500, 0xFFFF9800);
        append(600, 0xFFFB8C00);
        append(700, 0xFFF57C00);
        append(800, 0xFFEF6C00);
        append(900, 0xFFE65100);

        append(1100, 0xFFFFD180);
        append(1200, 0xFFFFAB40);
        append(1400, 0xFFFF9100);
        append(1700, 0xFFFF6D00);

    }};

    private static final SparseIntArray deepOrangeShades = new SparseIntArray() {{
        append(50, 0xFFFBE9E7);
        append(100, 0xFFFFCCBC);
        append(200, 0xFFFFAB91);
        append(300, 0xFFFF8A65);
        append(400, 0xFFFF7043);
        append(500, 0xFFFF5722);
        append(600, 0xFFF4511E);
        append(700, 0xFFE64A19);
        append(800, 0xFFD84315);
        append(900, 0xFFBF360C);

        append(1100, 0xFFFF9E80);
        append(1200, 0xFFFF6E40);
        append(1400, 0xFFFF3D00);
        append(1700, 0xFFDD2C00);

    }};

    /**
     * Brown and blue grey hold only the ten regular shades, with no keys above 900.
     */
    private static final SparseIntArray brownShades = new SparseIntArray() {{
        append(50, 0xFFEFEBE9);
        append(100, 0xFFD7CCC8);
        append(200, 0xFFBCAAA4);
        append(300, 0xFFA1887F);
        append(400, 0xFF8D6E63);
        append(500, 0xFF795548);
        append(600, 0xFF6D4C41);
        append(700, 0xFF5D4037);
        append(800, 0xFF4E342E);
        append(900, 0xFF3E2723);
    }};

    private static final SparseIntArray blueGreyShades = new SparseIntArray() {{
        append(50, 0xFFECEFF1);
        append(100, 0xFFCFD8DC);
        append(200, 0xFFB0BEC5);
        append(300, 0xFF90A4AE);
        append(400, 0xFF78909C);
        append(500, 0xFF607D8B);
        append(600, 0xFF546E7A);
        append(700, 0xFF455A64);
        append(800, 0xFF37474F);
        append(900, 0xFF263238);
    }};

    /**
     * getShadeColor walks these tables in this order and stops at the first one that holds the
     * given colour.
     */
    private static final ArrayList<SparseIntArray> allShadeArrays = new ArrayList<SparseIntArray>(){{
        add(pinkShades);
        add(purpleShades);
        add(deepPurpleShades);
        add(indigoShades);
        add(blueShades);
        add(lightBlueShades);
        add(cyanShades);
        add(tealShades);
        add(greenShades);
        add(limeShades);
        add(amberShades);
        add(orangeShades);
        add(deepOrangeShades);
        add(brownShades);
        add(blueGreyShades);

    }};

    /**
     * Read by getBlueColor at index 0, so blueShades must stay the first entry.
     */
    private static final ArrayList<SparseIntArray> blueOnlyShadeArrays = new ArrayList<SparseIntArray>(){{
        add(blueShades);
    }};

    // the colors that also have accent shades
    private static final ArrayList<SparseIntArray> accentShadeArrays = new ArrayList<SparseIntArray>(){{
        add(pinkShades);
        add(purpleShades);
        add(deepPurpleShades);
        add(indigoShades);
        add(blueShades);
        add(lightBlueShades);
        add(cyanShades);
        add(tealShades);
        add(greenShades);
        add(limeShades);
        add(amberShades);
        add(orangeShades);
        add(deepOrangeShades);
    }};


    /**
     * Constant order matters only to getColorByIndex, which picks by ordinal; getColor maps each
     * constant to its table by name, so reordering or adding constants shifts which hue an index
     * returns.
     */
    public enum MaterialColor{
        PINK,
        PURPLE,
        DEEP_PURPLE,
        INDIGO,
        BLUE,
        LIGHT_BLUE,
        CYAN,
        TEAL,
        GREEN,
        LIME,
        AMBER,
        ORANGE,
        DEEP_ORANGE,
        BROWN,
        BLUE_GREY
    }


    /**
     * Finds the hue whose table holds color, as a regular or higher key, and returns that hue's
     * entry at shade: getShadeColor(0xFFE91E63, 700) matches pink at key 500 and returns
     * 0xFFC2185B. A colour in no table, or a shade outside SHADES, gives -1.
     */
    public static int getShadeColor(int color, int shade){

        if(!SHADES.contains(shade)){
            return -1;
        }

        for(SparseIntArray shadeArray : allShadeArrays){
            // indexOfValue compares exact int values with a linear scan, so the alpha byte must
            // match too; a colour without 0xFF alpha never matches any table.
            if(shadeArray.indexOfValue(color) != -1){
                return shadeArray.get(shade, -1);
            }
        }
        return -1;
    }


    /**
     * Returns -1 for a null hue or a shade outside SHADES; -1 has the same bits as opaque white
     * 0xFFFFFFFF, which no table holds, so it cannot be confused with a real entry.
     */
    public static int getColor(MaterialColor color, int shade){
        if(color == null){
            return -1;
        }
        if(!SHADES.contains(shade)){
            return -1;
        }

        switch (color){
            case PINK:
                return pinkShades.get(shade, -1);

            case PURPLE:
                return purpleShades.get(shade, -1);

            case DEEP_PURPLE:
                return deepPurpleShades.get(shade, -1);

            case INDIGO:
                return indigoShades.get(shade, -1);

            case BLUE:
                return blueShades.get(shade, -1);

            case LIGHT_BLUE:
                return lightBlueShades.get(shade, -1);

            case CYAN:
                return cyanShades.get(shade, -1);

            case TEAL:
                return tealShades.get(shade, -1);

            case GREEN:
                return greenShades.get(shade, -1);

            case LIME:
                return limeShades.get(shade, -1);

            case AMBER:
                return amberShades.get(shade, -1);

            case ORANGE:
                return orangeShades.get(shade, -1);

            case DEEP_ORANGE:
                return deepOrangeShades.get(shade, -1);

            case BROWN:
                return brownShades.get(shade, -1);

            case BLUE_GREY:
                return blueGreyShades.get(shade, -1);
            default:
                return -1;

        }
    }

    /**
     * index must be zero or more, because Java's % keeps the sign and a negative ordinal makes
     * values()[...] throw. Example: index 17 with 15 constants wraps to 2, DEEP_PURPLE, and shade
     * 500 returns 0xFF673AB7.
     */
    public static int getColorByIndex(int index, int shade){
        //There are 15 full colors
        int materialColor = index % MaterialColor.values().length;
        return MaterialColors.getColor(MaterialColor.values()[materialColor], shade);
    }


    /**
     * Gives the same result as getColor(MaterialColor.BLUE, shade), read through the one-element
     * list; shade 500 returns 0xFF5677FC.
     */
    public static int getBlueColor(int shade){

        if(!SHADES.contains(shade)){
            return -1;
        }

        return blueOnlyShadeArrays.get(0).get(shade, -1);

    }
}
