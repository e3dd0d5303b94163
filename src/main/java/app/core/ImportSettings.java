package app.core;

/**
 * Options that the import screen hands to its presenter. The screen gives none yet; the presenter
 * keeps them for the formats.
 */
public final class ImportSettings {
}
