/*
 * Describes one filter property as read-only properties that share one name: a default value, a
 * minimum, a maximum and an optional snap step. It also carries a visibility flag and a
 * three-state enabled flag. The static factories build float, double and boolean templates, and
 * map indexes several templates by name. The name always comes from the default value. equals and
 * hashCode cover all six fields, including the mutable visible and enabled flags.
 */
package de.brilaro.imageeffects;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class FilterPropertyTemplate {

    /**
     * Starts as true and only setVisible changes it.
     */
    private boolean visible = true;

    /**
     * Every factory sets this, and getName reads the name from it, so it must not be null.
     */
    private final FilterProperty defaultValue;
    private final FilterProperty maxValue;
    private final FilterProperty minValue;
    /**
     * A null snap means no step was given. The boolean factory always leaves it null.
     */
    private final FilterProperty snap;
    /**
     * Every factory leaves this null, so isEnable returns null until setEnabled is called.
     */
    private Boolean enabled;

    /**
     * The parameters come in the order min, max, default, snap, which differs from the order of
     * the assignments below. Factories must pass them in this order.
     */
    private FilterPropertyTemplate(FilterProperty minValue,
                                   FilterProperty maxValue, FilterProperty defaultValue,
                                   FilterProperty snap) {
        this.defaultValue = defaultValue;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.snap = snap;
    }

    /**
     * Sets the visibility of this property. If not visibile the GUI or property
     * processing API should not display or use this property.
     *
     * @param visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Sets if this property is enabled and will be used at all. Typically this
     * is only possible if more than one property exists with the same
     * {@link #getName()} and their parent filter shares the same
     * {@link ImageFilter#getId()}.
     *
     * @param enabled if null, there is no global setting. Otherwise if set to true, the
     *                filter should use this property. If set to false, the filter should
     *                not use this subfilter but keep the configuration stored anyway.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Each value becomes its own TFloat read-only property with the given name and enabled set to
     * true, stored as Float.toString text. For example, createFloat("r", 0f, 10f, 2.5f, null)
     * stores "0.0", "10.0" and "2.5" with a null snap. Nothing here checks that min <= value <=
     * max.
     */
    public static FilterPropertyTemplate createFloat(final String name,
                                                     float min, float max, float value, Float snap) {
        final ImplFilterPropertyReadOnly fvalue = new ImplFilterPropertyReadOnly(
                FilterPropertyType.TFloat, name,
                Float.toString(value), true);
        final ImplFilterPropertyReadOnly fmin = new ImplFilterPropertyReadOnly(
                FilterPropertyType.TFloat, name,
                Float.toString(min), true);
        final ImplFilterPropertyReadOnly fmax = new ImplFilterPropertyReadOnly(
                FilterPropertyType.TFloat, name,
                Float.toString(max), true);

        FilterProperty fsnap = null;
        // snap is boxed so that null can mean "no snap step".
        if (snap != null) {
            fsnap = new ImplFilterPropertyReadOnly(FilterPropertyType.TFloat, name, Float.toString(snap), true);
        }

        return new FilterPropertyTemplate(fmin, fmax, fvalue, fsnap);
    }

    /**
     * Same as createFloat, but uses TDouble and Double.toString. For example, a value of 1 is
     * stored as "1.0".
     */
    public static FilterPropertyTemplate createDouble(final String name,
                                                      double min, double max, double value, Double snap) {
        final ImplFilterPropertyReadOnly fvalue = new ImplFilterPropertyReadOnly(
                FilterPropertyType.TDouble, name,
                Double.toString(value), true);
        final ImplFilterPropertyReadOnly fmin = new ImplFilterPropertyReadOnly(
                FilterPropertyType.TDouble, name,
                Double.toString(min), true);
        final ImplFilterPropertyReadOnly fmax = new ImplFilterPropertyReadOnly(
                FilterPropertyType.TDouble, name,
                Double.toString(max), true);

        FilterProperty fsnap = null;
        if (snap != null) {
            fsnap = new ImplFilterPropertyReadOnly(FilterPropertyType.TDouble, name, Double.toString(snap), true);
        }

        return new FilterPropertyTemplate(fmin, fmax, fvalue, fsnap);
    }

    /**
     * Booleans have no range or step, so getMinValue, getMaxValue and getSnap return null for
     * these templates.
     */
    public static FilterPropertyTemplate createBool(final String name,
                                                    boolean value) {
        final ImplFilterPropertyReadOnly fvalue = new ImplFilterPropertyReadOnly(FilterPropertyType.TBool, name, Boolean.toString(value), true);

        return new FilterPropertyTemplate(null, null, fvalue, null);
    }

    /**
     * Convenience method to express and return multiple properties as a name
     * indexed map.
     *
     * @param templates
     * @return
     */
    public static Map<String, FilterPropertyTemplate> map(
            FilterPropertyTemplate... templates) {
        // TreeMap orders the entries by name. A later template with the same name replaces an
        // earlier one, and the result is read-only.
        Map<String, FilterPropertyTemplate> stuff = new TreeMap<String, FilterPropertyTemplate>();
        for (FilterPropertyTemplate fpt : templates) {
            stuff.put(fpt.getName(), fpt);
        }

        return Collections.unmodifiableMap(stuff);
    }

    /**
     * @return
     */
    public FilterProperty getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return
     */
    public FilterProperty getMaxValue() {
        return maxValue;
    }

    /**
     * @return
     */
    public FilterProperty getMinValue() {
        return minValue;
    }

    /**
     * @return
     */
    public FilterProperty getSnap() {
        return snap;
    }

    /**
     * @return
     */
    public Boolean isEnable() {
        return enabled;
    }

    /**
     * @return
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @return
     */
    public String getName() {
        // Every factory stores the given name in the default value, so this returns that name.
        return defaultValue.getName();
    }

    @Override
    public int hashCode() {
        // Because the mutable visible and enabled fields are mixed in, calling setVisible or
        // setEnabled changes the hash. Do not change a template while it is a key in a hash-based
        // collection.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((defaultValue == null) ? 0 : defaultValue.hashCode());
        result = prime * result
                + ((maxValue == null) ? 0 : maxValue.hashCode());
        result = prime * result
                + ((minValue == null) ? 0 : minValue.hashCode());
        result = prime * result + ((snap == null) ? 0 : snap.hashCode());
        result = prime * result + ((enabled == null) ? 0 : enabled.hashCode());
        result = prime * result + (visible ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FilterPropertyTemplate other = (FilterPropertyTemplate) obj;
        if (defaultValue == null) {
            if (other.defaultValue != null)
                return false;
        } else if (!defaultValue.equals(other.defaultValue))
            return false;
        if (maxValue == null) {
            if (other.maxValue != null)
                return false;
        } else if (!maxValue.equals(other.maxValue))
            return false;
        if (minValue == null) {
            if (other.minValue != null)
                return false;
        } else if (!minValue.equals(other.minValue))
            return false;
        if (snap == null) {
            if (other.snap != null)
                return false;
        } else if (!snap.equals(other.snap))
            return false;
        if (enabled == null) {
            if (other.enabled != null)
                return false;
        } else if (!enabled.equals(other.enabled))
            return false;
        if (visible != other.visible)
            return false;
        return true;
    }


}
