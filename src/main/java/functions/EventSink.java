package functions;

/** One-argument callback: events, mappers. */
public interface EventSink {
    Object invoke(Object value);
}
