/*
 * Theme colours as hex strings; ColorHelper parses them with fallbacks.
 */
package co.pritavio.androidcore.model;

import java.io.Serializable;

public class Theme implements Serializable {
    public String primary_color;
    public String secondary_color;
    public String tertiary_color;
}
