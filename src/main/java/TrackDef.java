/**
 * A group of eight tracks, or one track's checkpoint ids.
 */
public final class TrackDef {
    public int[] checkpointIds;
    public TrackDef[] tracks;
}
