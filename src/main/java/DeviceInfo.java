/*
 * Detects the handset from system properties and derives from it the commands, key codes, fonts
 * and scaling the UI uses. The static initializer sets deviceModel once, and detectModelId maps it
 * to a cached numeric id. The model checks and hasSeKeyLayout build on that id, on platform
 * properties and on an application property. Command factories and key-code getters branch on
 * hasSeKeyLayout, and every command label passes through localize, which falls back to the raw
 * key. The scaling helpers convert sizes using counts held in TextUtils.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public class DeviceInfo
{
    public static boolean enabled = true;

    // Model-related fields
    public static String deviceModel = null;
    /**
     * -1 marks "not yet detected"; detectModelId stores its first result here and returns it on
     * every later call.
     */
    private static int modelId = -1;

    private static int keyState = -1;

    // Font handles
    private static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font smallItalicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    private static Font mediumPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font mediumItalicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
    private static Font systemBoldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font systemPlainLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public static Boolean jpPlatformFlag;

    /**
     * Starts false and is written only by setForcedFlag.
     */
    private static boolean forcedFlag;

    static
    {
        // Falls back from device.model to microedition.platform to a fixed name, so deviceModel is
        // non-null once the class is loaded unless it is later reassigned.
        deviceModel = System.getProperty("device.model");
        deviceModel = (deviceModel == null) ? System.getProperty("microedition.platform") : deviceModel;
        deviceModel = (deviceModel == null) ? "MIDPDevice" : deviceModel;
    }

    public static boolean getForcedFlag() {
        return forcedFlag;
    }

    // Maps the device model string to a model id, cached after the first call
    public static int detectModelId() {
        // Because of this cache, changing deviceModel after the first call does not change the
        // returned id.
        if (modelId != -1) return modelId;

        String model = deviceModel;

        // Branches are tested in order and the first substring match wins, so specific patterns
        // must come before broader ones. "wtk-emulator" is checked before "emulator", so it yields
        // 12 rather than 4, and each SonyEricsson model comes before the generic SonyEricsson test
        // that yields 3.
        if (model.indexOf("Nokia6230") > -1) {
            modelId = 2;
        } else if (model.indexOf("Nokia6111") > -1) {
            modelId = 17;
        } else if (model.indexOf("wtk-emulator") > -1) {
            modelId = 12;
        } else if (model.indexOf("SonyEricssonK750/JAVASDK") > -1 || model.indexOf("emulator") > -1) {
            modelId = 4;
        } else if (model.indexOf("SonyEricssonK750i") > -1) {
            modelId = 3;
        } else if (model.indexOf("SonyEricssonW910i") > -1) {
            modelId = 22;
        } else if (model.indexOf("SonyEricssonW610i") > -1) {
            modelId = 15;
        } else if (model.indexOf("SonyEricssonK810i") > -1) {
            modelId = 25;
        } else if (model.indexOf("SonyEricssonT650i") > -1) {
            modelId = 24;
        } else if (model.indexOf("SonyEricssonK610i") > -1) {
            modelId = 16;
        } else if (model.indexOf("SonyEricssonW880i") > -1) {
            modelId = 23;
        } else if (model.indexOf("SonyEricssonK610i") > -1) {
            modelId = 16;
        }
        else if (model.indexOf("SonyEricsson") > -1) {
            modelId = 3;
        } else if (model.indexOf("V3x") > -1) {
            modelId = 5;
        } else if (model.indexOf("K3") > -1) {
            modelId = 5;
        } else if (model.indexOf("RAZRV6") > -1) {
            modelId = 5;
        } else if (model.indexOf("K1") > -1) {
            modelId = 10;
        } else if (model.indexOf("V3i") > -1) {
            modelId = 10;
        } else if (model.indexOf("Z3") > -1) {
            modelId = 10;
        }
        else if (model.indexOf("Nokia") > -1) {
            // Reached only for Nokia strings other than the two tested earlier; these share id 2
            // with Nokia6230, while Nokia6111 keeps 17.
            modelId = 2;
        } else if ((model.indexOf("75") > -1) && (deviceModel.indexOf("S") > -1)) {
            modelId = 1;
        } else if (model.indexOf("SIE") > -1) {
            modelId = 1;
        } else if (model.indexOf("BENQ-EF81") > -1) {
            modelId = 9;
        } else if (model.indexOf("canary") > -1) {
            modelId = 10;
        } else if (model.indexOf("capri") > -1) {
            modelId = 10;
        } else if (model.indexOf("hawaii") > -1) {
            modelId = 10;
        } else if (model.indexOf("volans") > -1) {
            modelId = 5;
        } else if (model.indexOf("motolinux") > -1) {
            modelId = 13;
        } else if (model.indexOf("samsung") > -1) {
            modelId = 6;
        } else {
            // Unmatched strings get 0, and matching is case-sensitive; the "MIDPDevice" fallback
            // contains none of the tested substrings, so it also maps to 0.
            modelId = 0;
        }

        return modelId;
    }

    // === Command factories ===
    public static Command createItemCommand() {
        // The label key depends on the layout: "more" on the SE layout, "options" otherwise.
        String key = hasSeKeyLayout() ? "more" : "options";
        return new Command(localize(key), Command.ITEM, 0);
    }

    public static Command createItemCommandFor(String label) {
        return new Command(localize(label), Command.ITEM, 0);
    }

    /**
     * Nothing is cached here, so each call rereads the application property and reruns the model
     * and platform checks.
     */
    public static boolean hasSeKeyLayout() {
        try {
            try {
                // The application property overrides detection only when it is exactly "true". Any
                // other value, or an exception from the lookup, falls through to the model test.
                String prop = ShoZu.getInstance().getAppProperty("hasSEKeyLayout");
                if (prop != null && prop.equals("true")) {
                    System.out.println("Device: hasSEkeylayout defined");
                    return true;
                }
            } catch (Exception ignored) {}
            // Sony Ericsson ids qualify only when the JP platform check for major version 8 or
            // above fails.
            return isSonyEricssonModel() && !isJpPlatformAtLeast8();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static Command createPositiveCommand(String label) {
        return new Command(localize(label), Command.OK, 1);
    }

    public static Command createOkCommand() {
        return createPositiveCommand("ok");
    }

    public static Command createConfirmCommand(String label) {
        return new Command(localize(label), Command.OK, 1);
    }

    public static Command createSelectCommand() {
        return new Command(localize("select"), Command.ITEM, 1);
    }

    public static Command createYesCommand() {
        return createPositiveCommand("yes");
    }

    public static Command createCancelCommand(String label) {
        return new Command(localize(label), Command.CANCEL, 1);
    }

    public static Command createCancelCommandDefault() {
        return createCancelCommand("cancel");
    }

    /**
     * On the SE layout the command is created with type ITEM and priority 1 rather than type
     * CANCEL.
     */
    public static Command createAdaptiveCommand(String label) {
        return !hasSeKeyLayout()
            ? createCancelCommand(label)
            : new Command(localize(label), Command.ITEM, 1);
    }

    public static Command createNoCommand() {
        return createAdaptiveCommand("no");
    }

    public static Command createBackCommand() {
        return createBackCommandFor("back");
    }

    public static Command createBackCommandFor(String label) {
        return new Command(localize(label), Command.BACK, 0);
    }

    public static Command createExitCommand() {
        return new Command(localize("exit"), Command.EXIT, 1);
    }

    // === Key codes ===
    public static int getBackKeyCode() {
        return hasSeKeyLayout() ? -8 : 0;
    }

    public static int getOkKeyCode() {
        // On the SE layout the result is 42 for model 12 and -11 for all others. Without that
        // layout, startup mode chooses the right key code and normal mode the left, which is the
        // reverse of getSelectKeyCode.
        int base = (detectModelId() == 12) ? 42 : -11;
        return !hasSeKeyLayout()
            ? (isStartupMode() ? getRightKeyCode() : getLeftKeyCode())
            : base;
    }

    public static int getSelectKeyCode() {
        // Outside the SE layout this mirrors getOkKeyCode, so OK and select sit on opposite keys;
        // on the SE layout it is always the right key code.
        return !hasSeKeyLayout()
            ? (isStartupMode() ? getLeftKeyCode() : getRightKeyCode())
            : getRightKeyCode();
    }

    private static int getLeftKeyCode() {
        try {
            // Device types 5, 10 and 13 give -21. Every other type, and any exception from the
            // lookup, gives -6; the 2 and 7 cases return the same value as the default.
            switch (SessionManager.getDeviceType()) {
                case 2:
                case 7:
                    return -6;
                case 5:
                case 10:
                case 13:
                    return -21;
                default:
                    return -6;
            }
        } catch (Exception e) {
            return -6;
        }
    }

    private static int getRightKeyCode() {
        try {
            // Same grouping as getLeftKeyCode: types 5, 10 and 13 give -22, and everything else,
            // including a failed lookup, gives -7.
            switch (SessionManager.getDeviceType()) {
                case 2:
                case 7:
                    return -7;
                case 5:
                case 10:
                case 13:
                    return -22;
                default:
                    return -7;
            }
        } catch (Exception e) {
            return -7;
        }
    }

    // === Localization ===
    public static String localize(String key) {
        // Any Throwable, such as a missing string table or key, returns the key itself, so a
        // failed lookup of "ok" shows "ok".
        try {
            return ShoZu.strings.getString(key);
        } catch (Throwable t) {
            return key;
        }
    }

    public static String localizeFormat(String template, String[] keys, int[] counts) {
        try {
            // On any failure the template is returned unformatted, with keys and counts ignored.
            return ShoZu.strings.format(template, keys, counts);
        } catch (Throwable t) {
            return template;
        }
    }

    public static Command createSelectCommandAlt() {
        return createConfirmCommand("select");
    }

    // === Font getters ===
    public static Font getSmallPlainFont() { return smallPlainFont; }
    public static Font getSmallBoldFont() { return smallBoldFont; }
    public static Font getMediumPlainFont() { return mediumPlainFont; }
    public static Font getMediumBoldFont() { return mediumBoldFont; }
    public static Font getSystemBoldLargeFont() { return systemBoldLargeFont; }

    // === Model checks ===
    public static boolean isSonyEricssonModel() {
        // Covers the ids from the specific SonyEricsson branches plus the generic 3. Id 4, from
        // the K750 JAVASDK or emulator branch, is excluded.
        int id = detectModelId();
        return id == 3
            || id == 22
            || id == 15
            || id == 16
            || id == 25
            || id == 24
            || id == 23;
    }

    public static boolean isEmulator() {
        return detectModelId() == 12;
    }

    public static boolean isJpPlatformAtLeast8() {
        final String prefix = "JP-";
        // This fallback is used when the property is absent, lacks the "JP-" prefix, does not
        // parse or is below 8; it is true only on model 12.
        boolean fallback = isEmulator();

        try {
            String platform = System.getProperty("com.sonyericsson.java.platform");
            if (platform == null) return fallback;

            platform = platform.trim();
            if (!platform.startsWith(prefix)) return fallback;

            // Only the part before the first dot is compared: "JP-8.4" gives "8" and true, while
            // "JP-7.5" gives 7 and the fallback.
            String versionStr = platform.substring(prefix.length());
            int dot = versionStr.indexOf('.');
            if (dot > -1) {
                versionStr = versionStr.substring(0, dot);
            }

            try {
                if (Integer.valueOf(versionStr).intValue() >= 8) {
                    return true;
                }
                return fallback;
            } catch (Exception e) {
                return fallback;
            }
        } catch (Exception e) {
            return fallback;
        }
    }

    public static boolean isJpPlatformAtLeast74() {
        // The result is cached in the public jpPlatformFlag. A Boolean stored there beforehand
        // replaces detection, and null forces a fresh check.
        if (jpPlatformFlag == null) {
            String platform = System.getProperty("com.sonyericsson.java.platform");
            // The prefix is tested before trimming, so a value with leading spaces counts as
            // false.
            if (platform != null && platform.startsWith("JP-")) {
                platform = platform.trim();
                String major = platform.substring(3);
                String minor = "";
                // The dot search runs on the whole string, but "JP-" contains no dot, so idx is
                // the first dot after the major number.
                int idx = platform.indexOf(".");
                if (idx == -1) {
                    major = platform.substring(3);
                } else {
                    major = platform.substring(3, idx);
                    minor = platform.substring(idx + 1);
                    if (minor.indexOf('.') > -1) {
                        minor = minor.substring(0, minor.indexOf('.'));
                    }
                }

                int majorNum = 0;
                try { majorNum = Integer.parseInt(major); } catch (NumberFormatException ignored) {}

                // For example, "JP-7.4.1" gives major 7, minor 4 and true; "JP-7.3" gives false
                // and "JP-8" gives true. An unparseable part counts as 0, so a bad major, or a bad
                // minor with major 7, gives false.
                if (majorNum < 7) {
                    jpPlatformFlag = Boolean.FALSE;
                } else if (majorNum == 7) {
                    int minorNum = 0;
                    try { minorNum = Integer.parseInt(minor); } catch (NumberFormatException ignored) {}
                    jpPlatformFlag = new Boolean(minorNum >= 4);
                } else {
                    jpPlatformFlag = Boolean.TRUE;
                }
            } else {
                jpPlatformFlag = Boolean.FALSE;
            }
        }
        return jpPlatformFlag.booleanValue();
    }

    public static boolean isDigitKey(int key) {
        // Accepts 1 to 9 only; KEY_NUM0 lies below KEY_NUM1 and is excluded.
        return key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9;
    }

    public static boolean isStartupMode() {
        try {
            return ShoZu.startupFlag;
        } catch (Exception e) {
            return false;
        }
    }

    // === Scaling ===
    public static int scaleWidth(int value) {
        // Without a positive unitTotal the value is returned unscaled. Otherwise it is multiplied
        // by unitTotal/320, truncated and floored at 1: unitTotal 240 turns 10 into 7, and any
        // input of 0 or less becomes 1.
        return TextUtils.unitTotal <= 0 ? value
            : Math.max(1, (int) (value * TextUtils.unitTotal / 320.0));
    }

    public static int scaleHeight(int value) {
        // Same rule using unitCount/240: unitCount 320 turns 10 into 13.
        return TextUtils.unitCount <= 0 ? value
            : Math.max(1, (int) (value * TextUtils.unitCount / 240.0));
    }

    public static int scaleMin(int value) {
        // With the figures above, 10 scales to 7 in width and 13 in height, so the result is 7.
        return Math.min(scaleHeight(value), scaleWidth(value));
    }

    public static boolean isFireKey(int key) {
        // Both branches accept a key whose game action is FIRE; on the SE layout the raw code -6
        // also counts.
        if (!hasSeKeyLayout()) {
            return MainCanvas.getInstance().getGameAction(key) == Canvas.FIRE;
        }
        return MainCanvas.getInstance().getGameAction(key) == Canvas.FIRE
            || key == -6;
    }

    public static boolean isNotStandardModel() {
        int id = detectModelId();
        // Unknown models (id 0) count as not standard.
        return id != 1 && id != 2 && id != 17 && id != 5 && id != 10;
    }

    public static boolean isSpecialKeyModel() {
        int id = detectModelId();
        return id == 24 || id == 25 || id == 23 || id == 12;
    }

    // === Setters ===
    public static void setForcedFlag(boolean value) {
        forcedFlag = value;
    }
}
