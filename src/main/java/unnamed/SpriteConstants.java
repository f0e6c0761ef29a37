/*
 * Holds one shared offset constant derived from Config.codeBase.
 */
package unnamed;

interface SpriteConstants {
    static final int baseOffset = Config.codeBase - 46;
}
