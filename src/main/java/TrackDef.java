public final class TrackDef {
    public int[] carIds;
    public TrackDef[] tracks;
}
