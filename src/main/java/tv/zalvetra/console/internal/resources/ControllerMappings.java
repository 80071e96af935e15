package tv.zalvetra.console.internal.resources;

import java.io.InputStream;

import tv.zalvetra.console.R;

/**
 * Finds the controller art and the controller mapping files that the library ships.
 */
public class ControllerMappings {
    /** The id of the library's drawable with this name, or 0 when there is none. */
    public static int drawableIdForName(String name) {
        try {
            // A static field of R.drawable, read with a null receiver; an unknown name gives 0.
            return R.drawable.class.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }

    /** Opens mappings/&lt;id&gt;.json beside this class; null when there is no such file. */
    public static InputStream openMappingStream(int mappingId) {
        // No leading slash, so the path resolves inside this class's package folder.
        return ControllerMappings.class.getResourceAsStream("mappings/" + mappingId + ".json");
    }
}
