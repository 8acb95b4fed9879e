/**
 * The distribution channel a build was made for: the resource that describes it and the handset
 * model it targets.
 */
public final class ChannelInfo {
    final String path;
    final String model;

    public ChannelInfo(String path, String model) {
        this.path = path;
        this.model = model;
    }
}
