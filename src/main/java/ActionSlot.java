/** One script variable: the name a script declares with '?' and its integer value. */
public final class ActionSlot {
    String name;
    int state;
}
