/*
 * Gathers one category of device or app information, with each concrete subclass fixing its
 * category through an integer type code given to the constructor. Callers start collection with
 * gatherInfoIfNeeded, which runs the subclass's gatherInformation at most once per instance. The
 * subclass then reports through the supplied StatusListener: optional onStatus progress, then
 * onDone when its fields are filled. The Item enum lists named feature checks with a display name,
 * an optional description and an optional resolution. Subclasses answer those checks through
 * getSuccesValue.
 */
package de.brilaro.android.core.info;

public abstract class Info {
    /**
     * Callback from a gatherer: onStatus carries a progress fraction (InfoBenchCPUPrime sends i /
     * 10000f, then 1f), and onDone marks that the gatherer's getters now hold results, which for
     * InfoBattery happens later, from a broadcast receiver.
     */
    public static interface StatusListener {
        public void onStatus(float progress);

        /**
         * !!! Your class have to call this on the last line of the class!!!
         */
        public void onDone();
    }

    /**
     * Texts used only as the description or resolution arguments of the Item constants below.
     */
    static final String String_Build_API_LEVEL = "Compatibility with your installed Android Version.";
    static final String String_Build_API_LEVEL_resolution = "If available you need to update your Android OS.";
    static final String String_CPU_ARM = "A specific processor architecture.";
    static final String String_Camera_AUTOEXPOSURE_LOCK = "With AEL you can save a exposure value.";
    static final String String_Camera_AUTO_MANUEL_FOCUS = "You can set a focus point manually.";
    private static final String String_Camera_CONTINUES_AUTO_FOCUS = "The camera can automaticly set the focus every few seconds";
    static final String String_Camera_FLASH_AUTO = "Camera can automaticly decide to use falsh.";
    static final String String_Camera_FLASH_OFF = "You can disable flash manually.";
    static final String String_Camera_FLASH_ON = "You can enable flash manually.";
    static final String String_Camera_FOCUS_INFINITY = "The camera can setup the lens to focus distant objects.";
    static final String String_Camera_FOCUS_MACRO = "The camera can setup the lens to focus near objects.";
    static final String String_Camera_SETTING_FOCUS_AREAS = "You can set focus areas manually.";
    static final String String_Camera_SETTING_METERING_AREAS = "Camera supports mettering Areas for AEL.";
    static final String String_Storage_FREE_SPACE_ALL = "Your device has enough free storage space.";
    static final String String_Storage_FREE_SPACE_EXTERN = "Your device has enough free space on SD Card.";
    static final String String_Storage_FREE_SPACE_EXTERN_resolution = "delete some files form your SD Card or insert a bigger SD Card.";
    static final String String_Storage_FREE_SPACE_INTERN = "Your device has enough free space on internal storage.";
    /**
     * Distinct codes 0 to 15, one per category; getName turns each into a label, and a subclass
     * passes one of them to the Info constructor.
     */
    public static final int TYPE_APPLCIATION = 10;
    public static final int TYPE_APPLICATIONS = 6;
    public static final int TYPE_BATTERY = 4;
    public static final int TYPE_BENCH_CPU_PRIME = 2;
    public static final int TYPE_BUILD = 8;
    public static final int TYPE_CAMERA = 14;
    public static final int TYPE_CPU = 3;
    public static final int TYPE_DEVICESTORAGE = 12;
    public static final int TYPE_EXTFILELIST = 5;
    public static final int TYPE_FD = 15;
    public static final int TYPE_IMAGEPROVIDER = 11;
    public static final int TYPE_JAVA = 9;
    public static final int TYPE_MOBILE_CARRIER = 7;
    public static final int TYPE_SENSOR = 0;
    public static final int TYPE_SKIA = 13;
    public static final int TYPE_SYSTEM_MEMORY = 1;
    /**
     * Holds each of the 16 codes exactly once, but not in numeric order (12 comes before 6, 5 and
     * 11), so code that iterates it sees categories in this listed order.
     */
    public static final int[] ALL_TYPES = { 0, 1, 2, 3, 4, 7, 8, 9, 10, 12, 6, 5, 11, 13, 14, 15 };

    public static enum Item {
        Camera_CONTINUES_AUTO_FOCUS("Continous auto focus", String_Camera_CONTINUES_AUTO_FOCUS), Camera_AUTO_MANUEL_FOCUS("Auto and manual focus", String_Camera_AUTO_MANUEL_FOCUS), Camera_FOCUS_MACRO("Macro focus", String_Camera_FOCUS_MACRO), Camera_FOCUS_INFINITY(
                "Infinity focus", String_Camera_FOCUS_INFINITY), Camera_AUTOEXPOSURE_LOCK("AE Lock", String_Camera_AUTOEXPOSURE_LOCK), Camera_SETTING_METERING_AREAS(
                "Metering areas", String_Camera_SETTING_METERING_AREAS), Camera_FLASH_AUTO("Auto flash",
                String_Camera_FLASH_AUTO), Camera_FLASH_OFF("manual disable flash", String_Camera_FLASH_OFF), Camera_FLASH_ON(
                "manual enable flash", String_Camera_FLASH_ON), Camera_FLASH_RED_EYE("Red eye detection"), Camera_FLASH_TORCH(
                "Torch mode"), Camera_SETTING_FOCUS_AREAS("Focus areas", String_Camera_SETTING_FOCUS_AREAS), Storage_FREE_SPACE_INTERN(
                "Internal storage space ", String_Storage_FREE_SPACE_INTERN), Storage_FREE_SPACE_EXTERN(
                "External storage space", String_Storage_FREE_SPACE_EXTERN, String_Storage_FREE_SPACE_EXTERN_resolution), Storage_FREE_SPACE_ALL(
                "Enough storage space", String_Storage_FREE_SPACE_ALL), CPU_ARMv7("ARMv7 Prozessor", String_CPU_ARM), CPU_ARMv6(
                "ARMv6 Prozessor", String_CPU_ARM), CPU_ARMv5("ARMv5 Prozessor", String_CPU_ARM), Build_API_LEVEL("Android Version",
                String_Build_API_LEVEL, String_Build_API_LEVEL_resolution), ;

        /**
         * Absence marker: a missing description or resolution is stored as the text "-1", and
         * hasDescription and hasResolution compare against that same text, so a real description
         * of "-1" would also read as absent.
         */
        private static final int NO_VALUE = -1;
        private final String name;
        private final String description;
        private final String resolution;

        /**
         * Used by Camera_FLASH_RED_EYE and Camera_FLASH_TORCH, which get neither a description nor
         * a resolution.
         */
        private Item(String text) {
            this(text, String.valueOf(NO_VALUE), String.valueOf(NO_VALUE));
        }

        /**
         * Leaves only the resolution absent; Storage_FREE_SPACE_EXTERN and Build_API_LEVEL are the
         * constants that use the three-argument form instead.
         */
        private Item(String text, String description) {
            this(text, description, String.valueOf(NO_VALUE));
        }

        private Item(String text, String description, String resolution) {
            this.name = text;
            this.description = description;
            this.resolution = resolution;
        }

        public boolean hasDescription() {
            return !description.equals(String.valueOf(NO_VALUE));
        }

        public boolean hasResolution() {
            return !resolution.equals(String.valueOf(NO_VALUE));
        }

        public String getResolution() {
            return resolution;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Returns the short display text, for example "AE Lock" for Camera_AUTOEXPOSURE_LOCK, not
         * the constant's name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Result of an Item check for this category; every subclass in this document returns null or
     * false for any item.
     */
    public abstract Object getSuccesValue(Item i);

    private final int mType;
    /**
     * Zero means not gathered yet; once gathering starts it holds the time of that start in epoch
     * milliseconds.
     */
    private long mLastGathering = 0;

    public Info(final int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * The timestamp is set before gatherInformation runs, so a second call, even one made during
     * gathering, does nothing and never calls its own listener. Only the first caller's listener
     * gets onDone.
     */
    public final void gatherInfoIfNeeded(StatusListener l) {
        if (mLastGathering == 0) {
            mLastGathering = System.currentTimeMillis();
            gatherInformation(l);
        }
    }

    /**
     * Maps a type code to its label, and any other value falls through to text such as "unknown
     * type: 99".
     */
    public static String getName(final int type) {
        switch (type) {
            case TYPE_SENSOR:
                return "Device sensors";
            case TYPE_SYSTEM_MEMORY:
                return "System memory";
            case TYPE_BENCH_CPU_PRIME:
                return "CPU benchmark";
            case TYPE_CPU:
                return "CPU properties";
            case TYPE_BATTERY:
                return "battery";
            case TYPE_EXTFILELIST:
                return "SDCard list of files";
            case TYPE_APPLICATIONS:
                return "List of applications";
            case TYPE_MOBILE_CARRIER:
                return "mobile carrier";
            case TYPE_BUILD:
                return "Android Build";
            case TYPE_JAVA:
                return "Java Build";
            case TYPE_APPLCIATION:
                return "Information about App. runtime";
            case TYPE_IMAGEPROVIDER:
                return "WDY-Virtual Image Provider";
            case TYPE_DEVICESTORAGE:
                return "Device Storage Info";
            case TYPE_SKIA:
                return "JNI/SKIA";
            case TYPE_CAMERA:
                return "Camera";
            case TYPE_FD:
                return "OpenFiles";
            default:
                return "unknown type: " + type;
        }
    }

    public String getName() {
        return getName(getType());
    }

    /**
     * Placeholder text for subclasses that do not override it; InfoBattery and InfoBenchCPUPrime
     * replace it.
     */
    @Override
    public String toString() {
        return "not implemented";
    }

    /**
     * Do not call this method directly. Use {@link #gatherInfoIfNeeded(StatusListener)}
     */
    protected abstract void gatherInformation(final StatusListener l);

}
