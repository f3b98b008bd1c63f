package de.brilaro.imageeffects;

import java.util.Map;

/**
 * ImageFilterFactory lowercases ids on register and on lookup, so ids match case-insensitively
 * there. run works in place on img's pixels. FilterStack calls run only after
 * getSupportedFormats() accepts the image, and reuses an instance across runs whose settings ids
 * match.
 */
public interface ImageFilter {
	/**
	 * Return the reverse domain typed id of this filter. This string should not exceed, on the wire, 255 characters.
	 * This id is used in serializations and therefore must stay the same. A higher version number should be reflected
	 * by the {@link #getVersion()} method.
	 *
	 * @return
	 */
    String getId();


    /**
     * Allows the start application to denote different format or resource versions. The values could be used
     * for stackable filter sets, where the ID might already match, but not the this version number. Might be already
     * the case for beta and production channels.
     *
     * @return
     */
    int getVersion();

    /**
     * Returns a map with all supported properties of this filter. Everytime, the
     * filter expects one or more parameters it shall return only modifiable
     * (created or cloned) templates for it. The instantiation of the template is
     * mostly done by the end user.
     *
     * @return maybe null means no properties or a map with names. This should not
     * exceed 255 bytes and ideally be a safe ASCII minified value. It
     * might be directly integrated into application framework or serialized
     * IDs.
     */
    Map<String, FilterPropertyTemplate> getTemplate();

    /**
     * Runs the filter according to its parameters and the given session object.
     * It must be assured, that the current filter instance acts stateless,
     * because the session might be reused between calls and threads.
     * @param context    lifetime management of shared objects
     * @param properties holds the current property configurations.
     * @param img        pixels are stored here
     * @throws IllegalArgumentException even if not required, this might be useful for sync problems or
     *                                  illegal parameterizations. Do not expect that this exception will be properly catched
     *                                  and recovered.
     */
    void run(Context context, FilterSettings properties, Image img);

    /**
     * Returns the supported formats, which must not change between runs.
     * @return
     */
    SupportedFormats getSupportedFormats();
}
