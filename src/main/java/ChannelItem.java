/**
 * A channel group header (record class 1384): the channel a set of catalogue
 * media items (1383) belongs to. Same slot layout as Channel; slot 12 holds
 * the provider (site) id.
 */
public class ChannelItem extends Channel {

    public ChannelItem(long owner) {
        super(owner);
    }

    public ChannelItem(CogObject recordSet) {
        super(recordSet);
    }

    /**
     * Only the record class differs from Channel; stored and looked up as 1384.
     */
    protected long getRecordType() {
        return 1384L;
    }
}
