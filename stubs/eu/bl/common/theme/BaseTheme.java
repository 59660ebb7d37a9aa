// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.theme;

/**
 * The type of the app's theme.
 */
public abstract class BaseTheme {
}
