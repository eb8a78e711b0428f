/*
 * Defines the named colour palettes that the mod's screens draw with. Each constant carries a
 * display name and 24 packed colour ints, passed in the same order as the fields are declared. The
 * six Celestial constants use a short constructor that shares fixed base colours and fills the
 * remaining slots from Celestial.variantColor. packId maps each theme to its texture directory,
 * and celestial() and the index helpers build on that mapping. previous and next cycle through the
 * declaration order and wrap at both ends.
 */
package com.lanvanix.skills.client.ui;

import java.util.Locale;

/**
 * A colour palette for the mod's screens.
 */
public enum Theme {
    /**
     * Each full palette lists its 24 colours in rows of 6, 5, 5, 5 and 3, in the same order as the
     * long constructor's parameters.
     */
    COZY(
        "Cozy Wood",
        -8762834, -6527936, -11194084, -14019061, -1534418, -14758,
        -793661, -2836084, -1387090, -464956, -4154776,
        -11916780, -8562118, -5031382, -8773095, -5688,
        -7646157, -6003137, -11654122, -3880, -14006,
        -2967410, -8667334, -11761116),
    AUTUMN(
        "Autumn",
        -7714006, -5215686, -10604776, -14020088, -1543122, -20390,
        -267309, -2512777, -729669, -201776, -3632806,
        -11918320, -7710156, -4045538, -8378354, -5168,
        -5221078, -3380682, -9555948, -2844, -16054,
        -1784678, -1543122, -5032418),
    SAKURA(
        "Sakura",
        -1537362, -17966, -4629888, -11658192, -11410, -3920,
        -2838, -1389640, -6930, -3594, -1595714,
        -10867138, -6657414, -2533761, -6933937, -2824,
        -2068584, -1012302, -6406558, -1, -11410,
        -1322023, -7351686, -10771640),
    FOREST(
        "Forest",
        -10580155, -7948186, -12754388, -15324913, -2509750, -664443,
        -1051172, -3613778, -2233402, -1379112, -6504832,
        -14270433, -10651058, -7710157, -10733026, -727096,
        -10577323, -9063830, -12950732, -1, -11428,
        -3548747, -4726678, -9461963),
    OCEAN(
        "Ocean",
        -12610130, -9124904, -14259585, -15979464, -859216, -1,
        -1378054, -4595738, -2690828, -1509125, -7944493,
        -15647158, -11764086, -13668432, -14923657, -1378561,
        -12608077, -10963510, -14390660, -1, -8070,
        -3939608, -9447755, -13722502),
    NIGHT(
        "Starry Night",
        -11845754, -9148232, -13621156, -15791326, -2050482, -8054,
        -14278589, -12963482, -13424038, -12635026, -11385204,
        -922369, -4673824, -4956983, -8768631, -3841,
        -8561470, -7049254, -11782524, -1, -10133,
        -15067856, -6625537, -11557943),
    MAPLE(
        "Maple Leaf",
        -9745867, -7576504, -11915232, -13952496, -2525653, -875439,
        -1450812, -4216438, -2307154, -1056056, -5731222,
        -12901356, -8758208, -4702177, -8641520, -4387,
        -6661584, -4690372, -10604520, -3360, -875439,
        -3295084, -2070998, -6410726),
    MEADOW(
        "Meadow Vines",
        -3761554, -2247030, -6524082, -10863064, -9460921, -6501526,
        -1783388, -5207454, -2574192, -1387858, -5734568,
        -11914720, -8758722, -10578880, -12817878, -16,
        -4880808, -3564950, -8496582, -1812, -661856,
        -4220302, -8537266, -11695568),
    LAVENDER(
        "Lavender",
        -1648183, -264466, -3557210, -7702424, -5206312, -2703632,
        -594204, -2503749, -1055530, -396568, -3294296,
        -11912626, -7701874, -6325560, -9548138, -1,
        -4679976, -3626266, -7442768, -1, -5206312,
        -1911096, -6506390, -9795004),
    MOONLIT(
        "Moonlit Gothic",
        -13946032, -12695440, -14933448, -15986916, -4667672, -985857,
        -14275256, -12958616, -13682856, -12958616, -11642236,
        -1512198, -5721392, -11642228, -13748640, -985857,
        -12695440, -11642230, -14933448, -985857, -3549441,
        -15065034, -6310680, -10588514),
    MINT(
        "Mint Candy",
        -11555186, -8597583, -13270166, -15254992, -885861, -19514,
        -984074, -4660526, -2428440, -590342, -6504270,
        -15254992, -8810103, -11555186, -13270166, -1,
        -11555186, -8597583, -13270166, -1, -19514,
        -4660526, -8597583, -13270166),
    PEACH(
        "Peach Berry",
        -877957, -16477, -3575982, -11918824, -1551793, -25457,
        -2836, -864840, -334633, -1804, -3232100,
        -11918824, -6586249, -877957, -3575982, -1,
        -877957, -16477, -3575982, -1, -25457,
        -864840, -7551425, -10708438),
    LEMON(
        "Lemon Sunny",
        -1525456, -9882, -4945382, -12702200, -7551425, -4004486,
        -1050, -991328, -397110, -528, -3359096,
        -12702200, -6976916, -1525456, -4945382, -12702200,
        -1525456, -9882, -4945382, -12702200, -4004486,
        -991328, -7551425, -10708438),
    SKY(
        "Cloudy Sky",
        -8407066, -5647371, -10842174, -14797488, -11410, -3920,
        -656641, -3875342, -1970438, -393985, -5784370,
        -14797488, -8417633, -8407066, -10842174, -1,
        -8407066, -5647371, -10842174, -1, -3920,
        -3875342, -1, -4664082),
    CHERRY(
        "Cherry Pop",
        -3590070, -1545608, -6938064, -12973038, -868018, -8054,
        -3342, -998200, -401183, -2057, -3364950,
        -12973038, -7113609, -3590070, -6938064, -1,
        -3590070, -1545608, -6938064, -1, -8054,
        -998200, -9460921, -12817878),
    CELESTIAL_AZURE(
        "Celestial Azure", 0x00000000), // variant index; the accent colours are tinted by it
    CELESTIAL_ROSE(
        "Celestial Rose", 0x00000001),
    CELESTIAL_JADE(
        "Celestial Jade", 0x00000002),
    CELESTIAL_LILAC(
        "Celestial Lilac", 0x00000003),
    CELESTIAL_CORAL(
        "Celestial Coral", 0x00000004),
    CELESTIAL_SILVER(
        "Celestial Silver", 0x00000005),
    /**
     * Declared after the whole Celestial family, so the six Celestial constants stay next to each
     * other as celestialColor and celestial(int) require.
     */
    BUBBLEGUM(
        "Bubblegum",
        -3703333, -1857040, -6662738, -12970938, -8399128, -3869958,
        -3075, -1324816, -531720, -1794, -3626292,
        -12970938, -7112552, -3703333, -6662738, -1,
        -3703333, -1857040, -6662738, -1, -3869958,
        -1324816, -24892, -2533761);

    public final String displayName;
    public final int frame, frameLight, frameDark;   // main frame palette
    public final int outline, trim, trimLight;       // crisp border lines + bright ring
    public final int paper, paperEdge;               // document sheet
    public final int card, cardHover, cardEdge;      // cards on the document
    public final int text, textSoft;
    public final int ribbon, ribbonDark, ribbonText; // banner
    public final int button, buttonHover, buttonShadow, buttonText;
    public final int accent;                         // active control + heading rule
    public final int barBg;                          // progress bar track
    public final int leaf, leafDark;                 // decorative leaves

    /**
     * Fixed colours are shared by every Celestial variant. Only cardHover, ribbon, ribbonDark,
     * button, buttonHover, buttonShadow, leaf and leafDark come from Celestial.variantColor, using
     * slots 0 to 3. The call runs while the enum initialises, so Celestial must be usable when
     * Theme first loads.
     */
    Theme(String name, int v) {
        this(name,
            -2041397, -724502, -3555410, -14928560, -1861061, -600934,
            -724502, -2041397, -197641, Celestial.variantColor(v, 3), -3555410,
            -14928560, -11179652, Celestial.variantColor(v, 0), Celestial.variantColor(v, 1), -1,
            Celestial.variantColor(v, 0), Celestial.variantColor(v, 2), Celestial.variantColor(v, 1), -1, -1861061,
            -2041397, Celestial.variantColor(v, 0), Celestial.variantColor(v, 1));
    }

    /**
     * Every argument is stored unchanged, so a palette row that is off by one position shifts
     * every later colour into the wrong role.
     */
    Theme(String name,
          int frame, int frameLight, int frameDark, int outline, int trim, int trimLight,
          int paper, int paperEdge, int card, int cardHover, int cardEdge,
          int text, int textSoft,
          int ribbon, int ribbonDark, int ribbonText,
          int button, int buttonHover, int buttonShadow, int buttonText,
          int accent, int barBg, int leaf, int leafDark) {
        this.displayName = name;
        this.frame = frame; this.frameLight = frameLight; this.frameDark = frameDark;
        this.outline = outline; this.trim = trim; this.trimLight = trimLight;
        this.paper = paper; this.paperEdge = paperEdge;
        this.card = card; this.cardHover = cardHover; this.cardEdge = cardEdge;
        this.text = text; this.textSoft = textSoft;
        this.ribbon = ribbon; this.ribbonDark = ribbonDark; this.ribbonText = ribbonText;
        this.button = button; this.buttonHover = buttonHover;
        this.buttonShadow = buttonShadow; this.buttonText = buttonText;
        this.accent = accent; this.barBg = barBg;
        this.leaf = leaf; this.leafDark = leafDark;
    }

    /**
     * Directory name of this theme's texture pack.
     */
    public String packId() {
        // The switch expression has no default branch, so adding a constant without a case here
        // stops the build instead of silently returning nothing.
        return switch (this) {
            case COZY -> "cozy_wood";
            case AUTUMN -> "autumn";
            case SAKURA -> "sakura";
            case FOREST -> "forest";
            case OCEAN -> "ocean";
            case NIGHT -> "starry_night";
            case MAPLE -> "maple";
            case MEADOW -> "meadow";
            case LAVENDER -> "lavender";
            case MOONLIT -> "moonlit";
            case MINT -> "mint";
            case PEACH -> "peach";
            case LEMON -> "lemon";
            case SKY -> "sky";
            case CHERRY -> "cherry";
            case BUBBLEGUM -> "bubblegum";
            case CELESTIAL_AZURE, CELESTIAL_ROSE, CELESTIAL_JADE,
                 CELESTIAL_LILAC, CELESTIAL_CORAL, CELESTIAL_SILVER -> "celestial";
        };
    }

    /** Whether this theme's pack draws the corner ornaments. */
    public boolean decorated() {
        // Returns true for every theme, so in ThemeDecor the ornaments depend only on the "decor"
        // setting.
        return true;
    }

    /**
     * The texture pack holding this theme's overlay, or null when the theme
     * has none of its own.
     */
    public String overlayPack() {
        // Builds the pack from the constant's name rather than displayName: CELESTIAL_ROSE gives
        // "celestial_rose". CELESTIAL_AZURE and every non-Celestial theme get null.
        if (celestial() && this != CELESTIAL_AZURE) {
            return "celestial_" + name().substring("CELESTIAL_".length()).toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /** True for every variant of the Celestial family. */
    public boolean celestial() {
        // Family membership comes from packId, so a new Celestial variant has to map to
        // "celestial" there to count.
        return packId().equals("celestial");
    }

    /** Linear position of a family member, or -1 for any other theme. */
    public int celestialColor() {
        // Relies on the family being declared in one run starting at CELESTIAL_AZURE:
        // CELESTIAL_JADE gives 2, and CELESTIAL_SILVER gives 5.
        return celestial() ? ordinal() - CELESTIAL_AZURE.ordinal() : -1;
    }

    public static Theme celestial(int color) {
        // floorMod keeps every int inside the six variants: 7 maps to 1 (CELESTIAL_ROSE), and -1
        // maps to 5 (CELESTIAL_SILVER).
        return values()[CELESTIAL_AZURE.ordinal() + Math.floorMod(color, 6)];
    }

    public Theme previous() {
        Theme[] all = values();
        // Adding all.length before the modulo stops the index from going negative: with 22
        // constants, COZY (0) gives (0 + 22 - 1) % 22 = 21, which is BUBBLEGUM.
        return all[(ordinal() + all.length - 1) % all.length];
    }

    public Theme next() {
        Theme[] all = values();
        // Wraps from the last constant back to the first: BUBBLEGUM (21) gives 22 % 22 = 0, which
        // is COZY.
        return all[(ordinal() + 1) % all.length];
    }
}
