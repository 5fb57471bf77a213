/**
 * Paint colours (0-8 as en.str 204-212 names them, 9 only for rivals), the ambulance's time per patient in ms
 * (timeLimits[level][patient]) and the tracks: trackGroups[race type].tracks[0-7].checkpointIds, checkpoint ids of /town.dat.
 */
public final class Palette {
    /**
     * Packed 0xRRGGBB values; there are ten entries, so a colour index must lie in 0-9.
     */
    public static final int[] colors = {
        0xF0F0F0, 0xE02020, 0x2050E0, 0x20B040, 0xF0D020, 0xF08020, 0x9030C0, 0x202020, 0xA0A0A8, 0x20C0D0
    };
    /**
     * Twenty-four rows of checkpoint ids; the static block turns row i into track i % 8 of group i
     * / 8. The first four rows hold 6, 8, 10 and 12 ids, twice the entry counts of the
     * same-numbered timeLimits rows.
     */
    private static final int[][] ids = {
        {41, 26, 50, 26, 6, 26},
        {9, 38, 12, 26, 46, 38, 7, 26},
        {64, 26, 27, 26, 4, 26, 55, 26, 53, 38},
        {8, 26, 54, 26, 7, 26, 15, 38, 28, 38, 50, 26},
        {6, 17, 37, 53, 18},
        {15, 39, 23, 24, 47, 12},
        {8, 26, 63, 40, 59, 46, 38},
        {31, 23, 10, 38, 63, 43, 57, 9},
        {15, 53, 21, 62, 40},
        {43, 63, 58, 34, 60, 39},
        {36, 49, 44, 2, 45, 21, 14},
        {7, 27, 16, 31, 50, 63, 21, 35},
        {35, 53, 48, 29, 19, 10},
        {22, 19, 29, 1, 23, 33, 36},
        {0, 18, 53, 40, 16, 6, 50, 13},
        {61, 51, 24, 26, 14, 43, 0, 19, 46},
        {9, 26, 48, 19, 32},
        {44, 60, 39, 10, 18, 13},
        {43, 33, 61, 20, 2, 26, 46},
        {38, 33, 46, 21, 45, 28, 24, 51},
        {29, 25, 63, 45, 3, 35},
        {60, 33, 24, 44, 57, 46, 10},
        {28, 60, 25, 43, 26, 61, 44, 10},
        {15, 25, 61, 55, 59, 51, 10, 20, 16},
    };
    /**
     * Example: timeLimits[1][0] is 52000 ms, the first patient's time on level 1.
     */
    public static final int[][] timeLimits = {
        {55000, 44000, 29000},
        {52000, 41000, 34000, 55000},
        {69000, 32000, 39000, 45000, 39000},
        {40000, 30000, 30000, 37000, 24000, 43000},
    };
    public static final TrackDef[] trackGroups = new TrackDef[3];

    static {
        // A new group is made at every multiple of eight. The group keeps checkpointIds null and
        // fills only its tracks array. Each track's checkpointIds is the ids row itself, not a
        // copy.
        for (int i = 0; i < ids.length; i++) {
            if (i % 8 == 0) {
                trackGroups[i / 8] = new TrackDef();
                trackGroups[i / 8].tracks = new TrackDef[8];
            }
            TrackDef t = new TrackDef();
            t.checkpointIds = ids[i];
            trackGroups[i / 8].tracks[i % 8] = t;
        }
    }
}
