package app.core;

/**
 * What an analysis shows: a whole session from above (Overview), the route of a fragment (Route),
 * one lap (Lap), a section between two traps (Sector), or a session's video (Video).
 */
public enum ChartMode {
    Overview,
    Route,
    Lap,
    Sector,
    Video
}
